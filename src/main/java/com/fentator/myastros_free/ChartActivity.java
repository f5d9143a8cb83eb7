/*
 * Drives the main chart screen. The chosen chart type and view mode live in ChartStore settings. A
 * drawer choice or lifecycle event goes through refreshChart to one loader per type. Each loader
 * gets the native BirthInfo, asking through a pick-or-create dialog chain when none is stored,
 * builds a compare BirthInfo where the type needs one, and passes both to showChart, which binds
 * the two BirthInfoLayouts and sends a ChartSpec to the chart fragment or the report fragment.
 * Edits in either layout come back through birthInfoChangeListener, which rebuilds the affected
 * side and shows the chart again. PDF export is gated by a stored per-file flag or an in-app
 * purchase, is written on one background thread and ends in a share dialog.
 */
package com.fentator.myastros_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import co.com.fentator.commons.adds.ActivityAdsLoader;
import co.com.fentator.commons.adds.Ads;
import co.com.fentator.commons.adds.AdsStatusListener;
import co.com.fentator.commons.adds.TimeManagedAds;
import co.com.fentator.commons.bootstrap.InAppUpdatesManager;
import co.com.fentator.commons.bootstrap.impl.AndroidPlatformLogger;
import co.com.fentator.commons.app.setup.SetupTask;
import co.com.fentator.commons.billing.BillingManager;
import co.com.fentator.commons.filters.MessageFilter;
import co.com.fentator.commons.messages.RemoteMessages;
import co.com.fentator.commons.permissions.PermissionManager;
import co.com.fentator.commons.polls.PollsManager;
import co.com.fentator.commons.utils.ActivityUtils;
import co.com.fentator.commons.utils.FileUtils;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.util.SettingsManager;
import co.com.fentator.commons.utils.PromoDialog;
import co.com.fentator.commons.util.ResourceLookup;
import co.com.fentator.commons.utils.TaskRunner;
import co.com.fentator.commons.utils.dialogs.DialogAdapter;
import co.com.fentator.commons.utils.dialogs.DialogBuilder;
import co.com.fentator.commons.utils.dialogs.DialogListener;
import co.com.fentator.commons.utils.dialogs.ShareDialog;

