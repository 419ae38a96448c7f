/*
 * Reads DDL scripts from classpath resources into one entry per CREATE statement, collecting
 * expected hashes from "--HashCode" lines, then parses each entry's object type and name. Three
 * flows use the entries, each starting with preParseBodies. executeScripts checks hashes, rewrites
 * schemas, optionally drops and creates objects, and writes the result to generated-ddl.sql.
 * truncateTables empties DSN_ and DSC_ tables, and checkForMissingObjects reports absent objects.
 * Parsing copies targetSchema into the shared replaceList, so target schemas must be set before a
 * flow runs; addScript can be called repeatedly to append entries.
 */
package inform.database.access;

import inform.database.model.DBTSName;
import inform.database.model.KeyValuePair;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.Util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * Class for manipulating (drop, create), comparing and executing DDL scripts.
 */

public class DB2ImportDDL {

	private static final String SUCCESS = "   ... SUCCESS";
	private static final String DOES_NOT_EXIST = " does not exist.";
	private static final String CAN_NOT_BE_READ = " can not be read.";	
	private static final String CCSID = "%CCSID%";
	private static final String UNIQUE_INDEX = "UNIQUE INDEX";
	private static final String TABLE = "TABLE";
	/**
	 * Types parsed for a schema-qualified or plain name; every other type goes through
	 * createPattern2 instead.
	 */
	private static final String[] simpleCreateStmts = new String[] {TABLE, "INDEX", UNIQUE_INDEX, "VIEW", "PROCEDURE" };

	// parsed items
	private HashMap<String,Integer> hashCodes;	
	/**
	 * Entries in script order; drops, creates and the generated script all follow this order.
	 */
	private ArrayList<DB2ImportEntry> arrList;
	/**
	 * Search/replace pairs used by replaceItems: the CCSID pair plus one source-schema pair per
	 * qualified simple entry. Being a HashSet, the order in which pairs are applied is not
	 * defined.
	 */
	private HashSet<KeyValuePair> replaceList;
	/**
	 * When non-null, executeScripts keeps only entries whose DBTSName TS name is listed here.
	 */
	private ArrayList<String> recreateObjects;
	/**
	 * Names accepted besides those starting with DSC_, SSC_, DSN_ or SP_.
	 */
	private ArrayList<String> allowedObjects;
	
	// cache for existence of indexes
	private Map<String, Set<String>> schemaIndexes = new HashMap<>();

	// optional actions
	private boolean dropObjects;
	private boolean createObjects = true;
	private boolean compareHashCodes = true;
	private boolean importJustTables = false;

	// specific for information history - allows to create infohist schema separated  
	private String targetSchema = StandardVariables.getSchema();
	private String targetInfoHistSchema = StandardVariables.getInfohistSchema();

	//Logging
	private static final Logger logger = LogManager.getLogger(DB2ImportDDL.class);

	// DDL statement parse pattern
	private static final Pattern createPattern1 =  Pattern.compile("^CREATE (TABLE|INDEX|UNIQUE INDEX|PROCEDURE|VIEW) \"*(\\w+)\"*\\.\"*(\\w+)\"*.*", Pattern.DOTALL);
	/**
	 * Matches e.g. CREATE TABLESPACE TS1 IN DB1, with group 2 being TS1 and group 3 being DB1;
	 * names may contain dots, braces and hyphens.
	 */
	private static final Pattern createPattern2 =  Pattern.compile("^CREATE (TABLESPACE|AUX TABLE|LOB TABLESPACE) ([A-Z0-9\\._{}-]+) IN ([A-Z0-9\\._{}-]+).*$", Pattern.DOTALL);
	/**
	 * Fallback for an unqualified CREATE TABLE, group 2 being the table name.
	 */
	private static final Pattern createPattern3 =  Pattern.compile("^CREATE (TABLE) \"*(\\w+)\"*.*", Pattern.DOTALL);

