package inform.analysis;

import java.util.Comparator;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A point of a point set: x is the logical day, y the measured cost, value the weight (executions)
 * and corrDate the day it stands for. An instance made without arguments is the comparator by x.
 */
@Getter
@Setter
public class CoordinatePoint implements Comparator<CoordinatePoint> {
	private double x;
	private double y;
	private long value;
	private Date corrDate;

	public CoordinatePoint() {
	}

	public CoordinatePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public CoordinatePoint(double x, double y, long value) {
		this(x, y);
		this.value = value;
	}

	@Override
	public int compare(CoordinatePoint o1, CoordinatePoint o2) {
		return Double.compare(o1.getX(), o2.getX());
	}

	@Override
	public String toString() {
		return "(" + x + "/" + y + "/" + value + ")";
	}
}
