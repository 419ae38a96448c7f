package inform;

import com.ibm.db2.jcc.DB2Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The DB2 stand-in's server, started once in this JVM on a free port, and the settings of a
 * system whose location is a database of its own on it.
 */
public final class StandIn {

	private static int port;
	private static File data;
	private static int locations;

	private StandIn() {
	}

	public static synchronized int port() {
		if (port == 0) {
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			try {
				data = Files.createTempDirectory("db2data").toFile();
				DB2Server.start(port, data.getPath(), "318");
			} catch (IOException | SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return port;
	}

	/** The stand-in server's data folder. */
	public static File dataDir() {
		port();
		return data;
	}

	/** A new location on the stand-in. */
	public static synchronized String newLocation() {
		return "LOC" + (++locations) + "T" + ProcessHandle.current().pid();
	}

	/**
	 * Writes PRD1.ini into dir from the shipped sample, pointed at the location, with the given
	 * extra lines (key=value).
	 */
	public static File ini(File dir, String location, String... extra) throws IOException {
		String sample;
		try (InputStream in = StandIn.class.getResourceAsStream("/info-rm.ini")) {
			sample = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> lines = new ArrayList<>();
		for (String line : sample.split("\n")) {
			lines.add(line.replaceFirst("^DB2Port=.*", "DB2Port=" + port()).replaceFirst("^DB2Location=.*", "DB2Location=" + location));
		}
		lines.addAll(List.of(extra));
		File ini = new File(dir, "PRD1.ini");
		Files.write(ini.toPath(), lines, StandardCharsets.UTF_8);
		return ini;
	}

	public static Connection connect(String location) throws SQLException {
		try {
			Class.forName("com.ibm.db2.jcc.DB2Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return DriverManager.getConnection("jdbc:db2://localhost:" + port() + "/" + location, "INFORM", "changeit");
	}

	/** Runs each statement on the location. */
	public static void execute(String location, String... sql) throws SQLException {
		try (Connection c = connect(location); Statement s = c.createStatement()) {
			for (String q : sql) {
				s.execute(q);
			}
		}
	}

	/** The first column of the first row, or null. */
	public static Object scalar(String location, String sql) throws SQLException {
		try (Connection c = connect(location); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
