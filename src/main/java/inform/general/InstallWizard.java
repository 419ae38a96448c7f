package inform.general;

import inform.database.access.DB2Connector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Interactive installer. It asks for connection settings until they are confirmed, rewrites the
 * .ini file, then checks the catalog, INFOMAT and INFO-RM tables and offers to create missing
 * objects and the start script.
 */
public class InstallWizard
{
  /**
   * * Constant
   */
  private static final String SUCCESS = "SUCCESS";
  /**
   * logger for this class
   */
  private static final Logger logger  = LogManager.getLogger(InstallWizard.class);

  /**
   * Private constructor prevents class instantiation.
   */
  private InstallWizard()
  {
    // empty
  }

  /**
   * Does all necessary checks at installation time.
   */
  public static void check()
  {
    logger.info(
      "\nINFO-RM Installation Wizard Version {} \nAll rights reserved.\n\nThis wizard will guide you through the installation process\nand prompt you for required settings.\nIf you are unsure about a setting, please contact the support.\nNot correctly inputted settings may result in a not fully\nfunctioning state.\n\nQ for quit.\n\nInstallation Wizard Proccess\n-----------------------------",
      StandardVariables.getVersion());
    String locName = null;
    String username = null;
    String password = null;
    String infoSchema = null;
    String instSchema = null;
    String portNo = null;
    String encoding = null;
    String corr = "N";
    String ipAddr = null;
    int port = 0;
    // preset with user data if the conf file already exists
    if (GL.fileExists(StandardVariables.getPropertiesFile()))
    {
      // A missing key comes back as "" rather than null. IDADMDB and IDADMRM go through the
      // ADMIN_DS_BROWSE lookup, so with PARMLIBDS set they may not be the file values.
      locName = GetProperties.get("DB2Location");
      username = GetProperties.get("DB2Username");
      password = GetProperties.get("DB2Password");
      infoSchema = GetProperties.get("IDADMDB");
      instSchema = GetProperties.get("IDADMRM");
      portNo = GetProperties.get("DB2Port");
      ipAddr = GetProperties.get("DB2Host");
      port = 0;
    }

    // do loop until settings are correct
    while (!"Y".equalsIgnoreCase(corr))
    {
      boolean valid = false;
      ipAddr = GL.readLine("Please enter IP address/hostname of DB2 system: ", ipAddr, "");
      while (!valid)
      {
        try
        {
          portNo = GL.readLine("Please enter port number: ", portNo, "");
          // There is no range check here. An out-of-range number makes the Socket constructor in
          // portConnect throw, and the user is asked again.
          port = Integer.parseInt(portNo);
          valid = true;
        }
        catch (Exception e)
        {
          Util.logException(logger, e);
          logger.info("Port not valid.");
        }
      }
      logger.info("\nTesting configuration ... ");
      // A port that cannot be reached restarts the outer loop from the host prompt, unless the
      // user accepts the unreachable address.
      if (!portConnect(ipAddr, port))
      {
        continue;
      }
      logger.info(SUCCESS);
      locName = GL.readLine("Please enter location name: ", locName, "").toUpperCase();
      username = GL.readLine("Please enter username with SYSADM-rights: ", username, "");
      // With a console the password is not echoed, and the previous value is not offered.
      password = System.console() != null ? new String(System.console().readPassword("\nPlease enter the password: \n")) : GL.readLine("Please enter the password: ", password, "");
      infoSchema = GL.readLine("Please enter the schema where INFOMAT is installed: ", infoSchema, "").toUpperCase();
      // Falls back to the INFOMAT schema only when no file existed. A preset empty string is kept
      // as it is.
      instSchema = GL.readLine("Please enter the installation schema:", instSchema == null ? infoSchema : instSchema, "").toUpperCase();
      logger.info(
        "\nThe dynamic statement cache table must be created in either EBCDIC or UNICODE encoding.\nASCII encoding is not allowed. If your default encoding scheme is ASCII,\nplease choose another encoding scheme for the plan table.");
      encoding = GL.readLine("Please enter the encoding schema (D=Default encoding, U=Uncide, E=EBCDIC):", "U", "DEU");

      logger.info("\nOverview:\n--------------------------");
      logger.info("DB2 IP address/hostname:      {}", ipAddr);
      logger.info("Port number:                  {}", port);
      logger.info("Location name:                {}", locName);
      logger.info("DB2 Username:                 {}", username);
      // replace all non * in the password for logging.
      String maskedPassword = password.replaceAll("[^*]", "*");
      logger.info("Password:                     {}", maskedPassword);
      logger.info("INFOMAT schema:               {}", infoSchema);
      logger.info("Installation schema:          {}", instSchema);
      // Used for display only. The file receives the entered letter.
      String translatedEncoding = translateEncoding(encoding);
      logger.info("Encoding scheme DSC:          {}", translatedEncoding);

      // Only Y ends the loop. Any other answer asks for all settings again.
      corr = GL.readLine("\nSettings correct? [Y/N]");
    }
    // write to config file
    ConfigFileProperties confProps = new ConfigFileProperties();
    confProps.ipAddr = ipAddr;
    confProps.port = port;
    confProps.ddf = locName;
    confProps.user = username;
    confProps.password = password;
    confProps.infoSchema = infoSchema;
    confProps.instSchema = instSchema;
    confProps.encoding = encoding;
    initialWriteProperties(confProps);
    // check for sysibm.systables
    boolean genSucc = checkForTable("SYSIBM.SYSTABLES");
    if (!genSucc)
    {
      logger.info("Please follow up error messages (error.log) or contact the support.");
      Exit.silent(0);
    }
    // check for infohist
    genSucc = checkForTable(infoSchema + ".INFOHIST");
    // Unlike the catalog check, a missing INFOMAT table only prints a hint, and the wizard goes
    // on.
    if (!genSucc)
    {
      logger.info("\nPlease re-check the IDADMDB setting in {} \n", StandardVariables.getPropertiesFile());
    }
    // check for INFO-RM schema objects
    checkForRmSchemaObjects(instSchema);
    // check for start script
    checkForStartScript();
    logger.info("\nInstallation Wizard finished.");
    // exit the app
    Exit.silent(0);
  }

