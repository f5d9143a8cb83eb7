/*
 * Drives the main chart screen under Robolectric through its user flows: starting on the current
 * sky, permission requests, the navigation drawer, creating and choosing persons, swapping in
 * synastry, deletion, the person limit, menus and PDF export. Each test first seeds shared static
 * state: granted permissions, a geocoder shadow holding one Bogota address, the chart store and
 * the billing singleton. It then builds the activity with start() and pumps the main looper with
 * idle() or waitFor() until asynchronous results land. tearDown puts the original billing
 * singleton back because one test replaces it.
 */
package com.fentator.myastros_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.com.fentator.commons.billing.BillingManager;
import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;
import co.com.fentator.commons.bootstrap.impl.AndroidLocationManagerTest;

import com.fentator.myastros_free.data.local.LocalData;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec.ChartType;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.services.ChartStore;
import com.fentator.myastros_free.view.BirthInfoLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp", shadows = AndroidLocationManagerTest.GeocoderAnswers.class)
public class ChartActivityTest {

    /**
     * The Robolectric application; every permission, location and system-service change in the
     * helpers goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept alongside activity so a test can drive lifecycle steps, as the export test does with
     * pause and resume.
     */
    private ActivityController<ChartActivity> controller;
    private ChartActivity activity;

    @Before
    public void setUp() {
        // Both permissions are granted by default; the permissions test denies them again before
        // it starts the activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Address address = new Address(Locale.US);
        address.setLocality("Bogota");
        address.setCountryName("Colombia");
        address.setLatitude(4.711);
        address.setLongitude(-74.0721);
        // The registered geocoder shadow is given this single address and no error; the city
        // picker test expects exactly one search result from it.
        AndroidLocationManagerTest.GeocoderAnswers.answers = Collections.singletonList(address);
        AndroidLocationManagerTest.GeocoderAnswers.error = null;
        // Runs the startup initialization in every test, then reloads the chart store from local
        // data so each test starts from what is saved.
        new DefaultStartupInitializer(app).initialize();
        ChartStore.setData(LocalData.load());
    }

    /**
     * Captured when JUnit constructs the test instance, which is before setUp, so it holds the
     * singleton as it was before any test swapped it.
     */
    private final BillingManager store = BillingManager.getInstance();

    @After
    public void tearDown() throws Exception {
        // Restores the singleton through reflection so a replacement installed by one test does
        // not leak into the next.
        setBilling(store);
    }

    /**
     * Gives every location provider the same last known fix, so the activity finds these
     * coordinates whichever provider it reads.
     */
    private void deviceAt(double lat, double lon) {
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /**
     * Builds a person born at noon GMT in mid-June of the given year in Bogota at GMT-5, passes
     * the same city object for both city arguments, and saves the person to the chart store before
     * returning it.
     */
    private static BirthInfo person(String name, int year) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Clearing zeroes every field first, so no seconds or milliseconds from the current time
        // remain; the instant is exactly 12:00:00.000.
        date.clear();
        date.set(year, Calendar.JUNE, 15, 12, 0);
        CityInfo city = new CityInfo();
        city.setName("Bogota");
        city.setLatitude(4.711);
        city.setLongitude(-74.0721);
        city.setGmt(-5);
        BirthInfo info = new BirthInfo(name, date, city, city);
        ChartStore.save(info);
        return info;
    }

    /**
     * setup() takes the activity through create, start and resume; the idle afterwards lets
     * startup work posted to the main looper run.
     */
    private void start() {
        controller = Robolectric.buildActivity(ChartActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Each of the 20 rounds sleeps 25 ms, giving other threads time to post their results, then
     * runs everything queued on the main looper, about half a second in total.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Re-checks the condition between idle rounds, up to 100 rounds (about 50 seconds of
     * sleeping); the final assertTrue turns a timeout into a test failure.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Calls the drawer listener directly with the menu item instead of opening the drawer, then
     * idles so the chosen chart can load.
     */
    private void navigate(int id) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
    }

    private BirthInfoLayout panel(int id) {
        return (BirthInfoLayout) activity.findViewById(id);
    }

    /**
     * Returns null when the panel is hidden or has no person, so one check covers both whether a
     * panel shows and whom it shows.
     */
    private String panelName(int id) {
        BirthInfo info = panel(id).getBirthInfo();
        return panel(id).getVisibility() == View.VISIBLE && info != null ? info.getName() : null;
    }

    /**
     * The most recently shown dialog, which may be a framework or a support AlertDialog.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Uses the framework button lookup when it applies and otherwise casts to the support
     * AlertDialog; which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    private static void click(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /**
     * Writes the private static instance field of BillingManager, so getInstance() returns the
     * given manager from then on.
     */
    private static void setBilling(BillingManager manager) throws Exception {
        Field field = BillingManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, manager);
    }

