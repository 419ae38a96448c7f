/*
 * Writes and reads the decision tables in the configured schema. Callers add rows for one decision
 * run to a batch on a statement they prepare from DECISION_EXPL_SQL, and they read the weighted
 * result back per table space with WEIGHTED_CHANGE_SQL. archiveDecisionTables moves the finished
 * run into archive tables, and insertIXSpaces copies table-space decisions to their index spaces.
 * SQL failures are logged, not thrown.
 */
package inform.database.model;

import inform.analysis.DecisionEntity;
import inform.analysis.PointSet;
import inform.analysis.rules.Rule;
import inform.database.access.DB2Connector;
import inform.database.access.StatementHelper;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DecisionWrapper {

	private static final Logger logger = LogManager.getLogger(DecisionWrapper.class);
	/**
	 * Sixteen placeholders, filled in column order by both addBatch methods. The {SCHEMA} token
	 * has to be replaced before the text is prepared.
	 */
	public static final String DECISION_EXPL_SQL = "INSERT INTO {SCHEMA}.DSC_DECISION_EXPLN  VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
	/**
	 * Returns the weight-weighted average factor change and the total cost change of STMT_RESULT
	 * rows. For factors 0.2 with weight 1 and 0.5 with weight 3, this gives (0.2 + 1.5) / 4 =
	 * 0.425. Rows with zero weight are left out, which also keeps the divisor above zero.
	 */
	public static final String WEIGHTED_CHANGE_SQL = "SELECT SUM(FACTOR_CHANGE * WEIGHT) / SUM(WEIGHT), SUM(COST_CHANGE) FROM {SCHEMA}.DSC_DECISION_EXPLN "
			+ " WHERE RULE_NAME = 'STMT_RESULT' AND WEIGHT > 0 AND DBNAME = ? AND TSNAME = ? GROUP BY DBNAME, TSNAME";
	
	private DecisionWrapper() {
		//no instantiation needed
	}
	
	/**
	 * The statement must be prepared from WEIGHTED_CHANGE_SQL, whose parameters are the database
	 * name and then the table space name. If there is no matching row or an SQLException occurs,
	 * an empty array is returned, so callers must check the length before reading two values.
	 */
	public static double[] getWeightedChangeByDBTSName(PreparedStatement psWeightedChange, DBTSName tsname) {
		try {
			psWeightedChange.setString(1, tsname.getDBName());
			psWeightedChange.setString(2, tsname.getTSName());
			try (ResultSet r = psWeightedChange.executeQuery()) {
				if (r.next()) {
					double factorChange = r.getDouble(1);
					double costChange = r.getDouble(2);
					return new double[] { factorChange, costChange };
				}
			}
		} catch (SQLException e) {
			Util.logException(logger, e, Level.OFF);
			logger.debug(psWeightedChange);
		}
		return new double[] {};
	}

	/**
	 * Adds the per-statement summary row that WEIGHTED_CHANGE_SQL later reads. Only the two
	 * interval and identifying columns are filled; the rule-specific columns are NULL. The row is
	 * only queued, so the caller must execute the batch.
	 */
	public static void addBatchOverallDecision(PreparedStatement psDecisionExpln, DBTSName tsname, int stmtHashCode,
			double costDec, double factorDec, double weight, int intervallTo) {
		try {
			psDecisionExpln.setString(1, tsname.getDBName()); //DBNAME
			psDecisionExpln.setString(2, tsname.getTSName()); //TSNAME
			psDecisionExpln.setInt(3, stmtHashCode); //STMT_HASH_CODE
			psDecisionExpln.setString(4, "STMT_RESULT"); //RULE_NAME
			psDecisionExpln.setDouble(5, factorDec); //FACTOR_CHANGE
			psDecisionExpln.setDouble(6, costDec); //COST_CHANGE
			// The weight is cut to an int, e.g. 2.9 is stored as 2 and 0.7 as 0, and a stored 0
			// drops the row from the weighted average.
			psDecisionExpln.setInt(7, (int)weight); //WEIGHT
			psDecisionExpln.setNull(8, Types.INTEGER); //ELEMENTS
			psDecisionExpln.setNull(9, Types.REAL); //DEVIATION
			psDecisionExpln.setNull(10, Types.VARCHAR); //PF_HAD_EFF
			psDecisionExpln.setNull(11, Types.VARCHAR); //ISVALID
			psDecisionExpln.setNull(12, Types.VARCHAR); //RULE_DECISION_MESSAGE
			psDecisionExpln.setNull(13, Types.INTEGER); //INTERVALL_FROM
			psDecisionExpln.setInt(14, intervallTo); //INTERVALL_TO
			psDecisionExpln.setNull(15, Types.VARCHAR); //RULE_FORMULA
			psDecisionExpln.setNull(16, Types.VARCHAR); //RULE_POINTS
			psDecisionExpln.addBatch();
		} catch (SQLException e) {
			Util.logException(logger, e, Level.OFF);
			logger.debug(psDecisionExpln);
		}
	}
	
	/**
	 * Queues one row per rule result, but only when the result is valid. Invalid results add
	 * nothing, so every row written here has ISVALID set to "Y".
	 */
	public static void addBatchDecision(PreparedStatement psDecisionExpln, DBTSName tsname, int stmtHashCode, DecisionEntity d, int elements, Rule r, PointSet pointSet) {
		try {
			if (d.isResultValid()) {
				psDecisionExpln.setString(1, tsname.getDBName()); //DBNAME
				psDecisionExpln.setString(2, tsname.getTSName()); //TSNAME
				psDecisionExpln.setInt(3, stmtHashCode); //STMT_HASH_CODE
				psDecisionExpln.setString(4, d.getRuleName()); //RULE_NAME
				psDecisionExpln.setDouble(5, d.getFactor()); //FACTOR_CHANGE
				psDecisionExpln.setDouble(6, d.getPredictedCostChange()); //COST_CHANGE
				psDecisionExpln.setInt(7, (int)d.getWeight()); //WEIGHT
				psDecisionExpln.setInt(8, elements); //ELEMENTS
				psDecisionExpln.setDouble(9, r.getDeviation()); //DEVIATION				
				psDecisionExpln.setString(10, r.getPassfilterHadEffect() ? "Y" : "N"); //PF_HAD_EFF
				psDecisionExpln.setString(11, d.isResultValid() ? "Y" : "N"); //ISVALID
				psDecisionExpln.setString(12, d.getRuleDecisionMessage()); //RULE_DECISION_MESSAGE
				// The interval boundaries are cut to int, just like the weight.
				psDecisionExpln.setInt(13, (int)pointSet.getMinBoundary()); //INTERVALL_FROM				
				psDecisionExpln.setInt(14, (int)pointSet.getMaxBoundary()); //INTERVALL_TO				
				psDecisionExpln.setString(15, d.getFormula()); //RULE_FORMULA				
				psDecisionExpln.setNull(16, Types.VARCHAR); //RULE_POINTS				
				psDecisionExpln.addBatch();
			}
		} catch (SQLException e) {
			Util.logException(logger, e, Level.DEBUG);
			logger.debug(psDecisionExpln);
		}
	}
	
	/**
	 * Each table is copied into its archive before it is truncated. Reversing that order would
	 * lose the run. In the explanation archive, the third column of every row is set to the
	 * largest INTERVALL_TO of the whole table.
	 */
	public static void archiveDecisionTables() {
		DB2Connector.executeNonQuery("INSERT INTO " + StandardVariables.getSchema()
				+ ".DSC_DECISION_EXPLN_ARCHIVE SELECT DBNAME, TSNAME, (SELECT MAX(INTERVALL_TO) FROM " + StandardVariables.getSchema()
				+ ".DSC_DECISION_EXPLN), STMT_HASH_CODE, RULE_NAME, FACTOR_CHANGE, COST_CHANGE,"
				+ " WEIGHT, ELEMENTS, DEVIATION, PF_HAD_EFF, ISVALID, RULE_DECISION_MESSAGE, "
				+ "INTERVALL_FROM, INTERVALL_TO, RULE_FORMULA, RULE_POINTS FROM "
				+ StandardVariables.getSchema() + ".DSC_DECISION_EXPLN");
		DB2Connector.truncateTable("DSC_DECISION_EXPLN");

		DB2Connector.insertBySelect("DSC_DECISION", "DSC_DECISION_ARCHIVE");
		DB2Connector.truncateTable("DSC_DECISION");
	}
	
	/**
	 * MAX over the decision strings picks "Y" over "N", so any matching "Y" row yields true. No
	 * rows, a NULL maximum or a failed query all yield false. Rows with reorgbed RB07 or n/a are
	 * not counted.
	 */
	public static boolean getLastDecision(DBTSName tsname) {
		String stmt = "select max(decision) from " + StandardVariables.getSchema()
				+ ".DSC_DECISION where dbname = ? and tsname = ? and reorgbed not in ('RB07', 'n/a')";
		String decision = null;
		try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
			ps.setString(1, tsname.getDBName());
			ps.setString(2, tsname.getTSName());
			decision = (String) DB2Connector.executeScalar(ps);
		} catch (SQLException e) {
			Util.logException(logger, e, Level.DEBUG);
		}
		if (decision == null) {
			return false;
		} else {
			return "Y".equals(decision);
		}
	}
	
	/**
	 * Returns null when DSC_DECISION is empty, because MAX over no rows is NULL. getInfoHistWithRB
	 * relies on this to detect that no run has happened yet.
	 */
	public static Integer getLastDecisionRun() {
		String stmt = "SELECT MAX(INTERVALL_TO) FROM " + StandardVariables.getSchema() + ".DSC_DECISION";
		return (Integer) DB2Connector.executeScalar(stmt);
	}

	/**
	 * Inserts into DSC_DECISION a copy of each table-space decision row for every index space of
	 * that table space, with REORGBED set to 'N/A' and LAST_SET to 'Y'. The catalog mapping
	 * differs by target database.
	 */
	public static void insertIXSpaces() {
		String query;
		// On DB2 for z/OS, SYSTABLES gives each table's table space, and SYSINDEXES, joined on
		// table name and creator, gives the index spaces.
		if (DB2Connector.getProductName() == DB2Connector.TargetDatabase.DB2_Z) {
			query = "INSERT INTO {SCHEMA}.DSC_DECISION "
					+ "WITH TEMP1 AS (SELECT DBNAME, TSNAME, INTERVALL_FROM, INTERVALL_TO, "
					+ "'N/A' REORGBED, COST_CHANGE, FACTOR_CHANGE, ABS_DECISION, DECISION, 'Y' LAST_SET "
					+ "FROM {SCHEMA}.DSC_DECISION ), "
					+ "TEMP2 AS "
					+ "(SELECT ST.TSNAME, SI.TBNAME, SI.TBCREATOR, INDEXSPACE, SI.DBNAME AS DBNAME, ST.DBNAME AS DBNAME2 "
					+ "FROM {SYSIBM}.SYSTABLES ST, {SYSIBM}.SYSINDEXES SI "
					+ "WHERE ST.NAME = SI.TBNAME AND ST.CREATOR = SI.TBCREATOR), "
					+ "TEMP3 AS (SELECT T2.DBNAME, T2.INDEXSPACE AS TSNAME, INTERVALL_FROM, INTERVALL_TO, REORGBED, "
					+ "COST_CHANGE, FACTOR_CHANGE, ABS_DECISION, DECISION, 'Y' LAST_SET  FROM TEMP1 T1 "
					+ "JOIN TEMP2 T2 ON T1.DBNAME = T2.DBNAME AND T1.TSNAME = T2.TSNAME) "
					+ "SELECT * FROM TEMP3";
		} else {
			// On other targets, an index's table name stands in for TSNAME and its creator for
			// DBNAME. The result is then joined to the decision rows on those two columns.
			query = "INSERT INTO {SCHEMA}.DSC_DECISION "
					+ "WITH TEMP1 AS (SELECT DBNAME, TSNAME, INTERVALL_FROM, INTERVALL_TO, "
					+ "'N/A' REORGBED, COST_CHANGE, FACTOR_CHANGE, ABS_DECISION, DECISION, 'Y' LAST_SET "
					+ "FROM {SCHEMA}.DSC_DECISION), "
					+ "TEMP2 AS "
					+ "(SELECT SI.TBNAME as TSNAME, SI.NAME as indexspace, SI.CREATOR as dbname "
					+ "FROM {SYSIBM}.SYSINDEXES SI), "
					+ "TEMP3 AS (SELECT T2.DBNAME, T2.INDEXSPACE AS TSNAME, INTERVALL_FROM, INTERVALL_TO, REORGBED, "
					+ "COST_CHANGE, FACTOR_CHANGE, ABS_DECISION, DECISION, 'Y' LAST_SET  FROM TEMP1 T1 "
					+ "JOIN TEMP2 T2 ON T1.DBNAME = T2.DBNAME AND T1.TSNAME = T2.TSNAME) "
					+ "SELECT * FROM TEMP3";
		}
		DB2Connector.executeNonQuery(StatementHelper.prepareString(query));
	}
	
}
