/*
 * Maps each command-line switch of the tool onto a field or method: every option member carries an
 * @OptionAnnotation with its switch text and a sorting number, and UnifiedStarterClass hands a new
 * instance to CLIParser together with the program arguments. The four fields are plain flags that
 * the action methods read later: --with-drop-option and --without-plan shape ddlImport,
 * --update-ix shapes checkOption, and --replay-modus is applied by speedAggregate. The action
 * methods mostly delegate to collector, database, analysis and install classes, and several end
 * the run through Exit with an explicit return code. Wherever exceptions are caught,
 * SystemExitNotification is rethrown so an exit request still reaches main.
 */
package inform.start;

import inform.analysis.AnalyzeRun;
import inform.analysis.TrendInfoSQL;
import inform.collector.SpeedCollect;
import inform.collector.sqlparser.SQLParser;
import inform.database.access.DB2Connector;
import inform.database.access.DB2Connector.ExitBehavior;
import inform.database.access.DB2DatabaseDump;
import inform.database.access.DB2ImportDDL;
import inform.database.access.MakeDatabaseDumpUtil;
import inform.database.access.StatementHelper;
import inform.database.access.TestJdbcConnectivity;
import inform.database.model.DecisionWrapper;
import inform.database.model.PProtocolWrapper;
import inform.general.CheckProcedure;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.InstallWizard;
import inform.general.InstallationStatus.InstStatus;
import inform.general.LicenseClass;
import inform.general.LicenseClass.LicenseType;
import inform.general.LicenseVerification;
import inform.general.StandardVariables;
import inform.general.StandardVariables.ReplayModus;
import inform.general.SystemExitNotification;
import inform.general.Util;
import inform.general.cliparser.CLIParser;
import inform.general.cliparser.IParameterSwitch;
import inform.general.cliparser.OptionAnnotation;
import inform.luw.LUWCollect;
import inform.upgrade.Upgrade;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParameterSwitch implements IParameterSwitch {
	
	private static final Logger logger = LogManager.getLogger(ParameterSwitch.class);
	
	/**
	 * Read by ddlImport together with withoutPlan and passed straight to
	 * DB2Connector.importDDLScripts.
	 */
	@OptionAnnotation(option="--with-drop-option", sorting=1)
	public boolean withDropOption = false;
	@OptionAnnotation(option="--without-plan", sorting=2)
	public boolean withoutPlan = false;
	/**
	 * Raw text of --replay-modus; while it stays null, checkReplayMode leaves untouched the
	 * license-derived replay mode set in UnifiedStarterClass.checkLicense. When it is set, it must
	 * equal a ReplayModus constant name exactly, since Enum.valueOf is case-sensitive.
	 */
	@OptionAnnotation(option="--replay-modus", sorting=3)
	public String replayModus;
	/**
	 * Passed to CheckProcedure.environmentCheck by checkOption.
	 */
	@OptionAnnotation(option="--update-ix", sorting=4)
	public boolean updateIXOption = false;
	
	// -----------------------------------------------------------------------------------------

	@OptionAnnotation (option="--speed-collect",
			   usage="collect data (hourly job)",
			   instStatus=InstStatus.ALL_OBJECTS_CREATED,
			   sorting=5)
	public void speedCollect() {
		// Collection only; aggregation and analysis run under --speed-aggregate, or together with
		// collection under --seq-hack.
		logger.info("Collector Module started");
		SpeedCollect.speedCollect();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--speed-aggregate",
				      usage="aggregate data (daily job)",
					  instStatus=InstStatus.ALL_OBJECTS_CREATED,
					  sorting=6)
	public void speedAggregate() {
		// Runs the daily chain: apply the replay option, stop if JUST_COLLECT exists, replay the
		// collected data, then run the INFO_SQL trend and, on the configured weekday, the
		// analysis.
		logger.info("Daily Aggregation Module started.");
		try {
			// Must come before speedCollectReplay so an overriding replay mode is in effect for
			// the replay; an unknown mode name makes valueOf throw IllegalArgumentException, which
			// the generic catch below reports as an aggregation failure.
			checkReplayMode();
			// Only the presence of the property is checked, not its value.
			if (GetProperties.exists("JUST_COLLECT")) {
	    		Exit.abnormal("Aggregating disabled.");
	    	}
			
			// see if there's any data to aggregate
	    	LocalDate lastProcessedDate = SpeedCollect.speedCollectReplay();
	    	// null means nothing was aggregated
	    	if (lastProcessedDate != null) {
	    		// if really data aggregated successfully, we can proceed with executing business logic
	    		if (StandardVariables.getReplayModus() == ReplayModus.INFO_SQL) {
					// Runs only when the replay mode is INFO_SQL, whether that came from the
					// license or from --replay-modus.
					calculateTrendForInfoSQL(lastProcessedDate);
				}
				// getDayOfWeek().getValue() uses ISO numbering, Monday 1 to Sunday 7: if the last
				// processed date is a Wednesday the value is 3, so analysis runs only when
				// getAnalyzeDay() returns 3. An INFO_SQL license never reaches the analysis here.
				if (lastProcessedDate.getDayOfWeek().getValue() == StandardVariables.getAnalyzeDay() &&
						StandardVariables.getLicenseType() != LicenseClass.LicenseType.INFO_SQL) {
					AnalyzeRun.run(true);
				}
	    	}
		} catch (SystemExitNotification n) {
	    	// Rethrown ahead of the generic catch so an exit request raised inside the chain is
	    	// not reported as a failure and still reaches main.
	    	throw n;
	    } catch (Exception e) {
	    	// Any other exception is logged and turned into an abnormal exit.
	    	Util.logException(logger, e);
	    	Exit.abnormal("Something went wrong in aggregating the data.", e);
	    }
	}
	
	/**
	 * Only CREATOR and INFO_BASE licenses may override the replay mode; any other license stops
	 * the run with code 8 instead of falling back to the default mode.
	 */
	private void checkReplayMode() {
		if (replayModus != null) {
			ReplayModus m = ReplayModus.valueOf(replayModus);
			if (m != null) {
				if (UnifiedStarterClass.getLicv().getLicenseType() != LicenseType.CREATOR && 
					UnifiedStarterClass.getLicv().getLicenseType() != LicenseType.INFO_BASE) {
					logger.info("Ignoring --replay-modus option due to license problems.");
					Exit.silent(8);
				} else {
					StandardVariables.setReplayModus(m);
				}
			}
		}
	}
	
	// -----------------------------------------------------------------------------------------

	@OptionAnnotation(option="-i",
			          exitBehavior=ExitBehavior.CONTINUE_AFTER_CALL,
			          instStatus=InstStatus.NOTHING,
			          required=false,
			          sorting=7)
	public void setInstanceName(String instanceName) {
		// Example: "prod.INI" passes because the suffix test runs on the upper-cased name, while
		// "my-db.ini" and "prod.cfg" are rejected and the run ends with code 0.
		if (!(instanceName.toUpperCase().endsWith(".INI")) || instanceName.contains("-")) {
			if (logger.isInfoEnabled()) {
				logger.info(String.format("Wrong config file for -i parameter.%nFilename should end with .ini and" +
					  				 	  " should not contain \"-\"-signs."));
			}
			Exit.silent(0);
		}
		// The system name set next is what the dbSys property, the error log name
		// "<prefix>-<system>.log" and the lock file name in UnifiedStarterClass.runAllowed are
		// built from.
		StandardVariables.setPropertiesFile(instanceName);
		StandardVariables.setSystemName(GL.subStringByLength(instanceName, 0, 4));
		System.setProperty("dbSys",StandardVariables.getSystemName());
		StandardVariables.setErrorLogFile(String.format("%s-%s.log", StandardVariables.INFORM_LOG_PREFIX,
				  	  										StandardVariables.getSystemName()));
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--luw-collect",
			          instStatus=InstStatus.NOTHING,
			          sorting=8)
	public void collectLUW() { 
		// Refused with code 8 on other platforms before anything is started.
		if (!GL.iszUXlike()) {
			logger.info("This command can only be invoked on Unix/Linux systems.");
			Exit.silent(8);
		}
		LUWCollect.startProcess();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--test",
					  instStatus=InstStatus.ALL_OBJECTS_CREATED,
					  sorting=9)
	public void test() {
		// Ends the run normally without doing anything else.
		Exit.normal();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--ddl-import",
					  usage="create relevant db objects",
					  newParamBlock=true,
					  instStatus=InstStatus.DATABASE_CONNECTED,
					  sorting=10)
	public void ddlImport() {
		logger.info("DDL import tool started.");
		// Both flags are fields of this same instance, so they take effect only when given on the
		// same command line as --ddl-import.
		DB2Connector.importDDLScripts(withDropOption, withoutPlan);
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--dump",
					  usage="create database dump file (all objects)",
					  instStatus=InstStatus.READY_FOR_LOGGING,
					  sorting=11)
	public void dumpOption() {
		MakeDatabaseDumpUtil.makeDatabaseDump();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--dump-tables",
					  usage="dump specific tables",
					  instStatus=InstStatus.READY_FOR_LOGGING,
					  sorting=12)
	public void dumpTableOption(String tables) {
		// The table list is a comma-separated string, as the usage message shows; without it the
		// run ends with code 0 and no dump is made.
		if (tables == null) {
			logger.info("Incorrect parameters: --dump-tables table1[,table2,...]");
			Exit.silent(0);
		}
		MakeDatabaseDumpUtil.makeDatabaseDump(tables);
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--truncate",
					  usage="truncate all tables",
					  instStatus=InstStatus.READY_FOR_LOGGING,
					  sorting=13)
	public void truncateOption() {
		DB2Connector.truncateImportedTables();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--check",
					  usage="check installation status",
					  newParamBlock=true,
					  instStatus=InstStatus.DATABASE_CONNECTED,
					  sorting=14)
	public void checkOption() {
		try {
			// Exceptions other than exit requests are only logged, so a failing check does not by
			// itself end the run abnormally.
			CheckProcedure.environmentCheck(updateIXOption);
		} catch (SystemExitNotification n) {
			throw n;
		} catch (Exception e) {
			Util.logException(logger, e);
		}
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--write-out",
					  usage="write out internal script files",
					  sorting=15)
	public void writeOutOption() {
		// Copies the two DDL scripts and the sample ini file to the file system, then ends with
		// code 0.
		GL.copyInternalFileToFilesystem(StandardVariables.DDL_SCRIPT_DSC);
		GL.copyInternalFileToFilesystem(StandardVariables.DDL_SCRIPT_PLAN);
		GL.copyInternalFileToFilesystem(StandardVariables.SAMPLE_INI_FILE);
		Exit.silent(0);
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--jdbc-test",
					  usage="simple jdbc test",
					  instStatus=InstStatus.PROPERTIES_COMPLETE,
					  sorting=16)
	public void jdbcTestOption() {
		TestJdbcConnectivity.doTest();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--bind-jdbc-packages",
			  	      usage="bind jdbc packages",
			  	      instStatus=InstStatus.PROPERTIES_COMPLETE, 
			  	      sorting=17)
	public void bindJDBCPackagesOption() {
		logger.info("Binding DB2 JDBC-Packages");
		// The bind command is assembled from the connection string and the DB2Username and
		// DB2Password properties; the NULLID collection is fixed.
		String DB2Url = DB2Connector.getConnectionString(4);
		String DB2Username = GetProperties.get("DB2Username");
		String DB2Password = GetProperties.get("DB2Password");
		String cmd = "java com.ibm.db2.jcc.DB2Binder -url " + DB2Url + " -user " + DB2Username 
				      + " -password " + DB2Password + " -collection NULLID";
		// the password must not appear in the log
		String maskedCmd = cmd.replace(" -password " + DB2Password + " -collection", " -password ******** -collection");
		// The masking replace only matches while the password sits between " -password " and "
		// -collection" exactly as cmd is assembled above, so both must change together; the
		// unmasked cmd is the one executed.
		logger.info("Command: {}", maskedCmd);
		GL.executeAndPrintOutput(cmd);
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--install", 
					  usage="install wizard",
					  instStatus=InstStatus.INSTANCE_DEFINED,
					  sorting=18)
	public void installOption() {
		InstallWizard.check();
	}
	
	// -----------------------------------------------------------------------------------------
	
	@OptionAnnotation(option="--seq-hack", 
			  		  instStatus=InstStatus.ALL_OBJECTS_CREATED, 
			  		  sorting=19)
	public void seqHack() {
		// Runs collection and replay back to back; unlike speedAggregate it applies no
		// --replay-modus or JUST_COLLECT check, ignores the returned date and starts neither the
		// trend nor the analysis.
		logger.info("Daily Collector/Aggregation Module started.");
    	SpeedCollect.speedCollect();
    	SpeedCollect.speedCollectReplay();
	}
	
	// -----------------------------------------------------------------------------------------
	
		@OptionAnnotation(option="--analyze", 
			  		  instStatus=InstStatus.READY_FOR_LOGGING, 
			  		  sorting=20)
		public void analyzeOption() {
			// Same as --analyze-hack with any value other than "false".
			AnalyzeRun.run(true);
		}
	
		@OptionAnnotation(option="--analyze-hack",
						  instStatus=InstStatus.READY_FOR_LOGGING, 
						  sorting=21)
	    public void analyzeHackOption(String isOnline) {
			// Only the exact string "false" selects offline analysis; "FALSE", any other text or a
			// missing value (null) all run online.
			AnalyzeRun.run(!("false".equals(isOnline)));
	    }
		
		// -----------------------------------------------------------------------------------------
		
		@OptionAnnotation(option="--upgrade", 
				  		  sorting=22)
		public void upgrade() {
			logger.info("Upgrade Agent started.");
    		Upgrade u = new Upgrade();
    		u.startUpgrade();
		}
		
		// -----------------------------------------------------------------------------------------
		
		@OptionAnnotation(option="--replay-dump", 
				  		  sorting=23)
		public void replayDump(String targetSchema) {
			// Without a target schema the run ends with code 0; the dump is read from the fixed
			// name DUMP_FILENAME.
			if (targetSchema == null) {
				logger.info("Missing parameter [TARGETSCHEMA].");
				Exit.silent(0);
			}
			
			DB2DatabaseDump.replayDump(StandardVariables.DUMP_FILENAME,targetSchema);
		}

		// -----------------------------------------------------------------------------------------
	
		@OptionAnnotation(option="--setp",
						  sorting=24)
	    public void setpOption(String key, String value) { 
			// Both key and value are required; if either is missing, the run ends with code 0 and
			// nothing is written.
			if (key == null || value == null) {
				logger.info("Incorrect parameters: --setp <key> <value>");
				Exit.silent(0);
			}
	      GetProperties.set(key, value);
	      logger.info("Changed {} : {} -> {}", StandardVariables.getPropertiesFile(), key, value);
	    }
	    
	    // -----------------------------------------------------------------------------------------
	    
	    @OptionAnnotation(option="--drop",
	    				  instStatus=InstStatus.READY_FOR_LOGGING,
	    				  sorting=25)
		public void dropOption() {
			DB2Connector.dropImportedObjects();
		}
	    
	    // -----------------------------------------------------------------------------------------
	    
	    @OptionAnnotation(option="--offline-analysis",
	    				  instStatus=InstStatus.READY_FOR_LOGGING,
	    				  sorting=26)
	    public void offlineAnalysisOption() {
	    	// Same analysis run as --analyze, but with the online flag false.
	    	AnalyzeRun.run(false);
	    }

	    // -----------------------------------------------------------------------------------------
	    
	    @OptionAnnotation(option="--create-cp-main",
	    				  sorting=27)
	    public void createCPMAINOption() {
	    	InstallWizard.createCpMain();
	    }
	    
	    // -----------------------------------------------------------------------------------------
	    
	    @OptionAnnotation(option="--generate-hash",
	    				  instStatus=InstStatus.NOTHING,
	    				  sorting=28)
	    public void generateHashOption() {
	    	// Generates the hash codes, then ends the run normally.
	    	DB2ImportDDL.generateHashCodes();
	    	Exit.normal();
	    }
	    
	    // -----------------------------------------------------------------------------------------
	    
	    @OptionAnnotation(option="--create-license",
	    				  instStatus=InstStatus.NOTHING,
	    				  sorting=29)
	    public void licenseTest() {
    		@SuppressWarnings("resource")
			LicenseVerification licv = new LicenseVerification();
	    	try {
				// A fresh LicenseVerification is built here instead of using
				// UnifiedStarterClass.getLicv(); only a CREATOR license writes a license file,
				// every other type does nothing, and failures are only logged.
				if (licv.getLicenseType() == LicenseType.CREATOR) {
					LicenseVerification.generateLicenseFile();
				}
			} catch (Exception e) {
				Util.logException(logger, e);
			}
	    }
	    
	    // -----------------------------------------------------------------------------------------
	    
        @Override
        public void printOptions(CLIParser cli) {
	        // Prints the usage line and the option list the parser formats from this object, then
	        // ends with code 8 in every case, even when formatting the options failed.
	        if (logger.isInfoEnabled()) {
	        	logger.info(String.format("Usage: java -jar info-rm.jar -i <config file>%n"));
	        }
	        try {
	        	logger.info("Parameters:\n{}",cli.getFormattedOptions(this));
	        } catch (Exception e) {
	        	Util.logException(logger, e);
			}
	        Exit.silent(8);
        }
        
        // -----------------------------------------------------------------------------------------
        
        @OptionAnnotation(option="--omitted-stmts",
		  				  instStatus=InstStatus.READY_FOR_LOGGING,
		  				  sorting=30)
        public void omittedStatements() {
        	// Lists, newest first, the latest time each distinct DSC_LOGGING message starting with
        	// "Omitting statement" was written, at most 2000 messages, each logged as "dd-MM
        	// HH:mm;message".
        	SimpleDateFormat sdf = new SimpleDateFormat();
        	sdf.applyPattern("dd-MM HH:mm");
        	String sql = "SELECT MAX(TIMESTAMP)" +
        				 ", MESSAGE FROM {SCHEMA}.DSC_LOGGING " 
        			     + "WHERE MESSAGE LIKE ? GROUP BY MESSAGE ORDER BY MAX(TIMESTAMP)" + " DESC FETCH FIRST 2000 ROWS ONLY";
        	// The LIKE pattern is bound as the single parameter; statement and result set are
        	// closed by try-with-resources, and SQL errors are only logged.
        	try (PreparedStatement prepStmt = StatementHelper.prepareStatement(sql,"Omitting statement%");
        			ResultSet res = prepStmt.executeQuery()) {
        		while (res.next()) {
        			if (logger.isInfoEnabled()) {
        				logger.info("{};{}", sdf.format(res.getTimestamp(1)), res.getString(2));
        			}
        		}
			} catch (SQLException e) {
				Util.logException(logger, e);
			}
        }
        
        
        @OptionAnnotation(option="--ifcid", instStatus=InstStatus.ALL_OBJECTS_CREATED, sorting=31)
        public void ifcidCheck() {
        	// Reports whether each of the two IFCIDs is enabled, one log line each.
        	logger.info("IFCID 318 enabled: {}", DB2Connector.isIFCIDEnabled("318")); 
        	logger.info("IFCID 400 enabled: {}", DB2Connector.isIFCIDEnabled("400"));
        }
        
        @OptionAnnotation(option="--insert-ix", instStatus=InstStatus.ALL_OBJECTS_CREATED, sorting=32)
        public void insertIX() {
        	DecisionWrapper.insertIXSpaces();
        }

        @OptionAnnotation(option="--delete-today", instStatus=InstStatus.ALL_OBJECTS_CREATED, sorting=33)
        public void deleteToday() {
        	// Looks up today's protocol id, deletes the DSC_PPROTOCOL row with that id, then the
        	// DSC_AGGR_HISTORY rows whose TIMESTAMP column equals the same id, and ends normally.
        	PProtocolWrapper pw = PProtocolWrapper.getInstance();
        	int id = pw.getIdForToday();
        	String deleteProtocol = StatementHelper.prepareString("DELETE FROM {SCHEMA}.DSC_PPROTOCOL WHERE ID = {1}",id);
        	String deleteHistory = StatementHelper.prepareString("DELETE FROM {SCHEMA}.DSC_AGGR_HISTORY WHERE TIMESTAMP = {1}",id);
        	DB2Connector.executeNonQuery(deleteProtocol);
        	DB2Connector.executeNonQuery(deleteHistory);
        	Exit.normal();
        }

        
        @OptionAnnotation(option="--sqlParserTest", instStatus=InstStatus.NOTHING, sorting=34)
        public void sqlParserTest() {
        	try {
	        	// Fixed sample query; the log shows the tables found, their count, the statement
	        	// text and its one-character statement type, while parse errors are only logged.
	        	String sampleSql = "SELECT \"INST_HASH\",\"INST_HANDLE\",\"INSTNAME_BYTES\" FROM \"BC_SLD_INST\" WHERE \"APPL\" = 'S' "
	        			+ "AND \"NA_KEY\" = 1 AND \"INST_HASH\" IN ( -354248990, - 66142881,1273753501,2016873372)  ";
	        	SQLParser sp = new SQLParser(sampleSql);
	        	if (logger.isInfoEnabled()) {
		        	logger.info(sp.getSqlStmtFeatureVector().getTables().toString());
		        	logger.info(Integer.toString(sp.getSqlStmtFeatureVector().getTables().size()));
		        	logger.info(sp.getSqlStmtFeatureVector().getSqlStatement());
		        	logger.info(Character.toString(sp.getSqlStmtFeatureVector().getSqlStatementType()));
	        	}
        	} catch (JSQLParserException e) {
        		Util.logException(logger, e);
        	}
        }

        // -----------------------------------------------------------------------------------------
        
        private static void calculateTrendForInfoSQL(LocalDate lastProcessedDate) {
        	// A new calculator is made on each call and started with the date of the last data
        	// processed by the replay.
        	TrendInfoSQL calc = new TrendInfoSQL();
        	calc.start(lastProcessedDate);
        }
}
