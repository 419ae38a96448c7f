package inform.collector;

import inform.database.access.DB2Connector;
import inform.database.access.StatementHelper;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;
import inform.start.UnifiedStarterClass;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that collect the statement cache into DSC_HISTORY_TEMP and replay the collected
 * runs into aggregations.
 */
public class SpeedCollect {
	private static final Logger logger = LogManager.getLogger(SpeedCollect.class);

	/**
	 * Only static members, so no instances are created.
	 */
	private SpeedCollect() {
	}

/**
	 * Checks the property ReplayModus and runs the corresponding aggregation.
	 * Dispatches the replay task to the given replay modus implementation.
	 */
	// SonarJava: Cognitive Complexity of methods should not be too high
	@SuppressWarnings("squid:S3776")  
	public static LocalDate speedCollectReplay() {
		LocalDate retDate = null;
		// BOTH uses the InfoRM replay, and any other mode throws. DSC_HISTORY_TEMP is truncated
		// only after a case returns normally, so an exception keeps the collected rows.
		switch (StandardVariables.getReplayModus()) {
		case BOTH:
				logger.info("Using default replay mode {} ", StandardVariables.ReplayModus.INFO_RM);
				retDate = replayInfoRm();
			break;
		case INFO_RM:
				retDate = replayInfoRm();
			break;
		case INFO_SQL:
			// Concurrent runs are allowed before the replay starts.
			UnifiedStarterClass.setConcurrentRunAllowed(true);
			Date sqlDate = SpeedCollectReplayInfoSQL.speedCollectReplay();
			// A null date means the replay found no collected dates.
			retDate = sqlDate == null ? null : sqlDate.toLocalDate();
			break;
		default:
			throw new IllegalStateException("Speed collect replay reached an illegal state");
		}
		// truncate speedCollectTempTable if logically replay finished without error
		DB2Connector.truncateTable("DSC_HISTORY_TEMP");
		return retDate;
	}

	/**
	 * If more than one run of SpeedCollectTask is within one day it calculates an
	 * average and run the SpeedAggregation (InfoRM) otherwise it simply runs
	 * SpeedAggregation (InfoRM). Attention: Method ist not multithreading ready if
	 * needed synchronization is required.
	 */
	private static LocalDate replayInfoRm() {
		UnifiedStarterClass.setConcurrentRunAllowed(true);
		Date lastDate = SpeedCollectReplayInfoRM.speedCollectReplay();
		return lastDate == null ? null : lastDate.toLocalDate();
	}

	/**
	 * Executes a single speed collection and reschedules the next collection if necessary
	 */
	public static void speedCollect() {
		// The check runs before any table is truncated or filled, so a disabled IFCID leaves the
		// existing collections untouched.
		if (!DB2Connector.isIFCIDEnabled("318")) {
			Exit.abnormal("IFCID 318 is not enabled.");
		}
		// The start time of this run is taken before collecting, so rescheduling is based on when
		// the run began, not on how long collection took.
		LocalDateTime currentDate = LocalDateTime.now();
		doSpeedCollect();
		// reschedule task appropriate to start dynamically (required for running with Fixed Delay)
		if ("1".equals(GetProperties.get(StandardVariables.DYNAMIC_RESCHEDULE))) {
			// check if we need to be more aggressive
			Integer cnt = (Integer) DB2Connector.executeScalar("SELECT COUNT(DISTINCT TS) FROM " + StandardVariables.getSchema()+ ".DSC_HISTORY_TEMP");
			// Two or more distinct runs still pending in DSC_HISTORY_TEMP switch to dynamic
			// rescheduling. Zero or one keeps the standard schedule.
			if (cnt >= 2) {
				RescheduleSpeedCollect.dynamicRescheduleParameter(currentDate);
			} else {
				RescheduleSpeedCollect.rescheduleStandard(currentDate);
			}
		} 
	}	
 
