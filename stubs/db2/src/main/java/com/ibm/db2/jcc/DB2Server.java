package com.ibm.db2.jcc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.Server;
import org.h2.tools.SimpleResultSet;

/**
 * Stand-in for a DB2 for z/OS subsystem: an H2 TCP server on loopback whose databases are the DB2
 * locations. The DB2 procedures that the program calls run here, inside the server: the monitor
 * traces it holds, the explain table maintenance and a folder that stands for the data sets.
 */
public final class DB2Server {

	private static final int LINE_WIDTH = 80;
	private static final Set<String> TRACES = new TreeSet<>();
	private static Path baseDir = Paths.get(".");

	private DB2Server() {
	}

	/** Usage: DB2Server [port] [data folder] [IFCID ...] */
	public static void main(String[] args) throws SQLException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50000;
		String dir = args.length > 1 ? args[1] : "db2data";
		String[] traces = args.length > 2 ? java.util.Arrays.copyOfRange(args, 2, args.length) : new String[] { "318" };
		Server s = start(port, dir, traces);
		System.out.println("DB2 stand-in listening on port " + s.getPort() + ", data in " + baseDir.toAbsolutePath());
	}

	/**
	 * Starts the server; the data sets that ADMIN_DS_BROWSE reads lie in the folder datasets of
	 * the data folder, one file per member: datasets/DSNAME/MEMBER.
	 */
	public static Server start(int port, String dir, String... traceIfcids) throws SQLException {
		baseDir = Paths.get(dir);
		synchronized (TRACES) {
			TRACES.clear();
			TRACES.addAll(List.of(traceIfcids));
		}
		return Server.createTcpServer("-tcpPort", Integer.toString(port), "-baseDir", dir, "-ifNotExists").start();
	}

	/** SYSPROC.ADMIN_COMMAND_DB2: -DIS TRACE and -STA TRACE(...) IFCID(n). */
	public static ResultSet adminCommand(String command, Integer length, String p3, String p4, Integer p5, Integer p6,
			Integer p7, Integer p8, Integer p9, Integer p10, Integer p11, String p12) throws SQLException {
		List<String> lines = new ArrayList<>();
		String cmd = command == null ? "" : command.trim().toUpperCase();
		Matcher sta = Pattern.compile("^-STA(RT)? TRACE\\(.*\\bIFCID\\((\\d+)\\).*").matcher(cmd);
		if (command == null) {
			// H2 asks for the columns first, with no arguments
		} else if (sta.matches()) {
			synchronized (TRACES) {
				TRACES.add(sta.group(2));
				lines.add("DSNW130I -DB2A MON TRACE STARTED, ASSIGNED TRACE NUMBER 0" + (TRACES.size() + 1));
			}
		} else if (cmd.startsWith("-DIS")) {
			lines.addAll(List.of("DSNW127I -DB2A CURRENT TRACE ACTIVITY IS -", "TNO TYPE   CLASS        DEST QUAL IFCID",
					"01  STAT   01,03,04,05* SMF  NO"));
			synchronized (TRACES) {
				for (String ifcid : TRACES) {
					lines.add(String.format("%02d  MON    01           OP1  NO   %s", lines.size() - 1, ifcid));
				}
			}
			lines.addAll(List.of("*********END OF DISPLAY TRACE SUMMARY DATA*********",
					"DSN9022I -DB2A DSNWVCM1 '-DISPLAY TRACE' NORMAL COMPLETION"));
		} else {
			throw new SQLException("DSN9010I -DB2A '" + cmd + "' IS NOT A COMMAND OF THE STAND-IN", "42601", -104);
		}
		// console lines are LINE_WIDTH characters wide, blank-padded
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("ROWNUM", Types.INTEGER, 10, 0);
		rs.addColumn("TEXT", Types.VARCHAR, LINE_WIDTH, 0);
		for (int i = 0; i < lines.size(); i++) {
			rs.addRow(i + 1, String.format("%-" + LINE_WIDTH + "s", lines.get(i)));
		}
		return rs;
	}

	/**
	 * SYSPROC.ADMIN_EXPLAIN_MAINT: DROP_AND_CREATE, CREATE_ALIAS or DROP of the explain table. The
	 * result's columns 4 and 5 are the OUT parameters return code and message.
	 */
	public static ResultSet explainMaint(Connection conn, String mode, String action, String p3, String table, String p5,
			String schema, String aliasSchema, String p8, String p9, String p10, String p11, String p12, String p13,
			String p14, String p15, String p16, String p17, String p18, String p19, Integer rc, String message)
			throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("ACTION", Types.VARCHAR, 32, 0);
		rs.addColumn("SCHEMA", Types.VARCHAR, 128, 0);
		rs.addColumn("ALIAS_SCHEMA", Types.VARCHAR, 128, 0);
		rs.addColumn("RETURN_CODE", Types.INTEGER, 10, 0);
		rs.addColumn("MESSAGE", Types.VARCHAR, 1331, 0);
		if (action == null) {
			// H2 asks for the columns first, with no arguments
			return rs;
		}
		String target = "\"" + schema + "\".\"" + table + "\"";
		String alias = "\"" + aliasSchema + "\".\"" + table + "\"";
		int code = 0;
		String msg = "";
		try (Statement s = conn.createStatement()) {
			switch (action.trim().toUpperCase()) {
			case "DROP_AND_CREATE":
				s.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");
				s.execute("DROP TABLE IF EXISTS " + target + " CASCADE");
				s.execute("CREATE TABLE " + target + " (STMT_ID INTEGER NOT NULL, STMT_TEXT VARCHAR(1000000),"
						+ " STAT_EXEC BIGINT, STAT_CPU DOUBLE, STAT_ELAP DOUBLE, STAT_PROW BIGINT,"
						+ " \"SCHEMA\" VARCHAR(128), CACHED_TS TIMESTAMP)");
				break;
			case "CREATE_ALIAS":
				s.execute("CREATE SCHEMA IF NOT EXISTS \"" + aliasSchema + "\"");
				s.execute("DROP SYNONYM IF EXISTS " + alias);
				s.execute("CREATE SYNONYM " + alias + " FOR " + target);
				break;
			case "DROP":
				s.execute("DROP TABLE IF EXISTS " + target);
				break;
			default:
				code = 12;
				msg = "DSNA6xxI ADMIN_EXPLAIN_MAINT: ACTION " + action + " IS NOT SUPPORTED BY THE STAND-IN";
			}
		} catch (SQLException e) {
			code = 12;
			msg = e.getMessage();
		}
		rs.addRow(action, schema, aliasSchema, code, msg);
		return rs;
	}

	/**
	 * SYSPROC.ADMIN_DS_BROWSE: the lines of a data set member, from datasets/DSNAME/MEMBER. A
	 * column per parameter: the OUT parameters return code and message are columns 5 and 6.
	 */
	public static ResultSet dsBrowse(Integer dataType, String dsName, String member, String dumpOption, Integer rc,
			String message) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("ROWNUM", Types.INTEGER, 10, 0);
		rs.addColumn("TEXT", Types.VARCHAR, LINE_WIDTH, 0);
		rs.addColumn("DSNAME", Types.VARCHAR, 44, 0);
		rs.addColumn("MEMBER", Types.VARCHAR, 8, 0);
		rs.addColumn("RETURN_CODE", Types.INTEGER, 10, 0);
		rs.addColumn("MESSAGE", Types.VARCHAR, 1331, 0);
		if (dsName == null) {
			// H2 asks for the columns first, with no arguments
			return rs;
		}
		Path file = baseDir.resolve("datasets").resolve(dsName.trim()).resolve(member == null ? "" : member.trim());
		try {
			int row = 0;
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				rs.addRow(++row, line, dsName, member, 0, "");
			}
		} catch (IOException e) {
			throw new SQLException("DSNA647I DATA SET " + dsName + "(" + member + ") NOT FOUND", "38000", -443);
		}
		return rs;
	}
}
