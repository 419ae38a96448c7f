/*
 * Writes a diagnostic report about the environment and the stored analysis data to the log.
 * environmentCheck stores its update flag in a static field, then logs system, driver, protocol
 * and table-size facts. It goes on to the error-log tail, a check for missing database objects,
 * dumps of recent history and logging rows, and decision statistics, and it ends with the loaded
 * properties. Every method shares one date formatter and the PProtocolWrapper singleton.
 * printDecisionStatistics reads the flag, so it depends on environmentCheck having run first.
 */
package inform.general;

import inform.analysis.AnalyzeRun;
import inform.database.access.DB2Connector;
import inform.database.access.DB2ImportDDL;
import inform.database.access.ResSetStmt;
import inform.database.model.DBTSName;
import inform.database.model.DecisionWrapper;
import inform.database.model.InfoHistWrapper;
import inform.database.model.PProtocolWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * This class is responsible for an check if processable and doable
 */
public class CheckProcedure {

  private static final Logger logger = LogManager.getLogger(CheckProcedure.class);
  /**
   * Set only by environmentCheck and read by printDecisionStatistics. It stays false until
   * environmentCheck runs, so calling the public printDecisionStatistics on its own skips the
   * reorgbed update and the index-space inserts.
   */
  private static boolean updateIXOption;

