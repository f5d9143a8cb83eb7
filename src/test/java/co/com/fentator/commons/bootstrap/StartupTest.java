/*
 * Runs the default startup initializer with and without the storage and location permissions, and
 * checks which static services it installs. It then drives Logger by hand to see when it writes to
 * the log file instead of logcat. The After method clears the four static singletons so one test's
 * services never reach the next.
 */
package co.com.fentator.commons.bootstrap;

import android.Manifest;
import android.app.Application;

import co.com.fentator.commons.R;
import co.com.fentator.commons.bootstrap.impl.AndroidLocationManager;
import co.com.fentator.commons.bootstrap.impl.AndroidPlatformLogger;
import co.com.fentator.commons.bootstrap.impl.AndroidSettingsManager;
import co.com.fentator.commons.util.AndroidResourceLookup;
import co.com.fentator.commons.util.LocationService;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.ResourceLookup;
import co.com.fentator.commons.util.SettingsManager;
import co.com.fentator.commons.util.StorageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        Logger.setPlatformLogger(null);
        ResourceLookup.setInstance(null);
        SettingsManager.setInstance(null);
        LocationService.setInstance(null);
    }

    private static String logText() throws Exception {
        File file = new File(StorageUtils.getBaseDirectory(), "logs/log4j.txt");
        // A missing log file reads as empty, so the not-contains checks pass when nothing was
        // written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void startUpWithPermissionsInstallsEveryServiceAndLogsToTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        new DefaultStartupInitializer(app).initialize();

        assertEquals(app.getString(R.string.app_name), ResourceLookup.of().getAppName());
        assertTrue(LocationService.getInstance() instanceof AndroidLocationManager);
        // Written through the installed instance and read back through a new
        // AndroidSettingsManager, so the value must go to a shared store rather than stay in that
        // instance.
        SettingsManager.getInstance().putLong("last.inApp.asked.7", 42L);
        assertEquals(42L, new AndroidSettingsManager(app).getLong("last.inApp.asked.7", 0));
        Logger.log("StartupTest", "started with permissions");
        assertTrue(logText().contains("started with permissions"));
    }

    @Test
    public void startUpWithoutPermissionsLeavesLoggerAndLocationUnset() throws Exception {
        new DefaultStartupInitializer(app).initialize();

        assertNotNull(SettingsManager.getInstance());
        // Without the location permission, no location service is installed.
        assertNull(LocationService.getInstance());
        Logger.log("StartupTest", "started without permissions");
        assertFalse(logText().contains("started without permissions"));
        // The message kept out of the file still reaches logcat, as seen through ShadowLog.
        assertEquals("started without permissions", ShadowLog.getLogsForTag("StartupTest").get(0).msg);
    }

    @Test
    public void loggerUsesLogcatUntilThePlatformLoggerConfigures() throws Exception {
        ResourceLookup.setInstance(null); // the app's onCreate installed it
        AndroidPlatformLogger platform = new AndroidPlatformLogger();
        Logger.setPlatformLogger(platform);
        // Without a resource lookup, the platform logger stays unconfigured and the message goes
        // only to logcat.
        Logger.e("StartupTest", "before resources");
        assertFalse(platform.isConfigured());
        assertEquals("before resources", ShadowLog.getLogsForTag("StartupTest").get(0).msg);

        ResourceLookup.setInstance(new AndroidResourceLookup(app));
        // The first log call after the lookup is set configures the logger, so only the later
        // message ends up in the file.
        Logger.e("StartupTest", "after resources");
        assertTrue(platform.isConfigured());
        assertTrue(logText().contains("after resources"));
        assertFalse(logText().contains("before resources"));
    }
}
