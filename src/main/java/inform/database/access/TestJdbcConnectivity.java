/*
 * Checks JDBC connectivity on a separate connection from DriverManager, using the configured user
 * name and password, and logs the first column of up to ten SYSIBM catalog rows.
 */
package inform.database.access;

import inform.general.GetProperties;
import inform.general.Util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestJdbcConnectivity {
   private static final String QUERY_STRING = "SELECT * FROM SYSIBM.SYSTABLES WHERE CREATOR='SYSIBM' FETCH FIRST 10 ROWS ONLY";
   private static final Logger logger = LogManager.getLogger(TestJdbcConnectivity.class);

   static {
      // Loading the driver class registers it with DriverManager; if the class is absent, the
      // error is only logged.
      try {
         Class.forName("com.ibm.db2.jcc.DB2Driver");
      } catch (ClassNotFoundException e) {
         Util.logException(logger, e);
      }
   }

   private TestJdbcConnectivity() { }

   public static void doTest() {
      String url = DB2Connector.getConnectionString(4);

      logger.info("**** JDBC Entry within class TestJdbcConnectivity");
      logger.info("\nURL={} \n", url);

      // The three resources close in reverse order. Any exception, including a failed connection,
      // is logged rather than thrown.
      try (
         Connection con = DriverManager.getConnection(url, GetProperties.get("DB2Username"), GetProperties.get("DB2Password"));
         Statement stmt = con.createStatement();
         ResultSet rs = stmt.executeQuery(QUERY_STRING);
      ) {
         while (rs.next()) {
            String s = rs.getString(1);
            logger.info("Table NAME = {}", s);
         }
         logger.info("\n**** JDBC Result Set output completed");
      } catch (Exception e) {
         Util.logException(logger, e);
      }
   }
}
