package com.fentator.myastros_free.model.chart;

import app.horoscope.math.AstroMath;

import com.fentator.myastros_free.model.Aspect;
import com.fentator.myastros_free.model.AspectType;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.Chart;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.Element;
import com.fentator.myastros_free.model.House;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Chart arithmetic in degrees, and the searches for moments (returns, phases, stations,
 * conjunctions): they step through time, then bisect the step that holds the event.
 */
public class ChartMath {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final double SATURN_CYCLE_DAYS = 29.46 * 365.25;
    private static final long RETROGRADE_SPAN = 3 * 366 * DAY;

    public static class ElementSummary {
        public int weight;
        public List<Point> points = new ArrayList<Point>();
    }

    public static float ascendantDegree(House[] houses) {
        return (float) houses[1].getLongitude();
    }

    /**
     * The planets drawn on the natal (inner) wheel.
     */
    public static Set<String> visiblePlanets(ChartType type) {
        return names(PlanetType.values());
    }

    /**
     * The planets drawn on the current (outer) wheel: the Saturn chart shows Saturn only.
     */
    public static Set<String> visibleSecondaryPlanets(ChartType type) {
        return type == ChartType.SATURN ? names(PlanetType.SATURN) : names(PlanetType.values());
    }

    /**
     * The planets a report covers.
     */
    public static Set<String> getPlanetTypes(ChartType type) {
        return visibleSecondaryPlanets(type);
    }

    private static Set<String> names(PlanetType... types) {
        Set<String> names = new LinkedHashSet<String>();
        for (PlanetType type : types) {
            names.add(type.name());
        }
        return names;
    }

    /**
     * The shortest arc between two longitudes, in [0, 180].
     */
    public static double angularDistance(double a, double b) {
        double distance = normalizeAngle(a - b);
        return distance > 180d ? 360d - distance : distance;
    }

    public static double normalizeAngle(double angle) {
        return AstroMath.normalizeDegrees(angle);
    }

    /**
     * Into (-180, 180].
     */
    private static double signedAngle(double angle) {
        double result = normalizeAngle(angle);
        return result > 180d ? result - 360d : result;
    }

    public static float timeZoneOffsetHours(Calendar date) {
        return date.getTimeZone().getOffset(date.getTimeInMillis()) / (float) HOUR;
    }

    /**
     * Aspects within the orb set for the chart type. One chart: among its planets, ASC and MC.
     * Two charts: first a point of the current chart, second a point of the natal chart.
     */
    public static List<Aspect> computeAspects(ChartSpec spec) {
        int orb = ChartStore.getSettings().getOrb(spec.getType());
        ChartType type = spec.getType();
        List<Point> natal = points(spec.getNatalMatrix(), visiblePlanets(type), true);
        List<Aspect> aspects = new ArrayList<Aspect>();

        if (type.usesSecondaryChart) {
            for (Point current : points(spec.getCurrentMatrix(), visibleSecondaryPlanets(type), type != ChartType.SATURN)) {
                for (Point point : natal) {
                    addAspect(aspects, current, point, orb);
                }
            }
        } else {
            for (int i = 0; i < natal.size(); i++) {
                for (int j = i + 1; j < natal.size(); j++) {
                    if (natal.get(i) instanceof House && natal.get(j) instanceof House) continue;
                    addAspect(aspects, natal.get(i), natal.get(j), orb);
                }
            }
        }
        return aspects;
    }

    private static List<Point> points(Chart chart, Set<String> names, boolean angles) {
        List<Point> points = new ArrayList<Point>();
        for (Planet planet : chart.getPlanets()) {
            if (names.contains(planet.getType().name())) points.add(planet);
        }
        if (angles) {
            points.add(chart.getAscendant());
            points.add(chart.getMidheaven());
        }
        return points;
    }

    private static void addAspect(List<Aspect> aspects, Point first, Point second, int orb) {
        double distance = angularDistance(first.getLongitude(), second.getLongitude());
        for (AspectType type : AspectType.values()) {
            double off = Math.abs(distance - type.angle);
            if (off <= orb) {
                aspects.add(new Aspect(first, second, type, off));
                return;
            }
        }
    }

    /**
     * The current lunation in time order: the last new moon at or before the moment, then its
     * quarters and full moon.
     */
    public static Map<Phase, Long> computeMoonPhases(long millis) {
        Map<Phase, Long> phases = new LinkedHashMap<Phase, Long>();
        long newMoon = findAngle(PlanetType.MOON, PlanetType.SUN, 0d, millis, millis - 31 * DAY, -6 * HOUR);
        phases.put(Phase.NEW_MOON, newMoon);
        for (Phase phase : Phase.values()) {
            if (phase == Phase.NEW_MOON) continue;
            phases.put(phase, findAngle(PlanetType.MOON, PlanetType.SUN, 90d * phase.ordinal(), newMoon, newMoon + 31 * DAY, 6 * HOUR));
        }
        return phases;
    }

