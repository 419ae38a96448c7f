/*
 * Checks the regression fits and RuleLogRegrLastReorg directly, without a database. points builds
 * consecutive x values with weight 100. decide feeds a rule the point set, the interval since the
 * last reorg, the last timestamp and an average cost of 1000, and then asks for its decision.
 */
package inform.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.analysis.mathfncts.LinearandPolyLeastSquare;
import inform.analysis.mathfncts.LogarithmicRegression;
import inform.analysis.rules.Rule;
import inform.analysis.rules.RuleLogRegrLastReorg;

import org.junit.jupiter.api.Test;

class RegressionTest {

	/**
	 * Both ends are included, so 1 to 10 gives ten points, each with the value 100.
	 */
	private static PointSet points(int from, int to, java.util.function.IntToDoubleFunction y) {
		PointSet p = new PointSet();
		for (int x = from; x <= to; x++) {
			p.add(new CoordinatePoint(x, y.applyAsDouble(x), 100));
		}
		return p;
	}

	@Test
	void fitsFindTheirCurves() {
		LogarithmicRegression log = new LogarithmicRegression();
		// The points lie exactly on 3 + 2·ln(x), so the fit must extrapolate to x = 20 and reach a
		// CoD of 1.
		log.attachPointSet(points(1, 10, x -> 3.0 + 2.0 * Math.log(x)));
		assertEquals(3.0 + 2.0 * Math.log(20), log.getY(20), 1e-9);
		assertEquals(1.0, log.calculateCoD(), 1e-9);

		LinearandPolyLeastSquare lin = new LinearandPolyLeastSquare();
		lin.attachPointSet(points(1, 10, x -> 5.0 + 0.5 * x));
		// The fit gives 5 + 0.5·20 = 15.
		assertEquals(15.0, lin.getY(20), 1e-9);
		assertEquals(1.0, lin.calculateCoD(), 1e-9);

		LogarithmicRegression scattered = new LogarithmicRegression();
		// Values alternating between 100 and 50 fit no log curve, so the CoD falls below 0.5.
		scattered.attachPointSet(points(1, 10, x -> x % 2 == 0 ? 100.0 : 50.0));
		assertTrue(scattered.calculateCoD() < 0.5);
	}

	private static DecisionEntity decide(Rule rule, PointSet p, Intervall lastReorg) {
		// The points are copied and filtered first, then the setters run, and only then is the
		// decision asked for.
		rule.copyAndFilterPointSet(p);
		rule.setLastReorgIntervall(lastReorg);
		// The first argument, 20, matches the last x of every point set in these tests.
		rule.setLastTimestamp(20, 5);
		rule.setAvgCpuCost(1000.0);
		return rule.giveDecision();
	}

	@Test
	void logRuleDecidesOnRisingCost() {
		DecisionEntity rising = decide(new RuleLogRegrLastReorg(), points(2, 20, x -> 400.0 + 100.0 * Math.log(x)),
				new Intervall(1, 20, "n/a"));
		assertTrue(rising.isResultValid(), rising.toString());
		assertTrue(rising.getPredictedCostChange() > 0, rising.toString());
		assertTrue(rising.getFactor() > 0, rising.toString());

		// Only the interval start differs, 0 instead of 1, and the rule then gives no valid
		// result.
		DecisionEntity sinceStart = decide(new RuleLogRegrLastReorg(), points(2, 20, x -> 400.0 + 100.0 * Math.log(x)),
				new Intervall(0, 20, "n/a"));
		assertFalse(sinceStart.isResultValid());
		assertEquals("RULE_DECISION_REDUNDANT", sinceStart.getRuleDecisionMessage());

		// Only x = 18, 19 and 20 are given, three points, one below the minimum of four.
		DecisionEntity few = decide(new RuleLogRegrLastReorg(), points(18, 20, x -> 500.0), new Intervall(1, 20, "n/a"));
		assertFalse(few.isResultValid());
		assertEquals("MINIMUM_ELEMENTS (3 < 4)", few.getRuleDecisionMessage());

		// of five points the middle one is the median, so the two far above it are filtered out
		DecisionEntity filtered = decide(new RuleLogRegrLastReorg(), points(16, 20, x -> x < 19 ? 500.0 : 5000.0),
				new Intervall(1, 20, "n/a"));
		// The points at 19 and 20 (5000) are dropped, which leaves three 500s at 16 to 18, again
		// one short of four.
		assertEquals("MINIMUM_ELEMENTS (3 < 4)", filtered.getRuleDecisionMessage());
	}
}
