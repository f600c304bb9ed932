package com.bravotro.android.earthquakestracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.maps.GoogleMap;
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
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Abstract base activity that receives list, map, chart, text-to-speech, location and permission
 * callbacks. Much of its state is static, so it is shared by every instance and outlives any
 * single one.
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener,
        OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener,
        AlertSoundManager.SettingsChangeListener,
        GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener,
        EasyPermissions.PermissionCallbacks,
        OnMapsSdkInitializedCallback {

    public static EqMainActivity instance;
    public static boolean eventsLoaded;
    public static boolean isFirstLaunch = true;
    protected static boolean alertsMuted;
    protected static boolean autoPlayEnabled;
    public static boolean isAlertsEnabled;
    protected static Context appContext;
    public EqRecycleListFragment listFragment;
    public EqMapsActivity mapActivity;
    public static h3.c_2 markersManager;
    protected String fcmToken;
    protected AlertSoundManager speechHelper;
    private static boolean lastConnectedState = true;
    static boolean isLoading;
    ImageView logoImage = null;
    boolean isLoadingEvents;
    int filtersStatusVisibility;
    int activeTab;
    private static int lastStatusCode;
    private boolean isFirstLoad;
    private boolean hasResumedOnce;
    TextProgressBar magnitudeBar;
    GradientProgressDrawable magnitudeDrawable;
    TextProgressBar progressBar;
    GradientProgressDrawable progressDrawable;
    TextProgressBar kpProgressBar;
    GradientProgressDrawable kpProgressDrawable;
    LinearLayout alertLayout;
    private LoadDataTask dataTask;
    private EqDataLoadTask alertTask;
    private CountDownTimer alertTimer;
    private CountDownTimer autoRefreshTimer;
    private boolean adLoaderStopped;
    private boolean dataStoreStopped;
    private boolean isBackPressed;
    private boolean isCancelRequested;
    private l3.i_2 dataStore;
    private l3.i_2 adLoader;
    final Runnable delayedTask;
    private final Handler uiHandler2;
    private ConstraintLayout topLayout, listLayout;
    private ImageView statusIcon;
    private TextView statusText, subtitleText;
    private Button actionButton;
    private GoogleMap googleMap;
    private AlertManager alertManager;
    private PowerManager.WakeLock wakeLock;
    private ArrayList<String> pendingIds;
    MenuItem filterMenuItem;
    private MenuItem hideMenuItem, mapMenuItem;

    private void pauseRefreshTimer() {
        if (dataStore != null) {
            dataStore.t();

            dataStoreStopped = true;
            dataStore.I();
        }

        // Once resumeRefreshTimer has stopped adLoader, this method stops dataStore but no longer
        // pauses or restarts the timer.
        if (!adLoaderStopped) {
            if (autoRefreshTimer != null) {

                autoRefreshTimer.cancel();

                // The auto-refresh timer is paused for 30 000 ms (30 s) and then restarted. The
                // runnable reads the field when it runs, so it starts whatever timer is assigned
                // at that moment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        autoRefreshTimer.start();
                    }
                }, 30000);
            }
        }
    }

    private void drawOverlays(List<MyOverlay> overlays, LatLngBounds curScreen, boolean force) {
        if (overlays.size() == 0)
            return;
        MyOverlay emo;

        try {
            if (googleMap != null) {

                for (MyOverlay overlay : overlays) {

                    // With force set, the loop returns on the first overlay, so nothing is drawn.
                    // It only stops a running swipe-refresh spinner and marks hasResumedOnce,
                    // which updateSelectedMarker needs before it loads map earthquakes.
                    if (force) {
                        hasResumedOnce = true;
                        if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                            if (listFragment != null) {
                                if (listFragment.swipeRefresh != null) {
                                    if (listFragment.swipeRefresh.isRefreshing()) {
                                        listFragment.swipeRefresh.setRefreshing(false);
                                    }
                                }
                            }
                        }
                        return;
                    } else {
                        overlay.createMyOverlay(appContext, googleMap);
                    }

                    // Overlays inside the visible bounds are added to EqUtils.overlays once per
                    // event id. Their map flags are cleared so a later pass adds the marker.
                    // Overlays outside the bounds that are already listed are only flagged for
                    // removal.
                    if (curScreen.contains(new LatLng(overlay.eqDataStruct.lat,
                            overlay.eqDataStruct.lon))) {
                        if (EqUtils.indexOfOverlay(EqUtils.overlays, overlay.eqDataStruct.id) < 0) {
                            emo = overlay;
                            EqUtils.overlays.add(emo);
                            postToMainThread();
                            emo.removeFromMap = false;
                            emo.isOnMap = false;
                        }
                    } else {
                        if (EqUtils.indexOfOverlay(EqUtils.overlays, overlay.eqDataStruct.id) >= 0) {
                            overlay.removeFromMap = true;
                        }
                    }
                }

            }

        } catch (ConcurrentModificationException e) {
            Log.e("Concurrent", "Concurrent Modification " + e.toString());
        }

    }

    private void startFetchTask(String[] parms) {
        // parms must hold at least one non-null element. Any running task is cancelled first, so
        // at most one EqDataLoadTask is kept. An empty first parameter only cancels the task.
        if (!parms[0].equals("")) {
            if (alertTask != null) {
                alertTask.cancel(true);
                alertTask = null;
            }
            alertTask = new EqDataLoadTask(appContext,
                    new LoadResultCallback(), parms);

            // The thread pool lets this task run alongside other AsyncTasks instead of waiting
            // behind them on the default serial executor.
            alertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            if (alertTask != null) {
                alertTask.cancel(true);
                alertTask = null;
            }
            AppConfig.isRated = false;
        }

    }

    private void resumeRefreshTimer() {
        if (adLoader != null) {
            adLoader.t();

            adLoader.I();
            adLoaderStopped = true;
        }
        // Mirror of pauseRefreshTimer: once dataStore has been stopped there, the timer is left
        // alone here.
        if (!dataStoreStopped) {
            if (autoRefreshTimer != null) {
                autoRefreshTimer.cancel();

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        autoRefreshTimer.start();
                    }
                }, 30000);
            }
        }
    }

    private int selectOverlay3(int id) {
        // EqUtils.overlays is sorted before indexing, so id refers to a position in the sorted
        // order.
        EqMessagingService.sortArrayList(AppConfig.retryCount,
                AppConfig.refreshIndex, EqUtils.overlays);

        postToMainThread();
        // -1 is the "nothing selected" value. It is stored in eventCount as well as returned, both
        // for an id past the end and for a negative id, which throws and is caught below.
        if (id >= EqUtils.overlays.size()) {
            AppConfig.eventCount = -1;
            return -1;
        }
        try {
            AppConfig.eventCount = EqMessagingService.updateExistingEvent(EqUtils.overlays.get(id).eqDataStruct,
                    appContext, googleMap,
                    EqMessagingService.overlays, false, false);

            postToMainThread();
            AppConfig.tabIndex = AppConfig.eventCount;
            return AppConfig.eventCount;
        } catch (IndexOutOfBoundsException e) {
            AppConfig.eventCount = -1;
            return -1;
        }
    }

    /**
     * Reads the overlay at AppConfig.eventCount. Returns null when the list is null or empty, or
     * when that index is out of range.
     */
    public static EqDataStruct getEqDataAt(int id) {
        EqDataStruct ds = null;
        MyOverlay mo;

        if (EqMessagingService.overlays == null) {
            return null;
        }
        if (EqMessagingService.overlays.size() > 0) {
            if (AppConfig.eventCount >= 0) {

                if (AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    mo = EqMessagingService.overlays.get(AppConfig.eventCount);
                    ds = mo.eqDataStruct;
                }
            }
        }
        return ds;
    }

    private void fetchFcmToken() {
        // getRegistrationId must not return null here, because equals is called on its result.
        fcmToken = getRegistrationId(appContext);
        // No stored registration id: ask Firebase for the current token
        if (fcmToken.equals("")) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>(

            ) {
                @Override
                public void onComplete(Task<String> task) {
                    // Every failure path leaves fcmToken as "" rather than null. updateStatus then
                    // shows the failure messages instead of the "let's begin" state used for null.
                    if (!task.isSuccessful()) {
                        Log.w("EqMain", "Fetching FCM registration token failed", task.getException());
                        fcmToken = "";
                        subtitleText.setText("Registration Failed.");
                        statusText.setText("...");
                        return;
                    }
                    fcmToken = task.getResult();

                    Log.e("newToken if we missed", "FCM registration token received");

                    if (fcmToken != null) {
                        if (fcmToken.equals("")) {
                            subtitleText.setText("Registration Failed.");
                            statusText.setText("....");
                        } else {
                            refreshIfAllowed(false);
                        }
                    } else {
                        fcmToken = "";
                        subtitleText.setText("Registration Failed.");
                        statusText.setText("...");
                    }
                }
            });

        } else {
            refreshIfAllowed(false);
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock(Context context) {
        // Any lock still held is released before a new one is made, so at most one is held. A null
        // context therefore ends with no lock held.
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
        }
        if (context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "WakeLock");

        // The 600 000 ms timeout (10 minutes) releases the lock by itself even if release is never
        // called.
        wakeLock.acquire(600_000);
    }

    public static MyOverlay getSelectedOverlay() {

        MyOverlay mo;

        if (EqMessagingService.overlays == null) {
            return null;
        }
        if (EqMessagingService.overlays.size() > 0) {
            if (AppConfig.eventCount >= 0) {

                if (AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    mo = EqMessagingService.overlays.get(AppConfig.eventCount);
                    return mo;
                }
            }
        }
        return null;
    }

    private void refreshOnResume() {

        loadSettings(appContext);
        refreshTtsState();
        // The first resume forces a refresh. The flag is cleared right after, even if appContext
        // turns out to be null below.
        if (isFirstLaunch) {
            RefreshPreferences.setNeedsRefresh(appContext, true);
            loadLatestQuakes();
        }

        isFirstLaunch = false;

        if (appContext == null) {
            return;
        }

        updateLocation();

        if (speechHelper != null) {
            try {
                speechHelper.loadSounds(appContext);
            } catch (SecurityException e) {
                // The retry after asking for storage permission applies only below API 26. From
                // API 26 a SecurityException here is ignored. Request code 2 identifies this
                // request in the permission callbacks.
                if (Build.VERSION.SDK_INT < 26) {
                    if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        setResourceUris();
                        speechHelper.loadSounds(appContext);
                    } else {
                        EasyPermissions.requestPermissions(this,
                                getString(R.string.rationaleMessage) + getString(R.string.notificationsrequired), 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        } else {
            speechHelper = new AlertSoundManager(appContext);
            speechHelper.setSettingsChangeListener(this);
        }

        // EqMessagingService's semaphore is held until releaseSemaphore at the end of this method.
        // No return occurs in between.
        EqMessagingService.acquireSemaphore();
        loadPreferences2(appContext);
        if (AppConfig.isDebug) {
            AlertManager.alerts.clear();
            this.alertManager.saveAlerts(appContext);
        }
        refreshAlertViews();
        // isDebug is cleared after use, so stored alerts are wiped only once each time it is set.
        AppConfig.isDebug = false;
        applyMapSettings();

        if (isAlertsEnabled) {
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

        // Map and menu state is rebuilt only when the connection state differs from
        // lastConnectedState.
        if (lastConnectedState != AppConfig.isConnected) {

            if (AppConfig.isConnected) {
                EqUtils.setOverlayFlag(true);

                if (hideMenuItem != null) {
                    hideMenuItem.setVisible(true);
                    hideMenuItem.setTitle(getString(R.string.hide_earthquakes));
                }

                if (mapMenuItem != null) {
                    mapMenuItem.setVisible(true);
                    mapMenuItem.setTitle(getString(R.string.hide_earthquakes));
                }

            } else {
                for (MyOverlay mo : EqMessagingService.overlays) {
                    if (mo == null)
                        continue;
                    mo.eqDataStruct.antipodePairIndex = -1;
                    refreshMarkerState();
                }

                if (instance != null) {
                    // The adapter is notified directly on the main thread and posted to it from
                    // any other thread.
                    if (Looper.myLooper() != null && Looper.getMainLooper() != null) {

                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            if (instance.listFragment != null) {
                                if (instance.listFragment.adapter != null) {
                                    instance.listFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (instance.listFragment != null) {
                                        if (instance.listFragment.adapter != null) {
                                            instance.listFragment.adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                AppConfig.isAutoRefresh = false;

                FragmentManager fragmentManager = getSupportFragmentManager();
                // isConnected is true only for the duration of clearFragmentStack. It is then put
                // back to false, the value this branch runs under.
                AppConfig.isConnected = true;
                clearFragmentStack(fragmentManager);
                AppConfig.isConnected = false;
                fragmentManager.executePendingTransactions();

                if (hideMenuItem != null) {
                    hideMenuItem.setVisible(false);
                }

                if (mapMenuItem != null) {
                    mapMenuItem.setVisible(false);
                }

                persistPreferences(appContext);
                setupSortSpinner();
            }
            postToMainThread();

            updateConnectionViews();

        }
        EqMessagingService.releaseSemaphore();
    }

    private void updateSelectedMarker() {
        MyOverlay mo = null;

        if (googleMap == null)
            return;

        // The marker update runs only when the flag for the current mode is set: isNotified with
        // alerts enabled, otherwise isWidgetEnabled.
        if (isAlertsEnabled) {

            if (!AppConfig.isNotified)
                return;
        } else {
            if (!AppConfig.isWidgetEnabled) {
                return;
            }
        }
        // In focus mode only the selected overlay stays on the map. Every other marker is removed
        // and its flags reset.
        if (AppConfig.isFocusable) {
            EqMessagingService.acquireSemaphore();
            if (EqMessagingService.overlays != null) {
                if (EqMessagingService.overlays.size() > 0) {
                    if (AppConfig.eventCount >= 0) {

                        if (AppConfig.eventCount < EqMessagingService.overlays.size()) {
                            mo = EqMessagingService.overlays.get(AppConfig.eventCount);
                        }
                    }
                }
            }

            if (mo != null) {
                try {
                    for (MyOverlay logMarker : EqMessagingService.overlays) {

                        if (logMarker == null)
                            continue;

                        if (logMarker.eqDataStruct.id != mo.eqDataStruct.id) {
                            logMarker.isSelected = false;
                            logMarker.hideInfoSelected();
                            logMarker.removeMarkerFromMapMU(markersManager);
                            logMarker.removeFromMap = false;
                            logMarker.isOnMap = false;
                        } else {
                            if (logMarker.removeFromMap) {
                                logMarker.hideInfoSelected();
                                logMarker.removeMarkerFromMapMU(markersManager);
                                logMarker.removeFromMap = false;
                                logMarker.isOnMap = false;
                            }
                        }
                        refreshMarkerState();

                    }

                    // The marker is added only if it is not already on the map. alertTimer must be
                    // non-null here, and is restarted so its countdown begins afresh for the shown
                    // info.
                    if (mo.isOnMap == false) {

                        mo.addMarkerToMapMU(appContext,
                                googleMap, mapActivity, markersManager);
                        mo.isOnMap = true;
                        mo.removeFromMap = true;
                        if (mo.isSelected) {
                            mo.showInfoSelected(appContext, googleMap);

                            alertTimer.cancel();
                            alertTimer.start();
                        }
                    }
                } catch (ConcurrentModificationException e) {

                }
            }
            // Reached even after a concurrent modification, because that exception is caught
            // inside, so the semaphore is released.
            EqMessagingService.releaseSemaphore();
        } else {
            refreshMapMarkers();

            if (!hasResumedOnce) {
                return;
            }

            loadMapEarthquakes(googleMap);
        }
    }

    private void resetDataState() {
        if (appContext == null) {
            return;
        }
        eventsLoaded = false;
        AppConfig.isMapReady = false;
        resetFilters(appContext);
        isLoadingEvents = false;
        RefreshPreferences.setNeedsRefresh(appContext, true);

        loadLatestQuakes();

        showRestartDialog(getString(R.string.reset_broadcast), getString(R.string.update_filter));
    }

    private void setIconWithGlow(n3.b_2 moon, ImageView imageView, int resId, int r, int g, int b) {

        if (imageView == null) {
            return;
        }

        if (moon == null) {
            imageView.setImageResource(resId);
            return;
        }

        // Glow radius scales with the ratio f / g. For example f = 0.2 and g = 1.0 give 0.2 * 35 =
        // 7 px. f = 0.02 gives 0.7, which truncates to 0, so the plain icon is shown. A
        // non-positive f always means no glow.
        int blurPx = Double.compare(moon.f, 0.0) > 0 ? (int) (moon.f * 35 / moon.g) : 0;

        if (blurPx < 1) {
            imageView.setImageResource(resId);
            return;
        }

        int color = android.graphics.Color.rgb(r, g, b);

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap alpha = originalBitmap.extractAlpha();

        // The glow bitmap is 4 px larger than the icon, with 2 px on each side, and both layers
        // are drawn at (2, 2). This keeps the icon centred and leaves a small margin for the halo.
        Bitmap glowBitmap = Bitmap.createBitmap(
                originalBitmap.getWidth() + 4,
                originalBitmap.getHeight() + 4,
                Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(glowBitmap);

        Paint glowPaint = new Paint();
        glowPaint.setColor(color);
        // SOLID blur keeps the shape filled and adds a soft edge outside it. Drawing the alpha
        // mask with this paint gives a coloured silhouette, and the icon itself is then drawn on
        // top.
        glowPaint.setMaskFilter(new android.graphics.BlurMaskFilter(blurPx, android.graphics.BlurMaskFilter.Blur.SOLID));

        canvas.drawBitmap(alpha, 2, 2, glowPaint);

        canvas.drawBitmap(originalBitmap, 2, 2, null);

        imageView.setImageBitmap(glowBitmap);
    }

    private void startSyncTask() {
        // The flag is set again after cancelDataTask, so it is true when the new task starts
        // whatever the cancel left it at. A second call while it is true does nothing, so only one
        // LoadDataTask is started per load.
        if (isLoading) return; // guard against stacking
        isLoading = true;
        cancelDataTask();
        isLoading = true;
        dataTask = new LoadDataTask();
        dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void bindResultListener(k3.f_2 task) {
        if (task != null) {
            task.c(EqMainActivity::clearDetailFlag);
            task.e();
        }
    }

    private void updateStatus(String status) {
        if (fcmToken == null) {
            statusText.setText(getString(R.string.lets_begin));
            subtitleText.setText(getString(R.string.tap_to_settings));
            alertsMuted = false;
            AppConfig.isPro = false;

        } else if (fcmToken.length() == 0 || !status.equals("ok")) {
            if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                if (listFragment != null) {

                    if (listFragment.swipeRefresh != null) {
                        if (listFragment.swipeRefresh.isRefreshing()) {
                            listFragment.swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
            AppConfig.isPro = false;
            // The status is compared with a localized string, so the caller must pass that same
            // resource text.
            if (status.equals(
                    getString(R.string.notconfigured))) {

                statusText.setText(getString(R.string.get_latest_quakes));
                subtitleText.setText(getString(R.string.you_wont_be_notified_of));

                if (fcmToken.length() == 0) {
                    subtitleText.setText(getString(R.string.tap_to_settings));
                }


            } else {
                statusText.setText(getString(R.string.lets_begin));
                subtitleText.setText(status);

                if (fcmToken.length() == 0) {
                    statusText.setText(getString(R.string.connection_failed));
                }
            }
            alertsMuted = false;

        } else {

            if (AppConfig.sourceType == 1)
            {
                if (AppConfig.isMapReady) {
                subtitleText.setText(getString(R.string.intensity_plotting));
                } else {
                    subtitleText.setText(getString(R.string.intensity_loading));
                }

                statusIcon.setImageResource(R.drawable.ic_health_waves);
            } else {
                subtitleText.setText(getString(R.string.register_success_message));
                statusIcon.setImageResource(R.drawable.alert_white_24dp);
            }

            subtitleText.setTextColor(getResources().getColor(R.color.pro_systemBlue));

            statusText.setText(getString(R.string.you_will_be_notified));
            // From API 33 notifications need the POST_NOTIFICATIONS runtime permission. Without it
            // the success text is replaced by the muted one.
            if (Build.VERSION.SDK_INT > 32) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    statusText.setText(getString(R.string.notifications_muted));
                }
            }

            alertsMuted = true;
            AppConfig.isPro = true;
            persistPreferences(appContext);

            // The latest earthquakes are loaded only on successful registration.
            loadLatestQuakes();
        }
    }

    private void reloadOverlayList() {
        // The list is created before locking on it, because synchronizing on null throws.
        if (EqUtils.overlays == null) {
            EqUtils.initOverlays();
        }

        // The list object is the lock, so code that also locks on EqUtils.overlays cannot run
        // while it is cleared or rebuilt here.
        synchronized (EqUtils.overlays) {

            if (AppConfig.isRefreshing) {

                if (alertTimer != null) {
                    alertTimer.cancel();
                }

                if (EqUtils.overlays != null) {
                    EqUtils.overlays.clear();
                    if (instance != null) {
                        if (instance.listFragment != null) {
                            if (instance.listFragment.adapter != null) {
                                instance.listFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    EqUtils.initOverlays();
                }

                refreshMapMarkers();
                clearMarkers(googleMap, appContext);

                postToMainThread();

                refreshMapIcons();

                updateSelectedMarker();

            } else {

                // A negative loadCount leaves the current selection unchanged. selectOverlay3 also
                // stores its result in eventCount itself.
                if (EqUtils.overlays != null)
                    if (EqUtils.overlays.size() > 0)
                        if (AppConfig.loadCount >= 0)
                            AppConfig.eventCount =
                                    selectOverlay3(
                                            AppConfig.loadCount);


                updateQuakeList(EqMessagingService.overlays);

                highlightOverlay(AppConfig.eventCount,
                        EqMessagingService.overlays);
            }

            reloadEarthquakes();
        }
    }

}
