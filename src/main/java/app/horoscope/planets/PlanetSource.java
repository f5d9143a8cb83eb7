/*
 * Contract: update with centuries and nutation, then read longitudes and names.
 */
package app.horoscope.planets;

public interface PlanetSource {
    void update(double centuries, double nutation);

    double[] getLongitudes();

    String[] getNames();
}
