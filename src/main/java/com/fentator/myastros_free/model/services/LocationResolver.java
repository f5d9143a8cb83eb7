package com.fentator.myastros_free.model.services;

import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.view.BirthInfoLayout;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import co.com.fentator.commons.util.LocationService;
import co.com.fentator.commons.util.Logger;

/**
 * Finds the city to use and the GMT offset of a place at a date, off the calling thread. The
 * listeners may be called on a background thread.
 */
public class LocationResolver {

	/** Error key given when the device location cannot be had. */
	public static final String ERROR_NO_LOCATION = "error_location_unavailable";

	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Time zone polygons of the whole world: slow to load and large, so loaded once, when first
	 * needed.
	 */
	private static TimeZoneEngine engine;

	/**
	 * Gives the hint when it has a name, else the device's location and its city name; either with
	 * its GMT offset at date. Without a location the city is empty and an error key is given.
	 */
	public static void resolveCity(final CityInfo hint, final Calendar date,
			final BirthInfoLayout.CityListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (hint != null && hint.getName() != null) {
					hint.setGmt(gmtOffset(hint.getLatitude(), hint.getLongitude(), date));
					listener.onCityPicked(hint, null);
					return;
				}
				LocationService.Manager manager = LocationService.getInstance();
				LocationService.Coordinates coordinates = manager == null ? null : manager.getCurrentLocation();
				if (coordinates == null) {
					Logger.warn("LocationResolver", "No device location");
					listener.onCityPicked(new CityInfo(), ERROR_NO_LOCATION);
					return;
				}
				CityInfo city = new CityInfo();
				city.setLatitude(coordinates.getLatitude());
				city.setLongitude(coordinates.getLongitude());
				LocationService.Place place = manager.reverseGeocode(coordinates.getLatitude(), coordinates.getLongitude());
				if (place != null) {
					city.setName(place.getCity());
				}
				city.setGmt(gmtOffset(city.getLatitude(), city.getLongitude(), date));
				listener.onCityPicked(city, null);
			}
		});
	}

	/**
	 * Gives the GMT offset in hours of the city's time zone at date.
	 */
	public static void resolveGmt(final CityInfo city, final Calendar date,
			final BirthInfoLayout.GmtListener listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				listener.onGmtChanged(gmtOffset(city.getLatitude(), city.getLongitude(), date), null);
			}
		});
	}

	/**
	 * The offset in hours of the time zone at latitude/longitude at the instant of date, summer
	 * time included. Where no zone is known, the nominal offset of the longitude.
	 */
	static float gmtOffset(double latitude, double longitude, Calendar date) {
		ZoneId zone = getEngine().query(latitude, longitude).orElse(null);
		if (zone == null) {
			return Math.round(longitude / 15);
		}
		int seconds = zone.getRules().getOffset(Instant.ofEpochMilli(date.getTimeInMillis())).getTotalSeconds();
		return seconds / 3600f;
	}

	private static synchronized TimeZoneEngine getEngine() {
		if (engine == null) {
			String timer = Logger.startTimer("LocationResolver", "Loading time zones");
			engine = TimeZoneEngine.initialize();
			Logger.stopTimer(timer);
		}
		return engine;
	}
}
