/*
 * Exercises AndroidLocationManager's device location, reverse geocoding and name search against
 * stubbed Android services. Every provider gets a fixed last known location, and a Geocoder shadow
 * returns a shared static answer list or throws. The single test changes those static answers step
 * by step to cover a found place, a failing geocoder and an empty answer.
 */
package co.com.fentator.commons.bootstrap.impl;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import co.com.fentator.commons.util.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidLocationManagerTest.GeocoderAnswers.class)
public class AndroidLocationManagerTest {

    /** ShadowGeocoder does not answer the blocking search by name. */
    @Implements(Geocoder.class)
    public static class GeocoderAnswers {
        /**
         * Static and shared by both methods, so they are set before calling the manager. The test
         * leaves both null at its end.
         */
        public static List<Address> answers;
        public static String error;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            if (error != null) throw new IOException(error);
            return answers;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) throws IOException {
            // The name search returns the same answers and errors as the reverse lookup.
            return getFromLocation(0, 0, max);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void findsTheDeviceSearchesAPlaceAndReverseGeocodes() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each provider gets the same fix, so the result does not depend on which provider the
        // manager reads.
        for (String provider : lm.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(4.711);
            location.setLongitude(-74.0721);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
        LocationService.Manager manager = new AndroidLocationManager(app, false, false);
        Address address = new Address(Locale.US);
        address.setSubAdminArea("Bogota D.C.");
        address.setCountryName("Colombia");
        address.setLatitude(4.6);
        address.setLongitude(-74.1);
        GeocoderAnswers.answers = Collections.singletonList(address);

        LocationService.Coordinates here = manager.getCurrentLocation();
        assertEquals(4.711, here.getLatitude(), 1e-9);
        assertEquals(-74.0721, here.getLongitude(), 1e-9);

        LocationService.Place place = manager.reverseGeocode(4.711, -74.0721);
        // getCity comes back as the sub-admin area, the only locality field set on the address.
        assertEquals("Bogota D.C.", place.getCity());
        assertEquals("Colombia", place.getCountryName());

        LocationService.LocationResult found = manager.findLocation("Bogota");
        assertEquals("Bogota D.C.", found.getPlace().getCity());
        // The found coordinates are the address's (-74.1), not the device's (-74.0721).
        assertEquals(-74.1, found.getCoordinates().getLongitude(), 1e-9);

        GeocoderAnswers.error = "no network";
        // An IOException from the geocoder gives null instead of propagating.
        assertNull(manager.reverseGeocode(4.711, -74.0721));
        GeocoderAnswers.error = null;
        GeocoderAnswers.answers = null;
        // A null answer list gives null from both the reverse lookup and the name search.
        assertNull(manager.reverseGeocode(4.711, -74.0721));
        assertNull(manager.findLocation("Nowhere"));
    }
}
