package inform.analysis.mathfncts;

/**
 * Ein einfaches Interface zum ausführen der Funktion-Klasse.
 * Durch eine interne Funktion-Klasse werden nachher nur execute aufrufe ausgeführt.
 * Dadurch wird der ganze "Approximationsfunktionen" Code extrem vereinfacht.
 * @see Approximationsfunktionen 
 *
 */
public interface ApproxFunction
{
    /**
     * Evaluates the fitted curve at x using the coefficients a and b.
     */
    public double execute(double a, double b, double x);
}
