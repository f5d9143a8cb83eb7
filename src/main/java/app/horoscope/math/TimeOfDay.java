package app.horoscope.math;

/**
 * A time of day filled by AstroMath.hoursToTime.
 */
public class TimeOfDay {
    int hours;
    int minutes;
    int seconds;

    @Override
    public String toString() {
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }
}
