package inform.general;

import inform.database.access.DB2Connector;
import inform.database.access.DB2ImportDDL;
import inform.database.model.PProtocolWrapper;
import inform.upgrade.Upgrade;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Determines the installation status of the INFORM/DB installation.
 * 
 * Allows to check whether the INFORM/DB software has already been
 * installed or if it's new.
 *
 */
public class InstallationStatus {
	
	/**
	 * Internal status enums.
	 */
	public enum InstStatus {
		/** nothing was found on this system */
		NOTHING, 
		/** at least one instance defined */
		INSTANCE_DEFINED, 
		/** properties file corresponding to the installation status exists and */
		/** all the required parameters are defined */
		PROPERTIES_COMPLETE, 
		/** at least a successful DB2 connection could be established once */
		DATABASE_CONNECTED, 
		/** we found a table called DSC_LOGGING, might be our own */
		READY_FOR_LOGGING, 
		/** all objects (tablespaces, tables, stored procedures, triggers) have been created */
		ALL_OBJECTS_CREATED 
	}
	
	private static final Logger logger = LogManager.getLogger(InstallationStatus.class);
	/** internal instance, since we are a singleton */
	private static InstallationStatus installationStatus = null;
	/** pointer to the result set */
	private Set<InstStatus> set = null;
	
	// number of progress ticks of the status check
	private static final int MAX_STATUS_STEPS = 5;

	/**
	 * Constructor.
	 */
	private InstallationStatus() {
		// check, if this is a new instance!
		if (installationStatus != null) {
			return;
		}
		set = new HashSet<InstStatus>();
		set.add(InstStatus.NOTHING);

		ProgressInfo pi = new ProgressInfo("Checking installation status", MAX_STATUS_STEPS);
		try {
			if (!isPropertiesDefined(pi)) return;
			if (!isDatabaseConnected(pi)) return;
			checkLogging(pi);
			checkForUpgrade(pi); 
		} catch (SystemExitNotification n) {
			throw n;
		} catch (Exception e) {
			logger.debug("InstallationStatus", e);
		} finally {
			pi.clear();
		}
	}
	
	/**
	 * Progress steps 1 and 2.
	 * @return bool
	 */
	private boolean isPropertiesDefined(ProgressInfo pi) {
		// check that a properties file is defined
		if (StandardVariables.getPropertiesFile() != null) {
			set.add(InstStatus.INSTANCE_DEFINED);
			pi.tick();
			if (GL.fileExists(StandardVariables.getPropertiesFile()) && 
				GetProperties.exists("DB2Username", "DB2Host", "IDADMDB", "System", "DB2Port", "DB2Location", "DB2Password")) {
				set.add(InstStatus.PROPERTIES_COMPLETE);
				pi.tick();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Progress step 3.
	 * @return bool
	 */
	private boolean isDatabaseConnected(ProgressInfo pi) {
		// check, if database is accessible 
		if (DB2Connector.isConnected()) {
			set.add(InstStatus.DATABASE_CONNECTED);
			pi.tick();
			return true;
		}
		return false;
	}
	
	/**
	 * Progress step 5.
	 */
	private void checkForUpgrade(ProgressInfo pi) {
		DB2ImportDDL importDdl = DB2Connector.getStandardImports(false);
		List<String> msgList = importDdl.checkForMissingObjects(false);
		pi.messageAfterClear(msgList);

		Upgrade upgrade = new Upgrade();
		boolean upgradeAvail = upgrade.isUpgradeRequired();
		if (upgradeAvail) {
			pi.messageAfterClear("The database schema must be upgraded.");
		}

		boolean success = (msgList.isEmpty() && !upgradeAvail);
		if (success) {
			set.add(InstStatus.ALL_OBJECTS_CREATED);
		}
		pi.tick();
	}
	
	/**
	 * Progress step 4.
	 */
	private void checkLogging(ProgressInfo pi) {
		// could be (but should not, in normal circumstances) issues with the database
		// check for DSC_LOGGING being present indicates ready for logging
		if (DB2Connector.tableExists(StandardVariables.getSchema(), "DSC_LOGGING")) {
			try {
				Integer currId = PProtocolWrapper.getInstance().getIdForToday();
				pi.tick();
				if (currId != null) {
					set.add(InstStatus.READY_FOR_LOGGING);
				}
			} catch (Exception e) {
				Util.logException(logger, e);
			}
		}
	}
	
	/**
	 * Static getter. 
	 * @return Set of InstStatus values
	 */
	public static synchronized Set<InstStatus> getResults() {
		if (installationStatus == null) {
			installationStatus = new InstallationStatus();
		}
		return installationStatus.set;
	}
	
	/**
	 * Calculates the InstallationStatus, if it has not yet
	 *   been calculated and checks bit status against set.
	 * @param st status
	 * @return bool
	 */
	public static synchronized boolean containsStatus(InstStatus st) {
		if (installationStatus == null) {
			installationStatus = new InstallationStatus();
		}
		return getResults().contains(st);
	}
	
	/**
	 * Checks, whether the status has been calculated.
	 * @return bool
	 */
	public static boolean isStatusCalculated() {
		return (installationStatus != null);
	}

}
