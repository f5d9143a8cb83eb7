/*
 * Builds and shows a city search dialog. The search button runs the name query on one shared
 * background thread and posts the results back to the main thread, where they fill a list and a
 * matching adapter. A tap on a row turns the result at that index into a CityInfo and closes the
 * dialog at once. The GMT offset for gmtDate is then resolved off the main thread, and the
 * listener gets the city with that offset on the main thread.
 */
package com.fentator.myastros_free.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentator.myastros_free.R;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.services.LocationResolver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import co.com.fentator.commons.util.LocationService;
import co.com.fentator.commons.util.Logger;

/**
 * A dialog to search a city by name through the location service and pick one of the results.
 * The picked city gets the GMT offset of its time zone at the given date.
 */
public class CityPicker {

	/**
	 * Upper bound passed to searchLocations for one query, so the list never asks for more than
	 * five places.
	 */
	private static final int MAX_RESULTS = 5;

	/**
	 * Shared by every picker, so searches run one at a time in the order they were started.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public CityPicker() {
	}

	public void show(final Context context, CityInfo current, final Calendar gmtDate, String title,
			final BirthInfoLayout.CityListener listener) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_city_picker, null);
		final EditText text = view.findViewById(R.id.city_picker_text);
		final TextView errorView = view.findViewById(R.id.city_picker_error);
		final ListView resultsView = view.findViewById(R.id.city_picker_results);
		// Kept index for index with the adapter's labels, so a tapped row position picks the
		// result at the same index in this list.
		final List<LocationService.LocationResult> results = new ArrayList<>();
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		resultsView.setAdapter(adapter);

		if (current != null && current.getName() != null) {
			text.setText(current.getName());
		}

		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.create();

		view.findViewById(R.id.city_picker_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = text.getText().toString().trim();
				// Both lists are cleared before every search, even an empty one, so old rows never
				// stay next to new ones or beside an error.
				results.clear();
				adapter.clear();
				if (name.isEmpty()) {
					showError(errorView, R.string.error_city_search_empty);
					return;
				}
				errorView.setVisibility(View.GONE);
				executor.execute(new Runnable() {
					@Override
					public void run() {
						List<LocationService.LocationResult> found = null;
						try {
							// A null service from getInstance throws here and is logged like any
							// failed search, leaving found null.
							found = LocationService.getInstance().searchLocations(name, MAX_RESULTS);
						} catch (Exception e) {
							Logger.error("CityPicker", "Search failed for " + name, e);
						}
						final List<LocationService.LocationResult> finalFound = found;
						// The adapter and views are only touched on the main thread, which is why
						// the post goes through the main-looper handler.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (finalFound == null || finalFound.isEmpty()) {
									showError(errorView, R.string.error_city_search_failed);
									return;
								}
								for (LocationService.LocationResult result : finalFound) {
									results.add(result);
									adapter.add(result.getPlace().getCity() + ", " + result.getPlace().getCountryName());
								}
							}
						});
					}
				});
			}
		});

		resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				LocationService.LocationResult result = results.get(position);
				final CityInfo city = new CityInfo();
				city.setName(result.getPlace().getCity());
				city.setLatitude(result.getCoordinates().getLatitude());
				city.setLongitude(result.getCoordinates().getLongitude());
				// The dialog is dismissed before the offset is known, and the listener is called
				// later, once resolveGmt answers.
				dialog.dismiss();
				LocationResolver.resolveGmt(city, gmtDate, new BirthInfoLayout.GmtListener() {
					@Override
					public void onGmtChanged(final float gmt, final String error) {
						// resolveGmt calls back on its executor thread, so storing the offset and
						// calling the listener are moved to the main thread.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								city.setGmt(gmt);
								listener.onCityPicked(city, error);
							}
						});
					}
				});
			}
		});

		dialog.show();
	}

	private static void showError(TextView errorView, int key) {
		errorView.setText(key);
		errorView.setVisibility(View.VISIBLE);
	}
}
