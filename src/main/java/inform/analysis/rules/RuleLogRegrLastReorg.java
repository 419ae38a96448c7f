/*
 * Logarithmic-regression rule over the points inside the last reorg interval. calculate checks, in
 * order, for at least 4 points, a mean weight of 20, and an x span of at least 7 with a nonzero
 * reorg start. The first failed check invalidates the result with its message. Otherwise it fits
 * the curve, rejects a residual standard deviation above 250.0, and finalizes with factor 1.0.
 */
package inform.analysis.rules;

import inform.analysis.mathfncts.LogarithmicRegression;

public class RuleLogRegrLastReorg extends BasicRule
{
    private static final int MINIMUM_ELEMENTS = 4;
    private static final int MINIMUM_WEIGHT = 20; 

    private static final double MINIMUM_STANDARD_DEVIATION = 250.0;
    
    @Override
    public String getRuleName()
    {
        return "Logarithmic Regression since last Reorg"; //$NON-NLS-1$
    }

    @Override
    public void calculate()
    {
        initialize();
        setBoundariesAccordingToLastReorg();
        /*
         * wenn weniger als 7 Tage zwischen dem Beginn und dem Ende des Intervalls
         * liegen, wird keine Entscheidung getroffen.
         */
        if (pointSet.getSize() < MINIMUM_ELEMENTS)
        {
            invalidateResults();
            ruleDecisionMessage = "MINIMUM_ELEMENTS (" + pointSet.getSize() + " < " + MINIMUM_ELEMENTS + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        }
        
        else if (getWeight() < MINIMUM_WEIGHT)
        {
            invalidateResults();
            ruleDecisionMessage = "MINIMUM_WEIGHT (" + getWeight() + " < " + MINIMUM_WEIGHT + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        }

        else if ((pointSet.getMaxX() - pointSet.getMinX() < 7) ||
                (lastReorgTimespan.getMin() == 0))
        {
            invalidateResults();
            ruleDecisionMessage = "RULE_DECISION_REDUNDANT"; //$NON-NLS-1$
        }
        
        else
        {
            LogarithmicRegression r = new LogarithmicRegression();
            r.attachPointSet(this.pointSet);

            r.execute();
            deviation = r.calculateStandardDeviation();
            if (deviation > MINIMUM_STANDARD_DEVIATION)
            {
                invalidateResults();
                ruleDecisionMessage = "MINIMUM_STANDARD_DEVIATION"; //$NON-NLS-1$
                return;
            }
            
            finalizeCalculation(r);
        }
        
    }
    @Override
    protected double getRuleFactor()
    {
        return 1.0;
    }

}
