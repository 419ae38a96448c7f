/*
 * Shared result state for rules. A subclass calls initialize, then either invalidateResults with a
 * message or finalizeCalculation with a fitted regression. The getters pass result, factor,
 * validity and formula on to Rule.giveDecision.
 */
package inform.analysis.rules;

import inform.analysis.mathfncts.RegressionAnalysis;

import java.text.DecimalFormat;

public abstract class BasicRule extends Rule
{
	protected boolean isValid;
	protected double result;
	protected double factor = 0.0;
	protected String formula;

	@Override
	protected double getDecision()
	{
	    return result;
	}
	
	@Override
	public double getFactor()
	{
	    return factor;
	}
	
	@Override
	public boolean isResultValid()
	{
	    return isValid;
	}
	
	@Override
	protected String getFormula()
	{
	    return formula;
	}

	protected void invalidateResults()
	{
	    this.result = 0.0;
	    this.factor = 0.0;
	    this.formula = ""; //$NON-NLS-1$
	    this.isValid = false;
	}
	
	protected void initialize()
	{
	    deviation = 0.0;
	    isValid = true;
	}
	
	protected abstract double getRuleFactor();
	
	public void finalizeCalculation(RegressionAnalysis r)
	{
        double endVal = r.getY(lastTimestamp);
        // Start value: the average that PointSet.calcAvg gives for x from minX to minX + 1.
        double startVal = pointSet.calcAvg(pointSet.getMinX(), pointSet.getMinX() + 1.0);
        // Worked example: startVal 200 and endVal 250 give factor 25 (percent). With cpuCost 2000,
        // weight 40 and rule factor 1.3, result is 50 * 2 * 40 * 1.3 = 5200.
        factor = (endVal / startVal - 1.0) * 100.0;
        result = (endVal - startVal) * (cpuCost / 1000.0) * getWeight() * getRuleFactor();
        isValid = true;
    
        DecimalFormat f = new DecimalFormat("#0.0"); //$NON-NLS-1$
        ruleDecisionMessage = "Start_Val: " + f.format(startVal) + " / End_Val: " + f.format(endVal) + " | CPU_COST: " + cpuCost; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        formula = r.getFormula();
	}

}
