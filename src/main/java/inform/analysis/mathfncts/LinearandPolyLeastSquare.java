/*
 * Adapts LeastSquares to the RegressionAnalysis contract. execute feeds the attached points into
 * one LeastSquares instance, fits a polynomial with ordinary coefficients and publishes the
 * formula text. getY and calculateCoD then answer from that last fit.
 */
package inform.analysis.mathfncts;

import inform.analysis.CoordinatePoint;

import java.awt.Color;
import java.util.Iterator;

public class LinearandPolyLeastSquare extends RegressionAnalysis
{
    private LeastSquares leastSquare;
    /**
     * Number of coefficients, which is the number of matrix columns x^0 to x^(ordinary-1). The
     * default of 2 gives an intercept and a slope.
     */
    private int ordinary;

    public LinearandPolyLeastSquare()
    {
        initialize(2, Color.BLACK);
    }
    
    public LinearandPolyLeastSquare(int ordinary, Color color)
    {
        initialize(ordinary, color);
    }
    
    private void initialize(int ordinary, Color color)
    {
        this.leastSquare = new LeastSquares();
        this.ordinary = ordinary;
        this.color = color;
    }

    @Override
    public double getY(double x)
    {
        return leastSquare.getY(x);
    }

    @Override
    public void execute()
    {
        // Points go through LeastSquares' limit, so at most 75 of them enter the fit.
        for ( int i = 0; i < pointSet.getSize(); i++ )
        {
            // The list in leastSquare is never cleared, so points pile up across calls until its
            // cap of 75 is reached.
            leastSquare.addPointTen(pointSet.get(i).getX(), pointSet.get(i).getY());
        }

        leastSquare.drawFit(ordinary);

        setFormula(leastSquare.getFormula());
    }

    @Override
    public double calculateCoD()
    {
        return leastSquare.calculateCoD();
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

        // Root mean square of the residuals over all points. An empty list gives NaN, because 0.0
        // is divided by 0.
        return Math.sqrt((diffRes / pointSet.getPointSetList().size()));
    }
}
