/*
 * Runs the --jdbc-test job with the PRD1.ini settings that StandIn.ini writes, and checks the URL
 * and the catalogue listing it prints. It then replaces the password line in the settings file and
 * checks that the run stops at the connection check, with code 8 and no URL printed.
 */
package inform.database.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.ProgramRun;
import inform.StandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestJdbcConnectivityTest {

	@TempDir
	File dir;

	@Test
	void listsCatalogTablesAndRefusesAWrongPassword() throws Exception {
		String loc = StandIn.newLocation();
		StandIn.ini(dir, loc);
		ProgramRun r = ProgramRun.start(dir, "-i", "PRD1.ini", "--jdbc-test");
		// The URL is built from localhost, the StandIn port and the location name.
		assertTrue(r.out.contains("URL=jdbc:db2://localhost:" + StandIn.port() + "/" + loc), r.toString());
		assertTrue(r.out.contains("Table NAME = SYSTABLES"), r.toString());
		assertTrue(r.out.contains("**** JDBC Result Set output completed"), r.toString());

		File ini = new File(dir, "PRD1.ini");
		// The replace only takes effect when the settings file holds the password line in exactly
		// this form.
		Files.writeString(ini.toPath(), Files.readString(ini.toPath()).replace("DB2Password=changeit", "DB2Password=wrong"));
		ProgramRun refused = ProgramRun.start(dir, "-i", "PRD1.ini", "--jdbc-test");
		// the installation status check fails to connect, and the job does not run
		assertEquals(8, refused.code, refused.toString());
		assertTrue(refused.out.contains("JDBC-Connection failed"), refused.toString());
		assertFalse(refused.out.contains("URL="), refused.toString());
	}
}
