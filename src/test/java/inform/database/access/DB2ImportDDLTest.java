/*
 * Runs the program's install and maintenance jobs against a StandIn location. They cover writing
 * out the bundled scripts, generating their hash codes, importing, truncating and dropping the
 * DDL, checking, changing a setting, reading the subsystem traces, taking the schema from a
 * parmlib member, and upgrading from an older schema version. Each job runs as its own process
 * through run or ProgramRun.start. The tests then read back the exit codes, the console output,
 * the settings file and the database catalogue.
 */
package inform.database.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.ProgramRun;
import inform.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install and maintenance jobs against the stand-in. */
class DB2ImportDDLTest {

	@TempDir
	File dir;

	/**
	 * Runs the program as the system that ProgramRun.system sets up in dir.
	 */
	private ProgramRun run(String... args) {
		return ProgramRun.system(dir, args);
	}

	/**
	 * Loads a classpath resource from the root and decodes the whole of it as UTF-8.
	 */
	private static String resource(String name) throws Exception {
		return new String(DB2ImportDDLTest.class.getResourceAsStream("/" + name).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void writeOutCopiesTheScriptsWithoutHashCodes() throws Exception {
		// Copies the bundled scripts and a settings template into dir; the copies leave out the
		// hash-code comment lines.
		ProgramRun r = ProgramRun.start(dir, "-i", "NEW1.ini", "--write-out");
		assertEquals(0, r.code, r.toString());
		String ddl = Files.readString(new File(dir, "ddl-dsc.sql").toPath());
		assertTrue(ddl.contains("CREATE TABLE IDADMRM.DSC_LOGGING"));
		assertFalse(ddl.contains("--HashCode"));
		assertTrue(new File(dir, "ddl-plan.sql").exists());
		assertTrue(Files.readString(new File(dir, "info-rm.ini").toPath()).contains("DB2Location="));
	}

	@Test
	void generatedHashCodesAreTheOnesTheScriptsCarry() throws Exception {
		StandIn.ini(dir, StandIn.newLocation());
		ProgramRun r = run("--generate-hash");
		assertEquals(0, r.code, r.toString());
		String scripts = resource("ddl-dsc.sql") + resource("ddl-plan.sql");
		// A hash line holds a name of capitals, digits, dots, underscores, braces or dashes, then
		// = and a number that may be negative.
		Pattern parsed = Pattern.compile(".*--HashCode ([A-Z0-9\\._{}-]+)=([0-9-]+).*$");
		int lines = 0;
		for (String line : r.out.split("\n")) {
			if (line.startsWith("--HashCode")) {
				assertTrue(parsed.matcher(line).matches(), line);
				// Each generated line, with its newline, must appear word for word in one of the
				// two scripts.
				assertTrue(scripts.contains(line + "\n"), line);
				lines++;
			}
		}
		// The two scripts carry 21 hash lines in all.
		assertEquals(21, lines, r.toString());
	}

	@Test
	void importCheckTruncateAndDrop() throws Exception {
		String loc = StandIn.newLocation();
		StandIn.ini(dir, loc);
		// Before the import, --test fails with code 8.
		assertEquals(8, run("--test").code);

		ProgramRun imp = run("--ddl-import");
		assertEquals(0, imp.code, imp.toString());
		assertEquals(0, run("--test").code);
		// a protocol whose older ids are gone: id 7 is Saturday, 3 January 2026
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_PPROTOCOL VALUES (5, TIMESTAMP '2026-01-01 10:00:00'),"
				+ " (7, TIMESTAMP '2026-01-03 10:00:00')");

		ProgramRun check = run("--check");
		// The first Saturday id of the protocol is 7, and the latest timestamp falls on a weekend.
		assertTrue(check.out.contains("First Sat.: 7\nIsWeekend(MaxTS)? true"), check.toString());
		assertTrue(check.out.contains("All database objects are created."), check.toString());
		assertTrue(check.out.contains("IFCID 318 Enabled? TRUE"), check.toString());
		// The password is printed masked, and its clear value appears nowhere in the output.
		assertTrue(check.out.contains("DB2Password=********"), check.toString());
		assertFalse(check.out.contains("changeit"), check.toString());

		// A row of the current day, which --truncate removes along with the older ones.
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_PPROTOCOL VALUES (1, CURRENT TIMESTAMP)");
		assertEquals(0, run("--truncate").code);
		assertEquals(0, StandIn.scalar(loc, "SELECT COUNT(*) FROM INFORM.DSC_PPROTOCOL"));

		// Imports again over the existing objects with the drop option. No status prints FALSE,
		// and the generated DDL is written to a file in dir.
		ProgramRun again = run("--ddl-import", "--with-drop-option");
		assertEquals(0, again.code, again.toString());
		assertFalse(again.out.contains("FALSE"), again.toString());
		assertTrue(Files.readString(new File(dir, "generated-ddl.sql").toPath()).contains("CREATE TABLE INFORM.DSC_DECISION"));

		run("--drop");
		// After --drop no INFORM table starting with DSC is left; scalar gives null for an empty
		// result.
		assertNull(StandIn.scalar(loc, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'INFORM' AND TABLE_NAME LIKE 'DSC%'"));
		ProgramRun missing = run("--check");
		assertTrue(missing.out.contains("TABLE \"INFORM\".\"DSC_LOGGING\" does not exist."), missing.toString());
	}

	@Test
	void setpChangesTheSettingAndNeedsBothArguments() throws Exception {
		File ini = StandIn.ini(dir, StandIn.newLocation());
		// --setp takes a key and a value and writes them into the settings file.
		ProgramRun r = run("--setp", "ANALYZE_DAY", "3");
		assertEquals(0, r.code, r.toString());
		assertTrue(r.out.contains("Changed PRD1.ini : ANALYZE_DAY -> 3"), r.toString());
		assertTrue(Files.readString(ini.toPath()).contains("ANALYZE_DAY=3"));

		// With the value missing, the job refuses with code 8.
		ProgramRun missing = run("--setp", "ANALYZE_DAY");
		assertEquals(8, missing.code, missing.toString());
		assertTrue(missing.out.contains("Takes 2 parameter."), missing.toString());
	}

	@Test
	void ifcidShowsTheTracesOfTheSubsystem() throws Exception {
		StandIn.ini(dir, StandIn.newLocation());
		assertEquals(0, run("--ddl-import").code);
		ProgramRun r = run("--ifcid");
		// Trace 318 is reported as on and trace 400 as off.
		assertTrue(r.out.contains("IFCID 318 enabled: true\nIFCID 400 enabled: false"), r.toString());
	}

	@Test
	void parmlibMemberNamesTheSchema() throws Exception {
		String loc = StandIn.newLocation();
		// The member is kept as a file under the StandIn data directory, at a path built from the
		// dataset and member names.
		File member = new File(StandIn.dataDir(), "datasets/SYS1.PARMLIB/INFOPARM");
		member.getParentFile().mkdirs();
		// Two 80-column records: 72 characters of text padded by %-72s, then an eight-digit
		// sequence number.
		Files.writeString(member.toPath(), String.format("%-72s00000100%n%-72s00000200%n", "* INFO SETTINGS", "  IDADMRM = RMFROMPARM"));
		StandIn.ini(dir, loc, "PARMLIBDS=SYS1.PARMLIB", "PARMLIBMEMBER=INFOPARM");
		ProgramRun r = run("--ddl-import");
		assertEquals(0, r.code, r.toString());
		// The schema is taken from the member's IDADMRM key instead of INFORM.
		assertTrue(r.out.contains("Creating  TABLE  \"RMFROMPARM\".\"DSC_LOGGING\""), r.toString());

		// a member without sequence numbers, the key in the first column
		Files.writeString(member.toPath(), "IDADMRM = RMCOLUMN1\n");
		ProgramRun check = run("--check");
		assertTrue(check.out.contains("TABLE \"RMCOLUMN1\".\"DSC_LOGGING\" does not exist."), check.toString());
	}

	@Test
	void upgradeAppliesTheStepsAboveTheRecordedVersion() throws Exception {
		String loc = StandIn.newLocation();
		File ini = StandIn.ini(dir, loc);
		assertEquals(0, run("--ddl-import").code);
		// Right after an import the recorded version is current, so there is nothing to upgrade.
		ProgramRun current = run("--upgrade");
		assertTrue(current.out.contains("Nothing to do. Version is up-to-date."), current.toString());

		// the schema as it was at version 39
		StandIn.execute(loc,
				"DROP TABLE INFORM.DSC_STMT_INFO",
				"CREATE TABLE INFORM.DSC_STMT_INFO (STMT_HASH_CODE INTEGER, AFF_TABLES SMALLINT, AFF_TSPACE SMALLINT,"
						+ " DBNAME VARCHAR(24), TSNAME VARCHAR(200), TABLES VARCHAR(400), \"SCHEMA\" VARCHAR(128), STMT_TEXT VARCHAR(4000))",
				"INSERT INTO INFORM.DSC_STMT_INFO VALUES (11, 1, 1, 'APP', 'ORDERS', 'ORDERS', 'APP', 'SELECT 1'),"
						+ " (12, 2, 2, NULL, 'APP.ORDERS,APP.ITEMS', 'APP.ORDERS,APP.ITEMS', NULL, 'SELECT 2')",
				"CREATE TABLE INFORM.DSC_INIT_STAT_CPU (STMT_HASH_CODE INTEGER, AVG_STAT_CPU REAL, AVG_STAT_CPU_PER_LINE REAL)",
				"INSERT INTO INFORM.DSC_INIT_STAT_CPU VALUES (11, 2.5, 0.5)",
				"DROP VIEW INFORM.DSC_HISTORY_TEMP_CPY",
				"CREATE TABLE INFORM.DSC_HISTORY_TEMP_CPY (TS TIMESTAMP, STMT_TEXT VARCHAR(4000))",
				"CREATE TABLE INFORM.DSC_HISTORY_TEMP_ISQL_CPY (TS TIMESTAMP, STMT_TEXT VARCHAR(4000))");
		// Lowering the recorded version to 39 makes --upgrade apply the steps above it.
		Files.writeString(ini.toPath(), Files.readString(ini.toPath()).replace("DB_SCHEMA_VERSION=122", "DB_SCHEMA_VERSION=39"));

		ProgramRun r = run("--upgrade");
		assertEquals(0, r.code, r.toString());
		// Three updates run, and the recorded version becomes 56.
		assertTrue(r.out.contains("Having to apply 3 updates."), r.toString());
		assertTrue(Files.readString(ini.toPath()).contains("DB_SCHEMA_VERSION=56"));
		// Statement 11's CPU average moves from DSC_INIT_STAT_CPU into DSC_STMT_INFO, and the old
		// table is dropped.
		assertEquals(2.5, ((Number) StandIn.scalar(loc, "SELECT AVG_STAT_CPU FROM INFORM.DSC_STMT_INFO WHERE STMT_HASH_CODE = 11")).doubleValue(), 1e-6);
		assertNull(StandIn.scalar(loc, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'DSC_INIT_STAT_CPU'"));
		// The TABLES lists become mapping rows: one for statement 11 and two for statement 12,
		// three in all.
		assertEquals(3, StandIn.scalar(loc, "SELECT COUNT(*) FROM INFORM.DSC_STMT_TBL_MAPPING"));
		assertEquals("ITEMS", StandIn.scalar(loc, "SELECT NAME FROM INFORM.DSC_STMT_TBL_MAPPING WHERE STMT_HASH_CODE = 12 AND NAME <> 'ORDERS'"));
		// STMT_TEXT has been widened from 4000 to 8051 characters.
		assertEquals(8051, StandIn.scalar(loc, "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
				+ " WHERE TABLE_NAME = 'DSC_STMT_INFO' AND COLUMN_NAME = 'STMT_TEXT'"));
	}
}
