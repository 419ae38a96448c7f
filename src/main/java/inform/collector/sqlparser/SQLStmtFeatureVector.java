/*
 * Holds what was extracted for one SQL statement: whether it is prepared (as a three-valued
 * Tristate), a one-character statement type, the statement text and the names of its tables. The
 * values are set and read through plain accessors and printed together by toString.
 */
package inform.collector.sqlparser;

import inform.database.model.Tristate;

import java.util.Set;

/**
 * <p>This class contains all important information extracted for a statement
 * 
 *
 */
public class SQLStmtFeatureVector {
	
	/**
	 * Codes for sqlStatementType; each is a distinct character, and an unset field keeps the char
	 * default, which matches none of them.
	 */
	public static final char SELECT = 'S';
	public static final char UPDATE = 'U'; 
	public static final char DELETE = 'D';
	public static final char INSERT = 'I';
	public static final char MERGE = 'M';
	public static final char WITH = 'W';
	public static final char INSERT_BY_SELECT = 'X';
	
	private Tristate isPreparedStmt;
	private char sqlStatementType;
	private String sqlStatement;
	private Set<String> tables;

	public Tristate getIsPreparedStmt() {
		return isPreparedStmt;
	}
	public void setIsPreparedStmt(Tristate isPreparedStmt) {
		this.isPreparedStmt = isPreparedStmt;
	}
	public char getSqlStatementType() {
		return sqlStatementType;
	}
	public void setSqlStatementType(char sqlStatementType) {
		this.sqlStatementType = sqlStatementType;
	}
	public String getSqlStatement() {
		return sqlStatement;
	}
	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}
	/**
	 * Returns the stored set itself, so changes the caller makes to it show up here.
	 */
	public Set<String> getTables() {
		return tables;
	}
	public void setTables(Set<String> tables) {
		this.tables = tables;
	}
	
	@Override
	public String toString() {
		return "SQLStmtFeatureVector [isPreparedStmt=" + isPreparedStmt + ", sqlStatementType=" + sqlStatementType + ", tables=" + tables
				+ ", sqlStatement=" + sqlStatement + "]";
	}
	
}