	// DDL entry representation
	private class DB2ImportEntry {
		String objectType;
		String name;
		String body;
		/**
		 * Copied from the outer flag when the entry is built, so it reflects the value passed to
		 * the constructor.
		 */
		boolean dropObject = dropObjects;
		/**
		 * Set once a drop succeeded or reported -204, so the retry pass skips the entry.
		 */
		boolean dropped = false;
		boolean replaced = false;

		@Override
		public String toString() {
			return String.format("[%s,%s,%s,%s]", this.objectType, this.name, this.body, Boolean.valueOf(dropObjects));
		}
	}

	// constructor
	public DB2ImportDDL(boolean dropObjects)
	{
		this.arrList = new ArrayList<>();
		this.replaceList = new HashSet<>();
		this.hashCodes = new HashMap<>();
		this.allowedObjects = new ArrayList<>();
		this.dropObjects = dropObjects;

		initializeAllowedObjects();

		// ENCODING_PLAN U or E fills the CCSID placeholder with a CCSID clause; any other value,
		// or no property, removes the placeholder.
		if(GetProperties.exists("ENCODING_PLAN"))
		{
			String encoding = GetProperties.get("ENCODING_PLAN");
			if ("U".equals(encoding))
				this.addReplaceItem(CCSID, "CCSID UNICODE");
			else if("E".equals(encoding))
				this.addReplaceItem(CCSID, "CCSID EBCDIC");
			else
				this.addReplaceItem(CCSID, "");
		}
		else 
			this.addReplaceItem(CCSID, "");
	}

	public void setCreateObjects(boolean createObjects) {
		this.createObjects = createObjects;
	}

	//ImportJustTables
	public void setImportJustTables(boolean status)
	{
		this.importJustTables = status;
	}

	public void setTargetSchema(String targetSchema)
	{
		this.targetSchema = targetSchema;
	}

	public void setInfoHistTargetSchema(String infoHistTargetSchema)
	{
		this.targetInfoHistSchema = infoHistTargetSchema;
	}

	private void addReplaceItem(String key, String value)
	{
		KeyValuePair kvp = new KeyValuePair(key,value);
		replaceList.add(kvp);
	}

	private void initializeAllowedObjects()
	{
		// information history
		allowedObjects.add("INFOHIST");

		// DSN tables
		allowedObjects.add("PLAN_TABLE");
		allowedObjects.add("DSN_SORTKEY_TABLE");
		allowedObjects.add("DSN_STATEMNT_TABLE");
		allowedObjects.add("DSN_DETCOST_TABLE");
		allowedObjects.add("DSN_QUERY_TABLE");
		allowedObjects.add("DSN_STRUCT_TABLE");
		allowedObjects.add("DSN_FUNCTION_TABLE");
	}

	private boolean allowedObject(String obj)
	{
		return allowedObjects.contains(obj);
	}

	/**
	 * Must run before replaceItems or any hash work, since it assigns names and registers the
	 * schema pairs.
	 */
	private void preParseBodies() 
	{
		for(DB2ImportEntry ie : arrList)
		{
			processImportEntry(ie);
		}
	}

	/**
	 * Non-simple types (TABLESPACE, LOB TABLESPACE, AUX TABLE) are named from createPattern2 and
	 * replaced at once, using only the pairs registered by entries parsed before them. A body
	 * matching no pattern keeps a null name.
	 */
	private void processImportEntry(DB2ImportEntry ie) {
		if(Arrays.asList(simpleCreateStmts).contains(ie.objectType))
		{
			processSimpleEntry(ie);
		}
		else
		{
			Matcher m = createPattern2.matcher(ie.body.toUpperCase());
			if(m.matches())
			{
				// An AUX TABLE keeps its name as written; a tablespace becomes "DB"."TS", so
				// CREATE TABLESPACE TS1 IN DB1 gives "DB1"."TS1".
				if("AUX TABLE".equals(m.group(1)))
					ie.name = m.group(2);
				else
					ie.name = String.format("\"%s\".\"%s\"",m.group(3),m.group(2));
				replaceItems(ie);
			}
		}
	}

