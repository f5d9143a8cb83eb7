/*
 * Computes longitudes for the Sun, Moon and eight further bodies from orbital elements given as
 * quadratics in Julian centuries. computeLongitudes walks the table once. The first row yields an
 * Earth position that gives the Sun's direction and is subtracted from every later body.
 * computeMoon then fills slot 1 from a separate series of periodic terms, writing into the
 * inherited longitudes array in PLANET_NAMES order.
 */
package app.horoscope.planets;

import app.horoscope.math.AstroMath;
import app.horoscope.math.PolarPoint;

public class Aa0Planets extends PlanetsBase {
    /**
     * Nine rows of sixteen values. Each quantity is a + (b + c·T)·T in centuries T over three
     * columns: 0–2 start Kepler's equation, 3–5 give the eccentricity, 6 is a constant scale, 7–9
     * an angle added to the orbit angle, 10–12 the angle N, and 13–15 the tilt.
     */
    private static double[][] ORBITAL_ELEMENTS = {
            {
                    358.47584, 35999.0498, -0.00015,
                    0.016751, -0.00004100, 0.00,
                    1.00000013, 101.22083, 1.71918, 0.00045, 0, 0, 0, 0, 0, 0,
            },
            {
                    102.27938, 149472.515, 0.0,
                    0.205614, 0.00002000, 0.0,
                    0.387098, 28.75375, 0.37028, 0.00012, 47.14594, 1.18520, 0.00017, 7.00288, 0.00186, -0.00001,
            },
            {
                    212.60322, 58517.8039, 0.00129,
                    0.006820, -0.00004000, 0.0,
                    0.723332, 54.38419, 0.50819, -0.00139, 75.77965, 0.89985, 0.00041, 3.39363, 0.00100, 0.00000,
            },
            {
                    319.52930, 19139.8585, 0.00018,
                    0.093310, 0.00009000, 0.0,
                    1.523690, 285.43176, 1.06977, 0.00013, 48.78644, 0.77099, 0.0, 1.85033, -0.00068, 0.00001,
            },
            {
                    225.32833, 3034.69202, 0.00072,
                    0.048330, 0.00016000, 0.0,
                    5.202561, 273.27754, 0.59943, 0.00070, 99.44338, 1.01053, 0.00035, 1.30874, -0.005696, 0.00000,
            },
            {
                    175.46622, 1221.55147, -0.00050,
                    0.055890, -0.00035000, 0.0,
                    9.554750, 338.30777, 1.08522, 0.00098, 112.79039, 0.873195, -0.00015, 2.49252, -0.00392, -0.00002,
            },
            {
                    72.64882, 428.37911, 0.00008,
                    0.046344, -0.00003000, 0.0,
                    19.21814, 98.07155, 0.98577, -0.00107, 73.47710, 0.49867, 0.00131, 0.77246, 0.00063, 0.00004,
            },
            {
                    37.73067, 218.46134, -0.00007,
                    0.008997, 0.00000000, 0.0,
                    30.10957, 276.04597, 0.32564, 0.00014, 130.68136, 1.09894, 0.000249, 1.77924, -0.00954, 0.00000,
            },
            {
                    229.94722, 144.91306, 0.0,
                    0.248640, 0.0, 0.0,
                    39.51774, 113.52139, 0.0, 0.0, 108.95444, 1.39601, 0.00031, 17.14678, 0.0, 0.0,
            },
    };

    @Override
    public String getName() {
        return "AA0";
    }

