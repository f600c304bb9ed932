package com.bravotro.android.earthquakestracker;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.InternetChecker;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import permissions.PermissionHelper;
import preferences.AppPreferences;

/**
 * Base activity that receives the list, map, chart, speech, location and permission callbacks.
 * Many fields are static, so their values are shared by every instance and outlive a recreated
 * activity.
 */
public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.RefreshListener,
        AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener, PermissionHelper.PermissionCallbacks,
        OnMapsSdkInitializedCallback {

    protected static boolean alertsMuted;
    protected static boolean autoPlayEnabled;
    public static boolean isAlertsEnabled;
    private static TextView statusTextView;
    protected static Context appContext;
    public static SharedPreferences prefs;
    public static int lastSelectedPosition = -1;
    public static Locale currentLocale;
    private static boolean isFirstLaunch = true;
    public static Location lastLocation;
    static boolean needsRestart = false;
    static boolean needsReload = false;
    public static int refreshIntervalMinutes = 5;
    private TextView subtitleText;
    private ConstraintLayout map_panel;
    private ConstraintLayout top_layout;
    private ConstraintLayout list_layout;
    private LinearLayout bottomPanel;
    protected TextToSpeech tts;
    protected String fcmToken;
    protected AlertSoundManager speechHelper;
    protected Menu optionsMenu;
    LinearLayout alert_layout;
    TextProgressBar kpProgressBar;
    public EqRecycleListFragment listFragment;
    public EqMapsActivity mapActivity;
    private CountDownTimer alertTimer;
    private SettingsFragment settingsFragment;
    private MenuItem refreshMenuItem;
    private MenuItem mapMenuItem;
    int proximityAlertVisibility;
    int magnitudeAlertVisibility;
    int moonLayoutVisibility;
    int kpIndexVisibility;
    int filtersStatusVisibility;
    int nearRealTimeVisibility;
    private boolean isFirstLoad;
    private InternetChecker dataUpdater;
    private boolean isDialogShowing;
    private boolean isRefreshPending;
    ProgressDialog progressDialog;
    private boolean isHorizontalView;
    private DataLoadTask dataLoadTask;
    private KpIndexTask kpIndexTask;

    public boolean openAlertSettings()
    {
        logScreenView("/Settings");
        isFirstLaunch = AppConfig.isConnected;
        // With alerts enabled, settings open as their own activity under request code 10, and
        // onActivityResult refreshes the display when it returns. Otherwise settings are shown as
        // a fragment inside this activity.
        if (isAlertsEnabled) {
            Intent intent = new Intent(appContext, SettingsActivity.class);
            startActivityForResult(intent, 10);
            return true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        AppConfig.isAlertEnabled = false;
        clearFragmentStack(fragmentManager);
        // Empty the back stack before showing the settings fragment
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        fragmentManager.executePendingTransactions();
        persistPreferences(appContext);
        hideListViews();
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("settingsMenu");
        if (settingsFragment == null) {
            // Make new
            settingsFragment = new SettingsFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(ResourceIds.fragmentContainer, settingsFragment, "settingsMenu");
            ft.addToBackStack("settingsMenu");
            // commit throws IllegalStateException once the activity state has been saved. The
            // exception is swallowed, so in that case the settings fragment is simply not shown.
            try {
                ft.commit();
            } catch (IllegalStateException ignored) {
            }
        } else {
            // An existing settings fragment is only shown again; it is not added to the back stack
            // a second time.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.show(settingsFragment).commit();
        }
        // Runs the transaction now, so the fragment is attached before this method returns.
        fragmentManager.executePendingTransactions();
        return true;
    }

    public void setAnalyticsConsent (boolean ok){
        FirebaseAnalytics firebaseAnalytics;
        firebaseAnalytics = FirebaseAnalytics.getInstance (this);
        if (firebaseAnalytics == null) return;
        if (ok) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            AppConfig.analyticsConsent = true;
            Log.v( "CONSENT", "Consent for statistics collection: YES" );
        } else {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            AppConfig.analyticsConsent = false;
            Log.v("CONSENT", "Consent for statistics collection: NO");
        }
    }

    @Override
    public void onPermissionsDenied ( int requestCode, List<String> perms){
        Log.d("EqMain", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Request code 2 covers the sound files. Without the permission, the marker sounds fall
        // back to android.resource URIs before they are loaded.
        if (requestCode == 2) {
            setResourceUris(); // No write access - fallback
            speechHelper.loadSounds(appContext);
        }
    }
    @Override
    public void onPermissionsGranted ( int requestCode, List<String> perms){
        Log.d("EqMain", "onPermissionsGranted:" + requestCode + ":" + perms.size());
        if (requestCode == 2) {
            // If loading still throws SecurityException after the grant, the same resource-URI
            // fallback used on denial is applied.
            try {
                speechHelper.loadSounds(appContext);
            } catch (SecurityException e) {
                // We do not have write permissions, use old method
                setResourceUris();
                speechHelper.loadSounds(appContext);
            }
        }
        // Request code 112 is the notification permission.
        if (requestCode == 112) {
            // Notification permission was granted, get the FCM token
            fetchFcmToken();
        }
    }

    public void readKpIndex() {

        if (!AppConfig.showKpIndex)
            return;

        // Separate preferences file that holds the time of the last Kp read and the last Kp value.
        final SharedPreferences PREFS_TIME_KEY = getSharedPreferences(
                "PREFERENCES_KEY_KPINDEX_READ_INTERVAL", 0);
        SharedPreferences.Editor editor_interval = PREFS_TIME_KEY.edit();
        long lastKpTime = PREFS_TIME_KEY.getLong("lastReadTime", 0);
        long now = new java.util.Date().getTime();
        // Read the KP index at most every 30 minutes
        final long READ_EVERY = (1000 * 60 * 30);

        // The window is 1000 * 60 * 30 = 1,800,000 ms. A read at time t blocks the next network
        // read until t + 1,800,000. Before then, the stored "lastKP" is used, and -1 (nothing
        // stored) hides the Kp bar.
        if (now < (lastKpTime + READ_EVERY)) {

            // Use the cached value
            int kp = PREFS_TIME_KEY.getInt("lastKP", -1);
            if (kp >= 0) {
                AppConfig.kpIndex = kp;
                updateKpIndex();
            } else {
                kpProgressBar.setVisibility(View.GONE);
            }
            Log.e(CheckSeismogramReadyJobService.logTag, "Read KP: NOT yet. Cached kp: " + AppConfig.kpIndex);
            return;
        }
        Log.e(CheckSeismogramReadyJobService.logTag, "Read KP: Its time. Start to read KP...");
        // The time is stored before the task starts, so a fetch that fails still waits out the
        // full 30 minutes.
        editor_interval.putLong("lastReadTime", now);
        editor_interval.apply();

        startKpIndexTask();
    }

    @Override
    public void onZoneSelected (String zoneName){
        if (zoneName != null && !zoneName.equals("")) speak(zoneName);
    }

    void applyLocale (Locale locale){
        Configuration config = getBaseContext().getResources().getConfiguration();
        setConfigLocale(config, locale);
        getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setConfigLocale(Resources.getSystem().getConfiguration(), locale);
        Resources.getSystem().updateConfiguration(config, getResources().getDisplayMetrics());
        Locale.setDefault(locale);
    }

    @Override
    public void onFilterChanged (String filterName){
        if (filterName != null && !filterName.equals("")) speak(filterName);
    }

    void loadEarthquakeList () {
        // Only acts while autoPlayEnabled is set, and only when play services are missing and
        // isRated is false.
        if (autoPlayEnabled) {
            if (alertTimer!=null) alertTimer.cancel();

            if (!AppConfig.hasPlayServices && !AppConfig.isRated) {
                // Overlays are loaded from "eqData" only while the list is still null. A list that
                // is already loaded is kept as it is.
                if (EqMessagingService.overlays == null)
                {
                    EqMessagingService.initOverlayList();
                    EqMessagingService.overlays = EqUtils.loadOverlays( getApplicationContext(), "eqData");
                    if (listFragment != null) {
                        if (listFragment.adapter != null) listFragment.adapter.notifyDataSetChanged();
                    }
                    // An empty list needs a new sync
                    if (EqMessagingService.overlays.size() == 0) {
                        EqMessagingService.resyncNeeded = true;
                        RefreshPreferences.setNeedsRefresh(appContext, true);
                    }
                }
                if (EqMessagingService.overlays.size() > 0) {
                    // An out-of-range selectedIndex is reset to 0. Only an index inside the list
                    // marks its overlay as selected.
                    if (AppConfig.selectedIndex >= EqMessagingService.overlays.size()) AppConfig.selectedIndex = 0;
                    else {
                        if (AppConfig.selectedIndex >= EqMessagingService.overlays.size()) AppConfig.selectedIndex = 0;
                        if (EqMessagingService.overlays.size() > 0 && AppConfig.selectedIndex >= 0 && AppConfig.selectedIndex < EqMessagingService.overlays.size())
                            EqMessagingService.overlays.get(AppConfig.selectedIndex).isSelected = true;
                    }
                    cleanUpResources();
                }
                refreshAlertViews();
                updateSelectedMarker();
            }
        }
    }

    public void showSeismogram(String query) {

        logScreenView("/Seismograph");

        // An empty query opens the seismogram of the selected event. Any other query is passed
        // through unchanged as the page URL.
        if (query.equals("")) {
            EqDataStruct eqData = getEqDataAt(AppConfig.selectedIndex);
            if (eqData != null) {

                boolean pp = true;

                // While data is not ready, events below magnitude 4 get the "unavailable" alert
                // instead of the page.
                if (!isDataReady() && eqData.mag < 4) {
                    pp = false;
                }

                if(pp) {
                    final String url = "http://android.quakeapp.example/earthquake/get_seismo.php?id=" + eqData.id;
                    Intent i = new Intent( this, WebViewSeismogram.class );
                    i.putExtra( "webViewSeismograph.URL", url );
                    startActivity( i );
                } else {
                    showAlert(getString(StringIds.seismogramUnavailableTitle), getString(StringIds.seismogramUnavailableMessage));
                }
            } else showConfirmDialog(getString(StringIds.noSelectionTitle), getString(StringIds.noSelectionMessage), true);
        } else {
            Intent i = new Intent( this, WebViewSeismogram.class );
            i.putExtra( "webViewSeismograph.URL", query );
            startActivity( i );
        }
    }

    @Override
    public void onSearchQuery(String query) {
        if (query != null && !query.equals("")) speak(query);
    }

    /**
     * fetchFcmToken is called whether or not a token is stored. An empty stored id only changes
     * the status text to the warning state.
     */
    protected void updateRegistrationStatus() {
        if (appContext == null) return;
        if (checkPlayServices()) {
            AppConfig.hasPlayServices = true;
            AppConfig.appVersionCode = getVersionCode(appContext);
            fcmToken = getRegistrationId(appContext); // load again, maybe loaded ok
            if (fcmToken.length() == 0) {
                subtitleText.setText(getString(StringIds.statusNotRegistered));
                subtitleText.setTextColor(getResources().getColor(ColorIds.statusWarning));
                fetchFcmToken();
            } else {
                fetchFcmToken();
                if (AppConfig.isMapReady) subtitleText.setText(getString(StringIds.statusRegisteredMap));
                else subtitleText.setText(getString(StringIds.statusRegistered));
                subtitleText.setTextColor(getResources().getColor(ColorIds.statusOk));
            }
        } else {
            Log.i("EqMain", getString(StringIds.playServicesUnavailable));
        }
    }

    @Override
    public void onLocation(Location location) {
        // Every acquire here must be matched by the release below, as in onEarthquakeSelected.
        EqMessagingService.acquireSemaphore();
        handleLocationUpdate(location);
        EqMessagingService.releaseSemaphore();
    }

    @Override
    public void onEarthquakeSelected (int pos){

        // While isRated is set, selection is refused with a toast and nothing else changes.
        if (AppConfig.isRated) {
            showToast(getString(StringIds.selectionDisabled), false);
            return;
        }

        AppConfig.isElevationShown = true;
        // With alerts disabled, split mode turns elevation off. Without split mode, logging is
        // turned on instead.
        if (!isAlertsEnabled) {
            if (!isSplitActive()) AppConfig.isLoggingEnabled = true;
            else {
                AppConfig.isElevationShown = false;
            }
        }

        EqMessagingService.acquireSemaphore();
        if (isAlertsEnabled) selectOverlay(pos);
        else if (isSplitActive()) selectOverlayInSplit(pos);
        else selectOverlay(pos);

        if (AppConfig.isUpdateAvailable) {
            String _title = "";
            // The title stays empty unless selectedIndex lies inside the overlay list.
            if (EqMessagingService.overlays.size() > 0 && AppConfig.selectedIndex >= 0 && AppConfig.selectedIndex < EqMessagingService.overlays.size())
                _title = buildEventDescription(EqMessagingService.overlays.get(AppConfig.selectedIndex).eqDataStruct);
            notifyUser(_title, AppConfig.zoomIndex, true, true);
        }
        EqMessagingService.releaseSemaphore();
        logScreenView("/Earthquake Selected");
    }

    // Spanish keeps the device locale, every other language falls back to English
    public void initLocale () {
        if (Locale.getDefault().getLanguage().equals("es")) currentLocale = Locale.getDefault();
        else currentLocale = Locale.ENGLISH;
        applyLocale(currentLocale);
    }

    @Override
    public void onRefreshRequested() {
        if (appContext == null) return;
        // The spinner is started only if the list fragment exists and is not already refreshing.
        // The refresh itself runs in either case.
        if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
            if (listFragment!=null) if (listFragment.swipeRefresh != null) if (!listFragment.swipeRefresh.isRefreshing())
                listFragment.swipeRefresh.setRefreshing(true);
        }
        RefreshPreferences.setNeedsRefresh(appContext, true);
        loadLatestQuakes();
    }

    public void startKpIndexTask () {

        // Kill previous
        cancelFetchTask();
        kpIndexTask = new KpIndexTask();
        kpIndexTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onPointSelected (int report_id){
        showDateRangeDialog(getString(StringIds.reportPrefix )+ " " + report_id + " " + getString( StringIds.reportSuffix ), getString(StringIds.reportTitle), report_id);
    }

    public SharedPreferences getActivityPreferences() {
        return getSharedPreferences(EqMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public void setResourceUris () {
        AppConfig.markerUriOne = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerOne;
        AppConfig.markerUriTwo = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerTwo;
        AppConfig.markerUriThree = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerThree;
        AppConfig.markerUriFour = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerFour;
        AppConfig.markerUriFive = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerFive;
        AppConfig.markerUriSix = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerSix;
        AppConfig.markerUriSeven = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerSeven;
        AppConfig.markerUriEight = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerEight;
        if (speechHelper != null) speechHelper.loadSounds(appContext);
    }

    public void saveLayoutVisibility(Context context) {
        // A null context skips saving entirely. Each view's current visibility is stored under its
        // own key.
        if (context == null) return;

        proximityAlertVisibility = top_layout.getVisibility();
        magnitudeAlertVisibility = list_layout.getVisibility();
        moonLayoutVisibility = alert_layout.getVisibility();
        kpIndexVisibility = kpProgressBar.getVisibility();
        filtersStatusVisibility = statusTextView.getVisibility();
        nearRealTimeVisibility = map_panel.getVisibility();

        // Save the layout visibility as the last visibility
        if (prefs == null) prefs = AppPreferences.getDefault(context); // Load if is null
        SharedPreferences.Editor editor_interval = prefs.edit();
        editor_interval.putInt("layoutALertProximityV", proximityAlertVisibility);
        editor_interval.putInt("layoutALertMagnitudeV", magnitudeAlertVisibility);
        editor_interval.putInt("moonAndProgressBarLayoutV", moonLayoutVisibility);
        editor_interval.putInt("progressBarKpIndexV", kpIndexVisibility);
        editor_interval.putInt("tvFiltersStatusV", filtersStatusVisibility);
        editor_interval.putInt("layoutNearRealTimeV", nearRealTimeVisibility);
        editor_interval.apply();
    }

    protected void startInternetCheck () {
        // Any running checker is cancelled first, so only one connection check is active at a
        // time.
        if (dataUpdater != null) {
            dataUpdater.cancel(true);
            dataUpdater = null;
        }
        dataUpdater = new InternetChecker(new ConnectionCheckCallback());
        dataUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void checkPurchaseStatus() {
        // licenseType must be non-null here, or equals throws. "free" and "subs" take the data
        // path; every other value takes the location path.
        if (AppConfig.licenseType.equals("free") || AppConfig.licenseType.equals("subs"))
            onDataUpdated();
        else
            onLocationUpdated();
    }

    public void layoutDisplayStatusClick(View v) {
        if (appContext == null) return;
        // isDialogShowing stops a second dialog from opening. It is cleared on yes, on no and on
        // cancel.
        if (isDialogShowing) return;
        // No dialog opens while the filters show as inactive.
        if (statusTextView.getText().equals(getString(StringIds.filtersInactive))) return;

        isDialogShowing = true;

        createAlertDialogBuilder(appContext).setCancelable(false).setTitle(getString(StringIds.resetFiltersTitle))
                .setMessage(getString(StringIds.resetFiltersMessage))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isDialogShowing = false;
                        // Running data tasks are stopped before the filters are reset and a
                        // refresh is flagged.
                        stopDataTasks(true);
                        resetFilters(appContext);
                        RefreshPreferences.setNeedsRefresh(appContext, true);
                        refreshIfAllowed(false);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isDialogShowing = false;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isDialogShowing = false;
                    }
                });
    }

    public String getRegistrationId (Context context){
        // Returns an empty string, never null, when the context is null or no id is stored.
        if (context == null) return "";
        final String PREFERENCE_REG = "registration_id";
        SharedPreferences prefs = getActivityPreferences();

        String registrationId = prefs.getString(PREFERENCE_REG, "");
        if (registrationId.length() == 0) {
            Log.v("EqMain", "Registration not found.");
            return "";
        }
        return registrationId;
    }

    public String sendRegistrationToServer(){
        // OkHttp is used from Lollipop on; older devices use sendRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return sendRegistrationIdOkHttp();
        else
            return sendRequest();
    }

    public String sendRegistrationIdOkHttp() {
        // Returns "ok" when the server answers "ok", and the server's text for any other
        // successful body. It returns an empty string for a missing or unsuccessful response or an
        // IOException.
        String serverResponse = "ok";
        String[] requestData = getRegistrationRequest();
        String URL_SAVE_USER = requestData[0];
        String json = requestData[1];

        try {
            OkHttpClient client = new OkHttpClient();
            Response response = null;

            // GET
            if (requestData[1].equals("")) {
                response = client.newCall(new Request.Builder().url(URL_SAVE_USER).build()).execute();
            } else {  // POST
                RequestBody body = new FormBody.Builder().add("json", json).build();
                response = client.newCall(new Request.Builder().url(URL_SAVE_USER).post(body).build()).execute();
                Log.v("SERVER","WORKED POST");
            }
            if (null==response) return "";
            if (response.isSuccessful()) {
                String responseText = Objects.requireNonNull(response.body()).string();
                if (!responseText.equals("ok")) serverResponse = responseText;
            } else {
                serverResponse = "";
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            serverResponse = "";
        }
        Log.e("SERVER", "sendRegistrationIdToBackendOKhttp: " + serverResponse);
        return serverResponse;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (appContext == null) return;
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is the TTS voice-data check, 10 and 11 are returns from settings (11
        // also sets isFirstLoad), and 12 reloads the stored preferences before refreshing.
        if (requestCode == 0) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                if (tts == null) tts = new TextToSpeech(appContext, (TextToSpeech.OnInitListener) appContext);
            } else {
                // missing data, install it
                final String SKIP_MESSAGE = "skipMessage";
                String USE_PREFS_SKIP = AppPreferences.getDefault(appContext).getString(SKIP_MESSAGE, "NOT checked");
                // The install prompt is skipped once "skipMessage" is stored as "checked".
                if (!USE_PREFS_SKIP.equals("checked")) {
                    String title = "Voice not installed";
                    String msg = "Install voice package";
                    showTtsInstallDialog(title, msg);
                }
            }
        } else if (requestCode == 10) {
            refreshDisplay();
            refreshOnResume();
        } else if (requestCode == 11) {
            refreshDisplay();
            isFirstLoad = true;
            refreshOnResume();
        } else if (requestCode == 12) {
            RefreshPreferences.setNeedsRefresh(appContext, true);
            persistPreferences(appContext);
            loadSettings(appContext);
            refreshIfAllowed(false);
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first. If that finishes the activity, none of the restore steps below run.
        super.onBackPressed();
        if (isFinishing()) {
            Log.d("setSplit", "onBack isFinishing");
            return;
        }
        Log.d("setSplit", "onBack");
        if (AppConfig.isReportSent) {
            refreshOnResume();
            AppConfig.isReportSent = false;
        }
        if (!isAlertsEnabled) {
            if (mapActivity != null) {
                View v = mapActivity.animatedIcon;
                if (v != null) v.clearAnimation();
            }
            if (AppConfig.isAlertEnabled) {
                refreshDisplay();
                AppConfig.isAlertEnabled = false;
                // The menu items may not exist yet; a NullPointerException only skips making them
                // visible.
                try {
                    refreshMenuItem.setVisible(true);
                    optionsMenu.findItem(ResourceIds.extraMenuItem).setVisible(true);
                } catch (NullPointerException e) {
                }
            } else if (AppConfig.isBackPressed) {
                AppConfig.isBackPressed = false;
                refreshDisplay(); // Back from menu (Exit settings)
            }
            try {
                refreshMenuItem.setVisible(true);
                optionsMenu.findItem(ResourceIds.extraMenuItem).setVisible(true);
            } catch (NullPointerException e) {
            }
            // Re-highlights the current selection and refreshes the list after leaving a
            // sub-screen.
            highlightOverlay(AppConfig.selectedIndex, EqMessagingService.overlays);
            refreshListFragment();
            if (AppConfig.isConnected) {
                try {
                    mapMenuItem.setTitle(getString(StringIds.mapMenuTitle));
                    mapMenuItem.setVisible(true);
                } catch (NullPointerException e) {
                }
            }
            // The fragment stack is cleared only outside split mode.
            if (!isSplitActive()) {
                clearFragmentStack(getSupportFragmentManager());
            }
            persistPreferences(appContext);
        }
        // Reset on every back press, including when alerts are enabled.
        lastSelectedPosition = -1;

        applySplitMode();
        AppConfig.isBackPressed = false;
    }

    public void onClickBtn(View view) {
        if (appContext == null) return;
        RefreshPreferences.setNeedsRefresh(appContext, true);
        loadLatestQuakes();
    }
}
