/*
 * A curve that can be sampled as y for a given x and drawn in a color.
 */
package inform.analysis.mathfncts;

import java.awt.Color;

public interface PlottableEquation
{
    double getY(double x); 

    Color getColor();
}