  private static void checkForStartScript()
  {
    // check for cp_main.sh
    if (!GL.fileExists("cp_main.sh") && GL.iszUXlike())
    {
      String createObj = "";
      while (!"Y".equalsIgnoreCase(createObj) && !"N".equalsIgnoreCase(createObj))
      {
        createObj = GL.readLine("Script file cp_main.sh does not exist. Create it now? [Y/N]");
        if ("Y".equalsIgnoreCase(createObj))
        {
          createCpMain();
        }
      }
    }
  }

  private static void checkForRmSchemaObjects(String instSchema)
  {
    // test for DSC_AGGR_HISTORY
    boolean manInstalled = checkForTableInst(instSchema + ".DSC_AGGR_HISTORY");
    if (!manInstalled)
    {
      String createObj = "";
      while (!"Y".equalsIgnoreCase(createObj) && !"N".equalsIgnoreCase(createObj))
      {
        createObj = GL.readLine("INFO-RM objects have not been installed. Create them now? [Y/N]");
        if ("Y".equalsIgnoreCase(createObj))
        {
          importDdl(instSchema);
        }
      }
    }
  }

  private static void importDdl(String instSchema)
  {
    DB2Connector.importDDLScripts(false, false, false);
    // check again for DSC_AGGR_HISTORY
    checkForTableInst(instSchema + ".DSC_AGGR_HISTORY");
  }

  private static String translateEncoding(String enc)
  {
    if ("U".equalsIgnoreCase(enc))
    {
      return "UNICODE";
    }
    else if ("E".equalsIgnoreCase(enc))
    {
      return "EBCDIC";
    }
    else
    {
      return "DEFAULT";
    }
  }

