/*
 * Writes a fixed history into a location whose INFORM tables already exist, as after --ddl-import.
 * It creates the two APP tables, an index on RISE and INFOMAT.INFOHIST. It registers both
 * statements with their table space and table mappings, and then writes, for each day id, a
 * protocol row, one aggregate row per statement and, on id 3 only, a REORG of APP.RISE. A second
 * call on the same connection fails, because the CREATE TABLE statements repeat.
 */
package inform.analysis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

/**
 * Days of history as the collector and the utility history would have written them: statements
 * on APP.RISE, whose CPU per execution rises after its last REORG, and on APP.FLAT, whose cost
 * stays flat; ids 1..days for the days up to today.
 */
public final class AnalysisData {

	/**
	 * These statement hash codes key every row written for the two statements and are used by the
	 * tests in their queries.
	 */
	public static final int RISE = 1001;
	public static final int FLAT = 1002;

	private AnalysisData() {
	}

	public static void fill(Connection c, int days) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.execute("CREATE TABLE APP.RISE (ID INTEGER NOT NULL PRIMARY KEY, TXT VARCHAR(20))");
			s.execute("CREATE TABLE APP.FLAT (ID INTEGER NOT NULL PRIMARY KEY, TXT VARCHAR(20))");
			s.execute("CREATE INDEX APP.RISE_IX1 ON APP.RISE (TXT)");
			s.execute("CREATE TABLE INFOMAT.INFOHIST (DBNAME VARCHAR(24), TSNAME VARCHAR(24), IDUTIL VARCHAR(20),"
					+ " TIMEST TIMESTAMP, QTYPE VARCHAR(20))");
			for (int hash : new int[] { RISE, FLAT }) {
				String table = hash == RISE ? "RISE" : "FLAT";
				// Values are inserted by position, so they must follow the column order that the
				// DDL import creates.
				s.execute("INSERT INTO INFORM.DSC_STMT_INFO VALUES (" + hash + ", 'S', 'Y', 1, 1, CURRENT TIMESTAMP,"
						+ " 'SELECT TXT FROM APP." + table + " WHERE ID = ?', 5000, 500, 6000, 'U', 0, 0, 'D')");
				s.execute("INSERT INTO INFORM.DSC_STMT_TS_MAPPING VALUES (" + hash + ", 'APP', '" + table + "')");
				s.execute("INSERT INTO INFORM.DSC_STMT_TBL_MAPPING VALUES (" + hash + ", 'APP', '" + table + "')");
			}
		}
		// Id days falls on today; with 21 days, id 1 is 20 days ago.
		LocalDate first = LocalDate.now().minusDays(days - 1L);
		try (PreparedStatement protocol = c.prepareStatement("INSERT INTO INFORM.DSC_PPROTOCOL VALUES (?, ?)");
				PreparedStatement aggr = c.prepareStatement("INSERT INTO INFORM.DSC_AGGR_HISTORY VALUES (?, ?, 0, 0, 5, 200, 1, 'N',"
						+ " ?, 10, 0.5, ?, 0, 6, 1000, 'U', 0, 0)");
				PreparedStatement reorg = c.prepareStatement("INSERT INTO INFOMAT.INFOHIST VALUES ('APP', 'RISE', 'REORG', ?, 'RB01')")) {
			for (int id = 1; id <= days; id++) {
				Timestamp ts = Timestamp.valueOf(first.plusDays(id - 1L).atTime(0, 30));
				protocol.setInt(1, id);
				protocol.setTimestamp(2, ts);
				protocol.executeUpdate();
				for (int hash : new int[] { RISE, FLAT }) {
					// RISE costs 1060 on id 1 and 2260 on id 21, while FLAT stays at 1000. The
					// same value goes into both cost columns.
					double cost = hash == RISE ? 1000.0 + 60.0 * id : 1000.0;
					aggr.setInt(1, hash);
					aggr.setInt(2, id);
					aggr.setDouble(3, cost);
					aggr.setDouble(4, cost);
					aggr.executeUpdate();
				}
				// The only REORG row carries day 3's protocol time, so ids 4 onward lie after the
				// last reorg of APP.RISE.
				if (id == 3) {
					reorg.setTimestamp(1, ts);
					reorg.executeUpdate();
				}
			}
		}
	}
}
