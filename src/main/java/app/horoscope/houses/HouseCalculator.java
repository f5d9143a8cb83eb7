/*
 * Contract for house calculators: update with sky angles, then read cusps.
 */
package app.horoscope.houses;

public interface HouseCalculator {
    void update(double latitude, double siderealTime, double obliquity, double nutation);

    double[] getCusps();
}
