/*
 * Computes Placidus cusps. The ascendant and the point opposite the midheaven fix slots 0 and 3,
 * four more come from an iterative search, and each of the other six lies π away from its partner.
 * Latitudes beyond ±66.55421111 degrees leave the cusps unchanged.
 */
package app.horoscope.houses;

import app.horoscope.math.AstroMath;

public final class Placidus extends HouseSystem {
    private final double[] POLAR_LATITUDE_RANGE = {-AstroMath.degToRad(66.55421111d), AstroMath.degToRad(66.55421111d)};

    // iterative Placidus cusp on the ecliptic
    private double computeCusp(double angle, double latFactor, boolean last) {
        double RA1, RA2, term;

        // Starts from the sidereal time shifted by angle degrees. Ten fixed passes then refine the
        // right ascension, dividing the acos arc by latFactor (1.5 or 3). The flag last measures
        // back from sidereal time plus π.
        RA1 = AstroMath.normalizeRadians(siderealTime + AstroMath.degToRad(angle));
        term = last ? +1d : -1d;

        for (int i = 1; i <= 10; i++) {
            if (latitude == 0d) {
                RA2 = Math.acos(term * Math.sin(RA1) * Math.tan(obliquity) * Math.tan(1e-6));
            } else {
                RA2 = Math.acos(term * Math.sin(RA1) * Math.tan(obliquity) * Math.tan(latitude));
            }

            if (RA2 < 0d) {
                RA2 += Math.PI;
            }

            if (last) {
                RA1 = siderealTime + Math.PI - (RA2 / latFactor);
            } else {
                RA1 = siderealTime + RA2 / latFactor;
            }
        }

        // Turns the final right ascension into an ecliptic longitude; the two π corrections choose
        // the quadrant.
        RA2 = Math.atan(Math.tan(RA1) / Math.cos(obliquity));

        if (RA2 < 0d) {
            RA2 += Math.PI;
        }

        if (Math.sin(RA1) < 0d) {
            RA2 += Math.PI;
        }

        return RA2;
    }

    @Override
    protected void computeCusps() {
        if (latitude < POLAR_LATITUDE_RANGE[0] || latitude > POLAR_LATITUDE_RANGE[1]) return;

        // Nutation is subtracted here and added back in the loop, so slots 0 and 3 keep the
        // nutation already in ascendant and midheaven, while the searched cusps gain it.
        cusps[0] = ascendant - nutation;

        cusps[1] = computeCusp(120d, 1.5d, true);

        cusps[2] = computeCusp(150d, 3d, true);

        cusps[3] = midheaven + Math.PI - nutation;

        cusps[4] = computeCusp(30d, 3d, false) + Math.PI;

        cusps[5] = computeCusp(60d, 1.5d, false) + Math.PI;

        // cusps[i] is normalized before its opposite, cusps[i + 6], is derived from it.
        for (int i = 0; i < 6; i++) {
            cusps[i] = AstroMath.normalizeRadians(cusps[i] + nutation);
            cusps[i + 6] = AstroMath.normalizeRadians(cusps[i] + Math.PI);
        }
    }

    @Override
    public String getName() {
        return "Placidus";
    }
}