	private void processSimpleEntry(DB2ImportEntry ie) {
		// Matching runs on the upper-cased body, so derived names are upper case.
		Matcher m = createPattern1.matcher(ie.body.toUpperCase());
		if(m.matches())
		{
			handleGeneralEntry(ie, m);
		}
		else
		{
			// Unqualified CREATE TABLE: the name stays plain and no schema pair is added.
			m = createPattern3.matcher(ie.body.toUpperCase());
			if(m.matches())
				handleTableEntry(ie, m);
		}
	}

	private void handleTableEntry(DB2ImportEntry ie, Matcher m) {
		// A name that does not start with DSC_, SSC_, DSN_ or SP_ and is not in allowedObjects
		// ends the program.
		if(!m.group(2).startsWith("DSC_") && !m.group(2).startsWith("SSC_") && !m.group(2).startsWith("DSN_") && !m.group(2).startsWith("SP_") && !allowedObject(m.group(2)))
		{
			Exit.abnormal("Wrong object in import script: " + m.group(2));
		}

		ie.name = m.group(2);
	}

	/**
	 * For CREATE TABLE "SRC"."DSC_X" (..., group 2 is SRC and group 3 is DSC_X. The name becomes
	 * "SRC"."DSC_X", and SRC is mapped to targetSchema for replaceItems; the same prefix rule as
	 * for plain tables applies.
	 */
	private void handleGeneralEntry(DB2ImportEntry ie, Matcher m) {
		if(!m.group(3).startsWith("DSC_") && !m.group(3).startsWith("SSC_") && !m.group(3).startsWith("DSN_") && !m.group(3).startsWith("SP_") && !allowedObject(m.group(3)))
		{
			Exit.abnormal("Wrong object in import script: " + m.group(3));
		}

		ie.name = String.format("\"%s\".\"%s\"",m.group(2),m.group(3));
		replaceList.add(new KeyValuePair(m.group(2), targetSchema));			
	}

	private void replaceItems(DB2ImportEntry ie) 
	{
		// table spaces are replaced while parsing already; a second pass would qualify infohist twice
		if(ie.replaced)
			return;
		ie.replaced = true;
		Iterator<KeyValuePair> i = this.replaceList.iterator();
		while(i.hasNext())
		{
			KeyValuePair p = i.next();
			// Applied to the name as well, so afterwards the name carries the target schema, which
			// truncateTables and the existence checks rely on.
			ie.body = GL.replace(ie.body, p.getKey(), p.getValue());
			ie.name = GL.replace(ie.name, p.getKey(), p.getValue());
		}

		// Case-insensitive: with target schema IH, both infohist and INFOHIST become IH.INFOHIST.
		ie.body =ie.body.replaceAll("(?i)infohist", targetInfoHistSchema+".INFOHIST");
	}

	/**
	 * Removes AUX and LOB from a type for the DROP keyword, e.g. LOB TABLESPACE gives "
	 * TABLESPACE" with a leading blank.
	 */
	private static String prepareDropStatement(String input) {
		String[] list = new String[] { "AUX", "LOB" };

		String result=input;

		for(String rpl : list)
			result = result.replace(rpl, "");

		return result;
	}

	/**
	 * Returns true only when every drop either succeeded or found the object absent.
	 */
	private boolean dropObjects() 
	{
		int failCounter = 0;

		for(DB2ImportEntry ie : arrList)
		{				
			if(ie.dropObject)
			{
				try {
					dropEntry(ie);
				} catch (SQLException e) {

					Util.logException(logger, e);

					// -204 is DB2's code for an undefined name, so the object is already gone and
					// the entry counts as dropped.
					if(e.getErrorCode() == -204) //success
					{
						logger.info(SUCCESS);
						ie.dropped = true;
					}
					else
					{
						logger.info("   ... FALSE (State: {}  / Code: {}  )", e.getSQLState(), Integer.valueOf(e.getErrorCode()));
						failCounter++;
					}
				}
			}
		}

		return (failCounter == 0);
	}

