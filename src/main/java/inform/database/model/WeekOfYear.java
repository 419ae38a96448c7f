/*
 * Represents one ISO week, Monday to Sunday, with its week number and week-based year. Fields are
 * set only in the constructors and have no setters, so the plus and minus methods work on the
 * Monday and return a new object.
 */
package inform.database.model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.WeekFields;

public class WeekOfYear {

    private int wof;
    private int year;

    private LocalDate dateMonday;
    private LocalDate dateSunday ;

    public WeekOfYear() {
        init(LocalDate.now());
    }

    public WeekOfYear(LocalDate d) {
        init(d);

    }

    public WeekOfYear(WeekOfYear other) {
        this.wof = other.wof;
        this.year = other.year;
        this.dateMonday = other.dateMonday;
        this.dateSunday = other.dateSunday;
    }


    private void init (LocalDate d) {

        // Adjusting by DayOfWeek stays within the Monday-based week, so a Wednesday moves back two
        // days for the Monday and forward four for the Sunday.
        dateMonday = d.with(DayOfWeek.MONDAY);
        dateSunday = d.with(DayOfWeek.SUNDAY);

        // Week and year follow ISO week rules, so a day near New Year can report week 1 of the
        // next year or week 52 or 53 of the previous one.
        wof = d.get(WeekFields.ISO.weekOfWeekBasedYear());
        year = d.get(WeekFields.ISO.weekBasedYear());
    }

    public int getYear() {
        return this.year;
    }

    public int getWoF() {
        return this.wof;
    }

    public LocalDate getMondayDate() {
        return dateMonday;
    }

    public LocalDate getSundayDate() {
        return dateSunday;
    }

    public WeekOfYear minusWeeks(int weeks) {
        return new WeekOfYear(dateMonday.minusWeeks(weeks));
    }

    /**
     * The Monday moved back by months is usually not a Monday; init maps it to the week that
     * contains it.
     */
    public WeekOfYear minusMonths(int months) {
        return new WeekOfYear(dateMonday.minusMonths(months));
    }

    public WeekOfYear plusWeeks(int weeks) {
        return new WeekOfYear(dateMonday.plusWeeks(weeks));
    }

    @Override
    public String toString() {
        // Week 5 of a year Y prints as [05/Y].
        return String.format("[%02d/%d]", wof, year);
    }


    public int calcDiff(WeekOfYear tWof) {
        // Both dates are Mondays, so the count is exact, and the absolute value ignores which week
        // comes first.
        long weeks = ChronoUnit.WEEKS.between(tWof.getMondayDate(), this.dateMonday);
        return (int) Math.abs(weeks);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // All four fields take part, as in equals; since all derive from the date's week, any two
        // dates in the same week give equal objects.
        result = prime * result + ((dateMonday == null) ? 0 : dateMonday.hashCode());
        result = prime * result + ((dateSunday == null) ? 0 : dateSunday.hashCode());
        result = prime * result + wof;
        result = prime * result + year;
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WeekOfYear other = (WeekOfYear) obj;
        if (dateMonday == null) {
            if (other.dateMonday != null)
                return false;
        }
        else if (!dateMonday.equals(other.dateMonday))
            return false;
        if (dateSunday == null) {
            if (other.dateSunday != null)
                return false;
        }
        else if (!dateSunday.equals(other.dateSunday))
            return false;
        if (wof != other.wof)
            return false;
        if (year != other.year)
            return false;
        return true;
    }

}
