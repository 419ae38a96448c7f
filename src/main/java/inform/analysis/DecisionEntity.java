/*
 * Result of one rule for one statement: a weight, a factor and a predicted CPU cost change, plus
 * the rule name, a message and formula text for explanation output.
 */
package inform.analysis;

public class DecisionEntity {
	/**
	 * Only entities marked valid are returned by DecisionForStmt.getValidDecisionsList and counted
	 * in its summed weight; a new entity starts invalid because boolean fields default to false.
	 */
	private boolean resultValid;
	private double weight; // weight (wi)
	private double factor; // Factor (fi)
	private double predictedCostChange; // Predicted CPU cost change (ci)
	/**
	 * String fields stay null until set, and toString prints them as null; numeric fields start at
	 * 0.0.
	 */
	private String ruleName;
	private String ruleDecisionMessage;
	private String formula;

	public boolean isResultValid() {
		return resultValid;
	}

	public void setResultValid(boolean resultValid) {
		this.resultValid = resultValid;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public double getPredictedCostChange() {
		return predictedCostChange;
	}

	public void setPredictedCostChange(double predictedCostChange) {
		this.predictedCostChange = predictedCostChange;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleDecisionMessage() {
		return ruleDecisionMessage;
	}

	public void setRuleDecisionMessage(String ruleDecisionMessage) {
		this.ruleDecisionMessage = ruleDecisionMessage;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	@Override
	public String toString() {
		return "DecisionEntity [resultValid=" + resultValid + ", weight=" + weight + ", factor=" + factor
				+ ", predictedCostChange=" + predictedCostChange + ", ruleName=" + ruleName + ", ruleDecisionMessage="
				+ ruleDecisionMessage + ", formula=" + formula + "]";
	}
}
