/*
 * Base for planet sources. update stores centuries and nutation, then calls computeLongitudes,
 * which subclasses override to fill one radian longitude per entry of PLANET_NAMES. The base
 * version writes fixed angles that ignore both inputs. getLongitudes and getNames return the live
 * arrays, so a later update changes values already handed out.
 */
package app.horoscope.planets;

import app.horoscope.math.AstroMath;

public abstract class PlanetsBase implements PlanetSource {
    protected final int PLANET_COUNT = 10;
    protected final String[] PLANET_NAMES = {"Sun", "Moon", "Mercury", "Venus", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune", "Pluto",};
    /**
     * Ten slots in PLANET_NAMES order, written in place by subclasses.
     */
    protected final double[] longitudes = new double[PLANET_COUNT];

    protected double centuries;
    protected double nutation;

    @Override
    public final void update(double centuries, double nutation) {
        this.centuries = centuries;
        this.nutation = nutation;

        computeLongitudes();
        finish();
    }

    public String getName() {
        return "Null";
    }

    /**
     * Fixed degrees converted to radians, identical on every update.
     */
    protected void computeLongitudes() {
        longitudes[0] = AstroMath.degToRad(135);
        longitudes[1] = AstroMath.degToRad(105);
        longitudes[2] = AstroMath.degToRad(75);
        longitudes[3] = AstroMath.degToRad(195);
        longitudes[4] = AstroMath.degToRad(15);
        longitudes[5] = AstroMath.degToRad(255);
        longitudes[6] = AstroMath.degToRad(285);
        longitudes[7] = AstroMath.degToRad(315);
        longitudes[8] = AstroMath.degToRad(345);
        longitudes[9] = AstroMath.degToRad(225);
    }

    @Override
    public final double[] getLongitudes() {
        return longitudes;
    }

    @Override
    public final String[] getNames() {
        return PLANET_NAMES;
    }

    protected final void finish() {
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Planets \"").append(getName()).append("\" [");

        for (int i = 0; i < PLANET_COUNT; i++) {
            sb.append(PLANET_NAMES[i]).append(':');
            AstroMath.appendAngle(sb, longitudes[i]);
            sb.append("; ");

            // Line breaks after Mercury and Saturn split the listing into rows of three, four and
            // three.
            if (i == 2 || i == 6) {
                sb.append('\n');
            }
        }

        sb.append(']');

        return sb.toString();
    }
}
