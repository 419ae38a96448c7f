/*
 * Collects the rule decisions for one statement, identified by its hash code, in the order they
 * are added, and derives the valid subset and its total weight.
 */
package inform.analysis;

import java.util.ArrayList;
import java.util.List;

public class DecisionForStmt {
	private int stmtHashCode;
	private List<DecisionEntity> decisionList;

	public DecisionForStmt(int stmtHashCode) {
		decisionList = new ArrayList<>();
		this.stmtHashCode = stmtHashCode;
	}

	public void addDecisionEntity(DecisionEntity d) {
		decisionList.add(d);
	}

	public int getStmtHashCode() {
		return stmtHashCode;
	}

	public List<DecisionEntity> getDecisionList() {
		return decisionList;
	}

	public List<DecisionEntity> getValidDecisionsList() {
		List<DecisionEntity> result = new ArrayList<>();
		for (DecisionEntity entity : this.decisionList) {
			if (entity.isResultValid()) {
				result.add(entity);
			}
		}
		return result;
	}
	
	/**
	 * Sums the weights of valid entities only; with none valid the result is 0.0.
	 */
	public double getValidDecisionWeight() {
		double result = 0.0;
		for(DecisionEntity dec : getValidDecisionsList()) {
			result = result + dec.getWeight();
		}
		return result;
	}
}
