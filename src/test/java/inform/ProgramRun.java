package inform;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the program in a JVM of its own, in a working folder, and keeps its exit
 * code and what it prints.
 */
public final class ProgramRun {

	public final int code;
	public final String out;

	private ProgramRun(int code, String out) {
		this.code = code;
		this.out = out;
	}

	/** The program behind the license check, with an INFO_RM license. */
	public static ProgramRun start(File dir, String... args) {
		return java(dir, null, "INFO_RM", BehindLicense.class.getName(), args);
	}

	/** The program behind the license check for the system PRD1 whose settings StandIn.ini wrote. */
	public static ProgramRun system(File dir, String... args) {
		return systemAs("INFO_RM", dir, args);
	}

	public static ProgramRun systemAs(String license, File dir, String... args) {
		return run(command(dir, license, BehindLicense.class.getName(), systemArgs(args)), null);
	}

	/** The program behind the license check for PRD1, answering its prompts with input. */
	public static ProgramRun answered(String input, File dir, String... args) {
		return run(command(dir, "INFO_RM", BehindLicense.class.getName(), systemArgs(args)), input);
	}

	public static ProgramRun java(File dir, String input, String license, String mainClass, String... args) {
		return run(command(dir, license, mainClass, args), input);
	}

	public static String[] systemArgs(String... args) {
		List<String> all = new ArrayList<>(List.of("-i", "PRD1.ini"));
		all.addAll(Arrays.asList(args));
		return all.toArray(new String[0]);
	}

	public static ProcessBuilder command(File dir, String license, String mainClass, String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-Dlicense=" + license,
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
	}

	public static ProgramRun run(ProcessBuilder pb, String input) {
		try {
			Process p = pb.start();
			try (OutputStream in = p.getOutputStream()) {
				if (input != null) {
					in.write(input.getBytes(StandardCharsets.UTF_8));
				}
			}
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!p.waitFor(5, TimeUnit.MINUTES)) {
				p.destroyForcibly();
			}
			return new ProgramRun(p.exitValue(), out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "exit " + code + ":\n" + out;
	}
}
