package inform.analysis;

import inform.analysis.rules.RuleLast5DaysInfoSQL;
import inform.database.access.DB2Connector;
import inform.database.access.StatementHelper;
import inform.database.model.PProtocolWrapper;
import inform.general.GetProperties;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes N or P for each analyzed statement into DSC_STMT_INFO and its history rows. Statements
 * without a deciding entry keep the U set by resetLastTrendRun.
 */
public class TrendInfoSQL {

	private int batchCnt, maxBatchCnt;
	private int stAnalyzeId, endAnalyzeId;

	private String updateInfoString = "UPDATE {SCHEMA}.DSC_STMT_INFO " +
			"SET TREND = ?, TRENDC_ABS = ?, TRENDC_PRC = ? " +
			"WHERE STMT_HASH_CODE = ?";

	private String updateHistString = "UPDATE {SCHEMA}.DSC_AGGR_HISTORY " +
			"SET TREND = ?, TRENDC_ABS = ?, TRENDC_PRC = ? " +
			"WHERE STMT_HASH_CODE = ? " +
			"AND TIMESTAMP BETWEEN ? AND ?";

	private final static String TREND_UNKNOWN = "U";
	private final static String TREND_NEGATIVE = "N";
	private final static String TREND_POSITIVE = "P";

	// statements with a positive trend so far, and statements whose trend has already been written
	private HashSet<Integer> posTrendStmtList = new HashSet<>();
	private HashSet<Integer> writtenTrendStmtList = new HashSet<>();

	private static final Logger logger = LogManager.getLogger(TrendInfoSQL.class);

	public TrendInfoSQL(){
	}

	/**
	 * @param lastProcessedDate Timestamp for which to start in the past.
	 */
	public void start(LocalDate lastProcessedDate) {
		try {
			logger.info("Calculating trend data. Running init phase.");
			doRun(lastProcessedDate);
		} 
		finally {
			logger.info("Calculating trend data finished.");
		}
	}

	private void doRun(LocalDate lastProcessedDate) {
		int cnt = 0;

		// Retrieve base date from corresponding PProtocol entry
		PProtocolWrapper pw = PProtocolWrapper.getInstance();
		pw.refreshData();
		stAnalyzeId = pw.getLogicalIdForTimestamp(lastProcessedDate);

		// Must not be 0, because the modulo in the loop would then throw ArithmeticException.
		int logEveryRows = Integer.parseInt(GetProperties.get("LogEveryNRows"));

		// Analyze the day after lastProcessedDate only
		endAnalyzeId = pw.getLogicalIdForTimestamp(lastProcessedDate.plusDays(1));

		// fall back to the current max ID
		if (endAnalyzeId == 0) {
			endAnalyzeId = pw.getMaxID();
		}
		
		// TIMESTAMP in DSC_AGGR_HISTORY is compared with logical protocol IDs here, not with
		// dates.
		List<Integer> stmtList = getStmtsToAnalyze();

		logger.info("{} rows to analyze", stmtList.size());

		// used for batching DB entries
		maxBatchCnt = Integer.parseInt(GetProperties.get("BatchEntries"));

		// Attach the rules and run them
		DecisionInfoSQL decision = new DecisionInfoSQL(DecisionInfoSQL.PointSetMode.AGGREGATED);
		decision.addRule(new RuleLast5DaysInfoSQL());
		
		// set trend for all rows to be updated to "unknown" before starting
		resetLastTrendRun();

		try (
				PreparedStatement prepDecision = StatementHelper.prepareStatement(decision.getQueryString()); // regular parameters filled in decideOnStmt

				PreparedStatement updateInfoPrep = StatementHelper.prepareStatement(updateInfoString);
				PreparedStatement updateHistPrep = StatementHelper.prepareStatement(updateHistString);
		){

			// Loop through list of statements to analyze
			for (Integer stmt : stmtList) {
				List<DecisionEntity> tempDecList = decision.decideOnStmt(prepDecision, stmt);

				checkDecisionListAndUpdate(updateInfoPrep, updateHistPrep, tempDecList, stmt);

				cnt = cnt + 1;
				
				if (cnt % logEveryRows == 0) {
					logger.info("{} rows processed.", cnt);
				}
			}
			
			// now update the ones with positive trend (statements already updated as negative are skipped)
			for (Integer stmt_hash_code : posTrendStmtList) {
				// Positive trends are written with 0 for both change columns. Statements already
				// written as negative are skipped inside updateStmtInfoTrend.
				updateStmtInfoTrend(updateInfoPrep, updateHistPrep, TREND_POSITIVE, 0, 0, stmt_hash_code);
			}

			// execute the remaining batched updates
			updateInfoPrep.executeBatch();
			// Flushes the up to maxBatchCnt - 1 updates still pending in each batch.
			updateHistPrep.executeBatch();
		} catch (SQLException e) {
			logger.error("Error while updating TrendInfoSQL");
			Util.logException(logger, e, Level.ERROR);
		}
	}

