/*
 * Protocol handler for the SQL replay mode, where IDs are not tied to calendar days: timestamps
 * are stored as read, today is the highest ID, analysis starts at 0, no ID is a weekend and
 * weekday lookups return 0.
 */
package inform.database.model;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;

public class PProtocolWrapperInfoSQL extends PProtocolWrapper {


    @Override
    public int getAnalyzeStartFromID() {
        return 0;
    }


    @Override
    public void manipulateTimestampAccToReplayModus(Timestamp ts) {
        /* 
         *  In InfoSQL mode the timestamp is not manipulated
         */
    }

    @Override
    public int getDay(Timestamp ts) {
        // Because this returns 0, getIdForFirstDay yields minId + day.ordinal().
        return 0;
    }

    @Override
    public int getDay(Date dt) {
        return 0;
    }

    @Override
    public int getDay(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIdForToday() {
        return maxId;
    }

    @Override
    public int getLogicalIdForTimestamp(Date dt) {
        return 0;
    }

    @Override
    public int getLogicalIdForTimestamp(Timestamp ts) {
        // Unlike the Date and LocalDate overloads, which return 0, this one, getDay(int) and
        // getTimestampForId throw.
        throw new UnsupportedOperationException();
    }

   @Override
    public Timestamp getTimestampForId(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWeekend(int id) {
        return false;
    }

    @Override
    public int getLogicalIdForTimestamp(LocalDate dt) {
        return 0;
    }

}
