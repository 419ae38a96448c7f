/*
 * Aggregates per-statement performance counters gathered in DSC_HISTORY into the aggregation
 * table, the archive table and the statement baseline table. executeJava stores the three table
 * names in fields that every phase reads, then runs four phases in a fixed order. tempAggregation
 * computes deltas against the archive and inserts one row per hash code with timestamp 0.
 * transformGeneratedData rates those timestamp-0 rows against the DSC_STMT_INFO baseline and
 * stamps them with the run id. cleanUpAfterAggr moves history into the archive and drops outliers,
 * and finalizeRun writes the protocol row and deletes rows that are still unstamped.
 */
package inform.collector;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.database.model.PProtocolWrapper;
import inform.general.Exit;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles simple functions like delta-contribution analyzation of
 * dynamic SQL statements. It collects the data generated of all related data
 * collector in the past and generates some useful information. The results can
 * be used to do some further in-depth analysis for performance problem solving.
 */
public class SpeedAggregate {

    /**
     * The schema is read once, when the class is initialized, so these two prefixes keep that
     * value; the other statements call getSchema() each time they are built.
     */
    private static final String DELETE_FROM_SCHEMA = "delete from " + StandardVariables.getSchema() + ".";
    private static final String INSERT_INTO_SCHEMA = "insert into " + StandardVariables.getSchema() + ".";
    private static final Logger logger = LogManager.getLogger(SpeedAggregate.class);
    /**
     * Uses the SQL parser's logger name rather than this class's; only readDeltaTimestamp writes
     * to it.
     */
    private static Logger sqlLogger = LogManager.getLogger("inform.collector.sqlparser.SQLParser");

    /**
     * Set by executeJava and embedded into almost every SQL string below, so no private method may
     * run before executeJava has assigned all three.
     */
    private String aggrTable;
    private String archiveTable;
    private String pprotocolTable;

    public SpeedAggregate() {
    }

    /**
     * Main-method and entry point for collector. The begin of aggregation.
     */
    public void executeJava(final int id, final Timestamp ts, String aggrTable, String pprotocolTable, String archiveTable) {

        this.aggrTable = aggrTable;
        this.pprotocolTable = pprotocolTable;
        this.archiveTable = archiveTable;

        try {
            logger.info("Aggregating collected information.");

            // The order is required: transformGeneratedData updates the timestamp-0 rows inserted
            // here, cleanUpAfterAggr filters on the log values that transformGeneratedData writes
            // and reads DSC_HISTORY before truncating it, and finalizeRun removes whatever stayed
            // at timestamp 0.
            tempAggregation(ts);
            transformGeneratedData(id);
            cleanUpAfterAggr();
            finalizeRun(id, ts);

            final PProtocolWrapper pw = PProtocolWrapper.getInstance();

            if (pw.getMaxID() == 0) {
                PProtocolWrapper.invalidate();
            }
        } catch (final Exception e) {
            // Any exception that escapes a phase, including a failed query in
            // transformGeneratedData, ends the run through Exit.abnormal.
            Exit.abnormal("Unhandled exception caught.", e);
        }
    }