	private void dropEntry(DB2ImportEntry ie) throws java.sql.SQLException
	{
		// Unique indexes are never dropped, and already dropped entries are skipped, so the retry
		// pass does not drop anything twice.
		if(!ie.dropped && !ie.objectType.startsWith(UNIQUE_INDEX))
		{
			String sqlstmt = "DROP " + prepareDropStatement(ie.objectType) + " " + ie.name;

			// A statement that still contains a brace after replacement is skipped rather than
			// sent.
			if(sqlstmt.contains("{"))
			{
				// ignore
				return;
			}

			logger.info(sqlstmt);
			try (Statement stmt = DB2Connector.createStatement())
			{
				
				stmt.executeUpdate(sqlstmt);
				ie.dropped = true;
				logger.info(SUCCESS);
			}
		}
	}

	/**
	 * Returns the number of failed CREATE statements; an object that already exists (-601) is
	 * counted as a failure too.
	 */
	private int createObjects() {				

		String sqlstmt = null;
		int failCounter = 0;

		for(DB2ImportEntry ie : arrList)
		{	  
			// With importJustTables only plain TABLE entries are created, but every entry is still
			// written to the generated script.
			if(importJustTables && !TABLE.equals(ie.objectType))
			{
				continue;
			}

			logger.info("Creating  {}  {}", ie.objectType, ie.name);

			try (Statement stmt = DB2Connector.createStatement()) {

				// The parser keeps only bodies longer than one character, so this substring cannot
				// fail.
				sqlstmt = ie.body.substring(0, ie.body.length()-1); //ignore last character (semicolon)		

				if(sqlstmt.contains("{"))
				{
					Exit.abnormal("Script not compatible.");
				}

				stmt.executeUpdate(sqlstmt);

				logger.info(SUCCESS);

			} catch(java.sql.SQLException sqle) {					
				failCounter ++;					
				handleException(sqlstmt, sqle);
			}
		}

		// Written after the loop whether or not any statement failed.
		writeOutGeneratedImportScript();

		return failCounter; 
	}

	/**
	 * sqlstmt is null when statement creation failed on the first entry, before any body was
	 * prepared.
	 */
	private void handleException(String sqlstmt, SQLException sqle) {
		logger.debug(sqle);

		// -601 is DB2's code for a name that already exists.
		if(sqle.getErrorCode() == -601)
		{
			logger.info("   ... FALSE (Object already exists)");
		}
		else
		{
			logger.info("   ... FALSE (State: {}  / Code: {}) ", sqle.getSQLState(), Integer.valueOf(sqle.getErrorCode()));
			logger.debug("createObjects", sqle);

			if(sqlstmt!= null)
				logger.debug(sqlstmt);
		}
	}

	private void writeOutGeneratedImportScript() 
	{
		// Overwrites generated-ddl.sql in the working directory with each entry's current body,
		// followed by a blank line.
		try (FileOutputStream outFile = new FileOutputStream("generated-ddl.sql");
				OutputStreamWriter outStream = new OutputStreamWriter(outFile, Charset.defaultCharset());
				PrintWriter out = new PrintWriter(outStream);)
		{
			//Writing out files
			for(DB2ImportEntry ie : arrList)
			{
				out.println(ie.body+"\n");
			}
		} catch (IOException e) {
			Util.logException(logger, e);
		} 
	}

	/**
	 * Logs one "--HashCode NAME=value" line per entry for the two bundled scripts, as the script parser reads it.
	 */
	public static void generateHashCodes() //only for creating hashcode lists in ddl schema
	{
		DB2ImportDDL d = new DB2ImportDDL(false);
		d.addScript(StandardVariables.DDL_SCRIPT_DSC);
		d.addScript(StandardVariables.DDL_SCRIPT_PLAN);
		d.getHashCodes();
	}

	/**
	 * Hashes are taken right after parsing and before replaceItems, matching the state that
	 * checkHashCodes sees in executeScripts.
	 */
	private void getHashCodes() 
	{
		preParseBodies();		
		for(DB2ImportEntry ie : arrList)
		{
			String value = ie.name.replace("\"","");
			logger.info("--HashCode {}={}", value, Integer.valueOf(getHashCodeOfString(ie.body)));
		}
	}

