/*
 * Installs the Android implementations of resources, settings, logging and location into the
 * static holders that common code reads. Resource lookup and settings are installed on every call.
 * Logging and location are installed only if their permission is granted when initialize runs, so
 * calling it again after a grant adds them.
 */
package co.com.fentator.commons.bootstrap;

import android.content.Context;

import co.com.fentator.commons.bootstrap.impl.AndroidLocationManager;
import co.com.fentator.commons.bootstrap.impl.AndroidPlatformLogger;
import co.com.fentator.commons.bootstrap.impl.AndroidSettingsManager;
import co.com.fentator.commons.util.AndroidResourceLookup;
import co.com.fentator.commons.util.LocationService;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;
import co.com.fentator.commons.util.SettingsManager;
import co.com.fentator.commons.permissions.PermissionManager;

/**
 * Initializes Android platform with default service implementations. Once
 * initialized, common code will refer to the correct implementation of things
 * like logging and settings.
 */
public class DefaultStartupInitializer extends StartupInitializer {

    /**
     * Kept so each service created in initialize is built on the same context.
     */
    private Context context = null;

    public DefaultStartupInitializer(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void initialize() {
        // Resource lookup goes first, since the platform logger's configure returns false until
        // ResourceLookup has an instance.
        ResourceLookup.setInstance(new AndroidResourceLookup(this.context));
        SettingsManager.setInstance(new AndroidSettingsManager(this.context));
        // The platform logger writes its log file under the storage base directory, so it is
        // installed only when storage permission is granted.
        if (PermissionManager.isGranted(this.context, PermissionManager.REQUEST_CODE_READ_STORAGE)) {
            Logger.setPlatformLogger(new AndroidPlatformLogger());
        }

        if (PermissionManager.isGranted(this.context, PermissionManager.REQUEST_CODE_COARSE_LOCATION)) {
            // With autorestart false no updates are requested yet, so the gps flag has no effect
            // until restartUpdates is called.
            LocationService.setInstance(new AndroidLocationManager(this.context, false, false));
        }
    }

}
