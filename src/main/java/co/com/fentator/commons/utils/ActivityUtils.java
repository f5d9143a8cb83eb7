package co.com.fentator.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import co.com.fentator.commons.util.Logger;

public class ActivityUtils {

    /**
     * Logs a crash in the activity; the caller finishes it.
     */
    public static void handleCrash(Activity activity) {
        Logger.e("ActivityUtils", "Crash in " + activity.getClass().getName());
    }

    /**
     * Shared resume hook of the activities.
     */
    public static void onResume(Activity activity) {
        Logger.log("ActivityUtils", "Resuming " + activity.getClass().getName());
    }

    /**
     * Opens the package's page in the store app, or the web store page when no app handles
     * market: links.
     */
    public static void openStore(Activity activity, String pkg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (!canHandleIntent(activity, intent)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        }
        activity.startActivity(intent);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static void setupActivity(Activity activity, boolean portrait) {
        if (portrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void launchActivity(Activity activity, Class<?> activityClass, Bundle extras) {
        Intent intent = new Intent(activity, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }
}
