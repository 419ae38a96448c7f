/*
 * Starts the program with faulty or incomplete arguments and checks its exit code and output.
 * Usage, an unknown option and a missing option parameter end with 8. A misnamed ini file given
 * with --check ends with 0.
 */
package inform.general.cliparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.ProgramRun;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CLIParserTest {

	@TempDir
	File dir;

	@Test
	void usageListsTheOptionsAndEndsWith8() {
		ProgramRun r = ProgramRun.start(dir);
		assertEquals(8, r.code, r.toString());
		assertTrue(r.out.contains("Usage: java -jar info-rm.jar -i <config file>"), r.toString());
		// The pattern requires the --speed-aggregate option on the line right after the
		// --speed-collect description.
		assertTrue(r.out.matches("(?s).*--speed-collect\\s+collect data \\(hourly job\\)\\n\\s+--speed-aggregate.*"), r.toString());
	}

	@Test
	void unknownOptionIsReported() {
		ProgramRun r = ProgramRun.start(dir, "--no-such-option");
		assertEquals(8, r.code, r.toString());
		assertTrue(r.out.contains("Parameter --no-such-option is not a valid option."), r.toString());
	}

	@Test
	void badIniNameEndsWith0() {
		ProgramRun r = ProgramRun.start(dir, "-i", "PRD-1.ini", "--check");
		// The misnamed ini file is only reported; unlike the usage errors, the run still ends with
		// 0.
		assertEquals(0, r.code, r.toString());
		assertTrue(r.out.contains("Filename should end with .ini"), r.toString());
	}

	@Test
	void missingParameterPrintsUsage() {
		ProgramRun r = ProgramRun.start(dir, "--dump-tables");
		assertEquals(8, r.code, r.toString());
		assertTrue(r.out.contains("Takes 1 parameter."), r.toString());
	}
}
