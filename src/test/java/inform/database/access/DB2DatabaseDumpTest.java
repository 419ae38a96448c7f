/*
 * Checks the --dump, --dump-tables and --replay-dump jobs. A dump writes dump.zip into the working
 * directory, with one CSV entry per table plus the settings file or CREATE scripts, and a replay
 * loads such an archive into another schema. dump reads the whole archive into a map from entry
 * name to UTF-8 text. latin1 starts the program with ISO-8859-1 as its default charset, so the
 * round trip shows that text survives whatever charset the platform uses.
 */
package inform.database.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.BehindLicense;
import inform.ProgramRun;
import inform.StandIn;
import inform.analysis.AnalysisData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --dump, --dump-tables and --replay-dump. */
class DB2DatabaseDumpTest {

	@TempDir
	File dir;

	/**
	 * Reads every entry fully as UTF-8 and maps its name, such as APP.FLAT.csv, to that text. A
	 * later call sees whatever the last dump wrote.
	 */
	private Map<String, String> dump() throws IOException {
		Map<String, String> entries = new HashMap<>();
		try (ZipFile zip = new ZipFile(new File(dir, "dump.zip"))) {
			for (ZipEntry e : java.util.Collections.list(zip.entries())) {
				entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	/** The program for PRD1 on a platform whose default charset is not UTF-8. */
	private ProgramRun latin1(String... args) {
		// Builds the same command that the system runs use, only so that the environment can be
		// changed before the start.
		ProcessBuilder pb = ProgramRun.command(dir, "INFO_RM", BehindLicense.class.getName(), ProgramRun.systemArgs(args));
		// The JVM reads JAVA_TOOL_OPTIONS at startup, so the child's file.encoding is ISO-8859-1.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=ISO-8859-1");
		return ProgramRun.run(pb, null);
	}

	@Test
	void dumpAndReplayKeepEveryRow() throws Exception {
		String loc = StandIn.newLocation();
		// Adds APP.FLAT to the dumped tables and leaves out INFORM.DSC_LOGGING; both are checked
		// in the archive below.
		StandIn.ini(dir, loc, "DumpAddTables=APP.FLAT", "DumpRemoveTables=INFORM.DSC_LOGGING");
		assertEquals(0, ProgramRun.system(dir, "--ddl-import").code);
		try (Connection c = StandIn.connect(loc)) {
			AnalysisData.fill(c, 21);
		}
		// One REORG row dated 90 days back, older than the 60-day window the dump keeps.
		StandIn.execute(loc, "INSERT INTO APP.FLAT VALUES (1, 'one')",
				"INSERT INTO INFOMAT.INFOHIST VALUES ('APP', 'FLAT', 'REORG', CURRENT TIMESTAMP - 90 DAYS, 'RB01')");
		assertEquals(0, ProgramRun.system(dir, "--analyze").code);
		// Sets up values that a round trip could spoil: protocol times after noon, a rollup date,
		// a STAT_EXEC above the INTEGER maximum and a statement text with non-ASCII letters.
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_PPROTOCOL VALUES (100, TIMESTAMP '2024-03-05 12:34:56'),"
				+ " (101, TIMESTAMP '2024-03-05 23:45:01')", "INSERT INTO INFORM.DSC_AGGR_HIST_ROLLUP (TS_YEAR, TS_MONTH,"
				+ " TS_KW, TS_DT, STMT_HASH_CODE) VALUES (2024, 3, 10, DATE '2024-03-05', " + AnalysisData.FLAT + ")",
				"UPDATE INFORM.DSC_AGGR_HISTORY SET STAT_EXEC = 5000000000 WHERE TIMESTAMP = 1",
				"UPDATE INFORM.DSC_STMT_INFO SET STMT_TEXT = 'SELECT ID FROM APP.FLAT WHERE TXT = ''Größe''' WHERE STMT_HASH_CODE = "
						+ AnalysisData.FLAT);

		assertEquals(0, latin1("--dump").code);
		Map<String, String> entries = dump();
		// The archive carries the settings file, with the location name in it.
		assertTrue(entries.get("PRD1.ini").contains("DB2Location=" + loc));
		assertTrue(entries.containsKey("SYSIBM.SYSTABLES.csv") && entries.containsKey("SYSIBM.SYSINDEXES.csv"));
		assertTrue(entries.get("APP.FLAT.csv").contains("\"one\""));
		assertFalse(entries.containsKey("INFORM.DSC_LOGGING.csv"));
		// REORG rows of the last 60 days only
		assertEquals(2, entries.get("INFOMAT.INFOHIST.csv").split("\r\n").length);

		// Replays the archive into schema REPLAY, under the same ISO-8859-1 default charset.
		ProgramRun replay = latin1("--replay-dump", "REPLAY");
		assertEquals(0, replay.code, replay.toString());
		// For each listed table, the INFORM row count equals the count of its REPLAY copy.
		for (String table : new String[] { "DSC_PPROTOCOL", "DSC_AGGR_HISTORY", "DSC_STMT_INFO", "DSC_STMT_TS_MAPPING",
				"DSC_DECISION", "DSC_DECISION_EXPLN" }) {
			assertEquals(StandIn.scalar(loc, "SELECT COUNT(*) FROM INFORM." + table),
					StandIn.scalar(loc, "SELECT COUNT(*) FROM REPLAY." + table), table);
		}
		// The INFOHIST copy sits in REPLAY without its INFOMAT schema and holds one row, matching
		// the single data line under the CSV header.
		assertEquals(1, StandIn.scalar(loc, "SELECT COUNT(*) FROM REPLAY.INFOHIST"));
		// times after noon and dates come back as they were
		assertEquals(Timestamp.valueOf("2024-03-05 12:34:56"), StandIn.scalar(loc, "SELECT TIMESTAMP FROM REPLAY.DSC_PPROTOCOL WHERE ID = 100"));
		assertEquals(Timestamp.valueOf("2024-03-05 23:45:01"), StandIn.scalar(loc, "SELECT TIMESTAMP FROM REPLAY.DSC_PPROTOCOL WHERE ID = 101"));
		assertEquals(Date.valueOf("2024-03-05"), StandIn.scalar(loc, "SELECT TS_DT FROM REPLAY.DSC_AGGR_HIST_ROLLUP WHERE TS_YEAR = 2024"));
		assertEquals(1060.0, ((Number) StandIn.scalar(loc, "SELECT LOG_AVG_STAT_CPU FROM REPLAY.DSC_AGGR_HISTORY"
				+ " WHERE STMT_HASH_CODE = " + AnalysisData.RISE + " AND TIMESTAMP = 1")).doubleValue(), 1e-6);
		// BIGINT values past the integer range, and text in UTF-8 whatever the platform's charset
		assertEquals(5000000000L, StandIn.scalar(loc, "SELECT MAX(STAT_EXEC) FROM REPLAY.DSC_AGGR_HISTORY"));
		assertEquals("SELECT ID FROM APP.FLAT WHERE TXT = 'Größe'", StandIn.scalar(loc, "SELECT STMT_TEXT FROM REPLAY.DSC_STMT_INFO"
				+ " WHERE STMT_HASH_CODE = " + AnalysisData.FLAT));
	}

	@Test
	void replayOfRowsThatDoNotFitTheirTableEndsAbnormally() throws Exception {
		// A settings file for a new location with no DDL imported; the archive written next holds
		// one entry.
		StandIn.ini(dir, StandIn.newLocation());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "dump.zip")))) {
			zip.putNextEntry(new ZipEntry("INFORM.DSC_PPROTOCOL.csv"));
			// The header adds a NOTE column to ID and TIMESTAMP, and its row fills all three
			// columns; replaying it ends with code 8.
			zip.write("\"ID\";\"TIMESTAMP\";\"NOTE\"\r\n\"1\";\"05-Mar-2024 12:34:56\";\"x\"\r\n".getBytes(StandardCharsets.UTF_8));
		}
		ProgramRun replay = ProgramRun.system(dir, "--replay-dump", "REPLAY");
		assertEquals(8, replay.code, replay.toString());
	}

	@Test
	void dumpTablesWritesCreateScriptsAndFollowingTablesDumpTheirListAlone() throws Exception {
		String loc = StandIn.newLocation();
		// DumpFollowingTables limits a plain --dump to the listed table, as the last assertion
		// shows.
		StandIn.ini(dir, loc, "DumpFollowingTables=APP.ORDERS");
		assertEquals(0, ProgramRun.system(dir, "--ddl-import").code);
		StandIn.execute(loc, "CREATE TABLE APP.ORDERS (ID INTEGER, STATUS CHAR(1), NOTE VARCHAR(40), TS TIMESTAMP)",
				"INSERT INTO APP.ORDERS VALUES (7, 'O', 'n', TIMESTAMP '2026-01-02 03:04:05')");

		// Takes a comma-separated list of qualified names. Each table gets a CSV entry and a CS-
		// script named by its bare table name.
		assertEquals(0, ProgramRun.system(dir, "--dump-tables", "APP.ORDERS,INFORM.DSC_PPROTOCOL").code);
		Map<String, String> entries = dump();
		// Lines end in CRLF and the CREATE script drops the schema, naming only ORDERS.
		assertEquals("CREATE TABLE ORDERS ( \r\nID INTEGER,\r\nSTATUS CHAR(1),\r\nNOTE VARCHAR(40),\r\nTS TIMESTAMP\r\n);\r\n",
				entries.get("CS-ORDERS.sql"));
		// Every value is quoted and separated by semicolons, and the timestamp is written as day,
		// short month name, year and time.
		assertTrue(entries.get("APP.ORDERS.csv").contains("\"7\";\"O\";\"n\";\"02-Jan-2026 03:04:05\""),
				entries.get("APP.ORDERS.csv"));
		assertTrue(entries.containsKey("CS-DSC_PPROTOCOL.sql"));

		assertEquals(0, ProgramRun.system(dir, "--dump").code);
		// With DumpFollowingTables set, --dump writes only the listed table's CSV and script.
		assertEquals(java.util.Set.of("APP.ORDERS.csv", "CS-ORDERS.sql"), dump().keySet());
	}
}
