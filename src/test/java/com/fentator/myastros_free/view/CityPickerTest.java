package com.fentator.myastros_free.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Address;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderAnswers.class)
public class CityPickerTest {

    private CityInfo picked;

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchesAndPicksACityWithItsOffset() throws Exception {
        Address address = new Address(Locale.US);
        address.setLocality("Madrid");
        address.setCountryName("Spain");
        address.setLatitude(40.4168);
        address.setLongitude(-3.7038);
        GeocoderAnswers.answers = Collections.singletonList(address);
        GeocoderAnswers.error = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationService.setInstance(new AndroidLocationManager(activity, false, false));
        new CityPicker().show(activity, null, LocationResolverTest.utc(2024, Calendar.JULY), "Birth city",
                (city, error) -> picked = city);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.city_picker_search).performClick();
        TextView error = (TextView) dialog.findViewById(R.id.city_picker_error);
        assertEquals(activity.getString(R.string.error_city_search_empty), error.getText().toString());

        ((EditText) dialog.findViewById(R.id.city_picker_text)).setText("Madrid");
        dialog.findViewById(R.id.city_picker_search).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.city_picker_results);
        waitFor(() -> list.getCount() > 0);
        assertEquals("Madrid, Spain", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        waitFor(() -> picked != null);
        assertEquals("Madrid", picked.getName());
        assertEquals(2f, picked.getGmt(), 0f);
    }
}
