/*
 * Works out when the collector should next run and logs that time as a reschedule parameter.
 * dynamicRescheduleParameter measures how many statements changed between the two newest
 * snapshots, moves the stored snapshot interval 15 minutes up or down, and passes the resulting
 * time to outputRescheduleParameter. rescheduleStandard skips the measurement and adds the stored
 * interval unchanged. Both paths read the SNAPSHOT_INTERVAL property, and an adjusted value
 * persists into later calls.
 */
package inform.collector;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RescheduleSpeedCollect {

	private RescheduleSpeedCollect() {
		// Should not be called.
	}

	private static final Logger logger = LogManager.getLogger(RescheduleSpeedCollect.class);

	static void dynamicRescheduleParameter(LocalDateTime curDateTime) {

		LocalDateTime currentDate = curDateTime;
		double replRatio = calculateReplacementRatio();
		Integer snapInterval = Integer.parseInt(GetProperties.get(StandardVariables.SNAPSHOT_INTERVAL));
		DecimalFormat f = new DecimalFormat("#0.00");

		// Out-of-range values such as 10 or 200 fall back to 60, so after the step below the
		// interval always stays within 15..120.
		if (snapInterval < 15 || snapInterval > 120)
			snapInterval = 60;

		// Above 25% the next run is 15 minutes away but the stored interval is kept. At most 1%
		// turns 60 into 75; above 1% turns 60 into 45. At the limits, 120 with a low ratio or 15
		// with a high ratio falls through to the last branch unchanged.
		if (replRatio > 25) {
			currentDate = currentDate.plusMinutes(15);
		} else if (replRatio <= 1 && snapInterval <= 105) {
			snapInterval = snapInterval + 15;
			currentDate = currentDate.plusMinutes(snapInterval);
		} else if (replRatio > 1 && snapInterval >= 30) {
			snapInterval = snapInterval - 15;
			currentDate = currentDate.plusMinutes(snapInterval);
		} else {
			currentDate = currentDate.plusMinutes(snapInterval);
		}

		// Stored so the next call starts from the adjusted interval.
		GetProperties.set(StandardVariables.SNAPSHOT_INTERVAL, snapInterval.toString());
		outputRescheduleParameter(currentDate, f.format(replRatio));

	}

	private static void outputRescheduleParameter(LocalDateTime curDate, String ratio) {

		LocalDateTime currentDate = curDate;
		LocalDateTime endCollectDt = setTimeOnCurrentDate(GetProperties.get(StandardVariables.END_COLLECT_TIME));
		String msg;
		// With an end time of 18:00 and a proposed 18:30, a current time of 17:50 yields 18:00,
		// while 18:10 yields tomorrow's start time.
		if (currentDate.compareTo(endCollectDt) > 0) {
			currentDate = LocalDateTime.now();
			if (currentDate.compareTo(endCollectDt) < 0)
				currentDate = endCollectDt; // Past endCollectTime
			else {
				currentDate = setTimeOnCurrentDate(GetProperties.get(StandardVariables.START_COLLECT_TIME));
				currentDate = currentDate.plusDays(1); // Start collect time tomorrow
			}
		}

		msg = "Replacement ratio: " + ratio;
		logger.info(msg);
		logger.debug(msg);

		msg = "UC4-RescheduleParameter: " + currentDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		logger.info(msg);
		logger.debug(msg);

	}
	private static LocalDateTime setTimeOnCurrentDate(String time) {
		// Expects "HH:mm" and returns that time on today's date with seconds and nanoseconds
		// zeroed.
		String[] endCollectTime = time.split(":");
		LocalDateTime currentDate = LocalDateTime.now();
		currentDate = currentDate.withHour(Integer.parseInt(endCollectTime[0]));
		currentDate = currentDate.withMinute(Integer.parseInt(endCollectTime[1]));
		currentDate = currentDate.withSecond(0);
		currentDate = currentDate.withNano(0);
		return currentDate;
	}

	/*
	 * Percentage of statements seen at the second latest snapshot (TEMP1)
	 * that are no longer present at the latest snapshot (TEMP2).
	 */
	private static double calculateReplacementRatio() {

		String resSetQuery = "SELECT DISTINCT TS FROM " + StandardVariables.getSchema() + ".DSC_HISTORY_TEMP ORDER BY TS DESC FETCH FIRST 2 ROWS ONLY";
		String stmt = "WITH "
				+ "TEMP1 AS (SELECT DISTINCT STMT_ID AS STMT_ID1 FROM " + StandardVariables.getSchema() + ".DSC_HISTORY_TEMP WHERE TS = ? ), "
				+ "      TEMP2 AS (SELECT DISTINCT STMT_ID AS STMT_ID2 FROM " + StandardVariables.getSchema() + ".DSC_HISTORY_TEMP WHERE TS = ? ) "
				+ "  SELECT ROUND(((1 - CAST((CAST(COUNT(DISTINCT STMT_ID2) AS REAL) / COUNT(*)) AS REAL)) * 100), 2) "
				+ "FROM TEMP1 LEFT OUTER JOIN TEMP2 ON STMT_ID1 = STMT_ID2 ";

		try (
				ResSetStmt rss = DB2Connector.executeSQLQuery(resSetQuery);
				PreparedStatement ps = DB2Connector.prepareStatement(stmt);
				) {
			// Rows arrive newest first: the latest snapshot, then the one before it.
			// Swapping them changes what the ratio measures.
			rss.getResultSet().next();
			Timestamp latestTs = rss.getResultSet().getTimestamp(1);
			rss.getResultSet().next();
			Timestamp previousTs = rss.getResultSet().getTimestamp(1);
			// With 200 statements at the previous snapshot and 150 of them still present, the
			// query returns 25.00.
			ps.setTimestamp(1, previousTs);
			ps.setTimestamp(2, latestTs);
			return (Double) DB2Connector.executeScalar(ps);
		} catch (Exception e) {
			Util.logException(logger, e);
		}
		// Any failure gives 0.0, which counts as a low ratio and lengthens the interval by 15.
		return 0.0;
	}

	public static void rescheduleStandard(LocalDateTime curDate) {
		Integer snapInterval = Integer.parseInt(GetProperties.get(StandardVariables.SNAPSHOT_INTERVAL));
		// The stored interval is used without the range check, and "?" is logged because no ratio
		// was measured.
		LocalDateTime currentDate = curDate.plusMinutes(snapInterval);

		outputRescheduleParameter(currentDate, "?");
	}
}
