package inform.analysis;

import inform.database.access.StatementHelper;
import inform.database.model.AggrHistoryWrapper;
import inform.database.model.DBTSName;
import inform.database.model.PProtocolWrapper;
import inform.general.GL;
import inform.general.Util;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class DecisionInfoSQL determines the correlation date at which a statement
 * has a significant increase in its average cpu cost. This class interacts with SQL query to the 
 * underlying database to have the data processed there.
 *
 */
public class DecisionInfoSQL extends Decision {

	/**
	 * The query string which is used to initialize the prepared statement for 
	 * recurrent uses.
	 */
	private String queryString;

	/**
	 * The reference to the PProtocolWrapper.
	 */
	private PProtocolWrapper pw;

	/**
	 * Selects both the query and how result rows are mapped to x values.
	 */
	private PointSetMode pointSetMode;

	/**
	 * The Constant logger.
	 */
	private static final Logger logger = LogManager.getLogger(DecisionInfoSQL.class);


	enum PointSetMode {
		PLAIN,
		AGGREGATED
	}

	/**
	 * Constructs SQL class and creates SQL query that is used for recurrent
	 * usages.<br>
	 * <br>
	 * The SQL uses either the plain input data or aggregates the input data by days.
	 */
	public DecisionInfoSQL(PointSetMode pointSetMode) {

		switch(pointSetMode) {
		case PLAIN: 
			// x is the raw protocol id. The start id is inclusive here, unlike the strict > used
			// in DecisionInfoRM.
			queryString = 
			"SELECT TIMESTAMP, LOG_AVG_STAT_CPU, DELTA_STAT_EXEC "
					+ "FROM {SCHEMA}.DSC_AGGR_HISTORY "
					+ "WHERE STMT_HASH_CODE = ? "
					+ "AND TIMESTAMP >= ?";
			break;

		case AGGREGATED: // Aggregates one day into one point
			// y is the execution-weighted mean of the day. Log CPU 2.0 with 10 executions and 4.0
			// with 30 gives (20 + 120) / 40 = 3.5.
			queryString = 
			"SELECT DATE(P.TIMESTAMP), "
					+ "SUM(LOG_AVG_STAT_CPU * DELTA_STAT_EXEC) / SUM(DELTA_STAT_EXEC), "
					+ "SUM(DELTA_STAT_EXEC) "
					+ "FROM {SCHEMA}.DSC_AGGR_HISTORY H "
					+ "JOIN {SCHEMA}.DSC_PPROTOCOL P ON H.TIMESTAMP = P.ID "
					+ "WHERE STMT_HASH_CODE = ? "
					+ "AND H.TIMESTAMP >= ? "
					+ "GROUP BY DATE(P.TIMESTAMP) "
					+ "ORDER BY 1";
		}

		this.pointSetMode = pointSetMode;
		pw = PProtocolWrapper.getInstance();
	}

	/**
	 * @return the queryString
	 */
	public String getQueryString() {
		return queryString;
	}
	/**
	 * Decide on statement.
	 *
	 * @param query the prepared statement of the query that is executed for each statement selected.
	 * @param stmtHashCode of the statement that has to be analyzed.
	 * @return the list of all decisions from the individual rules.
	 */
	public List<DecisionEntity> decideOnStmt(PreparedStatement query, int stmtHashCode) {
		// Placeholder DBTSName values, because this path writes no explanation rows.
		String notNeeded = "T";

		//TODO No "duck tape" but a better solution needed
		String column = "LOG_AVG_STAT_CPU";


		pw = PProtocolWrapper.getInstance(); 
		// The interval spans the whole protocol id range, not just the part from the start id
		// onward.
		Intervall i = new Intervall (pw.getMinID(), pw.getMaxID(), "n/a");

		PointSet p = generatePointSetOnStmt(query, stmtHashCode);

		double avgCpuCost = AggrHistoryWrapper.getInitialStatCpuByHashCode(stmtHashCode, column);

		DecisionForStmt decForStmt = decideOnPointSet(new DBTSName(notNeeded, notNeeded), stmtHashCode, p, i, avgCpuCost, null);
		return decForStmt.getDecisionList();
	}


	/**
	 * Generate the point set for the given statement.
	 *
	 * @param query the prepared statement which has to be executed
	 * @param stmtHashCode the statement hash code
	 * @return the point set
	 */
	private PointSet generatePointSetOnStmt(PreparedStatement query, int stmtHashCode) {
		Date tDate = null;
		PointSet p = new PointSet();
		PProtocolWrapper pwr = PProtocolWrapper.getInstance();
		int startFrom = pwr.getAnalyzeStartFromID();
		Date maxDate = new Date(pwr.getMaxTimestamp().getTime());

		try (ResultSet rs = StatementHelper.setParameters(query, stmtHashCode, startFrom).
				executeQuery();){
			int ts = 0;
			Date prevDt = null;
			while (rs.next()) {

				switch(pointSetMode) {
				case PLAIN: ts = rs.getInt(1);
				break;

				case AGGREGATED:

					tDate = rs.getDate(1);

					// The first day maps to 1, and each later day to the previous x plus the days
					// in between. Days 1st, 2nd and 5th become 1, 2 and 5, so gaps are kept.
					ts = mapToLogicalId(ts, prevDt, tDate);
					prevDt = tDate;
					break;

				default: // this case should actually never have to occur...
				}

				double statCpu = rs.getDouble(2);
				int statExec = rs.getInt(3);
				CoordinatePoint cp = new CoordinatePoint(ts, statCpu, statExec);

				// In PLAIN mode tDate stays null, so no correlation date is set.
				cp.setCorrDate(tDate);
				p.add(cp);
			}

			// For aggregated data, extend the x boundary up to the latest protocol date

			if (pointSetMode == PointSetMode.AGGREGATED){
				// Extends x to the latest protocol date so trailing days without data still count.
				// With no rows, ts is 0 and lastId is 1.
				int lastId = mapToLogicalId(ts, prevDt, maxDate);
				if (lastId > p.getMaxX()){
					p.extendMaxXBoundary(lastId);
				}
			}

		} catch (Exception e) {
			// Any error is logged, and the points read so far are returned.
			Util.logException(logger, e);
		}
		return p;
	}

	private static int mapToLogicalId(int ts, Date prevDt, Date dt) {

		 // A ts of 0 means no previous point exists, so prevDt is not used.
		 if (ts == 0){ 
			 return 1;
		 } else {
			int days = GL.calcDaysBetween(prevDt, dt);
			return ts + days;
		 }


	}

	/* (non-Javadoc)
	 * @see inform.analysis.Decision#addRules()
	 */
	@Override
	protected void addRules() {

	}
}