	/**
	 * Ignores spaces, CR, LF and tabs, so reformatting keeps the hash: CREATE TABLE X\n(A INT)
	 * hashes as CREATETABLEX(AINT).
	 */
	private static int getHashCodeOfString(String input)
	{
		String hashCodeTxt = input.replace(" ", "");
		hashCodeTxt = hashCodeTxt.replaceAll("\r", "");
		hashCodeTxt = hashCodeTxt.replaceAll("\n", "");
		hashCodeTxt = hashCodeTxt.replaceAll("\t", "");

		return hashCodeTxt.hashCode();		
	}

	/**
	 * Returns the number of failed creates, or 0 when createObjects is false.
	 */
	public int executeScripts()
	{
		preParseBodies();
		// Runs before replaceItems, so the script's own schema names are compared with the
		// --HashCode keys.
		checkHashCodes();

		for(int i = 0; i < arrList.size(); i++)
		{
			DB2ImportEntry ie = arrList.get(i);
			if(recreateObjects != null)
			{
				DBTSName temp = new DBTSName(ie.name);
				if(!recreateObjects.contains(temp.getTSName()))
				{
					// Removing shifts later entries down by one, so i-- makes the loop revisit the
					// same index.
					arrList.remove(i);
					i--; // reset counter
				}
				else
				{
					replaceItems(ie);
				}
			}
			else
			{
				replaceItems(ie);
			}
		}

		if(dropObjects)
		{
			boolean success = dropObjects();

			// The second pass skips entries that dropDentry already marked dropped, so only failed
			// drops are retried.
			if(!success) // 2nd pass but same code
				dropObjects();
		}

		if(createObjects)
		{
			return createObjects();
		}

		return 0;
	}

	/**
	 * Keys are names without quotes, so "S"."DSC_X" looks up S.DSC_X; a missing key counts as a
	 * mismatch.
	 */
	private void checkHashCodes() {

		boolean fail = false;

		for(DB2ImportEntry ie : arrList)
		{
			if(this.hashCodes.get(ie.name.replace("\"","")) == null || this.hashCodes.get(ie.name.replace("\"","")).intValue() != getHashCodeOfString(ie.body))
			{
				String name = ie.name.replace("\"","");
				// Statement-cache objects and the tablespace-like types are exempt from the check.
				boolean noException = ! name.endsWith("DSN_STATEMENT_CACHE_TABLE");
				noException &= ! name.endsWith("DSN_STATEMENT_CACHE_AUX");
				noException &= ! "TABLESPACE".equals(ie.objectType);
				noException &= ! "LOB TABLESPACE".equals(ie.objectType);
				noException &= ! "AUX TABLE".equals(ie.objectType);

				if(noException)
				{
					logger.info("Hash code mismatch for {} ", ie.name);
					fail = true;
				}
			}
		}

		// Mismatches end the program unless IGNORE_HASHCODES is set or comparison was switched
		// off.
		if(fail && !GetProperties.exists("IGNORE_HASHCODES") && compareHashCodes)
			Exit.abnormal("Hash code mismatch");
	}

	public void setCompareHashCodes(boolean status)
	{
		this.compareHashCodes = status;
	}

	public void truncateTables() 
	{
		logger.info("Truncating all imported tables from DDL script.");

		preParseBodies();		

		for(DB2ImportEntry ie : arrList)
		{
			// Replacement runs first so that names carry the target schema stripped below.
			replaceItems(ie);
		}

		for(DB2ImportEntry ie : arrList)
		{
			if(TABLE.equals(ie.objectType))
			{
				// With target schema T, "T"."DSC_X" becomes DSC_X; only DSN_ and DSC_ tables are
				// truncated.
				String temp = ie.name.replace("\"", "");
				temp =temp.replace(targetSchema+".", "");

				if(temp.startsWith("DSN_") || temp.startsWith("DSC_"))
				{
					logger.info("TRUNCATE TABLE {} ", ie.name);
					DB2Connector.truncateTable(ie.name);
				}
			}
		}

		logger.info("Truncate operations finished");
	}


