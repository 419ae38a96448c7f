/*
 * Plain holder returned by Approximationsfunktionen, with coefficients a and b, rr, a title, the
 * formula text and the function that applies them.
 */
package inform.analysis.mathfncts;

public class RegressionResult {
	double a, b, rr;
	String titel, formel;
	ApproxFunction approxFunction;
}
