/*
 * Drives in-app updates through the Play Core AppUpdateManager, with each public method creating
 * its own manager from the given activity. checkAndShowUpdate asks for update info asynchronously,
 * then either prompts to install a package that is already downloaded or starts an update flow,
 * throttled per offered version code through SettingsManager. performInstall listens for install
 * state changes and prompts once a download finishes. Both paths end in showUpdateDialog, which
 * replaces any earlier prompt and calls completeUpdate on OK. Logger, ResourceLookup and
 * SettingsManager must be installed before these methods run.
 */
package co.com.fentator.commons.bootstrap;

import android.app.Activity;
import android.app.AlertDialog;

import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;
import co.com.fentator.commons.util.SettingsManager;
import co.com.fentator.commons.utils.dialogs.DialogAdapter;
import co.com.fentator.commons.utils.dialogs.DialogBuilder;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class InAppUpdatesManager {

    /**
     * Static, so it is shared across all activities and lets a new prompt close the one shown
     * before it.
     */
    private static AlertDialog updateDialog = null;

    private static void showUpdateDialog(final Activity activity) {
        Logger.log("InAppUpdatesManager", "Showing update dialog");
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        DialogBuilder.dismissDialog(updateDialog);
        ResourceLookup resourceLookup = ResourceLookup.of();
        DialogBuilder dialogBuilder = new DialogBuilder(activity);
        dialogBuilder.setDialogTitle(resourceLookup.getString("in_app_update_title"));
        dialogBuilder.setMessage(resourceLookup.getString("in_app_update_message"));
        dialogBuilder.setOkButton(android.R.string.ok);
        dialogBuilder.setNoButton(android.R.string.no);
        // Only OK is handled here; the No button is left to DialogAdapter's own behaviour.
        updateDialog = dialogBuilder.create(new DialogAdapter() {
            @Override
            public void onOK(List<String> inputs) {
                Logger.log("InAppUpdatesManager", "Calling complete update");
                // Installs the update that has already been downloaded.
                appUpdateManager.completeUpdate();
            }
        });
        DialogBuilder.showDialog(updateDialog);
    }

    /**
     * Checks if there is an app update. Then if the update is still valid
     * starts the update.
     *
     * @param activity The activity launched update.
     * @param requestCode The request code.
     */
    public static void checkAndShowUpdate(final Activity activity, final int requestCode) {
        Logger.log("InAppUpdatesManager", "Validate and show update dialog");
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);

        // The listeners below run later, after this method has returned.
        Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
        task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                handleUpdateInfo(appUpdateInfo);
            }

            public void handleUpdateInfo(AppUpdateInfo appUpdateInfo) {
                Logger.log("InAppUpdatesManager", "onSuccess " + appUpdateInfo);
                try {
                    // This check runs before the throttle, so a finished download is always
                    // offered for install.
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        Logger.log("InAppUpdatesManager", "Package already downloaded");
                        showUpdateDialog(activity);
                    } else if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {
                        int suggestedVersionCode = appUpdateInfo.availableVersionCode();
                        // The key holds the version code, so a newer offered version starts with
                        // no stored time and is asked about at once.
                        long lastTimeAsked = SettingsManager.getInstance().getLong("last.inApp.asked." + suggestedVersionCode, 0);
                        int hoursFrequency = 6;
                        long lastAskedHours;
                        if (lastTimeAsked == 0L) {
                            // Never asked counts as exactly 6 hours, which passes the check below
                            // and, being under 24, gives a flexible update.
                            lastAskedHours = hoursFrequency;
                        } else {
                            // Whole hours, cut down, so 5 h 59 min ago gives 5 and is skipped.
                            lastAskedHours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - lastTimeAsked);
                        }
                        if (lastAskedHours < hoursFrequency) {
                            Logger.log("InAppUpdatesManager", "Skipping asking for update... last asked time: " + lastAskedHours);
                            return;
                        }
                        // Stored before the flow starts, so an attempt that fails in the catch
                        // below still counts as asked.
                        SettingsManager.getInstance().putLong("last.inApp.asked." + suggestedVersionCode, System.currentTimeMillis());

                        // Asked within the last day: flexible update, otherwise immediate.
                        boolean canBeFlexible = lastAskedHours < 24;
                        Logger.log("InAppUpdatesManager", "Starting update; flexible? " + canBeFlexible + " last asked time: " + lastAskedHours);
                        // Worked cases: first ask gives 6 and flexible; last asked 10 hours ago
                        // gives flexible; last asked 30 hours ago gives immediate.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, canBeFlexible ? AppUpdateType.FLEXIBLE : AppUpdateType.IMMEDIATE, activity, requestCode);
                    }
                } catch (Exception e) {
                    // Any exception here is only logged, without the exception itself, and the
                    // check is not retried.
                    Logger.log("InAppUpdatesManager", "Cannot start update for app");
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed info query is only logged; no prompt or flow follows.
                Logger.error("InAppUpdatesManager", "Error updating app", e);
            }
        });
        task.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                // Runs after either success or failure.
                Logger.log("InAppUpdatesManager", "onComplete");
            }
        });
    }

    /**
     * Listens for install state updates and asks to complete the update once
     * it has been downloaded.
     *
     * @param activity The activity checking in-app updates.
     */
    public static void performInstall(final Activity activity) {
        Logger.log("InAppUpdatesManager", "Performing Install");
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.registerListener(new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                handleStatus(state);
            }

            public void handleStatus(InstallState state) {
                Logger.log("InAppUpdatesManager", "onStatusUpdate");
                // Other install states are ignored; only a finished download brings up the prompt.
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateDialog(activity);
                }
            }
        });
    }
}
