package inform.analysis;

import inform.analysis.rules.RuleLast5Days;
import inform.analysis.rules.RuleLinRegrOverallTimespan;
import inform.analysis.rules.RuleLogRegrLastReorg;
import inform.database.access.DB2Connector;
import inform.database.model.DBTSName;
import inform.database.model.DecisionWrapper;
import inform.database.model.PProtocolWrapper;
import inform.general.GL;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class DecisionInfoRM decides whether a database or table space has to be reorganized or not.
 *
 */
public class DecisionInfoRM extends Decision {


	/** The Constant logger. */
	private static final Logger logger = LogManager.getLogger(DecisionInfoRM.class);

	/**
	 * For each statement of one table space, picks whichever log CPU column varied less in history
	 * (smaller STDDEV), and returns the matching initial average with that column's name.
	 * Parameters in order are start protocol id, dbname and tsname. Only history rows with at
	 * least one execution count.
	 */
	static private final String STMT_LOOP_SQL = 
			"SELECT i.stmt_hash_code,"
					+ "   CASE WHEN STDDEV(H.LOG_AVG_STAT_CPU) < STDDEV(H.LOG_AVG_STAT_CPU_PER_LINE)"
					+ "   THEN i.AVG_STAT_CPU" + "   ELSE i.AVG_STAT_CPU_PER_LINE END as INITIAL_STAT_CPU,"
					+ "   CASE WHEN STDDEV(H.LOG_AVG_STAT_CPU) < STDDEV(H.LOG_AVG_STAT_CPU_PER_LINE)"
					+ "   THEN 'LOG_AVG_STAT_CPU'" + "   ELSE 'LOG_AVG_STAT_CPU_PER_LINE' END as CPU_COLUMN FROM {SCHEMA}.DSC_STMT_INFO I"
					+ "   JOIN {SCHEMA}.DSC_STMT_TS_MAPPING M ON M.STMT_HASH_CODE = I.STMT_HASH_CODE"
					+ "   JOIN {SCHEMA}.DSC_AGGR_HISTORY H ON I.STMT_HASH_CODE = H.STMT_HASH_CODE "
					+ "where h.delta_stat_exec > 0 and h.timestamp > ?"
					+ "  and dbname = ? and tsname = ? group by i.stmt_hash_code, i.AVG_STAT_CPU, i.AVG_STAT_CPU_PER_LINE ";


	/**
	 * Parameter order is statement hash first, then start id, which is the reverse of
	 * STMT_LOOP_SQL. The caller reads the CPU value by column name, so both log columns must stay
	 * in the select list.
	 */
	static private final String POINT_SET_SQL = "SELECT TIMESTAMP, LOG_AVG_STAT_CPU, LOG_AVG_STAT_CPU_PER_LINE, DELTA_STAT_EXEC "
			+ "FROM {SCHEMA}.DSC_AGGR_HISTORY H " 
			+ "WHERE STMT_HASH_CODE = ? "
			+ "AND DELTA_STAT_EXEC > 0 "
			+ "AND TIMESTAMP > ?";
	


	/**
	 * Instantiates a new decision RM.
	 */
	public DecisionInfoRM() {
		// Every new instance archives the decision tables, so construct this once per analysis
		// run.
		logger.info("Archiving historical data.");
		DecisionWrapper.archiveDecisionTables();
	}

	/* (non-Javadoc)
	 * @see inform.analysis.Decision#addRules()
	 */
	@Override
	protected void addRules() {
		ruleList.add(new RuleLogRegrLastReorg());
		ruleList.add(new RuleLast5Days());
		ruleList.add(new RuleLinRegrOverallTimespan());
	}

	/**
	 * Decides on a collection of decision entries.
	 *
	 * @param dceCollection the collection of decision entries
	 * @return number of table spaces analyzed properly
	 * @throws DecisionInfoRMException 
	 */
	public int decideOnDecisionEntries(Collection<DatabaseDecisionEntry> dceCollection) throws DecisionInfoRMException {
		int counterRows = 0;
		int failRows = 0;

		// All four statements are prepared once and reused for every entry. They are closed when
		// the loop ends or throws.
		try (PreparedStatement psStmtLoop = DB2Connector.prepareStatement(
				GL.preProcessSqlStatement(STMT_LOOP_SQL));
				PreparedStatement psPointSet = DB2Connector.prepareStatement(
						GL.preProcessSqlStatement(POINT_SET_SQL));
				PreparedStatement psDecisionExpln = DB2Connector.prepareStatement(
						GL.preProcessSqlStatement(DecisionWrapper.DECISION_EXPL_SQL));
				PreparedStatement psWeightedChange = DB2Connector.prepareStatement(
						GL.preProcessSqlStatement(DecisionWrapper.WEIGHTED_CHANGE_SQL));
				) {
			for (DatabaseDecisionEntry dce : dceCollection) {
				// A failing entry does not stop the loop; it is only counted.
				boolean succeeded = decideOnDecisionEntry(dce, psStmtLoop, psPointSet, psDecisionExpln, psWeightedChange);
				if (succeeded) {
					counterRows++;
				} else {
					failRows++;
				}
				// The run aborts on the 101st failure, no matter how many entries succeeded.
				if (failRows > 100){
					throw new DecisionInfoRMException("Too many failed rows: " + failRows);
				}

				// Logs progress after every 250 entries, counting both successes and failures
				// (250, 500, ...).
				if ((counterRows + failRows) % 250 == 0) {
					logger.info(" {} rows have been processed.", (counterRows+failRows));
				}
			}
		} catch (SQLException e) {
			// Only SQL errors from preparing or closing the statements get here; per-entry errors
			// are caught inside decideOnDecisionEntry.
			throw new DecisionInfoRMException(e);
		} 
		return counterRows;
	}