  // utility class
  private CheckProcedure() {}

  
  /**
   * The flag is stored before any query runs, so the nested printDecisionStatistics call sees it.
   * SQLExceptions from the count queries and the dump loops propagate to the caller. Failures in
   * the decision statistics are only logged.
   */
  public static void environmentCheck(boolean updateIXOption) throws SQLException {
    CheckProcedure.updateIXOption = updateIXOption;
    // Number of IDs back from the max ID that are dumped
    int lastDumps = (StandardVariables.getReplayModus() == StandardVariables.ReplayModus.INFO_RM) ? 7 : 14;

    // One singleton serves the protocol lines here and the lower bound of the AGGR_HISTORY dump
    // query.
    PProtocolWrapper pw = PProtocolWrapper.getInstance();

    // Declare date formatter
    final SimpleDateFormat sdf = new SimpleDateFormat();
    // Pattern shared by every dump below; for example a time of 14:30 on the fifth of March prints
    // as "05-Mar 14:30", with the month abbreviation taken from the default locale.
    sdf.applyPattern("dd-MMM HH:mm");

    // The following section runs are preparing values for the logger
    Integer cacheSize = (Integer) DB2Connector.executeScalar("SELECT COUNT(*) FROM "
        + StandardVariables.getSchema() + ".DSN_STATEMENT_CACHE_TABLE");
    // Counting distinct TIMESTAMP values gives the number of separate runs stored, not the number
    // of rows.
    Integer aggrHistoryRuns = (Integer) DB2Connector.executeScalar("SELECT COUNT(DISTINCT(TIMESTAMP)) FROM "
        + StandardVariables.getSchema() + ".DSC_AGGR_HISTORY");
    Integer historyTempRuns = (Integer) DB2Connector.executeScalar("SELECT COUNT(DISTINCT(TS)) FROM "
        + StandardVariables.getSchema() + ".DSC_HISTORY_TEMP");
    Integer viewSize = (Integer) DB2Connector.executeScalar("SELECT COUNT(*) FROM "
        + StandardVariables.getSchema() + ".DSC_V_DSN_STATEMENT_CACHE_TABLE WHERE STAT_EXEC > 0");

    // Status and metadata values are printed here
    logger.info("System: {}", StandardVariables.getTypeOfSystem());
    logger.info("System platform (isUXlike): {} ( {} )", StandardVariables.SYSTEM_PLATFORM, GL.iszUXlike());
    logger.info("DB2 Major Version: {}", DB2Connector.getMajorVersion());
    logger.info("JDBC Driver version: {}", DB2Connector.getDriverVersion());
    logger.info("Current directory: {}", (System.getProperty("user.dir")));
    // The guard avoids building the formatted date string when info logging is off.
    if (logger.isInfoEnabled()) {
      logger.info("Current date/time: {}", sdf.format(new Date()));
    }
    logger.info("Default Charset= {}", Charset.defaultCharset());
    // The boolean result is turned into the text TRUE or FALSE for the log.
    logger.info("IFCID 318 Enabled? {}", ((DB2Connector.isIFCIDEnabled("318")) ? "TRUE" : "FALSE"));
    logger.info("IFCID 400 Enabled? {}", ((DB2Connector.isIFCIDEnabled("400")) ? "TRUE" : "FALSE"));
    logger.info("DynamicStatementCache Size: {}", cacheSize);
    logger.info("View DSC_V_DSN...-size: {}", viewSize);

    // PProtocol information
    logger.info("MinTS PProtocol: {}", pw.getMinTimestamp());
    logger.info("MaxTS PProtocol (ID): {} ({})", pw.getMaxTimestamp(), pw.getMaxID());
    logger.info("ID Today: {}", pw.getIdForToday());

    // Analyze Day Information
    logger.info("Analyze Day: {}", StandardVariables.getAnalyzeDay());
    logger.info("Day MaxTS: {}", pw.getDay(pw.getMaxTimestamp()));
    logger.info("First Sat.: {}", pw.getIdForFirstDay(PProtocolWrapper.Day.SATURDAY));
    // isWeekend is given the maximum protocol ID, while the line above passes the maximum
    // timestamp to getDay.
    logger.info("IsWeekend(MaxTS)? {}", pw.isWeekend(pw.getMaxID()));

    // Table sizes printed
    logger.info("Distinct TS (AGGR_HISTORY): {}", aggrHistoryRuns);
    logger.info("Distinct TS (HIST_TEMP): {}", historyTempRuns);

    // The error-log dump runs before the object check, so the tail of the log appears ahead of any
    // later database output.
    dumpErrorLog(sdf);
    
    logger.info("\nChecking for the existence of all database objects:");
    // Covers the objects of both the DSC and the PLAN DDL scripts; see
    // checkExistenceDatabaseObjects.
    checkExistenceDatabaseObjects();
    
    // more data is requested and dump in a separate data dump section
    try (ResSetStmt aggrHistoryEntries = DB2Connector.executeSQLQuery("with temp1 as (SELECT TIMESTAMP, COUNT(*) as cnt FROM "
        + StandardVariables.getSchema() + ".DSC_AGGR_HISTORY WHERE TIMESTAMP > "
        + (pw.getMaxID() - lastDumps)
        + " GROUP BY TIMESTAMP), temp2 as (select t.timestamp, p.timestamp as p_timestamp, t.cnt from temp1 t, "
        + StandardVariables.getSchema() + ".DSC_PPROTOCOL p where t.timestamp = p.id ) select * from temp2");
        ResSetStmt historyTempEntries = DB2Connector.executeSQLQuery("SELECT TS, COUNT(*) FROM "
        + StandardVariables.getSchema() + ".DSC_HISTORY_TEMP GROUP BY TS ORDER BY TS DESC");
        ResSetStmt parseRatios = DB2Connector.executeSQLQuery("SELECT TIMESTAMP, MESSAGE FROM "
        + StandardVariables.getSchema()
        + ".DSC_LOGGING WHERE LOGLEVEL = 'INFO' AND MESSAGE LIKE 'Success parsed:%' ORDER BY TIMESTAMP DESC")) {
      // analyze ratios are written to the log here
      printLastParseRatios(sdf, parseRatios);

      // Collect dynamic replace detail information
      if ("1".equals(GetProperties.get(StandardVariables.DYNAMIC_RESCHEDULE))) {
        // print out REPLAC messages to look if replace is triggered and what happened
        try (ResSetStmt replacements = DB2Connector.executeSQLQuery("SELECT TIMESTAMP, MESSAGE FROM "
            + StandardVariables.getSchema()
            + ".DSC_LOGGING WHERE LOGLEVEL = 'DEBUG' AND (MESSAGE LIKE 'UC4-Re%' OR MESSAGE LIKE 'Replac%') ORDER BY TIMESTAMP DESC FETCH FIRST 10 ROWS ONLY")) {
          // Reached only when the DYNAMIC_RESCHEDULE property is exactly "1". The query itself
          // caps the rows at ten, newest first.
          logger.info("\nLast Replacement Dates and Ratios:\n----------------------------------");
          while (replacements.getResultSet().next()) {
            if (logger.isInfoEnabled()) {
              logger.info("{}:{}", sdf.format(replacements.getResultSet()
                  .getTimestamp(1)), replacements.getResultSet().getString(2));
            }
          }
        }
      }

      // The query above keeps IDs greater than maxID minus lastDumps and joins each one to its
      // protocol timestamp. For example, with maxID 100 in INFO_RM mode (lastDumps 7) it covers
      // IDs 94 to 100.
      logger.info("\nDSC_AGGR_HISTORY last {} entries dump", lastDumps);
      logger.info("ID\tCOUNT\tTS");
      logger.info("------------------------------------------");

      // Column 1 is the ID, column 3 the count and column 2 the protocol timestamp text.
      // substring(0, 16) keeps the first sixteen characters, cutting off seconds and fractions; a
      // null or shorter value would throw here.
      while (aggrHistoryEntries.getResultSet().next()) {
        if (logger.isInfoEnabled()) {
          logger.info("{} \t {} \t {}", aggrHistoryEntries.getResultSet().getString(1), aggrHistoryEntries.getResultSet().getString(3), aggrHistoryEntries.getResultSet().getString(2).substring(0, 16));
        }
      }

      // historyTempEntries is ordered TS DESC, so the three rows printed are the newest.
      printLastHistoryTempEntries(sdf, historyTempEntries);

      // Runs inside the try, so aggrHistoryEntries, historyTempEntries and parseRatios are still
      // open while the decision statistics are queried.
      printDecisionStatistics();
    }

    // Runs after the try block, once all three result sets have been closed.
    logger.info("\nRead properties from {} : \n---------------------------------",
        StandardVariables.getPropertiesFile());
    logger.info(GetProperties.getDumpString());
    logger.info("---------------------------------");
  }

