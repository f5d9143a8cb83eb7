package co.com.fentator.commons.utils;

import android.os.Build;

public class VersionUtils {

    /**
     * Runtime permission prompts exist from API 23.
     */
    public static boolean supportsRuntimePermissions() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * Activity.finishAndRemoveTask exists from API 21.
     */
    public static boolean supportsFinishAndRemoveTask() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
