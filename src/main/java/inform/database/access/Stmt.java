/*
 * Wraps one SQL template and turns it either into final text with values pasted in or into a
 * PreparedStatement with values bound, using the same substitution and quoting as StatementHelper.
 * The constructor does the work, and getAsString() and getAsPrepStmt() read the outcome.
 * resetParameter() rebinds an already prepared statement.
 */
package inform.database.access;

import inform.general.GL;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Stmt {
   private String statement;
   private PreparedStatement ps;
   private boolean prepared;
   private static final Logger logger = LogManager.getLogger(Stmt.class);

   public Stmt(String stmt, Object... argList) {
      this.prepared = false;

      statement = stmt;
      doReplacement(argList);
   }

   private void doReplacement(Object... argList) {
      statement = GL.replace(statement, "{SCHEMA}", StandardVariables.getSchema());
      statement = GL.replace(statement, "{SYSIBM}", StandardVariables.getSysibmSchema());
      statement = statement.toUpperCase();

      // With no arguments Java passes an empty array, not null, so this branch still runs. Any '{'
      // left after schema substitution selects literal pasting even if '?' markers exist. Errors
      // from preparing or binding are logged, which leaves ps null or only partly bound.
      if(argList != null) {
         if(statement.contains("{")) {
            replaceStaticParameters(argList);
         } else if(statement.contains("?")) {
            try {
               prepareStatement();
               setParameters(argList);
            } catch (Exception e) {
               Util.logException(logger, e);
               if (ps != null) {
                  logger.debug(ps);
               }
            }
         }
      }
   }

   /**
    * The prepared flag keeps repeated calls from creating a second statement.
    */
   private void prepareStatement() throws SQLException {
      if(!prepared) {
         ps = DB2Connector.prepareStatement(statement);
         prepared = true;
      }
   }

   private void replaceStaticParameters(Object... argList) {
      for(int i = 1; i <= argList.length; i++) {
         String rplWithStr;
         if(argList[i-1] instanceof String) {
            rplWithStr = String.format("'%s'", argList[i-1].toString().replace("'", "''"));
         } else {
            rplWithStr = String.format("%s", argList[i-1].toString());
         }

         statement = GL.replace(statement, String.format("{%d}", i), rplWithStr);
      }
   }

   private void setParameters(Object... argList) throws SQLException {
      StatementHelper.setParameters(ps, argList);
   }

   /**
    * Requires that ps was already prepared, either by the constructor or by getAsPrepStmt().
    */
   public PreparedStatement resetParameter(Object... argList) throws SQLException {
      setParameters(argList);

      return ps;
   }

   public String getAsString() {
      return statement;
   }

   public PreparedStatement getAsPrepStmt() {
      try {
         prepareStatement();
      } catch (Exception e) {
         Util.logException(logger, e);
         if (ps != null) {
            logger.debug(ps);
         }
      }
      return ps;
   }
}
