package co.com.fentator.commons.app.setup;

import android.content.Context;

import co.com.fentator.commons.bootstrap.StartupInitializer;
import co.com.fentator.commons.bootstrap.impl.AndroidLocationManager;
import co.com.fentator.commons.util.LocationService;

/**
 * Installs the location service once the location permission is granted.
 */
public class SetupTask extends StartupInitializer {

    private Context context;
    private boolean autorestart;
    private boolean gps;

    /**
     * @param autorestart start location updates at once
     * @param gps use gps for the updates
     */
    public SetupTask(Context context, boolean autorestart, boolean gps) {
        this.context = context;
        this.autorestart = autorestart;
        this.gps = gps;
    }

    @Override
    public void initialize() {
        LocationService.setInstance(new AndroidLocationManager(context, autorestart, gps));
    }
}