    /**
     * Tables DSC_HISTORY and the given archiveTable are cleaned up: entries older
     * than 7 days are deleted from the archive and the history is moved to it.
     */
    private void cleanUpAfterAggr() {

        logger.info("Cleaning up after aggregation.");

        // remove data from the archive table if it was history before.
        DB2Connector.executeNonQuery(DELETE_FROM_SCHEMA + archiveTable
                + " a where exists (select d.stmt_hash_code from " + StandardVariables.getSchema()
                + ".dsc_history d where a.STMT_HASH_CODE = d.STMT_HASH_CODE and a.STMT_ID = d.STMT_ID group by d.stmt_hash_code, d.stmt_id )");

        // Delete entries older than 7 days.
        deleteOldEntries();
        // Move history entries to archive.

        DB2Connector.executeNonQuery(INSERT_INTO_SCHEMA + archiveTable
                + " select stmt_hash_code, max(timestamp), max(stat_cpu), max(stat_exec), stmt_id, max(cached_ts), max(stat_prow), max(stat_elap) "
                + "from " + StandardVariables.getSchema() + ".dsc_history " + "group by STMT_HASH_CODE, stmt_id");

        // Drops outliers whose log_avg_stat_cpu or log_avg_stat_cpu_per_line is above 10,000,000
        // or exactly 0. The archive delete must run first because its subquery reads the
        // aggregation rows that the next statement deletes.
        DB2Connector.executeNonQuery(DELETE_FROM_SCHEMA + archiveTable
                + " where stmt_hash_code in (  select stmt_hash_code from " + StandardVariables.getSchema() + "." + aggrTable + " where log_avg_stat_cpu > 10000000 or log_avg_stat_cpu = 0 "
                + "or log_avg_stat_cpu_per_line > 10000000 or log_avg_stat_cpu_per_line = 0)");

        DB2Connector.executeNonQuery(DELETE_FROM_SCHEMA + aggrTable + " where stmt_hash_code in (  select stmt_hash_code from "
                + StandardVariables.getSchema() + "." + aggrTable + " where log_avg_stat_cpu > 10000000 or log_avg_stat_cpu = 0 "
                + "or log_avg_stat_cpu_per_line > 10000000 or log_avg_stat_cpu_per_line = 0 )");

        // Truncated last because the archive insert above still reads the history.
        DB2Connector.truncateTable("DSC_HISTORY");
    }

    /**
     * Delete entries older than 7 days from ARCHIVE.
     */
    private void deleteOldEntries() {
        try (PreparedStatement deleteOlderThan7Days = DB2Connector
                .prepareStatement(DELETE_FROM_SCHEMA + archiveTable + " where timestamp < ?")) {
            // GregorianCalendar.add carries into month and year, so on March 3 the cutoff is
            // February 24, or February 25 in a leap year.
            GregorianCalendar cal = new GregorianCalendar();
            cal.add(GregorianCalendar.DAY_OF_MONTH, -7);
            final Timestamp timestamp7DaysAgo = new Timestamp(cal.getTimeInMillis());
            deleteOlderThan7Days.setTimestamp(1, timestamp7DaysAgo);
            deleteOlderThan7Days.executeUpdate();

        } catch (SQLException e) {
            // A failure is only logged; the cleanup continues without the age purge.
            Util.logException(logger, e);
        }
    }

    /**
     * Writes the protocol entry for this aggregation run and removes the
     * remaining unprocessed aggregation rows.
     */
    private void finalizeRun(final int id, final Timestamp ts) {

        logger.info("Finalizing data for aggregation task.");

        final String insStmt = INSERT_INTO_SCHEMA + pprotocolTable + " VALUES ( ?, ? )";

        try (PreparedStatement ps = DB2Connector.prepareStatement(insStmt)) {
            // An id of 0 is written as 1.
            ps.setInt(1, id == 0 ? 1 : id);
            ps.setTimestamp(2, ts);
            ps.execute();
        } catch (final Exception e) {
            Util.logException(logger, e);
            // Unlike most failures in this class, a failed protocol insert ends the run.
            Exit.abnormal("Cannot insert properly protocol values.");
        }
        // Rows still at timestamp 0 here are those that transformGeneratedData did not stamp, for
        // example when execUpd1 skipped them or an update failed.
        DB2Connector.executeNonQuery("delete from " + StandardVariables.getSchema() + "." + aggrTable + " where timestamp = 0");
    }

