/*
 * Template for the windowed rules. calculate resets state, lets the subclass narrow the point set
 * and checks the minimum count and mean weight. It then fits a logarithmic regression and accepts
 * it only if the residual standard deviation is at most 250. finalizeCalculation then derives
 * result and factor from the fit.
 */
package inform.analysis.rules;

import inform.analysis.mathfncts.LogarithmicRegression;

public abstract class RuleLastXBasic extends BasicRule
{
    private static final int MINIMUM_STANDARD_DEVIATION = 250;
    
    @Override
    public void calculate()
    {
        
        initialize();
        setBoundaries();
        
        // The checks run in order; the first failure sets the message and skips the later checks.
        if (pointSet.getSize() < getMinimumElements())
        {
            invalidateResults();
            ruleDecisionMessage = "MINIMUM_ELEMENTS (" + pointSet.getSize() + " < " + getMinimumElements() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        }
        
        else if (getWeight() < getMinimumWeight())
        {
            invalidateResults();
            ruleDecisionMessage = "MINIMUM_WEIGHT (" + getWeight() + " < " + getMinimumWeight() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
        }

        else
        {
            LogarithmicRegression r = new LogarithmicRegression();
            r.attachPointSet(this.pointSet);

            r.execute();
            deviation = r.calculateStandardDeviation();
            // A deviation above 250 rejects the fit, and the return leaves finalizeCalculation
            // unrun.
            if (deviation > MINIMUM_STANDARD_DEVIATION)
            {
                invalidateResults();
                ruleDecisionMessage = "MINIMUM_STANDARD_DEVIATION"; //$NON-NLS-1$
                return;
            }
            
            finalizeCalculation(r);
        }
        
    }

    protected abstract void setBoundaries();
    
    protected abstract int getMinimumElements();
    protected abstract int getMinimumWeight();

}
