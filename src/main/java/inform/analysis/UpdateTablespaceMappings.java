package inform.analysis;

import inform.database.access.DB2Connector;
import inform.database.access.ExecuteBatchHelper;
import inform.database.access.StatementHelper;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Re-evaluates the tablespace mapping of statements added more than two weeks ago
 * by using {SCHEMA}.DSC_STMT_TBL_MAPPING and SYSIBM.SYSTABLES.
 */
public class UpdateTablespaceMappings {

	private static final Logger logger = LogManager.getLogger(UpdateTablespaceMappings.class);

	private UpdateTablespaceMappings() {
	}

	public static void run() {
		ExecuteBatchHelper ebh = new ExecuteBatchHelper();
		ArrayList<Integer> arrList = new ArrayList<>();

		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(currentTimestamp);
		// DAY_OF_MONTH arithmetic rolls over month and year ends.
		cal.add(Calendar.DAY_OF_MONTH, -14);

		Timestamp timestamp14DaysAgo = new Timestamp(cal.getTimeInMillis());

		// 1. Get stmtList with an stmt_added time older than 14 days
		try (
				PreparedStatement selStmt1 = StatementHelper.prepareStatement("SELECT STMT_HASH_CODE FROM {SCHEMA}.DSC_STMT_INFO WHERE STMT_ADDED < ?", timestamp14DaysAgo);
				ResultSet rs = selStmt1.executeQuery();
		) {

			while (rs.next()) {
				arrList.add(rs.getInt(1));
			}

		} catch (SQLException e) {
			// After an error the list holds only the rows read so far, and the run continues with
			// those.
			Util.logException(logger, e);
		}

		logger.info("Having to update {} aff. statements", arrList.size());

		// Group possible updates together for performance reasons and to get things done fast.
		// As the connection setting defaults to autocommit change the mode to "false" for the time
		// being.
		DB2Connector.setAutoCommit(false);

		// On DB2 for z/OS the mapping records DBNAME and TSNAME. Other targets record the current
		// server and TBSPACE. DISTINCT keeps one row when several tables of a statement share a
		// tablespace.
		try (
				PreparedStatement updStmt1 = StatementHelper.prepareStatement("UPDATE {SCHEMA}.DSC_STMT_INFO SET STMT_ADDED = ? WHERE STMT_HASH_CODE = ?");

				PreparedStatement insStmt1 = DB2Connector.getProductName() == DB2Connector.TargetDatabase.DB2_Z
				? StatementHelper.prepareStatement("INSERT INTO {SCHEMA}.DSC_STMT_TS_MAPPING "
						+ "WITH TEMP1 AS "
						+ "("
						+ "SELECT"
						+ " TBLM.SCHEMA, TBLM.NAME, STMT_HASH_CODE"
						+ " FROM {SCHEMA}.DSC_STMT_TBL_MAPPING TBLM"
						+ " WHERE STMT_HASH_CODE = ?"
						+ ") "
						+ "SELECT DISTINCT T1.STMT_HASH_CODE, ST.DBNAME, ST.TSNAME FROM TEMP1 T1 "
						+ "JOIN SYSIBM.SYSTABLES ST ON T1.SCHEMA = ST.CREATOR AND T1.NAME = ST.NAME")
				: StatementHelper.prepareStatement("INSERT INTO {SCHEMA}.DSC_STMT_TS_MAPPING "
						+ "WITH TEMP1 AS "
						+ "("
						+ "SELECT"
						+ " TBLM.SCHEMA, TBLM.NAME, STMT_HASH_CODE"
						+ " FROM {SCHEMA}.DSC_STMT_TBL_MAPPING TBLM"
						+ " WHERE STMT_HASH_CODE = ?"
						+ ") "
						+ "SELECT DISTINCT T1.STMT_HASH_CODE, current server, ST.TBSPACE FROM TEMP1 T1 "
						+ "JOIN SYSIBM.SYSTABLES ST ON T1.SCHEMA = ST.CREATOR AND T1.NAME = ST.NAME");

				PreparedStatement delStmt1 = StatementHelper.prepareStatement("DELETE FROM {SCHEMA}.DSC_STMT_TS_MAPPING WHERE STMT_HASH_CODE = ?");

		) {
			// 2. Loop through arrList and do updates
			int updateCount = 0;

			for (Integer stmt_hash_code : arrList) {
				updateStmt(stmt_hash_code, updStmt1, currentTimestamp, delStmt1, insStmt1, ebh);
				updateCount = updateCount + 1;

				// Runs pending batches and commits every 1000 statements. The remainder is flushed
				// after the loop.
				if (updateCount % 1000 == 0) {
					logger.info("Updated {} aff.statements, committing batches.", updateCount);
					ebh.executeBatchAll();
					DB2Connector.commit();
				}
			}

			logger.info("Updated {} aff.statements, committing batches.", updateCount);
			ebh.executeBatchAll();
			DB2Connector.commit();
		} catch (SQLException e1) {
			// the batches since the last commit are undone, so no statement loses its mapping
			DB2Connector.rollback();
			logger.error("Error updating aff. statements");
			logger.error(e1);
			logger.debug(e1);
		}

		// Reached after an SQLException too, after its rollback, since the catch above does not rethrow.
		DB2Connector.setAutoCommit(true);
	}

	private static void updateStmt(Integer stmtHashCode, PreparedStatement updStmt1, Timestamp currentTimestamp,
			PreparedStatement delStmt1, PreparedStatement insStmt1, ExecuteBatchHelper ebh) {

		try {
			// Set date to "now" for this statement
			StatementHelper.setParameters (updStmt1,
					currentTimestamp,
					stmtHashCode
					);
			// delete all entries of this stmt from DSC_STMT_TS_MAPPING (necessary for insertion into DSC_STMT_TS_MAPPING), too
			StatementHelper.setParameters (delStmt1,
					stmtHashCode
					);
			// insert new mappings for statement
			StatementHelper.setParameters(insStmt1,
					stmtHashCode
					);

			// Delete runs before insert so old mappings are replaced rather than duplicated.
			// Setting STMT_ADDED to now means the statement is picked again only after another 14
			// days.
			ebh.execute(updStmt1, false);
			ebh.execute(delStmt1, false);
			ebh.execute(insStmt1, false);

		} catch (Exception e) {
			// A failure for one statement is logged, and the caller's loop goes on with the next.
			Util.logException(logger, e);
		}

	}
}
