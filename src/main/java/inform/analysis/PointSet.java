package inform.analysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds coordinate points and sorts lazily: queries that need x order call sort() only when the
 * sorted flag is false. The boundary fields only record the last setBoundaries(double, double)
 * call.
 */
public class PointSet {

	private List<CoordinatePoint> pointSetList;
	/**
	 * Set by sort() and cleared by add and both setBoundaries methods. calculateAverageMiddle
	 * leaves it as it is because it keeps the x order.
	 */
	private boolean sorted;
	private double boundaryMin;
	private double boundaryMax;
	/**
	 * With the default of 0.0, getMaxX returns 0 when every x is negative.
	 */
	private double extendedBoundaryMaxX = 0.0;

	private static final Logger logger = LogManager.getLogger(PointSet.class);

	public PointSet() {
		pointSetList = new ArrayList<>();
		sorted = false;
	}

	/**
	 * Copies the list, not the points. sorted starts false, and the boundaries and extended
	 * maximum are not copied.
	 */
	public PointSet(PointSet src) {
		this();
		pointSetList.addAll(src.getPointSetList()); // clone original list
	}

	public List<CoordinatePoint> getPointSetList() {
		return pointSetList;
	}

	/**
	 * Add a point to the point set.
	 * 
	 * @param point
	 */
	public void add(CoordinatePoint point) {
		pointSetList.add(point);
		sorted = false;
	}

	// Get current size of the set
	public int getSize() {
		return pointSetList.size();
	}

	/**
	 * An index at or beyond the size gives null. A negative index throws.
	 */
	public CoordinatePoint get(int i) {
		if (i < getSize()) {
			return pointSetList.get(i);
		}
		return null;
	}

	/**
	 * Calculates the median of all the values of the point set.
	 * 
	 * The algorithm used here is standard and uses the arithmetic average of the two
	 * middle points if the number of points is even.
	 *  
	 * @return The median of all values of the point set.
	 */
	private double getMedian() {
		// An empty list throws. The only caller, passFilter, guarantees at least four points.
		ArrayList<Double> medianList = new ArrayList<>();

		// only consider the y values for this one
		for (CoordinatePoint p : pointSetList) {
			medianList.add(p.getY());
		}
		
		// sort in ascending order
		Collections.sort(medianList);
		double size = medianList.size() / 2.0;
		
		// if the size is divisible by two, compute the arithmetic average from the
		// two middle values
		if (medianList.size() % 2 == 0) {

			// For four values size is 2.0, so the values at indices 1 and 2 are averaged.
			int minMedian = (int) Math.round(size - 1.0);
			int maxMedian = (int) Math.round(size);

			return (medianList.get(minMedian) + medianList.get(maxMedian))
					/ 2.0;
		} 
		// otherwise just choose the single value in the middle
		else {
			return medianList.get(medianList.size() / 2);
		}
	}

	/**
	 * Replaces each y value of the (sorted) point set by the average of the
	 * surrounding y values over the given period.
	 * @param period Period which should be used as averaging.
	 */
	public void calculateAverageMiddle(int period) {
		// Sorting first makes the averaging window run over neighbours in x order.
		if (!sorted) {
			sort();
		}

		// Averages go into a new list so every window reads unsmoothed y values. Writing in place
		// would feed already averaged values into later windows.
		ArrayList<CoordinatePoint> coordinatePointAvgMiddle = new ArrayList<CoordinatePoint>();

		// For each line: Sum up the surrounded lines
		for (int i = 0; i < pointSetList.size(); i++) {

			// Set the "correct" x value, y should be the average
			CoordinatePoint c = new CoordinatePoint(get(i).getX(), sumUpLine(i,period));
			// Only y is replaced. The value is carried over unchanged.
			c.setValue(get(i).getValue());

			coordinatePointAvgMiddle.add(c);
		}

		// Overwrite old point list with new avg. lines
		pointSetList = coordinatePointAvgMiddle;
	}