    @Test
    public void startsOnTheCurrentSkyAndSwitchesChartEnergiesAndText() throws Exception {
        // The location matches the geocoder answer, so the current-sky panel should resolve to
        // Bogota.
        deviceAt(4.711, -74.0721);
        start();
        // The panel is filled in asynchronously once the location is resolved.
        waitFor(() -> panel(R.id.birth_info).getBirthInfo() != null);
        assertEquals("Bogota", panel(R.id.birth_info).getBirthInfo().getCity().getName());
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
        View chart = activity.findViewById(R.id.chart_fragment);
        View report = activity.findViewById(R.id.report_fragment);
        assertEquals(View.VISIBLE, chart.getVisibility());

        // The energies chooser keeps the chart view visible and stores view type 1.
        activity.findViewById(R.id.type_chooser_energies).performClick();
        idle();
        assertEquals(1, ChartStore.getSettings().getViewType());
        assertEquals(View.VISIBLE, chart.getVisibility());

        // The text chooser replaces the chart with the report list, which is expected to hold more
        // than ten rows.
        activity.findViewById(R.id.type_chooser_text).performClick();
        idle();
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.VISIBLE, report.getVisibility());
        assertTrue(((ListView) report).getAdapter().getCount() > 10);
    }

    @Test
    public void asksForLocationAndStorageThenLoadsTheSavedDataAndLogsToTheFile() throws Exception {
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Overrides the grants from setUp so that startup must request both permissions.
        shadowOf(app).denyPermissions(asked);
        // The person is saved to local data, the store is reloaded from it, and the person is then
        // removed from the store; both panels are expected to stay hidden while permissions are
        // denied.
        LocalData.load().savePerson(person("Ana Maria", 1990));
        ChartStore.setData(LocalData.load());
        ChartStore.delete("Ana Maria");
        start();
        // Advances the looper clock 300 ms so that delayed startup tasks run too.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(View.GONE, activity.findViewById(R.id.birth_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.compare_info).getVisibility());
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(java.util.Arrays.asList(asked)));
        // Saves the person again so it is on disk when the grant leads to a reload.
        LocalData.load().savePerson(person("Ana Maria", 1990));

        shadowOf(app).grantPermissions(asked);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one per requested permission; the request
        // code is 0.
        activity.onRequestPermissionsResult(0, asked, new int[] {0, 0});
        idle();
        // The store should hold exactly one name afterwards, even though the person was saved more
        // than once.
        assertEquals(Collections.singletonList("Ana Maria"), ChartStore.getNames());
        File log = new File(co.com.fentator.commons.util.StorageUtils.getBaseDirectory(), "logs/log4j.txt");
        // Logging is expected to reach this file under the base storage directory once storage is
        // granted.
        waitFor(() -> log.length() > 0);
    }

    @Test
    public void anErrorShowsInTheBanner() throws Exception {
        // Unlike the other current-sky test, no last known location is set here; the test expects
        // the error banner to appear with a message starting "Error: ".
        start();
        View banner = activity.findViewById(R.id.error_component);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        TextView message = (TextView) activity.findViewById(R.id.error_message);
        assertTrue(message.getText().toString().startsWith("Error: "));
    }

    @Test
    public void theDrawerLoadsEachChartTypeOfThePerson() throws Exception {
        final BirthInfo ana = person("Ana Maria", 1990);
        // Makes the person current so that each drawer item loads a chart for them.
        ChartStore.setCurrent(ana);
        deviceAt(4.711, -74.0721);
        start();
        // items and types are parallel arrays: the drawer item at index i must load the chart type
        // at index i.
        int[] items = {R.id.load_natal, R.id.load_transits, R.id.information_horoscope, R.id.load_saturn,
                R.id.load_solar_return, R.id.load_natal_solar_return, R.id.load_moon_return,
                R.id.load_secondary_progression, R.id.information_retrogrades, R.id.numerology,
                R.id.load_current_sky};
        ChartType[] types = {ChartType.NATAL, ChartType.TRANSITS, ChartType.HOROSCOPE, ChartType.SATURN,
                ChartType.SOLAR_RETURN, ChartType.NATAL_SOLAR_RETURN, ChartType.MOON_RETURN,
                ChartType.SECONDARY_PROGRESSIONS, ChartType.PHASES, ChartType.NUMEROLOGY, ChartType.CURRENT_SKY};
        // The test checks the orb bar's parent, since that container is what gets shown or hidden.
        View orb = (View) activity.findViewById(R.id.orbeBar).getParent();
        for (int i = 0; i < items.length; i++) {
            final ChartType type = types[i];
            navigate(items[i]);
            if (type == ChartType.NATAL) { // the person is chosen again
                ((android.support.v7.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
            }
            // Chart types with the alternate layout, plus the moon return, are expected to show
            // the second panel; every other type hides it.
            final boolean twoMoments = type.altLayout || type == ChartType.MOON_RETURN;
            // Waiting on the compare panel also waits for the chosen chart to finish loading.
            waitFor(() -> twoMoments == (panelName(R.id.compare_info) != null));
            assertEquals(type.ordinal(), ChartStore.getSettings().getChartType());
            // The current sky keeps the app name as the title; every other type shows its chart
            // name.
            assertEquals(type == ChartType.CURRENT_SKY ? app.getString(R.string.app_name)
                    : AppInfo.getChartName(type), activity.getTitle().toString());
            // Phases, numerology and horoscope have no orb, so the orb container is hidden for
            // them.
            boolean noOrb = type == ChartType.PHASES || type == ChartType.NUMEROLOGY || type == ChartType.HOROSCOPE;
            assertEquals(noOrb ? View.GONE : View.VISIBLE, orb.getVisibility());
            // The person is born in mid-June, so the latest solar return should be a June moment
            // that has already passed.
            if (type == ChartType.SOLAR_RETURN) {
                Calendar solarReturn = panel(R.id.compare_info).getBirthInfo().getGMTDate();
                assertTrue(solarReturn.getTimeInMillis() < System.currentTimeMillis());
                assertEquals(Calendar.JUNE, solarReturn.get(Calendar.MONTH));
            }
        }
    }

    /**
     * Orbs are kept per chart type: moving the bar while the natal chart shows changes only the
     * natal orb, and the transits orb stays at 6.
     */
    @Test
    public void theOrbSliderKeepsTheOrbOfTheChartType() {
        ChartStore.setCurrent(person("Ana Maria", 1990));
        ChartStore.getSettings().setChartType(ChartType.NATAL.ordinal());
        start();
        ((SeekBar) activity.findViewById(R.id.orbeBar)).setProgress(2);
        assertEquals(2, ChartStore.getSettings().getOrb(ChartType.NATAL));
        assertEquals(6, ChartStore.getSettings().getOrb(ChartType.TRANSITS));
    }

    @Test
    public void createsAPersonStepByStepAndShowsTheNatalChart() throws Exception {
        deviceAt(4.711, -74.0721);
        start();
        navigate(R.id.load_natal);
        // Here the natal item opens the name dialog for a new person.
        Dialog nameDialog = dialog();
        EditText name = (EditText) nameDialog.findViewById(R.id.new_person_person_name);
        click(nameDialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue("an empty name is refused", nameDialog.isShowing());
        name.setText("Ana Maria");
        click(nameDialog, DialogInterface.BUTTON_POSITIVE);

        Dialog previous = dialog();
        click(previous, DialogInterface.BUTTON_POSITIVE); // the birth date: now
        for (int step = 0; step < 2; step++) { // the birth city, then the residence
            // A final copy is needed because the lambda cannot capture previous, which is
            // reassigned at each step.
            final Dialog done = previous;
            // Waits until a new dialog, different from the one just used, is showing.
            waitFor(() -> dialog() != done && dialog().isShowing());
            Dialog cities = dialog();
            ((EditText) cities.findViewById(R.id.city_picker_text)).setText("Bogota");
            cities.findViewById(R.id.city_picker_search).performClick();
            final ListView results = (ListView) cities.findViewById(R.id.city_picker_results);
            // The geocoder shadow holds one address, so one row is expected.
            waitFor(() -> results.getAdapter().getCount() == 1);
            results.performItemClick(null, 0, 0);
            previous = cities;
        }
        // After the second city is picked, the person is saved and shown in the main panel.
        waitFor(() -> "Ana Maria".equals(panelName(R.id.birth_info)));
        assertEquals(Collections.singletonList("Ana Maria"), ChartStore.getNames());
        // The saved city's GMT offset is expected to be -5.
        assertEquals(-5f, ChartStore.getBirthInfo().getCity().getGmt(), 0f);
        assertEquals(ChartType.NATAL.ordinal(), ChartStore.getSettings().getChartType());
    }

    @Test
    public void choosesAmongSavedPersonsAndSwapsThemInSynastry() throws Exception {
        // Two persons are saved in this order; the test expects row 1 of the list to be the second
        // one.
        person("Ana Maria", 1990);
        person("Ben", 1985);
        start();
        navigate(R.id.load_natal);
        ListView names = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        names.performItemClick(null, 1, 1);
        waitFor(() -> "Ben".equals(panelName(R.id.birth_info)));

        navigate(R.id.load_sinastry);
        ListView others = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        // The synastry list offers one entry, the other saved person, and leaves out the one
        // already shown.
        assertEquals(1, others.getAdapter().getCount());
        others.performItemClick(null, 0, 0);
        waitFor(() -> "Ana Maria".equals(panelName(R.id.compare_info)));
        assertEquals("Ben", panelName(R.id.birth_info));

        // In synastry the action button swaps the two panels.
        activity.findViewById(R.id.chart_action_button).performClick();
        idle();
        assertEquals("Ana Maria", panelName(R.id.birth_info));
        assertEquals("Ben", panelName(R.id.compare_info));
    }

    @Test
    public void editingTheDateInThePanelRedrawsAndSavesThePerson() {
        BirthInfo ana = person("Ana Maria", 1990);
        ChartStore.setCurrent(ana);
        ChartStore.getSettings().setChartType(ChartType.NATAL.ordinal());
        start();
        long before = panel(R.id.birth_info).getBirthInfo().getGMTDate().getTimeInMillis();
        // The plus button moves the date forward one day: 24 × 3600 × 1000 = 86,400,000 ms.
        panel(R.id.birth_info).findViewById(R.id.date_picker_plus).performClick();
        idle();
        // Reading from the store checks that the change was saved; the next assertion checks that
        // the panel shows the same instant.
        long after = ChartStore.getBirthInfo().getGMTDate().getTimeInMillis();
        assertEquals(24 * 3600 * 1000L, after - before);
        assertEquals(after, panel(R.id.birth_info).getBirthInfo().getGMTDate().getTimeInMillis());
    }

    @Test
    public void deletesThePerson() throws Exception {
        ChartStore.setCurrent(person("Ana Maria", 1990));
        ChartStore.getSettings().setChartType(ChartType.NATAL.ordinal());
        deviceAt(4.711, -74.0721);
        start();
        // In the natal chart the action button asks for confirmation of the deletion.
        activity.findViewById(R.id.chart_action_button).performClick();
        idle();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ChartStore.getNames().isEmpty());
        // With no person left, the activity falls back to the current sky.
        waitFor(() -> ChartStore.getSettings().getChartType() == ChartType.CURRENT_SKY.ordinal());
    }

    @Test
    public void thePersonLimitOffersThePurchaseWhichAnswersUnpaid() {
        // Three saved persons reach the limit of 3 that the limit dialog's text mentions.
        person("A", 1980);
        person("B", 1981);
        person("C", 1982);
        start();
        navigate(R.id.load_natal);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL); // "New person"
        Dialog limit = dialog();
        assertTrue(((TextView) limit.findViewById(android.R.id.message)).getText().toString().contains("3"));
        click(limit, DialogInterface.BUTTON_NEGATIVE); // buy one more person
        // The test expects an unpaid answer: the limit stays at 3 and the limit dialog remains the
        // latest dialog.
        assertEquals(3, ChartStore.getSettings().getPersonLimit());
        assertSame(limit, dialog());
    }

    @Test
    public void menusOpenSettingsAndTheStore() {
        start();
        // The settings menu item is expected to start SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        navigate(R.id.buy_pro);
        // The buy item starts an intent whose data ends with the store's details query for the
        // paid package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store.getDataString().endsWith("details?id=com.fentator.myastros"));
    }

    @Test
    public void exportIsBoughtFirstAndThenWritesThePdf() throws Exception {
        ChartStore.setCurrent(person("Ana Maria", 1990));
        ChartStore.getSettings().setChartType(ChartType.NATAL.ordinal());
        start();
        // The expected file name is the person's name followed by the chart name, inside the
        // configured export folder.
        File pdf = new File(ChartStore.getSettings().getExportFolder(), "Ana Maria - Natal chart.pdf");
        // Before paying, the export must not write the file.
        shadowOf(activity).clickMenuItem(R.id.action_export);
        idle();
        assertFalse(pdf.exists());

        // The paid manager answers each purchase at once, so the export can proceed.
        setBilling(new PaidBilling());
        // The pause and resume come between the swap and the next export.
        controller.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        waitFor(() -> pdf.length() > 0);
        // After the progress dialog, a different dialog is expected to be showing.
        waitFor(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing());

        // The export folder now points at the PDF file itself rather than a folder, and the next
        // export is expected to show the error banner.
        ChartStore.getSettings().setExportFolder(pdf.getPath());
        shadowOf(activity).clickMenuItem(R.id.action_export);
        waitFor(() -> activity.findViewById(R.id.error_component).getVisibility() == View.VISIBLE);
    }

    /** A store that answers paid: test code only. */
    static class PaidBilling extends BillingManager {
        /**
         * Reports the product as consumed, synchronously, to each registered listener whose
         * product equals productId; listeners for other products get nothing.
         */
        @Override
        public void purchase(Activity activity, List<String> codes, String productId) {
            for (PurchaseCallback listener : listeners) {
                if (productId.equals(listener.getProduct())) {
                    listener.onProductConsumed(productId);
                }
            }
        }
    }
}
