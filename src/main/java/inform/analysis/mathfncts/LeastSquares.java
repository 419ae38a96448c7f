package inform.analysis.mathfncts;

import Jama.Matrix;

import inform.analysis.CoordinatePoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fits a polynomial by least squares to the collected points and keeps the coefficients of the
 * last fit for getY and calculateCoD.
 */
public class LeastSquares
{
    private int current = 0;
    /**
     * Anzahl max. Punkte (weitere Punkte werden ignoriert)
     */
    private int max = 75;

    /**
     * Until drawFit has run, getY returns 0 for every x.
     */
    private double[] result = { 0, 0 };
    private List<CoordinatePoint> coordinatePoint = new ArrayList<CoordinatePoint>();

    private String formula;

    public String getFormula()
    {
        return formula;
    }

    public double[] drawFit(int degreePoly)
    {
        result = drawFit(this.coordinatePoint, degreePoly);
        return result;
    }

    @SuppressWarnings("nls")
    public double[] drawFit(List<CoordinatePoint> coordinatePoint, int degreePoly)
    {
        double[] drawFitresult = { 0, 0 };
        int numPoints = coordinatePoint.size();

        // Column j holds x^j, so degreePoly is the number of coefficients: 2 gives a straight line
        // a0 + a1*x.
        Matrix matrixX = new Matrix(coordinatePoint.size(), degreePoly);
        Matrix matrixY = new Matrix(coordinatePoint.size(), 1);

        // diese funktion belegt die matrizen
        for ( int j = 0; j < degreePoly; j++ )
            for ( int i = 0; i < coordinatePoint.size(); i++ )
                matrixX.set(i, j, Math.pow(coordinatePoint.get(i).getX(), j));

        for ( int i = 0; i < coordinatePoint.size(); i++ )
            matrixY.set(i, 0, coordinatePoint.get(i).getY());

        // Jama's solve gives the least-squares solution when there are more rows than columns.
        // With fewer points than coefficients the result stays {0, 0}.
        if ( numPoints >= degreePoly ) // wenn zuwenig Punkte vorhandensind wird nur 0 geliefert
            drawFitresult = matrixX.solve(matrixY).getRowPackedCopy();

        // Only the first two coefficients appear in the formula text; a fit with one has no x term.
        formula = drawFitresult[0] + (drawFitresult.length > 1 ? "+" + drawFitresult[1] + "*x" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        return drawFitresult;
    }

    /**
     * Zum berechenen der Regressionsgraden Y(x) wenn x gegeben (Ergebnis der letzten Regressionsanalyse)
     * @param x Zeit
     * @return Einsatz
     */
    public double getY(double x)
    {
        return getY(x, result);
    }

    /**
     * Zum berechenen der Regressionsgraden Y(x) wenn abgewichen von der Funktion werden soll
     * @param x zeit
     * @param a Regressionsgeraden
     * @return einsatz
     */
    public double getY(double x, double[] a)
    {
        double y = 0;
        for ( int i = 0; i < a.length; i++ )
        {
            // Sums a[i] * x^i; with a = {2, 3} and x = 4 this gives 2 + 12 = 14.
            y += a[i] * Math.pow(x, i);
        }
        return y;
    }

    public void addPointTen(double x, double y)
    {
        addPoint(x, y);
    }

    public void addPoint(double x, double y)
    {
        // Only max points are accepted (75), and later ones are dropped without notice.
        if ( current < max )
        {
            coordinatePoint.add(new CoordinatePoint(x, y));
            current++;
        }
    }
    
    public double calculateAvg()
    {
        CoordinatePoint c;
        int count = 0;
        double sum = 0.0;
        Iterator<CoordinatePoint> ir = coordinatePoint.iterator();
        while (ir.hasNext())
        {
            c = ir.next();
            sum += c.getY();
            ++count;
        }

        // An empty list averages to 0.
        return ((count == 0 ? 0.0 : sum / count));
    }
    
    /**
     * Coefficient of determination 1 - SSres/SStot, measured against the coefficients of the last
     * fit.
     */
    public double calculateCoD()
    {
        CoordinatePoint c;
        double avg = calculateAvg();
        double yReg, yAct;
        double diffAvg = 0.0;
        double diffRes = 0.0;

        Iterator<CoordinatePoint> ir = coordinatePoint.iterator();
        
        while (ir.hasNext())
        {
            c = ir.next();
            yReg = getY(c.getX());
            yAct = c.getY();
            diffAvg += ((yAct-avg) * (yAct-avg));
            diffRes += ((yReg-yAct) * (yReg-yAct));
        }

        // If all y values are equal, SStot is 0 and the result is 1.0.
        return ((diffAvg == 0.0 ? 1.0 : ((1.0 - (diffRes/diffAvg)))));
    }
}