    /**
     * The phase in force now: the latest one not after now.
     */
    public static Phase getMainPhase(Map<Phase, Long> phases) {
        long now = System.currentTimeMillis();
        Phase main = phases.keySet().iterator().next();
        for (Map.Entry<Phase, Long> entry : phases.entrySet()) {
            if (entry.getValue() <= now) main = entry.getKey();
        }
        return main;
    }

    /**
     * The phase by the quadrant of the Moon's elongation from the Sun.
     */
    public static Phase getPhase(long millis) {
        double[] longitudes = Chart.longitudes(millis);
        double elongation = normalizeAngle(longitudes[PlanetType.MOON.ordinal()] - longitudes[PlanetType.SUN.ordinal()]);
        return Phase.values()[(int) (elongation / 90d) % 4];
    }

    /**
     * [0] the next station after the moment (end of the current retrograde, or start of the next),
     * [1] the station after it.
     */
    public static Date[] computeRetrograde(PlanetType type, BirthInfo info) {
        long first = nextStation(type, info.getGMTDate().getTimeInMillis());
        long second = nextStation(type, first + DAY);
        return new Date[]{new Date(first), new Date(second)};
    }

    private static long nextStation(PlanetType type, long from) {
        double speed = speed(type, from);
        for (long t = from; t < from + RETROGRADE_SPAN; t += DAY) {
            double next = speed(type, t + DAY);
            if ((speed < 0d) != (next < 0d)) {
                long lo = t, hi = t + DAY;
                while (hi - lo > 1000L) {
                    long mid = (lo + hi) / 2;
                    if ((speed(type, mid) < 0d) == (speed < 0d)) lo = mid;
                    else hi = mid;
                }
                return (lo + hi) / 2;
            }
            speed = next;
        }
        throw new IllegalStateException("No station of " + type + " within " + RETROGRADE_SPAN / DAY + " days");
    }

    /**
     * Degrees per hour.
     */
    private static double speed(PlanetType type, long millis) {
        return signedAngle(Chart.longitudes(millis + HOUR)[type.ordinal()] - Chart.longitudes(millis)[type.ordinal()]);
    }

    /**
     * The first moment, going from start towards end in steps, when body's longitude minus from's
     * (or minus nothing when from is null) equals angle, to the second.
     */
    public static long findAngle(PlanetType body, PlanetType from, double angle, long start, long end, long step) {
        double f1 = offset(body, from, angle, start);
        if (f1 == 0d) return start;
        for (long t = start; step > 0 ? t < end : t > end; t += step) {
            double f2 = offset(body, from, angle, t + step);
            if (crosses(f1, f2)) return bisect(body, from, angle, Math.min(t, t + step), Math.max(t, t + step));
            f1 = f2;
        }
        throw new IllegalStateException("No " + body + " at " + angle + " found");
    }

    private static double offset(PlanetType body, PlanetType from, double angle, long millis) {
        double[] longitudes = Chart.longitudes(millis);
        return signedAngle(longitudes[body.ordinal()] - (from == null ? 0d : longitudes[from.ordinal()]) - angle);
    }

    /**
     * A change of sign through zero, not the jump at +-180.
     */
    private static boolean crosses(double f1, double f2) {
        return (f1 < 0d) != (f2 < 0d) && Math.abs(f1 - f2) < 180d;
    }

    private static long bisect(PlanetType body, PlanetType from, double angle, long lo, long hi) {
        boolean negative = offset(body, from, angle, lo) < 0d;
        while (hi - lo > 1000L) {
            long mid = (lo + hi) / 2;
            if ((offset(body, from, angle, mid) < 0d) == negative) lo = mid;
            else hi = mid;
        }
        return (lo + hi) / 2;
    }

    /**
     * Degrees and minutes, e.g. 12°34'.
     */
    public static String formatDegrees(double degrees) {
        long minutes = (long) Math.floor(Math.abs(degrees) * 60d + 1e-9);
        return (degrees < 0d ? "-" : "") + minutes / 60 + "\u00b0" + (minutes % 60 < 10 ? "0" : "") + minutes % 60 + "'";
    }

    /**
     * The sign ruling the point's decan: its own sign, then the next two of the same element.
     */
    public static ZodiacSign getDecanateSign(Point point) {
        int decan = Math.min(2, (int) ((point.getLongitude() % 30d) / 10d));
        return ZodiacSign.values()[(point.getSign().ordinal() + 4 * decan) % 12];
    }

    public static Planet placeInChart(Chart chart, Planet planet) {
        return new Planet(planet.getType(), planet.getLongitude(), planet.isRetrograde(), chart.houseNumberOf(planet.getLongitude()));
    }

    /**
     * Which third (1..3) of its house the planet is in.
     */
    public static int getHouseDecanate(Planet planet, House[] houses) {
        int n = planet.getHouseNumber();
        double start = houses[n].getLongitude();
        double size = normalizeAngle(houses[n % 12 + 1].getLongitude() - start);
        if (size == 0d) return 1;
        return Math.min(3, 1 + (int) (3d * normalizeAngle(planet.getLongitude() - start) / size));
    }

