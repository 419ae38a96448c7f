/*
 * Turns a raw SQL string into an upper-case form that JSQLParser can read, parses it, and builds
 * an SQLStmtFeatureVector through SQLParserVisitor. The constructors call initialize, which first
 * runs doPreParseStmtOptimizations, a fixed chain of regex rewrites and handle* helpers. MERGE
 * statements are read as plain text, GET/CALL/SET get no vector, and everything else goes to
 * JSQLParser with up to two fallback rewrites. computeFeatureVector then picks the visitor call by
 * statement type and reverses the symbol and GROUP BY substitutions. The parsed statement and the
 * GROUP BY pair are instance state, filled during pre-parsing and parsing and read afterwards.
 */
package inform.collector.sqlparser;

import inform.general.GL;
import inform.general.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SQLParser {
	
	private static Logger logger = LogManager.getLogger(SQLParser.class);
	
	private static final String CAST = "CAST(";

	private static final String USING = "USING";

	private static final String FROM = "FROM";

	private static final String SELECT = "SELECT";

	/**
	 * Is 0 for a top-level statement; MERGE sub-selects are parsed with 1, so a second level is
	 * not expanded.
	 */
	private int depth = 0;
	
	/**
	 * Set by each call of parseStatement, so after a retry it holds the last successful parse;
	 * read by computeFeatureVector.
	 */
	private Statement statement;
	
	/**
	 * Caps the loops in handleCastExpr and handleSpecialColumnNames at 10 passes.
	 */
	private static final int MAX_REPEAT = 10;
	
	private SQLStmtFeatureVector sqlStmtFeatureVector;
	
	/**
	 * Set together by handleFunctionsInGroupByClause; both stay null unless that rewrite ran, and
	 * undoChangesInGroupByClause acts only when both are set.
	 */
	private String origGroupByStmt = null;
	private String rplGroupByStmt = null;
	
	/**
	 * Pairs of regex and tag: each even entry becomes the next entry plus "REPLACER", e.g. "#"
	 * becomes "HASHREPLACER". "##" precedes "#" so a double hash becomes one DHASHREPLACER and not
	 * two HASHREPLACER.
	 */
	private static String[] unparsableSymbolList = new String[] { "##", "DHASH", "~", "TILDE", "/", "SLASH", "TABLE", "TBLERPL", "#", "HASH", "PRIMARY", "PRIM"};
	
	
	/**
	 * A parse failure is logged with the input and rethrown, so no half-built parser is returned.
	 */
	public SQLParser(String sqlStatement) throws JSQLParserException {
		try {
			initialize(sqlStatement);
		} catch (JSQLParserException e) {
			logger.warn("Could not parse the following SQL string: {}", sqlStatement);
			throw e;
		}
		
	}
	
	/**
	 * Used for MERGE sub-selects to pass the nesting level.
	 */
	public SQLParser(String sqlStatement, int depth) throws JSQLParserException {
		this.depth = depth;
		try {
			initialize(sqlStatement);
		} catch (JSQLParserException e) {
			logger.warn("Could not parse the following SQL string: {}", sqlStatement);
			throw e;
		}
	}

	public SQLStmtFeatureVector getSqlStmtFeatureVector() {
		return sqlStmtFeatureVector;
	}
	
	
	private void initialize(String originalSqlStatement) throws JSQLParserException {
		SQLParserVisitor tablesNamesFinder = null;
		// handle special cases that cannot be handled by JSQLParser
		String sqlStatement = doPreParseStmtOptimizations(originalSqlStatement);
			
		// distinguish between merge and other statements
		if (sqlStatement.startsWith("MERGE")) {
			// MERGE is never given to JSQLParser; parseMergeStatement fills the feature vector
			// from the text alone.
			parseMergeStatement(sqlStatement);
			return;
		} else if (sqlStatement.startsWith("GET") || sqlStatement.startsWith("CALL") || sqlStatement.startsWith("SET")) {
			// These statements leave sqlStmtFeatureVector null, so the getter returns null for
			// them.
			return;
		} else { // regular parsing
			try {
				tablesNamesFinder = parseStatement(sqlStatement);
			} catch (JSQLParserException ex) {
				// Only SELECT ... FROM and WITH statements get a retry; any other parse failure is
				// swallowed here, tablesNamesFinder stays null and no feature vector is set.
				if ( (sqlStatement.startsWith(SELECT) && sqlStatement.contains(FROM)) 
						|| sqlStatement.startsWith("WITH")) {
					if (sqlStatement.startsWith(SELECT)) {
						// Rewrites only the column list between the first SELECT and FROM,
						// dropping CASE/END/CAST items and turning hyphens into underscores.
						String tstr = GL.findBetween(sqlStatement, SELECT, FROM);
						String cleanColumnList = GL.addSpaces(cleanColumnList(tstr));
						sqlStatement = GL.findAndReplaceBetween(sqlStatement, SELECT, FROM, cleanColumnList);
					} else {
						sqlStatement = cleanColumnListAdv(sqlStatement);
					}
					try {
						tablesNamesFinder = parseStatement(sqlStatement);
					} catch (JSQLParserException ex2) {
						// last resort: simplify all columns and hope the statement can still be interpreted correctly
						sqlStatement = simplifyAllColumns(sqlStatement);
						// A failure here propagates to the constructor, which logs and rethrows
						// it.
						tablesNamesFinder = parseStatement(sqlStatement);
					}
				} 
			}
		}
			
		computeFeatureVector(sqlStatement, tablesNamesFinder);
	}

	/**
	 * Statement types other than the four handled return without setting a vector.
	 */
	private void computeFeatureVector(String sqlStatement, SQLParserVisitor tablesNamesFinder) {
		if (tablesNamesFinder != null) {
			// distinguish between different statement types, extract tables and compute feature vector
			if (statement instanceof Insert) {
				tablesNamesFinder.getTableList((Insert)statement);
			} else if (statement instanceof Select) {
				tablesNamesFinder.getTableList((Select)statement);
			} else if (statement instanceof Update) {
				tablesNamesFinder.getTableList((Update)statement, sqlStatement);				
			} else if (statement instanceof Delete) {
				tablesNamesFinder.getTableList((Delete)statement);
			} else {
				return;
			}
			// undo all special replacements that were done before JSQLParser tackled the statement
			tablesNamesFinder.getSqlStmtFeatureVector().setSqlStatement(undoReplacementOfUnparsableSymbols(tablesNamesFinder.getSqlStmtFeatureVector().getSqlStatement()));
			tablesNamesFinder.getSqlStmtFeatureVector().setSqlStatement(undoChangesInGroupByClause(tablesNamesFinder.getSqlStmtFeatureVector().getSqlStatement()));
			
			sqlStmtFeatureVector = tablesNamesFinder.getSqlStmtFeatureVector();
		}
	}

	/**
	 * Upper-cases and trims, then applies the rewrites in order; later patterns rely on earlier
	 * ones, e.g. handleCastExpr looks for "CAST(" which only exists after the space before "(" is
	 * removed.
	 */
	public String doPreParseStmtOptimizations(String originalSqlStatement) {
		String sqlStatement = originalSqlStatement.toUpperCase().trim();
		// A cursor declaration is reduced to its SELECT.
		sqlStatement = sqlStatement.replaceAll("DECLARE .* FOR SELECT", SELECT);
		sqlStatement = sqlStatement.replaceAll("SELECT (.*) INTO .*? FROM", "SELECT $1 FROM");
		// The lookbehind keeps comparisons such as "<=(SELECT" unchanged; a plain "= (SELECT"
		// becomes an IN sub-select.
		sqlStatement = sqlStatement.replaceAll("(?<![<>^!])=\\s*\\(\\s*SELECT", " IN ( SELECT");
		sqlStatement = sqlStatement.replaceAll("QUERYNO [0-9]+", ""); // query number markers
		sqlStatement = sqlStatement.replaceAll("\\B:\\s*(\\S+)\\b", "?"); // :name could be either a cast or parameter marker
		sqlStatement = sqlStatement.replaceAll("= \\?", "= '?'");
		sqlStatement = GL.replace(sqlStatement, "^=", "<>");
		sqlStatement = GL.replace(sqlStatement, " / ", " * ");
		sqlStatement = sqlStatement.replaceAll("\\s{2,}", " ");
		// Quoted identifiers lose their quotes and get underscores for inner whitespace before any
		// quote left unpaired is stripped on the next line.
		sqlStatement = handleQuotedStrings(sqlStatement);
		sqlStatement = sqlStatement.replaceAll("\\\"", "");
		// Removing the space before "(" turns "CAST (" into "CAST(" and "GROUP BY (" into "GROUP
		// BY(", which later steps expect.
		sqlStatement = sqlStatement.replaceAll(" \\(", "\\(");
		sqlStatement = sqlStatement.replaceAll("FOR (FETCH ONLY|READ ONLY)", "");
		sqlStatement = sqlStatement.replaceAll("FOR UPDATE OF \\s*[\\w\\._\\\"]+(\\s*,\\s*[\\w\\._\\\"]+\\b)*", "");
		sqlStatement = sqlStatement.replace("FOR UPDATE", "");
		sqlStatement = sqlStatement.replaceAll("USE AND KEEP (UPDATE|EXCLUSIVE|SHARE) LOCKS", "");
		sqlStatement = sqlStatement.replaceAll("WITH (UR|CS|NC|RS|RR)", "");
		sqlStatement = sqlStatement.replaceAll("WITH DSN_INLINE_OPT_HINT.*?AS\\( VALUES.*?SELECT", SELECT);
		sqlStatement = sqlStatement.replaceAll("FETCH FIRST ([0-9]+ ROWS|ROW|1 ROW) ONLY", "");
		sqlStatement = sqlStatement.replaceAll("OPTIMIZE FOR ([0-9]+ ROWS|ROW|1 ROW)", "");
		sqlStatement = sqlStatement.replaceAll("\\d{4}-\\d{2}-\\d{2}-\\d{2}.\\d{2}.\\d{2}\\.\\d{6}", "\\?");
		sqlStatement = sqlStatement.replaceAll("'\\d{4}-\\d{2}-\\d{2}\\s\\d{2}:\\d{2}:\\d{2}('|\\.\\d{6}')", "\\?");
		// Any number that follows whitespace becomes " 0 ", e.g. " 12,5E-3" becomes " 0 ".
		sqlStatement = sqlStatement.replaceAll("\\s+[0-9]+((\\.|\\,)[0-9]+([eE][-+]?[0-9]+)?)?", " 0 ");  // parse all numbers including in exponent form
		sqlStatement = sqlStatement.replaceAll("CONCAT\\s*+(?!\\()", " || ");
		sqlStatement = sqlStatement.replaceAll("AS ([0-9]+)", "");
		// Renamed so they don't clash with the join keywords; undoReplacementOfUnparsableSymbols
		// restores them.
		sqlStatement = sqlStatement.replaceAll("RIGHT\\(", "FUNC_RIGHT\\(");
		sqlStatement = sqlStatement.replaceAll("LEFT\\(", "FUNC_LEFT\\(");
		sqlStatement = sqlStatement.replaceAll("X'[0-9A-F]+'", "0"); // convert hex literals like X'0F' to number 0
		sqlStatement = sqlStatement.replaceAll("INTERSECT|EXCEPT", "UNION");
		// "DB.SCH.TAB" becomes "SCH.TAB".
		sqlStatement = sqlStatement.replaceAll("\\w+\\.(\\w+\\.\\w+)", "$1"); // cut the leading qualifier of three-part names (in DB2)
		// A positioned cursor condition is replaced by a tautology so the WHERE clause stays
		// valid.
		sqlStatement = sqlStatement.replaceAll("CURRENT OF \\w+", "1 = 1");
		// A row-value predicate keeps only its first column: "(A, B) IN" becomes " A IN ".
		sqlStatement = sqlStatement.replaceAll("\\((\\w+\\b)(\\s*,\\s*\\w+\\b)*\\)\\s*IN\\b", " $1 IN ");
	    // Quotes KEY only where an even number of single quotes follows it, that is, outside
	    // string literals.
	    sqlStatement = sqlStatement.replaceAll("\\b(?:(?i)(key)(?=(?:[^']*'[^']*')*[^']*\\Z))\\b", "'KEY'");
	    sqlStatement = sqlStatement.replace("&", "?");
	    sqlStatement = sqlStatement.replaceAll("[ÄÖÜß]", "_"); // remove special german characters
	    // Moves a leading NOT behind its operand and inverts the operator: "NOT X = 0" becomes "X
	    // <> 0", "NOT X > 0" becomes "X <= 0". The lookaheads stop ">" and "<" from matching ">="
	    // and "<=", which the later lines handle.
	    if (sqlStatement.contains(" NOT ")) {
		    String head = "NOT ([A-Z0-9_\\.\\\"]+) ";
		    sqlStatement = sqlStatement.replaceAll(head + "IN", "$1 NOT IN ");
		    sqlStatement = sqlStatement.replaceAll(head + "LIKE", "$1 NOT LIKE ");
		    sqlStatement = sqlStatement.replaceAll(head + "=", "$1 <> ");
		    sqlStatement = sqlStatement.replaceAll(head + "<>", "$1 = ");
		    sqlStatement = sqlStatement.replaceAll(head + ">(?!=)", "$1 <= ");
		    sqlStatement = sqlStatement.replaceAll(head + "<(?!=)", "$1 >= ");
		    sqlStatement = sqlStatement.replaceAll(head + ">=", "$1 < ");
		    sqlStatement = sqlStatement.replaceAll(head + "<=", "$1 > ");
	    }
	    sqlStatement = GL.replace(sqlStatement, "ESCAPE ?", "");
	    sqlStatement = sqlStatement.replace("!!", "||");
	    sqlStatement = sqlStatement.replaceAll("\\) \\)", "\\)\\)");
	    sqlStatement = sqlStatement.replaceAll("\\( \\(", "\\(\\(");
	    // Strips the outer brackets of a statement given in parentheses.
	    if (sqlStatement.startsWith("(")) {
		    sqlStatement = GL.getBetweenFirstandLastWord(sqlStatement, "(", ")");
	    }
	    sqlStatement = handleCastExpr(sqlStatement);
	    sqlStatement = handleDateTimeExpressions(sqlStatement);
	    sqlStatement = handleArithmExpr(sqlStatement);
	    sqlStatement = handleSpecialColumnNames(sqlStatement);  
	    sqlStatement = handleCaseExpr(sqlStatement);
	    sqlStatement = handleUnionAfterGroupBy(sqlStatement);
	    sqlStatement = handleFunctionsInGroupByClause(sqlStatement);
	    sqlStatement = handleComments(sqlStatement);
	    sqlStatement = doReplacementOfUnparsableSymbols(sqlStatement);
	    // Collapses "? + ?" and "? - ?" left over from the date and number rewrites.
	    sqlStatement = sqlStatement.replaceAll("\\? (\\+|\\-) \\?", "?");
		return sqlStatement;
	}

	
	/**
	 * Returns a fresh visitor each time; the parsed tree is passed through the statement field,
	 * not the return value.
	 */
	private SQLParserVisitor parseStatement(String sqlStatement) throws JSQLParserException {
		CCJSqlParserManager pm = new CCJSqlParserManager();
		statement = pm.parse(new StringReader(sqlStatement));
		return new SQLParserVisitor();
	}


	/**
	 * The target is the word after "MERGE INTO"; the source is the first word of the USING ... ON
	 * span with brackets removed.
	 */
	private void parseMergeStatement(String stmt) {
		sqlStmtFeatureVector = new SQLStmtFeatureVector();
		sqlStmtFeatureVector.setTables(new HashSet<String>());
		sqlStmtFeatureVector.setSqlStatementType(SQLStmtFeatureVector.MERGE);
		String target = GL.getNextWordAfter(stmt, "MERGE INTO");
		sqlStmtFeatureVector.getTables().add(target);
		String source = GL.getBetweenWords(stmt, USING, " ON ").replace("(", "");
		source = GL.getNextWordAfter(source, USING);
		// A sub-select source is parsed by a nested parser with depth 1, and its tables are added
		// to the target.
		if (SELECT.equals(source) && depth == 0) {
			SQLParser sp = null;
			String subselect = GL.getBetweenFirstandLastWord(GL.getBetweenWords(stmt, USING, " ON "), "(", ")");
			try {
				sp = new SQLParser(subselect, 1);
				for (String table: sp.sqlStmtFeatureVector.getTables()) {
				    sqlStmtFeatureVector.getTables().add(table);
				}
				sqlStmtFeatureVector.setSqlStatement(String.format("MERGE INTO %s BY SELECTED TABLE(S) %s", target,
		    			   GL.removeBrackets(sp.sqlStmtFeatureVector.getTables().toString())));
			} catch (JSQLParserException e) {
				// On failure the tables gathered so far are kept but the statement text stays
				// unset.
				Util.logException(logger, e);
			}
		} else if (source.startsWith("VALUES")) {
			sqlStmtFeatureVector.setSqlStatement(String.format("MERGE INTO %s BY VALUES", target)); 
		} else {
			sqlStmtFeatureVector.setSqlStatement(String.format("MERGE INTO %s BY TABLE %s", target, source)); 
			sqlStmtFeatureVector.getTables().add(source);
		}		
	}
	
	/**
	 * The even entries are used as regexes, so order in unparsableSymbolList decides overlaps.
	 */
	private static String doReplacementOfUnparsableSymbols(String stmt) {
		String result = stmt;
		for (int i = 0; i < unparsableSymbolList.length; i+=2) {
			result = result.replaceAll(unparsableSymbolList[i], unparsableSymbolList[i+1]+"REPLACER");
		}
		return result;
	}
 	
	/**
	 * Undoes tags in list order; "DHASHREPLACER" must be restored before "HASHREPLACER", which it
	 * contains.
	 */
	public static String undoReplacementOfUnparsableSymbols(String stmt) {
		String result = stmt;
		for (int i = 0; i < unparsableSymbolList.length; i+=2) {
			result = GL.replace(result, unparsableSymbolList[i+1]+"REPLACER", unparsableSymbolList[i]);
		}
		result = result.replace("FUNC_RIGHT", "RIGHT");
		result = result.replace("FUNC_LEFT", "LEFT");
		return result;
	}
	
	
	private static String handleDateTimeExpressions(String stmt) {
		String result = stmt;
		// Removes labeled durations on parameter markers, e.g. "+ ? DAYS".
		result = result.replaceAll("(-|\\+)? \\? (DAYS|DAY|MONTHS|MONTH|YEARS|YEAR|HOURS|HOUR|MINUTES|MINUTE|SECONDS|SECOND)", "");
		// Special registers such as CURRENT DATE become parameter markers.
		result = result.replaceAll("CURRENT (DATE|TIMESTAMP|TIME|SCHEMA|SQLID|DECFLOAT ROUNDING MODE|APPLICATION ENCODING SCHEME|SERVER|MEMBER|TIMEZONE)", "\\?");
		return result;
	}
	
	/**
	 * Each pass takes the span from CAST to the next ")", adds one ")" when that span holds more
	 * than one "(", and replaces it with the word after "CAST(".
	 */
	private static String handleCastExpr(String stmt) {
		String result = stmt;
	    int i = 0;
	    // The pass limit ends the loop if a replacement leaves "CAST(" in place.
	    while (result.contains(CAST) && i < MAX_REPEAT) {
	    	String temp = GL.getBetweenWords(result, "CAST", ")");
	    	int cnt = GL.countChar(temp, '(');
	    	if (cnt > 1) {
	    		temp = temp + ")";
	    	}
	        String temp2 = temp.replace("CAST (", CAST);
	        temp2 = GL.getNextWordAfter(temp2, CAST);
	        result = result.replace(temp, temp2);
	        i++;
	    }
	    return result;
	}

	private static String handleComments(String stmt) {
		String result = stmt;
		// remove comments
	    while (result.contains("/*") && result.contains("*/")) {
	        String temp = GL.findAndReplaceBetween(result, "/*", "*/", "");
	        result = GL.replace(temp, "/**/", "");
	    }
	    return result;
	}
	
	private static String handleQuotedStrings(String stmt) {
		String result = stmt;
		// Each pass handles the first pair of double quotes: "\"MY COL\"" becomes MY_COL; the loop
		// stops when fewer than two quotes remain.
		while ((result.chars().filter(ch -> ch =='"').count()) >= 2) {
	        int startPos = result.indexOf('\"') + 1;
	        int endPos = result.indexOf('\"', startPos);
	        String orig = result.substring(startPos, endPos);
	        String modified = orig.replaceAll("\\s", "_");
	        result = GL.replace(result, "\"" + orig + "\"", modified);
		}
	    return result;
	}
	
	/**
	 * Replaces every CASE expression, innermost first, with the new keyword CaseExpression.
	 * 
	 * @param stmt The SQL-statement.
	 * @return The corresponding modified SQL-statement.
	 */
	private static String handleCaseExpr(String stmt) {
		String result = stmt;
		int currentCasePosition = result.indexOf("CASE");
		int currentEndPosition = result.indexOf("END");
		
		while (currentCasePosition != -1 && currentEndPosition > currentCasePosition) {
			int nextCasePosition = result.indexOf("CASE", currentCasePosition + 4);		
			// A CASE before the current END means nesting, so the search moves inward; "CASE A
			// CASE B END END" becomes "CASE A CaseExpression END" and then "CaseExpression".
			if (nextCasePosition > currentCasePosition && nextCasePosition < currentEndPosition) {
				currentCasePosition = nextCasePosition;
			} else {
				// No further CASE before the next END, so this CASE-expression is not nested and can be replaced.
				result = result.substring(0,currentCasePosition) + "CaseExpression" +  result.substring(currentEndPosition+3);
				currentCasePosition = result.indexOf("CASE");
				currentEndPosition = result.indexOf("END");
			}
		}
		return result;
	}
	
	
	private String handleUnionAfterGroupBy(String sqlStatement) {
		String result = sqlStatement;
		// The greedy first group picks the last GROUP BY that still has a UNION after it; the lazy
		// second group ends at the first " UNION" after it.
		String pattern = "(.*)(GROUP BY .*?) (UNION.*)";

		// Create a Pattern object
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL);

		// Now create matcher object.
		Matcher m = p.matcher(sqlStatement);
		if (m.matches()) {
			String groupByExpression = m.group(2);
			if (expressionContainsNoOpenBrackets(groupByExpression)) {
				// "SELECT A FROM T GROUP BY A UNION SELECT B FROM U" loses " GROUP BY A"; a clause
				// with unbalanced brackets is kept.
				result = m.replaceFirst("$1" + " $3");
			}
		}
		// if statement has been modified then parse the statement recursively until no modifications occur anymore
		if (result.contentEquals(sqlStatement)) {
			return result;
		} else {
			return handleUnionAfterGroupBy(result);
		}
	}
	
	/**
	 * True when the counts balance and the last bracket seen is ")" or none; "A) , (B" balances
	 * but ends on "(" and gives false.
	 */
	private static boolean expressionContainsNoOpenBrackets(String expression) {
		int openBrackets = 0;
		char lastBracket = ')';
		for (int i = 0; i < expression.length(); i++) {
			if (expression.charAt(i) == '(') {
				lastBracket = expression.charAt(i);
				openBrackets++;
			}
			if (expression.charAt(i) == ')') {
				lastBracket = expression.charAt(i);
				openBrackets--;
			}
		}
		return (openBrackets == 0 && lastBracket == ')');
	}

	
	private static String handleArithmExpr(String stmt) {
		String result = stmt;
		// Only an operator after an operand is arithmetic; a sign after "," or "=" stays.
		String pattern = "(?<=[\\w)?'] )((\\*|/|-|\\+) [0-9]+)";

		// Create a Pattern object
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL);

		// Now create matcher object.
		Matcher m = p.matcher(result);
		// With numbers already "0", "SALARY * 0 > ?" becomes "SALARY  > ?".
		result = m.replaceAll("");
		return result;
	}
	
	private String handleFunctionsInGroupByClause(String stmt) {
		String result = stmt;
		if (result.contains("ORDER BY") || result.contains("GROUP BY")) {
			// Statements with WITH are left unchanged and leave the GROUP BY pair null.
			if (result.contains("WITH")) {
				// not covered at the moment
				return result;
			} else {
				// The greedy prefix picks the last ORDER BY or GROUP BY and takes the text to the
				// end of the statement.
				String pattern = ".*((ORDER|GROUP) BY.*)";
				// Create a Pattern object
				Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
				// Now create matcher object.
				Matcher m = p.matcher(result);
				if (m.matches()) {
					origGroupByStmt = m.group(1);
				}
				origGroupByStmt = origGroupByStmt.replaceAll("(GROUP|ORDER) BY\\(", "$1 BY \\(");
				// Cuts the clause at its first unmatched ")" so only its own scope is rewritten.
				origGroupByStmt = getOnlyScopePart(origGroupByStmt).trim();
				// "GROUP BY SUBSTR(A,0)" becomes "GROUP BY SUBSTR_A,0_"; the pair is kept for
				// undoChangesInGroupByClause.
				rplGroupByStmt = GL.replace(origGroupByStmt, "*", "_STAR_");
				rplGroupByStmt = GL.replace(rplGroupByStmt, "(", "_");
				rplGroupByStmt = GL.replace(rplGroupByStmt, ")", "_").trim();
				result = GL.replace(result, origGroupByStmt, rplGroupByStmt);
			}
		}
		return result;
	}

	
	/**
	 * "ORDER BY A) AS X" gives "ORDER BY A"; with no unmatched ")" the whole string is returned.
	 */
	private static String getOnlyScopePart(String stmt)
	{
		int canSplit = 0;
		char c;
		for (int i=0; i < stmt.length(); i++) {
			c = stmt.charAt(i);
			if (c == '(') {
				canSplit++;					
			} else if (c == ')') {
				canSplit--;
				if (canSplit < 0) {
					return stmt.substring(0, i);
				}
			}
		}
		return stmt;
	}
	
	
	private String undoChangesInGroupByClause(String stmt) {
		String result = stmt;
		if (rplGroupByStmt != null && origGroupByStmt != null) {
			result = GL.replace(result, rplGroupByStmt, origGroupByStmt);			
		}
		return result;
	}
	
	

	/**
	 * Prefixes a name that begins with a digit after ORDER BY or GROUP BY, e.g. "1ST_COL" becomes
	 * "_1ST_COL", at most 10 names.
	 */
	private static String handleSpecialColumnNames(String stmt) {
		String result = stmt;
		int cnt = 0;
		boolean status;
		// prefix all column names that start with a number with an underscore (according to JSQLParser this is not a valid
		// column name DB2 allows it - SQL Server not)
		Pattern p = Pattern.compile(".*(ORDER BY|GROUP BY).* ([0-9]+[A-Z0-9_\\.]+).*", Pattern.DOTALL);
		do {
			Matcher m = p.matcher(result);
			cnt++;
			status = m.matches();
			if (status) {
				// The name is used as a regex and replaced everywhere in the statement, not only
				// in the clause.
				result = result.replaceAll(m.group(2), "_"+m.group(2));
			}
		} while (status && cnt < MAX_REPEAT);
		return result;
	}
	
	private static List<String> parseColumnList(String originalTstr) {
		List<String> columnList = new ArrayList<>();
		// The extra comma makes findColumns flush the last column; an empty result falls back to
		// "*".
		String tstr = originalTstr + ",";
		findColumns(columnList, tstr);
		if (columnList.isEmpty()) {
			columnList.add("*");
		}
		return columnList;
	}

	/**
	 * Splits at commas outside brackets and keeps brackets and inner commas; "A-B, F(X,Y), CAST_C"
	 * gives ["A_B", "F(X,Y)"].
	 */
	private static void findColumns(List<String> columnList, String tstr) {
		char c;
		int canSplit = 0;
		String tempPart = "";
		for (int i=0; i < tstr.length(); i++) {
			 c = tstr.charAt(i);
			if (c == '(') {
				canSplit++;					
			} else if (c == ')') {
				canSplit--;		
			} else if (c == ',' && canSplit == 0) {
				if (!tempPart.contains("CASE") && !tempPart.contains("END") && !tempPart.contains("CAST")) {
					columnList.add(tempPart.trim());
				}
				tempPart = "";
				continue;
			} else if (c == '-') {
				c = '_';
			}
			tempPart += c;
		}
	}
	
	private static String cleanColumnList(List<String> columnList) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String tstr: columnList) {
			stringBuilder.append(tstr);
			stringBuilder.append(", ");
		}
		// Joins the columns, each followed by ", ", and passes the separator length to
		// GL.subStringByLength.
		return GL.subStringByLength(stringBuilder.toString(), 0, ", ".length());
	}

	private static String cleanColumnList(String tstr) {
		List<String> columnList = parseColumnList(tstr);
		return cleanColumnList(columnList);
	}

	/**
	 * Cleans the column list of each SELECT span that GL.getAllSubOccurences returns, rewriting
	 * only spans that change.
	 */
	private static String cleanColumnListAdv(String tstr) {
		String result = tstr;
		String cleanColumnList;
		List<String> tl = GL.getAllSubOccurences(result, SELECT);
		for (String t: tl) {
			 cleanColumnList = cleanColumnList(t);
			 if (!cleanColumnList.equals(t)) {
				 result = GL.replace(result, t, GL.addSpaces(cleanColumnList(t)));
			 }
		}
		return result;
	}	
		
	/**
	 * Replaces each SELECT's column span with " * ", so columns are lost but table references
	 * remain.
	 */
	private String simplifyAllColumns(String sqlStatement) {
		String result = sqlStatement;
		List<String> columnsPerSelect = GL.getAllSubOccurences(sqlStatement, SELECT);
		for (String columns: columnsPerSelect) {
			result = GL.replace(result, columns, " * ");
		}
		return result;
	}


}
