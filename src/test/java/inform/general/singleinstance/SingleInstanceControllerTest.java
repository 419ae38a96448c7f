/*
 * Two controllers share one lock file. The first registers and answers messages through its
 * listener, while the second sees it running, cannot register, and gets back the listener's
 * replies.
 */
package inform.general.singleinstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleInstanceControllerTest {

	@TempDir
	File dir;

	@Test
	void secondControllerGetsTheRunningOnesAnswer() {
		File lock = new File(dir, "PRD1.lck");
		SingleInstanceController first = new SingleInstanceController(lock, "first");
		assertFalse(first.isOtherInstanceRunning());
		assertTrue(first.registerApplication());
		first.setApplicationStartedListener(m -> "IS_START_ALLOWED".equals(m) ? "FALSE" : "NOP");

		SingleInstanceController second = new SingleInstanceController(lock, "second");
		assertTrue(second.isOtherInstanceRunning());
		assertFalse(second.registerApplication());
		// The reply comes from the first controller's listener: "FALSE" for IS_START_ALLOWED and
		// "NOP" for any other message, such as HELLO.
		assertEquals("FALSE", second.sendMessageToRunningApplication("IS_START_ALLOWED"));
		assertEquals("NOP", second.sendMessageToRunningApplication("HELLO"));
	}
}
