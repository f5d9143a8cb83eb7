/*
 * Opens the CityPicker dialog in a Robolectric activity and checks its error text for an empty
 * search and for a failed geocoder lookup. The failure is forced through the static
 * GeocoderAnswers.error field, which is shared state and is reset at the end. waitFor polls
 * because the search answers asynchronously and reaches the dialog through the main looper.
 */
package com.fentator.myastros_free.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.*;

import co.com.fentator.commons.bootstrap.impl.AndroidLocationManager;
import co.com.fentator.commons.bootstrap.impl.AndroidLocationManagerTest.GeocoderAnswers;
import co.com.fentator.commons.util.LocationService;

import com.fentator.myastros_free.R;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.services.LocationResolverTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class CityPickerTest {

    private CityInfo picked;

    /**
     * Polls up to 1200 times at 50 ms, about one minute, idling the main looper each turn so
     * posted UI updates run; on timeout it returns quietly and leaves the next assertion to fail.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anEmptyOrFailedSearchShowsAnErrorAndKeepsTheDialog() throws Exception {
        GeocoderAnswers.error = "no network";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationService.setInstance(new AndroidLocationManager(activity, false, false));
        // The listener only records the city, so it stays null unless a city is picked.
        new CityPicker().show(activity, null, LocationResolverTest.utc(2024, Calendar.JULY), "Birth city",
                (city, error) -> picked = city);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A search with empty text shows the empty-search error at once, with no waiting.
        dialog.findViewById(R.id.city_picker_search).performClick();
        TextView error = (TextView) dialog.findViewById(R.id.city_picker_error);
        assertEquals(activity.getString(R.string.error_city_search_empty), error.getText().toString());

        ((EditText) dialog.findViewById(R.id.city_picker_text)).setText("Madrid");
        dialog.findViewById(R.id.city_picker_search).performClick();
        String failed = activity.getString(R.string.error_city_search_failed);
        waitFor(() -> failed.equals(error.getText().toString()));
        assertEquals(failed, error.getText().toString());
        // A failed search must leave the dialog open with no city picked.
        assertTrue(dialog.isShowing());
        assertNull(picked);
        // The static error is cleared so later tests in the same JVM see a working geocoder.
        GeocoderAnswers.error = null;
    }
}
