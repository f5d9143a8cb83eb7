/*
 * Keeps one process-wide location Manager in a static field and declares the value types it trades
 * in: coordinates, a place's city and country, and search results that pair the two. SetupTask
 * installs an AndroidLocationManager here through setInstance, so callers must check getInstance()
 * for null before that has run. The Listener receives country and city changes from whichever
 * manager is installed.
 */
package co.com.fentator.commons.util;

import java.io.IOException;
import java.util.List;

/**
 * Device location and geocoding. getInstance() is null until setInstance is called.
 */
public class LocationService {

    /**
     * A later setInstance call replaces the manager for every caller, and nothing here stops the
     * previous one.
     */
    private static Manager instance = null;

    public static Manager getInstance() {
        return instance;
    }

    public static void setInstance(Manager manager) {
        instance = manager;
    }

    public interface Manager {
        void setListener(Listener listener);

        void restartUpdates(boolean gps);

        Coordinates getCurrentLocation();

        List<LocationResult> searchLocations(String address, int results) throws IOException;

        LocationResult findLocation(String address) throws IOException;

        /**
         * Unlike the two address searches, reverseGeocode declares no checked exception.
         */
        Place reverseGeocode(double latitude, double longitude);
    }

    public interface Listener {
        void onCountryChanged(String country);

        void onCityChanged(String city);
    }

    /**
     * Both fields are 0.0 until their setters are called.
     */
    public static class Coordinates {
        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public static class Place {
        private String city;
        private String countryName;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }
    }

    /**
     * Place and coordinates both stay null until they are set.
     */
    public static class LocationResult {
        private Place place;
        private Coordinates coordinates;

        public Place getPlace() {
            return place;
        }

        public void setPlace(Place place) {
            this.place = place;
        }

        public Coordinates getCoordinates() {
            return coordinates;
        }

        public void setCoordinates(Coordinates coordinates) {
            this.coordinates = coordinates;
        }
    }
}
