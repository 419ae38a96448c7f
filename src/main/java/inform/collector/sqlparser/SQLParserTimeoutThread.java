package inform.collector.sqlparser;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>This class contains the access methods for the SQL Parser
 * 
 *
 */
public class SQLParserTimeoutThread {

	private static final Logger logger = LogManager.getLogger(SQLParserTimeoutThread.class);
	
	private String stmtText;

	private SQLParser sqlParser;
	/**
	 * Timeout for parseWithTimeout, in seconds.
	 */
	private static final int TIMEOUT_THREAD = 2; // times out after 2 seconds
	/**
	 * One worker thread, a daemon, so that an instance no longer used keeps no JVM alive. Calls
	 * share the stmtText and sqlParser fields, so an instance serves one parse at a time.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1, r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	/**
	 * <p>Parse method. It calls off the Parser
	 *
	 * @throws JSQLParserException
	 *
	 */
	public void parse() throws JSQLParserException {
		sqlParser = new SQLParser(stmtText);		
	}			

	/**
	 * <p>Parses the statement, aborting after the timeout.
	 *
	 */
	public SQLParser parseWithTimeout(String stmtText){
		return mainParseProcess(stmtText, TIMEOUT_THREAD);
	}			
	
	/**
	 * <p>Create a new parse thread with a timeout threshold and start the parsing process.
	 *
	 */
	private SQLParser mainParseProcess(String stmtText, int timeoutSecs){
		// Cleared first so that a result from an earlier call is never returned for this
		// statement.
		this.sqlParser = null;
		this.stmtText = stmtText;
		// The task writes this.sqlParser through parse(). Future.get makes that write visible to
		// this thread before it is read at the return.
		final Future<?> future = executor.submit(() -> {
		    try {	// initialize the parsing process on the new thread
		    	parse();
		    } catch (Exception e1) {
		        throw new SQLParserRuntimeException(e1);
		    }
		});  	
		try {	// and wait for it to complete and return or timeout 
		    future.get(timeoutSecs, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
		    // timed out. Try to stop the code if possible.
			logger.info("Had to abort parsing process.");
			logger.info("TimeoutThread: {}", stmtText);
		    // Requests an interrupt of the worker. The statement is logged above so the slow input
		    // can be traced.
		    future.cancel(true);
		    throw new SQLParserRuntimeException(e);
		} catch (InterruptedException e) {
		    // Restores the interrupt status so callers further up can still see it.
		    Thread.currentThread().interrupt(); // set interrupt flag
		    throw new SQLParserRuntimeException(e);
		} catch (ExecutionException e) {
		    // Parse failures arrive here already wrapped once by the task, so the cause chain is
		    // two levels deep.
		    throw new SQLParserRuntimeException(e);
		}
		return this.sqlParser;
	}
	
}
