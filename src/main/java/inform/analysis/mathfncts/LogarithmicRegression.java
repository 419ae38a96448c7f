/*
 * Fits a logarithmic curve through Approximationsfunktionen.calculateLogarithmicRegression and
 * keeps the returned RegressionResult. getY applies that result's function to its coefficients a
 * and b, and calculateCoD returns its rr. Each execute replaces the stored result, so execute must
 * run after a point set is attached.
 */
package inform.analysis.mathfncts;

import inform.analysis.CoordinatePoint;

import java.awt.Color;
import java.util.Iterator;

public class LogarithmicRegression extends RegressionAnalysis
{
    private RegressionResult regressionResult;
    
    public LogarithmicRegression()
    {
        initialize(Color.BLACK);

    }
    
    public LogarithmicRegression(Color color)
    {
        initialize(color);
    }
    
    private void initialize(Color color)
    {
        this.color = color;
        // At construction, pointSet is still the set built by RegressionAnalysis's field
        // initializer, so this first result holds only until execute runs.
        regressionResult = Approximationsfunktionen.calculateLogarithmicRegression(pointSet.getAsDoubleArray());
    }
    
    @Override
    public void execute()
    {
        regressionResult = Approximationsfunktionen.calculateLogarithmicRegression(pointSet.getAsDoubleArray());
        setFormula(regressionResult.formel);
    }

    @Override
    public double getY(double x)
    {
        return regressionResult.approxFunction.execute(regressionResult.a, regressionResult.b, x);
    }

    public double calculateStandardDeviation()
    {
        CoordinatePoint c;
        double yReg, yAct;
        double diffRes = 0.0;

        Iterator<CoordinatePoint> ir = pointSet.getPointSetList().iterator();
        
        while (ir.hasNext())
        {
            c = ir.next();
            yReg = getY(c.getX());
            yAct = c.getY();
            diffRes += ((yReg-yAct) * (yReg-yAct));
        }

        // Worked example: residuals 3 and -4 give sqrt((9 + 16) / 2), which is about 3.54.
        return Math.sqrt((diffRes / pointSet.getPointSetList().size()));
    }

    @Override
    public double calculateCoD()
    {
        return regressionResult.rr;
    }
 
}
