/*
 * Holds an observer's place and moment. On calculate, it turns them into the shared sky angles
 * that drive an optional house calculator and an optional planet source. Setters only store
 * values, so getSiderealTime and both delegates reflect the last calculate call. Angles are kept
 * in radians: setLocationDegrees converts degrees, while setLocation expects radians already.
 */
package app.horoscope;

import app.horoscope.houses.HouseCalculator;
import app.horoscope.math.AstroMath;
import app.horoscope.math.TimeOfDay;
import app.horoscope.planets.PlanetSource;

public final class Horoscope {
    private int julianDay;
    private double centuries;
    private double ut;
    private double longitude;
    private double latitude;
    private double siderealTime;
    private double obliquity;
    private double nutation;

    private HouseCalculator houseSystem;
    private PlanetSource planets;

    public void setLocation(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Stores the Julian day number and universal time in hours; calculate later adds ut / 24 to
     * the day.
     */
    public void setDay(int julianDay, double ut) {
        this.julianDay = julianDay;
        this.ut = ut;
    }

    public void setTime(int year, int month, int day, double ut) {
        setDay(AstroMath.julianDay(year, month, day), ut);
    }

    public synchronized void setHouseSystem(HouseCalculator system) {
        houseSystem = system;
    }

    public synchronized void setPlanets(PlanetSource source) {
        planets = source;
    }

    public void setLocationDegrees(double longitude, double latitude) {
        setLocation(AstroMath.degToRad(longitude), AstroMath.degToRad(latitude));
    }

    public TimeOfDay getSiderealTime() {
        // Radians become degrees, then are divided by 15 degrees per hour, so a sidereal time of π
        // radians reads as 12 hours.
        return AstroMath.hoursToTime(new TimeOfDay(), AstroMath.radToDeg(siderealTime) / 15d);
    }

    public HouseCalculator getHouseSystem() {
        return houseSystem;
    }

    public PlanetSource getPlanets() {
        return planets;
    }

    /**
     * Example: julianDay 2415020 with ut 12 gives (2415020 - 0.5 + 0.5 - 2415020) / 36525 = 0
     * centuries, where every polynomial below reduces to its constant term.
     */
    public void calculate() {
        // Julian centuries counted from JD 2415020
        centuries = (julianDay - 0.5 + ut / 24d - 2.41502E06) / 36525.0;

        siderealTime = AstroMath.degToRad(
                AstroMath.normalizeDegrees(
                        ((6.6460656 + (2400.0513 + 0.0000258 * centuries) * centuries) + ut) * 15d - AstroMath.radToDeg(longitude)
                )
        );

        obliquity = AstroMath.degToRad(23.452294 - 0.0130125 * centuries);

        // Nutation is fixed at zero, so the nutation branches in the house and planet code are
        // skipped when they are driven from here.
        nutation = 0d;

        // The delegates run only after all angles are set, and a null delegate is skipped.
        if (houseSystem != null) {
            houseSystem.update(latitude, siderealTime, obliquity, nutation);
        }

        if (planets != null) {
            planets.update(centuries, nutation);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Horoscop [JD: ").append(julianDay)
                .append("; F: ").append(ut)
                .append("; SZ: ").append(getSiderealTime().toString()).append(";\n");

        if (houseSystem != null) {
            sb.append(houseSystem.toString()).append(";\n");
        }

        if (planets != null) {
            sb.append(planets.toString());
        }

        sb.append(";]");

        return sb.toString();
    }
}
