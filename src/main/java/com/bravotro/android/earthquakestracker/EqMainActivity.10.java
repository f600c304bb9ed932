package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.AppContextHelper;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import com.bravotro.android.earthquakestracker.utils.UtilTime;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import okhttp3.MediaType;

/**
 * Main earthquake activity.
 * 
 * It is responsible for:
 * - Managing the list fragment
 * - Showing and hiding the map fragment
 * - Persisting user preferences
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback,
        EqRecycleListFragment.ItemSelectionListener, ListChangeSource.ListChangeListener,
        GPSTracker.LocationUpdateListener,
        MapActionSource.MapActionListener, f5.b_2.a_2,
        OnMapsSdkInitializedCallback {

    Handler mainHandler;

    static boolean enabled = true;
    static boolean dataLoaded = false;
    private static String cachedTitle = null;

    protected static Context appContext;
    public static boolean isAlertsEnabled;

    public EqMapsActivity mapActivity;

    protected TextToSpeech tts;
    public static final MediaType MEDIA_TYPE_TEXT = MediaType.d("text/plain; charset=utf-8");


    public static SharedPreferences prefs;

    TextProgressBar kpProgressBar;
    TextProgressBar progressBar;

    public static EqMainActivity instance;

    private static TextView statusTextView;

    private LinearLayout filterPanel = null;
    private LinearLayout headerLayout = null;
    private FrameLayout mapContainer2 = null;
    private ConstraintLayout mapPanel = null;

    private ConstraintLayout listLayout = null;

    private GoogleMap googleMap = null;

    private EqMapFragment detailPanel;
    private ConstraintLayout topLayout = null;

    LinearLayout alertLayout;
    private ImageView iconImage;

    public EqRecycleListFragment listFragment;

    private GPSTracker gpsTracker;
    private PowerManager.WakeLock wakeLock;
    private l3.i_2 serviceHelper;

    int proximityAlertVisibility;
    int magnitudeAlertVisibility;
    int moonLayoutVisibility;
    int bottomVisibility;
    int filtersStatusVisibility;
    int nearRealTimeVisibility;

    private MapEarthquakeLoadTask mapLoadTask;
    private final Handler uiHandler;
    private EarthquakeListLoadTask listLoadTask;

    /**
     * Returns -1 and leaves loadCount alone when there are no overlays or the index is -1. An
     * index past the end also resets loadCount to -1. Otherwise it returns the new loadCount after
     * posting to the main thread.
     */
    private int updateSelectedOverlay(int eventIndex) {
        if (EqMessagingService.overlays == null)
            return -1;
        if (eventIndex >= EqMessagingService.overlays.size()) {
            AppConfig.loadCount = -1;
            return -1;
        }
        if (eventIndex == -1)
            return -1;

        AppConfig.loadCount = EqMessagingService.updateExistingEvent(
                EqMessagingService.overlays.get(eventIndex).eqDataStruct, appContext, googleMap,
                UtilTime.sharedOverlays, false, false);
        postToMainThread();
        return AppConfig.loadCount;
    }

    private void clearFragmentStack(FragmentManager fm) {
        // When not connected, returns without hiding the map container or removing the fragment.
        if (!AppConfig.isConnected)
            return;

        if (mapContainer2 != null)
            mapContainer2.setVisibility(View.GONE);
        if (detailPanel != null) {
            // The fragment's map view reference is dropped before the fragment is removed.
            detailPanel.mapView = null;
            fm.m().n(detailPanel).h();
        }
    }

    @f5.a_2(1)
    private void gpsTrackerStartGetLocationPermission() {

        // prefs is static and may not be set yet when the permission result arrives.
        if (prefs == null) {
            prefs = l0.b_2.a(getApplicationContext());
        }

        // The grant state is written to prefs either way. Location is requested only when coarse
        // location is granted.
        if (f5.b_2.a(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
            gpsTracker.startGetLocation(true);
        } else {
            prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
        }
    }

    private void refreshListFragment() {
        // Show the list & filter panel
        if (headerLayout != null) {
            headerLayout.setVisibility(View.VISIBLE);
        }
        if (filterPanel != null) {
            filterPanel.setVisibility(View.VISIBLE);
        }
        if (mapPanel != null) {
            mapPanel.setVisibility(View.VISIBLE);

        }

    }

    private void resetToListView(boolean reloadData, boolean isChange) {

        // Nothing is reset while alerts are enabled.
        if (isAlertsEnabled) {
            return;
        }

        final EqMapsActivity mapFragment = mapActivity;
        final FragmentManager fm = getSupportFragmentManager();

        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.GONE);
        }
        if (mapFragment != null) {
            // Clearing googleMap makes loadMapEarthquakes return early until a new map is set.
            googleMap = null;
            fm.m().n(mapFragment).h();
            mapActivity = null;
            AppConfig.isWidgetEnabled = false;

        }

        // Loads the saved visibility values, so it must run before they are applied below.
        loadPreferences(appContext);
        topLayout.setVisibility(this.proximityAlertVisibility);
        listLayout.setVisibility(this.magnitudeAlertVisibility);
        alertLayout.setVisibility(this.moonLayoutVisibility);
        kpProgressBar.setVisibility(this.bottomVisibility);
        statusTextView.setVisibility(this.filtersStatusVisibility);
        mapPanel.setVisibility(this.nearRealTimeVisibility);
        if (mapContainer2 != null)
            mapContainer2.setVisibility(View.GONE);
        iconImage.setImageAlpha(100);
        iconImage.setImageResource(DrawableIds.logoDrawable);


        AppConfig.isRefreshing = false;
        AppConfig.isBackPressed = false;

        if (reloadData) {
            // The overlay list is rebuilt while EqMessagingService's semaphore is held.
            // Preferences are saved only after the semaphore is released.
            EqMessagingService.acquireSemaphore();
            reloadOverlayList();
            EqMessagingService.releaseSemaphore();
            persistPreferences(EqMainActivity.appContext);
        }
    }

    private void speakIfEnabled(String text) {
        // Speaks only when voice is on, the legend is closed, speech is not paused and tts exists.
        // The utterance is always posted to the UI thread.
        if (AppConfig.isVoiceEnabled && !AppConfig.isLegendOpen && !AppConfig.isSpeechPaused && tts != null) {
            runOnUiThread(() -> speak(UtilTime.toSpeechText(text, EqMainActivity.appContext), 1));
        }
    }

    public static int getVersionCode(Context context) {

        final String packageName = context.getPackageName();
        try {

            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so the checked exception is rethrown
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void selectOverlay2(int eventIndex) {

        if (EqMessagingService.overlays == null) {
            return;
        }
        if (EqMessagingService.overlays.size() == 0) {
            return;
        }

        // While refreshing, the index is mapped through selectOverlay3 and the raw index is kept
        // in loadCount. The bounds check below guards against the mapped value being out of range.
        if (AppConfig.isRefreshing) {
            AppConfig.eventCount = selectOverlay3(eventIndex);
            AppConfig.loadCount = eventIndex;

        } else {
            AppConfig.eventCount = eventIndex;
        }
        postToMainThread();

        if (EqMessagingService.overlays.size() > 0 && AppConfig.eventCount >= 0
                && AppConfig.eventCount < EqMessagingService.overlays.size()) {
            EqMessagingService.overlays.get(AppConfig.eventCount).isSelected = true;
        }
        moveCameraToSelected(false, null);


    }

    private void showToast(final String toastMsg, boolean success) {

        runOnUiThread(() -> {
            int toastDuration = Toast.LENGTH_SHORT;
            // A successful result is shown for the long duration and a failure for the short one.
            if (success)
                toastDuration = Toast.LENGTH_LONG;

            Toast.makeText(EqMainActivity.appContext, toastMsg, toastDuration).show();

        });

    }

    private Date parseUtcDate(String message) {
        Date date = null;
        try {
            String dateWord = "UTC: <b>";
            int utcIndex = message.indexOf(dateWord);
            // Takes the text between "UTC: <b>" and the next "</b>" and parses it with the
            // configured date and time patterns. Any failure, such as a missing marker or a
            // pattern mismatch, gives null.
            Date parsedDate = AppContextHelper.parseDate(message.substring(utcIndex + dateWord.length(),
                    message.indexOf("</b>", utcIndex)),
                    AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern);
            date = parsedDate;
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    private void releaseWakeLock() {
        // Releasing a wake lock that is not held throws, hence the isHeld check. The field is
        // cleared either way so the lock is never reused.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }

    private boolean isNetworkAvailable() {

        return EqMessagingService.shouldFullResync(appContext);

    }

    private void showRefreshing() {

        // Acts only while appContext is an Activity that is not finishing. The indicator stays
        // hidden when alerts are enabled in AppConfig but not in this activity. If refreshing is
        // already shown, it is not set again.
        if (appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
            boolean isInUI = true;

            if (!isAlertsEnabled && AppConfig.isAlertEnabled)
                isInUI = false;
            if (isInUI && listFragment != null) {
                if (listFragment.swipeRefresh != null && !listFragment.swipeRefresh.k()) {
                    listFragment.swipeRefresh.setRefreshing(true);
                }
            }

        }
    }

    private void loadMapEarthquakes(GoogleMap map) {
        if (map == null)
            return;

        // The bounds are read here on the calling thread before the task starts. GoogleMap calls
        // such as getProjection must run on the main thread.
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = visibleRegion.latLngBounds;

        refreshMapMarkers();
        (mapLoadTask = new MapEarthquakeLoadTask(bounds)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadListEarthquakes() {
        // Any running data task is cancelled before a new list load is started.
        cancelDataTask();
        (listLoadTask = new EarthquakeListLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int indexOfEarthquake(long targetId, ArrayList<EqDataStruct> arrayList) {
        int counter = 0;
        for (EqDataStruct entry : arrayList) {
            // Returns the position of the first entry with a matching id, or -1 when there is
            // none, including for an empty list.
            if (entry.id == targetId) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    private static double getDoublePref(SharedPreferences preferences, String key, double defaultValue) {
        // Reads a double stored as the raw IEEE 754 bit pattern of a long, which keeps it exact.
        // The key must have been written as a long of those bits; SharedPreferences throws
        // ClassCastException if it holds another type.
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    /**
     * Returns false only for a null context. Coordinates are rounded to 2 decimals (37.7749
     * becomes 37.77) and magnitudes to 1. apply() writes asynchronously, but the derived values
     * below are computed from AppConfig, not from the stored prefs.
     */
    public static boolean persistPreferences(Context context) {

        if (context == null)
            return false;
        if (prefs == null) {
            prefs = l0.b_2.a(context);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("isLive", AppConfig.liveMode);
        putDoubleValue(editor, "maxLat", UtilTime.roundTo(AppConfig.northLimit, 2));
        putDoubleValue(editor, "minLat", UtilTime.roundTo(AppConfig.southLimit, 2));
        putDoubleValue(editor, "maxLon", UtilTime.roundTo(AppConfig.maxLongitude, 2));
        putDoubleValue(editor, "minLon", UtilTime.roundTo(AppConfig.westLimit, 2));
        // When not calibrated, this branch also copies magnitudeStep into defaultMagnitude as a
        // side effect of saving.
        if (AppConfig.isCalibrated)
            putDoubleValue(editor, "minMag", UtilTime.roundTo(AppConfig.magnitudeStep, 1));
        else
            putDoubleValue(editor, "minMag",
                    UtilTime.roundTo(AppConfig.defaultMagnitude = AppConfig.magnitudeStep, 1));
        putDoubleValue(editor, "minMagFilterList", UtilTime.roundTo(EqMainActivity.getMinMagnitude(), 1));

        editor.putInt("minDepth", AppConfig.selectedIndex);
        editor.putInt("maxDepth", AppConfig.requestTimeoutMs);
        editor.putFloat("myLat", (float) UtilTime.roundTo(AppConfig.mapZoomLevel, 2));
        editor.putFloat("myLon", (float) UtilTime.roundTo(AppConfig.currentLongitude, 2));
        editor.putBoolean(context.getResources().getString(StringIds.mapReadyKey), AppConfig.isMapReady);
        editor.putInt(context.getResources().getString(StringIds.unitIndexKey), AppConfig.unitIndex);
        editor.putBoolean(context.getResources().getString(StringIds.refreshingKey), AppConfig.isRefreshing);
        editor.putBoolean(context.getResources().getString(StringIds.alertEnabledKey), AppConfig.isAlertEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.notifiedKey), AppConfig.isNotified);
        editor.putBoolean(context.getResources().getString(StringIds.autoRefreshKey), AppConfig.isAutoRefresh);
        // The stored value is the negation of isLocationReady, so whatever reads this key must
        // negate it again.
        editor.putBoolean(context.getResources().getString(StringIds.locationReadyKey), !AppConfig.isLocationReady);
        putDoubleValue(editor, "maxLatHist", UtilTime.roundTo(AppConfig.maxLatitude, 2));
        putDoubleValue(editor, "minLatHist", UtilTime.roundTo(AppConfig.minLatitude, 2));
        putDoubleValue(editor, "maxLonHist", UtilTime.roundTo(AppConfig.mapMaxLongitude, 2));
        putDoubleValue(editor, "minLonHist", UtilTime.roundTo(AppConfig.minLongitude, 2));
        putDoubleValue(editor, "minMagHist", UtilTime.roundTo(AppConfig.currentLatitude, 1));
        editor.putInt("minDepthHist", AppConfig.currentPage);
        editor.putInt("maxDepthHist", AppConfig.listLimit);
        editor.putString(context.getResources().getString(StringIds.searchQueryKey), AppConfig.searchQuery);
        editor.putString(context.getResources().getString(StringIds.sortOrderKey), AppConfig.sortOrder);
        editor.putBoolean(context.getResources().getString(StringIds.shareEnabledKey), AppConfig.isShareEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.hapticEnabledKey), AppConfig.isHapticEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.snapToGridKey), AppConfig.isSnapToGrid);
        editor.putBoolean(context.getResources().getString(StringIds.legendOpenKey), AppConfig.isLegendOpen);
        editor.putBoolean("IS_SETUP_WIZARD_SHOW_FIRST_TIME", AppConfig.isSmoothScroll);
        editor.putBoolean("IS_SETUP_WIZARD_SHOW", AppConfig.isAnimated);
        editor.putBoolean(context.getResources().getString(StringIds.zoomEnabledKey), AppConfig.isZoomEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.drawerOpenKey), AppConfig.isDrawerOpen);
        editor.putInt("SHOW_MOON_PHASE_ON_MAP_STATUS", AppConfig.selectedEventIndex);
        editor.putInt("SPLIT_SCREEN_STATUS", AppConfig.revision);
        editor.apply();

        if (AppConfig.isMapReady) {
            Date dateA = AppContextHelper.parseIsoDate(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date dateB = AppContextHelper.parseIsoDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Minutes between the two ISO timestamps. Example: values two hours apart give 7200000
            // ms / 60000 = 120.
            AppConfig.startTimeMillis = (dateA.getTime() - dateB.getTime()) / (60 * 1000);
        } else {
            // unitIndex is taken as a number of days and turned into minutes. Example: 7 gives 7 *
            // 24 * 60 = 10080.
            AppConfig.startTimeMillis = AppConfig.unitIndex * 24 * 60;
        }
        // Uses the span just computed, so it must stay after that branch. Example: 10080 minutes
        // gives 0.75 / 10080, about 7.4e-5.
        AppConfig.bearingDegrees = 0.75f / AppConfig.startTimeMillis;
        return true;
    }

    public static void cleanUpResources() {
        // Runs adapter.j() on the main thread, either directly or posted through runOnUiThread. On
        // a thread with no Looper, nothing is done.
        if (EqMainActivity.instance != null && Looper.myLooper() != null
                && android.os.Looper.getMainLooper() != null) {
            if (Looper.myLooper() == android.os.Looper.getMainLooper()) {
                if (instance.listFragment != null && instance.listFragment.adapter != null)
                    instance.listFragment.adapter.j();

            } else {
                instance.runOnUiThread(() -> {
                    if (instance.listFragment != null && instance.listFragment.adapter != null)
                        instance.listFragment.adapter.j();

                });
            }
        }
    }

    /**
     * Only the first direction found is replaced, because the checks form an else-if chain. Longer
     * abbreviations are tested before the single letters. The surrounding spaces mean a direction
     * only matches as a separate word.
     */
    private String expandCompassDirections(String place) {
        if (place.contains(" ENE ")) {
            place = place.replace(" ENE ", getString(StringIds.eastNortheast));

        } else if (place.contains(" NNE ")) {
            place = place.replace(" NNE ", getString(StringIds.northNortheast));
        } else if (place.contains(" WNW ")) {
            place = place.replace(" WNW ",
                    getString(StringIds.westNorthwest));
        } else if (place.contains(" SE ")) {
            place = place.replace(" SE ",
                    getString(StringIds.southEast));

        } else if (place.contains(" SSW ")) {
            place = place.replace(" SSW ",
                    getString(StringIds.southSouthwest));

        } else if (place.contains(" NNW ")) {
            place = place.replace(" NNW ", getString(StringIds.northNorthwest));
        } else if (place.contains(" WSW ")) {
            place = place.replace(" WSW ", getString(StringIds.westSouthwest));
        } else if (place.contains(" NW ")) {
            place = place.replace(" NW ", getString(StringIds.northwest));

        } else if (place.contains(" SSE ")) {
            place = place.replace(" SSE ", getString(StringIds.southSoutheast));
        } else if (place.contains(" SW ")) {
            place = place.replace(" SW ", getString(StringIds.southwest));
        } else if (place.contains(" NE ")) {
            place = place.replace(" NE ", getString(StringIds.northeast));
        } else if (place.contains(" N ")) {
            place = place.replace(" N ", getString(StringIds.north));
        } else if (place.contains(" E ")) {
            place = place.replace(" E ", getString(StringIds.east));
        } else if (place.contains(" S ")) {
            place = place.replace(" S ", getString(StringIds.south));
        } else if (place.contains(" W ")) {
            place = place.replace(" W ", getString(StringIds.west));

        } else if (place.contains(" ESE ")) {
            place = place.replace(" ESE ", " " + getString(StringIds.eastSoutheast) + " ");
        }
        if (place.contains(" Is.")) {
            place = place.replace(" Is.", " " + getString(StringIds.island) + " ");
            // " Reg" is expanded only when the place also contained " Is.".
            if (place.contains(" Reg")) {
                place = place.replace(" Reg", " Region ");
            }
        }
        if (place.contains("Calif.")) {
            place = place.replace("Calif.", " California ");
        }
        if (place.contains("Reg.")) {
            place = place.replace("Reg.", " Region ");
        }
        if (place.contains("Off E. Coast Of N. Island, N.Z.")) {
            place = place.replace("Off E. Coast Of N. Island, N.Z.", "Off East Coast of North Island, New Zealand");
        }
        if (place.contains(" CA")) {
            place = place.replace("CA", "California");
        }
        return place;
    }

    /**
     * Lowest magnitude of interest: the list and alert thresholds (capped at 50)
     * and the threshold of every active zone.
     */
    public static double getMinMagnitude() {
        double minMag = AppConfig.listMinMagnitude;
        // Written as !(50.0 > minMag) so that NaN is also capped to 50. Example: list 60, alert
        // 4.5 and an active zone at 3.0 give 50, then 4.5, then 3.0.
        if (!(50.0 > minMag)) {
            minMag = 50.0;
        }
        double alertMinMag = AppConfig.alertMinMagnitude;
        if (minMag > alertMinMag) {
            minMag = alertMinMag;
        }
        List<ZoneStructv2> myZonesArray = ListZoneActivity.myZonesArray;
        if (myZonesArray != null) {
            for (ZoneStructv2 zone : myZonesArray) {
                if (!zone.isActive) {
                    continue;
                }
                double zoneMinMag = zone.minMagMessage;
                if (minMag > zoneMinMag) {
                    minMag = zoneMinMag;
                }
            }
        }
        return minMag;
    }

}
