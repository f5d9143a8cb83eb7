/*
 * Sends each log call either to an installed PlatformLogger or, failing that, to android.util.Log,
 * and platform() makes this choice again on every call. It also times tasks: startTimer stores a
 * start time and a message under an id built from the tag, '#' and a running count, and stopTimer
 * removes both and logs the elapsed time under the original tag. The class lock guards the timer
 * maps.
 */
package co.com.fentator.commons.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Static logging facade. Messages go to android.util.Log until a platform logger is set and its
 * configure() has returned true; configure() is tried again on each call until then.
 */
public class Logger {

    /**
     * Platform side of the logger, such as a log file.
     */
    public interface PlatformLogger {
        boolean configure();

        void info(String tag, String message);

        void debug(String tag, String message);

        void warn(String tag, String message);

        void error(String tag, String msg, Throwable e);

        void error(String tag, String message);

        boolean isConfigured();

        String getFileName();
    }

    private static PlatformLogger platformLogger = null;

    private static final Map<String, Long> timerStarts = new HashMap<>();
    private static final Map<String, String> timerNames = new HashMap<>();
    private static int timerCount = 0;

    public static void setPlatformLogger(PlatformLogger logger) {
        platformLogger = logger;
    }

    /**
     * The platform logger once it is configured, otherwise null.
     */
    private static PlatformLogger platform() {
        PlatformLogger logger = platformLogger;
        // configure() runs on every log call, even after it has once succeeded; a false result
        // sends only this message to android.util.Log.
        if (logger != null && logger.configure()) {
            return logger;
        }
        return null;
    }

    public static void log(String tag, String message) {
        PlatformLogger logger = platform();
        if (logger != null) {
            logger.info(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        PlatformLogger logger = platform();
        if (logger != null) {
            logger.debug(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        PlatformLogger logger = platform();
        if (logger != null) {
            // PlatformLogger has no verbose level, so verbose messages use its debug level.
            logger.debug(tag, message);
        } else {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        PlatformLogger logger = platform();
        if (logger != null) {
            logger.warn(tag, message);
        } else {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        PlatformLogger logger = platform();
        if (logger != null) {
            logger.error(tag, message);
        } else {
            Log.e(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable e) {
        PlatformLogger logger = platform();
        if (logger != null) {
            logger.error(tag, message, e);
        } else {
            Log.e(tag, message, e);
        }
    }

    /**
     * Starts timing a task; stopTimer with the returned id logs the elapsed milliseconds.
     */
    public static synchronized String startTimer(String tag, String message) {
        // The counter is shared by all tags. For example, if two timers were started before, the
        // tag Chart gets the id Chart#3, so ids stay distinct even for the same tag.
        String id = tag + "#" + (++timerCount);
        timerStarts.put(id, System.currentTimeMillis());
        timerNames.put(id, message);
        return id;
    }

    public static void stopTimer(String id) {
        Long start;
        String message;
        synchronized (Logger.class) {
            start = timerStarts.remove(id);
            message = timerNames.remove(id);
        }
        // An unknown id, or one that was already stopped, logs nothing because remove returned
        // null.
        if (start == null) {
            return;
        }
        // The tag is the id up to its last '#', so a tag that itself contains '#' is still
        // recovered whole. This logging runs outside the lock.
        log(id.substring(0, id.lastIndexOf('#')), message + " took " + (System.currentTimeMillis() - start) + " ms");
    }
}
