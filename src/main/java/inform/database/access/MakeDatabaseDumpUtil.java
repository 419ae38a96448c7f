/*
 * Collects table names and files into a DB2DatabaseDump and runs it. The list comes either from
 * the catalog and properties or from an explicit comma-separated list. The no-argument
 * makeDatabaseDump() starts from the standard set, then applies DumpAddTables, DumpRemoveTables
 * and DumpFollowingTables in that order.
 */
package inform.database.access;

import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MakeDatabaseDumpUtil {
   private static final Logger logger = LogManager.getLogger(MakeDatabaseDumpUtil.class);
   
   private static enum DumpAction {
      ADD,
      REMOVE
   }
   
   public static void makeDatabaseDump() {
      logger.info("Dumping tables/files to zip file.");
      
      DB2DatabaseDump d = new DB2DatabaseDump();
      getAllStandardTables(d);

      if(GetProperties.exists("DumpAddTables")) {
         tokenize("DumpAddTables", DumpAction.ADD, d);
      }
      
      if(GetProperties.exists("DumpRemoveTables")) {
         tokenize("DumpRemoveTables", DumpAction.REMOVE, d);
      }
      
      // This step is applied last, after clear(), so when the property is set its list replaces
      // the selection built by the steps above.
      if(GetProperties.exists("DumpFollowingTables")) {
         d.clear();
         tokenize("DumpFollowingTables", DumpAction.ADD, d);
      }
      
      d.execute();
      
      logger.info("Dump finished");
   }
   
   public static void makeDatabaseDump(String tableArgs) {
      logger.info("Dumping tables/files to zip file.");
      
      DB2DatabaseDump d = new DB2DatabaseDump();

      // The list is split on commas only, with no trimming: "A, B" yields "A" and " B".
      String[] singleParameters = tableArgs.split(",");
      for(String table : singleParameters) {
         d.addTable(table, "", true);
      }
      d.execute();
      
      logger.info("Dump finished");
   }
   
   /**
    * Reads a comma-separated property and adds or removes each name, according to da.
    */
   private static void tokenize(String property, DumpAction da, DB2DatabaseDump d) {
      String parameter = GetProperties.get(property);
      String[] singleParameters = parameter.split(",");
      for(String table : singleParameters) {
         if(da.equals(DumpAction.ADD)) {
            d.addTable(table, "", true);
         } else if(da.equals(DumpAction.REMOVE))
            d.removeTable(table);
      }
   }
   
   private static void getAllStandardTables(DB2DatabaseDump d) {
      // Single quotes in the schema name are doubled before it goes into the SQL literal. A failed
      // query is only logged, and the file and fixed tables below are still added.
      try(ResSetStmt s = DB2Connector.executeSQLQuery("SELECT DISTINCT NAME FROM SYSIBM.SYSTABLES WHERE CREATOR = '" + StandardVariables.getSchema().replace("'", "''") + "' AND NAME LIKE 'DSC_%' AND TYPE = 'T'")) {
         ResultSet rs = s.getResultSet();
         while(rs.next()) {
            d.addTable(StandardVariables.getSchema() + "." + rs.getString(1));
         }
      } catch(Exception e) {
         Util.logException(logger, e);
      }
      
      d.addFile(StandardVariables.getPropertiesFile());
      
      // The second argument is a predicate that limits INFOHIST to REORG rows from the last 60
      // days.
      d.addTable(StandardVariables.getInfohistSchema() + ".INFOHIST", "idutil = 'REORG' and timest > current timestamp - 60 days");
      
      // Exports from SYSIBM too
      d.addTable(StandardVariables.getSysibmSchema() + ".SYSINDEXES");
      d.addTable(StandardVariables.getSysibmSchema() + ".SYSTABLES");
   }
}