	/**
	 * Decide on specific decision entry in the global decision table.
	 *
	 * @param dce the decision entry
	 * @param psStmtLoop the PreparedStatement of the SQL that loops over all SQL statements of the table space
	 * @param psPointSet the PreparedStatement of the SQL that loops generates the CoordinatePoints per SQL statement
	 * @param psDecisionExpln the PreparedStatement to insert each decision in the decision explanation at once 
	 * @return true, if successful
	 */
	private boolean decideOnDecisionEntry(DatabaseDecisionEntry dce, PreparedStatement psStmtLoop, PreparedStatement psPointSet, PreparedStatement psDecisionExpln, PreparedStatement psWeightedChange){

		try {
			List <DecisionForStmt> decisionsForStmts = new ArrayList <DecisionForStmt> ();
			PProtocolWrapper pw = PProtocolWrapper.getInstance();
			int startFrom = pw.getAnalyzeStartFromID();
			// The start id is read anew for each entry, so it must not change during a run.
			psStmtLoop.setInt(1, startFrom);
			psStmtLoop.setString(2, dce.getTsname().getDBName());
			psStmtLoop.setString(3, dce.getTsname().getTSName());

			try (ResultSet rsStmts = psStmtLoop.executeQuery();) {
				int counter = 0; //Needed to periodically commit execute the batch
				while (rsStmts.next()) {
					int stmtHashCode = rsStmts.getInt(1);
					double avgCpuCost = rsStmts.getDouble(2);
					String column = rsStmts.getString(3);
					decisionsForStmts.add(decideOnStmt(dce, stmtHashCode, avgCpuCost, column, psPointSet, psDecisionExpln));

					counter++;
					// Flushes the explanation batch and commits every 50 statements to keep the
					// pending batch small.
					if (counter % 50 == 0) {
						psDecisionExpln.executeBatch();
						DB2Connector.commit();
					}
				}
			} 
			// Flushes rows left over from the last partial group of 50 before the overall decision
			// adds its own rows.
			psDecisionExpln.executeBatch();
			DB2Connector.commit();
			OverallDecision overall = decideToReorgOnDecisionList(dce, decisionsForStmts, psDecisionExpln, psWeightedChange);
			dce.setOverallDecision(overall);
			return true;
		} catch (Exception e) {
			logger.debug("Failed on dce because", e);
			return false;
		} 
	}

	/**
	 * Decide on statement.
	 *
	 * @param dce the DatabaseDecisionEntry
	 * @param stmtHashCode the stmt hash code
	 * @param avgCpuCost the avg CPU cost
	 * @param column the column
	 * @param psPointSet the PreparedStatement of the SQL that loops generates the CoordinatePoints per SQL statement
	 * @param psDecisionExpln the PreparedStatement to insert each decision in the decision explanation at once 
	 * @return the decision in object DecisionForStmt
	 */
	private DecisionForStmt decideOnStmt(DatabaseDecisionEntry dce, int stmtHashCode, double avgCpuCost, String column, PreparedStatement psPointSet, PreparedStatement psDecisionExpln) {
		PointSet p = generatePointSetOnStmt(stmtHashCode, psPointSet, column);
		return decideOnPointSet(dce.getTsname(), stmtHashCode, p, dce.getIntervall(), avgCpuCost, psDecisionExpln);
	}


	/**
	 * Decide to reorg on decision list.
	 *
	 * @param dce the database decision entry
	 * @param decisionsForStmts the decisions for statement to create a overall decision
	 * @param psDecisionExpln the PreparedStatement to insert each decision in the decision explanation at once 
	 * @return the decision in form of an OverallDecision
	 * @throws SQLException 
	 */
	private OverallDecision decideToReorgOnDecisionList(DatabaseDecisionEntry dce, List<DecisionForStmt> decisionsForStmts, PreparedStatement psDecisionExpln, PreparedStatement psWeightedChange) throws SQLException {

		// The compound assignment below narrows each double returned by explainDecision to int
		// before adding it.
		int weight = 0;
		double count = 0.0;
		int batchCounter = 0;
		for (DecisionForStmt decForStmt : decisionsForStmts) {
			double tempCountInner = decForStmt.getValidDecisionWeight();

			// Statements whose valid weight is zero get no explanation row and add nothing to
			// weight or count.
			if (tempCountInner != 0 ){
				weight += explainDecision(decForStmt, tempCountInner, psDecisionExpln, dce);
				// Adds the mean weight per valid decision, e.g. weight 3 over 2 valid decisions
				// adds 1.5.
				count += tempCountInner / decForStmt.getValidDecisionsList().size();

				if (++batchCounter % 50 == 0) {
					psDecisionExpln.executeBatch();
					DB2Connector.commit();
				}
			}
		}
		// The STMT_RESULT rows must be committed before buildDecision reads them back through
		// psWeightedChange.
		psDecisionExpln.executeBatch();
		DB2Connector.commit();

		return buildDecision(psWeightedChange, dce.getTsname(), weight, count);

	}

