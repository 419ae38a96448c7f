/*
 * Base of all decision rules. A caller copies and filters the points with copyAndFilterPointSet,
 * sets the reorg interval, the last timestamp and the CPU cost, then calls giveDecision.
 * giveDecision runs the subclass's calculate and packs its outputs into a DecisionEntity. The two
 * setters also keep daysOff, the off days between the reorg end and lastTimestamp, in step with
 * each other.
 */
package inform.analysis.rules;

import inform.analysis.DecisionEntity;
import inform.analysis.Intervall;
import inform.analysis.PointSet;
import inform.general.GL;

import java.util.ArrayList;

public abstract class Rule
{
    protected boolean passfilterHadEffect;
    protected PointSet pointSet;
    protected double cpuCost;
    protected Intervall lastReorgTimespan;
    protected int lastTimestamp;
    protected int day;
    protected int daysOff;
    protected double deviation = 0.0;
    protected String ruleDecisionMessage;

    public PointSet copyAndFilterPointSet(PointSet p)
    {
        pointSet = new PointSet(p);
        
        // Records whether the filter changed anything; getPassfilterHadEffect reads it back.
        passfilterHadEffect = pointSet.passFilter();
        
        return pointSet;
    }
    
    public long getWeight()
    {
        long sum = 0;
        
        for (int i = 0; i < pointSet.getSize(); i++)
        {
            sum += pointSet.get(i).getValue();
        }
        
        // Integer mean of the point values: values 3 and 4 give 7 / 2 = 3. An empty set gives 0.
        return (pointSet.getSize() == 0 ? 0 : sum / pointSet.getSize()); 
    }
    
    public final void setLastReorgIntervall(Intervall lastReorg)
    {
        lastReorgTimespan = lastReorg;

        // daysOff is computed only once both values are known; a lastTimestamp of 0 counts as not
        // yet set.
        if (lastTimestamp > 0)
        {
            daysOff = countOffDays(lastReorg.getMax(), lastTimestamp);
        }

    }
        
    public final void setLastTimestamp(int timestamp, int day)
    {
        lastTimestamp = timestamp;
        this.day = day;
        
        // Reads lastReorgTimespan, so setLastReorgIntervall must have been called before this
        // method.
        if (lastReorgTimespan.getMax() > 0)
        {
            daysOff = countOffDays(lastReorgTimespan.getMax(), lastTimestamp);
        }
    }

    public final void setAvgCpuCost(double cost)
    {
        cpuCost = cost;
    }
    
    protected final void setBoundariesAccordingToLastReorg()
    {
        pointSet.setBoundaries(lastReorgTimespan.getMin(), lastReorgTimespan.getMax());
    }

    protected final void setBoundariesAccordingToLastGlobalReorg(ArrayList<Intervall> iList)
    {
        // Takes the last interval in the list and starts one after its minimum. An empty list
        // throws.
        pointSet.setBoundaries(iList.get(iList.size()-1).getMin() + 1.0, iList.get(iList.size()-1).getMax());
    }

    public final DecisionEntity giveDecision()
    {
        DecisionEntity d = new DecisionEntity();
        
        calculate();

        // Absolute value, because a mean of negative values gives a negative weight.
        d.setWeight(Math.abs(getWeight()));
        d.setPredictedCostChange(getDecision());
        d.setFactor(getFactor());
        d.setRuleName(getRuleName());
        d.setRuleDecisionMessage(getRuleDecisionMessage());
        d.setResultValid(isResultValid());
        d.setFormula(getFormula());
        return d;
    }
    
    private final int calcDate(int inputLogicalDate)
    {
        int retDate;
        
        // Maps a logical date to 1..7, with the date lastTimestamp - day mapped to 7. With
        // lastTimestamp 100 and day 3, date 97 gives 7, 96 gives 6 and 98 gives 1. Java's % can be
        // negative for later dates, but 7 - r stays in 1..13, and the final % 7 with 0 mapped to 7
        // keeps the result in 1..7.
        int lastSunday = lastTimestamp - day;
        retDate = (7 - ((lastSunday - inputLogicalDate) % 7));
        
        int calcDay = (retDate % 7);
        return (calcDay == 0 ? 7 : calcDay);    
    }
    
    private final int countOffDays(int startDay, int endDay)
    {
        int endOff;
        int day1;
        int day2;
        
        // Each full week between the dates counts 2 off days. The count is taken from the text of
        // weeks and the position of its decimal point.
        double weeks = ((endDay - startDay) / 7.0);
        String weeksText = Double.toString(weeks);
    
        endOff = weeksText.indexOf('.');
    
        int retVal = 0;
        // volle Wochen * 2 Wochenendtage
        int dOff = Integer.parseInt(GL.substring(weeksText, endOff)) * 2;
             
        day1 = calcDate(startDay);
        day2 = calcDate(endDay);
              
        // Adds the off days of a partial week. An end on 6 or 7 after a lower start adds day2 - 5
        // (start 3 and end 7 add 2). A start on 7 adds 1, and a start on 6 adds 2.
        if ((day2 > day1) && (day2 > 5))
        {
            retVal = (day2 - 5) + dOff;
        }
        
        else if (day1 == 7)
        {
            retVal = 1 + dOff;
        }
        
        else if (day1 == 6)
        {
            retVal = 2 + dOff;
        }
        
        else
        {
            retVal = dOff;              
        }
        
        return retVal;
    }
    
    public abstract String getRuleName();
    
    protected abstract double getDecision();
    
    public abstract double getFactor();
    
    public abstract boolean isResultValid();
    
    public final String getRuleDecisionMessage()
    {
        return ruleDecisionMessage;
    }
    
    public abstract void calculate();
	protected abstract String getFormula();
    
    public double getDeviation()
    {
        return deviation;
    }

    public boolean getPassfilterHadEffect()
    {
        return passfilterHadEffect;
    }
}
