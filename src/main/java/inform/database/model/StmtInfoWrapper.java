/*
 * Static queries over the DSC_STMT_INFO table that link SQL statements, by hash code, to the
 * objects they touch. On DB2 for z/OS the link goes through DSC_STMT_TS_MAPPING by database and
 * tablespace name, on other targets through DSC_STMT_TBL_MAPPING by schema and table name, and
 * both fill the same DBTSName pair. The pattern lookups also require recent executions in
 * DSC_AGGR_HISTORY, then hand their query to getDBTSNamesBySQLStatement to read the pairs.
 */
package inform.database.model;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.general.Exit;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StmtInfoWrapper {
    
    private static final Logger logger = LogManager.getLogger(StmtInfoWrapper.class); 
    
    private StmtInfoWrapper() {
    }

    /**
     * Values are bound as parameters: the DB name goes to DBNAME or SCHEMA, the TS name to TSNAME
     * or NAME. Without DISTINCT a hash code can appear once per matching mapping row.
     */
    public static List<Integer> getStmtHashCodesByDBTSName(DBTSName dbtsname) {
        
        ArrayList<Integer> arrList = new ArrayList<>();
        
        String query = null;
        
        if (DB2Connector.getProductName() == DB2Connector.TargetDatabase.DB2_Z) {
            query = "SELECT I.STMT_HASH_CODE FROM " + StandardVariables.getSchema() + ".DSC_STMT_INFO I JOIN " +
                StandardVariables.getSchema() + ".DSC_STMT_TS_MAPPING M ON M.STMT_HASH_CODE = I.STMT_HASH_CODE " + 
                "WHERE DBNAME = ? AND TSNAME = ?";
        }
        else {
            // SCHEMA is quoted as a delimited identifier because it is an SQL keyword.
            query = "SELECT I.STMT_HASH_CODE FROM " + StandardVariables.getSchema() + ".DSC_STMT_INFO I JOIN " +
                    StandardVariables.getSchema() + ".DSC_STMT_TBL_MAPPING M ON M.STMT_HASH_CODE = I.STMT_HASH_CODE " + 
                    "WHERE \"SCHEMA\" = ? AND NAME = ?";
        }
        
        try (PreparedStatement ps = DB2Connector.prepareStatement(query)) {
            ps.setString(1, dbtsname.getDBName());
            ps.setString(2, dbtsname.getTSName());
            
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    arrList.add(rs.getInt(1));
                }
            }
        }
        catch (SQLException e) {
            // The error is only logged; the caller gets the rows read before the failure, possibly
            // none.
            Util.logException(logger, e);
        }
        
        return arrList;
    }
    
    
    /**
     * The pattern % matches any name, so only the statement and history filters apply.
     */
    public static List<DBTSName> getAllDBTSNames() {
        return getDBTSNamesByLikeDBTSName("%", "%");
    }
 

    /**
     * Both arguments are LIKE patterns, so % and _ keep their wildcard meaning; they are formatted
     * into the SQL text after escapeLiteral. A pair counts only with AFF_TABLES = 1 and a history
     * row with executions whose TIMESTAMP column is at or above startFrom.
     */
    public static List<DBTSName> getDBTSNamesByLikeDBTSName(String dbname, String tsname) {
        
        String stmt = null;
        
        PProtocolWrapper pw = PProtocolWrapper.getInstance();
        
        // InfoRM yields maxId minus MAXIMAL_ANALYZE_DAYS, InfoSQL yields 0.
        int startFrom = pw.getAnalyzeStartFromID();
        
        if (DB2Connector.getProductName() == DB2Connector.TargetDatabase.DB2_Z) {
            // Placeholder order is schema, schema, tablespace pattern, database pattern, schema,
            // then startFrom; a null pattern is formatted as the word null.
            stmt = String.format(
                    "SELECT DISTINCT M.DBNAME, M.TSNAME " +
                            "FROM %s.DSC_STMT_INFO S JOIN %s.DSC_STMT_TS_MAPPING M ON M.STMT_HASH_CODE = S.STMT_HASH_CODE " +
                            "WHERE M.TSNAME LIKE '%s' AND M.DBNAME LIKE '%s' AND S.AFF_TABLES = 1 AND " + 
                            "EXISTS ( " + 
                                "SELECT DISTINCT STMT_HASH_CODE " +
                                "FROM %s.DSC_AGGR_HISTORY H WHERE H.DELTA_STAT_EXEC > 0 AND H.TIMESTAMP >= %d AND H.STMT_HASH_CODE = S.STMT_HASH_CODE)",
                            StandardVariables.getSchema(), StandardVariables.getSchema(), escapeLiteral(tsname), escapeLiteral(dbname), StandardVariables.getSchema(), startFrom);
            
        }
        else {
            stmt = String.format(
                "SELECT DISTINCT M.\"SCHEMA\", M.NAME " + 
                        "FROM %s.DSC_STMT_INFO S JOIN %s.DSC_STMT_TBL_MAPPING M ON M.STMT_HASH_CODE = S.STMT_HASH_CODE " +
                        "WHERE M.NAME LIKE '%s' AND M.\"SCHEMA\" LIKE '%s' AND S.AFF_TABLES = 1 AND " + 
                        "EXISTS ( " + 
                            "SELECT DISTINCT STMT_HASH_CODE " + 
                            "FROM %s.DSC_AGGR_HISTORY H WHERE H.DELTA_STAT_EXEC > 0 AND H.TIMESTAMP >= %d AND H.STMT_HASH_CODE = S.STMT_HASH_CODE)",
                        StandardVariables.getSchema(), StandardVariables.getSchema(), escapeLiteral(tsname), escapeLiteral(dbname), StandardVariables.getSchema(), startFrom);
        }
        
        return getDBTSNamesBySQLStatement(stmt);
        
    }
    
    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    
    /**
     * Runs any query whose first two columns are strings and turns each row into a DBTSName, the
     * first column as DB name; an SQLException goes to Exit.abnormal.
     */
    public static List<DBTSName> getDBTSNamesBySQLStatement(String viewStmt) {
        
        ArrayList<DBTSName> arrList = new ArrayList<>();
        
        try ( ResSetStmt rss = DB2Connector.executeSQLQuery(viewStmt) ) {
            
            ResultSet rs = rss.getResultSet();
            
            while (rs.next()) {
                arrList.add(new DBTSName(rs.getString(1), rs.getString(2)));
            }
        }
        catch (SQLException e) {
            Exit.abnormal("", "getDBTSNamesByLikeDBTSName", e);
        }
        
        return arrList;
        
    }
}
