package inform.collector.sqlparser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Small test program for the SQL Parser
 * 
 *
 */
public class StatementChecker {

	private static final Logger logger = LogManager.getLogger(StatementChecker.class);
	
	/**
	 * <p>Main method for testing the parser
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		
		String sql = "select * from testuser.testtable";
		// Parses directly on the calling thread, without the timeout wrapper.
		SQLParser parser = new SQLParser(sql);
		logger.info(parser.getSqlStmtFeatureVector());
	}

}
