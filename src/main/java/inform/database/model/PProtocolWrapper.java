/*
 * Loads every row of the DSC_PPROTOCOL table, ID and timestamp ordered by ID, into memory and
 * answers questions about the range of protocol IDs and times. getInstance picks a subclass by the
 * configured replay mode and caches it in a static field until invalidate clears it, while
 * refreshData reloads the existing object in place. Each timestamp passes through the subclass
 * hook manipulateTimestampAccToReplayModus before it is stored. The subclasses then map IDs to
 * days and weekdays on top of the minimum and maximum kept here.
 */
package inform.database.model;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.general.Exit;
import inform.general.StandardVariables;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;

public abstract class PProtocolWrapper {

    public class PProtocolEntity {
        int id;
        Timestamp ts;
    }

    public enum Day {
        SUNDAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY
    }

    /**
     * Cached weekday of minTs, as returned by the subclass getDay; null means not computed yet.
     */
    private Integer dayOffset = null;
    protected int maxId = 0;
    private int cnt = 0;
    private int minId;
    protected Timestamp maxTs, minTs = null;
    protected ArrayList<PProtocolEntity> arrayList;
    private static PProtocolWrapper instance;


    public PProtocolWrapper() {
        // This calls the subclass hook manipulateTimestampAccToReplayModus before the subclass
        // constructor body has run.
        prepareData();
    }


    private void prepareData() {
        PProtocolEntity temp = null;
        arrayList = new ArrayList<>();
        // Because rows come ordered by ID, the first row read sets minId and minTs and the last
        // one, left in temp, sets maxId and maxTs.
        try (ResSetStmt rs = DB2Connector.executeSQLQuery("SELECT ID, TIMESTAMP FROM " + StandardVariables.getSchema() + ".DSC_PPROTOCOL ORDER BY ID")) {
            if (rs == null || rs.getResultSet() == null) {
                Exit.abnormal("Cannot access protocol table");
            }
            // The null checks skip the loop when no result set came back, leaving temp null so the
            // empty-table branch runs.
            ResultSet rss = (rs == null) ? null : rs.getResultSet();
            while (rss!=null && rss.next()) {
                cnt++;
                temp = new PProtocolEntity();
                temp.id = rss.getInt(1);
                temp.ts = rss.getTimestamp(2);
                // The hook gets the very object that is stored, so any change it makes shows in
                // the list and in the min and max fields.
                manipulateTimestampAccToReplayModus(temp.ts);
                arrayList.add(temp);
                if (minTs == null) {
                    minTs = temp.ts;
                    minId = temp.id;
                }
            }
            if (temp != null) {
                maxId = temp.id;
                maxTs = temp.ts;
            }
            else {
                maxId = 0;  // table is empty
                // With no rows both bounds become the current time, and minId keeps 0 from its
                // default or from clearData.
                maxTs = Timestamp.from(Instant.now());
                minTs = maxTs;
            }
        } catch (SQLException e) {
            Exit.abnormal("PProtocolWrapper", e);
        }
    }

    public void refreshData() {
        // clearData must run first, because prepareData sets minTs only while it is null and a
        // stale minimum would otherwise survive the reload.
        clearData();
        prepareData();
    }

    private void clearData() {
        cnt = 0;
        maxId = 0;
        dayOffset = null;
        minId = 0;
        maxTs = null;
        minTs = null;
    }


    public Timestamp getMinTimestamp() {
        return minTs;
    }


    public Timestamp getMaxTimestamp() {
        return maxTs;
    }


    public int getMaxID() {
        return maxId;
    }


    public int getMinID() {
        return minId;
    }


    /**
     * The next getInstance then builds a new object, reading the replay mode and the table again.
     */
    public static void invalidate() {
        instance = null;
    }

    public int getSize() {
        return cnt;
    }


    public boolean existsID(int id) {
        for (PProtocolEntity pe : arrayList) {
            if (pe.id == id)
                return true;
        }
        return false;
    }


    /**
     * The Singleton-Pattern
     *
     * @return PProtocolWrapper singleton instance
     */
    public static synchronized PProtocolWrapper getInstance() {
        if (instance == null) {
            // INFO_SQL gets the SQL variant; INFO_RM, BOTH and any other mode get the InfoRM
            // variant.
            switch (StandardVariables.getReplayModus()) {
                case INFO_RM:
                case BOTH:
                    instance = new PProtocolWrapperInfoRM();
                    break;
                case INFO_SQL:
                    instance = new PProtocolWrapperInfoSQL();
                    break;
                default:
                    instance = new PProtocolWrapperInfoRM();
            }
        }
        return instance;
    };

    /**
     * Example: if getDay(minTs) is 3 (Wednesday) and minId 1, SATURDAY gives 1 - 3 + 6 = 4.
     * dayOffset stays cached until clearData.
     */
    public int getIdForFirstDay(Day day) {
        if (dayOffset==null)
            dayOffset = getDay(minTs);
        return getMinID() - dayOffset + day.ordinal();
    }



    public abstract int getLogicalIdForTimestamp(Date dt);

    public abstract int getLogicalIdForTimestamp(LocalDate dt);

    public abstract int getLogicalIdForTimestamp(Timestamp ts);

    public abstract int getIdForToday();

    public abstract int getDay(Timestamp ts);

    public abstract int getDay(Date dt);

    public abstract int getDay(int id);

    public abstract Timestamp getTimestampForId(int id);

    public abstract boolean isWeekend(int id);

    public abstract int getAnalyzeStartFromID();

    public abstract void manipulateTimestampAccToReplayModus(Timestamp ts);


}