    @Override
    protected void computeLongitudes() {
        double ec, nu, r, L, M, N, l, b, x, y;
        // Earth's values must survive into later passes, so they are declared outside the loop and
        // set only while i is 1.
        double earthX = 0d, earthY = 0d, earthLongitude = 0d;

        // row 0 holds the Earth's elements, used for the Sun and as the geocentric origin
        for (int i = 1; i < 10; i++) {
            // At centuries 0 this is just column 0, for example 358.47584 degrees for row 0.
            L = AstroMath.degToRad(AstroMath.normalizeDegrees(ORBITAL_ELEMENTS[i - 1][0] + (ORBITAL_ELEMENTS[i - 1][1] + ORBITAL_ELEMENTS[i - 1][2] * centuries) * centuries));
            ec = ORBITAL_ELEMENTS[i - 1][3] + (ORBITAL_ELEMENTS[i - 1][4] + ORBITAL_ELEMENTS[i - 1][5] * centuries) * centuries;
            nu = L;

            // Kepler's equation, solved by iteration
            for (int qloop = 1; qloop <= 5; qloop++) {
                // Five fixed passes starting from L, with no convergence test.
                nu = L + ec * Math.sin(nu);
            }

            M = ORBITAL_ELEMENTS[i - 1][6];
            r = AstroMath.degToRad(M) * (1 - ec * Math.cos(nu));

            // Position in the orbit plane; only its angle is used, added to the columns 7–9 value.
            PolarPoint orb = AstroMath.toPolar(M * (Math.cos(nu) - ec), M * Math.sin(nu) * Math.sqrt(1 - ec * ec));

            l = ORBITAL_ELEMENTS[i - 1][7] + (ORBITAL_ELEMENTS[i - 1][8] + ORBITAL_ELEMENTS[i - 1][9] * centuries) * centuries
                    + AstroMath.radToDeg(orb.angle);

            N = ORBITAL_ELEMENTS[i - 1][10] + (ORBITAL_ELEMENTS[i - 1][11] + ORBITAL_ELEMENTS[i - 1][12] * centuries) * centuries;

            l = AstroMath.degToRad(AstroMath.normalizeDegrees(l + N));
            N = AstroMath.degToRad(N);

            M = AstroMath.degToRad(ORBITAL_ELEMENTS[i - 1][13] + (ORBITAL_ELEMENTS[i - 1][14] + ORBITAL_ELEMENTS[i - 1][15] * centuries) * centuries);

            // atan spans only ±π/2, so the +π, the +N and the 10-degree test pick the branch lying
            // near l.
            b = Math.atan(Math.cos(M) * Math.tan(l - N));

            if (b < 0) {
                b += Math.PI;
            }

            b += N;

            if (Math.abs(l - b) > AstroMath.degToRad(10)) {
                b -= Math.PI;
            }

            b = AstroMath.normalizeRadians(b);

            // l is reused for the angle out of the plane, whose cosine scales x and y.
            l = Math.atan(Math.sin(b - N) * Math.tan(M));

            if (i == 1) {
                earthLongitude = b;
            }

            x = Math.cos(l) * r * Math.cos(b);
            y = r * Math.cos(l) * Math.sin(b);

            // Row 0 runs first, so earthX and earthY are set before any later body subtracts them.
            if (i == 1) {
                earthX = x;
                earthY = y;
            } else {
                x -= earthX;
                y -= earthY;
            }

            PolarPoint position = AstroMath.toPolar(x, y);

            if (i == 1) {
                // the Sun is seen opposite the Earth's heliocentric longitude
                longitudes[0] = AstroMath.normalizeRadians(Math.PI + earthLongitude);
            } else {
                // Row i - 1 lands in slot i, so row 1 fills Mercury at index 2 and row 8 fills
                // Pluto at index 9.
                longitudes[i] = position.angle;
            }
        }

        // The Moon runs after the loop and writes only slot 1, which the loop never touches.
        computeMoon();
    }

    protected final void computeMoon() {
        // At centuries 0 the mean longitude is 973563 arcseconds, which is 973563 / 3600 ≈ 270.43
        // degrees.
        double t2 = centuries * centuries;

        // mean arguments in arc seconds
        double meanLongitude = 973563.0 + 1.732564379E09 * centuries - 4.0 * t2;
        double sunPerigee = 1.012395E06 + 6189.0 * centuries;
        double node = 933060.0 - 6.962911E06 * centuries + 7.5 * t2;
        double moonPerigee = 1.203586E06 + 1.4648523E07 * centuries - 37.0 * t2;
        double meanElongation = 1.262655E06 + 1.602961611E09 * centuries - 5.0 * t2;

        // the same arguments in degrees
        double l = (meanLongitude - moonPerigee) / 3600.0;
        // Differences of the mean arguments become the sinDeg arguments of the periodic terms.
        double lprim = (meanLongitude - meanElongation - sunPerigee) / 3600.0;
        double d = meanElongation / 3600.0;
        double d2 = 2.0 * d;
        double l2 = 2.0 * l;
        double f2 = 2.0 * ((meanLongitude - node) / 3600.0);

        // The periodic terms are summed in arcseconds and added to the mean longitude before a
        // single division by 3600.
        double correction = 22639.6 * AstroMath.sinDeg(l) - 4586.4 * AstroMath.sinDeg(l - d2) + 2369.9 * AstroMath.sinDeg(d2)
                + 769.0 * AstroMath.sinDeg(l2) - 669.0 * AstroMath.sinDeg(lprim)
                - 411.6 * AstroMath.sinDeg(f2) - 212.0 * AstroMath.sinDeg(l2 - d2)
                - 206.0 * AstroMath.sinDeg(l + lprim - d2)
                + (192.0 * AstroMath.sinDeg(l + d2)
                - 165.0 * AstroMath.sinDeg(lprim - d2) + 148.0 * AstroMath.sinDeg(l - lprim) - 125.0 * AstroMath.sinDeg(d)
                - 110.0 * AstroMath.sinDeg(l + lprim) - 55.0 * AstroMath.sinDeg(f2 - d2)
                - 45.0 * AstroMath.sinDeg(l + f2) + 40.0 * AstroMath.sinDeg(l - f2));

        // Nutation is added only when nonzero; both branches normalize the radian result.
        if (nutation != 0d) {
            longitudes[1] = AstroMath.normalizeRadians(AstroMath.degToRad((meanLongitude + correction) / 3600.0) + nutation);
        } else {
            longitudes[1] = AstroMath.normalizeRadians(AstroMath.degToRad((meanLongitude + correction) / 3600.0));
        }
    }
}