	/**
	 * Collects statement cache entries and stores them to DSC_HISTORY_TEMP
	 */
	private static void doSpeedCollect() {
		// One timestamp for the whole run. Every inserted row shares it, and it later identifies
		// the run through DISTINCT TS and WHERE TS = ?.
		Timestamp vTimestamp = Timestamp.from(Instant.now());
		// EXPLAIN STMTCACHE ALL writes into the table of the current SQLID, so the schema must
		// match before the cache table is truncated and refilled.
		if (!SpeedCollect.changeSchema(StandardVariables.getSchema())) {
			Exit.abnormal("Speed-Collect failed because 'EXPLAIN STMTCACHE ALL' would not have written into schema " + StandardVariables.getSchema());
		}
		// Clear dsn_statement_cache table to only retrieve changes.
		DB2Connector.truncateTable("DSN_STATEMENT_CACHE_TABLE");
		
		// Db2 for z/OS fills the cache table through EXPLAIN. Other targets copy the same columns
		// from MON_GET_PKG_CACHE_STMT_VIEW.
		if (DB2Connector.getProductName() == DB2Connector.TargetDatabase.DB2_Z) {
			// Static SQL is explained unless STATIGN is set to Y, in any case. A missing property
			// or any other value runs it.
			if (!GetProperties.exists("STATIGN") || !"Y".equalsIgnoreCase(GetProperties.get("STATIGN"))) explainStaticStmtCache();
			// Copy statement cache contents into dsn_statement_cache table.
			DB2Connector.executeNonQuery("EXPLAIN STMTCACHE ALL");
		} else {
			// Copy statement cache contents into dsn_statement_cache table.
			DB2Connector.executeNonQuery("insert into {SCHEMA}.dsn_statement_cache_table " + 
									     "(STMT_TEXT, STAT_CPU, STAT_EXEC, STAT_PROW ,STAT_ELAP, \"SCHEMA\", STMT_ID, CACHED_TS)" + 
									     "select STMT_TEXT, STAT_CPU, STAT_EXEC, STAT_PROW ,STAT_ELAP, \"SCHEMA\", STMT_ID, CACHED_TS " + 
									     "from {SCHEMA}.MON_GET_PKG_CACHE_STMT_VIEW");			
		}
		
		// Rows with the same STMT_TEXT and STMT_ID are merged: CPU and execution counts are
		// summed, the other columns take their maximum. Statements never executed are left out.
		String insertString = "INSERT INTO {SCHEMA}.DSC_HISTORY_TEMP"
				+ " SELECT CAST(? AS " + DB2Connector.getTimestampType() + "), STMT_TEXT, SUM(STAT_CPU) AS STAT_CPU, SUM(STAT_EXEC) AS STAT_EXEC"
				+ ", MAX(\"SCHEMA\") AS \"SCHEMA\", STMT_ID, MAX(CACHED_TS), MAX(STAT_PROW), MAX(STAT_ELAP), MAX(SQL_TYPE) AS SQL_TYPE FROM {SCHEMA}.DSC_V_DSN_STATEMENT_CACHE_TABLE WHERE STAT_EXEC > 0"
				+ " GROUP BY STMT_TEXT, STMT_ID";
		// An insert failure is only logged, and the run goes on to rescheduling.
		try (PreparedStatement ps = StatementHelper.prepareStatement(insertString, vTimestamp)) {
			DB2Connector.executeNonQuery(ps);
		} catch (SQLException e) {
			logger.error("Error during instert into DSC_HISTORY_TEMP");
			Util.logException(logger, e);
		}
	}

	/**
	 * Try to change the schema and currentsqlid the to given target returns true
	 * if the schema has been successfully changed
	 */
	private static boolean changeSchema(String target) {
		// check if old schema is correct
		String user = (String) DB2Connector.executeScalar("SELECT TBCREATOR FROM SYSIBM.SYSTABLES "
				+ "WHERE NAME = 'DSN_STATEMENT_CACHE_TABLE' AND CREATOR = (SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1)  "
				+ " AND TYPE = 'T' AND TBNAME = NAME");
		// The target counts as reached when the current SQLID owns a real table
		// DSN_STATEMENT_CACHE_TABLE created by the target. The name comparison ignores case.
		boolean success = user != null && target.equalsIgnoreCase(user);
		// check if an alias is available for the old schema
		if (!success) {
			// An alias of that name owned by the current SQLID and pointing to the target is
			// accepted as well.
			String alias = (String) DB2Connector.executeScalar("SELECT TBCREATOR FROM SYSIBM.SYSTABLES "
					+ "WHERE NAME = 'DSN_STATEMENT_CACHE_TABLE' AND CREATOR = (SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1)  "
					+ " AND TYPE = 'A' AND TBNAME = NAME");
			success = alias != null && target.equalsIgnoreCase(alias);
			// switch schema and SQLID to the target
			if (!success) {
				// The result of SET SCHEMA is not checked. Success depends only on SET CURRENT
				// SQLID, and a failure of that statement is logged at DEBUG level.
				DB2Connector.executeNonQuery(String.format("SET SCHEMA = '%s'", target));
				success = DB2Connector.executeNonQuery(String.format("SET CURRENT SQLID = '%s'", target), Level.DEBUG);
				if (!success) {
					logger.error("InfoRM user cannot set the SQLID and there is no alias for the explain table. Speed-Collect will not function.");
				}
			}
		}
		return success;
	}

