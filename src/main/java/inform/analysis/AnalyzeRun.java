/*
 * Drives one analysis run as a fixed sequence: some preparation, then three phases that share the
 * static dceList. Phase 1 builds one DatabaseDecisionEntry per full-week reorg interval of each
 * tablespace, phase 2 hands the list to DecisionInfoRM for scoring, and phase 3 writes one
 * DSC_Decision row per comma-separated reason of each entry. Online runs first check protocol
 * depth, refresh protocol data and update tablespace mappings; offline runs instead fill missing
 * REORGBED values in DSC_Decision. Each phase that loses more than 1% of its rows adds 4 to a
 * shared return code, which picks the exit path at the end.
 */
package inform.analysis;

import inform.database.access.DB2Connector;
import inform.database.access.ResSetStmt;
import inform.database.model.DBTSName;
import inform.database.model.DecisionWrapper;
import inform.database.model.InfoHistWrapper;
import inform.database.model.PProtocolWrapper;
import inform.database.model.StmtInfoWrapper;
import inform.general.Exit;
import inform.general.LogRotate;
import inform.general.StandardVariables;
import inform.general.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyzeRun {

	private AnalyzeRun() {
	}

	private static final String ROWS_GOT_LOST = " rows got lost.";

	/**
	 * Cost-change thresholds for getDecisionValue: a cost change below the minimum gives N, one
	 * above the maximum gives Y, and values in between fall through to the three-criteria vote.
	 */
	private static final double MAX_COST_CHANGE_BOUNDARY = 1.0;
	private static final double MIN_COST_CHANGE_BOUNDARY = 0.1;

	/**
	 * Thresholds used inside the vote; COST_CHANGE_BOUNDARY is compared against both the cost
	 * change and the absolute decision.
	 */
	private static final int COST_CHANGE_BOUNDARY = 1;
	private static final int FACTOR_CHANGE_BOUNDARY = 4;

	/**
	 * Accumulated warning level, raised by 4 for each phase that loses too many rows. It is static
	 * and is never reset by run.
	 */
	private static int returnCode = 0;

	/**
	 * Entries shared by all three phases: created empty in run, filled in phase 1, scored in phase
	 * 2 and read in phase 3.
	 */
	private static ArrayList<DatabaseDecisionEntry> dceList;

	private static final Logger logger = LogManager.getLogger(AnalyzeRun.class);

	private static void runPhase1() {
		logger.info("Phase 1 started. Identifying all relevant tablespaces.");

		int counterRows = 0;

		List<DBTSName> arrList = StmtInfoWrapper.getAllDBTSNames();

		int maxRow = arrList.size();

		logger.info("Processing {} rows.", maxRow);

		for (DBTSName tsname : arrList) {
			List<Intervall> iList = InfoHistWrapper.getInstance().getReorgTimestampIntervall(tsname, true);

			Iterator<Intervall> iter = iList.iterator();

			while (iter.hasNext()) {
				Intervall i = iter.next();

				// Only intervals covering a full week become entries; the rest are logged and
				// dropped.
				if (i.isFullWeek()) {
					DatabaseDecisionEntry dce = new DatabaseDecisionEntry();
					dce.setTsname(tsname);
					dce.setIntervall(i);
					dceList.add(dce);
				} else {
					logger.info("Not processed (full_week_fail): {} [{}]", tsname.getDBName()+"."+tsname.getTSName(), i);
				}
			}

			counterRows++;

			if (counterRows % 250 == 0) {
				logger.info("{} rows have been processed.", counterRows);
			}
		}

		// Tolerates up to 1% lost rows; with 1000 tablespaces, up to 10 may be missing before the
		// warning path adds 4 to the return code.
		if (maxRow - counterRows <= maxRow * 0.01) {
			logger.info("Phase 1 finished successfully. [{}]", (maxRow - counterRows));
		} else {
			logger.info("Phase 1 finished with warnings. Not all rows have been processed. {} {}",
					(maxRow - counterRows), ROWS_GOT_LOST);
			returnCode += 4;
		}

	}

	private static void runPhase2() {
		DecisionInfoRM d = new DecisionInfoRM();

		logger.info("Phase 2 started. Analyzing collected data.");

		logger.info("Processing {} rows.", dceList.size());

		int counterRows = 0;

		// Autocommit is switched off only for the scoring step and restored afterwards, so phase 3
		// inserts run with autocommit on.
		DB2Connector.setAutoCommit(false);

		try {
			// The returned count of handled entries is compared below against the list size, using
			// the same 1% tolerance as phase 1.
			counterRows = d.decideOnDecisionEntries(dceList);
		} catch (DecisionInfoRMException e) {
			Exit.abnormal("", "run_phase_2", e);
		}

		DB2Connector.setAutoCommit(true);

		if (dceList.size() - counterRows <= dceList.size() * 0.01) {
			logger.info("Phase 2 finished successfully. [ {} ]", (dceList.size() - counterRows));
		} else {
			logger.info("Phase 2 finished with warnings. Not all rows have been processed. {} {}",
					(dceList.size() - counterRows), ROWS_GOT_LOST);
			returnCode += 4;
		}

	}

	private static void runPhase3() {
		logger.info("Phase 3 started. Writing results. No progress will be outputted.");

		String sqlStatement = "insert into " + StandardVariables.getSchema() + ".DSC_Decision values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

		boolean isOfflineAnalysis = InfoHistWrapper.getInstance().isOfflineAnalysis();

		Iterator<DatabaseDecisionEntry> iter = dceList.iterator();

		int counterRows = 0;
		int maxRow = dceList.size();

		while (iter.hasNext()) {
			DatabaseDecisionEntry dce = iter.next();
			// A fresh statement is prepared per entry; any exception while writing one entry's
			// reasons is logged and the loop moves on to the next entry, keeping rows already
			// inserted for it.
			try (PreparedStatement ps = DB2Connector.prepareStatement(sqlStatement);) {
				// Each comma-separated reason becomes its own row; a reason of "A,B" inserts two
				// rows that differ only in column 5 in offline analysis and are identical online.
				String[] reasons = dce.getIntervall().getReason().split(",");
				for (int i = 0; i < reasons.length; i++) {
					handleReason(reasons[i], dce, ps, isOfflineAnalysis);
					counterRows++;
				}
			} catch (Exception e) {
				Util.logException(logger, e);
			}
		}

		if ((maxRow - counterRows) <= maxRow * 0.01) {
			logger.info("Phase 3 finished successfully. [ {} ]", (maxRow - counterRows));
		} else {
			logger.info("Phase 3 finished with warnings. Not all rows have been processed. {} {}",
					(dceList.size() - counterRows), ROWS_GOT_LOST);
			// The cap stops phase 3 from raising a code that is already 8. One failing phase
			// yields 4 and warnings; two failing phases yield 8 and an abnormal exit.
			if (returnCode < 8) {
				returnCode += 4;
			}

		}

	}

	/**
	 * Binds and executes one DSC_Decision row for one reason. Parameters are cleared first because
	 * the same statement is reused for every reason of an entry; column 10 is always Y.
	 */
	private static void handleReason(String reason, DatabaseDecisionEntry dce, PreparedStatement ps, boolean isOfflineAnalysis) throws SQLException {
		ps.clearParameters();

		ps.setString(1, dce.getTsname().getDBName());
		ps.setString(2, dce.getTsname().getTSName());
		ps.setInt(3, dce.getIntervall().getMin());
		ps.setInt(4, dce.getIntervall().getMax());
		// The reason text is stored only in offline analysis; online runs write NULL.
		if(!isOfflineAnalysis) {
			ps.setNull(5, Types.VARCHAR);
		}
		else {
			ps.setString(5, reason);
		}
		ps.setDouble(6, dce.getOverallDecision().getCostChange());
		ps.setDouble(7, dce.getOverallDecision().getFactorChange());
		ps.setInt(8, dce.getOverallDecision().getAbsDecision());
		ps.setString(9, getDecisionValue(dce.getOverallDecision()));
		ps.setString(10, "Y");

		ps.execute();

	}

	/**
	 * Maps an overall decision to one letter: U when cost and factor change are both exactly zero,
	 * N below 0.1, Y above 1.0, otherwise the vote. Cost 0 with factor 2 skips U and gives N; cost
	 * 0.5, factor 5 and absolute decision 2 score 0+1+1 = 2, and 2/3 > 0.5 gives Y.
	 */
	private static String getDecisionValue(OverallDecision overallDecision) {
		// The paired >= 0 and <= 0 test holds only for exactly zero, including -0.0, and fails for
		// NaN.
		boolean costChangeIsZero = (overallDecision.getCostChange() >= 0 && overallDecision.getCostChange() <= 0);
		boolean factorChangeIsZero = (overallDecision.getFactorChange() >= 0 && overallDecision.getFactorChange() <= 0);
		if (costChangeIsZero && factorChangeIsZero) {
			return "U";
		} else if (overallDecision.getCostChange() < MIN_COST_CHANGE_BOUNDARY) {
			return "N";
		} else if (overallDecision.getCostChange() > MAX_COST_CHANGE_BOUNDARY) {
			return "Y";
		} else {
			int result = (overallDecision.getCostChange() > COST_CHANGE_BOUNDARY ? 1 : 0)
					+ (overallDecision.getFactorChange() > FACTOR_CHANGE_BOUNDARY ? 1 : 0)
					+ (overallDecision.getAbsDecision() > COST_CHANGE_BOUNDARY ? 1 : 0);

			// at least two of the three criteria must hold
			return ((result / 3.0) > 0.5 ? "Y" : "N");
		}

	}

	public static void run(boolean isOnline) {
		logger.info("INFO-RM Analysis Module started.");

		dceList = new ArrayList<>();

		if (isOnline) {
			if (!checkIfEnoughDataAvail()) {
				Exit.withWarnings("INFO-RM Analysis Module ended with errors. Not enough data to analyze.");
			}

			PProtocolWrapper pw = PProtocolWrapper.getInstance();
			pw.refreshData();
			determineReorgSuccess();

			updateTablespaceMappings();
		} else {
			updateReorgBedOnDecisionTable();
		}

		// The phases must run in this order, since each reads the list the previous one built or
		// scored.
		runPhase1();
		runPhase2();
		runPhase3();

		if (isOnline) {
			DecisionWrapper.insertIXSpaces();

			LogRotate logRotate = new LogRotate();
			logRotate.start();
		}

		// Reachable codes are 0, 4 and 8, because each phase adds 4 and phase 3 adds only while
		// the code is below 8.
		if (returnCode == 0) {
			Exit.normal();
		} else if (returnCode > 1 && returnCode <= 4) {
			Exit.withWarnings();
		} else {
			Exit.abnormal("Please contact tech support.");
		}
	}

	private static void updateTablespaceMappings() {
		logger.info("Updating tablespace mappings.");

		UpdateTablespaceMappings.run();
	}

	private static boolean checkIfEnoughDataAvail() {
		// Requires at least 14 protocol entries, judged by the highest protocol ID.
		int max = PProtocolWrapper.getInstance().getMaxID();

		return (max >= 14);
	}

	private static void determineReorgSuccess() {
	}

	/**
	 * Fills REORGBED for each tablespace that has rows with REORGBED null, using the protocol
	 * timestamp of the latest INTERVALL_TO in DSC_Decision. The update sets all rows of that
	 * tablespace, not only the null ones. Returns false only when the lookup query fails; failed
	 * updates are logged and true is still returned.
	 */
	public static boolean updateReorgBedOnDecisionTable() {
		final String selectOpenTablespaces = "SELECT DISTINCT DBNAME, TSNAME FROM " + StandardVariables.getSchema()
				+ ".DSC_DECISION WHERE REORGBED IS NULL";
		final String selectLastIntervall = "SELECT MAX(INTERVALL_TO) FROM " + StandardVariables.getSchema() + ".DSC_DECISION";
		final String updateReorgBed = "UPDATE " + StandardVariables.getSchema()
				+ ".DSC_DECISION SET REORGBED = ? WHERE DBNAME = ? AND TSNAME = ?";
		ArrayList<DBTSName> tList;
		Integer maxI = (Integer) DB2Connector.executeScalar(selectLastIntervall);
		tList = new ArrayList<>();
		try (ResSetStmt rs = DB2Connector.executeSQLQuery(selectOpenTablespaces);
				ResultSet rss = rs.getResultSet();){

			while (rss.next()) {
				DBTSName temp = new DBTSName(rss.getString(1), rss.getString(2));
				tList.add(temp);
			}

		} catch (SQLException e) {
			Util.logException(logger, e);
			return false;
		}

		if (!tList.isEmpty()) {
			try (PreparedStatement ps = DB2Connector.prepareStatement(updateReorgBed)) {
				String rb;
				InfoHistWrapper iw = InfoHistWrapper.getInstance();
				// One timestamp serves every tablespace in the loop.
				Timestamp ts = PProtocolWrapper.getInstance().getTimestampForId(maxI);
				for (DBTSName temp: tList) {
					rb = iw.getReorgBedForOfflineAnalysis(temp, ts);
					ps.setString(1, rb);
					ps.setString(2, temp.getDBName());
					ps.setString(3, temp.getTSName());
					ps.execute();
				}
			} catch (SQLException e) {
				Util.logException(logger, e);
			}
		}
		return true;
	}

}
