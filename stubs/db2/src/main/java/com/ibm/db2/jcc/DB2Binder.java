package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for IBM's DB2Binder: connects with the given URL, user and password and records the
 * driver's packages under the collection in the stand-in's catalog (DB2STUB.PACKAGES).
 * Usage: java com.ibm.db2.jcc.DB2Binder -url URL -user USER -password PW [-collection NULLID]
 */
public final class DB2Binder {

	private static final String[] PACKAGES = { "SYSSH100", "SYSSH101", "SYSSH102", "SYSSH200", "SYSSH201", "SYSSH202",
			"SYSSN100", "SYSSN101", "SYSSN102", "SYSSN200", "SYSSN201", "SYSSN202", "SYSLH100", "SYSLH200", "SYSLN100",
			"SYSLN200", "SYSSTAT" };

	private DB2Binder() {
	}

	public static void main(String[] args) throws ClassNotFoundException {
		Class.forName(DB2Driver.class.getName());
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			opts.put(args[i].toLowerCase(), args[i + 1]);
		}
		String url = opts.get("-url");
		String collection = opts.getOrDefault("-collection", "NULLID").toUpperCase();
		System.out.println("Binder performing action \"add\" to \"" + url + "\" under collection \"" + collection + "\":");
		try (Connection c = DriverManager.getConnection(url, opts.get("-user"), opts.get("-password"));
				PreparedStatement ps = c.prepareStatement("INSERT INTO DB2STUB.PACKAGES VALUES (?, ?, ?, LOCALTIMESTAMP)")) {
			for (String p : PACKAGES) {
				ps.setString(1, collection);
				ps.setString(2, p);
				ps.setString(3, opts.get("-user").toUpperCase());
				ps.executeUpdate();
				System.out.println("Package \"" + p + "\": Bind succeeded.");
			}
			System.out.println("DB2Binder finished.");
		} catch (SQLException e) {
			System.out.println("Bind failed: " + e.getMessage());
			System.exit(4);
		}
	}
}
