/*
 * Runs the program end to end in separate JVMs against a fresh location for each test. install
 * writes PRD1.ini, imports the DDL and fills the history with AnalysisData. Each test then runs
 * one or more program modes through ProgramRun and checks the resulting rows with COUNT and scalar
 * queries. The runs within a test build on each other's table contents, so their order matters.
 */
package inform.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.ProgramRun;
import inform.StandIn;

import java.io.File;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.temporal.IsoFields;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Analysis and decisions on days of history made as the collector and utilities write them. */
class AnalyzeRunTest {

	/**
	 * JUnit gives each test a new empty folder, which receives PRD1.ini and is the working folder
	 * of every run.
	 */
	@TempDir
	File dir;
	/**
	 * This field is set by install, so every helper below needs install to have run first.
	 */
	private String loc;

	private void install(int days, String... settings) throws Exception {
		loc = StandIn.newLocation();
		StandIn.ini(dir, loc, settings);
		// The import must succeed before fill, because fill inserts into INFORM tables.
		assertEquals(0, ProgramRun.system(dir, "--ddl-import").code);
		try (Connection c = StandIn.connect(loc)) {
			AnalysisData.fill(c, days);
		}
	}

	private Object decision(String tsname) throws Exception {
		// This returns null when the table space has no decision row.
		return StandIn.scalar(loc, "SELECT DECISION FROM INFORM.DSC_DECISION WHERE TSNAME = '" + tsname + "'");
	}

	private int count(String sql) throws Exception {
		// The argument is the remainder after "FROM INFORM.", for example "DSC_PPROTOCOL WHERE ID
		// = 1". COUNT always gives one row.
		return ((Number) StandIn.scalar(loc, "SELECT COUNT(*) FROM INFORM." + sql)).intValue();
	}

	@Test
	void analyzeDecidesOnlineAndOfflineAndArchives() throws Exception {
		install(21);
		// the mappings of statements added over 14 days ago are refreshed from the catalog first
		StandIn.execute(loc, "UPDATE INFORM.DSC_STMT_INFO SET STMT_ADDED = CURRENT TIMESTAMP - 20 DAYS",
				"UPDATE INFORM.DSC_STMT_TS_MAPPING SET TSNAME = 'GONE' WHERE STMT_HASH_CODE = " + AnalysisData.RISE);
		ProgramRun r = ProgramRun.system(dir, "--analyze");
		assertEquals(0, r.code, r.toString());
		// Together with the next line, this shows that the refresh replaced the GONE mapping
		// rather than adding rows next to it.
		assertEquals(2, count("DSC_STMT_TS_MAPPING WHERE DBNAME = 'APP' AND TSNAME IN ('RISE', 'FLAT')"));
		assertEquals(2, count("DSC_STMT_TS_MAPPING"));
		assertEquals("Y", decision("RISE"));
		// FLAT may be decided N or U.
		assertTrue("NU".contains((String) decision("FLAT")));
		assertEquals(1, count("DSC_DECISION_EXPLN WHERE TSNAME = 'RISE' AND RULE_NAME = 'Logarithmic Regression since last Reorg'"));
		assertEquals(1, count("DSC_DECISION_EXPLN WHERE TSNAME = 'RISE' AND RULE_NAME = 'STMT_RESULT'"));
		// the index spaces of the decided table spaces follow their decision
		assertEquals("Y", decision("RISE_IX1"));
		assertTrue(r.out.contains("LogRotation finished."), r.toString());

		// Only the output of this run is checked, not its exit code.
		ProgramRun online = ProgramRun.system(dir, "--analyze-hack", "true");
		assertTrue(online.out.contains("LogRotation finished."), online.toString());
		assertEquals(5, count("DSC_DECISION_ARCHIVE"));
		assertEquals(count("DSC_DECISION_EXPLN"), count("DSC_DECISION_EXPLN_ARCHIVE"));
		// The highest archived interval end is 21, the last day id that fill writes.
		assertEquals(21, StandIn.scalar(loc, "SELECT MAX(INTERVAL_TO) FROM INFORM.DSC_DECISION_EXPLN_ARCHIVE"));

		ProgramRun offline = ProgramRun.system(dir, "--analyze-hack", "false");
		assertEquals(0, offline.code, offline.toString());
		// The offline run does no log rotation.
		assertFalse(offline.out.contains("LogRotation"), offline.toString());
		assertEquals(2, count("DSC_DECISION"));
		// Re-inserting the index spaces afterwards keeps RISE_IX1 at Y.
		assertEquals(0, ProgramRun.system(dir, "--insert-ix").code);
		assertEquals("Y", decision("RISE_IX1"));
	}

