/*
 * Holds program-wide constants and mutable static settings shared by all code: script and file
 * names, collection property keys, schema names, log rotation limits, license type and replay
 * mode. Each setting is a static field with a Lombok-generated static getter and setter, so
 * whichever code sets it last decides what every reader sees. typeOfSystem has no setter and is
 * assigned only by the listener registered in the static initializer, so it reads null until
 * GetProperties reports its properties initialized.
 */
package inform.general;

import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class StandardVariables {
  public static final String DDL_SCRIPT_DSC = "ddl-dsc.sql";
  public static final String DDL_SCRIPT_PLAN = "ddl-plan.sql";
  public static final String DDL_SCRIPT_INFOHIST = "ddl-infohist.sql";
  public static final String SAMPLE_INI_FILE = "info-rm.ini";
  public static final String SYSTEM_PLATFORM = System.getProperty("os.name");
  public static final boolean IS_ZOS = GL.iszOS();
  public static final int MAXIMAL_ANALYZE_DAYS = 28;
  public static final String INFORM_LOG_PREFIX = "InfoRM";
  public static final String SNAPSHOT_INTERVAL = "SnapshotInterval";
  public static final String DYNAMIC_RESCHEDULE = "DYNAMIC_RESCHEDULE";
  public static final String END_COLLECT_TIME = "EndCollectTime";
  public static final String START_COLLECT_TIME = "StartCollectTime";
  public static final String SCHEMA_VERSION = "1.2.2";
  public static final String DUMP_FILENAME = "dump.zip";
  @Getter @Setter private static String schema = null;
  @Getter @Setter private static String infohistSchema = null;
  @Getter @Setter private static String sysibmSchema = null;
  @Getter @Setter private static Integer analyzeDay = 5;
  /**
   * Primitive int, so it reads 0 until a setter call assigns it.
   */
  @Getter @Setter private static int dbSchemaVersion;
  @Getter @Setter private static String systemName = null;
  @Getter @Setter private static String propertiesFile = null;
  @Getter @Setter private static String errorLogFile = "InfoRM.log";
  @Getter @Setter private static int logRotateDailyAfterDays = 14;
  @Getter @Setter private static int logRotateWeeklyAfterWeeks = 6;
  @Getter @Setter private static int logRotateDeleteAfterMonths = 6;
  @Getter @Setter private static LicenseClass.LicenseType licenseType = null;
  @Getter @Setter private static ReplayModus replayModus;
  /**
   * Stays null until the properties listener below has run; with no setter, that listener is its
   * only writer.
   */
  @Getter private static TypeOfSystem typeOfSystem = null;

  static {
    // Only the exact, case-sensitive value "PRODUCTION" for key "System" gives PRODUCTION; any
    // other value, including null for a missing key, gives TEST.
    GetProperties.addPropertiesInitializedListener(
        () ->
            typeOfSystem =
                "PRODUCTION".equals(GetProperties.get("System", false))
                    ? TypeOfSystem.PRODUCTION
                    : TypeOfSystem.TEST);
  }

  public static enum ReplayModus {
    INFO_SQL,
    INFO_RM,
    BOTH
  }

  public static enum TypeOfSystem {
    PRODUCTION,
    TEST;
    @Override
    public String toString() {
      if (this == PRODUCTION) {
        return "PRODUCTION ENVIRONMENT";
      } else {
        return "TEST ENVIRONMENT";
      }
    }
  }

  /**
   * Reads the "build" entry from the classpath resource on every call; if the resource is missing
   * (a null stream makes load throw) or unreadable, the failure is only logged at debug and null
   * is returned.
   */
  public static String getVersion() {
    Properties p = new Properties();
    try (java.io.InputStream in = StandardVariables.class.getResourceAsStream("/rm-version.properties")) {
      p.load(in);
    } catch (Exception e) {
      log.debug("Could not read version", e);
    }
    return p.getProperty("build");
  }
}
