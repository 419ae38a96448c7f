/*
 * Runs the program inside this JVM with the license check already passed. It builds a LicenseClass
 * of the requested type, places it reflectively in a new LicenseVerification and in the static
 * licv field of UnifiedStarterClass, and sets the license type and replay mode. It then invokes
 * the private setupPropertiesInitializedListener and startProcessing in that order. A
 * SystemExitNotification caught in the try, whether thrown directly or unwrapped from a reflective
 * call, ends the JVM with its return code.
 */
package inform;

import inform.general.Exit;
import inform.general.LicenseClass;
import inform.general.LicenseClass.LicenseType;
import inform.general.LicenseVerification;
import inform.general.StandardVariables;
import inform.general.StandardVariables.ReplayModus;
import inform.general.SystemExitNotification;
import inform.start.UnifiedStarterClass;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the program as UnifiedStarterClass.main does, but behind the license check: the license
 * type (system property "license", INFO_RM by default) and the replay mode are set the way
 * checkLicense sets them for a valid license.
 */
public final class BehindLicense {

	private BehindLicense() {
	}

	public static void main(String[] args) throws Exception {
		// Enum.valueOf throws IllegalArgumentException for an unknown name, so a wrong -Dlicense
		// value fails before anything starts.
		LicenseType type = LicenseType.valueOf(System.getProperty("license", "INFO_RM"));
		LicenseClass lic = new LicenseClass();
		lic.setLicensedType(type);
		LicenseVerification licv = new LicenseVerification();
		set(LicenseVerification.class, licv, "lic", lic);
		set(UnifiedStarterClass.class, null, "licv", licv);
		StandardVariables.setLicenseType(type);
		// INFO_RM and INFO_SQL get the replay mode of the same name, and any other license type
		// gets BOTH.
		StandardVariables.setReplayModus(type == LicenseType.INFO_RM ? ReplayModus.INFO_RM
				: type == LicenseType.INFO_SQL ? ReplayModus.INFO_SQL : ReplayModus.BOTH);
		try {
			call("setupPropertiesInitializedListener");
			Method start = UnifiedStarterClass.class.getDeclaredMethod("startProcessing", String[].class);
			start.setAccessible(true);
			// The cast makes args one argument instead of the varargs array itself, so
			// startProcessing receives the whole String[] rather than each string as a separate
			// argument.
			invoke(start, (Object) args);
			Exit.normal();
		} catch (SystemExitNotification se) {
			System.exit(se.getReturnCode());
		}
	}

	private static void call(String name) throws Exception {
		Method m = UnifiedStarterClass.class.getDeclaredMethod(name);
		m.setAccessible(true);
		invoke(m);
	}

	private static void invoke(Method m, Object... args) throws Exception {
		try {
			// The null receiver only works for static methods.
			m.invoke(null, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// The cause is unwrapped so that the catch in main sees the exit request, while any
			// other failure is rethrown still wrapped.
			if (e.getCause() instanceof SystemExitNotification) {
				throw (SystemExitNotification) e.getCause();
			}
			throw e;
		}
	}

	private static void set(Class<?> c, Object target, String field, Object value) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		// For the static licv field the target is null.
		f.set(target, value);
	}
}
