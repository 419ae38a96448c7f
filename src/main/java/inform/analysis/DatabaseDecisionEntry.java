/*
 * Mutable holder pairing one tablespace with one of its full-week reorg intervals and, once
 * scored, its overall decision; AnalyzeRun creates it in phase 1 and reads all three values when
 * writing DSC_Decision rows.
 */
package inform.analysis;

import inform.database.model.DBTSName;

public class DatabaseDecisionEntry {
	private DBTSName tsname;
	private Intervall intervall;
	private OverallDecision overallDecision;
	
	public DatabaseDecisionEntry() {
		
	}

	public DBTSName getTsname() {
		return tsname;
	}

	public void setTsname(DBTSName tsname) {
		this.tsname = tsname;
	}

	public Intervall getIntervall() {
		return intervall;
	}

	public void setIntervall(Intervall i) {
		this.intervall = i;
	}

	public OverallDecision getOverallDecision() {
		return overallDecision;
	}

	public void setOverallDecision(OverallDecision overallDecision) {
		this.overallDecision = overallDecision;
	}

	@Override
	public String toString() {
		return "DatabaseDecisionEntry [ts=" + tsname + ", intervall=" + intervall + ", overallDecision="
				+ overallDecision + "]";
	}
	
	
}
