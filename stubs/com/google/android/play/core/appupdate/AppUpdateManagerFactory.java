// Stand-in for Play Core's AppUpdateManagerFactory (the app store's in-app update service): its manager answers that no update is available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

/**
 * Builds a manager whose update check always succeeds with no update available and an available
 * version code of 0, unlike Play Core, which asks the Play Store.
 */
public class AppUpdateManagerFactory {

    /**
     * The context argument is never used here, unlike Play Core.
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return new SuccessfulTask<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN, 0));
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
                // No update is ever available, so no flow starts.
                return false;
            }

            @Override
            public void registerListener(InstallStateUpdatedListener listener) {
                // Nothing is ever downloaded, so no state is ever reported.
            }

            @Override
            public Task<Void> completeUpdate() {
                return new SuccessfulTask<>(null);
            }
        };
    }

    /**
     * A task that has succeeded with its result; listeners are called on the main looper.
     */
    private static class SuccessfulTask<ResultT> extends Task<ResultT> {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ResultT result;

        SuccessfulTask(ResultT result) {
            this.result = result;
        }

        @Override
        public Task<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
            return this;
        }

        @Override
        public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
            return this;
        }

        @Override
        public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(SuccessfulTask.this);
                }
            });
            return this;
        }
    }
}