import com.fentator.myastros_free.data.local.LocalData;
import com.fentator.myastros_free.model.BirthInfo;
import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.CityInfo;
import com.fentator.myastros_free.model.services.AstroCalculator;
import com.fentator.myastros_free.model.services.ChartStore;
import com.fentator.myastros_free.model.services.Formats;
import com.fentator.myastros_free.model.services.LocationResolver;
import com.fentator.myastros_free.model.chart.PdfExporter;
import com.fentator.myastros_free.model.Planet;
import com.fentator.myastros_free.view.BirthInfoLayout;
import com.fentator.myastros_free.view.ChartView;
import com.fentator.myastros_free.view.DatePicker;
import com.fentator.myastros_free.view.LoadingOverlay;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ChartActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so every instance of this activity shares one worker thread; PDF writes queued by
     * runExport run one at a time in submission order, off the UI thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();
    private BirthInfoLayout birthInfoLayout;
    private BirthInfoLayout compareInfoLayout;
    /**
     * Set in onAttachFragment rather than looked up by id; showChart and the report helpers
     * dereference both fragments, so they must have attached before any chart is shown.
     */
    private ChartFragment chartFragment;
    private ReportFragment reportFragment;

    private Button chartTypeButton;
    private Button energiesTypeButton;
    private Button textTypeButton;
    private SeekBar orbeSeekBar;

    private MenuItem exportMenuItem;
    /**
     * Kept so showCreatePersonDialog can dismiss an earlier instance before building a new one.
     */
    private AlertDialog createPersonDialog;
    private ProgressDialog progressDialog;
    /**
     * Registered with BillingManager in onResume and removed in onPause, so purchase results only
     * arrive while the screen is in front.
     */
    private PurchaseListener purchaseListener;

    /**
     * Kept so showBirthChartDialog can dismiss a still-open person chooser before building its
     * replacement.
     */
    private android.support.v7.app.AlertDialog choosePersonDialog;
    /**
     * Reused while open; shareDialogListener sets it back to null on close, so the next export
     * builds a dialog for its own file name.
     */
    private AlertDialog shareDialog;

    private LoadingOverlay loadingOverlay;

    private TextView errorMessage;
    private View errorComponent;

    private ImageView actionButton;

    /**
     * Remembers a reward request made before the video finished loading; onVideoLoadSuccess
     * replays it once and clears it.
     */
    private boolean pendingVideoReward;
    private boolean videoRewardReady;
    /**
     * Created only in the free version, and each use below is behind the same AppInfo.isPro()
     * check.
     */
    private ActivityAdsLoader adsLoader;

    /**
     * Logs the throwable, hands the activity to ActivityUtils.handleCrash, then finishes the
     * screen.
     */
    public Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override public void uncaughtException(Thread t, Throwable e) {
            Logger.error("ChartActivity", "Uncaught exception in ChartActivity.", e);
            ActivityUtils.handleCrash(ChartActivity.this);
            finish();
        }
    };

    /**
     * Field initializers and instance initializer blocks run in source order, so this captures the
     * default handler before the block below replaces it, giving onDestroy something to restore.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    {
        // Runs on each construction, so every new instance takes over the process-wide default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    ShareDialog.OnCloseListener shareDialogListener = new ShareDialog.OnCloseListener() {
        @Override public void onClose(boolean result) {
            shareDialog = null;
        }
    };

    /**
     * Stores the orb per chart type. The equality check means a programmatic setProgress to the
     * stored value, as refreshChart does after loading, writes nothing and does not trigger
     * another refreshChart.
     */
    SeekBar.OnSeekBarChangeListener orbeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ChartStore.Settings configuration = ChartStore.getSettings();
            if(progress!=configuration.getOrb(getChartType())) {
                configuration.setOrb(getChartType(), progress);
                // false keeps the shown BirthInfos and only redraws with the new orb.
                refreshChart(false);
            }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Attached to each layout whose mode in showChart is not -1. The edited info goes to the
     * native side or the compare side depending on the chart type, and derived compare charts are
     * rebuilt from the stored birth info.
     */
    BirthInfoLayout.BirthInfoChangeListener birthInfoChangeListener = new BirthInfoLayout.BirthInfoChangeListener() {
        @Override public void onBirthInfoChanged(final BirthInfo info, String error) {
            BirthInfo infoShown = birthInfoLayout.getBirthInfo();
            BirthInfo compareShown = compareInfoLayout.getBirthInfo();

            ChartSpec.ChartType newChart = getChartType();
            String message = "Birth info changed in chart " + newChart;
            Logger.log("ChartActivity", message);

            // Deleting by name before saving replaces the stored record of the same name rather
            // than adding a second one.
            if(newChart== ChartSpec.ChartType.NATAL) {
                ChartStore.delete(info.getName());
                ChartStore.save(info);
                infoShown = info;
            } else if(newChart== ChartSpec.ChartType.CURRENT_SKY) {
                infoShown = info;
            } else if(newChart== ChartSpec.ChartType.TRANSITS
                    || newChart== ChartSpec.ChartType.HOROSCOPE
                    || newChart== ChartSpec.ChartType.SATURN)
            {
                // For these types the compare layout holds the transit moment, so the edit
                // replaces only that side.
                compareShown = info;
            } else if(newChart== ChartSpec.ChartType.NATAL_SOLAR_RETURN) {
                // Only the year of the compare chart's date survives; the return is recomputed
                // from the stored birth info for that year, and the edited info supplies only the
                // city. Example: a compare dated in 2023 yields the 2023 return.
                int year = compareShown.getGMTDate().get(Calendar.YEAR);
                compareShown = AstroCalculator.solarReturn(Objects.requireNonNull(ChartStore.getBirthInfo()), year);
                compareShown.setCity(info.getCity());
                compareShown.setName(getString(R.string.Chart_SOLAR_RETURN));
            } else if(newChart== ChartSpec.ChartType.SOLAR_RETURN) {
                int year = compareShown.getGMTDate().get(Calendar.YEAR);
                compareShown = AstroCalculator.solarReturn(Objects.requireNonNull(ChartStore.getBirthInfo()), year);
                compareShown.setCity(info.getCity());
            } else if(newChart== ChartSpec.ChartType.MOON_RETURN) {
                // The moon return is recomputed from the stored birth info, starting from the
                // instant of the compare chart's date.
                Calendar originalDate = compareShown.getGMTDate();
                compareShown = AstroCalculator.moonReturn(Objects.requireNonNull(ChartStore.getBirthInfo()), originalDate.getTime());
                compareShown.setCity(info.getCity());
            } else if(newChart== ChartSpec.ChartType.SECONDARY_PROGRESSIONS) {
                // The gap between natal and compare dates is measured in days, and that day count
                // is added to the natal year as years. Example: compare date 30 days after a 1990
                // birth gives the progression for 2020, named with the suffix 30.
                long years = TimeUnit.MILLISECONDS.toDays(compareShown.getGMTDate().getTimeInMillis() -
                        infoShown.getGMTDate().getTimeInMillis());
                compareShown = AstroCalculator.progression(Objects.requireNonNull(ChartStore.getBirthInfo()), infoShown.getGMTDate().get(Calendar.YEAR) + (int)years);
                compareShown.setCity(info.getCity());
                compareShown.setName(getString(R.string.Chart_SECONDARY_PROGRESSIONS) + " " +years);
            }

            // Current sky is left out because loadCurrentPlanets clears the current person, and
            // this keeps it cleared.
            if(newChart!= ChartSpec.ChartType.CURRENT_SKY) {
                ChartStore.setCurrent(infoShown);
            }
            showChart(infoShown, compareShown);

            // Reapplied after each edit: hour and minute are locked only while secondary
            // progressions are shown.
            compareInfoLayout.setAvoidChangeHoursMinutes(newChart== ChartSpec.ChartType.SECONDARY_PROGRESSIONS);

            if(newChart== ChartSpec.ChartType.CURRENT_SKY) {
                updateTitleAndMenu(null);
            }

            // Does nothing when error is null.
            showError(error);
            final BirthInfo shownInfo = infoShown;
            final BirthInfo shownCompare = compareShown;
            // The GMT offset for the edited city and date resolves asynchronously. The chart above
            // is drawn at once with the old offset, then drawn again on the UI thread with the
            // same captured pair after the offset is written into the city and saved.
            LocationResolver.resolveGmt(info.getCity(), info.getGMTDate(), new BirthInfoLayout.GmtListener() {
                @Override public void onGmtChanged(float gmt, String error) {
                    info.getCity().setGmt(gmt);
                    ChartStore.saveCity(info.getCity());
                    showError(error);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            showChart(shownInfo, shownCompare);
                        }
                    });
                }
            });
        }
    };

    /**
     * The setting holds the enum ordinal, so reordering ChartType constants changes what stored
     * settings point to.
     */
    private ChartSpec.ChartType getChartType() {
        return ChartSpec.ChartType.values()[ChartStore.getSettings().getChartType()];
    }

    private void setChartType(ChartSpec.ChartType type) {
        ChartStore.getSettings().setChartType(type.ordinal());
        updateExportMenu();
    }

    /**
     * View index used across this class: 0 draws the chart wheel, 1 the energies mode, 2 the text
     * report.
     */
    private int getChartView() {
        return ChartStore.getSettings().getViewType();
    }

    private void setChartView(int view) {
        ChartStore.getSettings().setViewType(view);
    }

    /**
     * Hides the whole mode-button row for the report-only types and darkens the border of the
     * selected view button.
     */
    private void updateTypeButtons() {
        View wrapper = (View)chartTypeButton.getParent();
        ChartSpec.ChartType type = getChartType();
        int view = getChartView();

        int modeVisibility = type== ChartSpec.ChartType.PHASES
                || type== ChartSpec.ChartType.NUMEROLOGY
                || type== ChartSpec.ChartType.HOROSCOPE
                ? View.GONE
                : View.VISIBLE;
        wrapper.setVisibility(modeVisibility);

        chartTypeButton.setBackgroundResource(view==0 ? R.drawable.margin_border_dark : R.drawable.margin_border);
        energiesTypeButton.setBackgroundResource(view==1 ? R.drawable.margin_border_dark : R.drawable.margin_border);
        textTypeButton.setBackgroundResource(view==2 ? R.drawable.margin_border_dark : R.drawable.margin_border);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        birthInfoLayout = findViewById(R.id.birth_info);
        compareInfoLayout = findViewById(R.id.compare_info);
        chartTypeButton = findViewById(R.id.type_chooser_chart);
        energiesTypeButton = findViewById(R.id.type_chooser_energies);
        textTypeButton = findViewById(R.id.type_chooser_text);
        // Sets the initial button state from stored settings before any chart is loaded.
        updateTypeButtons();
        chartTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clicking the mode already shown does nothing, avoiding a redundant redraw.
                if(getChartView()==0) return;

                setChartView(0);
                refreshChart(false);
                updateTypeButtons();
            }
        });
        energiesTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(getChartView()==1) return;

                setChartView(1);
                refreshChart(false);
                updateTypeButtons();
            }
        });
        textTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(getChartView()==2) return;

                setChartView(2);
                refreshChart(false);
                updateTypeButtons();
            }
        });

        actionButton = findViewById(R.id.chart_action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Matches the icon chosen in showChart: swap for synastry, delete for every other
                // type that shows the button.
                if(getChartType()== ChartSpec.ChartType.SYNASTRY) {
                    switchSynastry();
                } else{
                    deleteChart();
                }
            }
        });

        ChartStore.Settings configuration = ChartStore.getSettings();
        orbeSeekBar = findViewById(R.id.orbeBar);
        // Max is set before progress because SeekBar clamps progress to the current max.
        orbeSeekBar.setMax(configuration.getMaxOrb());
        orbeSeekBar.setProgress(configuration.getOrb(getChartType()));
        // Attached after the initial setProgress, so startup does not run refreshChart from here.
        orbeSeekBar.setOnSeekBarChangeListener(orbeChangeListener);

        errorComponent = findViewById(R.id.error_component);
        errorMessage = errorComponent.findViewById(R.id.error_message);

        loadingOverlay = new LoadingOverlay(this);

        Menu leftMenu = navigationView.getMenu();
        // The buy item is hidden in the pro version; onNavigationItemSelected handles it before
        // any chart change.
        leftMenu.findItem(R.id.buy_pro).setVisible(!AppInfo.isPro());

        // One progress dialog is reused for every export; runExport resets it to 0 and shows it,
        // and showExportResult dismisses it.
        progressDialog = DialogBuilder.createProgressDialog(this, getString(R.string.export_chart), false);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgress(0);

        purchaseListener = new PurchaseListener();

        if(!AppInfo.isPro()) {
            Log.d("ChartActivity", "Creating ads");
            // Ads are set up only in the free version; otherwise adsLoader stays null.
            adsLoader = new ActivityAdsLoader(this).setBannerInfo(R.id.adView, "ADDS_DEFAULT_BANNER")
                    .setVideoId("ADDS_DEFAULT_VIDEO_REWARD");
            videoRewardReady = false;
            adsLoader.setAdsStatusListener(new AdsStatusListener() {
                @Override
                public void onVideoLoadSuccess(Activity activity, String placementId, Ads ads) {
                    Logger.log("ChartActivity","Video ad loaded");
                    videoRewardReady = true;
                    // A reward asked for before loading finished is shown now, then the flag is
                    // cleared so it plays once.
                    if(pendingVideoReward) {
                        showVideoReward();
                        pendingVideoReward = false;
                    }
                }
            });
            adsLoader.execute();
        }
    }

    /**
     * Plays the reward video if loaded; otherwise marks it pending so the load callback in
     * onCreate plays it later. The pro version never shows it.
     */
    private void showVideoReward() {
        if(AppInfo.isPro()) return;
        if(videoRewardReady) {
            TimeManagedAds.disableShowingInterstitial();
            adsLoader.checkAndShowVideoReward("ADDS_DEFAULT_VIDEO_REWARD");
        } else {
            pendingVideoReward = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityUtils.onResume(this);

        // A layout that still holds info, as after returning from settings, keeps its content and
        // refreshChart(false) redraws it. An empty layout is filled from ChartStore. With nothing
        // stored at all, regenerate is true so the loader starts from scratch.
        BirthInfo info = birthInfoLayout.getBirthInfo();

        boolean regenerateChart = false;

        if(info==null) {
            Logger.log("ChartActivity", "No birth info loaded");

            info = ChartStore.getBirthInfo();

            if(info==null) {
                Logger.log("ChartActivity", "Regenerating birth info");
                regenerateChart = true;
            } else {
                birthInfoLayout.bind(info, getChartType().birthInfoMode);
            }
        }

        refreshChart(regenerateChart);

        // Paired with the removal in onPause.
        BillingManager.getInstance().addListener(purchaseListener);

        if(!AppInfo.isPro()) {
            adsLoader.checkAndShowBanner();
            adsLoader.onResume(this);
        }

        // The follow-up prompts run only when requestPermissions returns true. At most one of
        // promo, poll or update check happens: the update check runs only when no poll was shown.
        // Request code 1002 is the one onActivityResult answers.
        if(PermissionManager.requestPermissions(this, new int[]{PermissionManager.REQUEST_CODE_COARSE_LOCATION, PermissionManager.REQUEST_CODE_READ_STORAGE})) {
            if(PromoDialog.shouldShow()) {
                PromoDialog.show(this);
            } else {
                if(!PollsManager.validateAndShowPolls(this)) {
                    InAppUpdatesManager.checkAndShowUpdate(this, 1002);
                }
            }

            if(AppInfo.isPro()) {
                RemoteMessages.show(this, MessageFilter.create(""), null);
            }
        }
    }

    @Override
    protected void onPause() {
        // Removing the listener first stops purchase callbacks from reaching a paused screen.
        BillingManager.getInstance().removeListener(purchaseListener);
        if(!AppInfo.isPro()) {
            adsLoader.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Crashes go back to the handler that was in place before this screen.
        if(Thread.getDefaultUncaughtExceptionHandler()==uncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.onDestroy();
    }

    /**
     * Caches the fragments as they attach; showChart, showChartView and showReportView rely on
     * both being set.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if(fragment instanceof ChartFragment) {
            chartFragment = (ChartFragment) fragment;
        } else if(fragment instanceof ReportFragment) {
            reportFragment = (ReportFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chart, menu);

        // exportMenuItem exists only from here on; updateExportMenu does nothing while it is null.
        exportMenuItem = menu.findItem(R.id.action_export);
        updateExportMenu();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id== R.id.action_settings) {
            Logger.log("ChartActivity", "Starting settings");

            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if(id== R.id.action_export) {
            Logger.log("ChartActivity", "Exporting chart");

            startExport();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Buying pro opens the store and returns early, leaving the chart type unchanged.
        if(R.id.buy_pro == id) {
            ActivityUtils.openStore(this, AppInfo.getProPackageName(this));

            return true;
        }

        if(id== R.id.load_natal) {
            setChartType(ChartSpec.ChartType.NATAL);
        } else if(id== R.id.load_transits) {
            setChartType(ChartSpec.ChartType.TRANSITS);
        } else if(id== R.id.load_saturn) {
            setChartType(ChartSpec.ChartType.SATURN);
        } else if(id== R.id.load_solar_return) {
            setChartType(ChartSpec.ChartType.SOLAR_RETURN);
        } else if(id== R.id.load_moon_return) {
            setChartType(ChartSpec.ChartType.MOON_RETURN);
        } else if(id== R.id.load_natal_solar_return) {
            setChartType(ChartSpec.ChartType.NATAL_SOLAR_RETURN);
        } else if(id== R.id.load_secondary_progression) {
            setChartType(ChartSpec.ChartType.SECONDARY_PROGRESSIONS);
        } else if(id== R.id.load_sinastry) {
            setChartType(ChartSpec.ChartType.SYNASTRY);
        } else if(id== R.id.information_retrogrades) {
            setChartType(ChartSpec.ChartType.PHASES);
        } else if(id== R.id.information_horoscope) {
            setChartType(ChartSpec.ChartType.HOROSCOPE);
        } else if(id== R.id.numerology) {
            setChartType(ChartSpec.ChartType.NUMEROLOGY);
        } else {
            setChartType(ChartSpec.ChartType.CURRENT_SKY);
        }

        // true makes every loader rebuild its compare chart instead of reusing what the layouts
        // hold.
        refreshChart(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        BirthInfo info = ChartStore.getBirthInfo();
        // Any choice other than the natal chart plays a reward video, but only once a person is
        // stored.
        if(id!=R.id.load_natal && info!=null) {
            showVideoReward();
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean locationGranted = PermissionManager.isGranted(this, PermissionManager.REQUEST_CODE_COARSE_LOCATION);
        boolean storageGranted = PermissionManager.isGranted(this, PermissionManager.REQUEST_CODE_READ_STORAGE);
        if(locationGranted) {
            // Location grants run the setup task; storage grants switch to the platform logger and
            // load stored charts into ChartStore before any chart can be drawn.
            TaskRunner.run(new SetupTask(this, false, false));
        }
        if(storageGranted) {
            Logger.setPlatformLogger(new AndroidPlatformLogger());
            ChartStore.setData(LocalData.load());
        }

        // refreshChart returns early while either permission is missing, so the chart is only
        // redrawn here once both are granted.
        if(locationGranted && storageGranted) {
            refreshChart(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 is the request code passed to InAppUpdatesManager.checkAndShowUpdate in onResume;
        // only an OK result starts the install.
        if(requestCode==1002) {
            if(resultCode==Activity.RESULT_OK) {
                Logger.log("ChartActivity", "Updating from inside the app...");
                InAppUpdatesManager.performInstall(this);
            }
        }
    }

    private void refreshChart(boolean regenerate) {
        // Nothing is drawn until both permissions are held; onRequestPermissionsResult calls back
        // here once both are granted.
        if(PermissionManager.hasMissingPermissions(this, new int[]{PermissionManager.REQUEST_CODE_COARSE_LOCATION, PermissionManager.REQUEST_CODE_READ_STORAGE})) {
            return;
        }
        // Dispatches on the stored type. HOROSCOPE ignores regenerate because loadHoroscope always
        // rebuilds, and PHASES and NUMEROLOGY take no flag.
        switch(getChartType()) {
            case TRANSITS:
                loadTransits(regenerate, false);
                break;

            case SATURN:
                loadSaturnTransits(regenerate);
                break;
            case SOLAR_RETURN:
                loadSolarReturn(regenerate);
                break;
            case NATAL_SOLAR_RETURN:
                loadNatalSolarReturn(regenerate);
                break;
            case MOON_RETURN: {
                loadMoonReturn(regenerate);
                break;
            }
            case SECONDARY_PROGRESSIONS: {
                loadSecondaryProgressions(regenerate);
                break;
            }
            case NATAL:
                loadNatalChart(regenerate);
                break;
            case SYNASTRY:
                loadSynastry(regenerate);
                break;
            case PHASES:
                loadPlanetPhases();
                break;
            case HOROSCOPE:
                loadHoroscope();
                break;
            case NUMEROLOGY:
                loadNumerology();
                break;
            default:
                loadCurrentPlanets(regenerate);
                break;
        }

        ChartStore.Settings configuration = ChartStore.getSettings();
        // Syncs the bar to the orb stored for the current type; orbeChangeListener sees the value
        // unchanged and does not redraw.
        orbeSeekBar.setProgress(configuration.getOrb(getChartType()));

        View orbeLayout = (View) orbeSeekBar.getParent();
        // The orb bar is hidden for the three report-only types, matching the mode row in
        // updateTypeButtons.
        orbeLayout.setVisibility(getChartType()== ChartSpec.ChartType.NUMEROLOGY ||
                getChartType()== ChartSpec.ChartType.PHASES || getChartType()== ChartSpec.ChartType.HOROSCOPE
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the title and appends the first word of name to the drawer items of person-based
     * charts. Example: name "First Last" gives item titles like "Transits (First)"; a null name or
     * the current sky leaves the plain titles.
     */
    private void updateTitleAndMenu(String name) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        if(getChartType()== ChartSpec.ChartType.CURRENT_SKY) {
            setTitle(R.string.app_name);
        } else {
            setTitle(AppInfo.getChartName(getChartType()));
        }

        // ids and titleIds are read by the same index in the loop below, so both lists must keep
        // the same length and order.
        List<Integer> ids = Arrays.asList(
                R.id.load_saturn, R.id.load_transits, R.id.load_solar_return, R.id.load_natal_solar_return,
                R.id.load_moon_return, R.id.load_secondary_progression, R.id.load_sinastry, R.id.numerology,
                R.id.information_horoscope
        );

        List<Integer> titleIds = Arrays.asList(
                R.string.Chart_SATURN, R.string.Chart_TRANSITS, R.string.Chart_SOLAR_RETURN, R.string.Chart_NATAL_SOLAR_RETURN,
                R.string.Chart_MOON_RETURN, R.string.Chart_SECONDARY_PROGRESSIONS, R.string.Chart_SYNASTRY, R.string.Chart_NUMEROLOGY,
                R.string.Chart_HOROSCOPE
        );
        String suffix = "";
        if(name!=null && getChartType()!= ChartSpec.ChartType.CURRENT_SKY) {
            suffix = " (" + name.split(" ")[0] + ")";
        }

        for(int i=0; i<ids.size(); i++) {
            int id = ids.get(i);
            menu.findItem(id).setTitle(getString(titleIds.get(i)) + suffix);
        }
    }

    /**
     * Central render step that every loader ends in. It binds both layouts, rewires their edit
     * listeners, builds one ChartSpec and routes it to the chart fragment or the report fragment
     * according to type and view index.
     */
    private void showChart(BirthInfo info, BirthInfo compareInfo) {
        ChartSpec.ChartType type = getChartType();
        int view = getChartView();
        String timeSubitem = Logger.startTimer("ChartActivity", "Updating UI for chart " + type + " and type " + view);
        // The title and drawer suffix come from the native person's name.
        updateTitleAndMenu(info.getName());

        int uiDataType = type.birthInfoMode;
        // A mode of -1 still binds the info but removes the edit listener, so that layout's
        // changes are ignored.
        birthInfoLayout.bind(info, uiDataType);
        if(type.birthInfoMode !=-1) {
            birthInfoLayout.setOnBirthInfoChangeListener(birthInfoChangeListener);
        } else {
            birthInfoLayout.setOnBirthInfoChangeListener(null);
        }

        uiDataType = type.compareInfoMode;
        compareInfoLayout.bind(compareInfo, uiDataType);
        if(type.compareInfoMode !=-1) {
            compareInfoLayout.setOnBirthInfoChangeListener(birthInfoChangeListener);
        } else {
            compareInfoLayout.setOnBirthInfoChangeListener(null);
        }

        updateTypeButtons();

        // HOROSCOPE always uses report type 3 whatever the view index. Otherwise views 0 and 1 use
        // the chart fragment in wheel or energies mode, and view 2 uses report type 1.
        ChartSpec chart = ChartSpec.create(type, info, compareInfo);
        if(ChartSpec.ChartType.HOROSCOPE==type) {
            showReportView(3);

            reportFragment.setChart(chart);
            reportFragment.refresh();
        } else if(view==0) {
            showChartView();

            chartFragment.setChart(chart, ChartView.ChartMode.CHART);
        } else if(view==1) {
            showChartView();

            chartFragment.setChart(chart, ChartView.ChartMode.ENERGIES);
        } else if(view==2) {
            showReportView(1);

            reportFragment.setChart(chart);
            reportFragment.refresh();
        }

        // The action button is hidden where there is nothing to delete or swap: the current sky,
        // phases and horoscope.
        actionButton.setVisibility(type== ChartSpec.ChartType.CURRENT_SKY || type== ChartSpec.ChartType.PHASES || type== ChartSpec.ChartType.HOROSCOPE
            ? View.GONE
            : View.VISIBLE);
        actionButton.setImageDrawable(getDrawable(type== ChartSpec.ChartType.SYNASTRY
            ? R.drawable.baseline_swap_vert_black_24
            : R.drawable.baseline_delete_outline_black_24
        ));

        Logger.stopTimer(timeSubitem);
    }

    /**
     * Continuation for loadBirthInfo; it runs at once with stored info, or only after the person
     * dialog chain finishes.
     */
    private interface BirthInfoCallback {
        void onBirthInfo(BirthInfo info);
    }

    /**
     * Passes the stored native birth info straight to the callback. When none is stored it opens
     * the person dialog with no chart name and nothing excluded; if that dialog is cancelled, the
     * callback never runs and the current sky loads instead.
     */
    private void loadBirthInfo(BirthInfoCallback callback) {
        BirthInfo info = ChartStore.getBirthInfo();
        if(info==null) {
            showBirthChartDialog(null, null, callback);
            return;
        }
        callback.onBirthInfo(info);
    }

    /**
     * Sets the type itself because it is also reached from deleteChart and from cancelling the
     * person dialog, not only through refreshChart.
     */
    public void loadCurrentPlanets(boolean regenerate) {
        Logger.log("ChartActivity", "Loading current planets " + regenerate);
        setChartType(ChartSpec.ChartType.CURRENT_SKY);

        // The overlay stays up until the city callback below runs on the UI thread.
        loadingOverlay.setLoading(true);

        final Calendar now = AstroCalculator.getGMTDate();
        BirthInfoLayout.CityListener cityListener = new BirthInfoLayout.CityListener() {
            @Override
            public void onCityPicked(final CityInfo city, final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.log("ChartActivity", "City changed for current planets " + city);

                        // On regenerate, or with an empty layout, a new info is built at the
                        // current GMT moment in the resolved city. Otherwise the layout's own info
                        // is reused, keeping any date the user edited.
                        BirthInfo info = regenerate || birthInfoLayout.getBirthInfo()==null
                                ? new BirthInfo(AppInfo.getChartName(ChartSpec.ChartType.CURRENT_SKY), now, city, null)
                                : birthInfoLayout.getBirthInfo();
                        showChart(info, null);
                        updateTitleAndMenu(null);

                        // Clear the current birth info
                        ChartStore.setCurrent(null);

                        loadingOverlay.setLoading(false);
                        showError(error);
                    }
                });
            }
        };
        // Reusing the layout's city skips the asynchronous resolver and calls the listener
        // directly with no error.
        if(!regenerate && birthInfoLayout.getBirthInfo()!=null) {
            cityListener.onCityPicked(birthInfoLayout.getBirthInfo().getCity(), null);
        } else {
            LocationResolver.resolveCity(ChartStore.getCity(), now, cityListener);
        }
    }

    /**
     * Asks for confirmation, deletes the stored person whose name the native layout shows, then
     * falls back to a freshly resolved current sky.
     */
    private void deleteChart() {
        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(R.string.delete_person);
        dialog.setMessage(String.format(getString(R.string.delete_person_message),
                birthInfoLayout.getBirthInfo().getName()));
        dialog.setOkButton(android.R.string.ok);
        dialog.setNoButton(android.R.string.no);
        dialog.create(new DialogAdapter() {
            @Override public void onOK(List<String> extra_responses) {
                ChartStore.delete(birthInfoLayout.getBirthInfo().getName());
                loadCurrentPlanets(true);
            }
        }).show();
    }

    /**
     * Derived from the enum name. Example: TRANSITS gives "export_transits". updateExportMenu
     * shows Export only when this id is in the product_codes array.
     */
    private String getExportProductId() {
        return "export_" + getChartType().name().toLowerCase();
    }

    private void startExport() {
        // The flag is keyed by the full export path. A path already exported is written again
        // without a purchase, but transit-type names carry today's date, so the next day yields a
        // new key.
        boolean done = SettingsManager.getInstance().getBoolean(getExportFileName(), false);
        if(done) {
            runExport();

            return;
        }

        // A null pendingListener makes PurchaseListener.getProduct report the export product
        // instead of the new-person product.
        purchaseListener.pendingListener = null;
        BillingManager.getInstance().purchase(this, Arrays.asList(getResources().getStringArray(R.array.product_codes)), getExportProductId());
    }

    /**
     * Builds folder/person - chart name[ - suffix].pdf. Transits and Saturn append today's date,
     * the return charts the compare chart's UI date, and synastry the partner's name; other types
     * get no suffix.
     */
    private String getExportFileName() {
        String suffix = null;
        switch(getChartType()) {
            case TRANSITS:
            case SATURN:
                suffix = Formats.DATE_FORMAT.format(new Date());
                break;
            case NATAL_SOLAR_RETURN:
            case SOLAR_RETURN:
            case MOON_RETURN:
                Calendar cal = BirthInfo.computeUIDate(compareInfoLayout.getBirthInfo());
                suffix = Formats.DATE_FORMAT.format(cal.getTime());
                break;
            case SYNASTRY:
                suffix = compareInfoLayout.getBirthInfo().getName();
                break;
        }

        return ChartStore.getSettings().getExportFolder() + "/"
                + birthInfoLayout.getBirthInfo().getName()
                + " - " + AppInfo.getChartName(getChartType())
                + (suffix==null?"":" - " + suffix)
                + ".pdf";
    }

    private void runExport() {
        try {
            // The reset sits in a try block so a failure here still lets the dialog be shown.
            progressDialog.setProgress(0);
        } catch(Exception e) {
            // Happens? Recreate it?
        }
        DialogBuilder.showDialog(progressDialog);

        // The paid flag for this path is stored as soon as export starts, before writePdf runs.
        SettingsManager.getInstance().putBoolean(getExportFileName(), true);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                writePdf();
            }
        });
    }

    /**
     * Runs on the executor thread. It reads the chart type and both layouts' birth info at the
     * moment it runs, renders them with PdfExporter and writes the bytes to the path from
     * getExportFileName.
     */
    private void writePdf() {
        String fileName = getExportFileName();
        Logger.log("ChartActivity", "Exporting to PDF " + fileName);

        byte[] bytes = new PdfExporter().createPdf(getChartType(), birthInfoLayout.getBirthInfo(),
                compareInfoLayout.getBirthInfo());

        // Only the file write is inside the try block; its outcome decides between the share
        // dialog and an error message.
        try {
            FileUtils.write(fileName, bytes);

            Logger.log("ChartActivity", "Exporting DONE");
            showExportResult(false);
        } catch(Exception e) {
            Logger.e("ChartActivity", "Error saving PDF " + fileName);
            showExportResult(true);
        }
    }

    /**
     * Posts to the UI thread because writePdf calls it from the executor thread.
     */
    private void showExportResult(final boolean error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogBuilder.dismissDialog(progressDialog);
                if(error) {
                    // The message is a resource key; showError translates it before showing it.
                    showError("error_export_failed");
                    return;
                }

                if(shareDialog==null) {
                    // The share dialog recomputes the file name, so it shares the path just
                    // written as long as the chart inputs have not changed meanwhile.
                    shareDialog = ShareDialog.create(ChartActivity.this, getExportFileName(),
                            "application/pdf", shareDialogListener)
                        .build();
                }
                DialogBuilder.showDialog(shareDialog);
            }
        });
    }

    /**
     * Shows Export only for chart types that have their own product code, and does nothing before
     * the options menu exists.
     */
    private void updateExportMenu() {
        if(exportMenuItem!=null) {
            String[] codes = getResources().getStringArray(R.array.product_codes);
            exportMenuItem.setVisible(Arrays.asList(codes).contains(getExportProductId()));
        }
    }

    /**
     * Loads the stored person as the natal chart with no compare side. On regenerate, or with an
     * empty layout, the current person is cleared first, so the ChartStore lookup in loadBirthInfo
     * sees that cleared state.
     */
    public void loadNatalChart(boolean regenerate) {
        Logger.log("ChartActivity", "Loading natal chart " + regenerate);

        BirthInfoCallback natalBirthListener = new BirthInfoCallback() {
            @Override
            public void onBirthInfo(BirthInfo info) {
                setChartType(ChartSpec.ChartType.NATAL);
                ChartStore.setCurrent(info);
                showChart(info, null);
            }
        };

        if(regenerate || birthInfoLayout.getBirthInfo()==null) {
            ChartStore.setCurrent(null);
        }
        loadBirthInfo(natalBirthListener);
    }

    /**
     * The native side is the stored person; the compare side is a chart at the current GMT moment
     * named after Saturn. On regenerate, the city comes through LocationResolver, starting from
     * the person's residence. Otherwise the residence is used directly and the compare layout's
     * info is kept if present.
     */
    public void loadSaturnTransits(boolean regenerate) {
        Logger.log("ChartActivity", "Loading saturn transits " + regenerate);
        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(final BirthInfo birth) {
                setChartType(ChartSpec.ChartType.SATURN);
                loadingOverlay.setLoading(true);

                ChartStore.setCurrent(birth);

                final CityInfo city = birth.getResidence();
                final Calendar now = AstroCalculator.getGMTDate();

                BirthInfoLayout.CityListener cityListener = new BirthInfoLayout.CityListener() {
                    @Override
                    public void onCityPicked(final CityInfo c, final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log("ChartActivity", "City changed in saturn transits " + c);

                                // The compare info is rebuilt on regenerate or when the layout is
                                // empty; otherwise the edited transit moment survives the redraw.
                                BirthInfo info = regenerate || compareInfoLayout.getBirthInfo()==null
                                        ? new BirthInfo(ResourceLookup.of().translate(Planet.PlanetType.SATURN.name()), now, c, null)
                                        : compareInfoLayout.getBirthInfo();

                                showChart(birth, info);

                                loadingOverlay.setLoading(false);
                                showError(error);
                            }
                        });
                    }
                };
                if(regenerate) {
                    LocationResolver.resolveCity(city, now, cityListener);
                } else {
                    cityListener.onCityPicked(city, null);
                }
            }
        });
    }

    /**
     * Shared by TRANSITS and HOROSCOPE; the horoscope flag picks both the stored type and the name
     * of the compare chart, which sits at the current GMT moment in the resolved or residence
     * city.
     */
    public void loadTransits(boolean regenerate, final boolean horoscope) {
        Logger.log("ChartActivity", "Loading transits " + regenerate);
        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(final BirthInfo birth) {
                setChartType(horoscope
                    ? ChartSpec.ChartType.HOROSCOPE
                    : ChartSpec.ChartType.TRANSITS
                );
                loadingOverlay.setLoading(true);

                ChartStore.setCurrent(birth);

                final CityInfo city = birth.getResidence();
                final Calendar now = AstroCalculator.getGMTDate();

                BirthInfoLayout.CityListener secondListener = new BirthInfoLayout.CityListener() {
                    @Override
                    public void onCityPicked(final CityInfo c, final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.log("ChartActivity", "City changed in transits chart " + regenerate);

                                BirthInfo info = regenerate || compareInfoLayout.getBirthInfo()==null
                                        ? new BirthInfo(getString(horoscope
                                            ?R.string.Chart_HOROSCOPE
                                            :R.string.Chart_TRANSITS), now, c, null)
                                        : compareInfoLayout.getBirthInfo();

                                showChart(birth, info);

                                loadingOverlay.setLoading(false);
                                showError(error);
                            }
                        });
                    }
                };
                if(regenerate) {
                    LocationResolver.resolveCity(city, now, secondListener);
                } else {
                    secondListener.onCityPicked(city, null);
                }
            }
        });
    }

    public void loadNatalSolarReturn(boolean regenerate) {
        loadSolarReturnChart(regenerate, true);
    }

    public void loadSolarReturn(boolean regenerate) {
        loadSolarReturnChart(regenerate, false);
    }

    /**
     * Shared by the two solar-return types; includeNatal picks the type and renames the compare
     * chart. The compare layout is then limited to years from the birth year to 150 years after
     * it.
     */
    private void loadSolarReturnChart(final boolean regenerate, final boolean includeNatal) {
        Logger.log("ChartActivity", "Loading solar return. Regenerate " + regenerate + " Include Natal true");

        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(BirthInfo info) {
                setChartType(includeNatal
                    ? ChartSpec.ChartType.NATAL_SOLAR_RETURN
                    : ChartSpec.ChartType.SOLAR_RETURN
                );
                ChartStore.setCurrent(info);

                BirthInfo compareInfo = compareInfoLayout.getBirthInfo();

                // Generate the second chart
                if(regenerate || compareInfo==null) {
                    Calendar now = AstroCalculator.getGMTDate();
                    compareInfo = AstroCalculator.solarReturn(info, now.get(Calendar.YEAR));

                    // Picks the latest return not after now. Example: on 1 March with a June
                    // birthday, this year's return is still ahead, so last year's is used.
                    if (compareInfo.getGMTDate().getTimeInMillis() >= now.getTimeInMillis()) {
                        compareInfo = AstroCalculator.solarReturn(info, now.get(Calendar.YEAR) - 1);
                    }
                }

                // The rename also applies when the compare info is reused from the layout.
                if(includeNatal) {
                    compareInfo.setName(getString(R.string.Chart_SOLAR_RETURN));
                }

                showChart(info, compareInfo);

                Calendar cal = info.getGMTDate();
                compareInfoLayout.setRange(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR) + 150);
            }
        });
    }

    /**
     * Reuses the compare layout's moon return unless regenerating; otherwise computes the return
     * from the current GMT instant.
     */
    private void loadMoonReturn(final boolean regenerate) {
        Logger.log("ChartActivity", "Loading moon return " + regenerate);

        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(BirthInfo info) {
                setChartType(ChartSpec.ChartType.MOON_RETURN);
                ChartStore.setCurrent(info);

                BirthInfo compareInfo = !regenerate && compareInfoLayout.getBirthInfo()!=null
                        ? compareInfoLayout.getBirthInfo()
                        : AstroCalculator.moonReturn(info, AstroCalculator.getGMTDate().getTime());

                showChart(info, compareInfo);
            }
        });
    }

    /**
     * Builds the progression for the current year, or the previous one when that lands after now,
     * as in the solar return. The compare name carries the day gap from birth, and the compare
     * layout is held to 150 years after birth with hour and minute locked.
     */
    public void loadSecondaryProgressions(boolean regenerate) {
        Logger.log("ChartActivity", "Loading secondary progressions " + regenerate);

        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(BirthInfo info) {
                setChartType(ChartSpec.ChartType.SECONDARY_PROGRESSIONS);
                ChartStore.setCurrent(info);

                BirthInfo compareInfo;

                // Generate the second chart
                if(regenerate || compareInfoLayout.getBirthInfo()==null) {
                    Calendar now = AstroCalculator.getGMTDate();
                    compareInfo = AstroCalculator.progression(info, now.get(Calendar.YEAR));

                    if (compareInfo.getGMTDate().getTimeInMillis() >= now.getTimeInMillis()) {
                        compareInfo = AstroCalculator.progression(info, now.get(Calendar.YEAR) - 1);
                    }
                } else {
                    compareInfo = compareInfoLayout.getBirthInfo();
                }

                // Example: a progressed date 34 days after the birth date gives the name suffix
                // 34.
                long years = TimeUnit.MILLISECONDS.toDays(compareInfo.getGMTDate().getTimeInMillis() -
                    info.getGMTDate().getTimeInMillis());
                compareInfo.setName(getString(R.string.Chart_SECONDARY_PROGRESSIONS) + " " + years);

                showChart(info, compareInfo);

                Calendar cal = info.getGMTDate();
                compareInfoLayout.setRange(cal.get(Calendar.YEAR), cal.get(Calendar.YEAR) + 150);
                // Hours and minutes cannot be changed
                compareInfoLayout.setAvoidChangeHoursMinutes(true);
            }
        });
    }

    /**
     * Swaps the two people: the compare person becomes current and moves to the native side, and
     * the former native moves to the compare side.
     */
    private void switchSynastry() {
        Logger.log("ChartActivity", "Switching synastry");

        BirthInfo nativeInfo = birthInfoLayout.getBirthInfo();
        BirthInfo compareInfo = compareInfoLayout.getBirthInfo();
        ChartStore.setCurrent(compareInfo);

        showChart(compareInfo, nativeInfo);
    }

    /**
     * Two-step load. The native person comes through loadBirthInfo and is made current; the
     * partner then comes from the person dialog with the native excluded, unless the compare
     * layout already holds one and regenerate is false.
     */
    public void loadSynastry(boolean regenerate) {
        Logger.log("ChartActivity", "Loading synastry " + regenerate);

        final BirthInfoCallback synastryCallback = new BirthInfoCallback() {
            @Override
            public void onBirthInfo(BirthInfo compareInfo) {
                setChartType(ChartSpec.ChartType.SYNASTRY);

                // The native person is read back from ChartStore, which the outer callback set
                // just before.
                BirthInfo nativeInfo = ChartStore.getBirthInfo();
                assert nativeInfo != null;

                showChart(nativeInfo, compareInfo);
            }
        };

        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(final BirthInfo info) {
                ChartStore.setCurrent(info);

                if(regenerate || compareInfoLayout.getBirthInfo()==null) {
                    showBirthChartDialog(getString(R.string.Chart_SYNASTRY), info, synastryCallback);
                } else {
                    synastryCallback.onBirthInfo(compareInfoLayout.getBirthInfo());
                }
            }
        });
    }

    /**
     * Third step of the new-person chain. It shows the city picker for the birth place, converts
     * the picked local time to GMT with the city's offset, then moves on to the residence step.
     */
    private void chooseBirthCity(final BirthInfo birth, final CityInfo city, final Calendar date,
                                 final BirthInfoCallback callback) {
        BirthInfoLayout.CityListener cityListener = new BirthInfoLayout.CityListener() {
            @Override
            public void onCityPicked(final CityInfo c, final String error) {
                Logger.log("ChartActivity", "Birth city chosen " + c);

                birth.setCity(c);

                Calendar gmt = birth.getGMTDate();
                // Subtracts the offset in minutes. Example: an offset of 5.5 subtracts 330
                // minutes, and an offset of -5 adds 300.
                gmt.add(Calendar.MINUTE, -(int)(birth.getCity().getGmt() * 60));
                birth.setGMTDate(gmt);

                // Move the workflow ahead
                CityInfo city = c;
                // The residence picker starts on the birth city unless a residence with a name is
                // already set.
                if(birth.getResidence().getName()!=null) {
                    city = birth.getResidence();
                }
                chooseResidence(birth, city, callback);
                showError(error);
            }
        };
        BirthInfoLayout.showCityPicker(this, city, date, getString(R.string.choose_city_title_type_birth),
                cityListener);
    }

    /**
     * Second step of the chain: the date picker's end value becomes the birth date, still local,
     * and the city picker opens on the person's city if named, else on the stored city.
     */
    private void chooseBirthDate(final BirthInfo birth, final BirthInfoCallback callback) {
        DatePicker.OnValueChangedListener birthDateListener = new DatePicker.OnValueChangedListener() {
            @Override public void onValueChange(DatePicker view, long start, long end) {
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(end);

                birth.setGMTDate(date);
                Logger.log("ChartActivity", "Birth date changed " + date.getTime());

                CityInfo city = birth.getCity()!=null && birth.getCity().getName()!=null
                        ? birth.getCity()
                        : ChartStore.getCity();

                chooseBirthCity(birth, city, date, callback);
            }
        };
        DatePicker.show(this, Calendar.getInstance(), false, birthDateListener);
    }

    /**
     * Last step of the chain: it stores the residence, saves the person, then hands it to the
     * callback that started the chain.
     */
    private void chooseResidence(final BirthInfo birth, final CityInfo city, final BirthInfoCallback callback) {
        BirthInfoLayout.CityListener residenceListener = new BirthInfoLayout.CityListener() {
            @Override
            public void onCityPicked(final CityInfo c, final String error) {
                Logger.log("ChartActivity", "Residence chosen " + c);

                birth.setResidence(c);
                ChartStore.save(birth);

                showError(error);
                callback.onBirthInfo(birth);
            }
        };
        BirthInfoLayout.showCityPicker(this, city, birth.getGMTDate(),
                getString(R.string.choose_city_title_type_residence), residenceListener);
    }

    /**
     * Lists stored people (minus existing) to choose from, or starts creating a new one. Creation
     * runs name, birth date, birth city, residence, then save, each step filling the same
     * BirthInfo, and the callback gets either the chosen person or the saved new one.
     */
    private void showBirthChartDialog(final String chartName, final BirthInfo existing, final BirthInfoCallback callback) {
        Logger.log("ChartActivity", "Showing chooseBirthChart dialog");
        loadingOverlay.setLoading(true);

        DialogBuilder.dismissDialog(choosePersonDialog);

        // Every step in the workflow sets info to this composite class
        final BirthInfo birth = new BirthInfo();
        birth.setCity(new CityInfo());
        birth.setResidence(new CityInfo());

        final DialogListener createListener = new DialogAdapter() {
            @Override public void onOK(List<String> extra_responses) {
                Logger.log("ChartActivity", "Name chosen ");
                birth.setName(extra_responses.get(0));

                // Move the workflow ahead
                chooseBirthDate(birth, callback);
            }
        };

        List<String> names = ChartStore.getNames();
        if(existing!=null) {
            // Removes the first entry equal to the existing name, so a person cannot be paired
            // with themselves.
            names.remove(existing.getName());
        }
        // With no one left to pick, the chooser is skipped and creation starts directly, subject
        // to the person limit.
        if(names.size()==0) {
            loadingOverlay.setLoading(false);
            checkPersonLimit(createListener);
            return;
        }
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                DialogBuilder.dismissDialog(dialog);

                // The full list is fetched again and the same position removed, so which indexes
                // the same person as the shown names; this relies on getNames and getBirthInfos
                // keeping the same order.
                List<BirthInfo> names = ChartStore.getBirthInfos();
                if(existing!=null) {
                    int pos = ChartStore.getNames().indexOf(existing.getName());
                    if(pos>=0) {
                        names.remove(pos);
                    }
                }

                callback.onBirthInfo(names.get(which));
            }
        };
        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                DialogBuilder.dismissDialog(dialog);

                checkPersonLimit(createListener);
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                Logger.log("ChartActivity", "Dialog cancelled");
                DialogBuilder.dismissDialog(dialog);

                // Cancelling with an existing person, as in synastry, falls back to that person's
                // natal chart; otherwise to the current sky.
                if(existing!=null) {
                    loadNatalChart(false);
                } else {
                    loadCurrentPlanets(true);
                }
            }
        };
        // The Cancel button and a back-press cancel take the same path.
        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                cancelListener.onCancel(dialog);
            }
        };

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        String toAppend = chartName==null
                ? ""
                : " (" + chartName + ")";
        builder.setTitle(getString(R.string.choose_person) + toAppend);
        builder.setItems(names.toArray(new String[0]), buttonListener);
        builder.setNeutralButton(getText(R.string.create_new_person), neutralListener);
        builder.setNegativeButton(android.R.string.cancel, cancelButtonListener);
        builder.setOnCancelListener(cancelListener);
        choosePersonDialog = builder.create();
        loadingOverlay.setLoading(false);
        DialogBuilder.showDialog(choosePersonDialog);
    }

    /**
     * Offers three ways out: OK opens the store page of the pro app, No buys one more person slot,
     * and Cancel closes the dialog.
     */
    private void showPurchaseLimitDialog(final DialogListener pending) {
        Logger.log("ChartActivity", "Cannot create more persons in free version");

        final int limit = ChartStore.getSettings().getPersonLimit();

        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setDialogTitle(R.string.chart_limit_exceed);
        dialog.setMessage(String.format(getString(R.string.chart_limit_exceed_message), limit));
        dialog.setOkButton(R.string.buy_paid);
        dialog.setCancelButton(android.R.string.no);
        dialog.setNoButton(R.string.purchase_dialog_title);
        dialog.create(new DialogAdapter() {
            @Override public void onOK(List<String> extra_responses) {
                String id = AppInfo.getProPackageName(ChartActivity.this);
                ActivityUtils.openStore(ChartActivity.this, id);
            }

            @Override public void onNO(List<String> extra_responses) {
                // Stored so PurchaseListener reports the new-person product and, once it is
                // consumed, resumes creation with this listener.
                purchaseListener.pendingListener = pending;
                BillingManager.getInstance().purchase(ChartActivity.this, Arrays.asList(getResources().getStringArray(R.array.product_codes)),
                        getNewPersonProductId());
            }
        }).show();
    }

    /**
     * Creation is allowed while stored people are below the limit, or in the pro version when
     * RemoteMessages is not restricted. Example: limit 3 with 3 people stored in the free version
     * opens the purchase dialog.
     */
    private void checkPersonLimit(DialogListener createListener) {
        int limit = ChartStore.getSettings().getPersonLimit();
        if(ChartStore.getBirthInfos().size() < limit
                || (AppInfo.isPro() && !RemoteMessages.isRestricted())) {
            showCreatePersonDialog(createListener);
        } else {
            showPurchaseLimitDialog(createListener);
        }
    }

    /**
     * The single name field is required, and its value arrives at index 0 of the listener's
     * responses, as createListener expects.
     */
    private void showCreatePersonDialog(DialogListener listener) {
        Logger.log("ChartActivity", "Showing create person dialog");

        DialogBuilder.dismissDialog(createPersonDialog);

        DialogBuilder dialog = new DialogBuilder(this);
        dialog.setLayout(R.layout.chart_activity_new_person);
        dialog.setDialogTitle(R.string.new_person_title);
        dialog.setFieldIds(Collections.singletonList(R.id.new_person_person_name));
        dialog.setFieldRequired(Collections.singletonList(true));
        dialog.setOkButton(R.string.add_birth_time_info);

        createPersonDialog = dialog.create(listener);
        DialogBuilder.showDialog(createPersonDialog);
    }

    private void showChartView() {
        chartFragment.setVisible(true);
        reportFragment.setVisible(false);
    }

    /**
     * Report types used in this class: 0 phases, 1 the text view, 2 numerology, 3 horoscope.
     */
    private void showReportView(int type) {
        chartFragment.setVisible(false);
        reportFragment.setVisible(true);

        reportFragment.setReportType(type);
    }

    /**
     * Runs without a stored person: a current-moment chart in the stored city, or an empty city
     * when none is set. It then replaces whatever showChart routed with report type 0 and a PHASES
     * spec.
     */
    private void loadPlanetPhases() {
        Logger.log("ChartActivity", "Loading planet phases report");
        setChartType(ChartSpec.ChartType.PHASES);

        loadingOverlay.setLoading(true);
        Calendar now = AstroCalculator.getGMTDate();
        CityInfo city = ChartStore.getCity();
        if(city==null) {
            city = new CityInfo();
        }
        BirthInfo info = new BirthInfo(AppInfo.getChartName(ChartSpec.ChartType.CURRENT_SKY), now, city, null);

        showChart(info, null);
        showReportView(0);

        reportFragment.setChart(ChartSpec.create(ChartSpec.ChartType.PHASES
                , info, null));
        reportFragment.refresh();

        updateTitleAndMenu(null);
        updateTypeButtons();

        loadingOverlay.setLoading(false);
    }

    private void loadHoroscope() {
        // The horoscope always rebuilds its compare moment as now, whatever regenerate the caller
        // had.
        loadTransits(true, true);
    }

    private void loadNumerology() {
        Logger.log("ChartActivity", "Loading numerology report");
        // Unlike the other person-based loaders, the type is stored before loadBirthInfo, so it
        // holds even while the person dialog is open.
        setChartType(ChartSpec.ChartType.NUMEROLOGY);

        loadBirthInfo(new BirthInfoCallback() {
            @Override
            public void onBirthInfo(BirthInfo info) {
                ChartStore.setCurrent(info);

                showChart(info, null);
                // Report type 2 overrides whatever view showChart chose for the numerology spec.
                showReportView(2);

                reportFragment.setChart(ChartSpec.create(ChartSpec.ChartType.NUMEROLOGY
                        , info, null));
                reportFragment.refresh();
            }
        });
    }

    /**
     * A null error shows nothing. The text is first tried as a resource key, and on failure it is
     * shown as given.
     */
    private void showError(String error) {
        if(error==null) return;
        try {
            error = ResourceLookup.of().translate(error);
        } catch(Exception e) {
            // Its not a key
        }
        final String message = String.format(getString(R.string.general_error), error);
        // The view work is posted to the UI thread, so background callbacks can call this. The
        // message hides again after 7000 ms, or 7 seconds.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                errorMessage.setText(message);
                errorComponent.setVisibility(View.VISIBLE);
                errorComponent.postDelayed(new Runnable() {
                    @Override public void run() {
                        errorComponent.setVisibility(View.GONE);
                    }
                }, 7000);
            }
        });
    }

    private String getNewPersonProductId() {
        return "person_new";
    }

    /**
     * Handles both purchasable products. pendingListener decides which one getProduct reports:
     * startExport clears it for the export product, and showPurchaseLimitDialog sets it for a new
     * person slot.
     */
    private class PurchaseListener extends BillingManager.PurchaseCallback {
        public DialogListener pendingListener;

        public PurchaseListener() {
            super(ChartActivity.this);
        }

        @Override public String getProduct() {
            return pendingListener!=null
                    ? getNewPersonProductId()
                    : getExportProductId();
        }

        @Override public void onPurchaseDelayed() {
            Logger.log("ChartActivity", "Purchase delayed");
        }

        @Override public void onProductConsumed(String id) {
            Logger.log("ChartActivity", "Product consumed: " + id);

            loadingOverlay.setLoading(false);

            // A consumed person product raises the stored limit by one and reopens creation with
            // the saved listener; any other id is taken as the export and starts it.
            if(getNewPersonProductId().equals(id)) {
                ChartStore.Settings configuration = ChartStore.getSettings();
                configuration.setPersonLimit(configuration.getPersonLimit() + 1);
                showCreatePersonDialog(pendingListener);
            } else {
                runExport();
            }
        }

        @Override public void onConsumeError(String id) {
            Logger.log("ChartActivity", "Product consume error: " + id);
            loadingOverlay.setLoading(false);
        }
    }
}
