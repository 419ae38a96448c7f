/*
 * Ages the statement statistics in the logging tables inside one transaction opened by start():
 * older history is folded into DSC_AGGR_HIST_ROLLUP at a coarser grain, the source rows are
 * deleted, and rollup rows older than a month limit are dropped. In INFO_SQL replay mode the
 * history is first rolled up per day, and those daily rows are then merged into weekly rows. In
 * other modes the history is rolled up straight into rows per ISO week and month, and then
 * protocol, archive and logging rows older than the cutoff are removed. All steps share the
 * DB2Connector connection with auto-commit off, so a failure in any step rolls back the work of
 * all of them.
 */
package inform.general;

import inform.database.access.DB2Connector;
import inform.database.model.PProtocolWrapper;
import inform.database.model.WeekOfYear;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs log rotation on the logging database tables.
 *
 */
public class LogRotate {

    private final static Logger logger = LogManager.getLogger(LogRotate.class);

    /**
     * Prefix that callers complete with "." and a table name.
     */
    private final static String DELETE_FROM_SCHEMA = "delete from " + StandardVariables.getSchema();
    /**
     * Rows with ts_dt set are daily rollups; rows with ts_dt null are weekly rollups, and only the
     * daily ones feed the INFO_SQL weekly step.
     */
    private final static String ROLLUP_TABLE = StandardVariables.getSchema() + ".DSC_AGGR_HIST_ROLLUP";
    // aggregated columns, weighted by the number of executions; ends with "FROM "
    private final static String MAIN_SELECT_CLAUSE = "STMT_HASH_CODE, SUM(DELTA_STAT_EXEC) AS DELTA_STAT_EXEC, SUM(DELTA_STAT_EXEC * LOG_AVG_STAT_CPU) / SUM(DELTA_STAT_EXEC) AS LOG_AVG_STAT_CPU, SUM(DELTA_STAT_EXEC * LOG_AVG_STAT_CPU_PER_LINE) / SUM(DELTA_STAT_EXEC)  AS LOG_AVG_STAT_CPU_PER_LINE, SUM(DELTA_STAT_EXEC * AVG_STAT_CPU) / SUM(DELTA_STAT_EXEC) AS AVG_STAT_CPU,SUM(DELTA_STAT_EXEC * AVG_STAT_CPU_PER_LINE) / SUM(DELTA_STAT_EXEC)  AS AVG_STAT_CPU_PE_LINE, SUM(DELTA_STAT_EXEC * STAT_PROW) / SUM(DELTA_STAT_EXEC) AS STAT_PROW, SUM(DELTA_STAT_EXEC * LOG_AVG_STAT_ELAP) / SUM(DELTA_STAT_EXEC) AS LOG_AVG_STAT_ELAP, SUM(DELTA_STAT_EXEC * AVG_STAT_ELAP) / SUM(DELTA_STAT_EXEC) AS AVG_STAT_ELAP, 'U', SUM(DELTA_STAT_EXEC * TRENDC_ABS) / SUM(DELTA_STAT_EXEC) AS TRENDC_ABS, SUM(DELTA_STAT_EXEC * TRENDC_PRC) / SUM(DELTA_STAT_EXEC) AS TRENDC_PRC FROM ";
    // ISO year, month and ISO week of the protocol timestamp
    private final static String TIMESTAMP_COLUMN_MAPPING = "YEAR((p.timestamp - (DAYOFWEEK_ISO(p.timestamp) - 1) days) + 4 days), month(p.timestamp), week_iso(p.timestamp)";

