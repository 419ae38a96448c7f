/*
 * Reads the aggregated dynamic statement cache rows for one timestamp from DSC_HISTORY_TEMP,
 * parses each statement text, and writes history rows, statement info rows and table and
 * tablespace mappings back in batches. start prepares every write and lookup statement once and
 * hands them to readRelevantInformation, which works in three passes: load all rows into memory,
 * parse them all, then persist them. Batches are flushed every BatchEntries rows and once at the
 * end. Three caches live for the whole instance: hashes known to have statement info, tables
 * already resolved to a tablespace, and parse results keyed by statement text.
 */
package inform.collector;

import inform.collector.sqlparser.SQLParser;
import inform.collector.sqlparser.SQLParserRuntimeException;
import inform.collector.sqlparser.SQLStmtFeatureVector;
import inform.database.access.DB2Connector;
import inform.database.model.DBTSName;
import inform.database.model.MaxSizeHashMap;
import inform.database.model.Tristate;
import inform.general.CSVArrayList;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DSCProcessing {

    /**
     * Passed as the size bound to the MaxSizeHashMap that caches parse results by statement text.
     */
    private static final int MAX_HASHMAP_SIZE = 40000;
    /**
     * Initial capacity shared by querySet and tableMap.
     */
    private static final int INITIAL_BUCKET_SIZE = 10000;

    private static final Logger logger = LogManager.getLogger(DSCProcessing.class);
    /**
     * Omission messages from logReason go to the parser's log category, not this class's.
     */
    private static final Logger sqlLogger = LogManager.getLogger(SQLParser.class);

    /**
     * Counts tables whose tablespace lookup returned no name; it grows over the instance's
     * lifetime and is only reported in the summary log line.
     */
    private int notResolved = 0;

    /**
     * Selects which snapshot rows of DSC_HISTORY_TEMP are read.
     */
    private Timestamp ts;
    /**
     * Produces one row per statement text and ID pair, summing CPU and execution counts and taking
     * the maximum of the other columns. Only rows with executions are read. readStatements reads
     * the columns by position, so their order here must stay in step with it.
     */
    private static final String SELECT_STMT_CACHE_TABLE =
            "SELECT STMT_TEXT, SUM(STAT_CPU) AS STAT_CPU, SUM(STAT_EXEC) AS STAT_EXEC, MAX(\"SCHEMA\") AS \"SCHEMA\", STMT_ID, MAX(CACHED_TS), MAX(STAT_PROW), MAX(STAT_ELAP), MAX(SQL_TYPE) AS SQL_TYPE " +
                    "FROM {SCHEMA}.DSC_HISTORY_TEMP " +
                    "WHERE STAT_EXEC > 0 AND TS = ? " +
                    "GROUP BY STMT_TEXT, STMT_ID";
    /**
     * updateTableMap treats a null scalar from this lookup as "no statement info stored yet for
     * this hash".
     */
    private static final String SELECT_TABLE_MAP = "SELECT 1 FROM {SCHEMA}.DSC_STMT_INFO WHERE STMT_HASH_CODE = ?";
    private static final String INSERT_STMT_CACHE_HISTORY = "INSERT INTO {SCHEMA}.DSC_HISTORY VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )";
    /**
     * Eight bound values; the remaining columns are always written as NULL, NULL, NULL, 'U', 0, 0.
     */
    private static final String INSERT_STMT_INFO = "INSERT INTO {SCHEMA}.DSC_STMT_INFO VALUES ( ?, ?, ?, ?, ?, ?, ?, NULL, NULL, NULL, 'U', 0, 0, ?)";
    private static final String INSERT_STMT_TBL_MAP = "INSERT INTO {SCHEMA}.DSC_STMT_TBL_MAPPING VALUES ( ?, ?, ? )";
    private static final String INSERT_STMT_TS_MAP = "INSERT INTO {SCHEMA}.DSC_STMT_TS_MAPPING VALUES ( ?, ?, ? )";
    /**
     * Deletes this statement's history rows older than the run timestamp, so the row just inserted
     * with exactly that timestamp survives.
     */
    private static final String DELETE_PREV_DSC_HISTORY_ENTRIES = "DELETE FROM {SCHEMA}.DSC_HISTORY WHERE STMT_HASH_CODE = ? AND STMT_ID = ? AND TIMESTAMP < ?";

    /**
     * Hashes whose DSC_STMT_INFO row either already exists or has been queued in this run, so
     * later rows with the same hash skip all lookups.
     */
    private Set<Integer> querySet = new HashSet<>(INITIAL_BUCKET_SIZE);
    /**
     * Maps a table to its resolved tablespace; only successful lookups are stored.
     */
    private Map<DBTSName, DBTSName> tableMap = new HashMap<>(INITIAL_BUCKET_SIZE);
    private MaxSizeHashMap<String, SQLStmtFeatureVector> parsedStmtsHashMap = new MaxSizeHashMap<String, SQLStmtFeatureVector>(MAX_HASHMAP_SIZE);


    protected DSCProcessing(Timestamp ts) {
        this.ts = ts;
    }

    /**
     * Both query variants return a single "x.y" string, which findTablespaceName turns into a
     * DBTSName. The z/OS variant joins the database and tablespace names; the other joins the
     * current server with the tablespace.
     */
    protected void start() {
        String selectStmtGetTsname = (DB2Connector.getProductName() == DB2Connector.TargetDatabase.DB2_Z) ?
                "SELECT RTRIM(DBNAME) || '.' ||  RTRIM(TSNAME) FROM {SYSIBM}.SYSTABLES WHERE CREATOR = ? AND NAME = ? WITH UR" :
                "SELECT CURRENT SERVER || '.' || RTRIM(TBSPACE) FROM {SYSIBM}.SYSTABLES WHERE CREATOR = ? AND NAME = ? WITH UR";

        // Closing this resource closes all seven prepared statements, even when processing throws.
        // A failure to prepare them is only logged, and then nothing is processed.
        try (ProcessingStatements statements = new ProcessingStatements(selectStmtGetTsname)) {

            readRelevantInformation(statements);

        } catch (SQLException e) {
            Util.logException(logger, e);
        }
    }

    private void readRelevantInformation(ProcessingStatements statements) {

        int cnt = 0;
        int parseOmit = 0;
        int parseSuccess = 0;
        // Both properties must parse as positive integers; a zero value makes the modulo checks
        // below throw.
        int maxBatchCnt = Integer.parseInt(GetProperties.get("BatchEntries"));
        int logNRows = Integer.parseInt(GetProperties.get("LogEveryNRows"));

        ArrayList<StatementClass> stmtList = new ArrayList<>();

        try (PreparedStatement prep = DB2Connector.prepareStatement(GL.preProcessSqlStatement(SELECT_STMT_CACHE_TABLE))) {

            prep.setTimestamp(1, ts);

            try (ResultSet rs = prep.executeQuery()) {

                logger.info("Cache size: {}{}{}", querySet.size(), tableMap.size(), parsedStmtsHashMap.size());

                logger.info("Reading all Statements to analyze.");

                readStatements(stmtList, rs);
            }
        } catch (SQLException e) {
            // A failing read is only logged, and processing continues with whatever rows were
            // collected.
            Util.logException(logger, e);
        }

        int rowCount = stmtList.size();
        // A single timestamp is used for every history row in this run and also as the cutoff for
        // deleting older rows.
        Timestamp timestamp = new Timestamp(new Date().getTime());

        logger.info("Parsing {} statements.", rowCount);

        // Each row is counted exactly once here as either success or omitted; persisting can later
        // only move a row from success to omitted.
        for (StatementClass sc : stmtList) {
            if (parseStatement(sc))
                parseSuccess++;
            else
                parseOmit++;
        }

        logger.info("Writing {} statements to DB.", parseSuccess);

        // Rows whose parse failed keep a null feature vector and are skipped, but they still count
        // toward the batch and progress counters.
        for (StatementClass sc : stmtList) {

            // now we have our query Hash-Code.
            if (sc.sqlStmtFeatureVector != null) {
                if (!persistSqlStmtResult(statements, sc, timestamp)) {
                    parseOmit++;
                    parseSuccess--;
                    logger.debug("Omitting statement: {}", sc.stmtText);
                }
            }

            cnt++;
            // With BatchEntries at 500, batches run after rows 500, 1000 and so on; the call after
            // the loop flushes the remainder, for example the last 237 of 1237 rows.
            if ((cnt % maxBatchCnt) == 0) {
                executeBatches(statements);
            }
            if (cnt % logNRows == 0)
                logger.info("{} rows processed.", cnt);
        }

        executeBatches(statements);

        logger.info("Success parsed: {}   / omitted: {} / not resolved:  {} / unknown: {} ", parseSuccess, parseOmit, notResolved, rowCount - parseOmit - parseSuccess);
        logger.info("All ({}) rows processed.", rowCount);

        checkSuccessRatio(parseOmit, parseSuccess);
    }

    /**
     * This acts only on production systems when omitted rows outnumber successes, for example 60
     * omitted against 40 parsed. INFO_RM and BOTH log a warning, INFO_SQL logs at info, and all
     * three pass 4 to Exit.increaseExitCode. Any other replay mode does nothing.
     */
    private void checkSuccessRatio(int parseOmit, int parseSuccess) {
        if (parseOmit > parseSuccess && StandardVariables.getTypeOfSystem() == StandardVariables.TypeOfSystem.PRODUCTION) {
            String logMsg = "There have been more rows omitted (" + parseOmit + ") than successfully parsed (" + parseSuccess + ").";
            switch (StandardVariables.getReplayModus()) {
                case INFO_RM:
                case BOTH:
                    logger.warn(logMsg);
                    Exit.increaseExitCode(4, logMsg);
                    break;
                case INFO_SQL:
                    logger.info(logMsg);
                    Exit.increaseExitCode(4, logMsg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Columns are read by position in the order of SELECT_STMT_CACHE_TABLE. An SQLException part
     * way through keeps the rows already added.
     */
    private void readStatements(ArrayList<StatementClass> stmtList, ResultSet rs) {
        try {
            while (rs.next()) {
                StatementClass sc = new StatementClass();

                sc.stmtText = rs.getString(1);
                sc.statCpu = rs.getFloat(2);
                sc.statExec = rs.getLong(3);
                sc.schema = rs.getString(4);
                sc.stmtId = rs.getLong(5);
                sc.cachedTs = rs.getTimestamp(6);
                sc.statProw = rs.getLong(7);
                sc.statElap = rs.getFloat(8);
                sc.statementType = rs.getString(9);
                stmtList.add(sc);
            }
        } catch (SQLException e) {
            logger.warn("readRelevantInformation", e);
        }
    }

    /**
     * On a cache hit the stored feature vector is reused. The hash is taken from the parser's
     * statement string, not the raw text, so two texts whose parsed strings are equal share one
     * hash and one statement info row.
     */
    private boolean parseStatement(StatementClass sc) {
        try {
            SQLStmtFeatureVector sfv = parsedStmtsHashMap.get(sc.stmtText);
            if (sfv != null) {
                sc.queryHashCode = sfv.getSqlStatement().hashCode();
                sc.sqlStmtFeatureVector = sfv;
                return true;
            }

            SQLParser sqlParser = parseStatement(sc.stmtText);
            if (sqlParser == null || sqlParser.getSqlStmtFeatureVector() == null || sqlParser.getSqlStmtFeatureVector().getSqlStatement() == null) {
                logReason(sc, sqlParser);
                return false;
            }
            sc.queryHashCode = sqlParser.getSqlStmtFeatureVector().getSqlStatement().hashCode();
            sc.sqlStmtFeatureVector = sqlParser.getSqlStmtFeatureVector();
            // Only successful parses are cached, so a failing text is parsed again each time it
            // appears.
            parsedStmtsHashMap.put(sc.stmtText, sqlParser.getSqlStmtFeatureVector());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the parser constructor throws either parse exception; the caller logs the
     * reason.
     */
    private SQLParser parseStatement(String stmtText) {
        SQLParser parser = null;
        try {
            parser = new SQLParser(stmtText);
        } catch (SQLParserRuntimeException | JSQLParserException e) {
        }
        return parser;
    }

    /**
     * Names which of the three null checks in parseStatement failed, tested in the same order.
     */
    private void logReason(StatementClass sc, SQLParser sqlParser) {
        StringBuilder message = new StringBuilder();
        message.append("Omitting statement");

        if (sqlParser == null) {
            message.append(" (missing sqlParser): ");
        } else {
            if (sqlParser.getSqlStmtFeatureVector() == null)
                message.append(" (missing sqlStmtFeatureVector): ");
            else
                message.append(" (missing sqlStatement in sqlStmtFeatureVector): ");
        }
        message.append(sc.stmtText);
        sqlLogger.info(message);
    }

    /**
     * The history parameters are bound first, but they are batched only when the statement info
     * and mappings are in place or queued. Otherwise they are cleared, and false makes the caller
     * move the row from success to omitted.
     */
    private boolean persistSqlStmtResult(ProcessingStatements statements, StatementClass sc, Timestamp timestamp) {

        try {
            statements.psInsert.setInt(1, sc.queryHashCode);
            statements.psInsert.setTimestamp(2, timestamp);
            statements.psInsert.setFloat(3, sc.statCpu);
            statements.psInsert.setLong(4, sc.statExec);
            statements.psInsert.setLong(5, sc.stmtId);
            statements.psInsert.setTimestamp(6, sc.cachedTs);
            statements.psInsert.setLong(7, sc.statProw);
            statements.psInsert.setFloat(8, sc.statElap);

            String queryType = String.valueOf(sc.sqlStmtFeatureVector.getSqlStatementType());
            // The feature vector's table list, as text, is qualified with the row's schema by
            // GL.addSchemaToTableName.
            CSVArrayList<DBTSName> dbtsTemp = GL.addSchemaToTableName(sc.schema, sc.sqlStmtFeatureVector.getTables().toString());
            String isPrepStmt = (sc.sqlStmtFeatureVector.getIsPreparedStmt() == Tristate.TRUE) ? "Y" : "N";

            if (updateTableMap(statements, dbtsTemp, sc.queryHashCode, sc.sqlStmtFeatureVector.getSqlStatement(), isPrepStmt, queryType, sc.statementType)) {
                statements.psInsert.addBatch();

                // Remove older history entries of this statement
                statements.psDel.setInt(1, sc.queryHashCode);
                statements.psDel.setLong(2, sc.stmtId);
                statements.psDel.setTimestamp(3, timestamp);
                statements.psDel.addBatch();

                return true;
            } else {
                statements.psInsert.clearParameters();
                return false;
            }
        } catch (Exception e) {
            Util.logException(logger, e);
            return false;
        }
    }

    /**
     * A hash already in querySet returns true with no database access. Otherwise DSC_STMT_INFO is
     * checked; a failed lookup leaves tst null and is handled like a new hash. On failure the hash
     * is not added to querySet, so a later row with the same hash retries the whole resolution.
     */
    private boolean updateTableMap(ProcessingStatements statements, CSVArrayList<DBTSName> tableNames, int queryHash, String query, String isPrepStmt, String queryType, String statementType) {

        if (!containsInQuerySet(queryHash)) {
            Integer tst = null;
            try {
                statements.psSeltab.setInt(1, queryHash);
                tst = (Integer) DB2Connector.executeScalar(statements.psSeltab);
            } catch (SQLException e) {
                Util.logException(logger, e);
            }
            if (tst == null) {
                if (!findAndPersistTsname(statements, tableNames, queryHash, query, isPrepStmt, queryType, statementType)) {
                    return false;
                }
            }
            addToQuerySet(queryHash);
        }
        return true;
    }

    /**
     * Keeps only the tables DB2Connector reports as physical, then resolves each one to its
     * tablespace. A single unresolved table aborts the statement before any statement info
     * parameter is bound.
     */
    private boolean findAndPersistTsname(ProcessingStatements statements, CSVArrayList<DBTSName> tableNames, int queryHash, String query, String isPrepStmt, String queryType, String statementType) {
        CSVArrayList<DBTSName> physicalTableNames = new CSVArrayList<>();
        for (DBTSName table : tableNames) {
            if (DB2Connector.isPhysicalTable(table.getDBName(), table.getTSName()))
                physicalTableNames.add(table);
        }
        // now proceed with the physical tables
        CSVArrayList<DBTSName> tablespaceList = new CSVArrayList<>();

        for (DBTSName table : physicalTableNames) {
            if (!addTablespace(statements.psSeltsn, query, tablespaceList, table))
                return false;
        }


        try {
            statements.psInsstmt.setInt(1, queryHash);
            statements.psInsstmt.setString(2, queryType);
            statements.psInsstmt.setString(3, isPrepStmt);
            // Column four counts the physical tables; column five counts distinct tablespaces,
            // because addTablespace adds each tablespace only once.
            statements.psInsstmt.setInt(4, physicalTableNames.size());
            statements.psInsstmt.setInt(5, tablespaceList.size());
            statements.psInsstmt.setTimestamp(6, new Timestamp(new Date().getTime()));
            // The stored statement text is capped with GL.substring at 8192.
            statements.psInsstmt.setString(7, GL.substring(query, 8192));
            statements.psInsstmt.setString(8, statementType);
            statements.psInsstmt.addBatch();

            insertIntoMappingTable(statements.psInsStmtTsMap, tablespaceList, queryHash);
            insertIntoMappingTable(statements.psInsStmtTblMap, physicalTableNames, queryHash);
            return true;
        } catch (Exception e) {

            // In case of error, remove the statement info already persisted for this hash.
            deleteMasterStmtData(queryHash, query);

            logger.warn("Error in updateTableMap");
            Util.logException(logger, e);
            if (statements.psInsstmt != null) {
                logger.debug(statements.psInsstmt);
            }
            return false;
        }
    }

    /**
     * A cached table adds its tablespace without a query, and only if the list does not already
     * hold it. For example, two tables in one tablespace give a single entry. Equality here is
     * DBTSName's own.
     */
    private boolean addTablespace(PreparedStatement psSeltsn, String query, CSVArrayList<DBTSName> tablespaceList, DBTSName table) {
        if (!tableMap.containsKey(table)) {
            boolean tsNameFound = findTablespaceName(psSeltsn, query, tablespaceList, table);
            if (!tsNameFound)
                return false;
        } else {
            DBTSName temp = tableMap.get(table);
            if (!tablespaceList.contains(temp)) {
                tablespaceList.add(temp);
            }
        }
        return true;
    }

    /**
     * The creator and name bind to the two parts of the DBTSName. A thrown lookup and an empty
     * result both end as "not resolved". Failures are not cached, so the same table is queried
     * again for later statements.
     */
    private boolean findTablespaceName(PreparedStatement psSeltsn, String query, CSVArrayList<DBTSName> tablespaceList, DBTSName table) {

        String tsname = null;

        try {
            psSeltsn.setString(1, table.getDBName());
            psSeltsn.setString(2, table.getTSName());
            tsname = (String) DB2Connector.executeScalar(psSeltsn);
        } catch (Exception e) {
            Util.logException(logger, e);
            logger.info(" {}   Original query: ( {} )", table, query);
        }

        if (tsname == null) {
            logger.info("Could not resolve tsname for table {}  ({})", table, query);
            notResolved++;
            return false;
        }

        DBTSName dbtsTemp = new DBTSName(tsname);
        if (!tablespaceList.contains(dbtsTemp)) {
            tablespaceList.add(dbtsTemp);
        }
        // Caches the successful result so later statements that use this table skip the query.
        tableMap.put(table, dbtsTemp);
        return true;
    }


    private void deleteMasterStmtData(int queryHash, String query) {
        logger.debug("DELETEMASTERSTMTDATA: {} - {}", queryHash, query);
        // The hash is formatted into the SQL text with the configured schema instead of being
        // bound.
        DB2Connector.executeNonQuery(String.format("DELETE FROM %s.DSC_STMT_INFO WHERE STMT_HASH_CODE = %d", StandardVariables.getSchema(), queryHash));
    }

    /**
     * Adds one batch row per list entry, so an empty list adds none. The exception is rethrown so
     * that findAndPersistTsname runs its cleanup.
     */
    private void insertIntoMappingTable(PreparedStatement ps, CSVArrayList<DBTSName> tempList, int queryHash) throws SQLException {

        try {

            for (DBTSName temp : tempList) {
                ps.setInt(1, queryHash);
                ps.setString(2, temp.getDBName());
                ps.setString(3, temp.getTSName());
                ps.addBatch();
            }
        } catch (SQLException e) {
            Util.logException(logger, e);
            logger.debug(ps);
            throw e;
        }
    }


    private boolean containsInQuerySet(int stmtHashCode) {
        return querySet.contains(stmtHashCode);
    }

    private void addToQuerySet(int stmtHashCode) {
        querySet.add(stmtHashCode);
    }


    /**
     * A null statement counts as success. Any exception is logged and reported as false.
     */
    private boolean executeBatch(PreparedStatement ps) {
        try {
            if (ps != null)
                ps.executeBatch();
            return true;
        } catch (Exception e) {
            Util.logException(logger, e);
            logger.debug(ps);
            return false;
        }
    }

    private void executeBatches(ProcessingStatements statements) {
        // the older history rows go only once the new ones are in
        if (executeBatch(statements.psInsert))
            executeBatch(statements.psDel);
        // These three batches run whatever the outcome of the history batches.
        executeBatch(statements.psInsstmt);
        executeBatch(statements.psInsStmtTsMap);
        executeBatch(statements.psInsStmtTblMap);
    }


    /**
     * Holds one aggregated cache row plus its parse result. queryHashCode and sqlStmtFeatureVector
     * stay 0 and null until parseStatement succeeds.
     */
    private class StatementClass {
        String stmtText;
        float statCpu;
        long statExec;
        String schema;
        long stmtId;
        Timestamp cachedTs;
        long statProw;
        float statElap;
        int queryHashCode;
        String statementType;
        SQLStmtFeatureVector sqlStmtFeatureVector;
    }

    /**
     * Holds seven statements that are prepared once per run and reused for every row.
     */
    private class ProcessingStatements implements AutoCloseable {

        PreparedStatement psSeltab;
        PreparedStatement psSeltsn;
        PreparedStatement psInsstmt;
        PreparedStatement psInsStmtTblMap;
        PreparedStatement psInsStmtTsMap;
        PreparedStatement psDel;
        PreparedStatement psInsert;


        ProcessingStatements(String selectStmtGetTsname) throws SQLException {
            psSeltab = DB2Connector.prepareStatement(GL.preProcessSqlStatement(SELECT_TABLE_MAP));
            psSeltsn = DB2Connector.prepareStatement(GL.preProcessSqlStatement(selectStmtGetTsname));
            psInsstmt = DB2Connector.prepareStatement(GL.preProcessSqlStatement(INSERT_STMT_INFO));
            psInsStmtTblMap = DB2Connector.prepareStatement(GL.preProcessSqlStatement(INSERT_STMT_TBL_MAP));
            psInsStmtTsMap = DB2Connector.prepareStatement(GL.preProcessSqlStatement(INSERT_STMT_TS_MAP));
            psDel = DB2Connector.prepareStatement(GL.preProcessSqlStatement(DELETE_PREV_DSC_HISTORY_ENTRIES));
            psInsert = DB2Connector.prepareStatement(GL.preProcessSqlStatement(INSERT_STMT_CACHE_HISTORY));
        }

        @Override
        public void close() throws SQLException {
            if (!psSeltab.isClosed())
                psSeltab.close();
            if (!psSeltsn.isClosed())
                psSeltsn.close();
            if (!psInsstmt.isClosed())
                psInsstmt.close();
            if (!psInsStmtTblMap.isClosed())
                psInsStmtTblMap.close();
            if (!psInsStmtTsMap.isClosed())
                psInsStmtTsMap.close();
            if (!psDel.isClosed())
                psDel.close();
            if (!psInsert.isClosed())
                psInsert.close();
        }
    }
}