	/**
	 * Returns one message per missing or unreadable object; an empty list means everything was
	 * found.
	 */
	public List<String> checkForMissingObjects(boolean logToConsole) 
	{
		boolean fail;

		ArrayList<String> msgList = new ArrayList<>();

		preParseBodies();		

		for(DB2ImportEntry ie : arrList)
		{
			replaceItems(ie);
		}

		for(DB2ImportEntry ie : arrList)
		{
			checkImportEntry(ie, logToConsole, msgList);
		}

		fail = !msgList.isEmpty();

		if(!fail && logToConsole)
			logger.info("All database objects are created.");

		return msgList;
	}

	private void checkImportEntry(DB2ImportEntry ie, boolean logToConsole, ArrayList<String> msgList) {
		// Tablespaces and AUX tables are not checked.
		if("PROCEDURE".equals(ie.objectType))
		{
			checkProcedureEntry(ie, logToConsole, msgList);
		}			
		else if(TABLE.equals(ie.objectType) || "VIEW".equals(ie.objectType))
		{
			checkTableViewEntry(ie, logToConsole, msgList);
		}
		else if("INDEX".equals(ie.objectType) || UNIQUE_INDEX.equals(ie.objectType))
		{
			checkIndexEntry(ie, logToConsole, msgList);
		}

	}

	private void checkIndexEntry(DB2ImportEntry ie, boolean logToConsole, ArrayList<String> msgList) 
	{
		String[] splitNames = ie.name.replace("\"", "").split("\\.");
		String schemaName = splitNames[0];
		String indexName = splitNames[1];
		// Index names of all tables in a schema are loaded once and cached for this instance, so
		// later calls reuse them without asking the database again.
		if(!schemaIndexes.containsKey(schemaName)) {
			schemaIndexes.put(schemaName, new HashSet<>());
			for(String tablename: DB2Connector.getSchemaTables(schemaName)) {
				schemaIndexes.get(schemaName).addAll(DB2Connector.getTableIndexes(schemaName, tablename));
			}
		}
		boolean indexExists = schemaIndexes.get(schemaName).contains(indexName);

		if(!indexExists) 
		{
			String msg = "Index " + ie.name + DOES_NOT_EXIST;
			if(logToConsole)
			{
				logger.info(msg);
			}
			msgList.add(msg);
		}
	}

	private void checkTableViewEntry(DB2ImportEntry ie, boolean logToConsole, List<String> msgList) 
	{
		DBTSName tdbts = new DBTSName(ie.name);
		if(!DB2Connector.tableExists(tdbts.getDBName(), tdbts.getTSName()))
		{
			String msg = ie.objectType + " " + ie.name + DOES_NOT_EXIST;
			if(logToConsole)
			{
				logger.info(msg);
			}
			msgList.add(msg);				
		}
		else
		{
			// Existence alone is not enough: a null result from reading one row marks the object
			// as unreadable.
			try(ResSetStmt rss = DB2Connector.executeSQLQuery("SELECT * FROM " + ie.name + " FETCH FIRST ROW ONLY"))
			{
				if(rss == null)					
				{
					String msg = ie.objectType + " " + ie.name + CAN_NOT_BE_READ;
					if(logToConsole)
					{
						logger.info(msg);
					}
					msgList.add(msg);
				}
			}
		}
	}

	private void checkProcedureEntry(DB2ImportEntry ie, boolean logToConsole, ArrayList<String> msgList) 
	{
		String[] splitNames = ie.name.replace("\"", "").split("\\.");

		// WITH UR reads uncommitted data without waiting on locks; a null or zero result means
		// there is no routine with that schema and name.
		Integer cnt = (Integer) DB2Connector.executeScalar("SELECT 1 FROM SYSIBM.SYSROUTINES WHERE NAME = '" + splitNames[1] + "' AND SCHEMA = '" + splitNames[0] +"' FETCH FIRST ROW ONLY WITH UR");

		if(cnt == null || cnt.intValue() == 0)
		{
			String msg = "Stored Procedure " + ie.name + DOES_NOT_EXIST;
			if(logToConsole)
			{
				logger.info(msg);
			}
			msgList.add(msg);
		}
	}

