/*
 * Adds rows to a batch for each PreparedStatement and sends that statement's batch whenever its
 * own count reaches a multiple of the BatchEntries property; executeBatchAll sends what remains.
 */
package inform.database.access;

import inform.general.GetProperties;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecuteBatchHelper {

	private static final Logger logger = LogManager.getLogger(ExecuteBatchHelper.class);

	private HashMap<PreparedStatement,Integer> batchCounts;	
	private int maxBatchCnt;

	public ExecuteBatchHelper()
	{
		// Linked so that executeBatchAll runs the statements in first-use order.
		this.batchCounts = new LinkedHashMap<>(); 

		// Must parse as an int; a value of zero makes the modulo in execute throw.
		this.maxBatchCnt= Integer.parseInt(GetProperties.get("BatchEntries"));
	}

	public void execute(PreparedStatement ps, boolean logUpdate) throws SQLException
	{
		Integer counter = batchCounts.get(ps);

		if(counter == null)
			counter = Integer.valueOf(0);

		ps.addBatch();

		counter =  counter +1;

		// Counts are cumulative: with 500, the batch is sent at the 500th and 1000th call, and of
		// 1200 rows the last 200 wait for executeBatchAll.
		if(counter % maxBatchCnt ==0)
		{
			if(logUpdate)
				logger.info("{} stmts updated.", counter);

			ps.executeBatch();
		}

		batchCounts.put(ps, counter);		
	}

	/**
	 * Sends the remaining batches, in the order the statements were first used, and clears the
	 * counts; must be called after the last execute.
	 */
	public void executeBatchAll() throws SQLException 
	{
		for(PreparedStatement ps : batchCounts.keySet()) 
			ps.executeBatch();

		batchCounts.clear();
	}
}
