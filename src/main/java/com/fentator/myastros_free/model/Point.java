/*
 * Base for planets and house points. Subclasses supply a code and a symbol; the longitude picks
 * the zodiac sign and, together with the code, defines equality.
 */
package com.fentator.myastros_free.model;

/**
 * A point of a chart at an ecliptic longitude in degrees [0, 360).
 */
public abstract class Point {
    protected final double longitude;

    protected Point(double longitude) {
        this.longitude = longitude;
    }

    public abstract String getCode();

    public abstract String getSymbol();

    public double getLongitude() {
        return longitude;
    }

    public ZodiacSign getSign() {
        // Thirty degrees per sign: 95.3 / 30 truncates to 3, which is CANCER, and the % 12 puts
        // exactly 360 on ARIES.
        return ZodiacSign.values()[(int) (longitude / 30d) % 12];
    }

    @Override
    public boolean equals(Object other) {
        // Double.compare matches hashCode's use of Double, so equal points always hash alike.
        return other instanceof Point && getCode().equals(((Point) other).getCode())
                && Double.compare(longitude, ((Point) other).longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * getCode().hashCode() + Double.valueOf(longitude).hashCode();
    }

    @Override
    public String toString() {
        return getCode() + " " + longitude;
    }
}