    private void tempAggregation(final Timestamp ts) {

        logger.info("TempAggr phase started.");

        // Rows with stmt_id 0 are excluded. Columns are read by position in processDscHistoryRow,
        // so the aliases have no effect there, and column 6, min(timestamp), is never read.
        final String stmt = "select distinct stmt_hash_code, stmt_id, max(stat_exec), max(stat_cpu), min(stat_exec), "
                + "min(timestamp), max(cached_ts), max(stat_prow) cached_ts, max(stat_elap) stat_elap "
                + "from " + StandardVariables.getSchema() + ".dsc_history where stmt_id <> 0 group by stmt_hash_code, stmt_id";

        // Only the first archive row of each pair is used by processDscHistoryRow.
        final String archiveStmt = "select stat_exec, stat_cpu, timestamp, stat_prow, stat_elap from " + StandardVariables.getSchema() + "." + archiveTable
                + " where stmt_hash_code = ? and stmt_id = ? ";

        // Emptied so the grouped insert below sums only rows from this run.
        DB2Connector.truncateTable("DSC_AGGR_TEMP_RESULT");
        Timestamp vLastAggrTimestamp = ts;

        final String insertAggrTempResultSql = "insert into " + StandardVariables.getSchema()
                + ".DSC_AGGR_TEMP_RESULT "
                + " values ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";

        // Inserts are batched and sent once after the loop. Any failure here is only logged, and
        // the grouped insert below still runs on whatever reached the temp table.
        try (ResSetStmt rss = DB2Connector.executeSQLQuery(stmt); ResultSet rs = rss.getResultSet();
                PreparedStatement insertAggrTempResultStmt = DB2Connector.prepareStatement(insertAggrTempResultSql);
                PreparedStatement psArchive = DB2Connector.prepareStatement(archiveStmt);) {

            while (rs.next()) {
                processDscHistoryRow(vLastAggrTimestamp, rs, psArchive, insertAggrTempResultStmt);
            }
            insertAggrTempResultStmt.executeBatch();
        } catch (Exception e) {
            Util.logException(logger, e);
        }

        // The statement sums per hash code across all stmt_ids. For two stmt_ids with
        // delta_stat_exec 10 and 30 and delta_stat_cpu 50 and 150, avg_stat_cpu is 200 / 40 = 5.
        // Timestamp 0 marks the row as not yet processed by transformGeneratedData.
        DB2Connector.executeNonQuery(INSERT_INTO_SCHEMA + aggrTable + " "
                + "select stmt_hash_code, 0 timestamp, sum(stat_cpu) stat_cpu, sum(stat_exec) stat_exec, "
                + "sum(delta_stat_cpu) / sum(delta_stat_exec) avg_stat_cpu, sum(delta_stat_exec) delta_stat_exec, "
                + "0, '0', 0, sum(stat_prow) / sum(delta_stat_exec), 0, 0, "
                + "sum(stat_elap) stat_elap, sum(stat_elap) / sum(stat_exec) avg_stat_elap, 0, 'U', 0, 0 "
                + " from  " + StandardVariables.getSchema() + ".DSC_AGGR_TEMP_RESULT group by stmt_hash_code");

        logger.info("TempAggr phase finished");
    }

    private void processDscHistoryRow(Timestamp vLastAggrTimestamp, ResultSet rs, PreparedStatement psArchive, PreparedStatement insertAggrTempResultStmt) {
        try {
            TempResult tempResult = new TempResult();
            tempResult.vStmtHashCode = rs.getLong(1);
            tempResult.vUniqueStmtHashCode = rs.getLong(2);

            tempResult.vStatExec = rs.getLong(3);
            tempResult.vStatCpu = rs.getFloat(4);
            // The deltas start equal to the totals. Reasons 1, 3, 4 and 5 therefore store the
            // absolute counters as deltas, and only reason 2 subtracts the archived values.
            tempResult.vStatExec2 = tempResult.vStatExec;
            tempResult.vStatCpu2 = tempResult.vStatCpu;
            tempResult.vStatProw = rs.getLong(8);
            tempResult.vStatElap = rs.getFloat(9);
            float vMinStatExec = rs.getFloat(5);
            Timestamp vCachedTs = rs.getTimestamp(7);

            // Only statements cached no later than ts are compared with the archive. Newer ones
            // are stored as they are, with reason 5.
            if (vLastAggrTimestamp != null && vCachedTs.compareTo(vLastAggrTimestamp) <= 0) {
                psArchive.clearParameters();
                psArchive.setLong(1, tempResult.vStmtHashCode);
                psArchive.setLong(2, tempResult.vUniqueStmtHashCode);
                try (ResultSet rsArchive = psArchive.executeQuery()) {

                    if (rsArchive.next()) {
                        handleArchiveRow(tempResult, vMinStatExec, rsArchive, insertAggrTempResultStmt);
                    } else {
                        // Reason 4: the pair has no archive row, so there is no earlier value to
                        // subtract.
                        tempResult.reasonCode = "4";
                        insertTempResultStmt(tempResult, insertAggrTempResultStmt);

                    }
                }
            } else {

                // cached timestamp of dataset is newer than last aggr run.
                tempResult.reasonCode = "5";

                insertTempResultStmt(tempResult, insertAggrTempResultStmt);

            }
        } catch (final Exception e) {
            // Errors are caught per row, so one bad row is skipped without ending the loop in
            // tempAggregation.
            logger.warn("Error i ntempAggregation");
            Util.logException(logger, e);
            logger.debug(psArchive);
        }
    }

