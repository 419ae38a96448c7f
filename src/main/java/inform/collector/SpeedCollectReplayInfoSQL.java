package inform.collector;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.database.model.CTime;
import inform.database.model.TimeIntervall;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replays DSC_HISTORY_TEMP_CPY per date and per configured aggregation point, numbering
 * aggregations after the highest DSC_PPROTOCOL id.
 */
public class SpeedCollectReplayInfoSQL {

	public static final String DSC_ISQL_HISTORY_TEMP_CPY = "DSC_HISTORY_TEMP_CPY";
	private final static String DSC_ISQL_PPROTOCOL = "DSC_PPROTOCOL";
	private static final String DSC_ISQL_AGGR_HISTORY = "DSC_AGGR_HISTORY";
	private static final String DSC_ISQL_HISTORY_ARCHIVE = "DSC_HISTORY_ARCHIVE";

	private static final Logger logger = LogManager.getLogger(SpeedCollectReplayInfoSQL.class);
 
	private SpeedCollectReplayInfoSQL() {
	}

	/**
	 * Processes every run in {@value #DSC_ISQL_HISTORY_TEMP_CPY} on the given date
	 * after the previous point up to the given time.
	 * 
	 * @throws SQLException
	 *             on database errors
	 * @return true if runs have been processed, false if there was nothing to process
	 */
	private static boolean speedCollectInnerReplay(Date tDate, CTime fromTime, CTime tTime) throws SQLException {
		// The time bound is inclusive. Rows are not deleted here, so the runs of earlier points of
		// the same day are left out by the previous point, exclusive but for midnight.
		String range = " WHERE DATE(TS) = '" + tDate.toString() + "'" + " and TIME(TS) <= '" + tTime + "'"
				+ " and TIME(TS) " + ("00:00:00".equals(fromTime.toString()) ? ">=" : ">") + " '" + fromTime + "'";
		Integer cnt = (Integer) DB2Connector.executeScalar(
				"SELECT COUNT(DISTINCT TS) FROM " + StandardVariables.getSchema() + "." + DSC_ISQL_HISTORY_TEMP_CPY + range);

		// Returning false lets the caller skip the aggregation without consuming a new id.
		if (cnt == 0) {
			return false;
		}
		logger.info("Replaying collected data: {} runs", cnt);

		try (ResSetStmt rss = DB2Connector.executeSQLQuery("SELECT DISTINCT TS FROM " + StandardVariables.getSchema()
				+ "." + DSC_ISQL_HISTORY_TEMP_CPY + range)) {
			ResultSet rs = rss.getResultSet();
			int i = 1;
			while (rs.next()) {
				DSCProcessing dscProcessing = new DSCProcessing(rs.getTimestamp(1));
				dscProcessing.start();
				logger.info("Run #{} accomplished successfully.", i);
				i++;
			}
		}

		return true;
	}

    // SonarJava: Cognitive Complexity of methods should not be too high
	@SuppressWarnings("squid:S3776")  
	public static Date speedCollectReplay() {
		TimeIntervall ti = new TimeIntervall();
		ArrayList<Date> list = new ArrayList<Date>();
				
		// The AggrPoints property, a CSV list, defines the points visited for every date.
		ti.parseCSVList(GetProperties.get("AggrPoints"));
		
		// get the last timestamp from DSC_PPROTOCOL
		Timestamp maxTs = (Timestamp) DB2Connector
				.executeScalar("select max(timestamp) from " + StandardVariables.getSchema() + "." + DSC_ISQL_PPROTOCOL);
		
		// Runs up to the last protocol timestamp are already aggregated and are removed so they
		// are not replayed. A failed delete is only logged.
		if (maxTs != null) {
			// delete entries up to that timestamp from DSC_HISTORY_TEMP_CPY
			
			String del = "delete from " + StandardVariables.getSchema() + "." + DSC_ISQL_HISTORY_TEMP_CPY
					+ " where ts <= ?";
			
			try (PreparedStatement ps = DB2Connector.prepareStatement(del)) {
				ps.setTimestamp(1, maxTs);
				ps.execute();
			} catch (Exception e) {
				Util.logException(logger, e);
			}

			// get the first intervall for the replay
			ti.first();
			
		}
		// get all available dates
		
		
		try (ResSetStmt rss = DB2Connector.executeSQLQuery("WITH TEMP1 AS (SELECT DISTINCT DATE(TS) AS DT FROM "
				+ StandardVariables.getSchema() + "." + DSC_ISQL_HISTORY_TEMP_CPY + " ) SELECT * FROM TEMP1 ORDER BY DT")) {

			ResultSet rs = rss.getResultSet();
			while (rs.next()) {
				list.add(rs.getDate(1));
			}
		} catch (SQLException e) {
			Exit.abnormal("Error fetching dates from DSC_HISTORY_TEMP", e);
		}

		// Ids continue from the highest existing one. An empty protocol table starts the numbering
		// at 1.
		Integer ts = (Integer) DB2Connector.executeScalar("select max(id) from " + StandardVariables.getSchema() + "." + DSC_ISQL_PPROTOCOL);
		if (ts == null) {
			ts = 0;
		}
 
		for (Date tDate : list) {
			
			try {
				logger.info("Inspecting for date: {}", tDate);
				
				// Every aggregation point is visited for each date, and first() resets the points
				// before the next date. Any exception ends the program.
				while (ti.hasNext()) {
					logger.info("Replay date: {} ( {}  /  {} )", tDate, ts+1, ti.next(2));
					ts = aggregate(ti, ts, tDate);
					ti.move();
				}

				ti.first();
			} catch (Exception e) {
				Exit.abnormal("Unhandled exception caught.", "speedCollectReplay", e);
			}			
		}

		if (list.isEmpty()) {
			return null;
		} else {
			return list.get(list.size() - 1);
		}
	}

	private static Integer aggregate(TimeIntervall ti, Integer ts, Date tDate) throws SQLException {
			// The same point is used for selecting runs and for building the aggregation
			// timestamp.
			boolean doAggr = speedCollectInnerReplay(tDate, ti.next(), ti.next(2));
			Integer resultTs = ts;
			
			if (doAggr) {
				logger.info("Running aggregation task for date {}", tDate);
				// The id grows only when runs were found. For example, with max(id) 7 and two
				// points that have runs, the aggregations get ids 8 and 9.
				resultTs = resultTs + 1;
				SpeedAggregate sr = new SpeedAggregate();
				sr.executeJava(resultTs, GL.getSpecialTimestamp(tDate, ti.next(2).toString()), DSC_ISQL_AGGR_HISTORY, DSC_ISQL_PPROTOCOL,
						DSC_ISQL_HISTORY_ARCHIVE);
			}
		
		return resultTs;
	}
	
}