    /**
     * Runs every rotation step as one unit of work and turns any failure into a rollback plus exit
     * code 8, without rethrowing.
     */
    public void start() {
        logger.info("LogRotation started with replay mode {}", StandardVariables.getReplayModus());
        // Auto-commit is off so that the inserts and deletes of all steps are committed or rolled
        // back together.
        DB2Connector.setAutoCommit(false);
        try {
            // Daily must run before weekly here, because the weekly INFO_SQL step aggregates the
            // daily rows that dailyLogRotate has just written.
            if (StandardVariables.getReplayModus() == StandardVariables.ReplayModus.INFO_SQL) {
                dailyLogRotate(StandardVariables.getLogRotateDailyAfterDays());
                weeklyLogRotateISQL(StandardVariables.getLogRotateWeeklyAfterWeeks());
            } else {
                weeklyLogRotateRM(StandardVariables.getLogRotateWeeklyAfterWeeks());
            }
            // Runs in both modes, after the rollups, so freshly written weekly rows are subject to
            // the same month limit.
            deleteAfterMonths(StandardVariables.getLogRotateDeleteAfterMonths());
            DB2Connector.commit();
        } catch (Exception e) {
            Util.logException(logger, e);
            DB2Connector.rollback();
            Exit.increaseExitCode(8, "An error occured while aggregating logs. Rollback performed.");
        } finally {
            // Restores auto-commit on both the success path and the failure path, so later users
            // of the shared connection are not left inside an open transaction.
            DB2Connector.setAutoCommit(true);
        }
        logger.info("LogRotation finished.");
    }

    /**
     * INFO_SQL variant: merges the daily rows of DSC_AGGR_HIST_ROLLUP into one row per week and
     * statement, and removes the daily rows it merged.
     */
    private static void weeklyLogRotateISQL(int rollUpWeeks) throws SQLException {
        final String deleteStmt = DELETE_FROM_SCHEMA + ".DSC_AGGR_HIST_ROLLUP where ts_dt is not null and ts_dt between date(cast(? as timestamp)) and date(cast(? as timestamp))";
        logger.info("Aggregating weekly logs.");
        weeklyLogRotateISQLdetailImpl(rollUpWeeks, deleteStmt);
    }

    private static void weeklyLogRotateISQLdetailImpl(int rollUpWeeks, String deleteStmt1) throws SQLException {

        // Re-weights each daily average by its DELTA_STAT_EXEC, so the weekly value is an average
        // over all executions; for example, days with 10 and 30 executions at AVG_STAT_CPU 2 and 6
        // give (10*2 + 30*6) / 40 = 5, not 4.
        String weeklyRollUpStmt = "INSERT INTO " + ROLLUP_TABLE + " SELECT CAST(? AS SMALLINT), CAST(? AS SMALLINT), CAST(? AS SMALLINT), CAST(NULL AS DATE), ";
        String weeklyWhereCond = StandardVariables.getSchema() + ".DSC_AGGR_HIST_ROLLUP where ts_dt is not null and ts_dt between date(cast(? as timestamp)) and date(cast(? as timestamp)) group by stmt_hash_code";

        // iterate through weeks
        WeekOfYear wofFrom = new WeekOfYear().minusWeeks(rollUpWeeks);

        // week of the oldest daily rollup row: the daily step has removed the older protocol rows
        java.sql.Date oldestDay = (java.sql.Date) DB2Connector.executeScalar("select min(ts_dt) from " + ROLLUP_TABLE + " where ts_dt is not null");
        // With no daily rows, min() yields null and the walk starts at the current week.
        WeekOfYear wofTo = new WeekOfYear(oldestDay == null ? LocalDate.now() : oldestDay.toLocalDate());

        //prepare all statements
        try (PreparedStatement rollUpStatement = DB2Connector.prepareStatement(weeklyRollUpStmt + MAIN_SELECT_CLAUSE + weeklyWhereCond);
             PreparedStatement deleteAggrStatement = DB2Connector.prepareStatement(deleteStmt1)) {
            //for each week:
            // - aggregate the daily rollup entries of the week
            // - delete the daily rollup entries of the week
            int weeks = wofFrom.calcDiff(wofTo) + 1;
            // Walks forward from the week of the oldest daily rollup row. This loop runs one week
            // more than the RM loop for the same calcDiff.
            WeekOfYear tWof = new WeekOfYear(wofTo);
            // Each week runs its insert before its delete, because the insert reads the same daily
            // rows that the delete then removes.
            for (int i = 1; i <= weeks; i++) {
                // aggregate data
                // see above: String weeklyRollUpStmt
                rollUpStatement.setInt(1, tWof.getYear());
                // Month 0 with a null ts_dt marks a weekly row that is not tied to one month.
                rollUpStatement.setInt(2, 0);
                rollUpStatement.setInt(3, tWof.getWoF());
                // date() in the SQL drops the time, so the range runs from Monday to Sunday
                // inclusive.
                rollUpStatement.setTimestamp(4, Timestamp.valueOf(tWof.getMondayDate().atStartOfDay()));
                rollUpStatement.setTimestamp(5, Timestamp.valueOf(tWof.getSundayDate().atStartOfDay()));
                rollUpStatement.execute();

                // delete aggregated entries
                //see above: String deleteStmt1
                deleteAggrStatement.setTimestamp(1, Timestamp.valueOf(tWof.getMondayDate().atStartOfDay()));
                deleteAggrStatement.setTimestamp(2, Timestamp.valueOf(tWof.getSundayDate().atStartOfDay()));
                // The weekly row just inserted has a null ts_dt, so this delete and later inserts
                // skip it, and it is never counted twice.
                deleteAggrStatement.execute();
                // iterate to week
                tWof = tWof.plusWeeks(1);
            }
        }
    }