    /**
     * Compares the smallest execution count seen in the history with the archived count. If both
     * counts and the CPU value are equal, nothing is inserted and the statement is left out of
     * this run's aggregation.
     */
    private void handleArchiveRow(TempResult tempResult, float vMinStatExec, ResultSet rsArchive, PreparedStatement insertAggrTempResultStmt) throws SQLException {
        long vStatExec2 = rsArchive.getLong(1);
        float vStatCpu2 = rsArchive.getFloat(2);
        long vStatProw2 = rsArchive.getLong(4);

        // stat_executions smaller now.
        if (vMinStatExec < vStatExec2) {
            // Reason 1: the history minimum is below the archived count, so no subtraction is
            // done.
            tempResult.reasonCode = "1";
            insertTempResultStmt(tempResult, insertAggrTempResultStmt);

            // stat_executions bigger now.
        } else if (vMinStatExec > vStatExec2) {
            // Example: archived exec 100, cpu 2.0, prow 500; current max exec 160, cpu 3.5, prow
            // 800, min exec 120. The stored values are exec 60, cpu 1.5 and prow 300. Prow is
            // overwritten in place, so it is a delta only for reason 2.
            tempResult.vStatExec2 = tempResult.vStatExec - vStatExec2;
            tempResult.vStatCpu2 = tempResult.vStatCpu - vStatCpu2;
            tempResult.vStatProw = tempResult.vStatProw - vStatProw2;
            tempResult.reasonCode = "2";
            insertTempResultStmt(tempResult, insertAggrTempResultStmt);

            // stat_executions unchanged but stat_cpu differs.
        } else if ((tempResult.vStatCpu < vStatCpu2) || (tempResult.vStatCpu > vStatCpu2)) {
            // Reason 3: the execution count is unchanged but the CPU value moved, and the totals
            // are stored.
            tempResult.reasonCode = "3";
            insertTempResultStmt(tempResult, insertAggrTempResultStmt);

        }
    }

    /**
     * One DSC_AGGR_TEMP_RESULT row; the fields map to the insert parameters in
     * insertTempResultStmt. vStatElap is never reduced by an archived value.
     */
    private class TempResult {
        long vStmtHashCode;
        long vStatExec;
        float vStatCpu;
        long vUniqueStmtHashCode;
        long vStatExec2;
        float vStatCpu2;
        long vStatProw;
        String reasonCode;
        float vStatElap;

    }

    /**
     * Only adds to the batch, and tempAggregation executes the batch after its loop. If setting a
     * parameter fails, the error is logged and that row is not added.
     */
    private void insertTempResultStmt(final TempResult tempResult, final PreparedStatement insertAggrTempResultStmt) {
        try {
            insertAggrTempResultStmt.clearParameters();
            insertAggrTempResultStmt.setLong(1, tempResult.vStmtHashCode);
            insertAggrTempResultStmt.setLong(2, tempResult.vStatExec);
            insertAggrTempResultStmt.setFloat(3, tempResult.vStatCpu);
            insertAggrTempResultStmt.setLong(4, tempResult.vUniqueStmtHashCode);
            insertAggrTempResultStmt.setLong(5, tempResult.vStatExec2);
            insertAggrTempResultStmt.setFloat(6, tempResult.vStatCpu2);
            insertAggrTempResultStmt.setLong(7, tempResult.vStatProw);
            insertAggrTempResultStmt.setString(8, tempResult.reasonCode);
            insertAggrTempResultStmt.setFloat(9, tempResult.vStatElap);
            insertAggrTempResultStmt.addBatch();

        } catch (final Exception e) {
            Util.logException(logger, e);
            logger.debug(insertAggrTempResultStmt);
        }
    }

