/*
 * Wraps one lazily opened, shared DB2 JDBC connection in static helpers that run SQL, control
 * transactions, read catalog metadata and install or drop the program's DDL objects. Connection
 * settings come from GetProperties: host, port, location and credentials, with an older single URL
 * property converted on first use. Nearly every method reaches the database through
 * getJDBCConnection, which opens the connection once and then returns the same instance until free
 * closes and clears it. Failures are mostly logged and turned into false, null, 0 or an empty set.
 * A failed first connect instead ends the program.
 */
package inform.database.access;

import inform.database.model.DBTSName;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;
import inform.general.SystemExitNotification;
import inform.general.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DB2Connector {
	 /**
	  * The single shared connection: null until the first getJDBCConnection call, and null again
	  * after free.
	  */
	 private static Connection conn;
	 private static final Logger logger = LogManager.getLogger(DB2Connector.class);
	 /**
	  * Cached result of getProductName, filled on first call and kept for the life of the class.
	  */
	 private static TargetDatabase targetDatabase;
	 /**
	  * Cached SQL type name for timestamps, filled by initTimestampTypeName on the first
	  * getTimestampType call.
	  */
	 private static String timestampTypeName;


	 /**
	  * Key of the legacy one-line URL property; while it exists, getJDBCConnection converts it to
	  * the separate host, port and location keys.
	  */
	 private static final String DB2_URL = "DB2Url";

	/*
	 * Abwärtskompatibilität alte URL -> neue Konfigurationsdateien
	 */
	private static void transformURL2NewStyle() {
			 	String url = GetProperties.get(DB2_URL);
			 	String[] fragments = url.split(":");
			 	String host = fragments[2].substring(2);
			 	String port = fragments[3].split("/")[0];
			 	String location = fragments[3].split("/")[1];

			 	GetProperties.set("DB2Host", host);
			 	GetProperties.set("DB2Port", port);
			 	GetProperties.set("DB2Location", location);

			 	// Deleting the old key makes the conversion run only once, because
			 	// getJDBCConnection converts only while the key exists.
			 	GetProperties.del(DB2_URL);
	 }

	 public static String getConnectionString(final int type) {
		 String url = null;
			// The location is uppercased in both URL forms, so "dbx" becomes "DBX".
			String location = GetProperties.get("DB2Location").toUpperCase();
			if (type == 2 && !GetProperties.exists("USE_JDBC_TYPE4")) {
				url = "jdbc:db2:" + location;
			} else if (type == 4 || GetProperties.exists("USE_JDBC_TYPE4")) {
				String host = GetProperties.get("DB2Host");
				String port = GetProperties.get("DB2Port");
				url = "jdbc:db2://" + host + ":" + port + "/" + location;
			}
		return url;

	 }
	 private static Connection getJDBCConnection() {
		 if (GetProperties.exists(DB2_URL)) {
			transformURL2NewStyle();
		 }
		 String user = GetProperties.get("DB2Username");
		 String password = GetProperties.get("DB2Password");
		 // Credentials are read on every call but used only when no connection is open yet; later
		 // calls just return the cached connection.
		 if (DB2Connector.conn == null) {
			try {
				Class.forName("com.ibm.db2.jcc.DB2Driver");
				Properties connectionProperties = new Properties();
				connectionProperties.setProperty("user", user);
				connectionProperties.setProperty("password", password);
				connectionProperties.setProperty("retrieveMessagesFromServerOnGetMessage", "true");
				connectionProperties.setProperty("securityMechanism", "9");

				DB2Connector.conn = connect(connectionProperties);
				// The connection starts in auto-commit mode, so commit and rollback only matter
				// after setAutoCommit(false).
				DB2Connector.conn.setAutoCommit(true);
				// from now on the log also goes to DSC_LOGGING (log4j2.xml)
				System.setProperty("dbLogging", "Y");
			 } catch (final Exception e) {
				logger.debug("connect", e);
				// Connect failures are not passed on as SQLException; the program is ended and
				// SystemExitNotification is thrown, so callers catching SQLException never see
				// them.
				Exit.abnormal("Program termination. JDBC-Connection failed.");
				throw new SystemExitNotification(8);
			}
		}
		return DB2Connector.conn;
	}

	private static Connection connect(final Properties connectionProperties) throws SQLException {
		try {
			logger.debug("Versuche DB-Verbindung via JDBC-Typ-2-Treiber.");
			// Any failure on the type-2 URL, including a null URL when USE_JDBC_TYPE4 is set,
			// falls through to a second attempt with the type-4 URL and the same properties. A
			// second failure reaches getJDBCConnection's handler.
			return DriverManager.getConnection(getConnectionString(2), connectionProperties);
		} catch (final Exception ex) {
			logger.debug("Versuche DB-Verbindung via JDBC-Typ-4-Treiber.");
			// the credentials stay encrypted: a failure here is not retried without securityMechanism
			return DriverManager.getConnection(getConnectionString(4), connectionProperties);
		}
	}

	/**
	 * The connection of the log's DSC_LOGGING destination (log4j2.xml): one of its own, so that a
	 * rollback of the program's work does not take the log, with the IDADMRM schema as default.
	 */
	public static Connection getLoggingConnection() throws SQLException {
		// Opens a new, uncached type-4 connection with the plain user and password, without the
		// extra properties the shared connection gets; the caller owns it and must close it.
		Connection c = DriverManager.getConnection(getConnectionString(4), GetProperties.get("DB2Username"),
				GetProperties.get("DB2Password"));
		c.setSchema(StandardVariables.getSchema());
		return c;
	}

	public static boolean rollback() {
		try {
			// Like commit and setAutoCommit, this opens the shared connection if none exists and
			// returns false after logging any SQLException.
			Connection c = getJDBCConnection();
			c.rollback();
			return true;
		} catch (final SQLException e) {
			Util.logException(logger, e);
		}
		return false;
	}

	public static boolean commit() {
		try {
			Connection c = getJDBCConnection();
			c.commit();
			return true;
		} catch (final SQLException e) {
			Util.logException(logger, e);
		}
		return false;
	}

	public static boolean setAutoCommit(final boolean status) {
		try {
			Connection c = getJDBCConnection();
			c.setAutoCommit(status);
			return true;
		} catch (final SQLException e) {
			Util.logException(logger, e);
		}
		return false;
	}

	public static boolean executeNonQuery(final String sqlStatement) {
		return executeNonQuery(sqlStatement, Level.WARN);
	}

	/**
	 * The statement is rewritten by GL.preProcessSqlStatement before it runs. Errors are logged at
	 * the given level, together with the SQL at debug level, and give false. The statement is
	 * closed whether or not execution succeeded.
	 */
	public static boolean executeNonQuery(final String sqlStatement, final Level logLevelExceptions) {
		final String preProcessedSqlStatement = GL.preProcessSqlStatement(sqlStatement);
		Statement stmt = null;
		boolean success = true;
		try {
			stmt = createStatement();
			stmt.executeUpdate(preProcessedSqlStatement);
		} catch (final Exception e) {
			if (preProcessedSqlStatement != null) {
				logger.debug(preProcessedSqlStatement);
			}
			Util.logException(logger, e, logLevelExceptions);
			success = false;
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (final SQLException e) {
				Util.logException(logger, e, logLevelExceptions);
			}
		}
		return success;
	}

	/**
	 * On success the caller must close the returned ResSetStmt, which holds both the statement and
	 * its result set. On failure the statement is closed here and null is returned.
	 */
	public static ResSetStmt executeSQLQuery(final String sqlStatement) {
		final String preProcessedSqlStatement = GL.preProcessSqlStatement(sqlStatement);
		Statement stmt = null;
		try {
			stmt = createStatement();
			return new ResSetStmt(stmt, stmt.executeQuery(preProcessedSqlStatement));
		} catch (final Exception e) {
			Util.logException(logger, e);
			if (stmt != null) {
				try {
					stmt.close();
				} catch (final SQLException ce) {
					Util.logException(logger, ce);
				}
			}
			if (preProcessedSqlStatement != null) {
				logger.debug(preProcessedSqlStatement);
			}
		}
		return null;
	}

	/**
	 * Returns the first column of the first row, or null when there is no row, the query fails or
	 * the value is SQL NULL. Closing through try-with-resources releases both the statement and
	 * the result set.
	 */
	public static Object executeScalar(final String sqlStatement) {
		final String preProcessedSqlStatement = GL.preProcessSqlStatement(sqlStatement);
		try (ResSetStmt rss = executeSQLQuery(preProcessedSqlStatement)) {
			if (rss != null) {
				ResultSet rs = rss.getResultSet();
				if (rs.next()) {
					return rs.getObject(1);
				}
			}

		} catch (final Exception e) {
			Util.logException(logger, e);
			if (preProcessedSqlStatement != null) {
				logger.debug(preProcessedSqlStatement);
			}
		}
		return null;
	}
	/**
	 * Closes only the result set; the PreparedStatement stays open and stays with the caller.
	 */
	public static Object executeScalar(final PreparedStatement ps) {
		try (ResultSet rs = ps.executeQuery()){
			if (rs.next()){
				return rs.getObject(1);
			}
		} catch (final Exception e) {
			Util.logException(logger, e);
			logger.debug(ps);
		}
		return null;
	}
		public static boolean executeNonQuery(final PreparedStatement ps ) {
			try {
				ps.execute();
				return true;
			} catch (final Exception e) {
				Util.logException(logger, e);
				return false;
			}
		}
	/**
	 * Returns 0 when the metadata cannot be read.
	 */
	public static int getMajorVersion() {
			try {
				Connection c = getJDBCConnection();
				return c.getMetaData().getDatabaseMajorVersion();
			} catch (final SQLException e) {
				Util.logException(logger, e);
				return 0;
			}
		}

	public static String getDriverVersion() {
		try {
			// Looks up the driver registered for the type-4 URL and formats its version as
			// major.minor, for example "4.33", or "unknown" on error.
			Driver driver = DriverManager.getDriver(getConnectionString(4));
			if (driver == null) {
				return "unknown";
			}
			return driver.getMajorVersion() + "." + driver.getMinorVersion();
		}catch (final SQLException e) {
			Util.logException(logger, e);
			return "unknown";
		}
	}
	public static TargetDatabase getProductName() {
		if (targetDatabase != null) {
			return targetDatabase;
		}
		String productName = "";
		try {
			Connection c = getJDBCConnection();
			// On error the version stays empty, so the target is taken as DB2_LUW and that result
			// is cached too.
			productName += c.getMetaData().getDatabaseProductVersion();
		} catch (final SQLException e) {
			Util.logException(logger, e);
		}

		// A product version starting with "DSN" marks DB2 for z/OS; every other value counts as
		// LUW.
		if (productName.startsWith("DSN")) {
			targetDatabase = TargetDatabase.DB2_Z;
		} else {
			targetDatabase = TargetDatabase.DB2_LUW;
		}
		return targetDatabase;
	}

	public static boolean truncateTable(final String table) {
		String truncatePrefStr = "DELETE FROM";
		// Names without a dot get the default schema: with schema S, "T1" becomes "DELETE FROM
		// S.T1". A row-by-row DELETE is issued, not a TRUNCATE statement.
		String tableName = (table.contains(".") ? table : String.format("%s.%s", StandardVariables.getSchema(), table));
		return executeNonQuery(String.format("%s %s", truncatePrefStr, tableName));
	}

	public static boolean truncateTable(final String schema, final String table) {
		return truncateTable(schema + "." + table);
	}
	public static void insertBySelect(final String src, final String dst) {
		// Both tables are taken from the default schema, and SELECT * needs matching column order.
		// The success flag is dropped.
		DB2Connector.executeNonQuery("INSERT INTO " + StandardVariables.getSchema() + "."+ dst+ " SELECT * FROM " + StandardVariables.getSchema() + "." + src);
	}

	public static void importDDLScripts(final boolean dropObjects, final boolean withoutPlan) {
		// On LUW the plan script and explain tables are always skipped, and the call always ends
		// the program.
		boolean isLuw = TargetDatabase.DB2_LUW.equals(getProductName());
		importDDLScripts(dropObjects, withoutPlan || isLuw, true);
	}

	public static void importDDLScripts(final boolean dropObjects, final boolean withoutPlan, final boolean exitOnError) {
		DB2ImportDDL d = new DB2ImportDDL(dropObjects);
		d.addScript(StandardVariables.DDL_SCRIPT_DSC);
		// Counts one failure if the explain tables cannot be installed, then adds the count that
		// executeScripts returns.
		int failures = 0;
		if (!withoutPlan) {
			if (!ExplainTableInstaller.install()) {
				failures++;
			}
			d.addScript(StandardVariables.DDL_SCRIPT_PLAN);
		}
		failures += d.executeScripts();


		// With exitOnError the program ends either way, abnormally if any failure was counted, so
		// nothing after this call runs in that case.
		if (exitOnError) {
			if (failures > 0) {
				Exit.abnormal("Scripts were executed with problems. Please check manually.");
			} else {
				Exit.normal();
			}
		}
	}

	/**
	 * Unlike importDDLScripts, this always adds both scripts and does not touch the explain
	 * tables.
	 */
	public static DB2ImportDDL getStandardImports(final boolean dropObjects) {
		DB2ImportDDL d = new DB2ImportDDL(dropObjects);
		d.addScript(StandardVariables.DDL_SCRIPT_DSC);
		d.addScript(StandardVariables.DDL_SCRIPT_PLAN);
		return d;
	}

	public static void dropImportedObjects() {
		DB2ImportDDL d = getStandardImports(true);
		// Reuses the standard script list in drop-only mode; the explain tables are removed
		// separately and only on DB2 for z/OS.
		d.setCreateObjects(false);
		d.executeScripts();

		if (TargetDatabase.DB2_Z == getProductName()){
			ExplainTableInstaller.remove();
		}
	}

	public static void truncateImportedTables() {
		DB2ImportDDL d = getStandardImports(false);
		d.truncateTables();
	}




	/**
	 * These factories use the shared connection; the caller must close the returned statement.
	 */
	public  static PreparedStatement prepareStatement(String sql) throws SQLException {
		return getJDBCConnection().prepareStatement(sql);
	}
	public  static  CallableStatement prepareCall(String call) throws SQLException {
		return getJDBCConnection().prepareCall(call);
	}
	public static Statement createStatement() throws SQLException {
		return getJDBCConnection().createStatement();
	}

	public static boolean isConnected() {
		try {
			// getJDBCConnection opens a connection when none exists, so this reports closed only
			// for an instance that was closed outside free.
			return !getJDBCConnection().isClosed();
		} catch (SQLException e) {
			Util.logException(logger, e);
			return false;
		}
	}


	/**
	 * gets the status of ifcid
	 *
	 * @param ifcid the trace status to check for
	 * @return true if ifcid is active, false otherwise
	 */
	public static boolean isIFCIDEnabled(final String ifcid) {
		if (getProductName()  == TargetDatabase.DB2_Z) {
			CallableStatement cstmt = null;
			boolean enabled = false;
			try {
				// Runs the "-DIS TRACE" command through the stored procedure; only the first two
				// inputs are set and the rest are passed as typed NULLs.
				cstmt = prepareCall("CALL SYSPROC.ADMIN_COMMAND_DB2 ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
				cstmt.setString(1, "-DIS TRACE");
				cstmt.setInt(2, 10);
				cstmt.setNull(3, Types.VARCHAR);
				cstmt.setNull(4, Types.VARCHAR);
				cstmt.setNull(5, Types.INTEGER);
				cstmt.setNull(6, Types.INTEGER);
				cstmt.setNull(7, Types.INTEGER);
				cstmt.setNull(8, Types.INTEGER);
				cstmt.setNull(9, Types.INTEGER);
				cstmt.setNull(10, Types.INTEGER);
				cstmt.setNull(11, Types.INTEGER);
				cstmt.setNull(12, Types.VARCHAR);
				ResultSet res = cstmt.executeQuery();
				enabled = processQueryResult(res, enabled, ifcid);
				res.close();
			} catch (SQLException e) {
				Util.logException(logger, e);
			} finally {
				if (cstmt != null) {
					try {
						cstmt.close();
					} catch (SQLException e) {
						Util.logException(logger, e);
					}
				}
			}
			// False both when no later row names the IFCID and when the call fails.
			return enabled;
		} else {
			// Outside DB2 for z/OS the trace is not checked and counts as enabled.
			return true;
		}
	}

	/**
	 * gets the status of ifcid
	 *
	 * @param res     the result of query
	 * @param enabled the initial status
	 * @param ifcid   the trace status to check for
	 * @return true if ifcid is active, false otherwise
	 * @throws SQLException if an error occurs during getting the result
	 */
	private static boolean processQueryResult(final ResultSet res, final boolean enabled, final String ifcid)
			throws SQLException {
		boolean result = enabled;
		int offIfcid = -1;
		// Rows are treated as headers until one holds "IFCID" in column 2; that column offset is
		// then applied to every later row. One match is enough, because result is only ever ORed.
		while (res.next()) {
			String temp = res.getString(2);
// get position of ifcid
			if (offIfcid == -1) {
				offIfcid = temp.indexOf("IFCID");
				continue;
			}

			result |= temp.substring(offIfcid).contains(ifcid);
		}

		return result;
	}


	public enum TargetDatabase {DB2_Z, DB2_LUW }
	public enum ExitBehavior {EXIT_ON_ERROR, CONTINUE_ON_ERROR, EXIT_AFTER_CALL, CONTINUE_AFTER_CALL}
	/**
	 * For free: COMMIT or ROLLBACK are applied only when auto-commit is off, and NOP just closes.
	 */
	public enum FreeOptions {COMMIT, ROLLBACK, NOP }

	public static void free(final FreeOptions option) {
		if (conn != null) {
			try {
				if (option == FreeOptions.ROLLBACK && ! conn.getAutoCommit()) {
					rollback();
				} else if (option == FreeOptions.COMMIT && ! conn.getAutoCommit()) {
					commit();
				}
				conn.close();
			} catch (SQLException e) {
				Util.logException(logger, e);
			}
		}
		// Cleared even when closing fails, so the next access opens a new connection.
		conn = null;
	}

	public static boolean alterTableColumnVarCharLength(final String table, final String column, final  int length) {
		// For table T, column C and length 100 this builds ALTER TABLE "{SCHEMA}"."T" ALTER COLUMN
		// "C" SET DATA TYPE VARCHAR(100), which is then passed through
		// StatementHelper.prepareString with the same values.
		String alterString = String.format( "ALTER TABLE \"{SCHEMA}\".\"%s\" ALTER COLUMN \"%s\" SET DATA TYPE VARCHAR(%d)", table, column,length);
		return executeNonQuery( StatementHelper.prepareString(alterString,table,column,length));
	}


	/**
	 * The DB name is used as the schema pattern and the TS name as the table pattern. Column type
	 * names are keyed 1, 2, 3 in the order the metadata returns them, and SQLException is passed
	 * to the caller.
	 */
	public static Map<Integer, String> describeTable(final DBTSName dbts) throws SQLException {
		int pos = 1;
		HashMap<Integer,String> hMap = new HashMap<>();
		DatabaseMetaData metadata = getJDBCConnection().getMetaData();
		ResultSet resultSet = metadata.getColumns(null, dbts.getDBName(), dbts.getTSName(), null);
		while (resultSet.next()) {
			String type = resultSet.getString("TYPE_NAME");
			hMap.put(pos, type);
			pos++;
		}
		resultSet.close();
		return hMap;
	}

	public static boolean tableExists(final String schemaname, final String tablename) {
		boolean result = false;
		try {
			DatabaseMetaData metadata = getJDBCConnection().getMetaData();
			// Matches any table type, views included; false on error or no match.
			ResultSet resultSet = metadata.getTables(null, schemaname, tablename, null);
			result = resultSet.next();
			resultSet.close();
		} catch (SQLException e) {
			Util.logException(logger, e);
		}
		return result;
	}

	public static boolean isPhysicalTable(final String schemaname, final String tablename) {
		boolean result = false;
		try {
			DatabaseMetaData metadata = getJDBCConnection().getMetaData();
			// Limited to type "TABLE", so views and aliases give false.
			ResultSet resultSet = metadata.getTables(null, schemaname, tablename,  new String[] { "TABLE" });
			result = resultSet.next();
			resultSet.close();
		} catch (SQLException e) {
			Util.logException(logger, e);
		}
		return result;
	}

	public static Set<String> getTableIndexes(final String schemaname, final String tablename) {
		Set<String> result = new HashSet<>();
		try {
			DatabaseMetaData metadata = getJDBCConnection().getMetaData();
			// Asks for all indexes, not only unique ones, and allows approximate data. Rows with a
			// null INDEX_NAME carry table statistics and are skipped.
			ResultSet resultSet = metadata.getIndexInfo(null, schemaname, tablename, false, true);
			while(resultSet.next()) {
				String indexName = resultSet.getString("INDEX_NAME");
				if (! resultSet.wasNull()) {
					result.add(indexName);
				}
			}
			resultSet.close();
		} catch (SQLException e) {
			Util.logException(logger, e);
		}
		return result;
	}

	public static Set<String> getSchemaTables(final String schemaname) {
		Set<String> result = new HashSet<>();
		try {
			DatabaseMetaData metadata = getJDBCConnection().getMetaData();
			// Collects names of every table type in the schema; the set is empty on error.
			ResultSet resultSet = metadata.getTables(null, schemaname, null, null);
			while(resultSet.next()) {
				result.add(resultSet.getString("TABLE_NAME"));
			}
			resultSet.close();
		} catch (SQLException e) {
			Util.logException(logger, e);
		}
		return result;
	}

	public static String getTimestampType () {
		if (timestampTypeName == null) {
			initTimestampTypeName();
		}
		return timestampTypeName;
	}
	private static void initTimestampTypeName() {
		// The "timestamp" default stays when the lookup fails or no type maps to TIMESTAMP. If
		// several types map to it, the last row wins.
		timestampTypeName = "timestamp";
		try {
			DatabaseMetaData metadata = getJDBCConnection().getMetaData();
			ResultSet resultSet = metadata.getTypeInfo();
			while(resultSet.next()) {
				if (Types.TIMESTAMP == resultSet.getInt("DATA_TYPE")) {
					timestampTypeName = resultSet.getString("TYPE_NAME");
				}
			}
			resultSet.close();
		} catch (SQLException e) {
			Util.logException(logger, e);
		}
	}
}
