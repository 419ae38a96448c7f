/*
 * Reads per-statement figures keyed by a statement hash code: a row count from DSC_AGGR_HISTORY
 * and one column value from DSC_STMT_INFO, both in the configured schema. Each static method
 * prepares and closes its own statement and logs failures instead of throwing, returning zero.
 */
package inform.database.model;

import inform.database.access.DB2Connector;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggrHistoryWrapper {

	private static final Logger logger = LogManager.getLogger(AggrHistoryWrapper.class);
	
	private AggrHistoryWrapper() {
		//no instantiation needed
	}	
	
	public static int getCountByHashCode(int stmtHashCode) {
		try (PreparedStatement ps = DB2Connector.prepareStatement("SELECT COUNT(*) FROM " + StandardVariables.getSchema()
				+ ".DSC_AGGR_HISTORY WHERE STMT_HASH_CODE = ?")) {
			ps.setInt(1, stmtHashCode);
			return (Integer) DB2Connector.executeScalar(ps);
		} catch (Exception e) {
			Util.logException(logger, e);
		}
		return 0;
	}
	
	public static double getInitialStatCpuByHashCode(int stmtHashCode, String column) {
		Object o = null;
		double avgCpuCost = 0.0;
		// The column name loses its first four characters before it goes into the SQL text, so the
		// caller's string must have more characters than that prefix.
		try (PreparedStatement ps = DB2Connector.prepareStatement("SELECT " + column.substring(4) + " FROM " + StandardVariables.getSchema()
				+ ".DSC_STMT_INFO WHERE STMT_HASH_CODE = ?")) {
			ps.setInt(1, stmtHashCode);
			o = DB2Connector.executeScalar(ps);
		} catch (Exception e) {
			Util.logException(logger, e);
		}
		// A missing row and a failed query both leave o null, so either case returns 0.0.
		if (o != null) avgCpuCost = Double.parseDouble(o.toString());
		else logger.info("Statement {} not found in DSC_STMT_INFO", stmtHashCode);
		return avgCpuCost;
	}

}