  /**
   * Creates a shell file for running the automation tool<br/>
   * <br/>
   * The shell file cp_main.sh will be created and made executable to start the automation tool. So the user does not
   * need to care about the java cmd and config file name.
   */
  public static void createCpMain()
  {
    String cpFileName = "cp_main.sh";
    logger.info("Writing file cp_main.sh");
    try (FileOutputStream outFile = new FileOutputStream(cpFileName);
      OutputStreamWriter outStream = new OutputStreamWriter(outFile, Charset.defaultCharset());
      PrintWriter out = new PrintWriter(outStream))
    {
      out.println("#!/bin/sh");
      // The working directory at generation time is written as a fixed path, so the script can be
      // run from anywhere but must be regenerated if the installation moves. $* passes the script
      // arguments on.
      out.println("cd " + System.getProperty("user.dir"));
      out.println(String.format("java -Dssid=%s -jar %s -i %s $*", StandardVariables.getSystemName(), getJarFileName(), StandardVariables.getPropertiesFile()));
      out.println("rc=$?");
      out.println("if ( test $rc -ne 0 ) then");
      out.println("echo \"Java program failed. RC =\" $rc");
      out.println("fi ");
      out.println("exit $rc");
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
    }

    File cpMainFile = new File(cpFileName);
    // No message appears if the file was never written, because exists() is checked first.
    if (cpMainFile.exists() && !cpMainFile.setExecutable(true))
    {
      logger.info("Do not forget to change the setting so that the file can be executed.");
    }
  }

  /**
   * Gets the name of the jar file by reflection
   *
   * @return the jar file name, or a default name if not running from a jar file
   */
  private static String getJarFileName()
  {
    String jarSuffix = ".jar!";
    String path = "info-rm.jar";
    try
    {
      path = InstallWizard.class.getResource(InstallWizard.class.getSimpleName() + ".class").getFile();
      if (!path.contains(jarSuffix))
      {
        // Any failure here, including a null resource, is swallowed, and path keeps the value it
        // was last given.
        path = ClassLoader.getSystemClassLoader().getResource(path).getFile();
      }
    }
    catch (Exception e)
    {
      // later on test for correct path name
    }
    // For "file:/opt/x/info-rm.jar!/inform/general/InstallWizard.class" the +4 keeps ".jar"
    // without the "!", giving "file:/opt/x/info-rm.jar". The text after the last '/' then yields
    // "info-rm.jar".
    if (path.contains(jarSuffix))
    {
      // ok, we're using a jar file, cut off the file name
      path = path.substring(0, path.lastIndexOf(jarSuffix) + 4);
      // remove possible path information
      path = path.substring(path.lastIndexOf('/') + 1);
    }
    else
    {
      // Something went wrong, return default file name
      logger.info("App is not running from a jar file, using default jar filename in start script.");
      path = "info-rm.jar";
    }
    return path;
  }

  /**
   * Checks whether the requested table with one row exists.
   *
   * @param table
   *          the table name containing the schema.
   * @return true, if table exists
   */
  private static boolean checkForTable(String table)
  {
    // SELECT 1 returns no row for an empty table. executeScalar then gives null, so an empty but
    // existing table is reported missing, just like an SQL error.
    Integer cnt = (Integer) executeScalar("SELECT 1 FROM " + table + " WITH UR");
    if (cnt == null)
    {
      logger.info("Table {} does not exist", table);
      return false;
    }
    else if (cnt >= 1)
    {
      logger.info(SUCCESS);
      return true;
    }
    return false;
  }

  /**
   * Checks whether the requested table exists.
   *
   * @param table
   *          the table name containing the schema.
   * @return true, if table exists
   */
  private static boolean checkForTableInst(String table)
  {
    // count(*) always returns one row, so null means the query failed, for example because the
    // table is absent. An empty table counts as installed.
    Integer cnt = (Integer) executeScalar("SELECT count(*) FROM " + table + " WITH UR");
    if (cnt == null)
    {
      logger.info("Table {} does not exist", table);
      return false;
    }
    logger.info(SUCCESS);
    return true;

  }

