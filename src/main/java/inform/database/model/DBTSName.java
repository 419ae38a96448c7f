/*
 * Holds a database name and a table space name, each trimmed and with double-quote characters
 * replaced by an empty string through GL.replace. equals and hashCode use both names, so instances
 * work as HashMap keys.
 */
package inform.database.model;

import inform.general.GL;

import java.util.Arrays;

public class DBTSName {

	private String dbname;
	private String tsname;

	public DBTSName(String dbname, String tsname) {
		this.setDBName(dbname);
		this.setTSName(tsname);
	}

	public DBTSName(String dbtsname) {
		parse(dbtsname);
	}

	public void parse(String dbtsname) {
		// split takes a regex, hence the escaped dot. "DB1.TS1" gives DB1 and TS1, input without a
		// dot throws ArrayIndexOutOfBoundsException, and any parts after the second are ignored.
		String[] splitStr = dbtsname.split("\\.");
		this.setDBName(splitStr[0]);
		this.setTSName(splitStr[1]);
	}
	
	private static String reduceStr(String inputStr) {
		return GL.replace(inputStr.trim(), "\"", "");
	}

	public void setDBName(String dbname) {
		this.dbname = reduceStr(dbname);
	}

	public String getDBName() {
		return this.dbname;
	}

	public void setTSName(String tsname) {
		this.tsname = reduceStr(tsname);
	}

	public String getTSName() {
		return this.tsname;
	}

	@Override
	public String toString() {
		return "DBTSName [dbname=" + dbname + ", tsname=" + tsname + "]";
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DBTSName && this.dbname.equals(((DBTSName)obj).getDBName()) && this.tsname.equals(((DBTSName)obj).getTSName());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{dbname, tsname});
	}

}