	/**
	 * The sum of all surrounded lines is calculated and averaged "in the middle".
	 * 
	 * @param position
	 * @param period
	 * @return Average of the surrounded y values of the point set.
	 */
	private double sumUpLine(int position, int period) {
		// With a full window, e.g. period 3 at position 5, the y values at positions 3, 4 and 5
		// are summed and divided by 3. Near the start positions 0 to position are summed and the
		// divisor shrinks to position + 1.
		double sum = 0.0;

		// Smoothing method (fair for the left hand side)
		int start = (position - period < 0) ? 0 : position - period + 1;
		int end = position;

		for (int i = start; i <= end; i++) {
			sum += get(i).getY();
		}

		int newPeriod = (position - period < 0) ? position + 1 : period;
		return (sum / newPeriod);
	}

	/**
	 * The passed point set is transformed into a double array where position
	 * 0 == x value of element 0; position 1 == y value of element 0 ..., etc.
	 * 
	 * @return Double value array of x and y values.
	 */
	public double[] getAsDoubleArray() {
		int i = 0;
		// Two slots per point: three points give length 6, with x at even and y at odd indices.
		double[] retList = new double[this.getSize() * 2];
		Iterator<CoordinatePoint> iter = pointSetList.iterator();

		while (iter.hasNext()) {
			CoordinatePoint point = iter.next();
			retList[i] = point.getX();
			retList[i + 1] = point.getY();
			i = i + 2;
		}

		return retList;
	}

	/**
	 * Set boundaries of the point set.
	 * @param smallX
	 * @param highX
	 */
	public void setBoundaries(double smallX, double highX) {

		// A negative lower bound becomes 1, not 0. getMinBoundary then returns 1.
		double modSmallX = (smallX < 0.0) ? 1 : smallX;
		boundaryMin = modSmallX;
		boundaryMax = highX;

		// Use clone of point set for iteration; streams, CopyOnWriteArrayList and the like
		// don't really work for this use case
		List<CoordinatePoint> pointSetListCopy = getClonedPointSetList();

		for (int i = 0; i < pointSetListCopy.size(); i++) {
			CoordinatePoint p = pointSetListCopy.get(i);

			if (p.getX() < modSmallX || p.getX() > highX) {
				// remove(Object) changes the live list while the loop walks the copy, which avoids
				// ConcurrentModificationException. Points on either bound are kept.
				pointSetList.remove(p);
			}
		}

		sorted = false;
	}

	/**
	 * Set boundaries of the point set with correlation dates.
	 * @param lowDate
	 * @param highDate
	 */
	public void setBoundaries(Date lowDate, Date highDate) {

		// Use clone of point set for iteration; streams, CopyOnWriteArrayList and the like
		// don't really work for this use case
		List<CoordinatePoint> pointSetListCopy = getClonedPointSetList();

		for (int i = 0; i < pointSetListCopy.size(); i++) {
			CoordinatePoint p = pointSetListCopy.get(i);

			// Points dated exactly lowDate or highDate are kept.
			if (p.getCorrDate().compareTo(lowDate) < 0
					|| p.getCorrDate().compareTo(highDate) > 0) {
				pointSetList.remove(p);
			}
		}

		sorted = false;
	}

	public void sort() {
		Collections.sort(pointSetList, new CoordinatePoint()); // CoordinatePoint acts as the comparator
		sorted = true;
	}

	public double getMaxX() {
		if (!sorted) {
			sort();
		}

		// An empty set gives 0.0 even when a larger extended maximum was set.
		if (pointSetList.isEmpty()) {
			return 0.0;
		}

		// After the sort, the last element holds the largest x.
		double maxX = get(getSize() - 1).getX();
		return (extendedBoundaryMaxX > maxX) ? extendedBoundaryMaxX : maxX;
	}

	/**
	 * Extends the boundary of maxX; getMaxX() returns this value if it is
	 * larger than the largest x of the point set.
	 *
	 * @param x New max x value
	 */
	public void extendMaxXBoundary(double x) {
		this.extendedBoundaryMaxX = x;
	}

	public double getMinX() {
		if (!sorted) {
			sort();
		}

		if (pointSetList.isEmpty()) {
			return 0.0;
		}

		return get(0).getX();
	}

	/**
	 * Calculates the average y value of all points from minX to maxX.
	 * @return The average of y of all points.
	 */
	public double calcAvg() {
		return calcAvg(getMinX(), getMaxX());
	}

