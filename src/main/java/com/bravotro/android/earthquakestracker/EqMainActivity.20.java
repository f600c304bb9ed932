package com.bravotro.android.earthquakestracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import java.util.Locale;
import java.util.Map;
import location.LocationHelper;
import permissions.PermissionHelper;

/**
 * Base activity that joins the earthquake list, the map, alerts and messaging. Much of its state
 * lives in static fields, so it is shared by every instance and survives activity recreation.
 */
public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.RefreshListener,
        SettingsHelper.SettingsChangeListener, GPSTracker.LocationCallback, PointsHelper.OnPointSelectedListener,
        PermissionHelper.PermissionCallbacks, OnMapsSdkInitializedCallback {

    private final Handler uiHandler;
    private final Handler uiHandler2;

    static boolean alertsMuted;
    private static boolean inForeground = false;
    static boolean dataLoaded = false;
    public static boolean eventsLoaded;
    protected static boolean isLoading;
    static boolean isCheckingConnection = false;
    protected static Context appContext;
    public static boolean isAlertsEnabled;

    public static EqMainActivity instance;
    @Nullable
    private GoogleMap googleMap;
    @Nullable
    public EqMapsActivity mapActivity;
    @Nullable
    public EqRecycleListFragment listFragment;

    TextProgressBar progressBar;
    TextProgressBar kpProgressBar;
    TextProgressBar magnitudeBar;
    LinearLayout bottomPanel2;
    GradientProgressDrawable bottomPanel3;
    GradientProgressDrawable depthHelper;

    public static int lastSelectedPosition = -1;
    public static boolean autoRefreshEnabled = true;
    public static boolean autoRefreshEnabled2 = true;
    public static Location lastLocation;
    public static LocationHelper markersManager;

    public static SharedPreferences prefs;
    private static String disclaimerStatus = "";
    protected String fcmToken;

    public static String dateRangeText;

    private CountDownTimer retryTimer;
    private CountDownTimer refreshTimer;
    private CountDownTimer refreshTimer2;
    private EarthquakeListLoadTask loadTask;
    ImageView logoImage = null;

    public static int refreshIntervalMinutes = 5;

    private ConstraintLayout listLayout;
    private ConstraintLayout topLayout;
    protected Menu optionsMenu;
    private final int layoutId;
    private boolean isAlertsRunning;
    private MenuItem refreshMenuItem;
    private MenuItem mapMenuItem;
    private boolean handlingMessage;
    private String pendingSpeech;
    private boolean isFirstLoad;
    private boolean hasResumedOnce;
    private int lastEventIndex;
    MenuItem filterMenuItem;
    private long firstAlertQuakeId;
    private long magnitudeAlertId;
    private boolean boundsVisible;
    private long lastAlertTime;
    private EqDataLoadTask alertTask;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView subtitleText;
    private boolean flagJ1;
    private boolean flagK1;
    private boolean flagL1;
    private boolean flagN1;
    LinearLayout alertLayout;
    private boolean isBackPressed;
    private CheckBox alertCheckBox;

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        // Only the first map callback is used. While googleMap is already set, a later
        // onMapReady() does nothing, so the markers, listeners and camera set up here are not
        // rebuilt.
        if (googleMap == null) {
            googleMap = map;
            if (googleMap != null) {
                // The overlay lock is taken here and must be held exactly once when the release
                // below runs. The else branch further down gives it up around drawEventMarkers()
                // and takes it back, so every path still reaches that release holding it once.
                EqMessagingService.acquireSemaphore();
                refreshMapMarkers();
                clearMarkers(googleMap, appContext);
                setupMarkers();
                postToMainThread();
                refreshMapIcons();
                if (!isSplitActive() && (AppConfig.isLoggingEnabled)) {
                    if (mapActivity != null) {
                        // The same rule appears further down. The status overlay is handled in
                        // single-pane mode only when the widget option is on, and in alerts mode
                        // only when isNotified is set.
                        if ((!isAlertsEnabled && AppConfig.isWidgetEnabled) || (isAlertsEnabled && ( AppConfig.isNotified))) {
                            mapActivity.updateStatusIcon(appContext);
                            EqDataStruct eqData = getEqDataAt(AppConfig.eventCount);
                            if (eqData != null) {
                                Log.i(CheckSeismogramReadyJobService.logTag, "EqMain -on map readu: sel event " + eqData.id);
                            }

                            // A null event, or one whose isMoon is not 1, always takes the else
                            // branch. That branch sets or clears the overlays and moves the
                            // camera.
                            boolean isNewDataAvailable = eqData != null && eqData.isMoon == 1;
                            if (isNewDataAvailable && AppConfig.isVibrateEnabled) {
                                if (AppConfig.isExitPrompted && (AppConfig.selectedEventIndex == 1)) {
                                    EqUtils.addOverlays(googleMap, appContext, AppConfig.resultLimit);
                                    moveCameraToSelected(true, null);
                                } else {
                                    // Redraw the markers without holding the overlay lock
                                    EqMessagingService.releaseSemaphore();
                                    drawEventMarkers();
                                    EqMessagingService.acquireSemaphore();
                                }
                            } else {
                                if (AppConfig.isExitPrompted) {
                                    EqUtils.addOverlays(googleMap, appContext, AppConfig.resultLimit);
                                } else {
                                    EqUtils.clearOverlays();
                                }
                                moveCameraToSelected(true, null);
                            }

                        }
                    }
                    // Clearing this flag limits the event selection and camera move above to one
                    // run, until something sets the flag again.
                    AppConfig.isLoggingEnabled = false;
                }
                EqMessagingService.releaseSemaphore();
                if (googleMap != null) {
                    if (AppConfig.isHeatmapEnabled) {
                        // The my-location layer is kept opposite to isHeatmapEnabled.
                        // setMyLocationEnabled() needs a granted location permission and throws a
                        // SecurityException without one, so the layer is left unchanged when
                        // coarse location is denied.
                        if (googleMap.isMyLocationEnabled()) {
                            if (ContextCompat.checkSelfPermission(
                                    appContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                googleMap.setMyLocationEnabled(false);
                            }
                        }
                    } else {
                        if (!googleMap.isMyLocationEnabled()) {
                            if (ContextCompat.checkSelfPermission(
                                    appContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                googleMap.setMyLocationEnabled(true);
                            }
                        }
                    }
                }

                // Configure map UI
                applyMapSettings();

                // Set up listeners
                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Any camera movement stops the countdown. It only runs out after the
                        // camera has stayed idle.
                        retryTimer.cancel();
                    }
                });

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        refreshMapMarkers();

                        // Cancel and then start, so every idle restarts the countdown at its full
                        // length instead of resuming a partly run timer.
                        retryTimer.cancel();
                        retryTimer.start();

                        if (AppConfig.isFiltered) {
                            // While filtering is on, the first idle only sets boundsVisible.
                            // Events for the visible region load from the second idle onward.
                            if (boundsVisible) {
                                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                                loadEventsInBounds(bounds);
                            }
                            boundsVisible = true;
                        }

                        // Holds the wall-clock time, in milliseconds, of the most recent camera
                        // idle.
                        lastAlertTime = System.currentTimeMillis();
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(@NonNull LatLng latLng) {
                        AppConfig.isElevationShown = false;
                    }
                });

                // inForeground is a one-shot static flag. The initial event is shown once and the
                // flag is then cleared, so later map callbacks fall through to the default camera
                // move.
                if (inForeground) {
                    showInitialEvent();
                    inForeground = false;
                } else if (!isAlertsEnabled) {
                    // Default camera position
                    moveCameraToSelected(true, null);
                }

                if (mapActivity != null) {
                    // Split view with alerts off hides every map overlay control. Each view is
                    // null-checked because the map screen may not have inflated it.
                    if (!isAlertsEnabled && (isSplitActive())) {
                        if (mapActivity.statusText != null)
                            mapActivity.statusText.setVisibility(View.GONE);
                        if (mapActivity.animatedIcon != null)
                            mapActivity.animatedIcon.setVisibility(View.GONE);
                        if (mapActivity.statusIcon != null)
                            mapActivity.statusIcon.setVisibility(View.GONE);
                        if (mapActivity.filterMagIcon != null)
                            mapActivity.filterMagIcon.setVisibility(View.GONE);
                        if (mapActivity.filterTimeIcon != null)
                            mapActivity.filterTimeIcon.setVisibility(View.GONE);
                        if (mapActivity.loadingText != null)
                            mapActivity.loadingText.setVisibility(View.GONE);
                    } else {
                        if (mapActivity != null) {
                            if ((!isAlertsEnabled && AppConfig.isWidgetEnabled) || (isAlertsEnabled && ( AppConfig.isNotified))) {

                                if (mapActivity.filterTimeIcon != null) {
                                    if (AppConfig.isShareEnabled) {
                                        mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                    }

                                }

                                if (mapActivity.filterMagIcon != null) {
                                    if (AppConfig.isShareEnabled) {
                                        mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        mapActivity.filterMagIcon.setVisibility(View.GONE);
                                    }
                                }

                                if (mapActivity.statusIcon != null) {
                                    if (AppConfig.isShareEnabled) {
                                        mapActivity.statusIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        mapActivity.statusIcon.setVisibility(View.GONE);
                                        mapActivity.statusText.setVisibility(View.GONE);
                                    }
                                }

                                if (mapActivity.animatedIcon != null) {
                                    // The animated icon shows only when haptics are on and the
                                    // filter menu item passes isRefreshMenuItemReady(). Otherwise
                                    // its animation is cleared as well, so it does not keep
                                    // running while hidden.
                                    if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                        mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                        setupMapPanels(mapActivity, appContext);
                                    } else {
                                        mapActivity.animatedIcon.setVisibility(View.GONE);
                                        mapActivity.animatedIcon.clearAnimation();
                                    }
                                }

                                mapActivity.updateStatusIcon(appContext);
                            }

                        }
                    }
                }
            }

        }

    }

    /**
     * Callback called as soon as the Maps SDK has been initialized properly.
     *
     * @param renderer The renderer that the Maps SDK will be using.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only these two renderers are logged. Any other value produces no output.
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set the new intent as the current intent
        setIntent(intent);

        AppConfig.isShowLegend = false;
        // Handle the intent
        handleIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Locale currentLocale = Locale.getDefault();
        // Only the language code "es" selects the Spanish disclaimer and EULA texts. Every other
        // language gets the default texts.
        String langCode = currentLocale.getLanguage(); // e.g., "es"

        if (id == ViewIds.menuFilters) {
            showFilterDialog();
            logScreenView("/Filters");
            return true;
        } else if (id == ViewIds.menuDefineZones) {
            logScreenView("/DefineZones");
            // Request code 12 identifies this activity's result when it comes back.
            startActivityForResult(buildShareIntent(), 12);
            return true;
        } else if (id == ViewIds.menuSpaceWeather) {
            logScreenView("/SpaceWeather");
            openKpImagePage();
            return true;
        } else if (id == ViewIds.menuAutoMoveMap) {
            AppConfig.isSnapToGrid = !AppConfig.isSnapToGrid;
            item.setChecked(AppConfig.isSnapToGrid);
            persistPreferences(appContext);
            logScreenView("/AutoMoveMap");
            return true;
        } else if (id == ViewIds.menuAlertSettings) {
            openAlertSettings();
            return true;
        } else if (id == ViewIds.menuShare) {
            // The selected index must lie in 0..size-1. For example, eventCount 3 with 3 overlays
            // is skipped, and so is any index when the list is empty.
            if (AppConfig.eventCount >= 0 && !(EqMessagingService.overlays.size() <= 0) && (AppConfig.eventCount < EqMessagingService.overlays.size())) {
                shareEarthquake(EqMessagingService.overlays.get(AppConfig.eventCount));
            }
        } else if (id == ViewIds.menuSearch) {
            handleSearch("");
        } else if (id == ViewIds.menuShowOnMap) {
            if (AppConfig.eventCount >= 0 && !(EqMessagingService.overlays.size() <= 0) && (AppConfig.eventCount < EqMessagingService.overlays.size())) {
                openEventOnMap(EqMessagingService.overlays.get(AppConfig.eventCount).eqDataStruct);
            }
        } else if (item.getItemId() == ViewIds.menuChangelog) {
            showAlertDialog((Activity)appContext, getString(StringIds.changelogTitle), "CHANGELOG", false);
        } else if (item.getItemId() == ViewIds.menuDisclaimer) {
            if(langCode.equals("es")){
                showAlertDialog((Activity)appContext, getString(StringIds.disclaimerTitle), "DISCLAIMER_ES", false);
            } else {
                showAlertDialog((Activity)appContext, getString(StringIds.disclaimerTitle), "DISCLAIMER", false);
            }
        } else if (item.getItemId() == ViewIds.menuEula) {
            if(langCode.equals("es")){
                showAlertDialog((Activity)appContext, getString(StringIds.eulaTitle), "EULA_ES", false);
            } else {
                showAlertDialog((Activity)appContext, getString(StringIds.eulaTitle), "EULA", false);
            }
        } else if (item.getItemId() == ViewIds.menuCredits) {
            showAlertDialog((Activity)appContext, getString(StringIds.creditsTitle), "CREDITS", true);
        } else if (item.getItemId() == ViewIds.menuFeedback) {
            openFeedback();
        } else if (item.getItemId() == ViewIds.menuSettings) {
            openSettings();
        }

        // Branches that do not return true fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EqUtils.logLifecycle(appContext, "onPause");
        // isShowLegend is true only while paused. onResume(), onStart() and onNewIntent() all set
        // it back to false.
        AppConfig.isShowLegend = true;
        Log.d("setSplit", "OnPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleRequestResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Bundle.getLong() returns 0 for a missing key. Both ids are -1 only when no bundle
            // was passed at all. The keys must match those written in onSaveInstanceState().
            firstAlertQuakeId = savedInstanceState.getLong("selectedProximityEventID");
            magnitudeAlertId = savedInstanceState.getLong("selectedMagnitudeEventID");
        } else {
            magnitudeAlertId = -1;
            firstAlertQuakeId = -1;
        }

        // Restore preferences
        loadSettings(appContext);
        loadPreferences2(appContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppConfig.isNetworkError = false;

        // The static context is pointed at the current activity on every resume and start, so it
        // always refers to the instance in front.
        appContext = this;

        //disable refresh triggers
        autoRefreshEnabled = false;
        EqUtils.logLifecycle(this, "onResume");
        Log.d("setSplit", "OnResume");

        AppConfig.isShowLegend = false;

        SharedPreferences prefs =
                getSharedPreferences("jobStatusPref", MODE_PRIVATE);

        Map<String, ?> allEntries = prefs.getAll();

        // Writes every stored job-status entry to the log as key: value.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Displaying key:value in the log
            Log.d(CheckSeismogramReadyJobService.logTag,
                    entry.getKey() + ": " + entry.getValue().toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // These keys must stay in step with the ones read in onRestoreInstanceState().
        savedInstanceState.putLong("selectedProximityEventID", firstAlertQuakeId);
        savedInstanceState.putLong("selectedMagnitudeEventID", magnitudeAlertId);
        persistPreferences(appContext);


    }

    @Override
    public void onStart() {

        //debug
        Log.d("setSplit", "OnStart");
        isSplitActive();
        if (isFirstLoad) {
            // On the first load, the last selected list position starts from AppConfig.revision.
            lastSelectedPosition = AppConfig.revision;
        }
        // The overlay list is loaded from storage only while it is null, so once per process. A
        // load that yields null or an empty list sets the resync flag and persists it, so that a
        // refresh is requested.
        if (EqMessagingService.overlays == null) {
            EqMessagingService.initOverlayList();
            EqMessagingService.overlays = EqUtils.loadDataList(getApplicationContext(), "eqData");
            if (listFragment != null)
            {
                if (listFragment.adapter != null) {
                    listFragment.adapter.j();
                }
            }
            if (EqMessagingService.overlays != null) {
                if (EqMessagingService.overlays.size() == 0) {
                    EqMessagingService.resyncNeeded = true;
                    RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
                }
            } else {
                EqMessagingService.resyncNeeded = true;
                RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
            }
        }

        // Zones are read from storage once and then kept in the static array.
        if (ListZoneActivity.myZonesArray == null) {
            ListZoneActivity.myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(getApplicationContext());
        }

        super.onStart();

        appContext = this;
        autoRefreshEnabled = false;
        AppConfig.isFirstRun = false;

        AppConfig.isShowLegend = false;

        applyPreferences();
        AppConfig.isNetworkError = false;

        if (!isAlertsRunning) {
            loadSettings(appContext);
            Log.d("loadTrack", "Loaded onStart");
        }

        // When the key has never been stored, the disclaimer status defaults to "NOT checked".
        disclaimerStatus = prefs.getString("skipMessageDisclaimer", "NOT checked");

        // Log lifecycle event
        EqUtils.logLifecycle(appContext, "onStart");

        // Restart the refresh timers
        refreshTimer2.cancel();
        // Only refreshTimer2 is restarted here. refreshTimer is just stopped.
        refreshTimer2.start();
        refreshTimer.cancel();
        isAlertsRunning = false;

        // Load earthquake data
        loadEarthquakeData();
        // Hide the search menu item
        if (optionsMenu != null) {
            filterMenuItem = optionsMenu.findItem(ViewIds.menuSearch);
            if (filterMenuItem != null)
                filterMenuItem.setVisible(false);
        }

        // Fragment cleanup runs only when neither alert flag is set.
        if (!AppConfig.isAlertEnabled && !isAlertsEnabled) {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            if (!isFirstLoad) {
                clearFragmentStack(fragmentManager);
                AppConfig.isAutoRefresh = false;
                int backStackCount = fragmentManager.m0(); // gets the count of the back stack

                if (backStackCount > 0) {
                    // Pop everything in the stack
                    for (; backStackCount > 0; backStackCount = fragmentManager.m0()) {
                        fragmentManager.Z0(); // pops the last transaction from the stack
                    }

                    // Once stacked screens have been popped, the list view's menu items come back
                    // and the current selection is highlighted again.
                    if (!isAlertsEnabled) {
                        AppConfig.isAlertEnabled = false;
                        persistPreferences(appContext);

                        if (refreshMenuItem != null) {
                            refreshMenuItem.setVisible(true);
                        }

                        if (AppConfig.isConnected) {
                            if (mapMenuItem != null) {
                                mapMenuItem.setVisible(true);
                                mapMenuItem.setTitle(getString(StringIds.mapToggleTitle));
                            }
                        }

                        if (optionsMenu != null) {
                            MenuItem menuItem = optionsMenu.findItem(ViewIds.menuFilters);
                            menuItem.setVisible(true);
                        }
                        highlightOverlay(AppConfig.eventCount, EqMessagingService.overlays);
                        refreshListFragment();
                    }
                }
                isFirstLoad = false;

            } else {
                // On the very first load the list view is reset and the alert settings are opened.
                // isFirstLoad is cleared on both paths, so this happens once.
                resetToListView(true, true);
                openAlertSettings();
            }
            isFirstLoad = false;
        }


        if (googleMap != null) {

            if (isAlertsEnabled) {
                if (AppConfig.isNotified) {
                    if (mapActivity != null) {

                        if (mapActivity.filterMagIcon != null) {
                            if (AppConfig.isShareEnabled) {
                                mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                mapActivity.statusIcon.setVisibility(View.VISIBLE);
                            } else {
                                mapActivity.filterMagIcon.setVisibility(View.GONE);
                                mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                mapActivity.statusIcon.setVisibility(View.GONE);
                                mapActivity.statusText.setVisibility(View.GONE);
                            }
                            mapActivity.updateStatusIcon(appContext);
                        }
                        if (mapActivity.animatedIcon != null) {
                            if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                setupMapPanels(mapActivity, appContext);
                            } else {
                                mapActivity.animatedIcon.setVisibility(View.GONE);
                                mapActivity.animatedIcon.clearAnimation();
                            }
                        }
                    }
                }
            } else {
                if (AppConfig.isWidgetEnabled) {
                    if (mapActivity != null && !isSplitActive()) {
                        if (mapActivity.filterMagIcon != null) {
                            if (AppConfig.isShareEnabled) {
                                mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                mapActivity.statusIcon.setVisibility(View.VISIBLE);
                            } else {
                                mapActivity.filterMagIcon.setVisibility(View.GONE);
                                mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                mapActivity.statusIcon.setVisibility(View.GONE);
                                mapActivity.statusText.setVisibility(View.GONE);
                            }
                            mapActivity.updateStatusIcon(appContext);
                        }
                        if (mapActivity.animatedIcon != null) {
                            if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                setupMapPanels(mapActivity, appContext);
                            } else {
                                mapActivity.animatedIcon.setVisibility(View.GONE);
                                mapActivity.animatedIcon.clearAnimation();
                            }
                        }
                    }
                } else {
                    if (mapActivity != null) {
                        if (mapActivity.animatedIcon != null) {
                            mapActivity.animatedIcon.setVisibility(View.GONE);
                            mapActivity.animatedIcon.clearAnimation();
                        }
                    }
                }
            }


            // Same my-location rule as in onMapReady(). The layer is opposite to the heatmap
            // setting and changes only when coarse location is granted.
            if (AppConfig.isHeatmapEnabled) {
                if (googleMap.isMyLocationEnabled()) {

                    //check permission
                    if (ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(false);
                    }
                }
            } else {
                if (!googleMap.isMyLocationEnabled()) {
                    if (ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            }
        }

        loadPreferences2(appContext);

        // The flag is either added or cleared on every start, so a changed setting takes effect
        // without a restart.
        if (AppConfig.isKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Runs only in the non-pro, not-rated state. The marker reset further down has the same
        // guard.
        if (!AppConfig.isPro && !AppConfig.isRated) {
            checkPlayServices();
        }
        loadEarthquakeList();
        hasResumedOnce = true;

        if (!AppConfig.isPro && !AppConfig.isRated) {
            clearMarkers(googleMap, appContext);
            postToMainThread();
            refreshMapIcons();
        }

        // Check if auto-refresh is allowed
        updateAutoRefresh();

        updateLocation();


        // Update alert icon/status
        updateAlertIcon();

        // Allow future refresh operations
        autoRefreshEnabled2 = true;

        // Update analytics consent from the stored consent status
        boolean analytics = isConsentStatusGranted(this);
        setAnalyticsConsent(analytics);


        // An empty stored id means no registration yet, which starts a token request below.
        fcmToken = getRegistrationId(appContext);

        // Without a passing Play Services check, no token is requested and no purchase check runs.
        // Only the status texts report the problem.
        if (checkPlayServices()) {

            if (fcmToken.equals("")) {
                subtitleText.setText("Requesting registration id.");
                statusText.setText("Waiting...");
                FirebaseMessaging.l().o().b(new OnCompleteListener<String>() {
                    @Override
                    public void a(@NonNull Task<String> task) {
                        if (!task.m()) {
                            Log.w("EqMain", "Fetching FCM registration token failed", task.h());
                            // A failed request leaves the token empty, so the next start asks
                            // again.
                            fcmToken = "";
                            subtitleText.setText("Registration Failed.");
                            statusText.setText("...");
                            return;
                        }

                        // Get new FCM registration token
                        fcmToken = task.i();
                        Log.e("newToken if we missed", fcmToken);

                        // A null token is treated like a failure and stored as an empty string.
                        if (fcmToken != null) {
                            if (fcmToken.equals("")) {
                                subtitleText.setText("Registration Failed.");
                                statusText.setText("....");
                            } else {

                                // The purchase check runs only with a non-empty token. The cached
                                // path and the fetched path both end here.
                                checkPurchaseStatus();
                            }
                        } else {
                            fcmToken = "";
                            subtitleText.setText("Registration Failed.");
                            statusText.setText("...");
                        }
                    }
                });
            } else {
                checkPurchaseStatus();
            }
        } else {
            subtitleText.setText("Google Play Services out of date");
            statusText.setText("Please install latest version");
        }
    }

}
