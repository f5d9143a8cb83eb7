package com.fentator.myastros_free.model.services;

import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.Chart;
import com.fentator.myastros_free.model.Planet.PlanetType;
import com.fentator.myastros_free.model.chart.ChartMath;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Moments derived from a natal chart: returns of the Sun and Moon, and secondary progressions.
 */
public class AstroCalculator {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    public static Calendar getGMTDate() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The moment of that year, near the birthday, when the Sun is back at its natal longitude.
     */
    public static BirthInfo solarReturn(BirthInfo natal, int year) {
        long birth = natal.getGMTDate().getTimeInMillis();
        Calendar birthday = gmt(birth);
        birthday.set(Calendar.YEAR, year);
        long center = birthday.getTimeInMillis();
        double sun = Chart.longitudes(birth)[PlanetType.SUN.ordinal()];
        return copy(natal, ChartMath.findAngle(PlanetType.SUN, null, sun, center - 3 * DAY, center + 3 * DAY, 6 * HOUR));
    }

    /**
     * The last moment at or before date when the Moon is at its natal longitude.
     */
    public static BirthInfo moonReturn(BirthInfo natal, Date date) {
        double moon = Chart.longitudes(natal.getGMTDate().getTimeInMillis())[PlanetType.MOON.ordinal()];
        return copy(natal, ChartMath.findAngle(PlanetType.MOON, null, moon, date.getTime(), date.getTime() - 29 * DAY, -6 * HOUR));
    }

    /**
     * Secondary progression, a day for a year: the natal moment plus (year - birth year) days.
     */
    public static BirthInfo progression(BirthInfo natal, int year) {
        long birth = natal.getGMTDate().getTimeInMillis();
        return copy(natal, birth + (year - gmt(birth).get(Calendar.YEAR)) * DAY);
    }

    private static Calendar gmt(long millis) {
        Calendar date = getGMTDate();
        date.setTimeInMillis(millis);
        return date;
    }

    private static BirthInfo copy(BirthInfo natal, long millis) {
        return new BirthInfo(natal.getName(), gmt(millis), natal.getCity(), natal.getResidence());
    }
}