    private void transformGeneratedData(final int id) {

        logger.info("TransformGeneratedData phase started.");

        // Reads the timestamp-0 rows that tempAggregation just inserted.
        final String stmt = "SELECT STMT_HASH_CODE, AVG_STAT_CPU, STAT_PROW, AVG_STAT_ELAP FROM " + StandardVariables.getSchema() + "." + aggrTable
                + " WHERE TIMESTAMP = 0";

        HashMap<Integer, PerformanceValues> hMap = null;
        // The map is filled completely and the query closed before any row of the same table is
        // updated. This try has no catch, so a failing query propagates to executeJava.
        try (ResSetStmt rss = DB2Connector.executeSQLQuery(stmt)) {
            final ResultSet rs = rss.getResultSet();

            hMap = processStmtResult(rs);
        }

        processMap(id, hMap);

        logger.info("TransformGeneratedData phase finished.");
    }

    private void processMap(final int id, final HashMap<Integer, PerformanceValues> hMap) {

        // temp1 is the earliest stamped row and temp2 the latest. The first column is the run id
        // minus the latest timestamp, so delta_timestamp counts run ids. The join returns a row
        // only when stamped rows exist, and only the first column is read.
        final String firstLastStmt = "with temp1 as "
                + "(select * from " + StandardVariables.getSchema() + "." + aggrTable + " where stmt_hash_code = ? and timestamp <> 0 order by timestamp fetch first row only), "
                + "temp2 as "
                + "(select * from " + StandardVariables.getSchema() + "." + aggrTable + " where stmt_hash_code = ? and timestamp <> 0 order by timestamp desc fetch first row only)"
                + "select case when t2.timestamp is not null then ? - t2.timestamp else 1 end case, "
                + "case when t1.timestamp is null then 'Y' else 'N' end case, "
                + "t1.avg_stat_cpu, t1.avg_stat_cpu_per_line, t1.avg_stat_elap "
                + "from temp1 t1, temp2 t2 where t1.stmt_hash_code = t2.stmt_hash_code";

        // Log values scale the baseline to 1000. With a baseline cpu of 0.4 and a current value of
        // 0.6, log_avg_stat_cpu = 1000 / 0.4 * 0.6 = 1500. Parameter 4 sets timestamp to the run
        // id, which marks the row as processed.
        final String updateStmt1 = "update " + StandardVariables.getSchema() + "." + aggrTable + " "
                + "set delta_timestamp = ?, "
                + "first_occ = ?, "
                + "log_avg_stat_cpu = ?, "
                + "timestamp = ?, "
                + "avg_stat_cpu_per_line = avg_stat_cpu / cast(? as real), "
                + "log_avg_stat_cpu_per_line = (1000 / cast(? as real)) * (avg_stat_cpu / cast(? as real)), "
                + "log_avg_stat_elap = ? "
                + "where stmt_hash_code = ? and timestamp = 0";

        // Used for a first occurrence: every log value is set to 1000 and delta_timestamp to 0, so
        // the new baseline itself rates as 1000.
        final String updateStmt2 = "update " + StandardVariables.getSchema() + "." + aggrTable + " "
                + "set delta_timestamp = 0, first_occ = 'Y', log_avg_stat_cpu = 1000, log_avg_stat_elap = 1000, "
                + "timestamp = ?, "
                + "avg_stat_cpu_per_line = avg_stat_cpu / cast(? as real), "
                + "log_avg_stat_cpu_per_line = 1000 "
                + "where stmt_hash_code = ? "
                + " and timestamp = 0";

        final String selectBaselineStmt = "SELECT AVG_STAT_CPU, AVG_STAT_CPU_PER_LINE, AVG_STAT_ELAP FROM " + StandardVariables.getSchema() + ".DSC_STMT_INFO WHERE STMT_HASH_CODE = ?";
        // Overwrites the baseline with the current values. If DSC_STMT_INFO has no row for the
        // hash code, this update changes nothing.
        final String baselineStmt = "UPDATE " + StandardVariables.getSchema() + ".DSC_STMT_INFO "
                + "SET  AVG_STAT_CPU = ?, AVG_STAT_CPU_PER_LINE = ? , AVG_STAT_ELAP = ? " + "WHERE STMT_HASH_CODE = ?";

        try (
                PreparedStatement psFirstLast = DB2Connector.prepareStatement(firstLastStmt);
                PreparedStatement psSelectBaseline = DB2Connector.prepareStatement(selectBaselineStmt);
                PreparedStatement psUpd1 = DB2Connector.prepareStatement(updateStmt1);
                PreparedStatement psUpd2 = DB2Connector.prepareStatement(updateStmt2);
                PreparedStatement psBaseline = DB2Connector.prepareStatement(baselineStmt);) {

            logger.info("Processing entryMap with {} items", hMap.size());
            Iterator<Map.Entry<Integer, PerformanceValues>> i = hMap.entrySet().iterator();
            int entryCount = 0;
            // Progress is logged every 1000 entries and once more at the end.
            int chunkSize = 1000;
            while (i.hasNext()) {
                Map.Entry<Integer, PerformanceValues> temp = i.next();

                processMapEntry(id, psFirstLast, psSelectBaseline, psUpd1, psUpd2, psBaseline, temp);
                entryCount++;
                if (entryCount % chunkSize == 0) {
                    logger.info("Processed {} items", entryCount);
                }

            }
            logger.info("Processed {} items", entryCount);

        } catch (final Exception e) {
            // Errors thrown by processMapEntry while binding parameters or reading the baseline
            // reach this catch and end the whole run. Errors in its second try are only logged.
            Exit.abnormal("Aggregation task could not be completed.", "transformGeneratedData(ex5)", e);
        }
    }

