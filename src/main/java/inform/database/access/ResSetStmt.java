/*
 * Bundles a statement with its result set so that one close(), for example from
 * try-with-resources, releases both. The result set is closed first; if that throws, closing the
 * statement is skipped and the SQLException is only logged.
 */
package inform.database.access;

import inform.general.Util;

import java.io.Closeable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResSetStmt implements Closeable {
   private static final Logger logger = LogManager.getLogger(ResSetStmt.class);
   private ResultSet resultSet;
   private Statement statement;

   public ResSetStmt(Statement stmt, ResultSet rs) {
      statement = stmt;
      resultSet = rs;
   }

   public ResultSet getResultSet() {
      return resultSet;
   }

   @Override
   public void close() {
      try {
         resultSet.close();
         statement.close();
      } catch (SQLException e) {
         Util.logException(logger, e);
      }
   }
}
