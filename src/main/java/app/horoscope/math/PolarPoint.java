package app.horoscope.math;

/**
 * A polar coordinate: a radius and an angle in radians.
 */
public class PolarPoint {
    public final double radius;
    public final double angle;

    public PolarPoint(double radius, double angle) {
        this.radius = radius;
        this.angle = angle;
    }
}
