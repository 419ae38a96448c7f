package inform.analysis.mathfncts;

/**
 * Least-squares fits over an interleaved array of x and y values (x at even, y at odd indices).
 */
public class Approximationsfunktionen
{
    private Approximationsfunktionen()
    {
    }

    /**
     * Fits y = a + b * ln(x). An empty array gives NaN coefficients instead of an exception.
     *
     * @param xy x and y values, interleaved
     * @return a, b, the coefficient of determination rr, title, formula and the evaluator
     */
    public static RegressionResult calculateLogarithmicRegression(double[] xy)
    {
        int n = xy.length / 2;
        double sumLx = 0.0, sumY = 0.0, sumLxLx = 0.0, sumLxY = 0.0;
        for ( int i = 0; i < n; i++ )
        {
            double lx = Math.log(xy[2 * i]);
            double y = xy[2 * i + 1];
            sumLx += lx;
            sumY += y;
            sumLxLx += lx * lx;
            sumLxY += lx * y;
        }

        RegressionResult r = new RegressionResult();
        r.b = (n * sumLxY - sumLx * sumY) / (n * sumLxLx - sumLx * sumLx);
        r.a = (sumY - r.b * sumLx) / n;
        r.approxFunction = (a, b, x) -> a + b * Math.log(x);

        double avg = sumY / n;
        double ssTot = 0.0, ssRes = 0.0;
        for ( int i = 0; i < n; i++ )
        {
            double y = xy[2 * i + 1];
            double yReg = r.approxFunction.execute(r.a, r.b, xy[2 * i]);
            ssTot += (y - avg) * (y - avg);
            ssRes += (y - yReg) * (y - yReg);
        }
        r.rr = (ssTot == 0.0) ? 1.0 : 1.0 - ssRes / ssTot;
        r.titel = "Logarithmic Regression";
        r.formel = r.a + "+" + r.b + "*ln(x)";
        return r;
    }
}
