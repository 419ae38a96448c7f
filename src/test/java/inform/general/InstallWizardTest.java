package inform.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import inform.ProgramRun;
import inform.StandIn;

import jakarta.mail.internet.MimeMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install wizard, start script, package bind, failure mail, one instance per system, licenses. */
class InstallWizardTest {

	@TempDir
	File dir;

	@Test
	void wizardWritesTheSettingsAndInstalls() throws Exception {
		String loc = StandIn.newLocation();
		// The wizard's answers in prompt order, one per line: host, port, location and further
		// settings, ending with U and three Y answers.
		String answers = String.join("\n", "localhost", Integer.toString(StandIn.port()), loc, "INFORM", "changeit",
				"INFOMAT", "INFORM", "U", "Y", "Y", "Y") + "\n";
		ProgramRun r = ProgramRun.answered(answers, dir, "--install");
		assertEquals(0, r.code, r.toString());
		assertTrue(r.out.contains("Password:                     ********"), r.toString());
		// A missing INFOMAT.INFOHIST is reported, yet the wizard still finishes with code 0.
		assertTrue(r.out.contains("Table INFOMAT.INFOHIST does not exist"), r.toString());
		assertTrue(r.out.contains("Installation Wizard finished."), r.toString());
		String ini = Files.readString(new File(dir, "PRD1.ini").toPath());
		assertTrue(ini.contains("DB2Location=" + loc + "\n") && ini.contains("DB2Port=" + StandIn.port() + "\n")
				&& ini.contains("ENCODING_PLAN=U\n"), ini);
		assertEquals(0, ProgramRun.system(dir, "--test").code);
		String cpMain = Files.readString(new File(dir, "cp_main.sh").toPath());
		// The start script passes the system id and the settings file, and forwards any extra
		// arguments through $*.
		assertTrue(cpMain.contains("java -Dssid=PRD1 -jar info-rm.jar -i PRD1.ini $*"), cpMain);

		assertTrue(new File(dir, "cp_main.sh").delete());
		// --create-cp-main writes the script again and makes it executable.
		assertEquals(0, ProgramRun.system(dir, "--create-cp-main").code);
		assertTrue(new File(dir, "cp_main.sh").canExecute());
	}

	@Test
	void bindRunsTheBinderOnTheClasspath() throws Exception {
		String loc = StandIn.newLocation();
		StandIn.ini(dir, loc);
		ProcessBuilder pb = ProgramRun.command(dir, "INFO_RM", inform.BehindLicense.class.getName(),
				ProgramRun.systemArgs("--bind-jdbc-packages"));
		// The child gets the test's own classpath as CLASSPATH, which is where the binder is
		// looked for.
		pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
		ProgramRun r = ProgramRun.run(pb, null);
		// The binder's command line is printed with the password masked.
		assertTrue(r.out.contains("-password ******** -collection NULLID"), r.toString());
		assertFalse(r.out.contains("changeit"), r.toString());
		assertTrue(r.out.contains("DB2Binder finished."), r.toString());
		// The bind leaves 17 packages in collection NULLID.
		assertEquals(17, StandIn.scalar(loc, "SELECT COUNT(*) FROM DB2STUB.PACKAGES WHERE COLLID = 'NULLID'"));
	}

	@Test
	void aFailedRunMailsItsCode() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			StandIn.ini(dir, StandIn.newLocation(), "MAILTO=dba@example.org", "SMTP_HOST=127.0.0.1", "JUST_COLLECT=Y");
			ProgramRun.system(dir, "--ddl-import");
			// With JUST_COLLECT=Y, aggregation ends with code 8, the failure that gets mailed.
			assertEquals(8, ProgramRun.system(dir, "--speed-aggregate").code);
			// Waits up to ten seconds for one message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertTrue(mail.getAllRecipients()[0].toString().endsWith("<dba@example.org>"));
			assertTrue(GreenMailUtil.getBody(mail).contains("returned with a not successful exit code: 8"));

			// A successful run sends nothing, so the count stays at one.
			assertEquals(0, ProgramRun.system(dir, "--test").code);
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			// Stopped in finally, so that port 25 is released even when an assertion fails.
			smtp.stop();
		}
	}

	@Test
	void aSecondRunIsRefusedUnlessTheRunningOneAllowsIt() throws Exception {
		String loc = StandIn.newLocation();
		StandIn.ini(dir, loc);
		assertEquals(0, ProgramRun.system(dir, "--ddl-import").code);

		// the wizard waits at its first prompt
		Process waiting = ProgramRun.command(dir, "INFO_RM", inform.BehindLicense.class.getName(),
				ProgramRun.systemArgs("--install")).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(waiting.getInputStream(), StandardCharsets.UTF_8))) {
			// Reads the child's output until the wizard's first prompt, when it is known to be
			// waiting.
			while (!out.readLine().contains("Please enter IP address")) {
				// until it waits
			}
			// refused before the job runs, though its installation status check reads the settings first
			ProgramRun refused = ProgramRun.system(dir, "--create-cp-main");
			// The second run ends with code 8 and does not write the script.
			assertEquals(8, refused.code, refused.toString());
			assertTrue(refused.out.contains("Another process seems to be running"), refused.toString());
			assertFalse(new File(dir, "cp_main.sh").exists());
		} finally {
			// The wizard is ended and awaited, so that it no longer holds the system for the
			// replay part.
			waiting.destroy();
			waiting.waitFor();
		}

		// a replay allows others to run beside it
		StandIn.execute(loc, "INSERT INTO INFORM.DSC_HISTORY_TEMP SELECT CURRENT TIMESTAMP - 1 DAY, 'SELECT ID FROM APP.T' || X"
				+ " || ' WHERE ID = ?', 0.1, 10, 'INFORM', X, CURRENT TIMESTAMP, 1, 0.1, 'D' FROM SYSTEM_RANGE(1, 3000)");
		Process replay = ProgramRun.command(dir, "INFO_RM", inform.BehindLicense.class.getName(),
				ProgramRun.systemArgs("--speed-aggregate")).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(replay.getInputStream(), StandardCharsets.UTF_8))) {
			while (!out.readLine().startsWith("Replay date:")) {
				// until the replay runs
			}
			ProgramRun beside = ProgramRun.system(dir, "--test");
			assertEquals(0, beside.code, beside.toString());
			// The replay is still running after --test has finished.
			assertTrue(replay.isAlive());
			// Drains the rest of the output so that the child cannot block on a full pipe before
			// waitFor.
			out.transferTo(java.io.Writer.nullWriter());
		} finally {
			replay.waitFor();
		}
	}

	@Test
	void createLicenseMakesNothingWithoutACreatorLicense() {
		// Without a creator license, the job still ends with code 0 but writes no new license
		// file.
		ProgramRun r = ProgramRun.start(dir, "--create-license");
		assertEquals(0, r.code, r.toString());
		assertFalse(new File(dir, "info_base.lic.NEW").exists());
	}
}
