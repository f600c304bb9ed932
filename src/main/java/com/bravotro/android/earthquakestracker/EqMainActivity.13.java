package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.collections.MarkerManager;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import pub.devrel.easypermissions.EasyPermissions;

/*
 * Main earthquake activity: marker collections and their click handling,
 * the progress bar levels and colours, the moon mode toggle, and the
 * registration and restart helpers.
 */
public abstract class EqMainActivity extends AppCompatActivity implements

        EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener, OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener, AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback, EarthquakeChartFragment.OnPointSelectedListener, EasyPermissions.PermissionCallbacks, OnMapsSdkInitializedCallback {

    public static SharedPreferences prefs;
    public static EqMainActivity instance;
    public static MarkerManager markersManager;
    public static String dateRangeText;
    public static int lastSelectedPosition = -1;

    protected static Context appContext;
    static boolean dataLoaded = false;
    static boolean isLoading;
    k0.a_2 settingsStore;
    public EqMapsActivity mapActivity;
    ImageView logoImage = null;
    LinearLayout alertLayout;
    LinearLayout bottomPanel2;
    TextProgressBar magnitudeBar;
    GradientProgressDrawable bottomPanel3;
    TextProgressBar progressBar;
    GradientProgressDrawable depthHelper;
    TextProgressBar kpProgressBar;
    int activeTab;
    int filtersStatusVisibility;
    private ConstraintLayout topLayout;
    private ConstraintLayout listLayout;
    private BroadcastReceiver networkReceiver;
    private FrameLayout mapContainer2;
    private LinearLayout secondaryLayout;
    private CheckBox alertCheckBox;
    private boolean refreshPending;
    private boolean resumePending;
    private EqDataLoadTask alertTask;
    private final int layoutId;
    private GoogleMap googleMap;
    private EarthquakeListLoadTask loadTask;
    private ImageView statusIcon;
    private CountDownTimer retryTimer;
    private LoadDataTask dataTask;


    /**
     * The dialog cannot be cancelled, and its only button restarts the app. Without appContext no
     * dialog is shown.
     */
    private void showRestartDialog(String title, String message) {
        if (appContext == null) {
            return;
        }
        // The dialog is built on the static appContext rather than on this instance.
        AlertDialog.Builder builder = EqMainActivity.createAlertDialogBuilder(EqMainActivity.appContext);
        builder.setCancelable(false);
        builder.setTitle(title)
                .setIcon(DrawableIds.dialogIcon)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // restart the app from its launch activity
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        // The order matters: finish this activity, start the launch activity, then
                        // end the process. Ending the process means static fields such as
                        // markersManager and dataLoaded start fresh.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                        System.exit(0);
                    }
                });
        //show alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * All setup, including the click listeners, runs only while the static markersManager is null.
     * Since it is static, a later activity instance reuses the existing collections and listeners.
     * If the map is not ready, it stays null so a later call can retry.
     */
    private void setupMarkers() {

        if (googleMap == null) {
            return;
        }
        if (markersManager == null) {
            Log.e("MarkersManager", "Set Collections");
            markersManager = new MarkerManager(googleMap);
            markersManager.newCollection("MARKER_COLLECTION_EQS");
            markersManager.newCollection("MARKER_COLLECTION_MOON");
            markersManager.newCollection("MARKER_COLLECTION_MYLOCATION");

            //add my location
            if (AppConfig.isHeatmapEnabled && appContext != null) {
                String[] coordinates = EqUtils.formatCoordinates(AppConfig.userLatitude, AppConfig.userLongitude);
                LatLng latLng = new LatLng(AppConfig.userLatitude, AppConfig.userLongitude);
                if (markersManager.getCollection("MARKER_COLLECTION_MYLOCATION") == null) {
                    markersManager.newCollection("MARKER_COLLECTION_MYLOCATION");
                }
                // The collection is cleared before adding, so at most one location marker exists.
                markersManager.getCollection("MARKER_COLLECTION_MYLOCATION").clear();

                markersManager.getCollection("MARKER_COLLECTION_MYLOCATION").addMarker(new MarkerOptions()
                        .position(latLng).snippet(coordinates[0] + " : " + coordinates[1])
                        .title(appContext.getString(StringIds.myLocation)));
            }

            // The moon is drawn at setup only when logging is off and vibrate is on. With logging
            // on, the overlay is left as it is.
            if (!AppConfig.isLoggingEnabled) {
                if (AppConfig.isVibrateEnabled) {
                    EqUtils.drawMoonPosition(googleMap, EqMainActivity.appContext, AppConfig.resultLimit);
                } else {
                    EqUtils.clearMoonOverlay();
                }
            }

            setInfoWindowAdapter();

            // set listeners

            markersManager.getCollection("MARKER_COLLECTION_EQS").setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    showMarkerInfoDialog(marker);
                }
            });

            // marker clickListener
            markersManager.getCollection("MARKER_COLLECTION_EQS").setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    AppConfig.isElevationShown = true;
                    Log.i(CheckSeismogramReadyJobService.logTag, "EqMain - setOnMarkerClickListener: sel event");
                    marker.getTitle();
                    if (EqMessagingService.overlays == null || EqMessagingService.overlays == null) {
                        return false;
                    }
                    // From here on, every way out of this listener must release the semaphore
                    // exactly once: line 225 on a match, line 234 otherwise. A new return inside
                    // the loop must release it first.
                    EqMessagingService.acquireSemaphore();
                    int selPosition = -1;
                    for (MyOverlay o : EqMessagingService.overlays) {
                        if (o == null) {
                            continue;
                        }
                        // selPosition counts only non-null overlays, so it is the position among
                        // the non-null entries. For overlays [null, A, B], B gets position 1.
                        selPosition++;
                        if (o.marker != null) {
                            if (marker.equals(o.marker)) {
                                List<MyOverlay> listOverlay = EqMessagingService.overlays;
                                // While refreshing, the index is mapped into the filtered list. A
                                // negative result means the event is not in that list, and nothing
                                // is highlighted.
                                if (AppConfig.isRefreshing) {
                                    AppConfig.eventCount = selPosition;
                                    AppConfig.loadCount = updateSelectedOverlay(selPosition);
                                    postToMainThread();
                                    if (AppConfig.loadCount >= 0) {
                                        listOverlay = EqUtils.filteredOverlays;
                                        highlightOverlay(AppConfig.loadCount, listOverlay);
                                    }
                                } else {
                                    AppConfig.eventCount = selPosition;
                                    postToMainThread();
                                    highlightOverlay(selPosition, listOverlay);
                                }
                                EqDataStruct ted = getEqDataAt(AppConfig.eventCount);
                                //update map border panels
                                setupMapPanels(mapActivity, appContext);

                                // The moon overlay applies only when the selected event has isMoon
                                // equal to 1 and the split view is not active.
                                boolean moonCollectionShown = (ted != null && ted.isMoon == 1) ? true : false;
                                if (isSplitActive()) {
                                    moonCollectionShown = false;
                                }
                                if (moonCollectionShown && AppConfig.isVibrateEnabled) {
                                    if (AppConfig.isExitPrompted && AppConfig.selectedEventIndex == 1) {
                                        EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.resultLimit);
                                        moveCameraToSelected(false, null);
                                    } else {
                                        // The semaphore is dropped while the event markers are
                                        // redrawn and then taken again. This keeps the single
                                        // release before returning true paired with an acquire.
                                        EqMessagingService.releaseSemaphore();
                                        drawEventMarkers();
                                        EqMessagingService.acquireSemaphore();
                                    }
                                } else {
                                    boolean userCollectionShown = (AppConfig.isExitPrompted) ? true : false;
                                    if (isSplitActive()) {
                                        userCollectionShown = false;
                                    }

                                    if (userCollectionShown) {
                                        EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.resultLimit);
                                    } else {
                                        EqUtils.clearMoonOverlay();
                                    }
                                    moveCameraToSelected(false, null);
                                }
                                EqMessagingService.releaseSemaphore();
                                return true;
                            } else {
                                // Only overlays before the clicked one are deselected. The loop
                                // returns at the match, so overlays after it keep their current
                                // selection state.
                                o.isSelected = false;
                                o.hideInfoSelected();

                            }
                        }
                    }
                    EqMessagingService.releaseSemaphore();
                    return false;
                }
            });

            // marker user location clickListener
            markersManager.getCollection("MARKER_COLLECTION_MYLOCATION").setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the click, so the map skips its default camera move.
                    // The info window is shown by hand with the map toolbar turned off.
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    marker.showInfoWindow();
                    return true;
                }
            });
            // marker moon clickListener
            markersManager.getCollection("MARKER_COLLECTION_MOON").setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The moon info only gets event data in event-time mode (1). In the other
                    // modes showMoonInfo receives null.
                    marker.hideInfoWindow();
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    // The semaphore is held only while the event is read and is released before
                    // the dialog is shown.
                    EqMessagingService.acquireSemaphore();
                    EqDataStruct data = null;
                    if (AppConfig.selectedEventIndex == 1) {
                        data = getEqDataAt(AppConfig.eventCount);
                    }
                    EqMessagingService.releaseSemaphore();
                    showMoonInfo(data);
                    return true;
                }
            });
        }
    }

    /**
     * isLoading is cleared before the task is cancelled. dataTask is set to null, so calling this
     * again does nothing.
     */
    private void cancelDataTask() {
        // Cancel data task
        if (dataTask != null) {
            isLoading = false;
            dataTask.cancel(true);
            dataTask = null;
        }
    }

    // True when a whole-world query covers a period long enough for the given minimum magnitude
    private boolean shouldShowAlert() {
        boolean isWorldArea = false;
        if (AppConfig.isMapReady) {
            // A query counts as world-wide when any one bound sits exactly at its limit, not only
            // when all four do.
            if (AppConfig.customMaxLatitude == 89.9 || AppConfig.customMaxLongitude == 179.9 || AppConfig.customMinLongitude == -179.9 || AppConfig.customMinLatitude == -89.9) {
                // The time check runs only when the result limit is exactly 5000.
                if (AppConfig.customResultLimit == 5000) {
                    Date endDate = DateFormatter.parseDate(AppConfig.customEndTime,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    Date startDate = DateFormatter.parseDate(AppConfig.customStartTime,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    long deltaMillis = endDate.getTime() - startDate.getTime();
                    // 86400000 ms is one day, and integer division truncates, so a span of 7.9
                    // days gives 7.
                    long deltaDays = deltaMillis / 86400000L;

                    // API 20 and below use lower day thresholds. For example, minimum magnitude 3
                    // over 30 days returns true there (needs 25) but false above API 20 (needs
                    // 140). Above API 20 a minimum magnitude over 5 never triggers; at API 20 and
                    // below, over 6 never does.
                    if (Build.VERSION.SDK_INT <= 20) {
                        if (AppConfig.customMinMagnitude <= 2) {
                            if (deltaDays >= 8) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 3) {
                            if (deltaDays >= 25) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 4) {
                            if (deltaDays >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 5) {
                            if (deltaDays >= 240) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 6) {
                            if (deltaDays >= 2556) {
                                isWorldArea = true;
                            }
                        }
                    } else {
                        if (AppConfig.customMinMagnitude <= 2) {
                            if (deltaDays >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 3) {
                            if (deltaDays >= 140) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 4) {
                            if (deltaDays >= 370) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.customMinMagnitude <= 5) {
                            if (deltaDays >= 2000) {
                                isWorldArea = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Without the custom area, unitIndex stands in for the period and is compared against
            // the same day thresholds. Unlike the custom branch, this ladder stops at magnitude 5
            // on every API level.
            if (AppConfig.maxLatitude == 89.9 || AppConfig.maxLongitude == 179.9 || AppConfig.minLongitude == -179.9 || AppConfig.minLatitude == -89.9) {
                if (Build.VERSION.SDK_INT <= 20) {
                    if (AppConfig.maxEventCount == 5000) {
                        if (AppConfig.minMagnitude <= 2) {
                            if (AppConfig.unitIndex >= 8) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.minMagnitude <= 3) {
                            if (AppConfig.unitIndex >= 25) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.minMagnitude <= 4) {
                            if (AppConfig.unitIndex >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.minMagnitude <= 5) {
                            if (AppConfig.unitIndex >= 240) {
                                isWorldArea = true;
                            }
                        }
                    }
                } else {
                    if (AppConfig.maxEventCount == 5000) {
                        if (AppConfig.minMagnitude <= 2) {
                            if (AppConfig.unitIndex >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.minMagnitude <= 3) {
                            if (AppConfig.unitIndex >= 140) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.minMagnitude <= 4) {
                            if (AppConfig.unitIndex >= 370) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.minMagnitude <= 5) {
                            if (AppConfig.unitIndex >= 2000) {
                                isWorldArea = true;
                            }
                        }
                    }
                }
            }
        }
        return isWorldArea;

    }

    /**
     * progress[0] drives the magnitude bar and progress[1] the proximity bar, so the array needs
     * at least two entries. Values above 200 are capped in place, which changes the caller's
     * array. From 1 to 100 the colour pair moves in steps of 5; for example, 23 selects
     * progressColor5 and progressColor16. Above 100 the overflow colours and a "+" label are used,
     * and the bar shows only the excess, so 150 shows 50. Zero or below hides the bar.
     */
    public void updateProgressBars(int[] progress) {
        // The bars appear only when the map is not ready, calibration is on and zoom is off. Every
        // other combination hides them.
        if (!AppConfig.isMapReady && AppConfig.isCalibrated && !AppConfig.isZoomEnabled) {
            // A query whose bounds all lie inside the world limits hides the bars.
            if (AppConfig.maxLatitude != 89.9 && AppConfig.maxLongitude != 179.9 && AppConfig.minLongitude != -179.9 && AppConfig.minLatitude != -89.9) {
                if (!AppConfig.isVibrateEnabled) {
                    // hides event top panel
                    alertLayout.setVisibility(LinearLayout.GONE);
                }
                bottomPanel2.setVisibility(LinearLayout.GONE);
                progressBar.setVisibility(LinearLayout.GONE);
                magnitudeBar.setVisibility(LinearLayout.GONE);
            } else {
                if (progress[0] > 200) {
                    progress[0] = 200;
                }
                if (progress[1] > 200) {
                    progress[1] = 200;
                }

                // Switches magnitude bar: [0]
                if (progress[0] > 100) {
                    magnitudeBar.setLabel(getResources().getString(StringIds.magnitudeLabel) + " +", true);
                    setProgressDrawables(ColorIds.overflowStart, ColorIds.overflowEnd);
                    magnitudeBar.setVisibility(LinearLayout.VISIBLE);
                    magnitudeBar.invalidate();
                    Rect bounds = magnitudeBar.getProgressDrawable().getBounds();
                    magnitudeBar.getProgressDrawable().setBounds(bounds);
                    magnitudeBar.setProgress(progress[0] - 100);

                } else if (progress[0] > 0) {

                    magnitudeBar.setLabel(getResources().getString(StringIds.magnitudeLabel), false);
                    if (progress[0] <= 5) {
                        setProgressDrawables(ColorIds.progressColor1, ColorIds.progressColor20);
                    } else if (progress[0] <= 10) {
                        setProgressDrawables(ColorIds.progressColor2, ColorIds.progressColor19);
                    } else if (progress[0] <= 15) {
                        setProgressDrawables(ColorIds.progressColor3, ColorIds.progressColor18);
                    } else if (progress[0] <= 20) {
                        setProgressDrawables(ColorIds.progressColor4, ColorIds.progressColor17);
                    } else if (progress[0] <= 25) {
                        setProgressDrawables(ColorIds.progressColor5, ColorIds.progressColor16);
                    } else if (progress[0] <= 30) {
                        setProgressDrawables(ColorIds.progressColor6, ColorIds.progressColor15);
                    } else if (progress[0] <= 35) {
                        setProgressDrawables(ColorIds.progressColor7, ColorIds.progressColor14);
                    } else if (progress[0] <= 40) {
                        setProgressDrawables(ColorIds.progressColor8, ColorIds.progressColor13);
                    } else if (progress[0] <= 45) {
                        setProgressDrawables(ColorIds.progressColor9, ColorIds.progressColor12);
                    } else if (progress[0] <= 50) {
                        setProgressDrawables(ColorIds.progressColor10, ColorIds.progressColor11);
                    } else if (progress[0] <= 55) {
                        setProgressDrawables(ColorIds.progressColor11, ColorIds.progressColor10);
                    } else if (progress[0] <= 60) {
                        setProgressDrawables(ColorIds.progressColor12, ColorIds.progressColor9);
                    } else if (progress[0] <= 65) {
                        setProgressDrawables(ColorIds.progressColor13, ColorIds.progressColor8);
                    } else if (progress[0] <= 70) {
                        setProgressDrawables(ColorIds.progressColor14, ColorIds.progressColor7);
                    } else if (progress[0] <= 75) {
                        setProgressDrawables(ColorIds.progressColor15, ColorIds.progressColor6);
                    } else if (progress[0] <= 80) {
                        setProgressDrawables(ColorIds.progressColor16, ColorIds.progressColor5);
                    } else if (progress[0] <= 85) {
                        setProgressDrawables(ColorIds.progressColor17, ColorIds.progressColor4);
                    } else if (progress[0] <= 90) {
                        setProgressDrawables(ColorIds.progressColor18, ColorIds.progressColor3);
                    } else if (progress[0] <= 95) {
                        setProgressDrawables(ColorIds.progressColor19, ColorIds.progressColor2);
                    } else if (progress[0] <= 100) {
                        setProgressDrawables(ColorIds.progressColor20, ColorIds.progressColor1);
                    } else {
                        setProgressDrawables(ColorIds.defaultColor, ColorIds.defaultColor);
                    }
                    magnitudeBar.setVisibility(LinearLayout.VISIBLE);
                    magnitudeBar.invalidate();
                    Rect bounds = magnitudeBar.getProgressDrawable().getBounds();
                    magnitudeBar.getProgressDrawable().setBounds(bounds);
                    magnitudeBar.setProgress(progress[0]);

                } else {
                    magnitudeBar.setVisibility(LinearLayout.GONE);
                }

                // Switches proximity bar: [1]
                if (progress[1] > 100) {
                    progressBar.setLabel(getResources().getString(StringIds.progressLabel) + " +", true);
                    // The proximity bar sets its colours through setOverlayIcons, while the
                    // magnitude bar uses setProgressDrawables. In this overflow branch the alert
                    // layout keeps whatever visibility it already had.
                    setOverlayIcons(ColorIds.overflowStart, ColorIds.overflowEnd);
                    bottomPanel2.setVisibility(LinearLayout.VISIBLE);
                    progressBar.setVisibility(LinearLayout.VISIBLE);
                    progressBar.invalidate();
                    Rect bounds = progressBar.getProgressDrawable().getBounds();
                    progressBar.getProgressDrawable().setBounds(bounds);
                    progressBar.setProgress(progress[1] - 100);

                } else if (progress[1] > 0) {
                    progressBar.setLabel(getResources().getString(StringIds.progressLabel), false);
                    if (progress[1] <= 5) {
                        setOverlayIcons(ColorIds.progressColor1, ColorIds.progressColor20);
                    } else if (progress[1] <= 10) {
                        setOverlayIcons(ColorIds.progressColor2, ColorIds.progressColor19);
                    } else if (progress[1] <= 15) {
                        setOverlayIcons(ColorIds.progressColor3, ColorIds.progressColor18);
                    } else if (progress[1] <= 20) {
                        setOverlayIcons(ColorIds.progressColor4, ColorIds.progressColor17);
                    } else if (progress[1] <= 25) {
                        setOverlayIcons(ColorIds.progressColor5, ColorIds.progressColor16);
                    } else if (progress[1] <= 30) {
                        setOverlayIcons(ColorIds.progressColor6, ColorIds.progressColor15);
                    } else if (progress[1] <= 35) {
                        setOverlayIcons(ColorIds.progressColor7, ColorIds.progressColor14);
                    } else if (progress[1] <= 40) {
                        setOverlayIcons(ColorIds.progressColor8, ColorIds.progressColor13);
                    } else if (progress[1] <= 45) {
                        setOverlayIcons(ColorIds.progressColor9, ColorIds.progressColor12);
                    } else if (progress[1] <= 50) {
                        setOverlayIcons(ColorIds.progressColor10, ColorIds.progressColor11);
                    } else if (progress[1] <= 55) {
                        setOverlayIcons(ColorIds.progressColor11, ColorIds.progressColor10);
                    } else if (progress[1] <= 60) {
                        setOverlayIcons(ColorIds.progressColor12, ColorIds.progressColor9);
                    } else if (progress[1] <= 65) {
                        setOverlayIcons(ColorIds.progressColor13, ColorIds.progressColor8);
                    } else if (progress[1] <= 70) {
                        setOverlayIcons(ColorIds.progressColor14, ColorIds.progressColor7);
                    } else if (progress[1] <= 75) {
                        setOverlayIcons(ColorIds.progressColor15, ColorIds.progressColor6);
                    } else if (progress[1] <= 80) {
                        setOverlayIcons(ColorIds.progressColor16, ColorIds.progressColor5);
                    } else if (progress[1] <= 85) {
                        setOverlayIcons(ColorIds.progressColor17, ColorIds.progressColor4);
                    } else if (progress[1] <= 90) {
                        setOverlayIcons(ColorIds.progressColor18, ColorIds.progressColor3);
                    } else if (progress[1] <= 95) {
                        setOverlayIcons(ColorIds.progressColor19, ColorIds.progressColor2);
                    } else if (progress[1] <= 100) {
                        setOverlayIcons(ColorIds.progressColor20, ColorIds.progressColor1);
                    } else {
                        setOverlayIcons(ColorIds.defaultColor, ColorIds.defaultColor);
                    }
                    // The alert layout is shown with the proximity bar unless the split view is
                    // active.
                    if (isSplitActive()) {
                        alertLayout.setVisibility(LinearLayout.GONE);

                    } else {
                        alertLayout.setVisibility(LinearLayout.VISIBLE);
                    }

                    bottomPanel2.setVisibility(LinearLayout.VISIBLE);
                    progressBar.setVisibility(LinearLayout.VISIBLE);
                    progressBar.invalidate();
                    Rect bounds = progressBar.getProgressDrawable().getBounds();
                    progressBar.getProgressDrawable().setBounds(bounds);
                    progressBar.setProgress(progress[1]);


                } else {
                    progressBar.setVisibility(LinearLayout.GONE);
                }
            }
        } else {
            if (!AppConfig.isVibrateEnabled) {
                alertLayout.setVisibility(LinearLayout.GONE);
            }
            bottomPanel2.setVisibility(LinearLayout.GONE);
            progressBar.setVisibility(LinearLayout.GONE);
            magnitudeBar.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * The values go to the activity's preferences, not to the given context. The context is used
     * only for the null check and the version code.
     */
    public void storeRegistrationId(Context context, String regId, boolean sentToServer) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getActivityPreferences();
        int appVersion = getVersionCode(context);
        Log.v("EqMain", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putBoolean("wasSentToServer", sentToServer);
        // registration expires on the server after four days
        long expirationTime = System.currentTimeMillis() + 345600000L;
        Log.v("EqMain", "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // commit writes synchronously, so all four values are stored before this method returns.
        editor.commit();
    }

    public void toggleMoonMode(boolean moveCamera) {
        if (mapActivity == null) {
            return;
        }
        // cycles -1 (disabled), 0 (real time), 1 (event time)
        if (++AppConfig.selectedEventIndex > 1) {
            AppConfig.selectedEventIndex = -1;
        }
        int mode = AppConfig.selectedEventIndex;
        if (mode != -1) {
            if (mode != 0) {
                if (mode == 1) {
                    logScreenView("/Moon Event Time");
                }
            } else {
                logScreenView("/Moon Real Time");
            }
        } else {
            logScreenView("/Moon Disabled");
        }
        // The new mode is applied and persisted before the moon is redrawn.
        mapActivity.updateMoonMode(appContext);
        persistPreferences(appContext);
        LatLng moonPosition = EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.resultLimit);
        // With moveCamera the camera goes to the moon position returned by drawMoonPosition.
        // Otherwise no position is passed.
        if (moveCamera) {
            moveCameraToSelected(true, moonPosition);
        } else {
            moveCameraToSelected(true, null);
        }
    }

    /**
     * Both arguments are colour resource ids, not colour values. They are resolved from the
     * resources, and the result sets the start and end colours of bottomPanel3.
     */
    public void setProgressDrawables(int startColorId, int endColorId) {
        bottomPanel3.setStartColor(androidx.core.content.res.i_2.d(getResources(), startColorId, null));
        bottomPanel3.setEndColor(androidx.core.content.res.i_2.d(getResources(), endColorId, null));
    }
}
