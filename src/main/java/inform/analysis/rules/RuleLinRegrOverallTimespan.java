/*
 * Linear-regression rule over up to MAXIMAL_ANALYZE_DAYS before lastTimestamp, narrowed to the
 * data since the start of the last reorg, with factor 0.6.
 */
package inform.analysis.rules;

import inform.general.StandardVariables;

public class RuleLinRegrOverallTimespan extends RuleLinRegrOverallTimespanBasic {

	@Override
	public String getRuleName() {

		return "Linear Regression overall Timespan"; //$NON-NLS-1$
	}

	@Override
	public void calculate() {

		initialize();

		pointSet.setBoundaries(lastTimestamp - StandardVariables.MAXIMAL_ANALYZE_DAYS, lastTimestamp);

		if (pointSet.getSize() > MINIMUM_ELEMENTS) {
			// Narrowed only when more than 4 points exist. Execution continues after the message
			// below, so a later branch sets the final message.
			pointSet.setBoundaries(lastReorgTimespan.getMin(), pointSet.getMaxX());
			if (pointSet.getSize() < MINIMUM_ELEMENTS) {
				invalidateResults();
				ruleDecisionMessage = "NOT_ENOUGHT_DATA_AFTER_LAST_REORG (" + pointSet.getSize() + " < " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						+ MINIMUM_ELEMENTS + ")"; //$NON-NLS-1$
			}
		}

		// Data starting at least one day after a nonzero reorg start, for example reorg min 50 and
		// minX 51, marks the rule as redundant.
		if (pointSet.getMinX() >= lastReorgTimespan.getMin() + 1 && lastReorgTimespan.getMin() != 0) {
			invalidateResults();
			ruleDecisionMessage = "RULE_DECISION_REDUNDANT"; //$NON-NLS-1$
		} else {
			commonCalculation();
		}
	}

	@Override
	protected double getRuleFactor() {
		return 0.6;
	}

}
