package inform.upgrade;

import java.lang.reflect.Method;

/**
 * An upgrade step: the schema version it leads to and the method that applies it, ordered by
 * version.
 */
public class VersionMethodClass implements Comparable<VersionMethodClass> {
	final int version;
	final Method m;

	public VersionMethodClass(int version, Method m) {
		this.version = version;
		this.m = m;
	}

	@Override
	public int compareTo(VersionMethodClass o) {
		return Integer.compare(version, o.version);
	}
}
