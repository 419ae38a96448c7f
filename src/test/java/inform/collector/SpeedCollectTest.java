/*
 * Runs the program's speed-collect, speed-aggregate, seq-hack, delete-today and luw-collect jobs
 * as separate processes against a StandIn location, then checks their exit codes, their console
 * output and the INFORM tables they fill. Each test first calls install, which writes the settings
 * file for a new location, imports the DDL and creates the two APP tables. workload then sends
 * statements through a JDBC connection, so the jobs find cached statements to collect. install
 * sets the field loc, and workload and count read it, so within a test install must run before
 * either of them.
 */
package inform.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import inform.ProgramRun;
import inform.StandIn;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Collect and aggregate: a workload on the stand-in, taken from its statement cache. */
class SpeedCollectTest {

	/**
	 * The workload and the DSC_HISTORY_TEMP assertions both match on this exact text. It is
	 * embedded unescaped inside single-quoted SQL literals, so it must stay free of quotes.
	 */
	private static final String INSERT = "INSERT INTO APP.ORDERS (ID, STATUS) VALUES (?, ?)";
	/**
	 * Joins orders to items on ORDER_ID. The aggregate test expects the parsed statement info of
	 * this text to show two affected tables, with APP as the database of both tablespace mappings.
	 */
	private static final String JOIN = "SELECT O.ID, I.QTY FROM APP.ORDERS O JOIN APP.ITEMS I ON I.ORDER_ID = O.ID WHERE O.STATUS = ?";

	@TempDir
	File dir;
	/**
	 * Location name of the current StandIn database. Each install sets it again, so after the
	 * second install in the aggregate test, later calls go to a new location.
	 */
	private String loc;

	/**
	 * Writes the settings file with the given extra settings, runs --ddl-import and requires exit
	 * code 0, then creates APP.ORDERS and APP.ITEMS. It returns the settings file so that a test
	 * can read or edit it later.
	 */
	private File install(String... settings) throws Exception {
		loc = StandIn.newLocation();
		File ini = StandIn.ini(dir, loc, settings);
		assertEquals(0, ProgramRun.system(dir, "--ddl-import").code);
		StandIn.execute(loc, "CREATE TABLE APP.ORDERS (ID INTEGER NOT NULL PRIMARY KEY, STATUS CHAR(1))",
				"CREATE TABLE APP.ITEMS (ID INTEGER, ORDER_ID INTEGER, QTY INTEGER)");
		return ini;
	}

	/** The application's statements, run through the stand-in. */
	private void workload(int from) throws Exception {
		// Each statement is prepared once and reused, so every pass of the loop adds one more
		// execution to the same two statement texts.
		try (Connection c = StandIn.connect(loc); PreparedStatement ins = c.prepareStatement(INSERT);
				PreparedStatement sel = c.prepareStatement(JOIN)) {
			// Makes twenty passes starting at the given id. With from 0 the ids are 0 to 19; a
			// later call with from 100 uses 100 to 119, which keeps the ORDERS primary key unique
			// across calls.
			for (int i = from; i < from + 20; i++) {
				ins.setInt(1, i);
				ins.setString(2, "O");
				ins.executeUpdate();
				sel.setString(1, "O");
				// The result set is closed without being read; only the execution matters here.
				sel.executeQuery().close();
			}
		}
	}

	/**
	 * Counts rows in an INFORM table. The argument may carry a WHERE clause after the table name,
	 * as most callers pass one.
	 */
	private Object count(String sql) throws Exception {
		return StandIn.scalar(loc, "SELECT COUNT(*) FROM INFORM." + sql);
	}

	@Test
	void collectTakesTheCacheAndReschedules() throws Exception {
		// Turns on rescheduling, starts from a 60-minute snapshot interval and opens the collect
		// window to the whole day.
		File ini = install("DYNAMIC_RESCHEDULE=1", "SnapshotInterval=60", "StartCollectTime=00:00", "EndCollectTime=23:59");
		workload(0);
		ProgramRun first = ProgramRun.system(dir, "--speed-collect");
		// INFOSTP and INFOPDCI belong to the DB2 host: the static SQL is skipped with code 4
		assertEquals(4, first.code, first.toString());
		assertTrue(first.out.contains("Skipping static SQL collection"), first.toString());
		assertTrue(first.out.contains("Replacement ratio: ?"), first.toString());
		// The first snapshot records twenty executions of the insert, one per workload pass, with
		// SQL type D.
		assertEquals(20L, ((Number) StandIn.scalar(loc, "SELECT STAT_EXEC FROM INFORM.DSC_HISTORY_TEMP WHERE STMT_TEXT = '" + INSERT + "'")).longValue());
		assertEquals("D", StandIn.scalar(loc, "SELECT SQL_TYPE FROM INFORM.DSC_HISTORY_TEMP WHERE STMT_TEXT = '" + INSERT + "'"));

		workload(100);
		ProgramRun second = ProgramRun.system(dir, "--speed-collect");
		// The second collect writes a second snapshot row for the same insert text; it does not
		// overwrite the first row.
		assertEquals(2, count("DSC_HISTORY_TEMP WHERE STMT_TEXT = '" + INSERT + "'"));
		// Once a previous snapshot exists, the ratio is printed as a number; on the first run it
		// was a question mark.
		assertTrue(second.out.contains("Replacement ratio: 0.00"), second.toString());
		assertTrue(second.out.matches("(?s).*\\nUC4-RescheduleParameter: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\n.*"), second.toString());
		// With DYNAMIC_RESCHEDULE=1, the second collect has rewritten SnapshotInterval in the
		// settings file from 60 to 75.
		assertTrue(Files.readString(ini.toPath()).contains("SnapshotInterval=75"));
	}

