package inform.general;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Hours;

/**
 * This simple class just tells us if we are alive and kicking.
 * It is to be started as a Thread.
 * This class will also force exit this instance after a certain time.
 */
public class IsAliveCheck extends Thread {
	
	private static final Logger logger = LogManager.getLogger(IsAliveCheck.class);
	private static final String KILL_AFTER_HOURS = "KILL_AFTER_HOURS";
	/**
	 * Logs an alive message every hour and forces an exit once the
	 * configured number of hours has been exceeded.
	 */
	@Override
	public void run() {

		int cnt = 0;
		int sleepTime = 3600000; // one hour
		int killProcessAfterHours = 0;
		DateTime startTime = DateTime.now();
		
		if (GetProperties.exists(KILL_AFTER_HOURS)) {
			killProcessAfterHours = Integer.parseInt(GetProperties.get(KILL_AFTER_HOURS));
		}
		
		while (true) {
			GL.sleep(sleepTime);
			Hours period = Hours.hoursBetween(startTime, DateTime.now());
			int hours = period.getHours();
			// KILL_AFTER_HOURS unset or 0 never forces an exit
			if (killProcessAfterHours > 0 && hours > killProcessAfterHours) {
				if (++cnt == 1) {
					Exit.abnormal("Exit forced by IsAliveCheck.");
				} else {
					Exit.abnormal("Exit double-forced by IsAliveCheck.");
				}
			}
			// this is just an info, since we are not alive and kicking if we are not running...
			logger.info("Thread alive. Running for {} hours now.", hours);
		}
	}
	

}
