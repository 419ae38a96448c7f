/*
 * Shared check-and-fit path for the linear rules. commonCalculation rejects sets with fewer than 4
 * points or a mean weight below 20. It then fits a straight line with LinearandPolyLeastSquare's
 * default of two coefficients and rejects the fit when the residual standard deviation exceeds
 * 250.0. Otherwise finalizeCalculation sets result and factor using the subclass's getRuleFactor.
 */
package inform.analysis.rules;

import inform.analysis.mathfncts.LinearandPolyLeastSquare;

public abstract class RuleLinRegrOverallTimespanBasic extends BasicRule {
	
	protected static final int MINIMUM_ELEMENTS = 4;
    private static final int MINIMUM_WEIGHT = 20; 
    
    private static final double MINIMUM_STANDARD_DEVIATION = 250.0;

    protected void commonCalculation()
    {
        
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

        else
        {
            LinearandPolyLeastSquare r = new LinearandPolyLeastSquare();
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
}
