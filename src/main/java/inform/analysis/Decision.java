/*
 * Base for rule-driven decisions: construction creates the rule list, reads the latest protocol ID
 * and its day once, then lets the subclass register rules through addRules. decideOnPointSet runs
 * every rule against its own filtered copy of a point set and collects the resulting
 * DecisionEntity objects for one statement.
 */
package inform.analysis;

import inform.analysis.rules.Rule;
import inform.database.model.DBTSName;
import inform.database.model.DecisionWrapper;
import inform.database.model.PProtocolWrapper;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public abstract class Decision {
	protected List<Rule> ruleList;

	protected int maxTs = 0;
	protected int day = 0;

	protected Decision() {
		initialize();
	}

	private void initialize() {
		ruleList = new ArrayList<Rule>();
		updateMaxTS();
		// addRules runs inside this constructor, before subclass field initializers, so overrides
		// must not rely on subclass fields.
		addRules();
	}

	protected abstract void addRules();

	public void addRule(Rule r) {
		this.ruleList.add(r);
	}

	public void clearRules() {
		this.ruleList.clear();
	}

	private void updateMaxTS() {
		if (maxTs == 0) {
			PProtocolWrapper pw = PProtocolWrapper.getInstance();
			maxTs = pw.getMaxID();
			day = pw.getDay(pw.getMaxTimestamp());
		}
	}

	protected DecisionForStmt decideOnPointSet(DBTSName tsname, int stmtHashCode, PointSet p, Intervall i,
			double avgCpuCost, PreparedStatement psDecisionExpln) {
		DecisionForStmt decStmt = new DecisionForStmt(stmtHashCode);
		for (Rule r : ruleList) {
			// The filtered copy feeds only the explanation batch; each rule decides from its own
			// state.
			PointSet tempSet = r.copyAndFilterPointSet(p);
			r.setLastReorgIntervall(i);
			r.setLastTimestamp(maxTs, day);
			r.setAvgCpuCost(avgCpuCost);

			DecisionEntity d = r.giveDecision();
			if (psDecisionExpln != null) {
				DecisionWrapper.addBatchDecision(psDecisionExpln, tsname, stmtHashCode, d, tempSet.getSize(), r, tempSet);
			}

			decStmt.addDecisionEntity(d);
		}
		return decStmt;
	}

}
