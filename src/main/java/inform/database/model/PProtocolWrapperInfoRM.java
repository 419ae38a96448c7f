/*
 * Gives each calendar day one logical ID, counting on from minId at the date of minTs, and
 * converts between dates, IDs and weekdays. Only the date part counts: stored timestamps pass
 * through GL.truncateTime, and the conversions read the first ten characters of
 * Timestamp.toString, the yyyy-mm-dd part, and parse them with Joda-Time.
 */
package inform.database.model;

import inform.general.GL;
import inform.general.StandardVariables;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The PProtocol handler for information only replay mode
 *
 */
public class PProtocolWrapperInfoRM extends PProtocolWrapper {

    private static final String DATE_FORMAT = "yyyy-MM-dd";  // the date format used by JodaTime

    @Override
    public int getLogicalIdForTimestamp(Date dt) {
        return getLogicalIdForTimestamp(new Timestamp(dt.getTime()));
    }

    @Override
    public int getLogicalIdForTimestamp(LocalDate dt) {
        return getLogicalIdForTimestamp(Timestamp.valueOf(dt.atStartOfDay()));
    }

    @Override
    public int getLogicalIdForTimestamp(Timestamp ts) {
        
        // maxId 0, as after loading an empty table, maps every date to ID 1.
        if (maxId == 0)
            return 1;
        
        DateTimeFormatter frm = DateTimeFormat.forPattern(DATE_FORMAT);

        String staDate = minTs.toString().substring(0,10);
        String endDate = ts.toString().substring(0,10);
        
        DateTime dtEndDate = frm.parseDateTime(endDate);
        DateTime dtStaDate = frm.parseDateTime(staDate);
        
        Days d = Days.daysBetween(dtStaDate, dtEndDate);

        // Example: minId 5 and ts three days after minTs give 3 + 1 + 4 = 8; the day of minTs
        // itself gives minId, and a result of 0 or less is returned as 0.
        int days = d.getDays() + 1 + (getMinID()-1);
        
        return (days > 0) ? days : 0;
        
    }

    @Override
    public int getIdForToday() {
        return getLogicalIdForTimestamp(LocalDate.now());
    }
    
    @Override
    public int getDay(Timestamp ts) {
        // java.time numbering: Monday 1 to Sunday 7.
        return ts.toLocalDateTime().getDayOfWeek().getValue();
    }

    @Override
    public int getDay(Date dt) {
        return getDay(new Timestamp(dt.getTime()));
    }

    @Override
    public int getDay(int id) {
        DateTimeFormatter frm = DateTimeFormat.forPattern(DATE_FORMAT);

        String staDate = minTs.toString().substring(0,10);
        
        DateTime dtStaDate = frm.parseDateTime(staDate);
        
        // Inverse of getLogicalIdForTimestamp: minId maps to the date of minTs and each further ID
        // one day later.
        dtStaDate = dtStaDate.plusDays(id - 1 - (getMinID()-1));
        
        // Joda numbers Monday 1 to Sunday 7, so % 7 turns Sunday into 0 and matches the Day
        // ordinals, unlike getDay(Timestamp).
        return dtStaDate.getDayOfWeek() % 7;
    }

  
    @Override
    public Timestamp getTimestampForId(int id) {

        DateTimeFormatter frm = DateTimeFormat.forPattern(DATE_FORMAT);

        String staDate = minTs.toString().substring(0,10);
        
        DateTime dtStaDate = frm.parseDateTime(staDate);
        
        dtStaDate = dtStaDate.plusDays(id - 1 - (getMinID()-1));
        
        // The date-only value parsed here is midnight in the default time zone.
        return new Timestamp(dtStaDate.toDate().getTime());
    }

    @Override
    public boolean isWeekend(int id) {
        int logicalTsSaturday = getIdForFirstDay(Day.SATURDAY);
        // The Saturday value lies in minId-1..minId+5, so it compares with id % 7 by its own residue.
        // Sunday is the next residue.
        return (id % 7 == logicalTsSaturday % 7) || (id % 7 == (logicalTsSaturday + 1) % 7);
    }

    @Override
    public int getAnalyzeStartFromID() {
        // With one ID per day this is the ID that many days before the latest, for example maxId
        // 100 and 30 days give 70; it can fall below minId or 0.
        return maxId - StandardVariables.MAXIMAL_ANALYZE_DAYS;
    }

    @Override
    public void manipulateTimestampAccToReplayModus(Timestamp ts) {

        GL.truncateTime(ts);
        
    }

}
