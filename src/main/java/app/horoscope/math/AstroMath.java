package app.horoscope.math;

/**
 * Angle and calendar helpers of the engine; angles are in radians unless a name says degrees.
 */
public final class AstroMath {
    private static final double TWO_PI = 2d * Math.PI;

    private AstroMath() {
    }

    public static double degToRad(double degrees) {
        return degrees * Math.PI / 180d;
    }

    public static double radToDeg(double radians) {
        return radians * 180d / Math.PI;
    }

    public static double sinDeg(double degrees) {
        return Math.sin(degToRad(degrees));
    }

    /**
     * Into [0, 360).
     */
    public static double normalizeDegrees(double degrees) {
        double result = degrees % 360d;
        if (result < 0d) result += 360d;
        return result >= 360d ? 0d : result;
    }

    /**
     * Into [0, 2pi).
     */
    public static double normalizeRadians(double radians) {
        double result = radians % TWO_PI;
        if (result < 0d) result += TWO_PI;
        return result >= TWO_PI ? 0d : result;
    }

    /**
     * The angle of the vector (x, y), that is Math.atan2(y, x), in [0, 2pi).
     */
    public static double atan2(double x, double y) {
        return normalizeRadians(Math.atan2(y, x));
    }

    /**
     * The signed difference b - a, wrapped into (-pi, pi].
     */
    public static double angleDifference(double a, double b) {
        double difference = normalizeRadians(b - a);
        return difference > Math.PI ? difference - TWO_PI : difference;
    }

    /**
     * The radius and the angle (radians, [0, 2pi)) of the vector (x, y).
     */
    public static PolarPoint toPolar(double x, double y) {
        return new PolarPoint(Math.sqrt(x * x + y * y), atan2(x, y));
    }

    /**
     * The integer Julian Day Number of a Gregorian date (the day's noon).
     */
    public static int julianDay(int year, int month, int day) {
        int a = (14 - month) / 12;
        int y = year + 4800 - a;
        int m = month + 12 * a - 3;
        return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
    }

    /**
     * Fills time with the hours, minutes and seconds of a decimal hour count and returns it.
     */
    public static TimeOfDay hoursToTime(TimeOfDay time, double hours) {
        long seconds = Math.round(hours * 3600d);
        time.hours = (int) (seconds / 3600);
        time.minutes = (int) (seconds / 60 % 60);
        time.seconds = (int) (seconds % 60);
        return time;
    }

    /**
     * Appends the angle as degrees and minutes, e.g. 123°04'.
     */
    public static void appendAngle(StringBuffer sb, double radians) {
        long minutes = Math.round(radToDeg(radians) * 60d);
        sb.append(minutes / 60).append('\u00b0');
        long rest = Math.abs(minutes % 60);
        if (rest < 10) sb.append('0');
        sb.append(rest).append('\'');
    }
}