	/**
	 * set trend for all rows to be updated to "unknown" before processing.
	 */
	private static void resetLastTrendRun() {
		try (PreparedStatement stmt = StatementHelper.prepareStatement("UPDATE {SCHEMA}.DSC_STMT_INFO SET TREND = ? WHERE TREND <> ?",
				TREND_UNKNOWN, TREND_UNKNOWN);
		) {
			DB2Connector.executeNonQuery(stmt);
		} catch (SQLException e) {
			logger.warn("Exception while resetting last trend run");
			Util.logException(logger, e);
		}
	}


	private List<Integer> getStmtsToAnalyze() {
		List<Integer> stmtList = new ArrayList<Integer>();
		
		try (
				PreparedStatement ps = StatementHelper.prepareStatement(
						"SELECT DISTINCT STMT_HASH_CODE FROM {SCHEMA}.DSC_AGGR_HISTORY WHERE TIMESTAMP >= ?", // no upper limit, i.e. up to "now"
						stAnalyzeId);
				ResultSet rs = ps.executeQuery();
		){
			while (rs.next()) {
				stmtList.add(rs.getInt(1));
			}
		} catch (Exception e) {
			Util.logException(logger, e);
		}

		return stmtList;
	}

	/**
	 * Goes through the decision list of a statement. The first negative trend is written
	 * immediately and ends the check; positive trends are only remembered in posTrendStmtList.
	 *
	 * @return false if a negative trend was found, true otherwise
	 */
	private boolean checkDecisionListAndUpdate(PreparedStatement updateInfoPrep,
			PreparedStatement updateHistPrep,
			List<DecisionEntity> arrList,
			int stmtHashCode) {
		for (DecisionEntity de : arrList) {

			// Positives observed before? Bad luck - from now on it's negative.
			if (isTrendNegative(de)) {
				if (posTrendStmtList.contains(stmtHashCode)) {
					posTrendStmtList.remove(stmtHashCode);
				}

				// The predicted cost change goes to TRENDC_ABS and the factor to TRENDC_PRC.
				updateStmtInfoTrend(updateInfoPrep, updateHistPrep, TREND_NEGATIVE, de.getPredictedCostChange(), de.getFactor(), stmtHashCode);
				return false; // since after a negative entry there is no chance to revert this decision, we can exit here
			} 
			else	if (isTrendPositive(de)) {
				posTrendStmtList.add(stmtHashCode);
			}
		}

		return true;
	}

	private static boolean isTrendNegative(DecisionEntity dec) {
		// Thresholds are strict: a factor of exactly 7 or a cost change of exactly 1 is not
		// negative. Invalid results are never negative or positive.
		return (dec.isResultValid() && (dec.getFactor() > 7 || dec.getPredictedCostChange() > 1));
	}

	// Evaluates the same way as isTrendNegative(), but the other way round
	private static boolean isTrendPositive(DecisionEntity dec) {
		// Values between the thresholds, e.g. factor 3 with cost change 0.5, give no trend. They
		// leave the statement unknown unless another entry decides.
		return (dec.isResultValid() && (dec.getFactor() < 0 || dec.getPredictedCostChange() < 0));
	}

	/**
	 * Adds the trend update of a statement to the info and history batches and executes
	 * the batches once maxBatchCnt is reached. Each statement is updated only once.
	 *
	 * @param stmtHashCode
	 */
	private void updateStmtInfoTrend(PreparedStatement updateInfoPrep,
			PreparedStatement updateHistPrep,
			String trend,
			double trendcAbs,
			double trendcPrc,
			int stmtHashCode) {

		// skip statements whose trend has already been written
		if (!writtenTrendStmtList.contains(stmtHashCode)) {
			try {
				// Both statements get the same values. The history update only touches rows with
				// TIMESTAMP between stAnalyzeId and endAnalyzeId inclusive.
				StatementHelper.setParameters (updateInfoPrep,
						trend,
						trendcAbs,
						trendcPrc,
						stmtHashCode
						);
				StatementHelper.setParameters (updateHistPrep,
						trend,
						trendcAbs,
						trendcPrc,
						stmtHashCode,
						stAnalyzeId,
						endAnalyzeId
						);

				batchCnt = batchCnt + 1;
				updateInfoPrep.addBatch();
				updateHistPrep.addBatch();

				// execute batch when necessary
				if (batchCnt >= maxBatchCnt) {
					updateInfoPrep.executeBatch();
					updateHistPrep.executeBatch();

					batchCnt = 0;
				}
			} catch (Exception e) {
				Util.logException(logger, e);
			}

			// The statement is marked even if adding to the batch failed, so later calls for it do
			// nothing.
			writtenTrendStmtList.add(stmtHashCode);
		}
	}
}
