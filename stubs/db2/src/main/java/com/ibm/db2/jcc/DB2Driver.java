/*
 * Imitates IBM's DB2 JDBC driver on top of H2. Connections, statements, result sets and metadata
 * are wrapped in proxies. DB2 SQL is rewritten into H2's dialect on the way in, and values and
 * some errors are reshaped to look like DB2's on the way out.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for IBM's DB2 JDBC driver. A type 4 URL jdbc:db2://host:port/LOCATION opens the H2
 * database LOCATION on the H2 server of DB2Server; the driver bridges the DB2 for z/OS dialect and
 * catalog that the program uses. The type 2 form fails, as it does without a local DB2 client.
 */
public class DB2Driver implements Driver {

	private static final String TYPE4 = "jdbc:db2://";
	private static final String SQLID = "COALESCE(@DB2_SQLID, CURRENT_USER)";
	private static final Set<Integer> NOT_FOUND = Set.of(42102, 42103, 42104, 42112, 90022, 90036, 90037, 90057, 90077, 90079);
	private static final Set<Integer> EXISTS = Set.of(42101, 42111, 90035, 90045, 90076, 90078);
	private static final Map<String, String> TYPE_NAMES = Map.of("CHARACTER VARYING", "VARCHAR", "CHARACTER", "CHAR",
			"DOUBLE PRECISION", "DOUBLE", "NUMERIC", "DECIMAL", "CHARACTER LARGE OBJECT", "CLOB",
			"BINARY LARGE OBJECT", "BLOB", "BASE TABLE", "TABLE");
	private static final String UNIT = "(MICROSECOND|SECOND|MINUTE|HOUR|DAY|MONTH|YEAR)S?\\b";
	private static final Pattern DURATION = Pattern.compile("([+-])\\s*(\\d+)\\s+" + UNIT, Pattern.CASE_INSENSITIVE);
	private static final Pattern EXPR_DURATION = Pattern.compile(
			"([+-])\\s*(\\((?:[^()']|\\([^()]*\\))*\\))\\s*" + UNIT, Pattern.CASE_INSENSITIVE);
	private static final Pattern SET_SQLID = Pattern.compile("^SET\\s+CURRENT\\s+SQLID\\s*=?\\s*'([^']*)'$", Pattern.CASE_INSENSITIVE);
	private static final Pattern SET_SCHEMA = Pattern.compile("^SET\\s+(CURRENT\\s+)?SCHEMA\\s*=?\\s*'([^']*)'$", Pattern.CASE_INSENSITIVE);
	private static final Pattern ALIAS = Pattern.compile("^(CREATE|DROP)\\s+ALIAS\\s+(?!.*\\bFOR\\s+')", Pattern.CASE_INSENSITIVE);
	/** DB2 creates the schema of a new object implicitly. */
	private static final Pattern IMPLICIT_SCHEMA = Pattern.compile(
			"^CREATE\\s+(TABLE|VIEW|INDEX|UNIQUE\\s+INDEX|SYNONYM)\\s+\"?(\\w+)\"?\\.", Pattern.CASE_INSENSITIVE);
	private static final Pattern RETURN_VALUE_CALL = Pattern.compile("^\\{\\s*\\?\\s*=\\s*CALL\\s+(.*)\\}$", Pattern.CASE_INSENSITIVE);
	private static final Pattern DELETE = Pattern.compile("^DELETE\\s+FROM\\s+\"?(\\w+)\"?\\.\"?(\\w+)\"?\\s+", Pattern.CASE_INSENSITIVE);
	private static final Pattern SINGLE_TABLE_VIEW = Pattern.compile(
			"(?is)^SELECT\\s.*\\sFROM\\s+(\"\\w+\"\\.\"\\w+\")\\s*$");
	private static final Pattern EXPLAIN_CACHE = Pattern.compile("^EXPLAIN\\s+STMTCACHE\\s+ALL$", Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// A type 2 URL always fails in this stub. IBM's driver can connect through it where a
		// local DB2 client is installed.
		if (!url.startsWith(TYPE4)) {
			throw new SQLException("[jcc][t2zos] Failure in loading native library db2jcct2: no local DB2 client for " + url,
					"08001", -4472);
		}
		// jdbc:db2://host:port/LOCATION, maybe followed by :property=value;...
		String[] hostAndLocation = url.substring(TYPE4.length()).split("[:;](?=[^/]*$)", 2)[0].split("/", 2);
		Properties h2 = new Properties();
		h2.setProperty("user", info.getProperty("user", ""));
		h2.setProperty("password", info.getProperty("password", ""));
		Connection c;
		try {
			// IBM's driver talks DRDA to a DB2 server. This stub instead opens an H2 TCP database
			// named after the upper-cased location, in H2's DB2 mode.
			c = new org.h2.Driver().connect("jdbc:h2:tcp://" + hostAndLocation[0] + "/" + hostAndLocation[1].toUpperCase()
					+ ";MODE=DB2;DB_CLOSE_DELAY=-1", h2);
		} catch (SQLException e) {
			throw db2(e);
		}
		DB2Catalog.install(c);
		return (Connection) wrap(c, Connection.class, c);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:db2:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 4;
	}

