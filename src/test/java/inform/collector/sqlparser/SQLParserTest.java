/*
 * Feeds SQL texts to SQLParser and checks the feature vector it returns: the set of tables read or
 * written, the statement type, and whether the statement uses parameter markers or host variables.
 * Statements outside the handled kinds give null instead of a vector. Two more tests start the
 * program's --sqlParserTest option and StatementChecker's main as child processes and check what
 * they print.
 */
package inform.collector.sqlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.ProgramRun;
import inform.database.model.Tristate;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLParserTest {

	@TempDir
	File dir;

	/**
	 * Builds a parser over one statement text and returns its vector; for CALL and SET the vector
	 * is null, as the tests below show.
	 */
	private static SQLStmtFeatureVector parse(String sql) throws Exception {
		return new SQLParser(sql).getSqlStmtFeatureVector();
	}

	@Test
	void joinReadsBothTablesWithMarkers() throws Exception {
		// Both tables keep their schema. The FOR FETCH ONLY and WITH UR clauses still leave a
		// SELECT, and the question-mark marker makes the vector count as prepared.
		SQLStmtFeatureVector v = parse("SELECT A.C1, B.C2 FROM APP.ORDERS A INNER JOIN APP.ITEMS B ON A.ID = B.ID "
				+ "WHERE A.ID = ? FOR FETCH ONLY WITH UR");
		assertEquals(Set.of("APP.ORDERS", "APP.ITEMS"), v.getTables());
		assertEquals(SQLStmtFeatureVector.SELECT, v.getSqlStatementType());
		assertEquals(Tristate.TRUE, v.getIsPreparedStmt());
		assertTrue(v.getSqlStatement().startsWith("SELECT A.C1, B.C2 FROM APP.ORDERS"), v.getSqlStatement());
	}

	@Test
	void insertBySelectUpdateAndDelete() throws Exception {
		// Only a literal constant and no markers, so the vector is not prepared; both the target
		// and the source table are listed.
		SQLStmtFeatureVector ins = parse("INSERT INTO APP.ARCHIVE SELECT * FROM APP.ORDERS WHERE STATUS = 'C'");
		assertEquals(SQLStmtFeatureVector.INSERT_BY_SELECT, ins.getSqlStatementType());
		assertEquals(Set.of("APP.ARCHIVE", "APP.ORDERS"), ins.getTables());
		assertEquals(Tristate.FALSE, ins.getIsPreparedStmt());

		SQLStmtFeatureVector values = parse("INSERT INTO APP.ORDERS (ID, STATUS) VALUES (?, ?)");
		assertEquals(SQLStmtFeatureVector.INSERT, values.getSqlStatementType());

		// Colon host variables count as prepared, just as question marks do.
		SQLStmtFeatureVector upd = parse("UPDATE APP.ORDERS SET STATUS = :HV1 WHERE ID = :HV2");
		assertEquals(SQLStmtFeatureVector.UPDATE, upd.getSqlStatementType());
		assertEquals(Set.of("APP.ORDERS"), upd.getTables());
		assertEquals(Tristate.TRUE, upd.getIsPreparedStmt());

		// An unqualified table keeps its bare name, so the set mixes ORDERS with the qualified
		// APP.OLD.
		SQLStmtFeatureVector del = parse("DELETE FROM ORDERS WHERE ID IN (SELECT ID FROM APP.OLD)");
		assertEquals(SQLStmtFeatureVector.DELETE, del.getSqlStatementType());
		assertEquals(Set.of("ORDERS", "APP.OLD"), del.getTables());
	}

	@Test
	void mergeWithAndOmitted() throws Exception {
		SQLStmtFeatureVector merge = parse("MERGE INTO APP.STOCK T USING (SELECT ID, QTY FROM APP.DELIVERY) S ON T.ID = S.ID "
				+ "WHEN MATCHED THEN UPDATE SET T.QTY = T.QTY + S.QTY");
		assertEquals(SQLStmtFeatureVector.MERGE, merge.getSqlStatementType());
		assertEquals(Set.of("APP.STOCK", "APP.DELIVERY"), merge.getTables());

		// The common table expression name OPEN is not reported as a table; only the base tables
		// it and the main select read are reported.
		SQLStmtFeatureVector with = parse("WITH OPEN AS (SELECT ID FROM APP.ORDERS WHERE STATUS = 'O') "
				+ "SELECT COUNT(*) FROM OPEN O JOIN APP.ITEMS I ON O.ID = I.ID");
		assertEquals(SQLStmtFeatureVector.WITH, with.getSqlStatementType());
		assertEquals(Set.of("APP.ORDERS", "APP.ITEMS"), with.getTables());

		// a negated two-character comparison, and one with a scalar subquery
		assertEquals(Set.of("APP.ORDERS"), parse("SELECT ID FROM APP.ORDERS WHERE NOT QTY >= 5").getTables());
		SQLStmtFeatureVector scalar = parse("SELECT ID FROM APP.ORDERS WHERE QTY <= (SELECT MAX(QTY) FROM APP.ITEMS)");
		assertEquals(Set.of("APP.ORDERS", "APP.ITEMS"), scalar.getTables());
		// The scalar subquery stays in the statement text right after its two-character operator.
		assertTrue(scalar.getSqlStatement().contains("QTY <= (SELECT MAX(QTY)"), scalar.getSqlStatement());

		// Procedure calls and special-register assignments yield no vector.
		assertNull(parse("CALL APP.PROC(?)"));
		assertNull(parse("SET CURRENT SQLID = 'APP'"));
	}

	@Test
	void sqlParserTestOptionPrintsTheSample() {
		ProgramRun r = ProgramRun.start(dir, "--sqlParserTest");
		// The sample output prints a bracketed name, then 1, and the statement type S on a line of
		// its own.
		assertTrue(r.out.contains("[BC_SLD_INST]\n1\n"), r.toString());
		assertTrue(r.out.contains("\nS\n"), r.toString());
	}

	@Test
	void statementCheckerPrintsTheVector() {
		// Runs StatementChecker as its own main class, which prints the vector of a fixed SELECT
		// through its string form.
		ProgramRun r = ProgramRun.java(dir, null, "INFO_RM", StatementChecker.class.getName());
		assertEquals(0, r.code, r.toString());
		assertTrue(r.out.contains("sqlStatementType=S, tables=[TESTUSER.TESTTABLE], sqlStatement=SELECT * FROM TESTUSER.TESTTABLE]"), r.toString());
	}
}