    /**
     * Baseline values from DSC_STMT_INFO. They stay 0 when no baseline row exists.
     */
    private class VStat {
        float cpuInitPl = 0;
        float cpuInit = 0;
        float elapInit = 0;

    }

    private void processMapEntry(final int id, PreparedStatement psFirstLast, PreparedStatement psSelectBaseline, PreparedStatement psUpd1, PreparedStatement psUpd2,
            PreparedStatement psBaseline, Map.Entry<Integer, PerformanceValues> temp) throws SQLException {
        final Integer vStmtHashCode = temp.getKey();
        final PerformanceValues tempValue = temp.getValue();

        psFirstLast.setInt(1, vStmtHashCode);
        psFirstLast.setInt(2, vStmtHashCode);
        psFirstLast.setInt(3, id);
        psSelectBaseline.setInt(1, vStmtHashCode);

        boolean vFirstOcc = true;
        final VStat vStat = new VStat();

        try (ResultSet rsBaseline = psSelectBaseline.executeQuery()) {
            if (rsBaseline.next()) {
                vStat.cpuInit = rsBaseline.getFloat(1);
                vStat.cpuInitPl = rsBaseline.getFloat(2);
                vStat.elapInit = rsBaseline.getFloat(3);

                // A baseline counts only if both cpu and cpu per line are nonzero. A missing or
                // zero baseline keeps vFirstOcc true.
                if ((vStat.cpuInit > 0 || vStat.cpuInit < 0) && (vStat.cpuInitPl > 0 || vStat.cpuInitPl < 0)) {
                    vFirstOcc = false;
                }
            }
        }
        try (ResultSet rsFirstLast = psFirstLast.executeQuery()) {
            int vDeltaTimestmp = 0;

            // If stamped rows exist, execUpd1 acts only when a baseline exists. With stamped rows
            // but no baseline, the row stays at timestamp 0 and finalizeRun deletes it.
            if (rsFirstLast.next()) {
                vDeltaTimestmp = readDeltaTimestamp(rsFirstLast, vDeltaTimestmp);
                execUpd1(id, psUpd1, vStmtHashCode, tempValue, vFirstOcc, vStat, vDeltaTimestmp);

            } else if (!vFirstOcc) {
                // There is a baseline but no earlier stamped row, so delta_timestamp stays 0.
                execUpd1(id, psUpd1, vStmtHashCode, tempValue, vFirstOcc, vStat, vDeltaTimestmp);

            } else {
                // There is neither a baseline nor a stamped row: the statement is treated as new.
                execUpd2AndBaseline(id, psUpd2, psBaseline, vStmtHashCode, tempValue);
            }
        } catch (final Exception e) {
            Util.logException(logger, e);
            logger.debug(psFirstLast);
        }
    }

