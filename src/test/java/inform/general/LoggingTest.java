/*
 * Drives the program end to end on a new location named in an ini file in a temporary folder: DDL
 * import, two collection runs, an extra snapshot row holding an UPSERT statement, then
 * aggregation. It then checks the omitted-statement report, a SpeedCollect warning in the
 * InfoRM-PRD1.log file, and the log and parse sections printed by --check.
 */
package inform.general;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.ProgramRun;
import inform.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log's other destinations: the error log file and DSC_LOGGING. */
class LoggingTest {

	@TempDir
	File dir;

	@Test
	void omittedStatementsAndCheckReadTheLog() throws Exception {
		String loc = StandIn.newLocation();
		StandIn.ini(dir, loc, "DYNAMIC_RESCHEDULE=1", "SnapshotInterval=60", "StartCollectTime=00:00", "EndCollectTime=23:59");
		ProgramRun usage = ProgramRun.system(dir);
		assertFalse(usage.out.contains("DSC_LOGGING"), usage.toString());
		ProgramRun.system(dir, "--ddl-import");
		StandIn.execute(loc, "CREATE TABLE APP.ORDERS (ID INTEGER, STATUS CHAR(1))", "SELECT ID FROM APP.ORDERS WHERE STATUS = 'O'");
		ProgramRun.system(dir, "--speed-collect");
		ProgramRun.system(dir, "--speed-collect");
		// a snapshot row that the parser omits
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_HISTORY_TEMP SELECT TS, 'UPSERT INTO APP.ORDERS VALUES (1)', 0.1, 5,"
				+ " 'INFORM', 999, CACHED_TS, 1, 0.1, 'D' FROM INFORM.DSC_HISTORY_TEMP FETCH FIRST ROW ONLY");
		// The row inserted above copies its other columns from the first row of
		// INFORM.DSC_HISTORY_TEMP, so it only exists if that table already holds a row when the
		// INSERT runs.
		ProgramRun.system(dir, "--speed-aggregate");

		ProgramRun omitted = ProgramRun.system(dir, "--omitted-stmts");
		assertTrue(omitted.out.contains(";Omitting statement (missing sqlStmtFeatureVector): UPSERT INTO APP.ORDERS VALUES (1)"),
				omitted.toString());

		assertTrue(Files.readString(new File(dir, "InfoRM-PRD1.log").toPath()).contains("WARN  [SpeedCollect] Skipping static SQL collection"));
		ProgramRun check = ProgramRun.system(dir, "--check");
		// (?s) lets .* cross line breaks, so this checks order only: the log's size line with a
		// number, then the dump header, then the warning found in the file above.
		assertTrue(check.out.matches("(?s).*InfoRM-PRD1.log \\(Size / Last mod.\\): \\d+ .*Error log dump \\(last 40 lines\\):"
				+ ".*Skipping static SQL collection.*"), check.toString());
		// The check needs at least two Success parsed entries under the dashed heading. A later
		// one must show "omitted: 1" followed by a space, so 10 or 11 would not match.
		assertTrue(check.out.matches("(?s).*Last 5 Parse Ratios:\\n-+\\n[^\\n]*:Success parsed: .*:Success parsed: \\d+ +/ omitted: 1 .*"), check.toString());
		assertTrue(check.out.matches("(?s).*Last Replacement Dates and Ratios:\\n-+\\n.*:UC4-RescheduleParameter: .*DSC_AGGR_HISTORY last .*"), check.toString());
	}
}