  /**
   * Writes the properties to disk during installation.
   *
   * @param confProps
   *          the settings to write: host, port, location name, user, password, INFOMAT schema, INFO-RM installation
   *          prefix and encoding scheme (U = Unicode, E = EBCDIC, D or other = no designator)
   */
  private static void initialWriteProperties(ConfigFileProperties confProps)
  {
    // Truncates and rewrites the whole .ini file, so any key not written below is lost.
    try (FileOutputStream outFile = new FileOutputStream(StandardVariables.getPropertiesFile());
      OutputStreamWriter outStream = new OutputStreamWriter(outFile, Charset.defaultCharset());
      PrintWriter out = new PrintWriter(outStream))
    {
      // regular: open file: write
      out.println("System=PRODUCTION");
      out.println("DB2Host=" + confProps.ipAddr);
      out.println("DB2Port=" + confProps.port);
      out.println("DB2Location=" + confProps.ddf);
      out.println("DB2Username=" + confProps.user);
      out.println("DB2Password=" + confProps.password);
      out.println("IDADMRM=" + confProps.instSchema);
      out.println("IDADMDB=" + confProps.infoSchema);
      // Stored as the entered letter in upper case; null becomes D.
      out.println("ENCODING_PLAN=" + (confProps.encoding == null ? "D" : confProps.encoding.toUpperCase()));
      out.println("USE_JDBC_TYPE4=" + 1);
      // The dots are removed, so "1.2.2" is written as 122.
      out.println(String.format("DB_SCHEMA_VERSION=%s", GL.replace(StandardVariables.SCHEMA_VERSION, ".", "")));
      // additional settings for mode mapping
      if (StandardVariables.getReplayModus() == StandardVariables.ReplayModus.INFO_SQL)
      {
        out.println("AggrPoints=4:00,8:00,12:00,16:00,20:00,23:00");
      }
      // The flush must come before refreshProperties. The writer is still open and the refresh
      // reads the same file, so unflushed lines would be missing from the reloaded properties.
      out.flush();
      // re-create the properties
      GetProperties.refreshProperties();
      // the next statement connects with the new settings
      DB2Connector.free(DB2Connector.FreeOptions.NOP);
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
    }
  }

  /**
   * Tests whether the specified port can be reached on the specified host.
   *
   * @param host
   *          the IP of the host
   * @param port
   *          the port number of the port to test.
   * @return true, if port can be reached on the specified host, otherwise false and the prompt to enter again
   */
  private static boolean portConnect(String host, int port)
  {
    try
    {
      Socket echoSocket = new Socket(host, port);
      echoSocket.close();
      return true;
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
      logger.info("Cannot reach port {} on host {}.\n\nAre you sure to take these settings? [Y/N]", port, host);
      // Only Y accepts an unreachable host; any other answer returns false.
      String fail = GL.readLine(false);
      return "Y".equalsIgnoreCase(fail);
    }
  }

  /**
   * Executes a sql statement and returns the first column of the first row. Can be used for building up scalar
   * subselects.
   *
   * @param sqlStatement
   * @return
   */
  private static Object executeScalar(String sqlStatement)
  {
    String preProcessedSqlStatement = GL.preProcessSqlStatement(sqlStatement);
    try
    {
      try (Statement stmt = DB2Connector.createStatement(); ResultSet rs = stmt.executeQuery(preProcessedSqlStatement))
      {
        if (rs.next())
        {
          // Only the first column of the first row is returned. null is returned both when there
          // is no row and on any exception.
          return rs.getObject(1);
        }
      }
    }
    catch (Exception e)
    {
      Util.logException(logger, e);
    }
    return null;
  }

  /**
   * Container class for all settings that are saved to the config file
   */
  private static class ConfigFileProperties
  {
    String ipAddr;
    int    port;
    String ddf;
    String user;
    String password;
    String infoSchema;
    String instSchema;
    String encoding;
  }
}
