/*
 * Keeps a sorted list of times of day whose neighbours bound consecutive sub-intervals, with
 * 00:00:00 and 23:59:00 as the outer bounds. A cursor walks the list, and getSubId finds the
 * sub-interval that holds a given time.
 */
package inform.database.model;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class TimeIntervall implements Iterable<CTime> {

    /**
     * Index before the cursor's element, -1 at the start; next(k) reads element pos + k.
     */
    private int pos = -1;
    private ArrayList<CTime> timeIntervallList = null;

    public TimeIntervall() {
        timeIntervallList = new ArrayList<>();
        addTime("00:00:00");
        addTime("23:59");
    }

    public TimeIntervall addTime(String time) {
        CTime t1;

        // A value of five characters or less, such as 08:30, gets :00 appended.
        t1 = CTime.valueOf((time.length() <= 5) ? time + ":00" : time);

        // A duplicate time is kept and forms a zero-length interval once sorted.
        timeIntervallList.add(t1);

        // Sortieren
        Collections.sort(timeIntervallList);

        return this;
    }

    public TimeIntervall addTime(Time time) {
        CTime t1;

        t1 = new CTime();

        t1.setTime(time);

        timeIntervallList.add(t1);

        // Sortieren
        Collections.sort(timeIntervallList);

        return this;
    }

    @Override
    public Iterator<CTime> iterator() {
        return timeIntervallList.iterator();
    }

    public int getSize() {
        // Number of intervals, one less than the number of bounds.
        return timeIntervallList.size() - 1;
    }

    public void first() {
        pos = -1;
    }

    public CTime next() {
        return next(1);
    }

    public CTime current() {
        return next(0);
    }

    public CTime next(int offset) {
        if (pos + offset < timeIntervallList.size()) {
            return timeIntervallList.get(pos + offset);
        } else {
            return null;
        }
    }

    public void move() {
        if (pos < timeIntervallList.size()) pos++;
    }

    public boolean hasNext() {
        return pos + 2 < timeIntervallList.size();
    }

    public void parseCSVList(String s) {
        String[] items = s.split(",");

        for (String t : items) {
            if (t != null && !"".equals(t)) {
                addTime(t);
            }
        }
    }

    public TimeIntervall setPosBySubId(int id) {
        // Afterwards current() returns the start and next() the end of interval id; id 1 gives pos
        // 0.
        pos = id - 1;
        return this;
    }

    public int getSubId(String time) {
        int tpos = pos;

        CTime t1 = CTime.valueOf((time.length() <= 5) ? time + ":00" : time);

        first();
        while (hasNext()) {
            if (t1.isBetween(next(), next(2))) {
                // The interval tested at pos runs from element pos+1 to pos+2 and is numbered
                // pos+2. Example: with bounds 00:00, 12:00, 23:59, a time of 13:30 misses at pos
                // -1 and matches at pos 0, giving sub ID 2.
                int subId = pos + 2;
                pos = tpos; // Ruecksetzen
                return subId;
            } else {
                move();
            }
        }

        pos = tpos; // Ruecksetzen

        // A time found in no interval gets the last sub ID.
        return timeIntervallList.size() - 1;
    }

}
