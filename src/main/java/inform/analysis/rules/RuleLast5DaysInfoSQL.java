/*
 * Windowed rule like RuleLast5Days, but its window is set by calendar dates ending at the current
 * time rather than by lastTimestamp. It needs 3 points and a mean weight of 20, and uses factor
 * 1.0.
 */
package inform.analysis.rules;

import inform.general.GL;

import java.util.Date;

public class RuleLast5DaysInfoSQL extends RuleLastXBasic
{
    @Override
    public String getRuleName()
    {
        return "Last 5-Days (InfoSQL)"; //$NON-NLS-1$
    }

    @Override
    protected void setBoundaries()
    {
        pointSet.setBoundaries(GL.minusDays(new Date(), 4), new Date());
    }

    @Override
    protected int getMinimumElements()
    {
        return 3;
    }

    @Override
    protected int getMinimumWeight()
    {
        return 20;
    }

    @Override
    protected double getRuleFactor()
    {
        return 1.0;
    }
}