  /**
   * Loads both DDL scripts and reports true only when checkForMissingObjects returns no error
   * messages.
   */
  private static boolean checkExistenceDatabaseObjects() {
    DB2ImportDDL d = new DB2ImportDDL(false);
    d.addScript(StandardVariables.DDL_SCRIPT_DSC);
    d.addScript(StandardVariables.DDL_SCRIPT_PLAN);
    List<String> errorMsgs = d.checkForMissingObjects(true);
    return errorMsgs.isEmpty();
  }

  /**
   * Rows arrive newest first. Because next() is evaluated before the count test, a sixth row is
   * fetched but never printed. Fewer than five rows simply print all of them.
   */
  private static void printLastParseRatios(SimpleDateFormat sdf, ResSetStmt parseRatios)
      throws SQLException {
    logger.info("\nLast 5 Parse Ratios:\n----------------------------");
    int rowCount = 0;
    while (parseRatios.getResultSet().next() && rowCount < 5) {
      if (logger.isInfoEnabled()) {
        logger.info("{}:{}", sdf.format(parseRatios.getResultSet().getTimestamp(1)), parseRatios.getResultSet()
            .getString(2));
      }
      ++rowCount;
    }
  }

  /**
   * Same pattern as printLastParseRatios, with a limit of three rows. An empty result prints only
   * the header.
   */
  private static void printLastHistoryTempEntries(SimpleDateFormat sdf, ResSetStmt historyTempEntries)
      throws SQLException {
    logger.info("\nDSC_HISTORY_TEMP last 3 entries dump");
    logger.info("TS\t\tCOUNT");
    logger.info("------------------------------------------");

    int rowCount = 0;

    while (historyTempEntries.getResultSet().next() && rowCount < 3) {
      if (logger.isInfoEnabled()) {
        logger.info("{} \t {}", sdf.format(historyTempEntries.getResultSet().getTimestamp(1)), historyTempEntries
            .getResultSet().getString(2));
      }
      ++rowCount;
    }
  }