    /**
     * Removes archive rows whose interval end is below the logical protocol id lrFrId, and logging
     * rows dated before the start of lrFrDt.
     */
    private static void deleteLogAndArchiveEntries(int lrFrId, LocalDate lrFrDt) throws SQLException {

        logger.info("Removing entries in DSC_DECISION_EXPLN_ARCHIVE before INTERVAL_TO  {}", lrFrId);
        // The id is formatted into the SQL text as an integer; note the two tables spell their
        // column differently (INTERVAL_TO and INTERVALL_TO).
        DB2Connector.executeNonQuery(String.format("DELETE FROM %s.DSC_DECISION_EXPLN_ARCHIVE WHERE INTERVAL_TO < %d",
                StandardVariables.getSchema(),
                lrFrId));

        logger.info("Removing entries in DSC_DECISION_ARCHIVE before INTERVALL_TO {}", lrFrId);
        DB2Connector.executeNonQuery(String.format("DELETE FROM %s.DSC_DECISION_ARCHIVE WHERE INTERVALL_TO < %d",
                StandardVariables.getSchema(),
                lrFrId));

        logger.info("Removing entries in DSC_LOGGING before date {}", lrFrDt);
        try (PreparedStatement ps = DB2Connector.prepareStatement(String.format("DELETE FROM %s.DSC_LOGGING WHERE TIMESTAMP < ?",
                StandardVariables.getSchema()))) {
            // Midnight of lrFrDt is the cutoff, so rows from that day itself are kept.
            ps.setTimestamp(1, Timestamp.valueOf(lrFrDt.atStartOfDay()));
            ps.execute();
        }
    }

    /**
     * Non-INFO_SQL variant: rolls up the raw history per week straight from DSC_AGGR_HISTORY
     * joined with DSC_PPROTOCOL.
     */
    private static void weeklyLogRotateRM(int rollUpWeeks) throws SQLException {

        final String deleteStmt1 = DELETE_FROM_SCHEMA + ".DSC_AGGR_HISTORY h where exists  ( select id from " +
                StandardVariables.getSchema() +
                ".dsc_pprotocol p where p.timestamp >= ? and p.timestamp < ? and p.id = h.TIMESTAMP)";
        // Protocol row id 1 is left in place by this delete.
        final String deleteStmt2 = DELETE_FROM_SCHEMA + ".DSC_PPROTOCOL where timestamp >= ? and timestamp < ? and id <> 1";
        logger.info("Aggregating weekly logs.");
        weeklyLogRotateRMdetailImpl(rollUpWeeks, deleteStmt1, deleteStmt2);
    }