	@Test
	void analyzeReadsTheLogarithmicCostWithItsFraction() throws Exception {
		// After the update, id 17 holds ln(2020) ≈ 7.611 and id 21 holds ln(2260) ≈ 7.723. The
		// integer part stays 7 and only the fraction grows.
		install(21);
		// the collector writes the logarithm of the cost, a small number with a fraction
		StandIn.execute(loc, "UPDATE INFORM.DSC_AGGR_HISTORY SET LOG_AVG_STAT_CPU = LN(LOG_AVG_STAT_CPU),"
				+ " LOG_AVG_STAT_CPU_PER_LINE = LN(LOG_AVG_STAT_CPU_PER_LINE)");
		ProgramRun r = ProgramRun.system(dir, "--analyze");
		assertEquals(0, r.code, r.toString());
		assertEquals("Y", decision("RISE"), r.toString());
		// the cost of the last five days rises in the fraction alone
		assertTrue(((Number) StandIn.scalar(loc, "SELECT FACTOR_CHANGE FROM INFORM.DSC_DECISION_EXPLN"
				+ " WHERE TSNAME = 'RISE' AND RULE_NAME = 'Last 5-Days'")).doubleValue() > 0, r.toString());
	}

	@Test
	void reorgsAfterTheRunFillReorgBedAndRb07IndexSpaces() throws Exception {
		install(21);
		// The first offline analysis runs before any new reorg, so REORGBED is still empty.
		ProgramRun.system(dir, "--offline-analysis");
		assertNull(StandIn.scalar(loc, "SELECT REORGBED FROM INFORM.DSC_DECISION WHERE TSNAME = 'RISE'"));
		// Both reorgs happen after that run, one with RB01 on the table space and one with RB07 on
		// its index space.
		StandIn.execute(loc, "INSERT INTO INFOMAT.INFOHIST VALUES ('APP', 'RISE', 'REORG', CURRENT TIMESTAMP, 'RB01'),"
				+ " ('APP', 'RISE_IX1', 'REORG', CURRENT TIMESTAMP, 'RB07')");

		ProgramRun r = ProgramRun.system(dir, "--check", "--update-ix");
		assertEquals("RB01", ((String) StandIn.scalar(loc, "SELECT REORGBED FROM INFORM.DSC_DECISION WHERE TSNAME = 'RISE'")).trim());
		// its table space is decided Y for a reorg of its own, so the RB07 index space is not
		assertEquals("N", StandIn.scalar(loc, "SELECT DECISION FROM INFORM.DSC_DECISION WHERE TSNAME = 'RISE_IX1' AND REORGBED = 'RB07'"));
		// The report must have a line starting "RB07 0 1" and, after it, a line starting "ALL".
		assertTrue(r.out.matches("(?s).*\\nRB07 +0 +1 .*\\nALL .*"), r.toString());
	}