	/**
	 * Extracts the static sql text. Ignores SQL Errors but sets the exit-code
	 * to 4 to indicate the occurred error.
	 */
	private static void explainStaticStmtCache() {
		// Any SQLException skips the remaining procedure calls and raises the exit code to 4.
		// Collection of the dynamic cache continues.
		try {
			// Emptied first, so SSC_STATIC_SQL holds only the output of this call.
			DB2Connector.truncateTable("SSC_STATIC_SQL");
			// call infostp proc
			String callInfostpSql = GL.preProcessSqlStatement("CALL {SCHEMA}.INFOSTP (?, ?, ?, ?, ?, ?, ?, ?)");
			CallableStatement infostpStatement = DB2Connector.prepareCall(callInfostpSql);
			infostpStatement.setString("dsname", GetProperties.get("DSNAME"));
			infostpStatement.setString("volser", GetProperties.get("VOLSER"));
			String ssid;
			// The DB2SSID property takes precedence over the subsystem id read from the server.
			if (GetProperties.exists("DB2SSID")) {
				ssid = GetProperties.get("DB2SSID");
			} else {
				ssid = (String) DB2Connector.executeScalar("SELECT GETVARIABLE('SYSIBM.SSID') FROM SYSIBM.SYSDUMMY1"); 
			}
			infostpStatement.setString("db2ssid", ssid);
			infostpStatement.setString("useplan", GetProperties.get("USEPLAN"));
			infostpStatement.setString("authid", GetProperties.get("AUTHID"));
			infostpStatement.setString("reserved1", GetProperties.get("RESERVED1"));
			infostpStatement.setString("reserved2", GetProperties.get("RESERVED2"));
			infostpStatement.registerOutParameter("rc", Types.CHAR);
			infostpStatement.executeUpdate();
			// Index 8 is the last placeholder, the one registered as rc.
			String infostpRc = infostpStatement.getString(8);
			infostpStatement.close();
			logger.info("INFOSTP returned rc: {}", infostpRc);
			// A non-zero return code raises the exit code to 4 but still lets INFOPDCI run.
			if (Integer.valueOf(infostpRc)  != 0){
				Exit.increaseExitCode(4);
			}

			// call infopdci proc
			String callInfoPdciSql = GL.preProcessSqlStatement("CALL {SCHEMA}.INFOPDCI (?, ?, ?, ?)");
			CallableStatement infopdciStatement = DB2Connector.prepareCall(callInfoPdciSql);
			infopdciStatement.setString("idadmrm", GetProperties.get("IDADMRM"));
			infopdciStatement.setString("dsname", GetProperties.get("DSNAME"));
			infopdciStatement.setString("trcopt", GetProperties.get("TRCOPT"));
			infopdciStatement.registerOutParameter("rc", Types.CHAR);
			infopdciStatement.executeUpdate();
			// Index 4 is the last placeholder, registered as rc.
			String infopdciRc = infopdciStatement.getString(4);
			infopdciStatement.close();
			logger.info("INFOPDCI returned rc: {}", infopdciRc);
			if (Integer.valueOf(infopdciRc)  != 0){
				Exit.increaseExitCode(4);
			}

		} catch (SQLException e) {
			Exit.increaseExitCode(4);
			logger.warn("Skipping static SQL collection, because of '{}'", e.getMessage());
		}
	}

	/**
	 * Copies the rows of the given table with the given timestamp into DSC_HISTORY_SPEED.
	 */
	public static void spSpeedCollectReplay(String table, Timestamp ts) {
		// empty target table
		DB2Connector.truncateTable("DSC_HISTORY_SPEED");
		// insert data
		final String sql = "INSERT INTO " + StandardVariables.getSchema() + ".DSC_HISTORY_SPEED SELECT STMT_TEXT"
				+ ", STAT_CPU, STAT_EXEC, \"SCHEMA\", STMT_ID, CACHED_TS, STAT_PROW, STAT_ELAP, SQL_TYPE" + " FROM "
				+ StandardVariables.getSchema() + "." + table + " WHERE TS = ?";
		// The target table was emptied just before, so DSC_HISTORY_SPEED holds only the rows of
		// the given timestamp. Errors are only logged.
		try (PreparedStatement ps = DB2Connector.prepareStatement(sql)) {
			ps.setTimestamp(1, ts);
			ps.execute();
		} catch (Exception e) {
			Util.logException(logger, e);
		}
	}	
	

	
}
