/*
 * Brings the database schema up to date by running version-tagged upgrade methods in order.
 * Methods of this class marked with UpgradeAnnotation are found by reflection. Those whose version
 * is above the current DB_SCHEMA_VERSION are sorted and invoked one by one, each in its own manual
 * transaction. After each success the DB_SCHEMA_VERSION property is set to that method's version
 * and the work is committed. On any failure the work is rolled back and Exit.abnormal is called.
 * Upgrade methods take no arguments and must return a Boolean, because they are invoked
 * reflectively and their result is cast.
 */
package inform.upgrade;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.database.access.StatementHelper;
import inform.database.model.DBTSName;
import inform.general.ExecutionNotSuccessfulException;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Upgrade {

    private static final Logger logger = LogManager.getLogger(Upgrade.class);


    // ###########################
    // ### PUBLIC
    // ###########################

    public void startUpgrade() {
        // A version of zero or below counts as undetermined, so no upgrade is attempted.
        if (StandardVariables.getDbSchemaVersion() > 0) {
            ArrayList<VersionMethodClass> upgradeList = getUpgradeList();
            if (!upgradeList.isEmpty()) {
                logger.info("Having to apply {} updates.", upgradeList.size());
                // Autocommit is turned off so that applyUpgradeList decides when each upgrade's
                // statements are committed or rolled back.
                DB2Connector.setAutoCommit(false);
                applyUpgradeList(upgradeList);
                DB2Connector.setAutoCommit(true);
            } else {
                logger.info("Nothing to do. Version is up-to-date.");
            }
        } else {
            Exit.abnormal("Cannot determine current DB_SCHEMA_VERSION.");
        }
    }

    private void applyUpgradeList(ArrayList<VersionMethodClass> upgradeList) {
        // cnt is the 1-based position in the list and is used only in log messages. For example,
        // going from version 40 to 56 logs update #1 for version 41 and #2 for version 56.
        int cnt = 1;
        for (VersionMethodClass vmc : upgradeList) {
            try {
                logger.info("Applying update #{}.", cnt);
                // The method is invoked on this instance with no arguments. An exception it throws
                // arrives wrapped by reflection and lands in the catch below, as does a failure
                // raised by GL.throwExceptionOnFalse.
                GL.throwExceptionOnFalse((Boolean) vmc.m.invoke(this));
                logger.info("Update {} successful.", cnt);
                // The version is recorded only after the method succeeds and before the commit,
                // one step at a time. Versions that were committed earlier are not undone if a
                // later step fails.
                GetProperties.set("DB_SCHEMA_VERSION", String.format("%d", vmc.version));
                DB2Connector.commit();

            } catch (final Exception e) {
                Util.logException(logger, e);
                logger.info("Update #{} not successful. Rolling back.", cnt);
                DB2Connector.rollback();
                Exit.abnormal(String.format("Upgrade to V%s not sucessful.", GL.getDottedNotation(vmc.version)));
            }
            cnt++;
        }
    }

    private static ArrayList<VersionMethodClass> getUpgradeList() {
        Class<?> upgradeClass = Upgrade.class;
        ArrayList<VersionMethodClass> upgradeList = new ArrayList<>();

        // getDeclaredMethods returns methods in no particular order, which is why the list is
        // sorted afterwards.
        for (Method declaredMethod : upgradeClass.getDeclaredMethods()) {
            if (declaredMethod.isAnnotationPresent(UpgradeAnnotation.class)) {
                UpgradeAnnotation annotation = declaredMethod.getAnnotation(UpgradeAnnotation.class);

                // The comparison is strict, so a method whose version equals the current one is
                // skipped. For example, at version 41 only upgrade056 is selected.
                if (StandardVariables.getDbSchemaVersion() < annotation.version()) {

                    VersionMethodClass vmc = new VersionMethodClass(annotation.version(), declaredMethod);
                    upgradeList.add(vmc);
                }
            }
        }
        // Collections.sort needs VersionMethodClass to be Comparable. Its ordering fixes the order
        // in which upgrades run.
        Collections.sort(upgradeList);

        return upgradeList;
    }

    /**
     * Uses the same selection as startUpgrade without applying anything, reading the current
     * schema version again on each call.
     */
    public boolean isUpgradeRequired() {
        return !getUpgradeList().isEmpty();
    }

    @UpgradeAnnotation(version = 40)
    public boolean upgrade040() throws ExecutionNotSuccessfulException {
        // Order matters: the two REAL columns are added first, then filled from DSC_INIT_STAT_CPU
        // by matching STMT_HASH_CODE, and the source table is dropped last. Rows with no match get
        // NULL from the scalar subquery.
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(String.format("ALTER TABLE %s.DSC_STMT_INFO ADD COLUMN AVG_STAT_CPU REAL", StandardVariables.getSchema())));
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(String.format("ALTER TABLE %s.DSC_STMT_INFO ADD COLUMN AVG_STAT_CPU_PER_LINE REAL", StandardVariables.getSchema())));

        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(String.format("UPDATE %s.DSC_STMT_INFO I SET AVG_STAT_CPU = (SELECT AVG_STAT_CPU FROM %s.DSC_INIT_STAT_CPU C WHERE C.STMT_HASH_CODE = I.STMT_HASH_CODE)", StandardVariables.getSchema(), StandardVariables.getSchema())));
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(String.format("UPDATE %s.DSC_STMT_INFO I SET AVG_STAT_CPU_PER_LINE = (SELECT AVG_STAT_CPU_PER_LINE FROM %s.DSC_INIT_STAT_CPU C WHERE C.STMT_HASH_CODE = I.STMT_HASH_CODE)", StandardVariables.getSchema(), StandardVariables.getSchema())));
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(String.format("DROP TABLE %s.DSC_INIT_STAT_CPU", StandardVariables.getSchema())));

        return true;
    }

    @UpgradeAnnotation(version = 41)
    public boolean upgrade041() {
        String selectStmtInfo = String.format("select stmt_hash_code, aff_tables, aff_tspace, dbname, tsname, tables, schema from %s.DSC_STMT_INFO", StandardVariables.getSchema());
        String insertTableMapping = String.format("insert into %s.DSC_STMT_TBL_MAPPING values ( ?, ?, ? ) ", StandardVariables.getSchema());
        String insertTablespaceMapping = String.format("insert into %s.DSC_STMT_TS_MAPPING values ( ?, ?, ? ) ", StandardVariables.getSchema());

        // Every exception is caught and turned into a false return. applyUpgradeList then treats
        // that false as a failure and rolls back.
        try {
            // ONE STATEMENT FOR EVERY INSERT - MAXIMUM DATA REUSE POSSIBLE
            try (PreparedStatement insertTableMappingStmt = DB2Connector.prepareStatement(insertTableMapping);
                 PreparedStatement insertTablespaceMappingStmt = DB2Connector.prepareStatement(insertTablespaceMapping);
                 ResSetStmt rss = DB2Connector.executeSQLQuery(selectStmtInfo)) {

                ResultSet rs = rss.getResultSet();

                // Both mapping tables are emptied before any rows are read, so they are rebuilt
                // entirely from DSC_STMT_INFO instead of being added to.
                GL.throwExceptionOnFalse(DB2Connector.truncateTable("DSC_STMT_TBL_MAPPING"));
                GL.throwExceptionOnFalse(DB2Connector.truncateTable("DSC_STMT_TS_MAPPING"));

                while (rs.next()) {
                    handleStmtInfoRow(rs, insertTableMappingStmt, insertTablespaceMappingStmt);
                }
            }

            return true;
        } catch (Exception e) {
            Util.logException(logger, e);
            return false;
        }
    }

    private static void handleStmtInfoRow(ResultSet rs, PreparedStatement insertTableMappingStmt, PreparedStatement insertTablespaceMappingStmt) throws SQLException {
        // Column 1, stmt_hash_code, is the first parameter of both inserts and stays bound for
        // every insert made for this row.
        insertTableMappingStmt.setInt(1, rs.getInt(1));
        insertTablespaceMappingStmt.setInt(1, rs.getInt(1));

        int affTables = rs.getInt(2);
        int affTspace = rs.getInt(3);

        // With one affected table, schema (column 7) and tables (column 6) are inserted as they
        // are. Otherwise column 6 is split on commas and the first affTables entries are each
        // parsed by DBTSName into its two name parts. The split list must therefore hold at least
        // affTables entries.
        if (affTables == 1) {
            insertTableMappingStmt.setString(2, rs.getString(7));
            insertTableMappingStmt.setString(3, rs.getString(6));
            insertTableMappingStmt.execute();
        } else {
            String[] tables = rs.getString(6).split(",");

            for (int i = 0; i < affTables; i++) {
                DBTSName dbts = new DBTSName(tables[i]);

                insertTableMappingStmt.setString(2, dbts.getDBName());
                insertTableMappingStmt.setString(3, dbts.getTSName());
                insertTableMappingStmt.execute();
            }
        }

        // Same scheme for tablespaces. With one affected tablespace, dbname (column 4) and tsname
        // (column 5) go straight in. Otherwise column 5 is split on commas and read for affTspace
        // entries.
        if (affTspace == 1) {
            insertTablespaceMappingStmt.setString(2, rs.getString(4));
            insertTablespaceMappingStmt.setString(3, rs.getString(5));
            insertTablespaceMappingStmt.execute();
        } else {
            String[] tspaces = rs.getString(5).split(",");

            for (int i = 0; i < affTspace; i++) {
                DBTSName dbts = new DBTSName(tspaces[i]);

                insertTablespaceMappingStmt.setString(2, dbts.getDBName());
                insertTablespaceMappingStmt.setString(3, dbts.getTSName());
                insertTablespaceMappingStmt.execute();
            }
        }
    }

    @UpgradeAnnotation(version = 56)
    public boolean upgrade056() throws ExecutionNotSuccessfulException {
        // The view text below hard-codes the same 8051 in its CAST, so changing length means
        // changing that literal too.
        int length = 8051;
        String dropView = StatementHelper.prepareString("DROP VIEW {SCHEMA}.DSC_V_DSN_STATEMENT_CACHE_TABLE");
        String createView = StatementHelper.prepareString("CREATE VIEW \"{SCHEMA}\".\"DSC_V_DSN_STATEMENT_CACHE_TABLE\" AS SELECT UPPER(CAST(stmt_text as varchar(8051))) AS STMT_TEXT, STAT_CPU, STAT_EXEC, STAT_PROW, SCHEMA, STMT_ID, CACHED_TS, STAT_ELAP FROM {SCHEMA}.DSN_STATEMENT_CACHE_TABLE");
        // The result is ignored so that a missing view does not fail the upgrade.
        DB2Connector.executeNonQuery(dropView); // DOES NOT ALWAYS EXIST...
        GL.throwExceptionOnFalse(DB2Connector.executeNonQuery(createView));

        String stmtTextColumn = "STMT_TEXT";
        // STMT_TEXT is widened to the same length in five tables. Each change must succeed or the
        // whole upgrade is rolled back.
        GL.throwExceptionOnFalse(DB2Connector.alterTableColumnVarCharLength("DSC_HISTORY_TEMP", stmtTextColumn, length));
        GL.throwExceptionOnFalse(DB2Connector.alterTableColumnVarCharLength("DSC_HISTORY_TEMP_CPY", stmtTextColumn, length));
        GL.throwExceptionOnFalse(DB2Connector.alterTableColumnVarCharLength("DSC_HISTORY_TEMP_ISQL_CPY", stmtTextColumn, length));
        GL.throwExceptionOnFalse(DB2Connector.alterTableColumnVarCharLength("DSC_HISTORY_SPEED", stmtTextColumn, length));
        GL.throwExceptionOnFalse(DB2Connector.alterTableColumnVarCharLength("DSC_STMT_INFO", stmtTextColumn, length));

        return true;
    }
}