	@Test
	void logRotateRollsUpWeeksAndDeletesAfterMonths() throws Exception {
		// Sixty days span several weeks, enough for the weekly rollup and deletion to have rows to
		// work on.
		install(60);
		// This is a rollup row for week 10 of 2020, old enough that the run must delete it.
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_AGGR_HIST_ROLLUP (TS_YEAR, TS_MONTH, TS_KW, STMT_HASH_CODE) VALUES (2020, 0, 10, 1001)");
		ProgramRun r = ProgramRun.system(dir, "--analyze");
		assertEquals(0, r.code, r.toString());
		// At least two weekly rows (TS_DT null) must exist for RISE.
		assertTrue(count("DSC_AGGR_HIST_ROLLUP WHERE TS_DT IS NULL AND STMT_HASH_CODE = " + AnalysisData.RISE) >= 2);
		assertEquals(0, count("DSC_AGGR_HIST_ROLLUP WHERE TS_YEAR = 2020"));
		// the protocol of the rolled-up weeks is gone, but for the first id
		assertTrue(count("DSC_PPROTOCOL") < 60);
		assertEquals(1, count("DSC_PPROTOCOL WHERE ID = 1"));
	}

	@Test
	void infoSqlAggregationAnalysesAndRollsUpDailyThenWeekly() throws Exception {
		// ANALYZE_DAY is set to today's ISO weekday value (Monday is 1, Sunday is 7), so the run
		// falls on the analysis day.
		install(60, "ANALYZE_DAY=" + LocalDate.now().getDayOfWeek().getValue(), "AggrPoints=06:00,23:00");
		LocalDate old = LocalDate.now().minusDays(100);
		// the logarithm of the cost, as the collector writes it
		StandIn.execute(loc, "DELETE FROM INFOMAT.INFOHIST", "UPDATE INFORM.DSC_AGGR_HISTORY SET LOG_AVG_STAT_CPU = LN(LOG_AVG_STAT_CPU)",
				"INSERT INTO INFORM.DSC_HISTORY_TEMP VALUES (CURRENT TIMESTAMP, 'SELECT TXT FROM APP.RISE WHERE ID = ?',"
						+ " 0.5, 100, 'INFORM', 901, CURRENT TIMESTAMP, 100, 0.6, 'D')",
				// a daily rollup row of a day whose protocol rows an earlier rotation removed
				"INSERT INTO INFORM.DSC_AGGR_HIST_ROLLUP (TS_YEAR, TS_MONTH, TS_KW, TS_DT, STMT_HASH_CODE, DELTA_STAT_EXEC)"
						+ " VALUES (" + old.get(IsoFields.WEEK_BASED_YEAR) + ", " + old.getMonthValue() + ", "
						+ old.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) + ", CURRENT DATE - 100 DAYS, " + AnalysisData.RISE + ", 10)");
		// The license type is CREATOR, which BehindLicense maps to BOTH. The option then selects
		// INFO_SQL, and the asserted log line checks that choice.
		ProgramRun r = ProgramRun.systemAs("CREATOR", dir, "--speed-aggregate", "--replay-modus", "INFO_SQL");
		assertEquals(0, r.code, r.toString());
		assertTrue(r.out.contains("Phase 3 finished successfully."), r.toString());
		assertTrue(r.out.contains("LogRotation started with replay mode INFO_SQL"), r.toString());
		assertTrue(count("DSC_AGGR_HIST_ROLLUP WHERE TS_DT IS NOT NULL") > 0);
		assertTrue(count("DSC_AGGR_HIST_ROLLUP WHERE TS_DT IS NULL AND TS_MONTH = 0") > 0);
		// No protocol row older than 15 days may remain.
		assertEquals(0, count("DSC_PPROTOCOL WHERE TIMESTAMP < CURRENT TIMESTAMP - 15 DAYS"));
		// The daily row from 100 days ago is removed even though its protocol rows were already
		// gone.
		assertEquals(0, count("DSC_AGGR_HIST_ROLLUP WHERE TS_DT = CURRENT DATE - 100 DAYS"));
		// its rise lies in the fraction
		assertEquals("N", StandIn.scalar(loc, "SELECT TREND FROM INFORM.DSC_STMT_INFO WHERE STMT_HASH_CODE = " + AnalysisData.RISE));
	}
}
