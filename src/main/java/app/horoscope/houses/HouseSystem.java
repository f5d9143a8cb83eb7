/*
 * Base for house computations. update records the sky angles, derives the ascendant and midheaven,
 * then calls computeCusps, which subclasses replace to fill the twelve-slot cusps array. The base
 * version yields equal 30-degree cusps starting at 0. Results stay in that one array, read through
 * getCusps or toString.
 */
package app.horoscope.houses;

import app.horoscope.math.AstroMath;

public abstract class HouseSystem implements HouseCalculator {
    protected static final String[] CUSP_LABELS = {"AC", "2", "3", "IC", "5", "6", "DC", "8", "9", "MC", "11", "12",};

    protected double latitude;
    protected double siderealTime;
    protected double obliquity;
    protected double nutation;

    protected double ascendant;
    protected double midheaven;
    /**
     * Latitudes outside ±π/2 radians make computeCusps return early, leaving the cusps from the
     * previous update in place.
     */
    protected double[] LATITUDE_RANGE = {-1.5707963267948966, 1.5707963267948966};

    protected final double[] cusps = new double[12];

    @Override
    public final void update(double latitude, double siderealTime, double obliquity, double nutation) {
        this.latitude = latitude;
        this.siderealTime = siderealTime;
        this.obliquity = obliquity;
        this.nutation = nutation;

        computeAscendantMidheaven();
        computeCusps();
    }

    @Override
    public final double[] getCusps() {
        return cusps;
    }

    /**
     * Runs before computeCusps because subclasses read ascendant and midheaven while filling the
     * cusps.
     */
    protected final void computeAscendantMidheaven() {
        ascendant = AstroMath.atan2(
                -Math.sin(siderealTime) * Math.cos(obliquity) -
                        Math.tan(latitude) * Math.sin(obliquity),
                Math.cos(siderealTime)
        );
        if (nutation != 0d) {
            ascendant = AstroMath.normalizeRadians(ascendant + nutation);
        }

        midheaven = AstroMath.atan2(
                Math.cos(obliquity), Math.tan(siderealTime)
        );
        if (nutation != 0d) {
            midheaven = AstroMath.normalizeRadians(midheaven + nutation);
        }

        // keep the midheaven on the correct side of the ascendant
        if (AstroMath.angleDifference(midheaven, ascendant) < 0d) {
            // Adding π keeps the point on the same axis but moves it to the other end.
            midheaven = AstroMath.normalizeRadians(midheaven + Math.PI);
        }
    }

    protected void computeCusps() {
        if (latitude < LATITUDE_RANGE[0] || latitude > LATITUDE_RANGE[1]) return;

        for (int i = 0; i < 12; i++) {
            cusps[i] = i * 0.5235987755982988;
        }
    }

    public String getName() {
        return "Null";
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("House \"").append(getName()).append("\" [");

        for (int i = 0; i < 12; i++) {
            sb.append(CUSP_LABELS[i]).append(':');
            AstroMath.appendAngle(sb, cusps[i]);
            sb.append("; ");

            // Breaks the line after the sixth cusp, giving two rows of six.
            if (i == 5) {
                sb.append('\n');
            }
        }

        sb.append(']');

        return sb.toString();
    }
}