	@Test
	void aggregateReplaysEachDayAndAnalysesOnTheAnalyzeDay() throws Exception {
		// getValue gives the ISO day of the week, 1 for Monday up to 7 for Sunday, so ANALYZE_DAY
		// always names today and the analysis module starts.
		install("ANALYZE_DAY=" + LocalDate.now().getDayOfWeek().getValue());
		// a snapshot of three days ago, as the collector would have written it
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_HISTORY_TEMP VALUES (CURRENT TIMESTAMP - 3 DAYS, '" + JOIN.replace("'", "''")
				+ "', 0.5, 100, 'INFORM', 900, CURRENT TIMESTAMP - 4 DAYS, 100, 0.6, 'D')",
				// the archived snapshot of a statement that is no longer in the cache
				"INSERT INTO INFORM.DSC_HISTORY_ARCHIVE VALUES (777, CURRENT TIMESTAMP, 1.0, 10, 5, CURRENT TIMESTAMP, 10, 1.0)");
		// Adds today's executions on top of the inserted snapshot, so the collect finds the join
		// in the cache as well.
		workload(0);
		ProgramRun collect = ProgramRun.system(dir, "--speed-collect");
		assertEquals(4, collect.code, collect.toString());

		ProgramRun r = ProgramRun.system(dir, "--speed-aggregate");
		// The three-day-old snapshot is replayed under its own date, not today's.
		assertTrue(r.out.contains("Replay date: " + LocalDate.now().minusDays(3)), r.toString());
		assertTrue(r.out.contains("INFO-RM Analysis Module started."), r.toString());
		// Aggregation leaves two protocol rows and leaves DSC_HISTORY_TEMP empty.
		assertEquals(2, count("DSC_PPROTOCOL"));
		assertEquals(0, count("DSC_HISTORY_TEMP"));
		Object hash = StandIn.scalar(loc, "SELECT STMT_HASH_CODE FROM INFORM.DSC_STMT_INFO WHERE STMT_TEXT LIKE 'SELECT O.ID, I.QTY%'");
		// The join reads ORDERS and ITEMS, so its statement info counts two affected tables.
		assertEquals(2, StandIn.scalar(loc, "SELECT AFF_TABLES FROM INFORM.DSC_STMT_INFO WHERE STMT_HASH_CODE = " + hash));
		assertEquals(2, count("DSC_STMT_TS_MAPPING WHERE DBNAME = 'APP' AND STMT_HASH_CODE = " + hash));
		assertEquals(1, count("DSC_STMT_TBL_MAPPING WHERE \"SCHEMA\" = 'APP' AND NAME = 'ITEMS' AND STMT_HASH_CODE = " + hash));
		assertEquals(2, count("DSC_AGGR_HISTORY WHERE STMT_HASH_CODE = " + hash));
		// the elapsed time of the snapshot of three days ago: 0.6 over 100 executions
		assertEquals(0.006, ((Number) StandIn.scalar(loc, "SELECT AVG_STAT_ELAP FROM INFORM.DSC_AGGR_HISTORY"
				+ " WHERE TIMESTAMP = 1 AND STMT_HASH_CODE = " + hash)).doubleValue(), 1e-6);
		// The archived row of hash 777 is still there after aggregation.
		assertEquals(1, count("DSC_HISTORY_ARCHIVE WHERE STMT_HASH_CODE = 777"));

		// A fresh location with JUST_COLLECT=Y, where aggregation refuses to run and ends with
		// code 8.
		install("JUST_COLLECT=Y");
		ProgramRun off = ProgramRun.system(dir, "--speed-aggregate");
		assertEquals(8, off.code, off.toString());
		assertTrue(off.out.contains("Aggregating disabled."), off.toString());
	}