    /**
     * The personal lunation: the last Moon return at or before the date, then the Moon at the
     * natal Moon + 90, + 180 and + 270 degrees. The map is mutable.
     */
    public static Map<Phase, Long> computePersonalMoonPhases(BirthInfo natal, Date date) {
        long moonReturn = AstroCalculator.moonReturn(natal, date).getGMTDate().getTimeInMillis();
        double moon = Chart.longitudes(natal.getGMTDate().getTimeInMillis())[PlanetType.MOON.ordinal()];
        Map<Phase, Long> phases = new LinkedHashMap<Phase, Long>();
        phases.put(Phase.NEW_MOON, moonReturn);
        for (Phase phase : Phase.values()) {
            if (phase == Phase.NEW_MOON) continue;
            phases.put(phase, findAngle(PlanetType.MOON, null, moon + 90d * phase.ordinal(), moonReturn, moonReturn + 29 * DAY, 6 * HOUR));
        }
        return phases;
    }

    /**
     * The sign before the natal Moon's, the Moon's sign and the sign after it.
     */
    public static List<ZodiacSign> getSadeSatiSigns(ChartSpec spec) {
        int moon = spec.getNatalMatrix().getPlanet(PlanetType.MOON).getSign().ordinal();
        ZodiacSign[] signs = ZodiacSign.values();
        return Arrays.asList(signs[(moon + 11) % 12], signs[moon], signs[(moon + 1) % 12]);
    }

    /**
     * Transiting Saturn conjunct the natal planets and angles, from birth over that many Saturn
     * cycles, in time order: first the natal point, second Saturn, the value the epoch ms.
     */
    public static List<Aspect> computeSaturnConjunctions(ChartSpec spec, int cycles) {
        Chart natal = spec.getNatalMatrix();
        List<Point> targets = new ArrayList<Point>(Arrays.asList(natal.getPlanets()));
        targets.addAll(Arrays.asList(natal.getAscendant(), natal.getImumCoeli(), natal.getDescendant(), natal.getMidheaven()));

        List<Aspect> conjunctions = new ArrayList<Aspect>();
        long step = 5 * DAY;
        long start = spec.getBirthInfo().getGMTDate().getTimeInMillis() + step;
        long end = start + (long) (cycles * SATURN_CYCLE_DAYS) * DAY;
        int saturn = PlanetType.SATURN.ordinal();
        double s1 = Chart.longitudes(start)[saturn];

        for (long t = start; t < end; t += step) {
            double s2 = Chart.longitudes(t + step)[saturn];
            for (Point target : targets) {
                if (crosses(signedAngle(s1 - target.getLongitude()), signedAngle(s2 - target.getLongitude()))) {
                    long when = bisect(PlanetType.SATURN, null, target.getLongitude(), t, t + step);
                    conjunctions.add(new Aspect(target, planet(PlanetType.SATURN, when, natal), AspectType.CONJUNCTION, when));
                }
            }
            s1 = s2;
        }
        Collections.sort(conjunctions, new Comparator<Aspect>() {
            @Override
            public int compare(Aspect a, Aspect b) {
                return Double.compare(a.getValue(), b.getValue());
            }
        });
        return conjunctions;
    }

    /**
     * Saturn at each of the first years birthdays, the birth itself first.
     */
    public static List<Planet> saturnPositions(ChartSpec spec, int years) {
        List<Planet> positions = new ArrayList<Planet>();
        Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        birthday.setTimeInMillis(spec.getBirthInfo().getGMTDate().getTimeInMillis());
        for (int i = 0; i < years; i++) {
            positions.add(planet(PlanetType.SATURN, birthday.getTimeInMillis(), spec.getNatalMatrix()));
            birthday.add(Calendar.YEAR, 1);
        }
        return positions;
    }

    /**
     * A body at a moment, housed in the given chart.
     */
    private static Planet planet(PlanetType type, long millis, Chart chart) {
        double longitude = Chart.longitudes(millis)[type.ordinal()];
        return new Planet(type, longitude, speed(type, millis) < 0d, chart.houseNumberOf(longitude));
    }

    /**
     * The elements of SUN..PLUTO, ASC and MC; weight is the number of points.
     */
    public static Map<Element, ElementSummary> summarizeElements(Chart chart) {
        Map<Element, ElementSummary> summary = new EnumMap<Element, ElementSummary>(Element.class);
        for (Element element : Element.values()) {
            summary.put(element, new ElementSummary());
        }
        List<Point> points = new ArrayList<Point>(Arrays.asList(chart.getPlanets()).subList(0, PlanetType.PLUTO.ordinal() + 1));
        points.add(chart.getAscendant());
        points.add(chart.getMidheaven());
        for (Point point : points) {
            ElementSummary element = summary.get(point.getSign().element);
            element.weight++;
            element.points.add(point);
        }
        return summary;
    }

    public static Planet computePlanet(BirthInfo info, PlanetType type) {
        return new Chart(info).getPlanet(type);
    }
}
