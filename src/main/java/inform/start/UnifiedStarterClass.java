/*
 * Program entry point: verifies the license, derives the default replay mode from the license
 * type, registers a one-shot hook for when the properties are initialized, and then lets CLIParser
 * dispatch the arguments onto a new ParameterSwitch. Any SystemExitNotification that reaches main
 * becomes System.exit with its return code; otherwise the run ends through Exit.normal. Static
 * state is shared: ParameterSwitch reads licv back through getLicv, and concurrentRunAllowed
 * decides what this process answers when a second instance asks whether it may start.
 */
package inform.start;

import inform.general.Exit;
import inform.general.GetProperties;
import inform.general.IsAliveCheck;
import inform.general.LicenseVerification;
import inform.general.PropertiesInitializedListener;
import inform.general.StandardVariables;
import inform.general.StandardVariables.ReplayModus;
import inform.general.SystemExitNotification;
import inform.general.Util;
import inform.general.cliparser.CLIParser;
import inform.general.singleinstance.SingleInstanceController;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnifiedStarterClass {
	
	private static final Logger logger = LogManager.getLogger(UnifiedStarterClass.class);
	/**
	 * Answer given to later instances that ask IS_START_ALLOWED; false unless changed through
	 * setConcurrentRunAllowed.
	 */
	private static boolean concurrentRunAllowed = false;
	/**
	 * Null until checkLicense runs at the start of main.
	 */
	private static LicenseVerification licv = null;
	
	private UnifiedStarterClass() { }
	
	public static void setConcurrentRunAllowed(boolean concurrentRunAllowed) {
		UnifiedStarterClass.concurrentRunAllowed = concurrentRunAllowed;
	}
	
    public static LicenseVerification getLicv() {
		return licv;
	}
	
	public static void main(String[] args) {
    	try {
			checkLicense();
			// Registered before the arguments are parsed, so it is in place whenever the
			// properties are initialized during the run.
			setupPropertiesInitializedListener();
			startProcessing(args);
			Exit.normal();
    	} catch (SystemExitNotification se) {
			exit(se);
		}
    }

    private static void exit(SystemExitNotification se) {
			// Only positive codes are logged as warnings; zero and negative codes exit quietly.
			if (se.getReturnCode() > 0) {
				logger.warn("Received exit notification with return code {}.", se.getReturnCode());
			}	
			System.exit(se.getReturnCode());
    }

    // ----------------------------------------------------------------------------------------------
    
    
    private static void startProcessing(String[] args) {
    	try {
			new CLIParser(new ParameterSwitch(), args);
		} catch (SystemExitNotification n) {
			throw n;
		} catch (Exception e) {
			// Exceptions other than exit requests are logged and swallowed, so main still ends
			// with Exit.normal.
			if (e.getMessage() != null) {
				logger.info(e.getMessage());
			}
			Util.logException(logger, e);
		}    	
    }

    // ----------------------------------------------------------------------------------------------
    
    private static void setupPropertiesInitializedListener() {
    	GetProperties
    	 .addPropertiesInitializedListener(new PropertiesInitializedListener() {
    		 			@Override
    		 			public void propertiesInitialized() {
    		 				// If starting alongside another instance is not allowed, the run ends
    		 				// abnormally; otherwise the IsAliveCheck thread starts only when
    		 				// ALIVE_CHECK is exactly "Y".
    		 				if (!runAllowed()) {
    		 	        		Exit.abnormal("Another process seems to be running and a concurrent call is currently not allowed. Exiting here."); 
    		 				}
    		 				if ("Y".equals(GetProperties.get("ALIVE_CHECK"))) {
    		 					Thread act = new IsAliveCheck();
    		 					// its exit request ends the process as one of main's does
    		 					act.setUncaughtExceptionHandler((t, e) -> {
    		 						if (e instanceof SystemExitNotification) {
    		 							exit((SystemExitNotification) e);
    		 						}
    		 					});
    		 					act.start();
    		 				}
    		 				// Removed after the first call, so the start check and the thread
    		 				// start happen at most once per process.
    		 				GetProperties.removePropertiesInitializedListener(this);
    		 			}
    	 	 			});		
    }

    // ----------------------------------------------------------------------------------------------
    
    private static void checkLicense() {
    	licv = new LicenseVerification();
		if (!licv.isValid()) {
			Util.headInform();
			Exit.abnormal("License file (" + licv.getLicenseFilename() + ") either does not exist or is not valid.");
		} else {
			Util.head(licv.getLicenseType());
			logger.info(licv.getGreeting());
			StandardVariables.setLicenseType(licv.getLicenseType());
			// INFO_RM and INFO_SQL licenses get the matching replay mode; every other type, such
			// as CREATOR or INFO_BASE, gets BOTH, which ParameterSwitch lets those two types
			// override with --replay-modus.
			switch (StandardVariables.getLicenseType()) {
			case INFO_RM:
				StandardVariables.setReplayModus(ReplayModus.INFO_RM);
				break;
			case INFO_SQL:
				StandardVariables.setReplayModus(ReplayModus.INFO_SQL);
				break;
			default:
				StandardVariables.setReplayModus(ReplayModus.BOTH);
				break;
			}
		}
    }
    
    // ----------------------------------------------------------------------------------------------

    public static boolean runAllowed() {
    	String trueMsg = "TRUE";
    	String startAllowed = "IS_START_ALLOWED";
    	// The lock file is <working dir>/<system name>.lck, so instances with different system
    	// names do not block each other.
    	String filename = System.getProperty("user.dir") + File.separator + StandardVariables.getSystemName() + ".lck"; 
    	SingleInstanceController sic = new SingleInstanceController(new File(filename), "INFO-RM " + StandardVariables.getSystemName());
    	// Example: a first process registers and answers later IS_START_ALLOWED requests with TRUE
    	// or FALSE from concurrentRunAllowed; a second process for the same system finds it
    	// running, asks, and may start only on an exact TRUE reply. Other messages get NOP, and a
    	// failed registration also forbids the start.
    	if (sic.isOtherInstanceRunning()) {
    		String reply = sic.sendMessageToRunningApplication(startAllowed);
    		return reply.equals(trueMsg);
    	} else {
    		if (sic.registerApplication()) {
    			sic.setApplicationStartedListener((obj) -> {
    					if (obj.equals(startAllowed)) {
    						return concurrentRunAllowed ? trueMsg : "FALSE";
    					} else {
    						return "NOP";
    					}
    				});
    			return true;
    		} else {
    			return false;
    		}
    	}
    }
}
