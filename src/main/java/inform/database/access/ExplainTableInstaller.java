/*
 * Creates and drops the DSN_STATEMENT_CACHE_TABLE explain table in the configured schema by
 * calling admin_explain_maint. It also manages aliases to that table in the schema named after the
 * DB2 user. install() runs DROP_AND_CREATE and, when the two schemas differ, reuses the same bound
 * call with CREATE_ALIAS. remove() drops the user's aliases first and then the table. Both methods
 * upper-case the names before comparing them, so schemas that differ only in case count as one.
 */
package inform.database.access;

import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExplainTableInstaller {
   private static final Logger logger = LogManager.getLogger(ExplainTableInstaller.class);

   /**
    * The five '?' markers are, in order, the action, the schema, the alias schema, and two output
    * parameters for the return code and the message; the PARAM_POS_ constants below index them.
    */
   private static final String ADMIN_EXPLAIN_MAINT        = "call admin_explain_maint ('RUN',?,NULL,'DSN_STATEMENT_CACHE_TABLE',NULL,?,?,NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, ?, ?)";
   private static final String SELECT_ALIASES             = "SELECT NAME FROM SYSIBM.SYSTABLES WHERE TYPE = 'A' AND OWNER = ? AND TBCREATOR = ?";
   private static final String DROP_ALIAS                 = "DROP ALIAS \"%s\".\"%s\"";
   private static final String SUCCESS                    = "   ... SUCCESS";

   private static final int PARAM_POS_ACTION = 1;
   private static final int PARAM_POS_SCHEMA = 2;
   private static final int PARAM_POS_SCHEMA_ALIAS = 3;
   private static final int PARAM_POS_RC = 4;
   private static final int PARAM_POS_MESSAGE = 5;

   private ExplainTableInstaller() { }

   /**
    * Returns true only if the create step, and the alias step where it is needed, both report
    * return code 0; a nonzero code or any SQLException yields false.
    */
   public static boolean install() {
      try (CallableStatement stmt = DB2Connector.prepareCall(ADMIN_EXPLAIN_MAINT)) {
         String userSchema = GetProperties.get("DB2Username").toUpperCase();
         String targetSchema = StandardVariables.getSchema().toUpperCase();

         logger.info("Creating required explain tables in schema \" {} \"", targetSchema);

         stmt.setString(PARAM_POS_ACTION, "DROP_AND_CREATE");
         stmt.setString(PARAM_POS_SCHEMA, targetSchema);
         stmt.setString(PARAM_POS_SCHEMA_ALIAS, userSchema);
         stmt.registerOutParameter(PARAM_POS_RC, Types.INTEGER);
         stmt.registerOutParameter(PARAM_POS_MESSAGE, Types.VARCHAR);

         stmt.execute();

         if (stmt.getInt(PARAM_POS_RC) != 0) {
            logger.info("Cannot create DSN_STATEMENT_CACHE_TABLE in schema  {} : {} ", targetSchema, stmt.getString(PARAM_POS_MESSAGE));

            return false;
         }

         logger.info(SUCCESS);

         if (!userSchema.equals(targetSchema)) {
            logger.info("Creating required explain table aliases in schema \" {} \"", userSchema);

            // Only the action is rebound here. The schema, alias schema and output registrations
            // from the first execute are kept, so the second call targets the same pair of
            // schemas.
            stmt.setString(PARAM_POS_ACTION, "CREATE_ALIAS");
            stmt.execute();

            if (stmt.getInt(PARAM_POS_RC) != 0) {
               logger.info("Cannot create alias for {}.DSN_STATEMENT_CACHE_TABLE in schema  {} : {}",
                  targetSchema, userSchema, stmt.getString(PARAM_POS_MESSAGE));

               return false;
            }

            logger.info(SUCCESS);
         }

         return true;
      } catch (SQLException e) {
         Util.logException(logger, e);
      }

      return false;
   }

   /**
    * Aliases are removed before the tables, and only when the user schema differs from the target,
    * which is the same case in which install() creates them.
    */
   public static void remove() {
      String userSchema = GetProperties.get("DB2Username").toUpperCase();
      String targetSchema = StandardVariables.getSchema().toUpperCase();

      if (!userSchema.equals(targetSchema)) {
         removeAliases(userSchema, targetSchema);
      }

      removeExplainTables(userSchema, targetSchema);
   }

   /**
    * A failure here is only logged, since remove() has no result through which to report it.
    */
   private static void removeExplainTables(String userSchema, String targetSchema) {
      logger.info("DROP EXPLAIN TABLES IN SCHEMA \" {} \"", targetSchema);
      try (CallableStatement stmt = DB2Connector.prepareCall(ADMIN_EXPLAIN_MAINT)) {

         stmt.setString(PARAM_POS_ACTION, "DROP");
         stmt.setString(PARAM_POS_SCHEMA, targetSchema);
         stmt.setString(PARAM_POS_SCHEMA_ALIAS, userSchema);
         stmt.registerOutParameter(PARAM_POS_RC, Types.INTEGER);
         stmt.registerOutParameter(PARAM_POS_MESSAGE, Types.VARCHAR);

         stmt.execute();

         if (stmt.getInt(PARAM_POS_RC) != 0) {
            logger.info("Cannot drop DSN_STATEMENT_CACHE_TABLE in schema  {} : {}", targetSchema, stmt.getString(PARAM_POS_MESSAGE));
         } else {
            logger.info(SUCCESS);
         }

      } catch (SQLException e) {
         Util.logException(logger, e);
      }
   }

   /**
    * Looks up in SYSIBM.SYSTABLES every alias owned by userSchema whose base creator is
    * targetSchema, and drops each one.
    */
   public static void removeAliases(String userSchema, String targetSchema) {
      try (PreparedStatement stmt = DB2Connector.prepareStatement(SELECT_ALIASES)) {
         stmt.setString(1, userSchema);
         stmt.setString(2, targetSchema);

         // All names are collected and the result set is closed before any DROP runs, so the query
         // cursor is no longer open while the drops execute.
         List<String> aliases = new ArrayList<>();

         try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
               aliases.add(rs.getString(1));
            }
         }

         if (!aliases.isEmpty()) {
            try (Statement dropStmt = DB2Connector.createStatement()) {
               for (String alias : aliases) {
                  // Both names go into delimited identifiers, so any double quote inside a name is
                  // doubled: a name A"B becomes "A""B".
                  String sql = String.format(DROP_ALIAS, userSchema.replace("\"", "\"\""), alias.replace("\"", "\"\""));
                  logger.info(sql);
                  // Each drop has its own catch, so a failing alias is logged and the loop goes on
                  // to the remaining ones.
                  try {
                     dropStmt.executeUpdate(sql);
                     logger.info(SUCCESS);
                  } catch (SQLException e) {
                     Util.logException(logger, e);
                  }
               }
            }
         }
      } catch (SQLException e) {
         Util.logException(logger, e);
      }
   }
}