	/**
	 * Calculates the average y value of all points from minX to maxX.
	 * @param minX
	 * @param maxX
	 * @return The average of y of all points from minX to maxX.
	 */
	public double calcAvg(double minX, double maxX) {
		double sum = 0.0;
		int count = 0;

		if (!sorted) {
			sort();
		}

		for (int i = 0; i < getSize(); i++) {
			if (get(i).getX() >= minX && get(i).getX() <= maxX) {
				sum += get(i).getY();
				count++;
			}
		}

		// No point in range gives 0.0 rather than NaN.
		return (count == 0) ? 0.0 : sum / count;
	}

	/**
	 * This method filters the data from extreme outliers, i. e. a 10 ms point in a matrix
	 * of 1.000 ms points. Just for clarification: The values around the median are not
	 * deleted in any case.
	 * 
	 * @return True if the filter had a "real" effect.
	 */
	public boolean passFilter() {
		boolean hadEffect = false;

		// Sets with fewer than four points are never filtered.
		if (pointSetList.size() < 4) {
			return false;
		}

		double median = getMedian();
		// A median of 1000 keeps y from 200 to 2500 inclusive. A median of 0 removes every
		// non-zero y.
		double minMedian = median * 0.2; // 20%
		double maxMedian = median * 2.5; // 250%

		// Use clone of point set for iteration; streams, CopyOnWriteArrayList and the like
		// don't really work for this use case
		List<CoordinatePoint> pointSetListCopy = getClonedPointSetList();

		Iterator<CoordinatePoint> ir = pointSetListCopy.iterator();

		while (ir.hasNext()) {
			CoordinatePoint c = ir.next();

			if (c.getY() > maxMedian || c.getY() < minMedian) {
				pointSetList.remove(c);
				hadEffect = true;
			}
		}

		return hadEffect;
	}

	/**
	 * Clone pointSetList - primarily used as a basis for iteration, which won't work otherwise
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<CoordinatePoint> getClonedPointSetList() {
		// The cast holds because pointSetList is only ever assigned an ArrayList. The clone is
		// shallow, so the points are shared.
		return (List<CoordinatePoint>) ((ArrayList<CoordinatePoint>)pointSetList).clone();
	}

	public int countElements(int minX, int maxX) {
		int count = 0;

		if (!sorted) {
			sort();
		}

		for (int i = 0; i < getSize(); i++) {
			// Both bounds are inclusive and are compared against double x values.
			if (get(i).getX() >= minX && get(i).getX() <= maxX) {
				count++;
			}
		}

		return count;
	}

	public void dump() {
		if (!sorted) {
			sort();
		}

		for (int i = 0; i < getSize(); i++) {
			logger.info("{}: {} / {} ", i, get(i).getX(), get(i).getY());
		}
	}

	/**
	 * As with the copy constructor, the points are shared and the boundaries are not carried over.
	 */
	public PointSet makeCopy() {
		PointSet pTemp = new PointSet();
		
		for (int i = 0; i < pointSetList.size(); i++) {
			pTemp.add(pointSetList.get(i));
		}
		
		return pTemp;
	}

	/**
	 * Returns a semicolon separated string of entries from the point set.
	 * @return Semicolon separated string
	 */
	public String getXValuesAsCSV() {
		if (pointSetList.isEmpty()) {
			return "";
		}

		StringBuilder stringBuilder = new StringBuilder();

		for (int i = 0; i < pointSetList.size(); i++) {
			// x is truncated to int, so 1.9 and 2.0 give "1;2".
			stringBuilder.append((int) pointSetList.get(i).getX());
			stringBuilder.append(";");
		}

		// Drops the trailing separator. The empty check above ensures there is at least one
		// character to drop.
		return (stringBuilder.substring(0, stringBuilder.length() - 1));
	}

	public double getMinBoundary() {
		return boundaryMin;
	}

	public double getMaxBoundary() {
		return boundaryMax;
	}

	@Override
	public String toString() {
		return "PointSet [pointSetList=" + pointSetList + ", sorted="
				+ sorted + ", boundaryMin=" + boundaryMin + ", boundaryMax="
				+ boundaryMax + ", extendedBoundaryMaxX=" + extendedBoundaryMaxX
				+ "]";
	}
}
