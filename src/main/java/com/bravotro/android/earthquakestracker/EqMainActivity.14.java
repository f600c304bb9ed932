package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import permission.PermissionHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import preferences.AppPreferences;
import settings.SettingsStore;

/**
 * Base activity that checks connectivity, builds the sort spinner, switches split layouts, and
 * loads earthquake lists and map overlays.
 */
public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.RefreshListener, AlertSoundManager.ListChangeListener, GPSTracker.LocationUpdateListener, EarthquakeChartFragment.MapActionListener, PermissionHelper.CacheCallback, OnMapsSdkInitializedCallback {

    private static final String TAG = "setSplit";

    private static TextView statusTextView;
    private TextView statusText;
    private TextView subtitleText;
    private ImageView statusIcon;

    private GoogleMap googleMap;

    private ConstraintLayout topLayout;
    private ConstraintLayout listLayout;
    private Spinner sortSpinner;

    LinearLayout alertLayout;
    LinearLayout bottomPanel2;

    TextProgressBar magnitudeBar;
    TextProgressBar progressBar;
    TextProgressBar kpProgressBar;

    Animation blinkAnimation;

    private ImageView iconImage;

    public EqRecycleListFragment listFragment;

    // Handlers and state flags
    Handler mainHandler;
    boolean isLoadingEvents;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    int proximityAlertVisibility;
    int magnitudeAlertVisibility;
    int moonLayoutVisibility;
    int bottomVisibility;
    int filtersStatusVisibility;
    int nearRealTimeVisibility;


    private boolean isLoadingInProgress;
    private boolean queryCanceled;

    public static boolean isAlertsEnabled;
    protected static boolean isConnected;
    protected static boolean autoPlayEnabled;
    protected static Context appContext;

    private EarthquakeChartFragment dataHelper;

    public static SharedPreferences prefs;
    /**
     * Starts at -1, so the first applySplitMode call goes ahead for any revision other than -1.
     */
    public static int lastSelectedPosition = -1;

    static boolean isCheckingConnection = false;
    private CountDownTimer refreshTimer;
    private CountDownTimer refreshTimer2;
    private CountDownTimer alertTimer;
    private CountDownTimer autoRefreshTimer;
    private ArrayList<String> pendingIds;

    private FetchEarthquakesTask fetchTask;
    GradientProgressDrawable depthHelper;
    GradientProgressDrawable dismissController;
    SettingsStore settingsStore;

    /**
     * Checks if the device is connected to the internet.
     *
     * @param showDialog If true, shows a dialog on no connection; otherwise restarts the retry timer.
     */
    protected boolean checkConnection(boolean showDialog) {
        // Returns false without checking when there is no context or a check is already running.
        // The flag is static, so it is shared by every instance, and each path below that gets
        // past this guard clears it before returning.
        if (appContext == null) return false;
        if (isCheckingConnection) return false;

        isCheckingConnection = true;
        statusText.setText(getString(StringIds.checkingConnection));
        subtitleText.setText(getString(StringIds.checkingConnectionHint));

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] networkInfos = manager.getAllNetworkInfo();
            if (networkInfos != null) {
                // The first network that is connected or connecting is enough. Only that path
                // starts the seismic task, and it returns at once.
                for (NetworkInfo info : networkInfos) {
                    if (info != null && info.isConnectedOrConnecting()) {
                        isConnected = true;
                        statusText.setText(getString(StringIds.connectionAvailable));
                        subtitleText.setText(getString(StringIds.connectionAvailableHint));
                        statusIcon.setImageResource(DrawableIds.connectionStatus);
                        // AppConfig.isPro follows the connection result: true when a network is
                        // found, false below when none is.
                        AppConfig.isPro = true;
                        startSeismicTask();
                        isCheckingConnection = false;
                        return true;
                    }
                }
            }
        }

        statusText.setText(getString(StringIds.connectionUnavailable));
        subtitleText.setText(getString(StringIds.connectionUnavailableHint));
        statusIcon.setImageResource(DrawableIds.connectionStatus);
        isConnected = false;
        AppConfig.isPro = false;
        isCheckingConnection = false;

        if (showDialog) {
            String title = getString(StringIds.noConnectionTitle);
            String message = getString(StringIds.noConnectionMessage) + getString(StringIds.noConnectionAdvice);
            showConfirmDialog(title, message, true);
        } else {
            // Cancelling before start makes the retry countdown begin again from its full length,
            // so only one countdown runs.
            refreshTimer.cancel();
            refreshTimer.start();
        }
        return false;
    }

    public void setOverlayIcons(int splitIcon, int splitProgressIcon) {
        depthHelper.setPrimary(androidx.core.content.res.i_2.d(getResources(), splitIcon, null));
        depthHelper.setSecondary(androidx.core.content.res.i_2.d(getResources(), splitProgressIcon, null));
    }


    public void setSplitOverlayIcon(int splitIcon, int splitProgressIcon) {
        dismissController.setPrimary(androidx.core.content.res.i_2.d(getResources(), splitIcon, null));
    }


    /**
     * The entries come from the alternate array when AppConfig.isConnected is set, plus one extra
     * entry when AppConfig.isBackPressed is set.
     */
    public void setupSortSpinner() {
        Resources res = getResources();
        pendingIds = new ArrayList<>();
        String selectedValue = "";

        if (AppConfig.isConnected) {
            Collections.addAll(pendingIds, res.getStringArray(ArrayIds.sortOptionsAlt));
        } else {
            Collections.addAll(pendingIds, res.getStringArray(ArrayIds.sortOptions));
        }

        if (AppConfig.isBackPressed) {
            pendingIds.add(getString(StringIds.extraSortOption));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, pendingIds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Select the spinner entry that matches the current sort mode
        switch (AppConfig.retryCount) {
            case 0:
                selectedValue = "Time";
                break;
            case 1:
                selectedValue = "Magnitude";
                break;
            case 2:
                selectedValue = "Depth";
                break;
            case 3:
                selectedValue = "Distance";
                break;
            case 4:
                selectedValue = "Antipode";
                break;
            case 5:
                selectedValue = "Moon";
                break;
        }

        sortSpinner.setSelection(adapter.getPosition(selectedValue));
        // Resets both sort fields on EqMessagingService to -1 after the spinner is set up.
        EqMessagingService.sortIndex = -1;
        EqMessagingService.sortType = -1;
        refreshSelectedOverlay();
    }


    /**
     * Always false while alerts are enabled. Otherwise true when refreshing or when the revision
     * is non-zero.
     */
    public boolean isSplitActive() {
        if (isAlertsEnabled){
            return false;

        }
        return AppConfig.isRefreshing || AppConfig.revision != 0;

    }


    /**
     * A new adapter is built on every call. The call does nothing when no list fragment is
     * attached.
     */
    public void updateQuakeList(List<MyOverlay> items) {
        if (listFragment != null) {
            listFragment.adapter = new EarthquakeListAdapter(appContext, LayoutIds.quakeListItem, items);
            listFragment.setListAdapter(listFragment.adapter);
            listFragment.adapter.refreshItems();
        }
    }

    /**
     * Applies AppConfig.revision as a layout: 0 shows everything, 1 shows only the map, and 2
     * shows only the map with AppConfig.isRefreshing set. It does nothing while alerts are
     * enabled, and does nothing when the revision equals the last one applied.
     */
    public void applySplitMode() {
        if (appContext == null){
            return;
        }
        if (isAlertsEnabled){
            return;
        }
        if (lastSelectedPosition == AppConfig.revision) {
            return;
        }
        lastSelectedPosition = AppConfig.revision;
        Log.d(TAG, "Set Split count=" + AppConfig.revision);
        try {
            iconImage = findViewById(ResourceIds.splitIcon);
            int splitCount = AppConfig.revision;
            if (splitCount == 0) {
                setupFragments(null);
                AppConfig.isRefreshing = false;
                AppConfig.isSplitExpanded = false;
                iconImage.setImageResource(DrawableIds.iconNoSplit);
                iconImage.setImageAlpha(255);
                refreshAlertViews();
                readKpIndex();
            } else if (splitCount == 1) {
                setupFragments(null);
                AppConfig.isRefreshing = false;
                iconImage.setImageAlpha(100);
                iconImage.setImageResource(DrawableIds.iconSingleSplit);
                // Saved before the views are hidden, so the stored visibilities describe the
                // layout as it was. Mode 2 hides the same views without saving them.
                saveLayoutVisibility(appContext);
                topLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                alertLayout.setVisibility(View.GONE);
                kpProgressBar.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                showMapFragment();
            } else if (splitCount == 2) {
                setupFragments(null);
                AppConfig.isRefreshing = true;
                iconImage.setImageResource(DrawableIds.iconDoubleSplit);
                iconImage.setImageAlpha(255);
                topLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                alertLayout.setVisibility(View.GONE);
                kpProgressBar.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                showMapFragment();
                Toast.makeText(appContext, getString(StringIds.splitMapNotice), Toast.LENGTH_LONG).show();
            }
            // The overlay list is reloaded while holding the EqMessagingService semaphore, the
            // same one loadLatestQuakes takes around its overlay work.
            EqMessagingService.acquireSemaphore();
            reloadOverlayList();
            EqMessagingService.releaseSemaphore();
            persistPreferences(appContext);
        } catch (IllegalStateException e) {
            // Forgetting the applied revision makes the next call try the same mode again instead
            // of skipping it.
            lastSelectedPosition = -1;
            e.printStackTrace();
            Log.d(TAG, "Set Split error:" + e.toString());
        }
    }


    /**
     * After a license change, the sync is skipped for "free" and "subs" licenses. Without a
     * change, it always runs.
     */
    public void refreshIfAllowed(boolean licenseChanged) {
        if (licenseChanged) {
            if (AppConfig.licenseType.equals("free") || AppConfig.licenseType.equals("subs")) {
                return;
            }
            startSyncTask();
        } else {
            startSyncTask();
        }
    }


    /**
     * Changes only the Configuration passed in. It does not update resources itself.
     */
    void applyLocale(Configuration config, Locale targetLocale) {
        // Update the configuration with the new locale
        config.setLocale(targetLocale);
    }

    /**
     * Returns early while AppConfig.isShowMarkers or AppConfig.isShowLegend is set.
     * RefreshPreferences.needsRefresh picks one of two branches: start a fetch, or rebuild the
     * list from overlays already held.
     */
    protected void loadLatestQuakes() {
        if (AppConfig.isShowMarkers || AppConfig.isShowLegend) {
            Log.d(TAG, "loadLatestQuakes isOnStop or Pause");
            return;
        }
        refreshTtsState();

        if (isLoadingEvents) {
            return;
        }
        // Set before any work, so calls made during the load return early. The resync branch
        // leaves it set when this method returns. Only the other branch clears it.
        isLoadingEvents = true;
        EqUtils.logCall(appContext, "loadLatestQuakes");
        isNetworkAvailable();
        bottomPanel2.setVisibility(View.GONE);
        if (!AppConfig.isBackPressed) {
            alertLayout.setVisibility(View.GONE);
        }
        magnitudeBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        kpProgressBar.setVisibility(View.GONE);

        if (refreshTimer2 != null) {
            refreshTimer2.cancel();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
        }
        if (autoRefreshTimer != null) {
            autoRefreshTimer.cancel();
        }
        Log.d(TAG, "loadLatestQuakes");
        applySplitMode();
        EqMessagingService.resyncNeeded = RefreshPreferences.needsRefresh(appContext);
        if (EqMessagingService.resyncNeeded) {
            Log.d(TAG, "loadLatestQuakes needs refrash: YES");
            EqMessagingService.acquireSemaphore();
                // AppConfig.isRated is set true once a fetch starts, so later resync calls skip
                // the fetch while it stays true.
                if (!AppConfig.isRated) {
                    // The swipe spinner is shown when alerts are enabled or when
                    // AppConfig.isAlertEnabled is off.
                    boolean showProgressBar = isAlertsEnabled || !AppConfig.isAlertEnabled;
                    if (listFragment != null && showProgressBar) {
                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.k()) {
                                listFragment.swipeRefresh.setRefreshing(true);
                            }
                        }
                    }
                    refreshMapMarkers();
                    clearMarkers(googleMap, appContext);
                    postToMainThread();
                    refreshMapIcons();
                    if (EqMessagingService.overlays != null){
                        EqMessagingService.overlays.clear();
                        cleanUpResources();
                    }
                    AppConfig.isRated = true;
                    String[] keys = getSettingKeys();
                    if (dataHelper != null) {
                        dataHelper.cancelLoading();
                    }
                    startFetchTask(keys);
                }
                EqMessagingService.releaseSemaphore();



        } else {
            // Refresh list
            Log.d(TAG, "loadLatestQuakes needs refrash: NO");
            EqMessagingService.acquireSemaphore();
            boolean showProgressBar = isAlertsEnabled || !AppConfig.isAlertEnabled;
            if (showProgressBar && listFragment != null) {
                SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                if (swipeRefresh != null) {
                    if (swipeRefresh.k()) {
                        listFragment.swipeRefresh.setRefreshing(false);
                    }
                }
            }

            AppConfig.isShowLegend = false;
            AppConfig.isPro = false;
            isLoadingInProgress = false;
            if (AppConfig.isAlertEnabled) {
                if (dataHelper != null) {
                    dataHelper.startLoading();
                }
            }
            loadEarthquakeData();
            loadEarthquakeList();
            // An empty overlay list sets eventCount to -1, meaning nothing is selected.
            if (EqMessagingService.overlays.size() == 0) {
                AppConfig.eventCount = -1;
                updateSelectedMarker();
            } else {
                // An index past the end wraps to the first event. For example, eventCount 7 with 5
                // overlays becomes 0.
                if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
                    AppConfig.eventCount = 0;
                }
                // In split mode 2, AppConfig.isRefreshing is true and the highlight is skipped.
                if (!AppConfig.isRefreshing) {
                    postToMainThread();
                    highlightOverlay(AppConfig.eventCount, EqMessagingService.overlays);
                }

                // The bounds check keeps get() from running with -1 or an index past the end.
                if (AppConfig.eventCount >= 0 && EqMessagingService.overlays.size() > 0 && AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    EqMessagingService.overlays.get(AppConfig.eventCount).isSelected = true;
                }

                reloadEarthquakes();
                // Index 0 centres the camera on a point computed from AppConfig.resultLimit. Any
                // other index moves to the selected event.
                if (AppConfig.selectedEventIndex == 0) {
                    moveCameraToSelected(true, EqUtils.getMapCenter(googleMap, appContext, AppConfig.resultLimit));
                } else {
                    moveCameraToSelected(true, null);
                }
            }
            cleanUpResources();
            EqMessagingService.releaseSemaphore();
            // The semaphore is released across handleIntent, so it runs without holding it, and is
            // taken again afterwards.
            handleIntent();
            EqMessagingService.acquireSemaphore();
            isLoadingEvents = false;
            updateKpIndexImage();

            // Cancel followed by start restarts the periodic countdown from its full length after
            // each list refresh.
            if (refreshTimer2 != null) {
                refreshTimer2.cancel();
            }
            if (refreshTimer2 != null) {
                refreshTimer2.start();
            }
            loadListEarthquakes();
            readKpIndex();
            EqMessagingService.releaseSemaphore();
        }
    }



    /**
     * prefs is static and created on the first call, then reused by every instance. The alert
     * layouts default to GONE and the others to VISIBLE. The keys must match the stored ones
     * exactly, including case.
     */
    public void loadPreferences(Context appContext) {
        if (appContext == null) return;

        if (prefs == null) {
            prefs = AppPreferences.getInstance(appContext);
        }

        proximityAlertVisibility = prefs.getInt("layoutALertProximityV", View.GONE);
        magnitudeAlertVisibility = prefs.getInt("layoutALertMagnitudeV", View.GONE);
        moonLayoutVisibility = prefs.getInt("moonAndProgressBarLayoutV", View.VISIBLE);
        bottomVisibility = prefs.getInt("progressBarKpIndexV", View.VISIBLE);
        filtersStatusVisibility = prefs.getInt("tvFiltersStatusV", View.VISIBLE);
        nearRealTimeVisibility = prefs.getInt("layoutNearRealTimeV", View.VISIBLE);

    }


}
