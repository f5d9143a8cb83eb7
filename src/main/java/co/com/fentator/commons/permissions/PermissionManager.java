/*
 * Maps small integer codes to Android permissions and checks or requests them. The overlay,
 * notification policy (ring) and battery optimisation codes are granted on system settings screens
 * opened through intents. The other codes go through runtime permission requests, preceded by a
 * rationale dialog when the system asks for one. requestPermissionsWithRationale checks each code
 * with isGranted, handles at most one settings screen per call, and otherwise requests all missing
 * runtime permissions together. The title and description lookups feed both the dialogs here and
 * the rows of the permissions screen.
 */
package co.com.fentator.commons.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import co.com.fentator.commons.R;
import co.com.fentator.commons.utils.dialogs.DialogBuilder;
import co.com.fentator.commons.utils.ActivityUtils;
import co.com.fentator.commons.utils.VersionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionManager {

    /**
     * Each code is also the index of its row in PERMISSION_GROUPS, so the values must stay 0 to 6
     * in this order. A code outside that range throws ArrayIndexOutOfBoundsException when it
     * reaches the array lookups.
     */
    public final static int REQUEST_CODE_SYSTEM_OVERLAY = 0;
    public final static int REQUEST_CODE_READ_STORAGE = 1;
    public final static int REQUEST_CODE_CAMERA = 2;
    public final static int REQUEST_CODE_COARSE_LOCATION = 3;
    public final static int REQUEST_CODE_MICROPHONE = 4;
    public final static int REQUEST_CODE_RING = 5;
    public final static int REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION = 6;

    /**
     * Shared by both dialog paths: a new dialog first dismisses the previous one, so only the
     * latest stays tracked.
     */
    private static AlertDialog rationaleDialog;

    // Indexed by the REQUEST_CODE_* values; the first entry of each group is the one checked
    private final static String[][] PERMISSION_GROUPS = new String[][] {
            {Manifest.permission.SYSTEM_ALERT_WINDOW},
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            {Manifest.permission.CAMERA},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.ACCESS_NOTIFICATION_POLICY},
            {Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}
    };

    /**
     * Same as requestPermissionsWithRationale with descriptions on, so settings-based codes show
     * an explanatory dialog before their settings screen opens.
     */
    public static boolean requestPermissions(Activity activity, int[] permissions) {
        return requestPermissionsWithRationale(activity, permissions, true);
    }

    /**
     * Handles the codes granted through a system settings screen rather than a runtime prompt.
     * With showDescription false, the screen opens at once. Otherwise a dialog with the code's
     * title and description is shown, and its OK button opens the screen. If no activity can
     * handle the intent, nothing is opened, though the dialog still appears.
     */
    public static void requestSettingsPermission(final Activity activity, final int permission, boolean showDescription){
        if(!showDescription){
            Intent intentSettings = buildSettingsIntent(activity, permission);
            if (intentSettings != null) {
                activity.startActivity(intentSettings);
            }
        }else {
            DialogBuilder.dismissDialog(rationaleDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getPermissionTitle(activity, permission))
                    .setMessage(getPermissionDescription(activity, permission))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intentSettings = buildSettingsIntent(activity, permission);
                            if (intentSettings != null) {
                                activity.startActivity(intentSettings);
                            }
                            DialogBuilder.dismissDialog(dialogInterface);
                        }
                    });
            rationaleDialog = builder.create();
            DialogBuilder.showDialog(rationaleDialog);
        }
    }

    /**
     * Returns true only when every code is already granted; otherwise it starts one request and
     * returns false, so callers must check again later, for example in onResume. Settings-based
     * codes take precedence over runtime ones, and only one of them is handled per call, in the
     * order ring, overlay, battery. For example, with codes {2, 5} and both missing, only the ring
     * settings screen is requested, and the camera prompt waits for a later call.
     */
    public static boolean requestPermissionsWithRationale(final Activity activity, int[] permissions, boolean showDescription){

        final List<String> missingPermissions = new ArrayList<>();

        boolean showRationale = false;
        boolean systemOverlayMissingPermission = false;
        boolean ringMissingPermission = false;
        boolean batteryMissingPermission = false;
        for (int permission: permissions){
            if(!isGranted(activity, permission)){
               if(permission==REQUEST_CODE_SYSTEM_OVERLAY){
                    systemOverlayMissingPermission = true;
               } else if (permission==REQUEST_CODE_RING) {
                    ringMissingPermission = true;
               } else if (permission==REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION) {
                   batteryMissingPermission = true;
               } else {
                   // The whole group is requested, so storage asks for both write and read.
                   // Repeated codes add their permissions to the list again.
                   missingPermissions.addAll(Arrays.asList(PERMISSION_GROUPS[permission]));
                   // The rationale decision uses only the group's first entry, and a single such
                   // group is enough to show the dialog for all of them.
                   if(ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION_GROUPS[permission][0])){
                       showRationale = true;
                   }
               }
            }
        }

        if(ringMissingPermission){
            requestSettingsPermission (activity, REQUEST_CODE_RING, showDescription);
            return false;
        }

        if(systemOverlayMissingPermission){
            requestSettingsPermission(activity, REQUEST_CODE_SYSTEM_OVERLAY, showDescription);
            return false;
        }

        if (batteryMissingPermission){
            requestSettingsPermission(activity, REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION, showDescription);
            return false;
        }

        if(missingPermissions.size()==0){
            return true;
        }

        if(showRationale){
            DialogBuilder.dismissDialog(rationaleDialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.rationale_title))
                    .setMessage(activity.getString(R.string.rationale_description))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // All missing permissions go into one system request with request code
                            // 0, whatever codes were passed.
                            ActivityCompat.requestPermissions(activity,
                                    missingPermissions.toArray(new String[0]),
                                    0);
                            DialogBuilder.dismissDialog(dialogInterface);
                        }
                    });
            rationaleDialog = builder.create();
            DialogBuilder.showDialog(rationaleDialog);
        }else {
            // Request the permissions after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(activity,
                            missingPermissions.toArray(new String[0]),
                            0);
                }
            },300);
        }



        return false;
    }

    /**
     * Returns an intent only for the overlay, ring and battery codes, and only when
     * ActivityUtils.canHandleIntent accepts it. Otherwise it returns null, which callers read as
     * no settings screen being available.
     */
    private static Intent buildSettingsIntent(Context context, int permission) {
        Intent intentSettings = null;

        if(permission==REQUEST_CODE_SYSTEM_OVERLAY){
            intentSettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
        } else if (permission==REQUEST_CODE_RING){
            intentSettings = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        } else if (permission==REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION){
            intentSettings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        if(ActivityUtils.canHandleIntent(context, intentSettings)){
            return intentSettings;
        }else{
            return null;
        }
    }

    /**
     * Returns true as soon as one code is not granted; an empty array gives false.
     */
    public static boolean hasMissingPermissions(final Context context, int[] permissions) {
        for (int permission: permissions) {
            if(!isGranted(context, permission)){
                return true;
            }
        }
        return false;
    }

    /**
     * NewApi is suppressed because the overlay, notification policy and battery checks need newer
     * APIs. In each branch the supportsRuntimePermissions test comes first and short-circuits, so
     * those calls run only where it returns true.
     */
    @SuppressLint("NewApi")
    public static boolean isGranted(final Context context, int permission){
        if(permission==REQUEST_CODE_SYSTEM_OVERLAY){
            // A device with no overlay screen to open also counts as granted, so the request flow
            // never sends the user to a screen that is not there.
            return (!VersionUtils.supportsRuntimePermissions() || Settings.canDrawOverlays(context) || buildSettingsIntent(context,permission) == null);
        } else if (permission==REQUEST_CODE_RING){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return (!VersionUtils.supportsRuntimePermissions() || buildSettingsIntent(context,permission) == null || notificationManager.isNotificationPolicyAccessGranted());
        } else if (permission==REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION){
            if (!VersionUtils.supportsRuntimePermissions() || buildSettingsIntent(context, permission) == null){
                return true;
            } else {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
        }else{
            // Only the group's first entry is checked: location counts as granted when fine
            // location is granted, whatever the state of coarse location.
            return ContextCompat.checkSelfPermission(context, PERMISSION_GROUPS[permission][0]) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Unknown codes give null rather than throwing.
     */
    public static String getPermissionTitle(Context context, int permission) {
        switch (permission){
            case REQUEST_CODE_SYSTEM_OVERLAY:
                return context.getString(R.string.overlay_permission_title);
            case REQUEST_CODE_READ_STORAGE:
                return context.getString(R.string.storage_permission_title);
            case REQUEST_CODE_CAMERA:
                return context.getString(R.string.camera_permission_title);
            case REQUEST_CODE_COARSE_LOCATION:
                return context.getString(R.string.location_permission_title);
            case REQUEST_CODE_MICROPHONE:
                return context.getString(R.string.microphone_permission_title);
            case REQUEST_CODE_RING:
                return context.getString(R.string.ring_permission_title);
            case REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION:
                return context.getString(R.string.remove_battery_optimization_permission_title);
            default:
                return null;
        }
    }

    public static String getPermissionDescription(Context context,int permission) {
        switch (permission){
            case REQUEST_CODE_SYSTEM_OVERLAY:
                // Overlay and ring descriptions are followed by the shared system tutorial text,
                // joined with a space.
                return context.getString(R.string.overlay_permission_description)+ " "  + context.getString(R.string.system_permission_tutorial);
            case REQUEST_CODE_READ_STORAGE:
                return context.getString(R.string.storage_permission_description);
            case REQUEST_CODE_CAMERA:
                return context.getString(R.string.camera_permission_description);
            case REQUEST_CODE_COARSE_LOCATION:
                return context.getString(R.string.location_permission_description);
            case REQUEST_CODE_MICROPHONE:
                return context.getString(R.string.microphone_permission_description);
            case REQUEST_CODE_RING:
                return context.getString(R.string.ring_permission_description)+ " " + context.getString(R.string.system_permission_tutorial);
            case REQUEST_CODE_REMOVE_BATTERY_OPTIMIZATION:
                return context.getString(R.string.remove_battery_optimization_permission_description);
            default:
                return null;
        }
    }
}
