/*
 * Runs the app once as a user would, chiefly as a manual check. It fakes the device's permissions,
 * location fix and geocoder answer, then starts ChartActivity and waits until the birth-info panel
 * names the city. After one more frame it renders the window to a PNG and prints what the panels
 * show. Its only assertion is that the city appears in the panel text, so the outputs are written
 * even when that check fails.
 */
package com.fentator.myastros_free;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;
import co.com.fentator.commons.bootstrap.impl.AndroidLocationManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: ChartActivity on a device whose location and storage are granted,
 * that knows where it is (-Dlat, -Dlon, -Dcity), saves a screenshot under target/ and prints the
 * title and the two birth-info panels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi", shadows = AndroidLocationManagerTest.GeocoderAnswers.class)
public class StartApp {

    @Test
    public void startsOnTheCurrentSky() throws Exception {
        // When no property is given, the defaults reproduce the Bogota fix that the other tests
        // use.
        double lat = Double.parseDouble(System.getProperty("lat", "4.711"));
        double lon = Double.parseDouble(System.getProperty("lon", "-74.0721"));
        String city = System.getProperty("city", "Bogota");

        Application app = RuntimeEnvironment.getApplication();
        // Coarse location and storage reading are granted as well as fine location and storage
        // writing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : locationManager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Stamps each fix with the current time rather than leaving it at zero.
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setLastKnownLocation(provider, location);
        }
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        address.setLatitude(lat);
        address.setLongitude(lon);
        // The geocoder shadow answers with an address that carries only the city name and the
        // coordinates.
        AndroidLocationManagerTest.GeocoderAnswers.answers = Collections.singletonList(address);
        AndroidLocationManagerTest.GeocoderAnswers.error = null;
        // The process starts again with the permissions granted.
        new DefaultStartupInitializer(app).initialize();

        ActivityController<ChartActivity> controller = Robolectric.buildActivity(ChartActivity.class).setup();
        ChartActivity activity = controller.get();
        View panel = activity.findViewById(R.id.birth_info);
        // Polls for up to 600 rounds of 50 ms, about 30 seconds; a timeout is not raised here,
        // because the final assertion reports it after the outputs are written.
        for (int i = 0; i < 600 && !texts(panel).contains(city); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: layout and draw
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the native graphics mode is what lets
        // draw() produce real pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // A relative path, resolved against the working directory of the test run.
        File png = new File("target/screenshot.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Birth info: " + texts(panel));
        System.out.println("Compare info: " + texts(activity.findViewById(R.id.compare_info)));
        System.out.println("Screenshot: " + png.getAbsolutePath());
        assertTrue(texts(panel).contains(city));
    }

    /**
     * Collects the text of every visible TextView under a view, depth first, each followed by " |
     * "; a hidden view drops its whole subtree. A visible group holding a visible "Bogota" label
     * and a hidden label yields "Bogota | ".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // EditText and Button are TextViews too, so their text is collected as well.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