	/**
	 * Loads the script from the classpath root; a missing resource or a read error is logged and
	 * keeps the entries parsed so far.
	 */
	public void addScript(String filename) 
	{
		try (
				InputStream is = getClass().getResourceAsStream("/" + filename);
				BufferedReader d = new BufferedReader(new InputStreamReader(is));)
		{
			addScriptBase(d);
		} 
		catch(Exception e)
		{
			logger.info("Problems opening file. Make sure filename \" {} \" is available in the correct folder.", filename);
			Util.logException(logger, e);
		} 
	}

	private void addScriptBase(BufferedReader d)
	{
		try
		{
			processScript(d);

		} catch(Exception e) {
			Util.logException(logger, e);
			logger.info("Problems opening script file.");
		}
	}

	/**
	 * Only lines starting with CREATE in column one begin a statement; other non-comment lines,
	 * including indented CREATEs, are appended after a newline. Comment and blank lines are
	 * dropped, so they never reach a body or its hash.
	 */
	private void processScript(BufferedReader d) throws IOException {
		String thisLine = "";
		String sqlQuery = "";
		DB2ImportEntry last = null;
		DB2ImportEntry current = null;

		while ((thisLine = d.readLine()) != null) {
			if(thisLine.trim().startsWith("--HashCode"))
			{
				processHashCodeLine(thisLine);
				continue;
			}

			if(!thisLine.trim().startsWith("--") && thisLine.trim().length() != 0) // not a comment


				if( thisLine.toUpperCase().startsWith("CREATE") )
				{
					sqlQuery = sqlQuery.trim();

					// The TABLESPACE variants come before TABLE in the alternation, so CREATE
					// TABLESPACE is not typed as TABLE.
					Pattern p = Pattern.compile(".*CREATE (INDEX|UNIQUE INDEX|PROCEDURE|VIEW|LOB TABLESPACE|TABLESPACE|AUX TABLE|TABLE).*");
					Matcher m = p.matcher(thisLine.toUpperCase());

					// Only these types open a new entry; a CREATE line of another type closes the
					// open entry, and its own text is dropped at the next CREATE.
					if(m.matches()) // neuer Eintrag gefunden
					{
						last = current;						
						current = new DB2ImportEntry();						
						current.objectType = m.group(1);
					}
					else
					{
						last = current;
						current = null;
					}

					// An entry is stored only when the next CREATE arrives, and only if its text
					// is longer than one character.
					if(sqlQuery.length() > 1 && last != null) // vorherigen Eintrag abschliessen
					{
						last.body = sqlQuery;
						arrList.add(last);		
					}			   

					sqlQuery = thisLine;
				}
				else
				{
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append(sqlQuery);
					stringBuilder.append("\n");
					stringBuilder.append(thisLine);
					sqlQuery = stringBuilder.toString();				
				}
		}

		// Closes the final open entry, which no later CREATE line would close.
		finishProcessing(sqlQuery, current);
	}

	private void finishProcessing(String sqlQuery, DB2ImportEntry current) 
	{
		String trimmedSqlQuery = sqlQuery.trim();
		if(trimmedSqlQuery.length() > 1 && current != null)
		{					
			current.body = trimmedSqlQuery;
			arrList.add(current);
		}
	}

	private void processHashCodeLine(String thisLine) {
		try {
			String line = thisLine.replace("\"","");
			// Quotes are removed first; the expected form is "--HashCode NAME=number", e.g.
			// --HashCode S.DSC_X=-12345, blanks around "=" allowed. Lines that do not match are ignored.
			Pattern p = Pattern.compile(".*--HashCode ([A-Z0-9\\._{}-]+)\\s*=\\s*([0-9-]+).*$", Pattern.DOTALL);
			Matcher m = p.matcher(line);
			if(m.matches())
				this.hashCodes.put(m.group(1), Integer.parseInt(m.group(2)));
		}
		catch(Exception e)
		{
			Util.logException(logger, e);
			logger.info("Cannot parse hash code ( {} )", thisLine);
		}
	}
}
