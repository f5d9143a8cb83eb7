/*
 * Checks the chart math against fixed moments: planet longitudes, ascendant, midheaven and house
 * cusps, solar and lunar returns, progressions, Mercury stations, lunation times, aspects and
 * numerology. utc turns a moment into UTC milliseconds, and at wraps it in a BirthInfo with a
 * city's latitude, longitude and GMT offset. That BirthInfo is fed to Chart or to the static
 * ChartMath and AstroCalculator methods. Expected values carry tolerances in degrees or
 * milliseconds, so small engine differences still pass. The aspect test must install a
 * SettingsManager before it reads the orb setting.
 */
package com.fentator.myastros_free.model.chart;

import static org.junit.Assert.*;

import co.com.fentator.commons.bootstrap.impl.AndroidSettingsManager;
import co.com.fentator.commons.util.SettingsManager;
import com.fentator.myastros_free.model.Aspect;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.Chart;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.House;
import com.fentator.myastros_free.model.Numerology;
import com.fentator.myastros_free.model.Planet;
import com.fentator.myastros_free.model.Planet.PlanetType;
import com.fentator.myastros_free.model.Point;
import com.fentator.myastros_free.model.ZodiacSign;
import com.fentator.myastros_free.model.lunar.MoonEvent.Phase;
import com.fentator.myastros_free.model.services.AstroCalculator;
import com.fentator.myastros_free.model.services.ChartStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartMathTest {
    /**
     * Millisecond units used as tolerances in the time assertions; DAY is 24 × 3,600,000 =
     * 86,400,000.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Builds UTC epoch millis from a one-based month, passing m - 1 to Calendar; clear() first
     * zeroes the seconds and milliseconds so the results are exact and repeatable.
     */
    static long utc(int y, int m, int d, int h, int min) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.clear();
        date.set(y, m - 1, d, h, min);
        return date.getTimeInMillis();
    }

    /**
     * The city carries only coordinates and the GMT offset; the calendar comes from
     * AstroCalculator.getGMTDate() and is then moved to the given millis, and the last BirthInfo
     * argument is null.
     */
    static BirthInfo at(String name, long millis, double lat, double lon, float gmt) {
        CityInfo city = new CityInfo();
        city.setLatitude(lat);
        city.setLongitude(lon);
        city.setGmt(gmt);
        Calendar date = AstroCalculator.getGMTDate();
        date.setTimeInMillis(millis);
        return new BirthInfo(name, date, city, null);
    }

    /**
     * Shared natal birth at noon UT near London with offset 0; every return, progression and
     * aspect check measures against it.
     */
    static final BirthInfo NATAL = at("Test Person", utc(1990, 6, 15, 12, 0), 51.5, -0.13, 0);

    /**
     * Builds a fresh Chart on every call, so comparing two births costs two full chart
     * computations.
     */
    static double longitude(BirthInfo info, PlanetType type) {
        return new Chart(info).getPlanet(type).getLongitude();
    }

    @Test
    public void chartHasEnginePositionsAndPlacidusHousesFromTheAscendant() {
        Planet sun = new Chart(NATAL).getPlanet(PlanetType.SUN);
        // Allows 0.3 degrees on the Sun's longitude, and that longitude must also fall in Gemini.
        assertEquals(84.0, sun.getLongitude(), 0.3);
        assertEquals(ZodiacSign.GEMINI, sun.getSign());

        // London, 2000-01-01 00:00 UT: ASC 6-7 Libra, MC 9 Cancer
        Chart london = new Chart(at("L", utc(2000, 1, 1, 0, 0), 51.5, -0.13, 0));
        assertEquals(186.9, london.getAscendant().getLongitude(), 0.5);
        assertEquals(99.0, london.getMidheaven().getLongitude(), 0.5);
        // New York (74 W, east positive in CityInfo) at the same moment: RAMC 26, ASC 129.6, MC 28.0
        Chart newYork = new Chart(at("N", utc(2000, 1, 1, 0, 0), 40.7, -74.0, -5));
        House[] houses = newYork.getHouses();
        assertEquals(129.6, newYork.getAscendant().getLongitude(), 0.3);
        assertEquals(28.0, newYork.getMidheaven().getLongitude(), 0.3);
        // Delta 0: cusp 1 must be exactly the ascendant and cusp 10 exactly the midheaven.
        assertEquals(houses[1].getLongitude(), newYork.getAscendant().getLongitude(), 0);
        assertEquals(houses[10].getLongitude(), newYork.getMidheaven().getLongitude(), 0);
        // Slot 0 and slot 12 hold the same House, and cusps are read as 1 to 12; the loops below
        // reach the next cusp with n % 12 + 1, so n = 12 wraps to 1.
        assertSame(houses[12], houses[0]);
        double around = 0;
        for (int n = 1; n <= 12; n++) {
            // Each span is taken forward around the circle from one cusp to the next, so the
            // twelve spans must add up to exactly 360 within 1e-6, and each must lie strictly
            // between 0 and 180.
            double size = ChartMath.normalizeAngle(houses[n % 12 + 1].getLongitude() - houses[n].getLongitude());
            assertTrue("house " + n + " " + size, size > 0 && size < 180);
            around += size;
        }
        assertEquals(360, around, 1e-6);
        for (Planet planet : newYork.getPlanets()) {
            int n = planet.getHouseNumber();
            // A planet is in house n when its forward distance from cusp n is less than that
            // house's span, which also works for a house that straddles 0 degrees.
            assertTrue(planet + " in " + n, ChartMath.normalizeAngle(planet.getLongitude() - houses[n].getLongitude())
                    < ChartMath.normalizeAngle(houses[n % 12 + 1].getLongitude() - houses[n].getLongitude()));
        }
    }

    @Test
    public void returnsAndProgressionsFindTheNatalLongitudes() {
        // The solar return must put the Sun within 0.01 degrees of its natal longitude, land
        // within two days of the birthday in that year, and keep the natal city.
        BirthInfo solar = AstroCalculator.solarReturn(NATAL, 2020);
        assertEquals(longitude(NATAL, PlanetType.SUN), longitude(solar, PlanetType.SUN), 0.01);
        assertEquals(utc(2020, 6, 15, 0, 0), solar.getGMTDate().getTimeInMillis(), 2 * DAY);
        assertEquals(NATAL.getCity(), solar.getCity());

        long date = utc(2023, 9, 1, 0, 0);
        // The lunar return is expected at or before the reference moment, less than 27.4 days
        // earlier, which is a little over one sidereal month.
        BirthInfo lunar = AstroCalculator.moonReturn(NATAL, new Date(date));
        assertEquals(longitude(NATAL, PlanetType.MOON), longitude(lunar, PlanetType.MOON), 0.01);
        long before = date - lunar.getGMTDate().getTimeInMillis();
        assertTrue(before + " ms", before >= 0 && before < 27.4 * DAY);

        // personal phases: the return, then the Moon at natal + 90, 180, 270, in order
        Map<Phase, Long> personal = ChartMath.computePersonalMoonPhases(NATAL, new Date(date));
        assertEquals(Arrays.asList(Phase.values()), new ArrayList<Phase>(personal.keySet()));
        assertEquals(lunar.getGMTDate().getTimeInMillis(), (long) personal.get(Phase.NEW_MOON));
        // The full-moon time is wrapped at latitude and longitude 0 only to build a chart; its
        // Moon must sit 180 degrees from the natal Moon within 0.01.
        BirthInfo full = at("F", personal.get(Phase.FULL_MOON), 0, 0, 0);
        assertEquals(180, ChartMath.angularDistance(longitude(full, PlanetType.MOON), longitude(NATAL, PlanetType.MOON)), 0.01);
        personal.remove(Phase.NEW_MOON);

        // For age 30 the progressed moment must be exactly birth plus 30 days, one day per year,
        // with no tolerance.
        assertEquals(NATAL.getGMTDate().getTimeInMillis() + 30 * DAY, AstroCalculator.progression(NATAL, 2020).getGMTDate().getTimeInMillis());
    }

    @Test
    public void mercuryStationsAndLunationsMatchTheAlmanac() {
        BirthInfo sept = at("S", utc(2023, 9, 1, 0, 0), 0, 0, 0);
        // The retrograde flag is checked on both sides of a station: retrograde at the first
        // moment, direct one month later.
        assertTrue(new Chart(sept).getPlanet(PlanetType.MERCURY).isRetrograde());
        assertFalse(new Chart(at("O", utc(2023, 10, 1, 0, 0), 0, 0, 0)).getPlanet(PlanetType.MERCURY).isRetrograde());
        // retrograde 2023-08-23 .. 2023-09-15 20:21 UT, next from 2023-12-13 07:09 UT
        Date[] stations = ChartMath.computeRetrograde(PlanetType.MERCURY, sept);
        assertEquals(utc(2023, 9, 15, 20, 21), stations[0].getTime(), DAY);
        assertEquals(utc(2023, 12, 13, 7, 9), stations[1].getTime(), DAY);
        // The Sun never turns retrograde, so asking for its stations must throw
        // IllegalStateException instead of returning.
        try {
            ChartMath.computeRetrograde(PlanetType.SUN, sept);
            fail("the Sun has no station");
        } catch (IllegalStateException expected) {
        }

        // new moon 2024-01-11 11:57 UT, first quarter 01-18 03:53, full 01-25 17:54, last 02-02 23:18
        Map<Phase, Long> phases = ChartMath.computeMoonPhases(utc(2024, 1, 20, 0, 0));
        // Indexed by Phase ordinal, so this array must follow Phase's declaration order: new,
        // first quarter, full, last.
        long[] almanac = {utc(2024, 1, 11, 11, 57), utc(2024, 1, 18, 3, 53), utc(2024, 1, 25, 17, 54), utc(2024, 2, 2, 23, 18)};
        assertEquals(Arrays.asList(Phase.values()), new ArrayList<Phase>(phases.keySet()));
        for (Phase phase : Phase.values()) {
            assertEquals(phase.name(), almanac[phase.ordinal()], phases.get(phase), HOUR);
        }
        // The reference moment falls after the first quarter and before the full moon, so the
        // phase in effect is FIRST_QUARTER.
        assertEquals(Phase.FIRST_QUARTER, ChartMath.getPhase(utc(2024, 1, 20, 0, 0)));
    }

    @Test
    public void aspectsRunFromTheCurrentChartToTheNatalOneWithinTheOrb() {
        // Settings must exist before ChartStore.getSettings() is called; the transit orb of 3 set
        // here bounds every aspect value checked below.
        SettingsManager.setInstance(new AndroidSettingsManager(RuntimeEnvironment.getApplication()));
        ChartStore.getSettings().setOrb(ChartType.TRANSITS, 3);
        ChartSpec spec = ChartSpec.create(ChartType.TRANSITS, NATAL, at("Now", utc(2023, 9, 1, 0, 0), 51.5, -0.13, 0));
        // The current side is the transit planets plus the ascendant and midheaven; each aspect's
        // first point must be one of them and its second must not be, so aspects run from transit
        // to natal.
        List<Point> current = new ArrayList<Point>(Arrays.asList(spec.getCurrentMatrix().getPlanets()));
        current.addAll(Arrays.asList(spec.getCurrentMatrix().getAscendant(), spec.getCurrentMatrix().getMidheaven()));
        List<Aspect> aspects = ChartMath.computeAspects(spec);
        assertFalse(aspects.isEmpty());
        for (Aspect aspect : aspects) {
            assertTrue(aspect.getFirst().toString(), current.contains(aspect.getFirst()));
            assertFalse(aspect.getSecond().toString(), current.contains(aspect.getSecond()));
            double distance = ChartMath.angularDistance(aspect.getFirst().getLongitude(), aspect.getSecond().getLongitude());
            // An aspect's value is its orb, the gap between the actual distance and the aspect
            // angle; for example, points 93 degrees apart in a 90-degree square give 3.
            assertEquals(aspect.getValue(), Math.abs(distance - aspect.getType().angle), 1e-9);
            assertTrue(aspect.getValue() <= 3);
        }

        // Saturn's conjunctions, in time order, include its return about 29.5 years after birth
        List<Aspect> conjunctions = ChartMath.computeSaturnConjunctions(ChartSpec.create(ChartType.SATURN, NATAL, NATAL), 2);
        long last = 0, saturnReturn = 0;
        for (Aspect conjunction : conjunctions) {
            assertTrue(conjunction.getValue() >= last);
            last = (long) conjunction.getValue();
            assertEquals(0, ChartMath.angularDistance(conjunction.getFirst().getLongitude(), conjunction.getSecond().getLongitude()), 0.01);
            // The first Saturn-on-Saturn conjunction more than about twenty years after birth is
            // taken as the return, which skips the conjunction at birth itself; it must fall
            // within 60 days of the expected time.
            if (saturnReturn == 0 && last > utc(2010, 1, 1, 0, 0) && conjunction.getFirst().getCode().equals("SATURN")) saturnReturn = last;
        }
        assertEquals(utc(2020, 1, 1, 0, 0), saturnReturn, 60 * DAY);
    }

    @Test
    public void numerologyUsesTheLocalBirthDateAndLetterValues() {
        // 03:00 UT in Bogota (GMT-5) is the 14th there: 1+9+9+0+0+6+1+4 = 30 -> 3; 14 -> 5
        BirthInfo info = at("José Test", utc(1990, 6, 15, 3, 0), 4.6, -74.08, -5);
        assertEquals("3", Numerology.compute("life-path", info));
        assertEquals("5", Numerology.compute("birthday", info));
        // The source date is the local date, one day before the UT date because of the -5 offset.
        assertEquals("1990-06-14", Numerology.getSource("life-path", info));
        // J1 O6 S1 E5 = 13 -> 4; T2 E5 S1 T2 = 10 -> 1
        assertEquals("4", Numerology.compute("name-first", info));
        assertEquals("5", Numerology.compute("name-full", info));
    }
}
