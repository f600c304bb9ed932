package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.InternetChecker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;

/**
 * Base activity that arranges the list, map, chart and settings fragments in either a single-pane
 * or a split layout. Preferences, the context and the status view are static so the static helpers
 * below can reach them without an instance.
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener,
        OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener,
        AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener, permissions.PermissionHelper.CacheCallback,
        OnMapsSdkInitializedCallback {

    public static boolean isAlertsEnabled;
    public static SharedPreferences prefs;
    /**
     * Cast to OnMapReadyCallback when map fragments are wired up, so it must hold this activity
     * and not the application context.
     */
    protected static Context appContext;

    private InternetChecker dataUpdater;

    private static TextView statusTextView;
    private static String disclaimerStatus = "";

    private CountDownTimer autoRefreshTimer;
    private storage.DataStore dataStore;
    private storage.DataStore adLoader;
    private boolean adLoaderActive;
    private boolean dataStoreActive;
    private final Handler uiHandler;

    public EqRecycleListFragment listFragment;
    public EqMapsActivity mapActivity;

    private GoogleMap googleMap;
    public static markers.LocationHelper markersManager;

    private EarthquakeChartFragment dataHelper;
    private SettingsFragment settingsFragment;
    private EqMapFragment detailPanel;
    private boolean configChanged;
    boolean isLoadingEvents;
    private MapEarthquakeLoadTask geoTask;

    /**
     * Volatile because refreshMarkers reads it on every marker. A write from another thread stops
     * the current pass at the next marker.
     */
    private volatile boolean isCancelled;

    LinearLayout alertLayout;
    Circle epicenterCircle;
    Animation blinkAnimation;
    Animation slideOutAnimation;
    private EqDataLoadTask alertTask;

    private final Handler uiHandler3;
    private CountDownTimer alertTimer;

    private Button actionButton;

    private ConstraintLayout mapPanel;
    private LinearLayout filterPanel;

    private LinearLayout listContainer;
    private LinearLayout bottomBar;
    private FrameLayout mapContainer2;

    private ConstraintLayout detailsLayout;
    private FrameLayout mapContainer;
    private EarthquakeListLoadTask loadTask;

    /**
     * Attaches the map fragment to the map frame under the tag "EqGoogleMap", creating it only the
     * first time.
     */
    private void showMapFragment() {
        logScreenView("/IofHorusPhone");
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.VISIBLE);
        }

        if (mapActivity == null) {
            mapActivity = new EqMapsActivity();
            fm.m().p(ResourceIds.mapFrame, mapActivity, "EqGoogleMap").h();
        } else {
            fm.m().p(ResourceIds.mapFrame, mapActivity, "EqGoogleMap").h();
        }

        // The map is set again once the fragment reports it ready
        googleMap = null;

        if (mapActivity != null) {
            // The activity registers itself through appContext, so appContext must be this
            // activity or the cast fails.
            mapActivity.getMapAsync((OnMapReadyCallback) appContext);
        }

    }

    /**
     * Builds the filter summary shown in statusTextView, which must already be assigned. Values
     * come from the map-ready settings when AppConfig.isMapReady is set, otherwise from the
     * defaults. Calibrated mode without a map swaps in whole-world bounds and a 0-5000 depth
     * range.
     */
    private static void loadPreferences2(Context context) {

        if(context==null)
            return;
        String displayText = context.getString(StringIds.filterTitle) + ": ";

        double newLat=AppConfig.defaultMagnitude; // minimun earthquake magnitude to get
        int newRadius=AppConfig.requestTimeoutMs;
        int newMinRadius=AppConfig.selectedIndex;

        double newMaxLat=AppConfig.northLimit;
        double newMaxLon= AppConfig.maxLongitude;
        double newMinLon=AppConfig.westLimit;
        double newMinLat=AppConfig.southLimit;

        if(AppConfig.isMapReady) {
            newLat = AppConfig.currentLatitude;
            newRadius=AppConfig.listLimit;
            newMinRadius=AppConfig.currentPage;

            newMaxLat=AppConfig.maxLatitude;
            newMaxLon= AppConfig.mapMaxLongitude;
            newMinLon=AppConfig.minLongitude;
            newMinLat=AppConfig.minLatitude;
        }

        if(!AppConfig.isMapReady && AppConfig.isCalibrated){
            newLat=AppConfig.defaultMagnitude; // minimun earthquake magnitude to get

            newRadius=5000;
            newMinRadius=0;

            newMaxLat=89.9;

            newMaxLon= 179.9;
            newMinLon=-179.9;
            newMinLat=-89.9;
        }

        if(AppConfig.isCalibrated) {
            String region = ", ";
            String maxMag = "";
            int total = ListZoneActivity.getCheckedItemCount();
            if(total>0) {
                region = context.getString(StringIds.selectedZones);
            }
            // Only a value under 9 adds text, e.g. 6 gives " M6-" plus the all-areas label. 9 and
            // above add nothing.
            if(AppConfig.maxRadius<9)
                maxMag = " M"+AppConfig.maxRadius+"-"+context.getString(StringIds.allAreas);

            String msgRadius = "";
            if(AppConfig.minRadius<9)
                msgRadius+= "M"+AppConfig.minRadius+"-"+context.getString(StringIds.minMagnitudeSuffix);
            displayText += msgRadius + ". " + region + "." + maxMag + ".";
        } else {
            // A magnitude under 2 is left out of the summary.
            if (newLat >= 2) {
                displayText += "M" + newLat + " ";
            }
        }
        // 5000 as the maximum and 0 as the minimum mean no depth limit. Examples: 0-300 gives
        // "maxDepth:300Km ", 10-5000 gives "minDepth 10km ", 10-300 gives "depthRange:10-300Km ".
        // A maximum above 700 adds no depth text unless it is exactly 5000.
        if (newRadius != 5000 || newMinRadius != 0) {
            if (newMinRadius == 0) {
                // Reached only when both ends are 0, so this prints an exact depth of 0.
                if (newMinRadius == newRadius) {
                    displayText += context.getString(StringIds.exactDepth) + ":" + newMinRadius + " ";
                } else {
                    if (newRadius <= 700) {
                        displayText += context.getString(StringIds.maxDepth) + ":" + newRadius + "Km ";
                    }
                }
            } else {
                if (newMinRadius > 0) {
                    if (newRadius == 5000) {
                        displayText += context.getString(StringIds.minDepth) + " " + newMinRadius + "km ";
                    } else {
                        if (newRadius <= 700) {
                            displayText += context.getString(StringIds.depthRange) + ":" + newMinRadius + "-" + newRadius + "Km ";
                        }
                    }
                }
            }
        }
        // Exact double comparison with the literals resetFilters writes. Any other value, even
        // 89.95, counts as a custom area.
        if (newMaxLat != 89.9 || newMaxLon != 179.9 || newMinLon != -179.9 || newMinLat != -89.9) {
            displayText += context.getString(StringIds.customArea);
        } else {
            if(!AppConfig.isCalibrated) {
                displayText += context.getString(StringIds.allAreas);
            }
        }
        if (!AppConfig.isMapReady) {
            // Example: 3 gives " 3 " plus the period-units label. 2 and 1 (or less) use their own
            // fixed labels.
            if (AppConfig.unitIndex > 2) {
                displayText += " " + (AppConfig.unitIndex) + " " + context.getString(StringIds.periodUnits);
            } else if (AppConfig.unitIndex == 2) {
                displayText += " " + context.getString(StringIds.periodTwo);
            } else {
                displayText += " " + context.getString(StringIds.periodOne);
            }
        }

        if (displayText.equals("")) {
            displayText = context.getString(StringIds.noFilter);
        } else {
            displayText = displayText + "";
        }
        statusTextView.setText(displayText);
        statusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops pending work rather than redrawing. It aborts and cancels the marker task, stops the
     * list's refresh spinner unless the list is shown in alert mode, and cancels the detail
     * panel's wave task.
     */
    private void refreshMapMarkers() {
        if (geoTask != null) {
            geoTask.abort();
            geoTask.cancel(true);
            geoTask = null;
        }

        if (listContainer != null && listContainer.getVisibility() == View.VISIBLE) {
            boolean showList = (!EqMainActivity.isAlertsEnabled) && (AppConfig.isAlertEnabled);

            if (!showList) {
                if (listFragment != null) {
                    if (listFragment.swipeRefresh != null && listFragment.swipeRefresh.k())
                        listFragment.swipeRefresh.setRefreshing(false);
                }
            }
        }
        if (detailPanel != null) {
            detailPanel.cancelWaveTask();
        }
    }

    /**
     * Brings the map in line with EqUtils.overlayList. It drops flagged markers, adds missing ones
     * and keeps only the overlay at index AppConfig.eventCount of EqOverlayCache.overlays
     * selected. Nothing happens until a map is set.
     */
    private void refreshMarkers() {

        if (googleMap == null) {
            return;
        }

        Log.e("MarkersManager", "AddMarker to map Set Collections");
        setupMarkers();
        // Removed first so at most one epicenter circle is on the map.
        if (epicenterCircle != null) {
            epicenterCircle.remove();
        }
        try {
            MyOverlay myOverlaySelect = null;
            int countSelected = AppConfig.eventCount;

            // An index outside 0..size-1, or an empty cache, leaves no selection, so every
            // selected marker is cleared below.
            if (EqOverlayCache.overlays != null && EqOverlayCache.overlays.size() > 0  && countSelected >= 0 && countSelected < EqOverlayCache.overlays.size()) {
                myOverlaySelect = EqOverlayCache.overlays.get(countSelected);
            }
            // The lock is held for the whole pass. Only iterator.remove may change the list
            // meanwhile. Any other change throws ConcurrentModificationException, which is logged
            // and leaves the pass half done.
            synchronized (EqUtils.overlayList) {
                final ListIterator<MyOverlay> iterator;
                for (iterator = EqUtils.overlayList.listIterator(); iterator.hasNext(); ) {
                    // Returning here skips the selected-overlay display and the alert timer
                    // restart below.
                    if(isCancelled){
                        return;
                    }
                    final MyOverlay thisMarker = ((MyOverlay) iterator.next());
                    if (thisMarker.removeFromMap) {
                        thisMarker.hideInfoSelected();
                        thisMarker.removeMarkerFromMapMU(markersManager);
                        thisMarker.isOnMap = false;
                        iterator.remove();
                        cleanUpResources();
                        continue;
                    }
                    if (!thisMarker.isOnMap) {
                        thisMarker.addMarkerToMapMU(appContext, googleMap, mapActivity, markersManager);
                        thisMarker.isOnMap = true;
                    }
                    if (thisMarker.isSelected) {
                        boolean drawWave = false;
                        if (myOverlaySelect != null) {
                            // Matched by eqDataStruct.id. A marker still selected but not at the
                            // cache index loses its selection.
                            if (myOverlaySelect.eqDataStruct.id != thisMarker.eqDataStruct.id) {
                                thisMarker.isSelected = false;
                                thisMarker.hideInfoSelected();
                                drawWave = false;

                            } else {
                                drawWave = true;
                            }
                        } else {
                            thisMarker.isSelected=false;
                            thisMarker.hideInfoSelected();
                            drawWave = false;
                        }
                        if (drawWave) {

                            // The circle is drawn only when gridColumns is zero or more.
                            if (AppConfig.gridColumns != -1 && AppConfig.gridColumns >= 0)
                            {

                                // The circle grows exponentially with the magnitude
                                long circleRadius = (long) (Math.exp(myOverlaySelect.eqDataStruct.mag / .999) * 1000);
                                // Bands: up to 4.9 green, above 4.9 to 6.9 yellow, above 6.9 red.
                                // The light map styles get the darker shade of each colour, other
                                // styles the brighter one.
                                int strokeColor = Color.GREEN;
                                if (myOverlaySelect.eqDataStruct.mag <= 4.9) {
                                    if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyle))
                                            || AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyleAlt))) {
                                        strokeColor = Color.parseColor("#388e3c");
                                    } else {
                                        strokeColor = Color.parseColor("#00e676");
                                    }
                                } else if ((myOverlaySelect.eqDataStruct.mag > 4.9) && (myOverlaySelect.eqDataStruct.mag <= 6.9)) {
                                    if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyle))
                                            || AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyleAlt))) {
                                        strokeColor = Color.parseColor("#f9a825");
                                    } else {
                                        strokeColor = Color.parseColor("#ffff00");
                                    }

                                }
                                else if (myOverlaySelect.eqDataStruct.mag > 6.9) {
                                    if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyle))
                                            || AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyleAlt))) {
                                        strokeColor = Color.parseColor("#d50000");
                                    } else {
                                        strokeColor = Color.parseColor("#ef5350");
                                    }

                                }
                                // The radius is in metres, cut to a whole number. Magnitude 3
                                // gives about 20,150 m, 5 about 149,200 m and 7 about 1,104,000 m.
                                CircleOptions circleOptions = new CircleOptions()
                                        .strokeWidth(3f)
                                        .center(new LatLng(myOverlaySelect.eqDataStruct.lat, myOverlaySelect.eqDataStruct.lon))
                                        .strokeColor(strokeColor)
                                        .radius(circleRadius);

                                epicenterCircle = googleMap.addCircle(circleOptions);
                            }

                        }
                    }
                    cleanUpResources();
                }

                postToMainThread();
            }
            if(myOverlaySelect!=null){
                if((myOverlaySelect.isSelected)){
                    myOverlaySelect.showInfoSelected(appContext, googleMap);
                    // alertTimer must be assigned whenever a selected overlay is shown. Cancelling
                    // first restarts its countdown from the beginning.
                    alertTimer.cancel();
                    alertTimer.start();
                }
            }
        } catch (ConcurrentModificationException ex) {
            Log.e("Concurrent", "Concurrent Modification " + ex.toString());
        }
        Log.e("MarkersManager", "Markers Added");
    }

    private void hideListViews() {
        if (listContainer != null) {
            listContainer.setVisibility(View.GONE);
        }

        if (filterPanel != null) {
            filterPanel.setVisibility(View.GONE);
        }

        if (mapPanel != null) {
            mapPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Restores whole-world bounds (±89.9, ±179.9), minimum magnitude 2 and depth 0-5000, then
     * persists them. These exact values are what loadPreferences2 treats as unfiltered.
     */
    public static void resetFilters(Context context) {

        AppConfig.southLimit=-89.9;
        AppConfig.northLimit=89.9;

        AppConfig.westLimit=-179.9;
        AppConfig.maxLongitude=179.9;

        AppConfig.defaultMagnitude =2;
        AppConfig.selectedIndex = 0;
        AppConfig.requestTimeoutMs=5000;

        if(Build.VERSION.SDK_INT<=20) {
            AppConfig.unitIndex = 1;
        }else{
            AppConfig.unitIndex=1;
        }
        AppConfig.defaultMagnitude=2;
        AppConfig.magnitudeStep =2;
        AppConfig.isMapReady=false;

        persistPreferences(context);

    }

    /**
     * The spinner is stopped whenever a data task exists, but the task itself is cancelled only
     * when isMapOk is true. dataUpdater is always cancelled.
     */
    private void stopDataTasks(boolean isMapOk) {
        if (alertTask != null) {
            boolean showList = (!EqMainActivity.isAlertsEnabled) && (AppConfig.isAlertEnabled);

            if (!showList) {
                if (listFragment != null) {
                    if (listFragment.swipeRefresh != null && listFragment.swipeRefresh.k())
                        listFragment.swipeRefresh.setRefreshing(false);
                }
            }
            if(isMapOk){
                alertTask.cancel(true);
                alertTask = null;
                // Both flags are cleared together and isLoadingEvents copies isLoading, so all
                // three agree after a cancel.
                AppConfig.isLoading = false;
                AppConfig.isRefreshing = false;
                isLoadingEvents = AppConfig.isLoading;
            }
        }


        if (dataUpdater != null) {
            dataUpdater.cancel(true);
            dataUpdater = null;

        }
        refreshMapMarkers();
    }

    /**
     * The disclaimer shows on every call until the preference "skipMessageDisclaimer" holds
     * "checked". It shows before the connectivity check, so it appears offline too.
     */
    private void setupMapTunnel(FragmentManager fm) {

        disclaimerStatus = prefs.getString("skipMessageDisclaimer", "NOT checked");
        if (!disclaimerStatus.equals("checked")) {
            showDisclaimer();
        }
        if (!AppConfig.isConnected) {
            return;
        }
        if (fm == null) {
            return;
        }

        if (mapContainer2 != null) {
            mapContainer2.setVisibility(View.VISIBLE);
        }

        // Reuses the fragment tagged "EqGoogleMapTunnel" when one exists, so its map is not
        // rebuilt.
        detailPanel = (EqMapFragment) fm.i0("EqGoogleMapTunnel");
        if (detailPanel == null) {
            detailPanel = new EqMapFragment();
            fm.m().p(ResourceIds.mapFrame, detailPanel, "EqGoogleMapTunnel").h();
        } else {
            fm.m().s(detailPanel).h();
        }
        // Load the map if the fragment has none yet
        if (detailPanel != null && detailPanel.map == null) {
            detailPanel.getMapAsync(detailPanel);
        }
    }

    private void cancelZoneTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Paired with stopSecondTimer. The shared autoRefreshTimer is cancelled only once both loaders
     * are inactive, so each clears its own flag before checking the other's.
     */
    private void stopFirstTimer() {

        if(dataStore!=null) {
            dataStore.t();
        }
        dataStoreActive=false;

        if (!adLoaderActive) {
            if(autoRefreshTimer!=null){
                autoRefreshTimer.cancel();

            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside, so only Ok closes it. The
     * empty listener relies on the button dismissing the dialog by default.
     */
    private void showMessageDialog(String messageTitle, String message) {

        if(appContext==null) {
            return;
        }
        AlertDialog.Builder builder = createAlertDialogBuilder(appContext);
        builder.setCancelable(false);
        builder.setTitle(messageTitle)
                .setIcon(DrawableIds.dialogIcon)
                .setMessage(message)
                .setPositiveButton("Ok",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).create().show();
    }

    /**
     * A layout with the list frame means single-pane mode, anything else means split mode.
     * isAlertsEnabled records which one is active, and other methods read it.
     */
    private void setupFragments(Bundle savedInstanceState) {

        FragmentManager fm = getSupportFragmentManager();
        if (findViewById(ResourceIds.listFrame) != null) {
            isAlertsEnabled = false;

            // Clear existing markers and data
            updateQuakeList(new ArrayList<MyOverlay>());

            // Loops until m0() returns 0, so the call inside must lower that count or the loop
            // never ends.
            int count = fm.m0();
            while (count > 0) {
                fm.Z0();
                count = fm.m0();
            }
            Log.d("setSplit", "Remove listFragment");
            // handle for split screen
            if (isSplitActive()) {
                resetToListView(true, false);
            }
            else {
                clearFragmentStack(getSupportFragmentManager());
            }

            // this action is onstart states
            if (savedInstanceState == null) {

                // On a fresh start, an existing list fragment under this tag is discarded and a
                // new one is built from the current intent extras.
                listFragment = (EqRecycleListFragment) fm.i0("eqListFragment");
                if (listFragment == null) {
                    listFragment = new EqRecycleListFragment();
                    listFragment.setArguments(getIntent()
                            .getExtras());
                    fm.m().c(ResourceIds.listFrame,
                            listFragment, "eqListFragment")
                            .h();
                } else {
                    fm.m().n(listFragment).h();
                    listFragment = null;
                    listFragment = new EqRecycleListFragment();
                    listFragment.setArguments(getIntent()
                            .getExtras());
                    fm.m().p(ResourceIds.listFrame,
                            listFragment, "eqListFragment")
                            .h();
                }
                Log.d("setSplit", "Add listFragment");

            } else {
                // this action is on screen change
                if (listFragment == null) {
                    listFragment = (EqRecycleListFragment) fm
                            .i0("eqListFragment");
                    if (listFragment == null) {
                        listFragment = new EqRecycleListFragment();
                        listFragment.setArguments(getIntent()
                                .getExtras());
                        fm.m()
                                .c(ResourceIds.listFrame,
                                        listFragment, "eqListFragment")
                                .h();
                    } else {
                        fm.m()
                                .p(ResourceIds.listFrame,
                                        listFragment, "eqListFragment")
                                .h();
                    }
                }
                Log.d("setSplit", "Add listFragment 2");
            }

            // The chart takes over the list frame only in alert mode and not after a configuration
            // change. The setting is then saved.
            if (AppConfig.isAlertEnabled && !configChanged) {
                hideListViews();

                dataHelper = (EarthquakeChartFragment) fm.i0("graphic");
                if (dataHelper == null) {
                    dataHelper = new EarthquakeChartFragment();
                    FragmentTransaction ft = fm.m();
                    ft.p(ResourceIds.listFrame, dataHelper,
                            "graphic");
                    ft.g("graphic");
                    ft.h();

                } else {
                    fm.m().s(dataHelper).h();
                }
                fm.e0();
                AppConfig.isAlertEnabled=true;
                EqMainActivity.persistPreferences(EqMainActivity.appContext);
            }

        } else {
            // ONLY ON SPLIT MODE: remove setting menu
            if (configChanged) {
                settingsFragment = (SettingsFragment) getSupportFragmentManager()
                        .i0("settingsMenu");
                if (settingsFragment != null) {
                    getSupportFragmentManager().m()
                            .n(settingsFragment).h();
                    getSupportFragmentManager().X0();
                }

            }

            // actionButton, mapContainer2 and detailsLayout are used without null checks in split
            // mode, so they must be assigned before this runs.
            isAlertsEnabled = true;
            // ok enable button
            actionButton.setVisibility(View.VISIBLE);
            if (listFragment == null) {

                listFragment = (EqRecycleListFragment) fm
                        .h0(ResourceIds.listFragmentView);
            }

            if (mapActivity == null) {

                mapActivity = (EqMapsActivity) fm
                        .h0(ResourceIds.mapFragmentView);
            }

            if (dataHelper == null) {
                dataHelper = (EarthquakeChartFragment) fm
                        .i0("graphic");
                if (dataHelper == null) {
                    dataHelper = new EarthquakeChartFragment();
                    FragmentTransaction ft = fm.m();
                    ft.c(ResourceIds.graphicFrame,
                            dataHelper, "graphic");
                    ft.h();
                }
            }
            // Without a map fragment the camera position is set directly
            if (googleMap == null) {
                if (mapActivity != null) {
                    mapActivity.getMapAsync((OnMapReadyCallback) appContext);
                } else {
                    if (AppConfig.startPositionMode == 0) {
                        // googleMap is still null here, because this branch runs only without a
                        // map fragment.
                        moveCameraToSelected(true, EqUtils.getStartPosition(googleMap, appContext, AppConfig.resultLimit));
                    } else {
                        moveCameraToSelected(true, null);
                    }
                }
            }

            if (savedInstanceState == null) {
                if (AppConfig.isAutoRefresh) {

                    clearFragmentStack(getSupportFragmentManager());
                    setupMapTunnel(getSupportFragmentManager());

                    AppConfig.isAutoRefresh = true;
                }
            } else {
                if (AppConfig.isAutoRefresh) {
                    clearFragmentStack(getSupportFragmentManager());
                    setupMapTunnel(getSupportFragmentManager());

                    AppConfig.isAutoRefresh = true;
                }
            }
            if (AppConfig.isAutoRefresh && detailPanel != null) {

                // Load the map even if the fragment was reused
                if (detailPanel.map == null) {
                    detailPanel.getMapAsync(detailPanel);
                }
            }

            bottomBar = (LinearLayout) findViewById(ResourceIds.bottomBarView);
            if (AppConfig.isNotified) {
                setPanelVisibility(View.VISIBLE);
            } else {
                setPanelVisibility(View.GONE);
            }

            mapContainer = (FrameLayout) findViewById(ResourceIds.graphicFrame);
            if (AppConfig.isAlertEnabled) {
                mapContainer.setVisibility(View.VISIBLE);
            } else {
                mapContainer.setVisibility(View.GONE);
            }
            if (AppConfig.isAutoRefresh) {
                mapContainer2.setVisibility(View.VISIBLE);
            } else {
                mapContainer2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The details layout is shown only when a filter is active, and in single-pane mode only when
     * a map fragment exists.
     */
    private void updateAutoRefresh() {
        if (isAlertsEnabled) {
            if (!AppConfig.isFiltered) {
                detailsLayout.setVisibility(View.GONE);
            } else {
                detailsLayout.setVisibility(View.VISIBLE);
            }
        } else {

            if (mapActivity != null) {
                if (!AppConfig.isFiltered) {
                    detailsLayout.setVisibility(View.GONE);
                } else {
                    detailsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                detailsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of stopFirstTimer. The shared timer stops only when the other loader is also
     * inactive.
     */
    private void stopSecondTimer() {
        if(adLoader!=null) {
            adLoader.t();
        }
        adLoaderActive=false;
        if (!dataStoreActive) {

            if(autoRefreshTimer!=null){
                autoRefreshTimer.cancel();
            }
        }
    }

}
