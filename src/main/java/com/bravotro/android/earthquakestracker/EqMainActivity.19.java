package com.bravotro.android.earthquakestracker;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import broadcast.LocalBroadcaster;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import java.util.ArrayList;
import java.util.Locale;
import location.LocationHelper;
import permission.PermissionHelper;
import storage.DataStore;

/**
 * Abstract base activity that owns the list, map, chart and tunnel panels and the options menu
 * that switches them. It also receives text-to-speech, map, location, chart and permission
 * callbacks.
 */
public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener, OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener, AlertSoundManager.SettingsChangeListener,
        GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener,
        PermissionHelper.CacheCallback, OnMapsSdkInitializedCallback {

    /**
     * Static fields outlive the activity. onDestroy resets this one to true so the next instance
     * starts with auto refresh on.
     */
    public static boolean autoRefreshEnabled = true;
    public static int refreshIntervalMinutes = 5;
    private static int lastStatusCode;
    public static Locale currentLocale;
    /**
     * Points at the live activity and is cleared in onDestroy, so readers must expect null between
     * instances.
     */
    public static EqMainActivity instance;
    public static boolean isAlertsEnabled;
    public static LocationHelper markersManager;
    protected static Context appContext;
    private static boolean inForeground = false;

    static boolean dataLoaded = false;
    private CountDownTimer countDownTimer;
    LocalBroadcaster settingsStore;
    TextProgressBar magnitudeBar, progressBar;
    GradientProgressDrawable depthHelper, bottomPanel3;
    LinearLayout alertLayout;
    public MenuItem freeSubMenuItem;
    TextProgressBar kpProgressBar;
    protected TextToSpeech tts;
    public EqMapsActivity mapActivity;
    protected Menu optionsMenu;
    private LinearLayout bottomBar;
    private Spinner sortSpinner;
    private GoogleMap googleMap;
    private FrameLayout mapContainer;
    private FrameLayout mapContainer2;
    private ConstraintLayout listLayout;
    private ConstraintLayout topLayout;
    MenuItem filterMenuItem;
    private DataStore adLoader;
    private int listPaddingTop;
    protected AlertSoundManager speechHelper;
    int activeTab;
    private int lastEventIndex;
    private ArrayList<String> pendingIds;
    private boolean dialogShown;
    private boolean handlingMessage;
    private String pendingSpeech;
    private EarthquakeChartFragment dataHelper;
    private GPSTracker gpsTracker;
    private BroadcastReceiver networkReceiver;
    private MenuItem refreshMenuItem, mapMenuItem;
    private MenuItem hideMenuItem;
    int moonLayoutVisibility;
    private boolean isFirstLoad;
    private final BroadcastReceiver connectivityReceiver;
    private boolean boundsPending;
    private boolean isBackPressed;
    private boolean pendingRefresh;
    private boolean pendingRestart;
    private boolean pendingRecreate;
    private boolean pendingResume;
    private final Handler uiHandler;
    private final Handler delayHandler;

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // The options menu is rebuilt from the layout resource on each call. Items added below
        // come on top of it.
        getMenuInflater().inflate(ExtraResourceIds.resourceId, m);


        filterMenuItem = m.findItem(ResourceIds.filterItem);
        boolean b = false;
        if
                (AppConfig.isHapticEnabled) {
            filterMenuItem.setVisible(b);
        } else {
            filterMenuItem.setVisible(b);
        }

        // Stored so the click listeners can reach viewOptionsItem later.
        optionsMenu = m;
        if (m.findItem(ResourceIds.toggleItem) != null) {
            optionsMenu.findItem(ResourceIds.toggleItem).setChecked(AppConfig.selectedEventIndex);
        }
        // Only the "free" flavor gets the extra entry. It assumes moreMenu exists and has a
        // submenu.
        String amp = getString(StringIds.appFlavor);
        if (amp.equals("free")) {
            if (optionsMenu != null) {
                MenuItem subMenuItem = optionsMenu.findItem(ResourceIds.moreMenu);
                SubMenu nestedSubMenu = subMenuItem.getSubMenu();
                freeSubMenuItem = nestedSubMenu.add(getString(StringIds.freeMenuTitle));
                freeSubMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        hideLoadingView();
                        return true;
                    }
                });
            }
        }

        // There are two menu layouts. With alerts on, the map, tunnel and graph items are added
        // with order 103 to 105 and follow panel visibility. Otherwise a tunnel item and a graph
        // item are used.
        if (isAlertsEnabled) {
            // All added items share id 0, so they are told apart only by the objects kept here and
            // their listeners.
            MenuItem shMapItem = m.add(0, 0, 103, getString(StringIds.showMap));
            hideMenuItem = m.add(0, 0, 104, getString(StringIds.showTunnel));
            MenuItem shGraphItem = m.add(0, 0, 105, getString(StringIds.showGraph));
            // bottomBar is read right below, so setupFragments runs first while it is still null.
            if (bottomBar == null) {
                setupFragments(null);
            }
            if (bottomBar.getVisibility() == View.VISIBLE) {
                shMapItem.setTitle(getString(StringIds.hideMap));
            } else {
                shMapItem.setTitle(getString(StringIds.showMap));
            }

            // Toggles the map panel. AppConfig.isNotified mirrors whether the map is shown, and
            // each toggle is persisted at once.
            shMapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    logScreenView("/SHMap");
                    if (bottomBar.getVisibility() == View.VISIBLE) {
                        shMapItem.setTitle(getString(StringIds.showMap));
                        setPanelVisibility(View.GONE);
                        AppConfig.isNotified = false;

                        // Hiding the map also closes an open tunnel when isAutoRefresh is set.
                        if
                                (AppConfig.isAutoRefresh) {
                            FragmentManager fm = getSupportFragmentManager();
                            if (mapContainer2.getVisibility() == View.VISIBLE) {
                                hideMenuItem.setTitle(getString(StringIds.showTunnel));
                                clearFragmentStack(fm);
                                fm.e0();
                                hideMenuItem.setVisible(false);
                            }
                        }

                        hideMenuItem.setVisible(false);
                        persistPreferences(appContext);

                        if (dataHelper != null) {
                            dataHelper.chartView.repaint();
                        }
                    } else {
                        setPanelVisibility(View.VISIBLE);
                        shMapItem.setTitle(getString(StringIds.hideMap));

                        AppConfig.isNotified = true;
                        if (isAlertsEnabled && (AppConfig.isNotified)) {
                            if (mapActivity != null && mapActivity.filterMagIcon != null) {
                                if (AppConfig.showFilterIcons) {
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
                            if (mapActivity != null && mapActivity.animatedIcon != null) {
                                if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                    mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                    setupMapPanels(mapActivity, appContext);
                                } else {
                                    mapActivity.animatedIcon.setVisibility(View.GONE);
                                    mapActivity.animatedIcon.clearAnimation();
                                }
                            }
                        }
                        if (AppConfig.isAutoRefresh) {
                            FragmentManager fm = getSupportFragmentManager();
                            hideMenuItem.setTitle(getString(StringIds.hideTunnel));

                            if (AppConfig.isWidgetEnabled) {
                                hideMenuItem.setVisible(true);
                            }
                            setupMapTunnel(fm);
                            fm.e0();
                        }
                        if (AppConfig.isWidgetEnabled) {
                            hideMenuItem.setVisible(true);
                        }
                        persistPreferences(appContext);


                        if (dataHelper != null) {
                            dataHelper.chartView.repaint();
                        }

                        // zoomIndex 0 focuses the camera on the point from getFocusLatLng, limited
                        // by resultLimit. Any other value passes null.
                        if (AppConfig.zoomIndex == 0) {
                            moveCameraToSelected((true), EqUtils.getFocusLatLng(googleMap, appContext, AppConfig.resultLimit));
                        } else {
                            moveCameraToSelected((true), null);
                        }
                    }
                    return true;
                }
            });


            // The map item is offered only while isShareEnabled, which mirrors graph visibility.
            if (AppConfig.isShareEnabled) {
                shMapItem.setVisible(true);
            } else {
                shMapItem.setVisible(false);
            }

            if (mapContainer.getVisibility() == View.VISIBLE) {
                shGraphItem.setTitle(getString(StringIds.hideGraph));
            } else {
                shGraphItem.setTitle(getString(StringIds.showGraph));
            }
            shGraphItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    logScreenView("/SHGraph");
                    if (mapContainer.getVisibility() == View.VISIBLE) {
                        item.setTitle(getString(StringIds.showGraph));
                        // Every acquire must be matched by the release below. An early return
                        // between the two would leave the semaphore held.
                        EqMessagingService.acquireSemaphore();
                        mapContainer.setVisibility(View.GONE);
                        // Hiding the graph always brings the map panel back. The map toggle is
                        // hidden because it can't be turned off on its own.
                        AppConfig.isShareEnabled = false;
                        shMapItem.setVisible(false);
                        if (AppConfig.isWidgetEnabled) {
                            hideMenuItem.setVisible(true);
                        }

                        setPanelVisibility(View.VISIBLE);
                        shMapItem.setTitle(getString(StringIds.hideMap));
                        AppConfig.isNotified = true;
                        if (isAlertsEnabled && (AppConfig.isNotified)) {
                            if (mapActivity != null && mapActivity.filterMagIcon != null) {
                                if (AppConfig.showFilterIcons) {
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

                            if (mapActivity != null && mapActivity.animatedIcon != null) {
                                if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                    mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                    setupMapPanels(mapActivity, appContext);
                                } else {
                                    mapActivity.animatedIcon.setVisibility(View.GONE);
                                    mapActivity.animatedIcon.clearAnimation();
                                }
                            }
                        }

                        if (AppConfig.zoomIndex == 0) {
                            moveCameraToSelected((true), EqUtils.getFocusLatLng(googleMap, appContext, AppConfig.resultLimit));
                        } else {
                            moveCameraToSelected((true), null);
                        }


                        EqMessagingService.releaseSemaphore();
                        persistPreferences(appContext);
                    } else {
                        mapContainer.setVisibility(View.VISIBLE);
                        item.setTitle(getString(StringIds.hideGraph));
                        AppConfig.isShareEnabled = true;
                        shMapItem.setVisible(true);
                        if (AppConfig.isWidgetEnabled) {
                            hideMenuItem.setVisible(true);
                        }
                        persistPreferences(appContext);


                        // The chart starts loading each time the graph is shown again.
                        if (dataHelper != null) {
                            dataHelper.startLoading();

                        }
                    }
                    return true;
                }
            });

            // The tunnel item is wired only when the widget option is on. Otherwise it stays
            // hidden.
            if (AppConfig.isWidgetEnabled) {
                if (mapContainer2.getVisibility() == View.VISIBLE) {
                    hideMenuItem.setTitle(getString(StringIds.hideTunnel));
                } else {
                    hideMenuItem.setTitle(getString(StringIds.showTunnel));
                }
                hideMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        logScreenView("/SHTunnel");

                        FragmentManager fm = getSupportFragmentManager();
                        if (mapContainer2.getVisibility() == View.VISIBLE) {
                            hideMenuItem.setTitle(getString(StringIds.showTunnel));
                            clearFragmentStack(fm);
                            // isAutoRefresh mirrors tunnel visibility and is persisted with each
                            // toggle.
                            AppConfig.isAutoRefresh = false;
                            persistPreferences(appContext);
                        } else {
                            hideMenuItem.setTitle(getString(StringIds.hideTunnel));
                            setupMapTunnel(fm);
                            AppConfig.isAutoRefresh = true;
                            persistPreferences(appContext);
                        }
                        fm.e0();

                        return true;
                    }
                });
            } else {
                hideMenuItem.setVisible(false);
            }
        } else {

            // Created only on the first call. Later calls reuse the same item object.
            if (mapMenuItem == null) {
                mapMenuItem = m.add(0, 0, 103, getString(StringIds.showTunnel));
            }

            if (AppConfig.isWidgetEnabled) {
                mapMenuItem.setVisible(true);
                mapMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        logScreenView("/SHTunnel");
                        // An active split view is reset to the list before the tunnel is toggled.
                        if (isSplitActive()) {
                            resetToListView(true, true);
                        }
                        // Released after the tunnel change, before the e0 call. The two calls must
                        // stay paired.
                        EqMessagingService.acquireSemaphore();

                        FragmentManager fm = getSupportFragmentManager();
                        if (mapContainer2.getVisibility() == View.VISIBLE) {
                            mapMenuItem.setTitle(getString(StringIds.showTunnel));
                            clearFragmentStack(fm);

                            AppConfig.isAutoRefresh = false;
                            persistPreferences(appContext);
                        } else {
                            mapMenuItem.setTitle(getString(StringIds.hideTunnel));

                            AppConfig.isAutoRefresh = true;

                            // Without isBackPressed, the overlay is picked from eventCount.
                            // Otherwise the tunnel is set up directly.
                            if (!AppConfig.isBackPressed) {
                                selectOverlay(AppConfig.eventCount);
                            } else {
                                setupMapTunnel(fm);
                            }

                            persistPreferences(appContext);
                        }

                        EqMessagingService.releaseSemaphore();
                        fm.e0();
                        return true;
                    }
                });

            } else {
                mapMenuItem.setVisible(false);
            }

            if (refreshMenuItem == null) {
                refreshMenuItem = m.add(0, 0, 104, getString(StringIds.showGraph));
            }
            // While the graph is on screen, the tunnel, graph and view-options items are all
            // hidden.
            if
            (AppConfig.isShareEnabled) {
                mapMenuItem.setVisible(false);

                refreshMenuItem.setVisible(false);


                optionsMenu.findItem(ResourceIds.viewOptionsItem).setVisible(false);
            }

            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    logScreenView("/SHGraph");
                    if (isSplitActive()) {
                        resetToListView(true, true);
                    }
                    // Acts only when the graph is not shown yet. A second tap while it is shown
                    // does nothing.
                    if (!AppConfig.isShareEnabled) {
                        hideListViews();
                        FragmentManager fm = getSupportFragmentManager();

                        // The back stack is drained only when alerts are off. The loop ends once
                        // m0 returns zero.
                        if (!isAlertsEnabled) {
                            clearFragmentStack(fm);

                            int backStackCount = fm.m0();

                            while (backStackCount > 0) {
                                fm.Z0();
                                backStackCount = fm.m0();
                            }
                        }

                        // The fragment is found by the "graphic" tag. Adding it under the same tag
                        // keeps later taps from creating a second chart.
                        dataHelper = (EarthquakeChartFragment) fm.i0("graphic");

                        if (dataHelper == null) {
                            dataHelper = new EarthquakeChartFragment();
                            FragmentTransaction ft = fm.m();
                            ft.p(ResourceIds.graphContainer, dataHelper,
                                    "graphic");
                            ft.g("graphic");
                            ft.h();
                        } else {
                            FragmentTransaction ft = fm.m();
                            ft.s(dataHelper);
                            ft.h();
                        }

                        fm.e0();

                        // The flag is set and persisted before the items are hidden, so a menu
                        // rebuilt later hides them too (see the isShareEnabled check above).
                        AppConfig.isShareEnabled = true;
                        persistPreferences(appContext);


                        refreshMenuItem.setVisible(false);

                        mapMenuItem.setVisible(false);

                        optionsMenu.findItem(ResourceIds.viewOptionsItem).setVisible(false);


                        if (dataHelper != null) {
                            dataHelper.startLoading();
                        }
                    }


                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Background tasks and timers are stopped before the listeners and the engine they report
        // to are released.
        cancelZoneTask();
        stopDataTasks(true);
        cancelDataTask();
        cancelFetchTask();

        EqUtils.logLifecycleEvent(appContext, "onDestroy");

        if (gpsTracker != null) {
            gpsTracker.stopLocationUpdates();
        }
        // setMyLocationEnabled needs a location permission and throws SecurityException without
        // it, so the layer is switched off only while coarse location is still granted.
        if (googleMap != null && googleMap.isMyLocationEnabled()) {
            if (ContextCompat.
                    checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(false);
            }
        }
        stopSecondTimer();
        stopFirstTimer();
        // stop() comes before shutdown(). Setting the field to null tells a late onInit that the
        // engine is gone.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (speechHelper != null) {
            speechHelper.release();
            speechHelper = null;
        }
        // The counter is decremented before the unregister call, so it drops even when
        // unregistering throws. unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered, which is caught and only logged here.
        try {
            lastStatusCode--;
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Error", "> " + e.getMessage());
        }
        // These static flags would otherwise carry over into the next activity instance.
        autoRefreshEnabled = true;
        AppConfig.isPro = false;
        AppConfig.isRated = false;
        boundsPending = false;

        if (settingsStore != null) {
            settingsStore.unregisterReceiver(networkReceiver);
        }
        AppConfig.isGridEnabled = false;
        // Cleared before super.onDestroy so other code stops reaching this instance through the
        // static field.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // onInit can arrive after onDestroy or after an unsupported-language shutdown has nulled
        // tts. Init is still marked finished and queued speech is flushed, so nothing waits
        // forever.
        if (tts == null) {
            // dialogShown marks init as finished. handlingMessage means text is waiting in
            // pendingSpeech, and each flushing path resets both afterwards.
            dialogShown = true;
            if (handlingMessage) {
                speakText(pendingSpeech, true, true);
            }
            handlingMessage = false;
            pendingSpeech = "";
            return;
        }

        if (status == TextToSpeech.SUCCESS) {
            applyPreferences();

            // Only LANG_COUNTRY_AVAILABLE and LANG_AVAILABLE are accepted. Every other result,
            // including a country-variant match, missing data or not supported, falls to the
            // shutdown branch.
            boolean checkTTS = tts.isLanguageAvailable(currentLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE || tts.isLanguageAvailable(currentLocale) == TextToSpeech.LANG_AVAILABLE;

            if (checkTTS) {
                try {
                    tts.setLanguage(currentLocale);

                    dialogShown = true;
                    if (handlingMessage) {
                        speakText(pendingSpeech, true, true);
                    }
                    handlingMessage = false;
                    pendingSpeech = "";
                } catch (IllegalArgumentException e) {

                    dialogShown = true;
                    if (handlingMessage) {
                        speakText(pendingSpeech, true, true);
                    }
                    handlingMessage = false;
                    pendingSpeech = "";

                    Toast.makeText(appContext, getString(StringIds.ttsLanguageError), Toast.LENGTH_LONG).show();
                    disableVoice();
                }
            } else {
                // This branch disables voice without flushing, so handlingMessage and
                // pendingSpeech stay as they were.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                }
                Toast.makeText(appContext, getString(StringIds.ttsNotSupported), Toast.LENGTH_LONG).show();
                disableVoice();
            }


            // The listener is attached only if the engine survived the language check. Its
            // callbacks are empty.
            if (tts != null) {
                UtteranceProgressListener progressListener = new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                };


                tts.setOnUtteranceProgressListener(progressListener);
            }

        } else if (status == TextToSpeech.ERROR) {
            // Status values other than SUCCESS and ERROR take no action here.
            Toast.makeText(appContext, getString(StringIds.ttsNotSupported), Toast.LENGTH_LONG).show();
            disableVoice();


            dialogShown = true;
            if (handlingMessage) {
                speakText(pendingSpeech, true, true);
            }
            handlingMessage = false;
            pendingSpeech = "";
        }

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // System.gc() is only a request to the runtime.
        System.gc();
    }


}
