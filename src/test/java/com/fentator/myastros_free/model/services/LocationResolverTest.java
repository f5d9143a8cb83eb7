package com.fentator.myastros_free.model.services;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import co.com.fentator.commons.bootstrap.impl.AndroidLocationManager;
import co.com.fentator.commons.util.LocationService;

import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.view.BirthInfoLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationResolverTest implements BirthInfoLayout.CityListener {

    private final CountDownLatch done = new CountDownLatch(1);
    private CityInfo city;
    private String error;

    public static void placeDevice(double lat, double lon, String name) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
        AndroidLocationManager manager = new AndroidLocationManager(app, false, false);
        Address address = new Address(Locale.US);
        address.setLocality(name);
        address.setCountryName("Spain");
        address.setLatitude(lat);
        address.setLongitude(lon);
        Geocoder geocoder = ReflectionHelpers.getField(manager, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        LocationService.setInstance(manager);
    }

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
        placeDevice(40.4168, -3.7038, "Madrid");
        LocationResolver.resolveCity(null, utc(2024, Calendar.JULY), this);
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
        assertEquals(madrid, city);
        assertEquals(1f, city.getGmt(), 0f);
    }

    @Test
    public void noLocationServiceGivesAnEmptyCityAndAnError() throws Exception {
        LocationService.setInstance(null);
        LocationResolver.resolveCity(null, utc(2024, Calendar.JULY), this);
        done.await(60, TimeUnit.SECONDS);
        assertNull(city.getName());
        assertEquals("error_location_unavailable", error);
    }
}
