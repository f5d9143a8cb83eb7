package com.fentator.myastros_free.model;

import app.horoscope.Horoscope;
import app.horoscope.houses.Placidus;
import app.horoscope.math.AstroMath;
import app.horoscope.planets.Aa0Planets;

import com.fentator.myastros_free.model.House.HouseAngle;
import com.fentator.myastros_free.model.Planet.PlanetType;

/**
 * The planets and Placidus houses of one birth info, computed by the app.horoscope engine. The
 * engine works in radians with longitudes positive west; the model in degrees [0, 360).
 */
public class Chart {
    private static final long HOUR = 3600000L;

    private final Planet[] planets;
    /**
     * [n] = cusp n for n = 1..12, and [0] = cusp 12 again.
     */
    private final House[] houses = new House[13];
    private final House ascendant;
    private final House descendant;
    private final House imumCoeli;
    private final House midheaven;

    public Chart(BirthInfo info) {
        long millis = info.getGMTDate().getTimeInMillis();
        CityInfo city = info.getCity();

        Horoscope horoscope = new Horoscope();
        Placidus placidus = new Placidus();
        horoscope.setHouseSystem(placidus);
        horoscope.setLocationDegrees(city == null ? 0d : -city.getLongitude(), city == null ? 0d : city.getLatitude());
        setMoment(horoscope, millis);
        horoscope.calculate();

        double[] cusps = placidus.getCusps();
        for (int n = 1; n <= 12; n++) {
            houses[n] = new House(HouseAngle.values()[n - 1], degrees(cusps[n - 1]));
        }
        houses[0] = houses[12];
        ascendant = new House(HouseAngle.ASC, houses[1].getLongitude());
        imumCoeli = new House(HouseAngle.IC, houses[4].getLongitude());
        descendant = new House(HouseAngle.DESC, houses[7].getLongitude());
        midheaven = new House(HouseAngle.MC, houses[10].getLongitude());

        double[] now = longitudes(millis);
        double[] later = longitudes(millis + HOUR);
        planets = new Planet[now.length];
        for (PlanetType type : PlanetType.values()) {
            int i = type.ordinal();
            boolean retrograde = AstroMath.angleDifference(AstroMath.degToRad(now[i]), AstroMath.degToRad(later[i])) < 0d;
            planets[i] = new Planet(type, now[i], retrograde, houseNumberOf(now[i]));
        }
    }

    /**
     * Geocentric longitudes in degrees at an instant, indexed by PlanetType ordinal: the engine's
     * SUN..PLUTO, then the mean north node.
     */
    public static double[] longitudes(long millis) {
        Horoscope horoscope = new Horoscope();
        Aa0Planets source = new Aa0Planets();
        horoscope.setPlanets(source);
        setMoment(horoscope, millis);
        horoscope.calculate();

        double[] radians = source.getLongitudes();
        double[] result = new double[PlanetType.values().length];
        for (int i = 0; i < radians.length; i++) {
            result[i] = degrees(radians[i]);
        }
        // mean node, Julian centuries from J2000
        double t = (julianDate(millis) - 2451545.0) / 36525.0;
        result[PlanetType.NORTH_LUNAR_NODE.ordinal()] = AstroMath.normalizeDegrees(
                125.0445479 - 1934.1362891 * t + 0.0020754 * t * t + t * t * t / 467441.0);
        return result;
    }

    private static double julianDate(long millis) {
        return millis / 86400000.0 + 2440587.5;
    }

    /**
     * The engine counts days from the integer day number at noon, minus half a day, plus UT hours.
     */
    private static void setMoment(Horoscope horoscope, long millis) {
        double jd = julianDate(millis);
        int dayNumber = (int) Math.floor(jd + 0.5);
        horoscope.setDay(dayNumber, (jd + 0.5 - dayNumber) * 24d);
    }

    private static double degrees(double radians) {
        return AstroMath.normalizeDegrees(AstroMath.radToDeg(radians));
    }

    /**
     * The house (1..12) holding a longitude, counted from each cusp to the next.
     */
    public int houseNumberOf(double longitude) {
        for (int n = 1; n <= 12; n++) {
            double start = houses[n].getLongitude();
            double size = AstroMath.normalizeDegrees(houses[n % 12 + 1].getLongitude() - start);
            if (AstroMath.normalizeDegrees(longitude - start) < size) return n;
        }
        return 1;
    }

    public Planet[] getPlanets() {
        return planets;
    }

    public Planet getPlanet(PlanetType type) {
        return planets[type.ordinal()];
    }

    public House[] getHouses() {
        return houses;
    }

    /**
     * A plain cusp, I..XII.
     */
    public House getHouse(HouseAngle angle) {
        return houses[angle.ordinal() + 1];
    }

    public House getAscendant() {
        return ascendant;
    }

    public House getDescendant() {
        return descendant;
    }

    public House getImumCoeli() {
        return imumCoeli;
    }

    public House getMidheaven() {
        return midheaven;
    }
}
