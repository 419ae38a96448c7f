/*
 * Rule over the seven day values up to lastTimestamp. It needs at least 3 points and a mean weight
 * of 20, and scales its result by 1.3.
 */
package inform.analysis.rules;

public class RuleLast5Days extends RuleLastXBasic 
{
    @Override
    public String getRuleName()
    {
        return "Last 5-Days"; //$NON-NLS-1$
    }

    @Override
    protected void setBoundaries()
    {
        // lastTimestamp 20 gives the window 14..20. Below 6, the start is clamped to 0.
        pointSet.setBoundaries(((lastTimestamp - 6) >= 0 ? lastTimestamp - 6 : 0.0), lastTimestamp);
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
        return 1.3;
    }
}
