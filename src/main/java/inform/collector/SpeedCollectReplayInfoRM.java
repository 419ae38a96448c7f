package inform.collector;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.database.model.PProtocolWrapper;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replays the runs in DSC_HISTORY_TEMP day by day and aggregates each day into DSC_AGGR_HISTORY.
 */
public class SpeedCollectReplayInfoRM {
	private static final Logger logger = LogManager.getLogger(SpeedCollectReplayInfoRM.class);

	private SpeedCollectReplayInfoRM() {
	}

	/**
	 * Processes every collected run of the given day.
	 */
	private static void speedCollectInnerReplay(Date tDate) throws SQLException {
		// The count is only logged. The query below selects the runs that are actually processed.
		Integer cnt = (Integer) DB2Connector.executeScalar("SELECT COUNT(DISTINCT TS) FROM "
				+ StandardVariables.getSchema() + ".DSC_HISTORY_TEMP"
				+ " WHERE CAST(TS AS DATE) = '" + tDate.toString() + "'");
		logger.info("Replaying collected data: {} runs", cnt);
		
		// Each distinct timestamp of the day is one collection run and is processed separately by
		// DSCProcessing.
		try (ResSetStmt rss = DB2Connector.executeSQLQuery("SELECT DISTINCT TS FROM " + StandardVariables.getSchema()
				+ ".DSC_HISTORY_TEMP WHERE CAST(TS AS DATE) = '" + tDate.toString() + "'")) {
			ResultSet rs = rss.getResultSet();
			int i = 1;
			while (rs.next()) {
				Timestamp ts = rs.getTimestamp(1);
				DSCProcessing dscProcessing = new DSCProcessing(ts);
				dscProcessing.start();
				logger.info("Run #{} accomplished successfully.", i);
				i++;
			}
		}
	}

	/**
	 * If more than one run of SpeedCollectTask is within one day it calculates an
	 * average and run the SpeedAggregation (InfoRM) otherwise it simply runs
	 * SpeedAggregation (InfoRM). Attention: Method ist not multithreading ready if
	 * needed synchronization is required.
	 */
    // SonarJava: Cognitive Complexity of methods should not be too high
	@SuppressWarnings("squid:S3776")  
	public static Date speedCollectReplay() {
		// Dates are read in ascending order, so the last entry is the latest collected day.
		List<Date> list = new ArrayList<Date>();

		// get all available date in speed collect table

		try (ResSetStmt rss = DB2Connector.executeSQLQuery("WITH TEMP1 AS (SELECT DISTINCT CAST(TS AS DATE) AS DT FROM " 
				+ StandardVariables.getSchema() + ".DSC_HISTORY_TEMP) SELECT * FROM TEMP1 ORDER BY DT")) {

			ResultSet rs = rss.getResultSet();
			while (rs.next()) {
				list.add(rs.getDate(1));
			}
		} catch (SQLException e) {
			Exit.abnormal("Error fetching dates from DSC_HISTORY_TEMP", e);
		}

		for (Date tDate : list) {

			// successful stays true for skipped days, so outdated rows are deleted as well. Only
			// an SQLException during replay keeps the day's rows for a later run.
			boolean successful = true;
			int ts = PProtocolWrapper.getInstance().getLogicalIdForTimestamp(tDate);
			// check if all previous day overviews are there, we need to have at least one run of speedCollect within one day
			int historyRows = (Integer) DB2Connector.executeScalar("SELECT COUNT(*) FROM "
					+ StandardVariables.getSchema() + ".DSC_AGGR_HISTORY"
					+ " WHERE TIMESTAMP >= " + ts);
			
			 int protocolRows =(Integer)DB2Connector.executeScalar("SELECT COUNT(*) FROM "
					 	+ StandardVariables.getSchema() + ".DSC_PPROTOCOL"
						+ " WHERE ID >= " + ts);
			 
			// A day is replayed only if it has a positive logical id and neither DSC_AGGR_HISTORY
			// nor DSC_PPROTOCOL holds an entry at or after that id. Otherwise it counts as already
			// aggregated.
			if (ts > 0 && historyRows == 0 && protocolRows == 0) {
				try {
					logger.info("Replay date: {} ({})", tDate, ts);
					speedCollectInnerReplay(tDate);
					Timestamp t = getTimestamp(tDate);
					logger.info("Running aggregation task for date {} ", tDate);
					SpeedAggregate sr= new SpeedAggregate();
					sr.executeJava(ts, t, "DSC_AGGR_HISTORY", "DSC_PPROTOCOL", "DSC_HISTORY_ARCHIVE");
				} catch (SQLException e) {
					logger.warn("Error aggregating data for day {}", tDate);
					successful = false;
				}
			} else {
				logger.info("Deleting outdated set  {} ({}) ", tDate, ts);
			}
			// Delete current run from Database
			if (successful)
				DB2Connector.executeNonQuery("DELETE FROM " + StandardVariables.getSchema()
						+ ".DSC_HISTORY_TEMP WHERE CAST(TS AS DATE) = '" + tDate.toString() + "'");
		}

		// Returns the latest collected date even when its aggregation failed or was skipped.
		if (list.isEmpty()) {
			logger.info(
					"No collected data found for aggregation. At least one run of speedCollect is required since last aggregation");
			return null;
		} else {
			return list.get(list.size() - 1);
		}

	}

	/**
	 * returns the current timestamp for today and a given timestamp if tDate is not today
	 */
	private static Timestamp getTimestamp(Date tDate) {
		Timestamp t = null;
		
		// For today the current timestamp is used. Earlier days get their date combined with the
		// ProcessHistoryTime property.
		if (GL.setTimeToMidnight(tDate).equals(GL.getCurrentDate())) {
			t = GL.getCurrentTimestamp();
		} else {
			t = GL.getSpecialTimestamp(tDate, GetProperties.get("ProcessHistoryTime"));
		}
		return t;
	}

}
