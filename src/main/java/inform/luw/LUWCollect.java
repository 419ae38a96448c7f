package inform.luw;

import inform.collector.SpeedCollect;
import inform.general.Exit;
import inform.general.GL;
import inform.general.GetProperties;
import inform.general.StandardVariables;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The collection schedule for hosts without an external job scheduler: collects every
 * SnapshotInterval minutes from StartCollectTime to EndCollectTime (both HH:mm), then ends.
 */
public class LUWCollect {

	private static final Logger logger = LogManager.getLogger(LUWCollect.class);

	private LUWCollect() {
	}

	public static void startProcess() {
		LocalDateTime start = LocalDate.now().atTime(getTime(StandardVariables.START_COLLECT_TIME));
		LocalDateTime end = LocalDate.now().atTime(getTime(StandardVariables.END_COLLECT_TIME));
		// a run started after the start time begins at once, on the minute
		LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
		LocalDateTime next = start.isBefore(now) ? now : start;
		while (!next.isAfter(end)) {
			GL.sleep(Math.max(0L, Duration.between(LocalDateTime.now(), next).toMillis()));
			logger.info("LUW collection run at {}.", next.format(DateTimeFormatter.ofPattern("HH:mm")));
			SpeedCollect.speedCollect();
			// read again each round, DYNAMIC_RESCHEDULE may have changed it
			next = next.plusMinutes(Integer.parseInt(GetProperties.get(StandardVariables.SNAPSHOT_INTERVAL)));
		}
		Exit.normal();
	}

	private static LocalTime getTime(String key) {
		return LocalTime.parse(GetProperties.get(key), DateTimeFormatter.ofPattern("HH:mm"));
	}
}