	@Test
	void infoSqlReplayRunsPerAggregationPoint() throws Exception {
		install("AggrPoints=06:00,12:00,18:00");
		// Two snapshots from yesterday, at 10:00 and at 15:00. The first falls between the points
		// 06:00 and 12:00, the second between 12:00 and 18:00.
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_HISTORY_TEMP VALUES (CAST(CURRENT DATE - 1 DAY AS TIMESTAMP) + 10 HOURS, '" + INSERT
				+ "', 0.5, 100, 'INFORM', 901, CURRENT TIMESTAMP - 4 DAYS, 100, 0.6, 'D'),"
				+ " (CAST(CURRENT DATE - 1 DAY AS TIMESTAMP) + 15 HOURS, '" + INSERT + "', 0.9, 150, 'INFORM', 901, CURRENT TIMESTAMP - 4 DAYS, 150, 1.0, 'D')");

		// Run normally, --replay-modus is refused with code 8, whatever the snapshots hold.
		ProgramRun refused = ProgramRun.system(dir, "--speed-aggregate", "--replay-modus", "INFO_SQL");
		assertEquals(8, refused.code, refused.toString());
		assertTrue(refused.out.contains("Ignoring --replay-modus option due to license problems."), refused.toString());

		// Run as CREATOR, the same options are accepted and the job ends with code 0.
		ProgramRun r = ProgramRun.systemAs("CREATOR", dir, "--speed-aggregate", "--replay-modus", "INFO_SQL");
		assertEquals(0, r.code, r.toString());
		// The first replay line names yesterday with aggregation number 1 at 12:00:00, the first
		// point that has a snapshot before it.
		assertTrue(r.out.contains("Replay date: " + LocalDate.now().minusDays(1) + " ( 1  /  12:00:00 )"), r.toString());
		assertTrue(r.out.contains("rows to analyze"), r.toString());
		// the points 12:00 and 18:00 each have a run since the point before: two aggregations of the day
		assertEquals(2, count("DSC_PPROTOCOL"));
		// One history row carries TIMESTAMP 1, the aggregation at the first point.
		assertEquals(1, count("DSC_AGGR_HISTORY WHERE TIMESTAMP = 1"));
	}

	@Test
	void seqHackCollectsAndReplaysAndDeleteTodayRemovesIt() throws Exception {
		install();
		workload(0);
		// One --seq-hack run both collects the cache and replays it: it ends with code 4 and
		// writes one protocol row and history rows for timestamp 1.
		ProgramRun r = ProgramRun.system(dir, "--seq-hack");
		assertEquals(4, r.code, r.toString());
		assertEquals(1, count("DSC_PPROTOCOL"));
		assertTrue(((Number) count("DSC_AGGR_HISTORY WHERE TIMESTAMP = 1")).intValue() > 0);

		// --delete-today removes today's protocol and aggregated history again.
		assertEquals(0, ProgramRun.system(dir, "--delete-today").code);
		assertEquals(0, count("DSC_PPROTOCOL"));
		assertEquals(0, count("DSC_AGGR_HISTORY"));
	}

	@Test
	void luwCollectRunsEachIntervalOfTheWindow() throws Exception {
		// A one-minute snapshot interval from midnight on; the end time is appended below, once
		// the minute is known.
		File ini = install("StartCollectTime=00:00", "SnapshotInterval=1");
		workload(0);
		// a window of this minute and the next, not one that a minute's turn would shorten
		LocalTime now = LocalTime.now();
		// The test is skipped near midnight, where adding a minute to the end time would wrap past
		// the start time.
		assumeTrue(now.isBefore(LocalTime.of(23, 57)));
		// After second 50 the test waits until just past the next minute. At second 55 it sleeps
		// 61 - 55 = 6 seconds and wakes at second 1.
		if (now.getSecond() > 50) {
			Thread.sleep((61L - now.getSecond()) * 1000);
		}
		// Appends EndCollectTime as HH:mm one minute from now, so the window covers the current
		// minute and the next one.
		Files.writeString(ini.toPath(), Files.readString(ini.toPath()) + "EndCollectTime="
				+ LocalTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("HH:mm")) + "\n");
		ProgramRun r = ProgramRun.system(dir, "--luw-collect");
		assertEquals(4, r.code, r.toString());
		// Two distinct snapshot timestamps, one for each one-minute interval of the window.
		assertEquals(2, StandIn.scalar(loc, "SELECT COUNT(DISTINCT TS) FROM INFORM.DSC_HISTORY_TEMP"), r.toString());
	}
}
