/*
 * Windowed rule that does not narrow the point set further and fits it as held. It needs 2 points
 * and a mean weight of 10, and uses factor 1.0.
 */
package inform.analysis.rules;

public class RuleLastDayInfoSQL extends RuleLastXBasic {

	@Override
	public String getRuleName() {
		return "Last Day (InfoSQL)"; //$NON-NLS-1$
	}

	@Override
	protected void setBoundaries() {

	}

	@Override
	protected int getMinimumElements() {
		return 2;
	}

	@Override
	protected int getMinimumWeight() {
		return 10;
	}

	@Override
	protected double getRuleFactor() {
		return 1.0;
	}

}