	@Override
	public int getMinorVersion() {
		return 33;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	// ----------------------------------------------------------------------------------------------

	/** Wraps an H2 object so that the SQL going in and the values coming out look like DB2's. */
	private static Object wrap(Object target, Class<?> type, Connection h2) {
		return wrap(target, type, h2, false);
	}

	/**
	 * With returnValue, the statement was written {? = CALL ...}: parameter 1 is the procedure's
	 * result, which comes back as its result set, and the others move down by one.
	 */
	private static Object wrap(Object target, Class<?> type, Connection h2, boolean returnValue) {
		InvocationHandler h = (proxy, m, args) -> {
			if (returnValue && args != null && args.length > 0 && args[0] instanceof Integer
					&& m.getName().matches("(set|get|register).*")) {
				if ((Integer) args[0] == 1) {
					return null;
				}
				args[0] = (Integer) args[0] - 1;
			}
			return invoke(target, m, args, h2);
		};
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	private static Object invoke(Object target, Method m, Object[] args, Connection h2) throws Throwable {
		String name = m.getName();
		if (args != null && args.length > 0 && args[0] instanceof String && !(target instanceof ResultSet)
				&& !(target instanceof DatabaseMetaData) && (name.startsWith("execute") || name.startsWith("prepare")
						|| name.equals("addBatch") || name.equals("nativeSQL"))) {
			if (EXPLAIN_CACHE.matcher(((String) args[0]).trim()).matches()) {
				DB2Catalog.explainStmtCache(h2);
				return name.equals("execute") ? Boolean.FALSE : Integer.valueOf(0);
			}
			Matcher call = RETURN_VALUE_CALL.matcher(((String) args[0]).trim());
			if (name.equals("prepareCall") && call.matches()) {
				args[0] = translate("CALL " + call.group(1));
				return wrap(m.invoke(target, args), CallableStatement.class, h2, true);
			}
			args[0] = deleteThroughView(translate((String) args[0]), h2);
			Matcher create = IMPLICIT_SCHEMA.matcher((String) args[0]);
			if (create.find()) {
				try (Statement s = h2.createStatement()) {
					s.execute("CREATE SCHEMA IF NOT EXISTS \"" + create.group(2) + "\"");
				}
			}
		}
		if (target instanceof DatabaseMetaData && name.equals("getTables") && args[3] != null) {
			String[] types = ((String[]) args[3]).clone();
			for (int i = 0; i < types.length; i++) {
				types[i] = "TABLE".equals(types[i]) ? "BASE TABLE" : types[i];
			}
			args[3] = types;
		}
		// These values are fixed in this stub whatever database lies behind. IBM's driver reports
		// the product name and version of the server it is connected to.
		if (target instanceof DatabaseMetaData && name.equals("getDatabaseProductVersion")) {
			return "DSN12015";
		}
		if (target instanceof DatabaseMetaData && name.equals("getDatabaseProductName")) {
			return "DB2";
		}
		if (target instanceof DatabaseMetaData && name.equals("getDatabaseMajorVersion")) {
			return 12;
		}
		Object result;
		try {
			result = m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof SQLException ? db2((SQLException) e.getCause()) : e.getCause();
		}
		if (result instanceof ResultSet && !(result instanceof Proxy)) {
			return wrap(result, ResultSet.class, h2);
		} else if (result instanceof CallableStatement) {
			return wrap(result, CallableStatement.class, h2);
		} else if (result instanceof PreparedStatement) {
			return wrap(result, PreparedStatement.class, h2);
		} else if (result instanceof Statement) {
			return wrap(result, Statement.class, h2);
		} else if (result instanceof DatabaseMetaData) {
			return wrap(result, DatabaseMetaData.class, h2);
		} else if (target instanceof ResultSet || target instanceof CallableStatement) {
			return db2Value(result, name, args);
		}
		return result;
	}

	/** COUNT and SUM come back as INTEGER, as in DB2; catalog type names are DB2's. */
	private static Object db2Value(Object value, String method, Object[] args) {
		if (value instanceof Long && (Long) value == ((Long) value).intValue() && method.equals("getObject")) {
			return ((Long) value).intValue();
		} else if (value instanceof Float && method.equals("getObject")) {
			return ((Float) value).doubleValue();
		} else if (value instanceof String && method.equals("getString") && args[0] instanceof String
				&& ("TYPE_NAME".equals(args[0]) || "TABLE_TYPE".equals(args[0]))) {
			return TYPE_NAMES.getOrDefault(value, (String) value);
		}
		return value;
	}

	/** H2's "not found" and "already exists" errors get DB2's SQLCODEs -204 and -601. */
	static SQLException db2(SQLException e) {
		// Only the listed H2 not-found and already-exists codes become SQLCODEs -204 and -601.
		// Every other H2 error passes through with H2's own codes, whereas a DB2 server gives its
		// own SQLCODE for each failure.
		if (NOT_FOUND.contains(e.getErrorCode())) {
			return new SQLException("DB2 SQL Error: SQLCODE=-204, SQLSTATE=42704: " + e.getMessage(), "42704", -204, e);
		} else if (EXISTS.contains(e.getErrorCode())) {
			return new SQLException("DB2 SQL Error: SQLCODE=-601, SQLSTATE=42710: " + e.getMessage(), "42710", -601, e);
		}
		return e;
	}

	/** DB2 deletes through a view on a single table; H2 needs the table itself. */
	private static String deleteThroughView(String sql, Connection h2) throws SQLException {
		Matcher m = DELETE.matcher(sql);
		if (!m.find()) {
			return sql;
		}
		try (PreparedStatement ps = h2.prepareStatement("SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS"
				+ " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			ps.setString(1, m.group(1).toUpperCase());
			ps.setString(2, m.group(2).toUpperCase());
			try (ResultSet rs = ps.executeQuery()) {
				Matcher table = rs.next() ? SINGLE_TABLE_VIEW.matcher(rs.getString(1)) : null;
				return table != null && table.matches() ? m.replaceFirst("DELETE FROM " + Matcher.quoteReplacement(table.group(1)) + " ") : sql;
			}
		}
	}

	/** Turns the DB2 dialect that the program uses into H2's. */
	static String translate(String sql) {
		String s = sql.trim();
		Matcher m = SET_SQLID.matcher(s);
		if (m.matches()) {
			return "SET @DB2_SQLID = '" + m.group(1).toUpperCase() + "'";
		}
		m = SET_SCHEMA.matcher(s);
		if (m.matches()) {
			// DB2 takes a schema that has no objects yet; H2 needs it to exist
			String schema = "\"" + m.group(2).toUpperCase() + "\"";
			return "CREATE SCHEMA IF NOT EXISTS " + schema + "; SET SCHEMA " + schema;
		}
		m = ALIAS.matcher(s);
		if (m.find()) {
			s = m.replaceFirst("$1 SYNONYM ");
		}
		s = s.replaceFirst("(?i)^CALL\\s+(ADMIN_\\w+)", "CALL SYSPROC.$1");
		// dropping a table drops the views on it, too
		s = s.replaceFirst("(?i)^(DROP\\s+TABLE\\s+\\S+)$", "$1 CASCADE");
		s = outsideLiterals(s, DURATION, r -> r.group(1) + " INTERVAL '" + r.group(2) + "' " + r.group(3));
		s = outsideLiterals(s, EXPR_DURATION, r -> r.group(1) + " " + r.group(2) + " * INTERVAL '1' " + r.group(3));
		s = outsideLiterals(s, Pattern.compile("(?i)\\bCURRENT\\s+SQLID\\b"), r -> SQLID);
		s = outsideLiterals(s, Pattern.compile("(?i)\\bDAYOFWEEK_ISO\\s*\\("), r -> "ISO_DAY_OF_WEEK(");
		s = outsideLiterals(s, Pattern.compile("(?i)\\bWEEK_ISO\\s*\\("), r -> "ISO_WEEK(");
		s = outsideLiterals(s, Pattern.compile("(?i)\\bEND\\s+CASE\\b"), r -> "END \"CASE\"");
		s = outsideLiterals(s, Pattern.compile("(?i)\\s+CCSID\\s+(UNICODE|EBCDIC|ASCII)\\b"), r -> "");
		s = castCalls(s, "DATE");
		s = castCalls(s, "TIME");
		return s;
	}

	/** DATE(x) and TIME(x) become CAST(x AS DATE) and CAST(x AS TIME). */
	private static String castCalls(String sql, String type) {
		Pattern p = Pattern.compile("(?i)(?<![\\w.\"])" + type + "\\s*\\(");
		String s = sql;
		Matcher m = p.matcher(s);
		int from = 0;
		while (m.find(from)) {
			if (inLiteral(s, m.start())) {
				from = m.end();
				continue;
			}
			int depth = 1;
			int i = m.end();
			boolean literal = false;
			for (; i < s.length() && depth > 0; i++) {
				char c = s.charAt(i);
				literal ^= c == '\'';
				depth += literal ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
			}
			s = s.substring(0, m.start()) + "CAST(" + s.substring(m.end(), i - 1) + " AS " + type + ")" + s.substring(i);
			from = m.start() + 5;
			m = p.matcher(s);
		}
		return s;
	}

	private static String outsideLiterals(String sql, Pattern p, Function<Matcher, String> replacement) {
		Matcher m = p.matcher(sql);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(inLiteral(sql, m.start()) ? m.group() : replacement.apply(m)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static boolean inLiteral(String sql, int pos) {
		int quotes = 0;
		for (int i = 0; i < pos; i++) {
			quotes += sql.charAt(i) == '\'' ? 1 : 0;
		}
		return quotes % 2 == 1;
	}
}