  /**
   * Logs the size and last-modified time of the error log, or that it is not present. The tail is
   * dumped only for a recently modified file.
   */
  private static void dumpErrorLog(SimpleDateFormat sdf) {
    // Print error.log information (size and timestamp)
    // ErrorLog Size / Last mod. date (1 line)
    File f = new File(StandardVariables.getErrorLogFile());

    if (f.exists()) {
      Date lastMod = new Date(f.lastModified());
      if (logger.isInfoEnabled()) {
        logger.info("{} (Size / Last mod.): {} / {}", StandardVariables
            .getErrorLogFile(), f
            .length(), sdf.format(lastMod));
      }
  
      // The last 40 lines of the error log are dumped only if it was
      // modified within the last 3 days.
  
      DateTime lastModJd = new DateTime(lastMod);
  
      // Last 3 days only
      if (lastModJd.plusDays(3).compareTo(DateTime.now()) >= 0) {
        // Reached when the last-modified time plus three days is not before now. A file changed
        // 2.5 days ago is dumped; one changed 4 days ago is not.
        logger.info("\nError log dump (last 40 lines):\n-------------------------------");
        dumpErrorLogFile();
      }
    }
    else {
       logger.info("{} not present.", StandardVariables.getErrorLogFile());
    }
  }

  /**
   * Off z/OS, the last 40 lines are read through MMapFile. On z/OS, /bin/tail is run on the
   * working directory joined with the configured error-log name, so there that name is treated as
   * relative.
   */
  private static void dumpErrorLogFile() {
    // Write the tail of error.log; on zOS this is done with Unix-tail

    if (!StandardVariables.IS_ZOS) {
      try {
        MMapFile f = new MMapFile(StandardVariables.getErrorLogFile());
        Iterator<String> it = f.tail(40);
        while (it.hasNext()) {
          String line = it.next();
          logger.info(line);
        }
      } catch (IOException e) {
        // The IOException is logged and not rethrown, so the environment check carries on.
        Util.logException(logger, e);
      }
    } else {
      String cmd = "/bin/tail -n 40 " + System.getProperty("user.dir") + "/"
          + StandardVariables.getErrorLogFile();
      GL.executeAndPrintOutput(cmd);
    }
  }
  