    /**
     * Walks week by week from the week of the oldest protocol row; for each week it inserts
     * rollups and then deletes the history and protocol rows of that week.
     */
    private static void weeklyLogRotateRMdetailImpl(int rollUpWeeks, String deleteStmt1, String deleteStmt2) throws SQLException {

        PProtocolWrapper protocolWrapper = PProtocolWrapper.getInstance();

        // iterate through weeks
        WeekOfYear wofFrom = new WeekOfYear().minusWeeks(rollUpWeeks);


        // The Monday of the week rollUpWeeks back is the cutoff date shared by the rollups and by
        // the archive and logging cleanup.
        LocalDate fromDate = wofFrom.getMondayDate();

        // Fetch actual logical id (based on timestamp) for last deleted protocol record
        int lrFrId = protocolWrapper.getLogicalIdForTimestamp(fromDate);

        // Unless the smallest protocol id is below the id for the cutoff, nothing happens at all,
        // including the archive and logging cleanup.
        if (protocolWrapper.getMinID() < lrFrId) {

            // week of the oldest protocol entry
            WeekOfYear wofTo = new WeekOfYear(protocolWrapper.getMinTimestamp().toLocalDateTime().toLocalDate());

            int weeks = wofFrom.calcDiff(wofTo);

            // prepare all statements
            WeekOfYear tWof = new WeekOfYear(wofTo);

            // Groups by ISO year, month and ISO week of each protocol timestamp, so a week that
            // spans two months yields one row per month and statement, each with a null ts_dt.
            String weeklyRollUpStmt = "INSERT INTO " + ROLLUP_TABLE + " SELECT " +
                    TIMESTAMP_COLUMN_MAPPING +
                    ", cast (null as date), " + MAIN_SELECT_CLAUSE + StandardVariables.getSchema() + ".DSC_AGGR_HISTORY h join " +
                    StandardVariables.getSchema() + ".DSC_PPROTOCOL p on h.TIMESTAMP = p.ID" +
                    " where p.timestamp >= ? and p.timestamp < ? group by stmt_hash_code, " +
                    TIMESTAMP_COLUMN_MAPPING;

            try (PreparedStatement rollUpStatement = DB2Connector.prepareStatement(weeklyRollUpStmt);
                 PreparedStatement deleteAggrStatement = DB2Connector.prepareStatement(deleteStmt1);
                 PreparedStatement deleteProtocolStatement = DB2Connector.prepareStatement(deleteStmt2)) {
                // for each week:
                // - aggregate week
                // - delete aggregated entries from aggr-table
                // - delete week from protocol
                for (int i = 1; i <= weeks; i++) {
                    // aggregate data
                    // see above: String weeklyRollUpStmt
                    rollUpStatement.setTimestamp(1, Timestamp.valueOf(tWof.getMondayDate().atStartOfDay()));
                    // The upper bound is the next Monday at midnight and is exclusive, so every
                    // time on Sunday still belongs to this week.
                    rollUpStatement.setTimestamp(2, Timestamp.valueOf(tWof.getSundayDate().plusDays(1).atStartOfDay()));
                    rollUpStatement.execute();

                    // delete aggregated entries
                    //see above: String deleteStmt1
                    deleteAggrStatement.setTimestamp(1, Timestamp.valueOf(tWof.getMondayDate().atStartOfDay()));
                    deleteAggrStatement.setTimestamp(2, Timestamp.valueOf(tWof.getSundayDate().plusDays(1).atStartOfDay()));
                    // History rows are removed before protocol rows because this delete finds them
                    // through an EXISTS on the protocol timestamp.
                    deleteAggrStatement.execute();

                    if (deleteStmt2 != null) {
                        // delete protocol entries
                        // see above: String deleteStmt2
                        deleteProtocolStatement.setTimestamp(1, Timestamp.valueOf(tWof.getMondayDate().atStartOfDay()));
                        deleteProtocolStatement.setTimestamp(2, Timestamp.valueOf(tWof.getSundayDate().plusDays(1).atStartOfDay()));
                        // Protocol rows go last, since the insert and the history delete for the
                        // week both join on them.
                        deleteProtocolStatement.execute();
                    }
                    // iterate to week
                    tWof = tWof.plusWeeks(1);
                }
                // remove outdated archive and logging entries
                deleteLogAndArchiveEntries(lrFrId, fromDate);

            } catch (SQLException e) {
                Util.logException(logger, e);
                // Rethrown after logging, so start() performs the rollback.
                throw e;
            }
        }
    }