    /**
     * If the read fails, the passed value, 0 from processMapEntry, is returned and a warning goes
     * to sqlLogger.
     */
    private int readDeltaTimestamp(ResultSet rsFirstLast, int vDeltaTimestmp) {
        try {
            vDeltaTimestmp = rsFirstLast.getInt(1);
        } catch (final Exception e) {
            sqlLogger.warn(e);
        }
        return vDeltaTimestmp;
    }

    private void execUpd1(final int id, PreparedStatement psUpd1, final Integer vStmtHashCode, final PerformanceValues tempValue, boolean vFirstOcc, VStat vStat,
            int vDeltaTimestmp) {
        if (!vFirstOcc) {
            try {
                psUpd1.clearParameters();
                psUpd1.setInt(1, vDeltaTimestmp);
                psUpd1.setString(2, "N");
                // Parameters are set out of order; parameter 8 belongs to log_avg_stat_elap.
                // Parameters 5 and 7 both take the row count, and parameter 6 takes the per-line
                // baseline.
                psUpd1.setFloat(3, 1000 / vStat.cpuInit * tempValue.vAvgStatCpu);
                psUpd1.setFloat(8, 1000 / vStat.elapInit * tempValue.vAvgStatElap);
                psUpd1.setInt(4, id);
                psUpd1.setLong(5, tempValue.vStatProw);
                psUpd1.setFloat(6, vStat.cpuInitPl);
                psUpd1.setLong(7, tempValue.vStatProw);
                psUpd1.setInt(9, vStmtHashCode);

                psUpd1.execute();
            } catch (final Exception e) {
                Util.logException(logger, e);
                logger.debug(psUpd1);
                logger.debug("transformGeneratedData(ps_upd_1) STMT_HASH_CODE: {}", vStmtHashCode);
            }
        }
    }

    private void execUpd2AndBaseline(final int id, PreparedStatement psUpd2, PreparedStatement psBaseline, final Integer vStmtHashCode, final PerformanceValues tempValue) {
        try {

            psUpd2.clearParameters();

            psUpd2.setInt(1, id);
            psUpd2.setLong(2, tempValue.vStatProw);
            psUpd2.setInt(3, vStmtHashCode);
            psUpd2.execute();

            psBaseline.setFloat(1, tempValue.vAvgStatCpu);
            // vStatProw is never 0 here because processStmtResultRow replaces 0 with 1. For
            // example, avg cpu 6.0 over 3 rows gives 2.0 per line.
            psBaseline.setFloat(2, tempValue.vAvgStatCpu / tempValue.vStatProw);
            psBaseline.setFloat(3, tempValue.vAvgStatElap);
            psBaseline.setInt(4, vStmtHashCode);
            psBaseline.execute();

        } catch (final Exception e) {
            Util.logException(logger, e);
            logger.debug(psUpd2);
        }
    }

    /**
     * A failure while iterating is logged, and the entries read so far are returned, so the map is
     * never null.
     */
    private HashMap<Integer, PerformanceValues> processStmtResult(ResultSet rs) {
        final HashMap<Integer, PerformanceValues> hMap = new HashMap<>();

        try {
            while (rs.next()) {
                processStmtResultRow(rs, hMap);
            }
        } catch (final Exception e) {
            Util.logException(logger, e);
        }

        return hMap;
    }

    private void processStmtResultRow(ResultSet rs, final HashMap<Integer, PerformanceValues> hMap) {
        try {
            final int vStmtHashCode = rs.getInt(1);
            final PerformanceValues pvtemp = new PerformanceValues();
            pvtemp.vAvgStatCpu = rs.getFloat(2);
            pvtemp.vStatProw = rs.getLong(3);
            pvtemp.vAvgStatElap = rs.getFloat(4);

            // a row count of zero is replaced by one to avoid division by zero
            if (Float.isInfinite(1 / (float) pvtemp.vStatProw)) {
                pvtemp.vStatProw = 1;
            }
            // A duplicate hash code overwrites the earlier entry, so the last row read wins.
            hMap.put(vStmtHashCode, pvtemp);
        } catch (final Exception e) {
            Util.logException(logger, e);
        }
    }

    /**
     * Current values of one timestamp-0 row, keyed by hash code in the map built by
     * processStmtResult.
     */
    private class PerformanceValues {
        float vAvgStatCpu;
        long vStatProw;
        float vAvgStatElap;
    }

}