  /**
   * Both arguments are LIKE patterns. The count is of distinct DBNAME+TSNAME pairs, so several
   * decision rows for one space count once. A null scalar result becomes 0.
   */
  private static int getCntOnDecision(String reorgbed, String dec) throws SQLException {
    String stmt = "SELECT COUNT(DISTINCT CONCAT(DBNAME,TSNAME)) FROM "
        + StandardVariables.getSchema()
        + ".DSC_DECISION WHERE REORGBED LIKE ? AND DECISION LIKE ?";
    Integer result = null;
    try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
      ps.setString(1, reorgbed);
      ps.setString(2, dec);
      result = (Integer)DB2Connector.executeScalar(ps);
    }
    return ((result != null) ? result.intValue() : 0);
  }
  
  private static void printDecisionOnRB(String rb, Timestamp ts)
      throws SQLException {
    if (rb != null) {
      Integer valY = getCntOnDecision(rb + "%", "Y");
      Integer valN = getCntOnDecision(rb + "%", "N");
      Integer valI = InfoHistWrapper.getInstance().getCntReorgBed(ts, rb);
      Integer valU = valI - valY - valN;
      Integer valA = valY + getCntOnDecision(rb + "%", "U") + valN;
      Double save = (double) valN / (valY + valN + valU) * 100;
      Double saveM = (double) (valN + valU) / (valY + valN + valU) * 100;
      // The empty string becomes the pattern "%", which matches every reorgbed, so that line is
      // the overall summary labelled ALL.
      String rbPrint = "".equals(rb) ? "ALL" : rb;
      // One decimal place; 33.333 prints as "33.3".
      DecimalFormat df = new DecimalFormat("#0.0");
      if (logger.isInfoEnabled()) {
        logger.info("{} {} {} {} {} {} {} {}", GL.padRight(rbPrint.trim(), 10), GL.padRight(valY
            .toString(), 6), GL.padRight(valN.toString(), 6), GL.padRight(valU
                .toString(), 6), GL.padRight(valA.toString(), 6), GL
                    .padRight(df.format(save).toString(), 6), GL.padRight(df.format(saveM)
                        .toString(), 10), GL.padRight(valI.toString(), 9));
      }
    }
  }
  
  /**
   * Finds the table space whose table owns the given index, matching the index-space name and
   * database. The returned DBTSName reuses the input database name. It gives null when the query
   * fails or finds no row.
   */
  private static DBTSName getTablespaceName(DBTSName indexspace) {
    String tsname = null;
    String stmt = 
        "with temp1 as (select st.tsname, si.tbname, si.TBCREATOR, indexspace, si.dbname as dbname, st.dbname as dbname2 from "
        + StandardVariables.getSysibmSchema() + ".SYSTABLES st, "
        + StandardVariables.getSysibmSchema() + ".SYSINDEXES si where st.name = si.tbname and st.creator = si.TBCREATOR)\n"
        + "select tsname from temp1 where indexspace = ? and dbname = ?";
    try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
      ps.setString(1, indexspace.getTSName());
      ps.setString(2, indexspace.getDBName());
      tsname = (String)DB2Connector.executeScalar(ps);
    } catch (SQLException e) {
      Util.logException(logger, e);
      return null;
    }
    
    if (tsname == null) {
      return null;
    }
    else {
      return new DBTSName(indexspace.getDBName(), tsname);
    }
  }

  /**
   * Copies the table space's current (LAST_SET 'Y') decision rows as new rows under the
   * index-space name and the given reorgbed, each marked LAST_SET 'Y'. SQL errors are logged, not
   * thrown.
   */
  private static void insertIXSpaceSet(DBTSName ixspace, DBTSName tspace, String reorgbed) {
    String decideNo = 
        "insert into " + StandardVariables.getSchema() + ".DSC_DECISION select dbname, "
        + "cast(? as char(24)), intervall_from, intervall_to, cast(? as char(20)), cost_change, "
        + "factor_change, abs_decision, 'N', 'Y' from " + StandardVariables.getSchema() 
        + ".DSC_DECISION where last_set = 'Y' and dbname = ? and tsname = ?";

    String copyDecision = 
        "insert into " + StandardVariables.getSchema() + ".DSC_DECISION select dbname, "
        + "cast(? as char(24)), intervall_from, intervall_to, cast(? as char(20)), cost_change, "
        + "factor_change, abs_decision, decision, 'Y' from " + StandardVariables.getSchema() 
        + ".DSC_DECISION where last_set = 'Y' and dbname = ? and tsname = ?";

    boolean decision = DecisionWrapper.getLastDecision(tspace);
    
    // When the table space's last decision is true, the copies are forced to decision 'N'.
    // Otherwise the stored decision is copied unchanged.
    String query = (decision) ? decideNo : copyDecision;
    
    try (PreparedStatement ps = DB2Connector.prepareStatement(query)) {
      ps.setString(1, ixspace.getTSName());
      ps.setString(2, reorgbed);
      ps.setString(3, tspace.getDBName());
      ps.setString(4, tspace.getTSName());
      ps.execute();
    } catch (SQLException e) {
      Util.logException(logger, e);
    }
  }
  
  private static void insertIndexspacesToDecisionTable(String reorgbed) {
    // The reorgbed value is built straight into the SQL text. Any current decision row with this
    // reorgbed makes the method do nothing.
    String stmt1 = "SELECT 1 FROM " + StandardVariables.getSchema() + ".DSC_DECISION WHERE REORGBED = '" + reorgbed + "' AND LAST_SET = 'Y' FETCH FIRST ROW ONLY";
    // Check if there is already a decision marked with this reorgbed
    Integer cnt = (Integer)DB2Connector.executeScalar(stmt1);
    
    // A null scalar means no such row exists yet, so the index spaces are inserted once. Later
    // calls find the rows and skip.
    if (cnt == null) {
      // Check if there is information for this reorgbed at history 
      List<DBTSName> list = InfoHistWrapper.getInstance().getInfoHistWithRB(reorgbed);
  
      if (!list.isEmpty()) {
        logger.info("\nNeed to insert index spaces to decision table first. This can take a moment ... ");
        // Each index space from the info history is mapped to its table space. Those that cannot
        // be mapped are left out.
        for (DBTSName temp : list) {
          DBTSName tsname = getTablespaceName(temp);
          // Skip index spaces whose table space could not be determined
          if (tsname != null) {
            insertIXSpaceSet(temp, tsname, reorgbed);
          }
        }
        logger.info("DONE");
      }
    }
  }
  
  /**
   * Order matters. With the flag set, a false result from the reorgbed update ends the method
   * early. Without a last decision run nothing is printed. With the flag set, the RB07 index
   * spaces are inserted before the counts are read, so they are included.
   */
  public static void printDecisionStatistics() {
    if (updateIXOption) {
      if (!AnalyzeRun.updateReorgBedOnDecisionTable()) {
        return;
      }
    }
    
    // Print a small decision statistic
    Integer lastDecRun = DecisionWrapper.getLastDecisionRun();
    if (lastDecRun == null) {
      return;
    }

    if (updateIXOption) {
      insertIndexspacesToDecisionTable("RB07");
    }
    
    PProtocolWrapper pw = PProtocolWrapper.getInstance();
    // The run ID is converted to its protocol timestamp, which printDecisionOnRB passes on to the
    // info-history count.
    Timestamp tsLastRun = pw.getTimestampForId(lastDecRun);
    logger.info("\nLast decision run: {} ({})", tsLastRun, lastDecRun);

    // Print a table head
    if (logger.isInfoEnabled()) {
      logger.info("{} {} {} {} {} {} {} {}", GL.padRight("REORGBED", 10), GL
          .padRight("Y-VAL", 6), GL.padRight("N-VAL", 6), GL.padRight("U-VAL", 6), GL
              .padRight("SUM", 6), GL.padRight("SAVE", 6), GL.padRight("SAVE_MAX", 10), GL
                  .padRight("IH_COMP", 9));
    }
    logger.info(GL.getRep("-", 4 * 16));
    
    // Go through the distinct reorgbed elements
    String stmt = "SELECT DISTINCT REORGBED FROM " + StandardVariables.getSchema() + ".DSC_DECISION WHERE LAST_SET = 'Y' ORDER BY REORGBED";
    // One line per distinct current reorgbed in alphabetical order, then the ALL summary line.
    try (ResSetStmt rs = DB2Connector.executeSQLQuery(stmt)) {
      // Print detail information to log file
      ResultSet rss = rs.getResultSet();
      while (rss.next()) {
        String rb = rss.getString(1);
        printDecisionOnRB(rb, tsLastRun);
      }
      // Print whole summary
      printDecisionOnRB("", tsLastRun);
    } catch (SQLException e) {
      // On an SQL error the method returns before printing the closing separator line.
      Util.logException(logger, e);
      return;
    }

    logger.info(GL.getRep("-", 4 * 16));
  }
}
