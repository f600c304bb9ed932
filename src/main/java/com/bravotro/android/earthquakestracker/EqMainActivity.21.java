package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class EqMainActivity extends androidx.appcompat.app.d_2 implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.RefreshListener, AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback
        , EarthquakeChartFragment.OnPointSelectedListener, f5.b_2.a_2, OnMapsSdkInitializedCallback {
    protected static Context appContext;
    public static SharedPreferences prefs;
    GradientProgressDrawable bottomPanel3;
    TextProgressBar kpProgressBar;
    static boolean isLoading;
    public static h3.c_2 markersManager;
    Animation blinkAnimation;
    Animation slideOutAnimation;
    public static boolean isAlertsEnabled;
    public EqRecycleListFragment listFragment;
    public EqMapsActivity mapActivity;
    public static int lastSelectedPosition = -1;
    private EarthquakeListLoadTask loadTask;
    private boolean boundsVisible;
    private final Handler uiHandler2;
    private FetchEarthquakesTask fetchTask;
    public static boolean autoRefreshEnabled2 = true;
    Handler mainHandler;
    Runnable refreshRunnable;
    private final Handler uiHandler;
    final Runnable delayedTask;
    private boolean stateFlag;

    static boolean dataLoaded = false;
    static int loadingStep;
    public static Location lastLocation;
    private static String cachedTitle = null;
    public static int refreshIntervalMinutes = 5;
    static boolean enabled = true;
    private GoogleMap googleMap;
    private TextSwitcher messageSwitcher;
    private LinearLayout bottomBar;
    private EqMapFragment detailPanel;
    private GPSTracker gpsTracker;
    private CountDownTimer autoRefreshTimer;
    private CountDownTimer refreshTimer;
    private CountDownTimer refreshTimer2;

    @Override
    public void onStop() {
        Log.d("setSplit", "OnStop");
        lastSelectedPosition = -1;
        cancelZoneTask();
        stopDataTasks(true);
        cancelDataTask();
        cancelFetchTask();
        AppConfig.isNetworkError = false;
        persistPreferences(appContext);
        // Both overlay flags are cleared and their icons reset to the off state, so overlays start
        // hidden on the next start.
        AppConfig.isFullscreen = false;
        AppConfig.isDetailsOpen = false;
        if (mapActivity != null) {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOff);
            }
            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOff);
            }
            if (mapActivity.statusIcon != null) {
                mapActivity.statusIcon.setImageResource(R.drawable.statusIconDefault);
                if (mapActivity.statusText != null) {
                    mapActivity.statusText.setVisibility(View.GONE);
                }
            }

            if (mapActivity.animatedIcon != null) {
                mapActivity.animatedIcon.setImageResource(R.drawable.animatedIconDefault);
                mapActivity.animatedIcon.clearAnimation();
            }
        }
        EqUtils.logEvent(appContext, "onStop");
        AppConfig.isShowMarkers = true;
        // refreshTimer and refreshTimer2 must already be created by this point, since they are
        // cancelled without a null check.
        refreshTimer.cancel();
        refreshTimer2.cancel();
        if (autoRefreshTimer != null) {
            autoRefreshTimer.cancel();
        }
        autoRefreshEnabled2 = false;
        if (uiHandler != null && delayedTask != null) {
            uiHandler.removeCallbacks(delayedTask);
        }
        mainHandler.removeCallbacks(refreshRunnable);
        enabled = true;
        // The superclass is called last, after every timer, task and handler callback has been
        // stopped.
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the refresh countdown using the current interval.
        scheduleRefresh(refreshIntervalMinutes);
    }

    // ============================================================================================
    // SERVER COMMUNICATION
    // ============================================================================================

    public String sendRequest2() {
        String content = "ok";
        // Element 0 is the target address and element 1 the request body, so the returned array
        // must hold at least two entries.
        String[] request = getPermissionList();
        String address = request[0];
        String body = request[1];
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(address).openConnection();
            // Read and connect limits are both 30000 ms, so a silent server blocks this call for
            // up to about a minute; call it off the main thread.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            // An empty body selects a plain GET; any other body is sent as a POST form field named
            // "json", UTF-8 encoded.
            boolean isGet = request[1].equals("");
            if (isGet) {
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            } else {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                writer.write("json=" + body);
                writer.flush();
                writer.close();
                Log.v("SERVER", "WORKED POST");
            }

            if (urlConnection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Response lines are joined with no separator, so a multi-line reply comes back as
                // one line.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                // A reply of exactly "ok" and a successful empty reply give different results:
                // "ok" is returned as is, while an empty reply returns "".
                if (!stringBuilder.toString().equals("ok")) {
                    content = stringBuilder.toString();
                }
            } else {
                // Any status other than 200, like any IOException, yields an empty string, so
                // callers cannot tell a server error from a network failure.
                content = "";
            }
            Log.e("SERVER", "sendRegistrationIdToBackend: " + content);
            return content;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // The connection is released on every path, including after an early return or an
            // exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    public void resetBoundFilters(View v) {
        boundsVisible = false;
        if (AppConfig.isMapReady) {
            // Limits stop at 89.9 and 179.9, just inside the poles and the antimeridian. Which set
            // of limits is reset depends on AppConfig.isMapReady.
            AppConfig.minLatitude = -89.9;
            AppConfig.maxLatitude = 89.9;
            AppConfig.minLongitude = -179.9;
            AppConfig.mapMaxLongitude = 179.9;
        } else {
            AppConfig.southLimit = -89.9;
            AppConfig.northLimit = 89.9;
            AppConfig.westLimit = -179.9;
            AppConfig.maxLongitude = 179.9;
        }
        LatLng neBound = new LatLng(AppConfig.isMapReady ? AppConfig.maxLatitude : AppConfig.northLimit, AppConfig.isMapReady ? AppConfig.mapMaxLongitude : AppConfig.maxLongitude);
        LatLng swBound = new LatLng(AppConfig.isMapReady ? AppConfig.minLatitude : AppConfig.southLimit, AppConfig.isMapReady ? AppConfig.minLongitude : AppConfig.westLimit);
        loadEventsInBounds(new LatLngBounds(swBound, neBound));
        LatLng centerBound = new LatLng(0, 0);
        // The camera only moves when a map exists, but the bounds load above runs either way.
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    centerBound, googleMap.getMinZoomLevel()));
        }

    }

    // ============================================================================================
    // CANCELS ANY FETCH RUNNING TASK
    // ============================================================================================
    public void cancelFetchTask() {
        if (fetchTask != null) {
            // The task is interrupted and the reference dropped, so a later fetch starts a new
            // task.
            fetchTask.cancel(true);
            fetchTask = null;

        }

    }

    public void showSeismograph(View v) {
        handleSearch("");
    }

    public void setPanelVisibility(int visibility) {
        // Map icons are hidden only for GONE; any other visibility affects the bottom bar alone.
        if (mapActivity != null && visibility == View.GONE) {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setVisibility(View.GONE);
            }

            if (mapActivity.animatedIcon != null) {
                mapActivity.animatedIcon.setVisibility(View.GONE);
                mapActivity.animatedIcon.clearAnimation();
            }

            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setVisibility(View.GONE);
            }
            if (mapActivity.statusIcon != null) {
                mapActivity.statusIcon.setVisibility(View.GONE);
            }
            if (mapActivity.statusText != null) {
                mapActivity.statusText.setVisibility(View.GONE);
            }
            if (mapActivity.loadingText != null) {
                mapActivity.loadingText.setVisibility(View.GONE);
            }
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(visibility);
        }
    }

    /**
     * When the moon toggle button is clicked.
     *
     * @param v The moon toggle button.
     */
    public void toggleMoon(View v) {
        toggleMoonMode(true);
    }

    /**
     * When the tectonic-plate toggle button is clicked.
     *
     * @param v The tectonic-plate toggle button.
     */
    public void togglePlates(View v) {
        if (mapActivity == null) return;

        logScreenView("/Draw-Hide Tectonic Plates");

        // AppConfig.isFullscreen is the flag that tracks whether the tectonic plate overlay is
        // shown.
        boolean newState = !AppConfig.isFullscreen;
        AppConfig.isFullscreen = newState;

        if (newState) {
            // Enable tectonic plate overlay
            mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOn);

            // A new load starts only when no loader is held, so repeated toggles do not stack
            // overlay loads.
            if (mapActivity.loaderA == null) {
                new LoadOverlayDataTask(R.raw.overlayKindPlates, 1).execute();
            }

            if (detailPanel != null && detailPanel.map != null) {
                detailPanel.updateLoader();
            }

            String message = getString(R.string.platesOnMessage);
            showToast(message, false);
            return;
        }

        // Disable tectonic plate overlay
        mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOff);

        if (mapActivity.loaderA != null) {
            // The loader is cleared and nulled together, so the next enable builds a fresh one.
            mapActivity.loaderA.b();
            mapActivity.loaderA = null;
        }

        if (AppConfig.isAutoRefresh && detailPanel != null && detailPanel.map != null) {
            detailPanel.cancelLoader();
        }

        String message = getString(R.string.platesOffMessage);
        showToast(message, false);
    }

    /**
     * When the volcano toggle button is clicked.
     *
     * @param v The volcano toggle button.
     */
    public void toggleVolcanoes(View v) {
        if (mapActivity == null) return;

        logScreenView("/Draw-Hide Volcanoes");

        // AppConfig.isDetailsOpen is the flag that tracks whether the volcano overlay is shown.
        boolean newState = !AppConfig.isDetailsOpen;
        AppConfig.isDetailsOpen = newState;

        if (newState) {
            // Enable volcano overlay
            mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOn);

            if (mapActivity.loaderB == null) {
                new LoadOverlayDataTask(R.raw.overlayKindVolcanoes, 0).execute();
            }

            String message = getString(R.string.volcanoesOnMessage);
            showToast(message, false);
            return;
        }

        // Disable volcano overlay
        mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOff);

        if (mapActivity.loaderB != null) {
            mapActivity.loaderB.b();
            mapActivity.loaderB = null;
        }

        String message = getString(R.string.volcanoesOffMessage);
        showToast(message, false);
    }

    void loadEarthquakeData() {
        // Skipped entirely for pro or rated users.
        if (AppConfig.isPro || AppConfig.isRated) return;
        if (EqMessagingService.overlays == null) {
            EqMessagingService.initOverlayList();

            EqUtils.logEvent(appContext, "New Array");
            // A null or empty result from the "eqData" load flags a resync and persists that flag.
            // The list is refreshed only when events were actually loaded.
            EqMessagingService.overlays = EqUtils.loadEvents(getApplicationContext(), "eqData");
            if (listFragment != null && listFragment.adapter != null)
                listFragment.adapter.j();
            if (EqMessagingService.overlays != null) {
                if (EqMessagingService.overlays.size() == 0) {
                    EqMessagingService.resyncNeeded = true;
                    RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
                }
            } else {
                EqMessagingService.resyncNeeded = true;
                RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
            }
            if (EqMessagingService.overlays != null && EqMessagingService.overlays.size() > 0) {
                // While a refresh is running, the list shows EqUtils.cachedEvents instead of the
                // overlay list.
                if (AppConfig.isRefreshing) {
                    updateQuakeList(EqUtils.cachedEvents);
                } else {
                    updateQuakeList(EqMessagingService.overlays);
                }

            }
        } else if (listFragment != null && listFragment.adapter == null
                && !AppConfig.isRated && !AppConfig.isPro) {
            EqUtils.logEvent(appContext, "New Adapter");
            if (AppConfig.isRefreshing) {
                updateQuakeList(EqUtils.cachedEvents);
            } else {
                updateQuakeList(EqMessagingService.overlays);
            }

        }
    }

    public void updateLocation() {
        // Nothing here runs until the "appeula" preference is true.
        boolean poloicyAccepted = prefs.getBoolean("appeula", false);
        if (!poloicyAccepted) return;
        if (AppConfig.isHeatmapEnabled) {
            if (gpsTracker == null) {
                gpsTracker = new GPSTracker(appContext);
            }
            gpsTracker.stopLocationUpdates();
            if (lastLocation != null) {
                // While the heatmap is on, the stored location is taken from
                // AppConfig.mapZoomLevel and AppConfig.mapLongitude instead of from GPS, and GPS
                // updates are stopped first.
                lastLocation.setLatitude(AppConfig.mapZoomLevel);
                lastLocation.setLongitude(AppConfig.mapLongitude);
            } else {
                lastLocation = new Location("");
                lastLocation.setLatitude(AppConfig.mapZoomLevel);
                lastLocation.setLongitude(AppConfig.mapLongitude);
            }

            if (prefs == null) prefs = l0.b_2.a(getApplicationContext());
            boolean locationPre = (androidx.core.content.a_2.a(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
            if (locationPre) {
                // The permission result is written back to preferences each time, so the stored
                // flag follows the current grant state.
                prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
                if (googleMap != null) {
                    if (AppConfig.isHeatmapEnabled) {
                        // With the heatmap on, the map's my-location layer is turned off and the
                        // method returns here.
                        if (googleMap.isMyLocationEnabled()) {
                            googleMap.setMyLocationEnabled(false);
                        }
                        return;
                    }
                    if (!googleMap.isMyLocationEnabled())
                        googleMap.setMyLocationEnabled(true);
                }
            } else {
                prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
            }

        } else {
            if (gpsTracker == null) {
                gpsTracker = new GPSTracker(appContext);
            }
            if (gpsTracker != null) {
                // appContext must implement GPSTracker.LocationCallback, or this cast throws
                // ClassCastException.
                gpsTracker.setLocationCallback((GPSTracker.LocationCallback) appContext);
                gpsTrackerStartGetLocationPermission();
            }
        }
    }

    public void refreshMapIcons() {
        // Overlays are re-synced only when mapActivity exists and the alert mode matches its flag:
        // isWidgetEnabled when alerts are off, isNotified when they are on.
        if (!(mapActivity != null && ((!isAlertsEnabled && AppConfig.isWidgetEnabled) ||
                (isAlertsEnabled && AppConfig.isNotified)))) return;
        if (AppConfig.isDetailsOpen) {
            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOn);

            }
            if (mapActivity.loaderB == null) {
                new LoadOverlayDataTask(R.raw.overlayKindVolcanoes, 0).execute();
            }

        } else {
            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOff);
            }
            if (mapActivity.loaderB != null) {
                mapActivity.loaderB.b();
                mapActivity.loaderB = null;
            }

        }
        if (AppConfig.isFullscreen) {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOn);
            }
            if (mapActivity.loaderA == null) {
                new LoadOverlayDataTask(R.raw.overlayKindPlates, 1).execute();
            }
        } else {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOff);
            }
            if (mapActivity.loaderA != null) {
                mapActivity.loaderA.b();
                mapActivity.loaderA = null;
            }

        }
    }

    public void initAnimations() {
        // Does nothing until the switcher exists, so call it again once the view is bound.
        if (messageSwitcher == null) return;
        blinkAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // Attach animations to the TextSwitcher
        messageSwitcher.setInAnimation(blinkAnimation);
        messageSwitcher.setOutAnimation(slideOutAnimation);
    }

    public void updateKpIndex() {
        // While the split view is active, the Kp bar is left untouched, not even hidden.
        if (isSplitActive()) return;
        if (AppConfig.isDrawerOpen) {
            String status = "G0 - Quiet";
            // Kp 0 to 4 stay at G0, and only 5 to 9 map to storm levels G1 to G5. Those storm
            // levels also switch the bar text to the storm colour.
            if (AppConfig.markerStyle <= 4) {
                if (AppConfig.markerStyle == 0) {
                    setSplitOverlayIcon(R.color.kpIconLevel0, 0);
                    status = "G0 - Quiet";
                } else if (AppConfig.markerStyle == 1) {
                    setSplitOverlayIcon(R.color.kpIconLevel1, 0);
                    status = "G0 - Quiet";
                } else if (AppConfig.markerStyle == 2) {
                    setSplitOverlayIcon(R.color.kpIconLevel2, 0);
                    status = "G0 - Quiet";
                } else if (AppConfig.markerStyle == 3) {
                    setSplitOverlayIcon(R.color.kpIconLevel3, 0);
                    status = "G0 - Unsettled";
                } else if (AppConfig.markerStyle == 4) {
                    setSplitOverlayIcon(R.color.kpIconLevel4, 0);
                    status = "G0 - Active";
                }

            } else if (AppConfig.markerStyle <= 9) {
                kpProgressBar.setTextColor(androidx.core.content.res.i_2.d(getResources(), R.color.stormTextColor, null));
                if (AppConfig.markerStyle == 5) {
                    setSplitOverlayIcon(R.color.kpIconLevel5, 0);
                    status = "G1 - Minor storm";
                } else if (AppConfig.markerStyle == 6) {
                    setSplitOverlayIcon(R.color.kpIconLevel6, 0);
                    status = "G2 - Moderate storm";
                } else if (AppConfig.markerStyle == 7) {
                    setSplitOverlayIcon(R.color.kpIconLevel7, 0);
                    status = "G3 - Strong storm";
                } else if (AppConfig.markerStyle == 8) {
                    setSplitOverlayIcon(R.color.kpIconLevel8, 0);
                    status = "G4 - Severe storm";
                } else if (AppConfig.markerStyle == 9) {
                    setSplitOverlayIcon(R.color.kpIconLevel9, 0);
                    status = "G5 - Extreme storm";
                }
            }
            String st = "Kp index: " + AppConfig.markerStyle + " - " + status;
            kpProgressBar.setDisplayText(st, false);
            kpProgressBar.invalidate();
            Rect bounds = kpProgressBar.getProgressDrawable().getBounds();
            kpProgressBar.getProgressDrawable().setBounds(bounds);
            // Progress is Kp times 11, so Kp 5 gives 55 and Kp 9 gives 99. A value above 9 still
            // scales, so 10 gives 110, but it keeps the default "G0 - Quiet" text and no icon is
            // set.
            kpProgressBar.setProgress(AppConfig.markerStyle * 11);
            kpProgressBar.setVisibility(View.VISIBLE);

        } else {
            kpProgressBar.setVisibility(View.GONE);
        }
    }


    public void setInfoWindowAdapter() {
        if (markersManager == null) return;
        // No adapter is attached until the "MARKER_COLLECTION_EQS" collection exists, so call this
        // again after markers are created.
        if (markersManager.a("MARKER_COLLECTION_EQS") == null) {
            return;
        }
        ((h3.c_2.a_2) markersManager.a("MARKER_COLLECTION_EQS")).k(new GoogleMap.InfoWindowAdapter() {
            // This view is inflated once and reused for every marker's info window.
            private final View infoWindowView = getLayoutInflater().inflate(R.layout.infoWindowLayout, null);

            @Override
            public View getInfoContents(Marker marker) {
                // Returning null here is harmless, because getInfoWindow always returns a view,
                // which replaces the whole default window.
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Update TextView with marker title
                String title = marker.getTitle();
                TextView titleView = (TextView) infoWindowView.findViewById(R.id.infoTitle);
                if (titleView != null && title != null) {
                    SpannableString spannableTitle = new SpannableString(title);
                    titleView.setText(spannableTitle);
                }

                // Convert and update snippet to a custom format
                String snippet = marker.getSnippet();
                // If the snippet cannot be parsed as a UTC date, the snippet view is left alone.
                // Because one inflated view serves every marker, it then keeps the text from the
                // last marker shown.
                Date parsedDate = parseUtcDate(snippet);
                if (parsedDate != null) {
                    if (appContext == null) return infoWindowView;
                    // Times are shown to the minute, and events older than one week fall back to
                    // an absolute date instead of a relative phrase.
                    String relativeTimeString = DateUtils.getRelativeDateTimeString(appContext,
                            parsedDate.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.WEEK_IN_MILLIS,
                            0).toString();
                    snippet = "<b>" + relativeTimeString + "</b>";
                    TextView snippetView = (TextView) infoWindowView.findViewById(R.id.infoSnippet);
                    if (snippetView != null && snippet != null) {
                        snippetView.setText(Html.fromHtml(snippet), TextView.BufferType.SPANNABLE);
                    }
                }
                return infoWindowView;
            }
        });
    }

}
