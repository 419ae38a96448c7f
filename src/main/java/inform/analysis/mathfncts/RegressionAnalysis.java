/*
 * Base for regression fits over a PointSet. Attaching a set stores it and runs the subclass's
 * execute at once, which is expected to set the formula. getY and calculateCoD then answer from
 * that fit.
 */
package inform.analysis.mathfncts;

import inform.analysis.PointSet;

import java.awt.Color;

public abstract class RegressionAnalysis implements PlottableEquation
{
    /**
     * Package-private so that subclasses in this package read the points directly. attachPointSet
     * replaces it.
     */
    PointSet pointSet = new PointSet();
    
    /*
     * Y-Achse    pointSet.get(i).getY()
     * Zeitangabe  pointSet.get(i).getX()*/
        
    protected Color color;
    private String formula;

    RegressionAnalysis()
    {
    }

    public String getFormula()
    {
        return formula;
    }

    public void setFormula(String formula)
    {
        this.formula = formula;
    }

    @Override
    public Color getColor()
    {
        // A color that was never set falls back to black.
        if (color == null)
        {
            return Color.BLACK;
        }
        return color;
    }
 
    public void attachPointSet(PointSet src)
    {
        this.pointSet = src;
        execute();
    }
    
    public PointSet getPointSet()
    {
        return pointSet;
    }
    
    public abstract void execute();
    
    public abstract double calculateCoD();
}
