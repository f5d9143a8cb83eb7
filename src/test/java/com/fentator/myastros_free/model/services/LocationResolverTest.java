/*
 * Drives LocationResolver.resolveCity with a device location fix, with a named hint and with no
 * location service, and gets the result through the CityListener callback. onCityPicked stores the
 * city and the error, then releases a one-shot latch. Each test waits up to 60 seconds on that
 * latch for the callback. The UTC date passed in selects the offset, so a July date gives Madrid
 * +2 and a January date gives +1. Geocoder answers come from static fields on the GeocoderAnswers
 * shadow, set before the call.
 */
package com.fentator.myastros_free.model.services;

import android.app.Application;
import android.location.*;

import co.com.fentator.commons.bootstrap.impl.AndroidLocationManager;
import co.com.fentator.commons.bootstrap.impl.AndroidLocationManagerTest.GeocoderAnswers;
import co.com.fentator.commons.util.LocationService;

import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.view.BirthInfoLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class LocationResolverTest implements BirthInfoLayout.CityListener {

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh latch that expects
     * exactly one callback.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private CityInfo city;
    private String error;

    /**
     * Mid-month noon UTC; month is a zero-based Calendar constant here, unlike the one-based
     * months in the chart tests.
     */
    public static Calendar utc(int year, int month) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, 15, 12, 0);
        return c;
    }

    @Override
    public void onCityPicked(CityInfo c, String e) {
        city = c;
        error = e;
        done.countDown();
    }

    @Test
    public void deviceLocationGivesItsCityWithSummerTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Every provider gets the same fix, so the result does not depend on which provider the
        // manager asks.
        for (String provider : lm.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(40.4168);
            location.setLongitude(-3.7038);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
        Address address = new Address(Locale.US);
        address.setLocality("Madrid");
        GeocoderAnswers.answers = Collections.singletonList(address);
        GeocoderAnswers.error = null;
        LocationService.setInstance(new AndroidLocationManager(app, false, false));

        LocationResolver.resolveCity(null, utc(2024, Calendar.JULY), this);
        // await returns false on timeout instead of throwing, so a missing callback shows up as a
        // failure on the null city.
        done.await(60, TimeUnit.SECONDS);
        assertEquals("Madrid", city.getName());
        assertEquals(2f, city.getGmt(), 0f);
        assertNull(error);
    }

    @Test
    public void namedHintIsKeptWithItsWinterOffset() throws Exception {
        CityInfo madrid = new CityInfo();
        madrid.setName("Madrid");
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        LocationResolver.resolveCity(madrid, utc(2024, Calendar.JANUARY), this);
        done.await(60, TimeUnit.SECONDS);
        // The result must equal the named hint, with its winter offset filled in.
        assertEquals(madrid, city);
        assertEquals(1f, city.getGmt(), 0f);
    }

    @Test
    public void noLocationServiceGivesAnEmptyCityAndAnError() throws Exception {
        // Even with no LocationService the callback must arrive, with a nameless city and the
        // error_location_unavailable key.
        LocationService.setInstance(null);
        LocationResolver.resolveCity(null, utc(2024, Calendar.JULY), this);
        done.await(60, TimeUnit.SECONDS);
        assertNull(city.getName());
        assertEquals("error_location_unavailable", error);
    }
}
