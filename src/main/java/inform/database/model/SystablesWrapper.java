/*
 * Looks up in the DB2 catalog table SYSIBM.SYSTABLES the database that holds a table.
 */
package inform.database.model;

import inform.database.access.DB2Connector;
import inform.general.Exit;

import java.sql.PreparedStatement;

public class SystablesWrapper {

    private SystablesWrapper() {
    }


    public static String getDBNameBy(String schema, String tableName) {

        String dbname = null;

        // tableName binds NAME and schema binds CREATOR; any exception, including one from
        // converting the scalar result, goes to Exit.abnormal and leaves dbname null.
        try (PreparedStatement ps = DB2Connector.prepareStatement("SELECT DBNAME FROM SYSIBM.SYSTABLES WHERE NAME = ? AND CREATOR = ?")) {

            ps.setString(1, tableName);
            ps.setString(2, schema);

            dbname = DB2Connector.executeScalar(ps).toString();
        }
        catch (Exception e) {
            Exit.abnormal("getDBNameBy", e);
        }

        return dbname;
    }

}
