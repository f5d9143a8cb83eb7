package app.horoscope.math;

/**
 * A polar coordinate: x is the radius, y the angle in radians.
 */
public class PolarPoint {
    public final double x;
    public final double y;

    public PolarPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
