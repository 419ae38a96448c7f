/*
 * Builds reorganisation intervals for table spaces from REORG rows in the INFOHIST table, turning
 * their timestamps into logical ids through the PProtocolWrapper singleton.
 * getReorgTimestampIntervall caches the full interval list per DBTSName in a map held by this
 * singleton, so a table space is queried only once. The other methods count or list REORG rows in
 * the four days after a reference timestamp, or build fixed weekly intervals.
 */
package inform.database.model;

import inform.analysis.Intervall;
import inform.database.access.DB2Connector;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InfoHistWrapper {

    private static final Logger logger = LogManager.getLogger(InfoHistWrapper.class);
    private Boolean isOfflineAnalysis = null;
    /**
     * For each reorg timestamp, this keeps the largest QTYPE, which serves as the reason of the
     * interval that ends there.
     */
    private static final String QUERY = "SELECT DISTINCT TIMEST, MAX(QTYPE) FROM " + StandardVariables.getInfohistSchema()
                    + ".INFOHIST WHERE DBNAME = ? AND TSNAME = ? AND IDUTIL = 'REORG' AND TIMEST >= ? AND TIMEST < ? GROUP BY TIMEST";
	private HashMap<DBTSName, ArrayList<Intervall>> hashMap = new HashMap<>();
    private static InfoHistWrapper instance;

    private InfoHistWrapper() {
    	//singleton, use getInstance()
    }
    
    public static synchronized InfoHistWrapper getInstance() {
    	if (instance == null) {
    		instance = new InfoHistWrapper();
    	}
    	return instance;
    }

    public List<Intervall> getReorgTimestampIntervall(String tsname, boolean onlyLastIntervall) {
        return getReorgTimestampIntervall(new DBTSName(tsname), onlyLastIntervall);
    }

    public List<Intervall> getReorgTimestampIntervall(DBTSName tsname, boolean onlyLastIntervall) {
    	
		// The cache holds the full list; with onlyLastIntervall its last interval alone is returned.
		if (hashMap.containsKey(tsname)) {
    		ArrayList<Intervall> cached = hashMap.get(tsname);
    		// Both returned lists are the cached list itself or a view of it, so changes made by a
    		// caller would alter later results.
    		return onlyLastIntervall ? cached.subList(cached.size() - 1, cached.size()) : cached;
    	}
    	
    	int logicalTs = 0;
    	PProtocolWrapper pw = PProtocolWrapper.getInstance();
    	ArrayList<Intervall> iList = new ArrayList<Intervall>();

        try (PreparedStatement ps = DB2Connector.prepareStatement(QUERY)) {
            ps.setString(1, tsname.getDBName());
            ps.setString(2, tsname.getTSName());
            ps.setTimestamp(3, pw.getMinTimestamp());
            ps.setTimestamp(4, pw.getMaxTimestamp());
            try (ResultSet rs = ps.executeQuery()) {
            	Intervall i;
            	int lastTs = 0;
                while (rs.next()) {
                	logicalTs = pw.getLogicalIdForTimestamp(rs.getTimestamp(1));
                	// A new logical id closes an interval that starts at the previous id, and the
                	// first one starts at 0. Reorgs at ids 5 (reason A) and 12 (reasons B and C),
                	// with a max id of 20, give [0,5,A], [5,12,"B,C"] and a last interval
                	// [12,20,...].
                	if (lastTs != logicalTs) {
                		i = new Intervall(lastTs, logicalTs
                				, rs.getString(2).trim());
                		iList.add(i);
                		lastTs = logicalTs;
                	} else {
                		// same logical id: append the reorg reason to the previous interval
                		i = iList.get(iList.size()-1);
                		i.setReason(i.getReason() + "," + rs.getString(2).trim());
                	}
                	
                }
            }
        } catch (SQLException e) {
            Util.logException(logger, e);
        }
        
        //add last interval
        Intervall i;
        if (isOfflineAnalysis()) {
        	String reorgBed = getReorgBedForOfflineAnalysis(tsname);
        	i = new Intervall(logicalTs, pw.getMaxID(), reorgBed);
        } else {
        	i = new Intervall(logicalTs, pw.getMaxID(), "n/a");
        }
        iList.add(i);
        // A copy goes into the cache, so the clear below leaves the cached full list intact.
        hashMap.put(tsname, new ArrayList<>(iList));
        if (onlyLastIntervall) {
        	i = iList.get(iList.size()-1);
        	iList.clear();
        	iList.add(i);
        }
        return iList;
    }

    public String getReorgBedForOfflineAnalysis(DBTSName tsname) {
    	PProtocolWrapper pw = PProtocolWrapper.getInstance();
    	return getReorgBedForOfflineAnalysis(tsname, pw.getMaxTimestamp());
    }
    
	/**
	 * Gives the largest REORG QTYPE from ts up to four days after it, or "n/a" when there is none
	 * or the query fails.
	 */
	public String getReorgBedForOfflineAnalysis(DBTSName tsname, java.sql.Timestamp ts) {
    	String reorgBed = null;
    	String stmt = "SELECT MAX(QTYPE) FROM " + StandardVariables.getInfohistSchema()
				+ ".INFOHIST WHERE DBNAME = ? AND TSNAME = ? AND IDUTIL = 'REORG' AND TIMEST >= ? and TIMEST <= (cast(? as timestamp) + 4 days)";
    	try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
            ps.setString(1, tsname.getDBName());
            ps.setString(2, tsname.getTSName());
            ps.setTimestamp(3, ts);
            ps.setTimestamp(4, ts);
            reorgBed = (String)DB2Connector.executeScalar(ps);
        } catch (SQLException e) {
            Util.logException(logger, e);
        }
    	if (reorgBed == null) reorgBed = "n/a";
    	return reorgBed;
    }

	
	/**
	 * Counts distinct database and table space pairs with a REORG whose QTYPE starts with the
	 * trimmed qtype, within four days after ts. For example, " RB0 " matches "RB0%". A failed
	 * query returns 0.
	 */
	public Integer getCntReorgBed(java.sql.Timestamp ts, String qtype) {
		Timestamp upper;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(ts);
		cal.add(Calendar.DATE, 4);
		upper = new Timestamp(cal.getTimeInMillis());
		
    	String stmt = "SELECT COUNT(DISTINCT CONCAT(DBNAME,TSNAME)) FROM " + StandardVariables.getInfohistSchema()
				+ ".INFOHIST WHERE IDUTIL = 'REORG' AND TIMEST >= ? and TIMEST <= ? AND QTYPE LIKE ?";
    	try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
    		ps.setTimestamp(1, ts);
    		ps.setTimestamp(2, upper);
            ps.setString(3, qtype.trim() + "%");
            return (Integer)DB2Connector.executeScalar(ps);
        } catch (SQLException e) {
            Util.logException(logger, e);
        }
    	return 0;
	}

	/**
	 * Lists table spaces with a REORG whose QTYPE equals reorgbed exactly, from the timestamp of
	 * the last decision run up to four days after it. If no decision run exists, the list is
	 * empty.
	 */
	public List<DBTSName> getInfoHistWithRB(String reorgbed) {
		String stmt = "SELECT DISTINCT DBNAME, TSNAME FROM " + StandardVariables.getInfohistSchema()
				+ ".INFOHIST WHERE IDUTIL = 'REORG' AND QTYPE = ? AND TIMEST >= ? and TIMEST <= (cast(? as timestamp) + 4 days)";
		
		ArrayList<DBTSName> list = new ArrayList<DBTSName>();
		
		//retrieve last decision run
		Integer lastDecRun = DecisionWrapper.getLastDecisionRun();
		if (lastDecRun == null) return list;
		
		PProtocolWrapper pw = PProtocolWrapper.getInstance();
		Timestamp tsLastRun = pw.getTimestampForId(lastDecRun);

        try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
            ps.setString(1, reorgbed);
            ps.setTimestamp(2, tsLastRun);
            ps.setTimestamp(3, tsLastRun);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                	DBTSName temp = new DBTSName(rs.getString(1), rs.getString(2));
                	list.add(temp);
                }
            }
        } catch (SQLException e) {
            Util.logException(logger, e);
        }

        return list;
	}

	/**
	 * Reports true when INFOHIST has at least one REORG row in the four days after the largest
	 * protocol timestamp, i.e. reorgs logged after the analysed period. A failed query gives
	 * false.
	 */
	public boolean isOfflineAnalysis() {
		if (isOfflineAnalysis != null) return isOfflineAnalysis;
		Timestamp lower;
		Timestamp upper;
		int cnt = 0;
		
		PProtocolWrapper pw = PProtocolWrapper.getInstance();
		String stmt = "SELECT COUNT(*) FROM " + StandardVariables.getInfohistSchema()
				+ ".INFOHIST WHERE IDUTIL = 'REORG' AND TIMEST >= ? and TIMEST <= ?";
    	try (PreparedStatement ps = DB2Connector.prepareStatement(stmt)) {
    		lower = pw.getMaxTimestamp();
    		GregorianCalendar cal = new GregorianCalendar();
    		cal.setTime(lower);
    		cal.add(Calendar.DATE, 4);
    		upper = new Timestamp(cal.getTimeInMillis());
    		ps.setTimestamp(1, lower);
    		ps.setTimestamp(2, upper);
            cnt = Integer.parseInt(DB2Connector.executeScalar(ps).toString());
            
        } catch (SQLException e) {
            Util.logException(logger, e);
        }
		return cnt > 0;
	}

	/**
	 * The first interval runs from 0 to the id of the first Saturday, and each later one spans
	 * seven ids. With a first Saturday id of 3 and a max id of 20, this gives [0,3], [3,10] and
	 * [10,17]. The loop stops because 24 would exceed 20.
	 */
	public List<Intervall> getGlobalReorgTimestampIntervall() {
		PProtocolWrapper pw = PProtocolWrapper.getInstance();
		ArrayList<Intervall> iList = new ArrayList<Intervall>();
		int cnt = pw.getIdForFirstDay(PProtocolWrapper.Day.SATURDAY);
		Intervall i = new Intervall(0, cnt, "GLOBAL");
		iList.add(i);
		while (true) {
			if (cnt + 7 > pw.getMaxID()) break;
			i = new Intervall(cnt, cnt + 7, "GLOBAL");
			iList.add(i);
			cnt += 7;
		}
		return iList;
	}

	/**
	 * Relies on getReorgTimestampIntervall always adding a final interval, so the list is never
	 * empty.
	 */
	public Intervall getLastReorgTimestampIntervall(DBTSName tsname) {
		List<Intervall> iList = getReorgTimestampIntervall(tsname, true);
		// A single interval, the last one.
		return iList.get(iList.size() - 1);
	}
    
    public List<Intervall> getReorgTimestampIntervall(String tsname) {
    	return getReorgTimestampIntervall(tsname, false);
    }
}
