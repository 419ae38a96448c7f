/*
 * Wraps a time of day and ties it to the current date as a timestamp, so that it can be compared
 * with full dates and with other CTime values. setTime keeps both fields in step. compareTo,
 * equals and the Date-based checks use the timestamp, while isBetween(CTime, CTime) looks only at
 * the time.
 */
package inform.database.model;

import inform.general.GL;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class CTime implements Comparable<CTime> {

	private Time time;
	private Timestamp timestamp;

	public static CTime valueOf(String s_time) {
		CTime ctime = new CTime();
		// Strings of up to five characters are taken as "HH:mm" and given seconds, e.g. "07:30"
		// becomes "07:30:00", because Time.valueOf needs the full "HH:mm:ss" form.
		if (s_time.length() <= 5) {
			s_time = s_time.concat(":00");
		}
		ctime.setTime(Time.valueOf(s_time));
		return ctime;
	}

	public void setTime(Time time) {
		this.time = time;
		// The date is the date when this call runs, so two CTime values built on different days
		// may have equal times but unequal timestamps.
		this.timestamp = GL.getSpecialTimestamp(new Date(new java.util.Date().getTime()), time.toString());
	}

	public boolean isBefore(java.util.Date dt) {
		return this.timestamp.before(dt);
	}

	public boolean isAfter(java.util.Date dt) {
		return this.timestamp.after(dt);
	}

	public boolean isBetween(java.util.Date dt1, java.util.Date dt2) {
		return this.isAfter(dt1) && this.isBefore(dt2);
	}

	public boolean isBetween(CTime dt1, CTime dt2) {
		// Both ends are inclusive here, while the Date overload excludes both ends.
		return (this.time.after(dt1.time) && this.time.before(dt2.time)) || this.time.equals(dt2.time) || this.time.equals(dt1.time);
	}

	@Override
	public int compareTo(CTime other) {
		if (isBefore(other.timestamp)) {
			return -1;
		} else if (isAfter(other.timestamp)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((time == null) ? 0 : time.hashCode());
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		CTime other = (CTime) obj;
		return compareTo(other) == 0;
	}

	@Override
	public String toString() {
		return time.toString();
	}

}
