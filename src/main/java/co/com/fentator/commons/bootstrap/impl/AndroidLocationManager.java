package co.com.fentator.commons.bootstrap.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import co.com.fentator.commons.util.LocationService;
import co.com.fentator.commons.util.LocationService.Coordinates;
import co.com.fentator.commons.util.LocationService.Listener;
import co.com.fentator.commons.util.LocationService.LocationResult;
import co.com.fentator.commons.util.LocationService.Place;
import co.com.fentator.commons.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Default android implementation of the location manager.
 *
 */
public class AndroidLocationManager implements LocationService.Manager {

    /**
     * Shared by all instances. One thread runs the getCurrentLocation lookups in turn, so a lookup
     * that outlives its timeout delays later ones.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    private Geocoder geocoder = null;
    private LocationManager locationManager = null;
    private Listener listener = null;

    /**
     * Receives the updates requested in restartUpdates. Reverse geocoding runs synchronously
     * inside this callback.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location == null) {
                return;
            }

            if (listener == null) {
                return;
            }

            // Found new location. reverse geocode it
            Place place = reverseGeocode(location.getLatitude(), location.getLongitude());
            // A failed reverse geocode still calls both listener methods, with null country and
            // city.
            listener.onCountryChanged(place != null ? place.getCountryName() : null);
            listener.onCityChanged(place != null ? place.getCity() : null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.warn("AndroidLocationManager", provider + " provider status changed. Status: " + status + " extras: " + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.warn("AndroidLocationManager", provider + " provider enabled.");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.warn("AndroidLocationManager", provider + " provider disabled.");

            if (listener == null) {
                return;
            }

            // A disabled provider clears both values, the same as a failed geocode.
            listener.onCountryChanged(null);
            listener.onCityChanged(null);
        }
    };

    /**
     * Constructor of the location manager.
     * 
     * @param context The current context
     * @param autorestart Initializes location listener
     * @param gps Should use gps for updates
     */
    public AndroidLocationManager(final Context context, boolean autorestart, boolean gps) {
        // The default locale is taken once, at construction, so place names follow that locale.
        geocoder = new Geocoder(context, Locale.getDefault());
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates start only when autorestart is set and the location service exists; otherwise
        // locationListener receives nothing until restartUpdates.
        if (locationManager != null && autorestart) {
            restartUpdates(gps);
        }
    }

    /**
     * Restarts location updates, requesting them again from the chosen
     * provider.
     * 
     * @param gps Should use gps for updates
     */
    @SuppressLint("MissingPermission")
    public void restartUpdates(boolean gps) {
        // Removing first keeps the listener registered with one provider only. Requires a non-null
        // locationManager.
        locationManager.removeUpdates(locationListener);
        if (gps) {
            // GPS: no more often than every minute (60000 ms) and only after 50 m of movement.
            // Network: every 5 minutes (300000 ms) and 100 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TimeUnit.MINUTES.toMillis(1), 50, locationListener);
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TimeUnit.MINUTES.toMillis(5), 100, locationListener);
        }
    }

    /**
     * Get the last known device location from the best provider. This call
     * may block for up to 2 seconds, so use it on background threads and not
     * ui.
     * 
     * @return the current location of the device
     */
    public Coordinates getCurrentLocation() {
        Callable<Location> callable = new Callable<Location>() {
            @Override
            @SuppressLint("MissingPermission")
            public Location call() {
                Criteria crit = new Criteria();
                // Empty criteria with enabledOnly false can pick a disabled provider; its last
                // known fix may be old or null.
                String best = locationManager.getBestProvider(crit, false);
                return locationManager.getLastKnownLocation(best);
            }
        };

        Future<Location> future = executor.submit(callable);

        Location location = null;
        try {
            // If does not finish in 2 seconds, then just give it up.
            location = future.get(2, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // Timeout, interruption or a failure inside the lookup all give null. The task is not
            // cancelled and keeps the executor busy until it ends.
            return null;
        }

        if (location == null) {
            return null;
        }

        Coordinates currentLocation = new Coordinates();
        currentLocation.setLatitude(location.getLatitude());
        currentLocation.setLongitude(location.getLongitude());

        return currentLocation;
    }

    /**
     * Internal utility that given an android Address will return a location
     * result.
     *
     * @param address The android location address
     * @return The location result
     */
    private LocationResult toLocationResult(Address address) {
        // City falls back from locality to sub-admin area, feature name, then admin area, which
        // may itself be null.
        String city = null;
        if (address.getLocality() != null) {
            city = address.getLocality();
        } else if (address.getSubAdminArea() != null) {
            city = address.getSubAdminArea();
        } else if (address.getFeatureName() != null) {
            city = address.getFeatureName();
        } else {
            city = address.getAdminArea();
        }

        Place place = new Place();
        place.setCity(city);
        place.setCountryName(address.getCountryName());

        Coordinates location = new Coordinates();
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());

        LocationResult result = new LocationResult();
        result.setPlace(place);
        result.setCoordinates(location);
        return result;
    }

    /**
     * Finds specified location matching addres string.
     * 
     * @param address The address string to match
     * @param results Maximum number of results
     * @return List of stuff found
     */
    public List<LocationResult> searchLocations(final String address, final int results)
        throws IOException {
        // results is the maximum number of matches. Geocoder IOExceptions reach the caller.
        List<Address> addressList = geocoder.getFromLocationName(address, results);
        List<LocationResult> locationList = new ArrayList<>();
        // The geocoder gives null when it has no backend or no match.
        if (addressList == null) {
            return locationList;
        }
        for (Address addr : addressList) {
            locationList.add(toLocationResult(addr));
        }
        return locationList;
    }

    /**
     * Finds specified location matching addres string.
     *
     * @param address The address string to match
     * @return Gets the first result of searching location
     */
    public LocationResult findLocation(final String address) throws IOException {
        List<LocationResult> locationList = searchLocations(address, 1);
        // No match gives null instead of throwing.
        if (locationList.size() == 0) {
            return null;
        }

        return locationList.get(0);
    }

    /**
     * Reverse geocode coordinates to get address information. (Country and
     * administrative area). The location will be null or invalid if such
     * attempt is unsuccessful.
     * 
     * @param latitude The current latitude
     * @param longitude The current longitude
     * @return The devices current location
     */
    public Place reverseGeocode(final double latitude, final double longitude) {
        List<Address> addresses = null;
        try {
            // Any geocoder failure gives null, the same as no match, so callers cannot tell them
            // apart.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (final Exception e) {
            return null;
        }

        if (addresses == null || addresses.size() == 0) {
            return null;
        }

        Address address = addresses.get(0);

        String city = null;
        // Same city fallback order as toLocationResult.
        if (address.getLocality() != null) {
            city = address.getLocality();
        } else if (address.getSubAdminArea() != null) {
            city = address.getSubAdminArea();
        } else if (address.getFeatureName() != null) {
            city = address.getFeatureName();
        } else {
            city = address.getAdminArea();
        }

        Place place = new Place();
        place.setCity(city);
        place.setCountryName(address.getCountryName());
        return place;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
