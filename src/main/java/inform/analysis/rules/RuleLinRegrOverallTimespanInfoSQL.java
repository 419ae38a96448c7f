/*
 * Linear-regression rule without windowing: the point set is fitted as held, with factor 1.0.
 */
package inform.analysis.rules;

public class RuleLinRegrOverallTimespanInfoSQL extends RuleLinRegrOverallTimespanBasic {

	@Override
	public String getRuleName() {
		return "Linear Regression overall Timespan (InfoSQL)"; //$NON-NLS-1$
	}

	@Override
	public void calculate() {
		// Resets deviation and validity so that values from a previous call do not carry over.
		initialize();

		commonCalculation();
	}

	@Override
	protected double getRuleFactor() {
		return 1.0;
	}

}