	/**
	 * Explain decision.
	 *
	 * @param decForStmt the decisions for statement
	 * @param tempCountInner the count of valid decisions (from current decision)
	 * @param psDecisionExpln the PreparedStatement to insert each decision in the decision explanation at once 
	 * @param dce the dce
	 * @return the total weight of the valid decisions, each signed by the direction of its factor
	 */
	private double explainDecision(DecisionForStmt decForStmt, double tempCountInner, PreparedStatement psDecisionExpln,
			DatabaseDecisionEntry dce) {
		// Returns the sum of weights, each signed by its factor. A factor of 0 counts as negative.
		// Example: weights 2 and 3 with factors 1.2 and -0.5 give 2 - 3 = -1.
		List<DecisionEntity> validResults = decForStmt.getValidDecisionsList();

		if (validResults.isEmpty()){
			return 0d;
		}

		double tempCostDec = 0;
		double tempFactorDec = 0;
		double weight = 0d;
		int factor = 1;

		for (DecisionEntity dec : validResults) {
			tempCostDec += dec.getPredictedCostChange();
			// Weight-averaged factor. With weights 2 and 3, tempCountInner 5, and factors 1.2 and
			// 0.8: 0.4*1.2 + 0.6*0.8 = 0.96.
			tempFactorDec += (dec.getWeight() / tempCountInner) * dec.getFactor();

			factor = (dec.getFactor() > 0) ? +1 : -1;
			weight += factor * dec.getWeight();

		}
		// Cost change is the plain mean over valid results; the factor is the weighted mean from
		// above.
		DecisionWrapper.addBatchOverallDecision(psDecisionExpln, dce.getTsname(), decForStmt.getStmtHashCode(), 
				validResults.isEmpty() ? 0: tempCostDec / validResults.size(), 
						tempFactorDec, 
						tempCountInner / validResults.size(),
						dce.getIntervall().getMax());

		return weight;
	}

	/**
	 * @param psWeightedChange 
	 * @param tsname 
	 * @param weight 
	 * @param count 
	 * @return the collected decision in form of an OverallDecision
	 */
	private OverallDecision buildDecision(PreparedStatement psWeightedChange, DBTSName tsname, int weight, double count) {
		// True only when count is exactly zero, including -0.0. In that case a neutral decision is
		// returned without querying.
		if (count >= 0 && count <= 0){
			return new OverallDecision(0, 0, 0);
		}

		// Index 0 is the weight-averaged factor change and index 1 the summed cost change,
		// following the select order of psWeightedChange.
		double [] weightedDec = DecisionWrapper.getWeightedChangeByDBTSName(psWeightedChange, tsname);

		double costDec = weightedDec[1];
		double factorDec = weightedDec[0];

		return new OverallDecision(costDec, factorDec, weight);
	}

	/**
	 * Generate the point set for each SQL Statement. 
	 *
	 * @param stmtHashCode the statement hash code
	 * @param psPointSet the PreparedStatement that generates the CoordinatePoints per SQL statement
	 * @param column the column
	 * @return the point set
	 */
	private PointSet generatePointSetOnStmt(int stmtHashCode, PreparedStatement psPointSet, String column) {
		PointSet p = new PointSet();
		PProtocolWrapper pw = PProtocolWrapper.getInstance();
		int startFrom = pw.getAnalyzeStartFromID();

		try {
			psPointSet.setInt(1, stmtHashCode);
			psPointSet.setInt(2, startFrom);
			try (ResultSet rs = psPointSet.executeQuery()){
				while (rs.next()) {

					int ts = rs.getInt(1);
					// Reads whichever log CPU column STMT_LOOP_SQL chose for this statement.
					double statCpu = rs.getDouble(column);
					long statExec = rs.getLong(4);

					// Keeps weekday points after the start id that have at least 10 executions.
					if (ts > startFrom && !pw.isWeekend(ts) && statExec >= 10L) {

						p.add(new CoordinatePoint(ts, statCpu, statExec));
					}
				}
			}
		} catch (SQLException e) {
			// On SQL errors the points read so far are returned, possibly none, and the entry is
			// not marked as failed.
			Util.logException(logger, e);
			logger.debug(psPointSet);
		}
		return p;
	}

}
