package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.Callback;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.InternetChecker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import java.util.ArrayList;
import java.util.List;
import permissions.PermissionHelper;

/**
 * Base activity that coordinates the map, the list, the chart and the detail panel. It implements
 * their callbacks so that each load result is handled in one place.
 */
public abstract class EqMainActivity extends AppCompatActivity implements
        EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener,
        OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener,
        SettingsFragment.SettingsChangeListener,
        GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener,
        PermissionHelper.CacheCallback,
        OnMapsSdkInitializedCallback {
    public static boolean eventsLoaded;
    protected static boolean autoPlayEnabled;
    public static boolean isAlertsEnabled;
    protected static Context appContext;
    static boolean isLoading;
    static boolean pendingStart = false;
    private CountDownTimer countDownTimer;
    private LinearLayout bottomPanel;
    private ConstraintLayout topLayout;
    private ConstraintLayout bottomLayout;
    protected TextToSpeech textToSpeech;
    private GoogleMap googleMap;
    protected String fcmToken;
    LinearLayout alertLayout;
    LinearLayout bottomPanel2;
    GradientProgressDrawable depthHelper;
    TextProgressBar progressBar;
    GradientProgressDrawable bottomPanel3;
    Animation slideOutAnimation;
    public EqRecycleListFragment listFragment;
    private CountDownTimer refreshTimer2;
    private EarthquakeChartFragment dataHelper;
    private DetailPanel detailPanel;
    boolean isLoadingEvents;
    private MenuItem refreshMenuItem;
    int filtersStatusVisibility;
    private boolean dialogShown;
    private boolean isCancelRequested;
    private boolean hasResumedOnce;
    /**
     * This flag is written by requestStop and read by the background work on another thread, so it
     * is volatile.
     */
    private volatile boolean isCancelled;
    private boolean isLoadingInProgress;
    private InternetChecker dataUpdater;
    private ArrayList<EqDataStruct> eqList;
    private boolean refreshPending;
    private boolean handlingMessage;
    private final Handler uiHandler3;
    private final Handler uiHandler2;
    private EarthquakeListLoadTask loadTask;

    private class LoadResultCallback implements Callback<Boolean> {

        @Override
        public void onStart2() {
            // Skip the state reset when appContext is an Activity that is already finishing. Any
            // other kind of context still runs it.
            if (!(appContext instanceof Activity) || !((Activity) appContext).isFinishing()) {
                isLoadingInProgress = false;
                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {
                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
                AppConfig.isRated = false;
                isLoadingEvents = false;

                AppConfig.isElevationShown = true;
            }
        }

        @Override
        public void onComplete() {
            showRefreshing();
        }

        @Override
        public void onLoadFinished(Boolean failed) {
            isLoadingInProgress = false;

            if (!(appContext instanceof Activity) || !((Activity) appContext).isFinishing()) {
                // The shared overlay list is read and changed below, so the semaphore is held
                // until the release after the count label update.
                EqMessagingService.acquireSemaphore();

                refreshMapMarkers();
                clearMarkers(googleMap, appContext);
                postToMainThread();

                refreshMapIcons();

                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {

                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }

                if (failed) {
                    if (AppConfig.loadError) {
                        showMessageDialog("Error", getString(StringIds.loadError));

                    } else {

                        if (EqMessagingService.overlays != null) {
                            // Older devices cope with fewer markers
                            int maxMarkers = 10000;
                            if (android.os.Build.VERSION.SDK_INT <= 20) {
                                maxMarkers = 1500;
                            }
                            // The too-many-events dialog is shown only while the location is not
                            // ready.
                            if (EqMessagingService.overlays.size() > maxMarkers && !AppConfig.isLocationReady) {
                                showSingleEventDialog(getString(StringIds.tooManyEventsTitle), getString(StringIds.tooManyEventsMessage));
                            }
                        }

                        {
                            updateStatusViews(true);
                            bottomPanel.setVisibility(View.GONE);
                            if (AppConfig.isAlertEnabled) {
                                if (dataHelper != null) {
                                    dataHelper.startLoading();
                                }
                            }
                        }
                    }
                } else {
                    if (eventsLoaded) {
                        resetDataState();
                    } else {
                        bottomPanel.setVisibility(View.VISIBLE);
                        updateStatusViews(false);
                    }
                }

                if (EqMessagingService.overlays != null) {
                    if (EqMessagingService.overlays.size() == 0) {
                        // -1 marks "no selected event" when the list is empty.
                        AppConfig.eventCount = -1;
                        updateSelectedMarker();
                    } else {

                        if (!AppConfig.isRefreshing) {
                            // Wrap a stale selection back to the first event so highlightOverlay
                            // never gets an index past the end. For example, eventCount 12 with 12
                            // overlays becomes 0.
                            if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
                                AppConfig.eventCount = 0;
                            }

                            highlightOverlay(AppConfig.eventCount, EqMessagingService.overlays);
                        }

                        // Bounds check before get(). When refreshing, line 180 is skipped, so
                        // eventCount may still be out of range here.
                        if (EqMessagingService.overlays.size() > 0 && AppConfig.eventCount >= 0
                                && (AppConfig.eventCount < EqMessagingService.overlays.size())) {
                            EqMessagingService.overlays.get(AppConfig.eventCount).isSelected = true;
                        }

                        reloadEarthquakes();

                        // With selectedEventIndex 0, the camera target is computed from
                        // resultLimit. Otherwise a null target is passed.
                        if (AppConfig.selectedEventIndex == 0) {
                            final LatLng target = EqUtils.getCameraTarget(googleMap, appContext, AppConfig.resultLimit);
                            moveCameraToSelected(true, target);

                        } else {
                            moveCameraToSelected(true, null);
                        }

                    }
                }

                // When refreshing, MapEarthquakeLoadTask posts to the main thread itself after
                // sorting.
                if (!AppConfig.isRefreshing) {
                    postToMainThread();
                }

                refreshAlertViews();

                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {

                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }

                if (EqMessagingService.overlays != null) {
                    if (EqMessagingService.overlays.size() > 0) {

                        // During a refresh the list shows EqUtils.quakeOverlays instead of the
                        // service's full overlay list.
                        if (AppConfig.isRefreshing) {

                            updateQuakeList(EqUtils.quakeOverlays);
                        } else {
                            updateQuakeList(EqMessagingService.overlays);
                        }

                    }
                }

                AppConfig.isLoadingEvents = false;
                AppConfig.isRated = false;
                isLoadingEvents = false;

                {
                    if (EqMessagingService.overlays != null) {
                        if (EqMessagingService.overlays.size() == 0) {
                            updateEarthquakeCountLabel();
                        }
                    }
                }

                // Released before handleIntent so that work started from there can take the
                // semaphore.
                EqMessagingService.releaseSemaphore();

                handleIntent();
                updateKpIndexImage();
                // Cancel and then start restarts the countdown from its full duration rather than
                // leaving two countdowns running.
                if (refreshTimer2 != null) {
                    refreshTimer2.cancel();

                }
                if (refreshTimer2 != null) {
                    refreshTimer2.start();
                }
                readKpIndex();

            }
        }

    }

    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            isLoading = true;

            String message;
            // Without a token there is nothing to register. The token becomes empty and the result
            // is the fixed "notok".
            if (fcmToken == null) {
                fcmToken = "";
                message = "notok";
            } else {
                message = sendRegistrationToServer();
            }
            // A null reply is treated like an empty one, so the checks below never see null.
            if (message == null) {
                message = "";
            }
            // Only the exact, case-sensitive reply "ok" stores the registration. An empty reply is
            // replaced by the localized failure text, and any other reply is returned unchanged.
            if (message.equals("ok")) {

                storeRegistrationId(appContext, fcmToken, true);

            } else {
                if (message.equals("")) {
                    message = getString(StringIds.registrationFailed);
                }
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the background work, so the status update can touch
            // views.
            isLoading = false;

            updateStatus(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also set here on the UI thread, so isLoading is already true before the background
            // work starts.
            isLoading = true;
            if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                if (listFragment != null) {

                    SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                    if (swipeRefresh != null) {
                        if (!swipeRefresh.isRefreshing()) {
                            listFragment.swipeRefresh.setRefreshing(true);
                        }
                    }
                }
            }
        }

    }

    private class MapEarthquakeLoadTask extends AsyncTask {
        final LatLngBounds bounds;

        MapEarthquakeLoadTask(LatLngBounds bounds) {
            this.bounds = bounds;

        }

        /**
         * Only sets the shared flag. The task itself is not cancelled through AsyncTask.
         */
        void requestStop() {
            isCancelled = true;

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (EqMessagingService.overlays != null) {
                EqMessagingService.acquireSemaphore();
                if (EqMessagingService.overlays.size() > 0) {
                    // A boolean is passed by value, so drawOverlays gets the flag as it was at the
                    // moment of this call.
                    drawOverlays(EqMessagingService.overlays, bounds, isCancelled);

                }
                EqMessagingService.releaseSemaphore();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Unlike the other handlers, this one acts only when appContext is an Activity that is
            // not finishing.
            if (appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
                hasResumedOnce = true;
                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {

                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The overlay lists are read and re-sorted below, so the whole method runs under the
            // semaphore.
            EqMessagingService.acquireSemaphore();
            if (!isCancelled) {
                refreshMarkers();

                boolean shouldUpdateStatus = isAlertsEnabled || !AppConfig.isAlertEnabled;

                // Show the wave only for a selection inside the list, where 0 <= eventCount <=
                // size - 1.
                if (AppConfig.eventCount >= 0 && EqMessagingService.overlays.size() > 0 && AppConfig.eventCount <= EqMessagingService.overlays.size() - 1) {
                    if (detailPanel != null) {
                        detailPanel.showWaveFor(EqMessagingService.overlays.get(AppConfig.eventCount).eqDataStruct);
                    }
                }

                if (shouldUpdateStatus) {
                    if (listFragment != null) {
                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
            }

            // Marks the map pass as done whether or not it was stopped. onPreExecute cleared this
            // flag.
            hasResumedOnce = true;

            if (AppConfig.isRefreshing) {
                if (listFragment != null) {
                    updateQuakeList(EqUtils.quakeOverlays);
                }
            }

            if (AppConfig.isRefreshing) {
                // Sort first, because updateSelectedOverlay maps eventCount to a position in the
                // sorted refresh list.
                EqMessagingService.sortOverlays(AppConfig.sortOrder, AppConfig.refreshIndex, EqUtils.quakeOverlays);
                postToMainThread();
                AppConfig.loadCount = updateSelectedOverlay(AppConfig.eventCount);
                // -1 means the selected event was not found in the sorted list, so nothing is
                // marked.
                if (AppConfig.loadCount >= 0) {
                    EqUtils.quakeOverlays.get(AppConfig.loadCount).isSelected = true;
                }
            }

            if (AppConfig.isRefreshing) {

                // Fall back to the first event when the old selection was not found but the list
                // has entries.
                if (AppConfig.loadCount == -1 && EqUtils.quakeOverlays.size() > 0) {
                    AppConfig.loadCount = 0;
                }

                postToMainThread();

                highlightOverlay(AppConfig.loadCount, EqUtils.quakeOverlays);

                reloadEarthquakes();

            }

            EqMessagingService.releaseSemaphore();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hasResumedOnce = false;

            if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                if (listFragment != null) {
                    SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                    if (swipeRefresh != null) {
                        if (!swipeRefresh.isRefreshing()) {
                            listFragment.swipeRefresh.setRefreshing(true);
                        }
                    }
                }
            }

            // While refreshing, the list is detached from its adapter before the new overlays
            // arrive. A null pointer raised on the way is ignored.
            if (AppConfig.isRefreshing && listFragment != null) {
                try {
                    listFragment.setListAdapter(null);
                    if (listFragment.adapter != null) {
                        listFragment.adapter.notifyDataSetChanged();
                    }
                } catch (NullPointerException ignored) {
                }
            }
            // Cleared last, on the UI thread, so a stop requested for an earlier task does not
            // suppress this one. Because the flag is shared, this also clears any stop still
            // pending for an older task.
            isCancelled = false;
        }
    }

    private interface Action {
        void perform();
    }
}
