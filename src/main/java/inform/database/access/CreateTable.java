package inform.database.access;

import inform.database.model.DBTSName;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>This class Create a SQL Table Statement for a given Table
 * 
 */
public class CreateTable {

	private static final Logger logger = LogManager.getLogger(CreateTable.class);

	private CreateTable() {

	}


	/**
	 * The database name is passed as the creator and the tablespace name as the table name.
	 */
	public static String getScript(DBTSName dbtsname) {
		return getScript(dbtsname.getDBName(), dbtsname.getTSName());
	}

	/**
	 * <p>Builds a CREATE statement from the column definitions stored in the catalog
	 *
	 * @param creator the table creator
	 * @param tbname the table name
	 * @return the CREATE TABLE statement
	 ******************************************************************************/
	public static String getScript(String creator, String tbname) {

		// Ordered by COLNO so the columns come out in their catalog order.
		String stmt = "SELECT NAME, COLTYPE, LENGTH FROM " + StandardVariables.getSysibmSchema() + ".SYSCOLUMNS WHERE TBNAME = ? AND TBCREATOR = ? ORDER BY COLNO";
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("CREATE TABLE " + tbname + " ( \n");
		try ( PreparedStatement ps = DB2Connector.prepareStatement(stmt) ) {
			executeAndAddResults(creator, tbname, stringBuilder, ps);
		}catch(SQLException e) {
			// On error the text is still returned, possibly with only the header.
			Util.logException(logger, e);
		}
		return stringBuilder.toString();
	}

	/**
	 * <p>Executes ps and adds the results to stringBuilder
	 *
	 * @param creator
	 * @param tbname
	 * @param stringBuilder
	 * @param ps
	 * @throws SQLException
	 */
	private static void executeAndAddResults(String creator, String tbname, StringBuilder stringBuilder, PreparedStatement ps)
			throws SQLException {

		ps.setString(1, tbname);
		ps.setString(2, creator);
		try(ResultSet rs = ps.executeQuery()) {
			while(rs.next()) {
				String name = rs.getString(1).trim();
				// The catalog value TIMESTMP is rewritten to TIMESTAMP for the DDL.
				String coltype = rs.getString(2).trim().replace("TIMESTMP", "TIMESTAMP");
				int length = rs.getInt(3);

				// Only character types get a length. For example ID, CHAR, 10 gives "ID
				// CHAR(10),\n". Other types are written without a size.
				if("VARCHAR".equals(coltype) || "CHARACTER".equals(coltype) || "CHAR".equals(coltype)) {
					stringBuilder.append(name);
					stringBuilder.append(" ");
					stringBuilder.append(coltype);
					stringBuilder.append("(");
					stringBuilder.append(length);
					stringBuilder.append("),\n");
				}else {
					stringBuilder.append(name);
					stringBuilder.append(" ");
					stringBuilder.append(coltype);
					stringBuilder.append(",\n");
				}
			}
			// drop the trailing ",\n" of the last column
			stringBuilder.delete(stringBuilder.length()-2, stringBuilder.length());
			stringBuilder.append("\n);");
		}catch(SQLException e) {
			// SQL errors are logged and the builder keeps whatever was appended so far.
			Util.logException(logger, e);
		}
	}
}
