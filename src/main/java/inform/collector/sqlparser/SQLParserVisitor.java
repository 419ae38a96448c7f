package inform.collector.sqlparser;

import inform.database.model.Tristate;

import java.util.HashSet;

import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * Walks a parsed statement and fills its feature vector: the tables it reads or writes
 * (schema-qualified as written, WITH names left out), its type code, whether it holds parameter
 * markers, and its text as the parser prints it.
 */
public class SQLParserVisitor extends TablesNamesFinder {

	/** The pre-parser turns "= ?" into "= '?'", so such a literal is a marker, too. */
	private static final String MARKER = "?";

	private final SQLStmtFeatureVector sqlStmtFeatureVector = new SQLStmtFeatureVector();
	private boolean hasMarker = false;

	public SQLStmtFeatureVector getSqlStmtFeatureVector() {
		return sqlStmtFeatureVector;
	}

	public void getTableList(Select select) {
		boolean with = select.getWithItemsList() != null && !select.getWithItemsList().isEmpty();
		fill(select, with ? SQLStmtFeatureVector.WITH : SQLStmtFeatureVector.SELECT, select.toString());
	}

	public void getTableList(Insert insert) {
		boolean bySelect = insert.getSelect() != null && !(insert.getSelect() instanceof Values);
		fill(insert, bySelect ? SQLStmtFeatureVector.INSERT_BY_SELECT : SQLStmtFeatureVector.INSERT, insert.toString());
	}

	public void getTableList(Update update, String sqlStatement) {
		fill(update, SQLStmtFeatureVector.UPDATE, sqlStatement);
	}

	public void getTableList(Delete delete) {
		fill(delete, SQLStmtFeatureVector.DELETE, delete.toString());
	}

	private void fill(Statement statement, char type, String text) {
		hasMarker = false;
		sqlStmtFeatureVector.setTables(new HashSet<>(getTableList(statement)));
		sqlStmtFeatureVector.setSqlStatementType(type);
		sqlStmtFeatureVector.setIsPreparedStmt(hasMarker ? Tristate.TRUE : Tristate.FALSE);
		sqlStmtFeatureVector.setSqlStatement(text);
	}

	/** Table names come back as written, before the parser's replacements. */
	@Override
	protected String extractTableName(Table table) {
		return SQLParser.undoReplacementOfUnparsableSymbols(super.extractTableName(table));
	}

	@Override
	public void visit(JdbcParameter jdbcParameter) {
		hasMarker = true;
	}

	@Override
	public void visit(StringValue stringValue) {
		if (MARKER.equals(stringValue.getValue())) {
			hasMarker = true;
		}
	}
}