    /**
     * The age limit is concatenated into the SQL; with days = 7, rows whose protocol date lies
     * before today minus seven days are processed, and rows from the last seven days stay.
     */
    private static void dailyLogRotate(int days) throws ExecutionNotSuccessfulException {
        // aggregate the history per day and statement into DSC_AGGR_HIST_ROLLUP,
        // then delete the aggregated history and protocol entries
        String dailyRollupStmt = "insert into " + ROLLUP_TABLE + " "
                + "select " + TIMESTAMP_COLUMN_MAPPING + ", date(p.timestamp), " + MAIN_SELECT_CLAUSE
                + StandardVariables.getSchema() + ".dsc_pprotocol p inner join " + StandardVariables.getSchema()
                + ".DSC_AGGR_HISTORY h on p.id = h.timestamp "
                + "where date(p.timestamp) < date( current timestamp - " + days + " days ) "
                + "group by " + TIMESTAMP_COLUMN_MAPPING + ", date(p.timestamp), stmt_hash_code";
        // The insert and both deletes use the same date condition, so exactly the rolled-up rows
        // are removed; history goes before protocol because this delete finds its rows through the
        // protocol table.
        final String deleteStmt1 = DELETE_FROM_SCHEMA + ".DSC_AGGR_HISTORY h where exists  ( "
                + "select id from "
                + StandardVariables.getSchema()
                + ".dsc_pprotocol p "
                + "where date(p.timestamp) < date( current timestamp -  "
                + days
                + " days )  "
                + "and p.id = h.TIMESTAMP)";
        // Unlike the weekly protocol delete, this one exempts no id.
        final String deleteStmt2 = DELETE_FROM_SCHEMA + ".dsc_pprotocol p where date(p.timestamp) < date( current timestamp - " + days + " days )";
        logger.info("Aggregating daily logs.");
        // Each result goes to GL.throwExceptionOnFalse; an exception from it propagates to
        // start(), which rolls back.
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(dailyRollupStmt));
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(deleteStmt1));
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(deleteStmt2));
    }

    /**
     * Drops every rollup row, daily or weekly, whose ISO year and week lie before the week that is
     * the given number of months back.
     */
    private static void deleteAfterMonths(int months) throws SQLException {
        // found week for today minus x months
        WeekOfYear wofFrom = new WeekOfYear().minusMonths(months);

        // year * 53 + week orders weeks across years because week numbers run from 1 to 53: cutoff
        // year 2, week 3 gives 109, and year 1, week 53 gives 106, so that row is deleted.
        String stmt = String.format("delete from %s.DSC_AGGR_HIST_ROLLUP where ts_year * 53 + ts_kw < ?", StandardVariables.getSchema());
        logger.info("Deleting out-dated logs.");
        try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
            ps.setInt(1, wofFrom.getYear() * 53 + wofFrom.getWoF());
            ps.execute();
        } catch (SQLException e) {
            Util.logException(logger, e);
            throw e;
        }
    }

}
