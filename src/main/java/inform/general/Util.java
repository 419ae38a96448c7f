/*
 * Prints startup banners and logs exceptions for any logger. head shows the INFO-RM banner for the
 * INFO_RM, INFO_BASE and CREATOR license types and the INFOSQL banner for every other value,
 * including null. Both banners log at info with the version from StandardVariables.getVersion,
 * which prints as null when unreadable. logException writes the throwable at a chosen level, then
 * its stack trace at debug.
 */
package inform.general;

import lombok.extern.log4j.Log4j2;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

@Log4j2
public class Util {
  private Util() {}

  public static void head(final LicenseClass.LicenseType licType) {
    if (licType == LicenseClass.LicenseType.INFO_RM
        || licType == LicenseClass.LicenseType.INFO_BASE
        || licType == LicenseClass.LicenseType.CREATOR) {
      headInform();
    } else {
      headInfosql();
    }
  }

  private static final String ALL_RIGHTS_RESERVED = "\nAll rights reserved.\n";

  public static void headInfosql() {
    String str = "    .__        _____                  .__   \n"
        + "    |__| _____/ ____\\____  ___________|  |\n"
        + "    |  |/    \\   __\\/  _ \\/  ___/ ____/  |\n"
        + "    |  |   |  \\  | (  <_> )___ < <_|  |  |__\n"
        + "    |__|___|  /__|  \\____/____  >__   |____/\n"
        + "            \\/                \\/   |__|     \n";
    log.info(
        "{} \nINFOSQL Command Line Management Interface Version {} {}",
        str,
        StandardVariables.getVersion(),
        ALL_RIGHTS_RESERVED);
  }

  public static void headInform() {
    String str =
        "\n  .__        _____                               \n"
            + "  |__| _____/ ____\\____           _______  _____\n"
            + "  |  |/    \\   __\\/  _ \\   ______ \\_  __ \\/     \\\n"
            + "  |  |   |  \\  | (  <_> ) /_____/  |  | \\/  Y Y  \\\n"
            + "  |__|___|  /__|  \\____/           |__|  |__|_|  /\n"
            + "          \\/                                   \\/";
    log.info(
        "{} \nINFO-RM Command Line Management Interface Version {} {}",
        str,
        StandardVariables.getVersion(),
        ALL_RIGHTS_RESERVED);
  }

  /**
   * Defaults the level to WARN.
   */
  public static void logException(final Logger log, final Throwable e) {
    logException(log, e, Level.WARN);
  }

  /**
   * Levels other than INFO, WARN, ERROR and DEBUG, such as TRACE, FATAL or OFF, skip the first
   * message, so only the debug stack trace below remains.
   */
  public static void logException(final Logger log, final Throwable e, final Level level) {
    if (level == Level.INFO) {
      log.info(e);
    } else if (level == Level.WARN) {
      log.warn(e);
    } else if (level == Level.ERROR) {
      log.error(e);
    } else if (level == Level.DEBUG) {
      log.debug(e);
    } else if (level == Level.OFF) {
      // nothing to do
    }
    // Runs for every level, OFF included, so the full stack trace appears whenever debug logging
    // is enabled on that logger.
    log.debug("Stacktrace: ", e);
  }
}
