package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;

public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.ItemSelectionListener,
        SettingsFragment.SettingsChangeListener, GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener, permissions.PermissionHelper.PermissionCallbacks,
        OnMapsSdkInitializedCallback {
    static boolean enabled = true;
    public static boolean isAlertsEnabled;
    protected static boolean isConnected;
    protected static boolean autoPlayEnabled;
    public EqRecycleListFragment listFragment;
    private boolean handlingMessage;
    private GoogleMap googleMap;
    private CountDownTimer refreshTimer2;
    private final Handler uiHandler2;
    protected static Context appContext;
    private CountDownTimer alertTimer;
    private CountDownTimer autoRefreshTimer;
    private boolean isCancelRequested;

    LinearLayout alertLayout;

    // Handle the message
    private void processEventUpdate(String message, boolean fromLongPolling, boolean ignoreDelay) {
        postToMainThread();
        // The timers are cancelled so they cannot fire while the event is processed. Only
        // refreshTimer2 is restarted in this method.
        if (refreshTimer2 != null) {
            refreshTimer2.cancel();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
        }
        if (autoRefreshTimer != null) {
            autoRefreshTimer.cancel();
        }
        // Paired with endEventProcessing at the end of the method.
        EqMessagingService.beginEventProcessing();
        // magnitudeChanged is static and read later in this call, so it is reset for every event.
        EqMessagingService.magnitudeChanged = false;
        long triggeredTime = -1;
        String title = getString(R.string.new_earthquake) + ", ";
        if (handlingMessage) {
            title = getString(R.string.earthquake_event) + ", ";
        }

        boolean isOld = false;
        EqDataStruct eqDataStr1 = null;
        EqDataStruct eqDataStr = null;
        boolean toneFound = false;
        boolean upgrade = false;
        String summary = "";
        String summarySpeech = "";
        if (listFragment != null) {
            // A refresh is marked pending only when the app is showing or handling a message and
            // is enabled.
            if ((AppConfig.appVisible || handlingMessage) && enabled) {
                AppConfig.refreshPending = true;
            }

            // The selection follows the incoming event when alerts or moveMapOnEarthquake are on
            // and the app is visible or handling a message and enabled. Otherwise the previous
            // selection is restored by time. With both settings off, the selection follows unless
            // the activity is disabled.
            if (isAlertsEnabled) {
                if (!(AppConfig.appVisible || handlingMessage) || !enabled) {
                    // triggeredTime captures the time of the event selected before the list
                    // changes, because an insert or delete shifts the indexes. It is read only
                    // under the same conditions that set it, so the -1 default never reaches
                    // findIndexByTime.
                    triggeredTime = EqMessagingService.getSelectedEventTime(AppConfig.selectedIndex, true);
                }
            } else {
                if (AppConfig.moveMapOnEarthquake) {
                    if (!(AppConfig.appVisible || handlingMessage) || !enabled) {
                        triggeredTime = EqMessagingService.getSelectedEventTime(AppConfig.selectedIndex, true);
                    }
                } else if (!enabled) {
                    triggeredTime = EqMessagingService.getSelectedEventTime(AppConfig.selectedIndex, true);
                }
            }

            // decode the message and perform the appropriate action on the earthquake data array
            eqDataStr = EqMessagingService.parseMessage(appContext, message);

            int index;
            // Deleted events are matched by id and removed, then the list is saved with the
            // OLDER_THAN_ONE_DAY option.
            if (eqDataStr.action.equals("delete")) {
                // remove deleted earthquake based on its id
                index = EqMessagingService.findEarthquakeIndex(eqDataStr, appContext, googleMap, EqMessagingService.eqOverlays, true, ignoreDelay);
                if (index >= 0) {
                    EqMessagingService.eqOverlays.remove(index);
                    cleanUpResources();
                    AppConfig.selectedIndex = 0;
                    boolean saved = EqUtils.saveEarthquakes(appContext, "eqData", EqMessagingService.eqOverlays, null, "OLDER_THAN_ONE_DAY")[1];
                }
            } else {
                // an earthquake that is not new only refreshes the stored data and the views
                if (!EqUtils.isNewEarthquake(appContext, eqDataStr)) {
                    EqUtils.saveEarthquakes(appContext, "eqData", EqMessagingService.eqOverlays, null, "OLDER_THAN_ONE_DAY");
                    if (!AppConfig.isLoading) {
                        if (AppConfig.filterActive) {
                            if (EqUtils.filteredOverlays == null && listFragment != null) {
                                EqUtils.buildFilteredOverlays();
                                updateQuakeList(EqUtils.filteredOverlays);
                            }
                            AppConfig.selectedFilteredIndex = updateSelectedOverlay(AppConfig.selectedIndex);
                        } else {
                            if (listFragment != null) {
                                updateQuakeList(EqMessagingService.eqOverlays);
                            }
                        }
                        applyZoneFilterToEarthquakes();
                        if (EqMessagingService.eqOverlays.size() > 0) {
                            refreshMapMarkers();
                            clearMarkers(googleMap, appContext);
                            refreshMapIcons();
                            updateSelectedMarker();
                        }
                    }
                    postToMainThread();
                    if (refreshTimer2 != null) refreshTimer2.cancel();
                    if (refreshTimer2 != null) refreshTimer2.start();
                    readKpIndex();
                    return;
                }

                boolean modify;
                if (!AppConfig.isLoading) {
                    if (eqDataStr.action.equals("create")) {
                        index = EqMessagingService.findEarthquakeIndex(eqDataStr, appContext, googleMap, EqMessagingService.eqOverlays, true, ignoreDelay);
                        if (index == -1) {
                            modify = EqUtils.addEarthquake(appContext, EqMessagingService.eqOverlays, "eqData", eqDataStr, "OLDER_THAN_ONE_DAY")[1];

                        } else {
                            // The list is saved before the index is looked up again with both
                            // flags false, so the selected index refers to the list as saved.
                            modify = EqUtils.saveEarthquakes(appContext, "eqData", EqMessagingService.eqOverlays, null, "OLDER_THAN_ONE_DAY")[1];
                            index = EqMessagingService.findEarthquakeIndex(eqDataStr, appContext, googleMap, EqMessagingService.eqOverlays, false, false);
                            if (isAlertsEnabled) {
                                if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                    AppConfig.selectedIndex = index;
                                } else {
                                    AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                                }
                            } else {
                                if (AppConfig.moveMapOnEarthquake) {
                                    if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                        AppConfig.selectedIndex = index;
                                    } else {
                                        AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                                    }
                                } else {
                                    if (!enabled) {
                                        AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                                    } else {
                                        AppConfig.selectedIndex = index;
                                    }
                                }
                            }
                        }
                    } else {
                        if (eqDataStr.action.equals("update")) {
                            index = EqMessagingService.findEarthquakeIndex(eqDataStr, appContext, googleMap, EqMessagingService.eqOverlays, true, ignoreDelay);
                            if (index == -1) {
                                modify = EqUtils.addEarthquake(appContext, EqMessagingService.eqOverlays, "eqData", eqDataStr, "OLDER_THAN_ONE_DAY")[1];
                            } else {
                                modify = EqUtils.saveEarthquakes(appContext, "eqData", EqMessagingService.eqOverlays, null, "OLDER_THAN_ONE_DAY")[1];
                                index = EqMessagingService.findEarthquakeIndex(eqDataStr, appContext, googleMap, EqMessagingService.eqOverlays, false, false);
                                if (isAlertsEnabled) {
                                    if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                        AppConfig.selectedIndex = index;
                                    } else {
                                        AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                                    }
                                } else {
                                    if (AppConfig.moveMapOnEarthquake) {
                                        if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                            AppConfig.selectedIndex = index;
                                        } else {
                                            AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                                        }
                                    } else {
                                        if (!enabled) {
                                            AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                                        } else {
                                            AppConfig.selectedIndex = index;
                                        }
                                    }
                                }
                                title = getString(R.string.modified_earthquake_event) + ",,  ";
                                if (handlingMessage) {
                                    title = getString(R.string.earthquake_event) + ", ";
                                }
                                //populate eqDataStr1 with the old data we need to compare with the new data
                                eqDataStr1 = index >= 0 ? EqMessagingService.eqOverlays.get(index).eqDataStruct : new EqDataStruct();

                                double mag1 = eqDataStr1.magOld; //old magnitude
                                // A magOld of 0 means no earlier magnitude is known, so no upgrade
                                // or downgrade is reported. Equal magnitudes also report nothing.
                                if (Double.compare(mag1, 0) != 0 && Double.compare(mag1, eqDataStr.mag) != 0) {
                                    if (Double.compare(mag1, eqDataStr.mag) > 0) {
                                        EqMessagingService.magnitudeChanged = true;
                                        title = getString(R.string.downgraded_earthquake_event) + ", " + eqDataStr.mag + ", " + getString(R.string.from_magnitude) + ", " + mag1 + "" + ",,  ";
                                    }

                                    if (Double.compare(mag1, eqDataStr.mag) < 0) {
                                        upgrade = true;
                                        EqMessagingService.magnitudeChanged = true;
                                        title = getString(R.string.upgraded_earthquake_event) + ", " + eqDataStr.mag + ", " + getString(R.string.from_magnitude) + ", " + mag1 + "" + ",,  ";
                                    }
                                }
                            }
                        } else {
                            modify = false;
                            index = -1;
                        }
                    }
                    // notifyEarthquake runs for every non-loading event that reaches here,
                    // whatever the alert thresholds.
                    notifyEarthquake(eqDataStr);
                } else {
                    // While loading, the list is left untouched and only the marker action and
                    // alert gate are set. markerAction 0 marks a new event and 2 an update.
                    if (eqDataStr.action.equals("create")) {
                        AppConfig.markerAction = 0;
                        toneFound = AppConfig.alertOnNew && !EqMessagingService.isExcluded(eqDataStr);
                    } else if (eqDataStr.action.equals("update")) {
                        AppConfig.markerAction = 2;
                        toneFound = AppConfig.alertOnUpdate && !EqMessagingService.isExcluded(eqDataStr);
                    }
                    modify = false;
                    index = -1;
                }

                double depth = eqDataStr.depth;
                String depthUnit = getString(R.string.depth_km);
                // Depths of 1 or less use the singular unit. The imperial branch below decides its
                // unit again from the converted value.
                if (Double.compare(depth, 1) <= 0) {
                    depthUnit = "kilometer";
                }
                if (AppConfig.units.equals("imperial")) {
                    // Kilometres to miles: a depth of 10 km gives 6.2137 before EqUtils.round(…,
                    // 1).
                    depth = EqUtils.round(eqDataStr.depth * 0.62137, 1);
                    depthUnit = Double.compare(depth, 1) <= 0 ? "mile" : "miles";
                }
                ZoneStructv2 zoneToShow = EqMessagingService.findZone(appContext, eqDataStr);
                String zoneShow = "";
                if (EqMessagingService.isGlobalMode(eqDataStr)) {
                    zoneShow = getString(R.string.global_mode_title);
                } else if (zoneToShow != null) {
                    zoneShow = getString(R.string.located_in) + ", " + zoneToShow.zoneName;
                }

                String regionName = expandCompassDirections(eqDataStr.flynn_region);

                summary = " " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName;
                summarySpeech = " " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName;
                if (modify) {
                    title = getString(R.string.updated_earthquake_event) + ", ";
                    summarySpeech = getString(R.string.updated_earthquake_event) + ", " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName;
                }
                // Relative time uses minute resolution and switches to a date after one week.
                summary = summary + " , " + DateUtils.getRelativeDateTimeString(appContext, eqDataStr.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + " , ";
                summary = summary + " " + getString(R.string.magnitude_class) + ",, ";
                summarySpeech = summarySpeech + ",, " + getString(R.string.magnitude_class) + ",, ";

                // The bands are contiguous (3.9 is Minor, 3.91 is light), so only a NaN magnitude
                // reaches the final else, with level 0.
                int seismicLevel;
                if (eqDataStr.mag < 2.0) {
                    summary = summary + " " + getString(R.string.Micro) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Micro) + ",, ";
                    seismicLevel = 1;
                } else if (eqDataStr.mag >= 2.0 && eqDataStr.mag <= 3.9) {
                    summary = summary + " " + getString(R.string.Minor) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Minor) + ",, ";
                    seismicLevel = 1;
                } else if (eqDataStr.mag > 3.9 && eqDataStr.mag <= 4.9) {
                    summary = summary + " " + getString(R.string.light) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.light) + ",, ";
                    seismicLevel = 1;
                } else if (eqDataStr.mag > 4.9 && eqDataStr.mag <= 5.9) {
                    summary = summary + " " + getString(R.string.moderate) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.moderate) + ",, ";
                    seismicLevel = 2;
                } else if (eqDataStr.mag > 5.9 && eqDataStr.mag <= 6.9) {
                    summary = summary + " " + getString(R.string.Strong) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Strong) + ",, ";
                    seismicLevel = 2;
                } else if (eqDataStr.mag > 6.9 && eqDataStr.mag <= 7.9) {
                    summary = summary + " " + getString(R.string.Major) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Major) + ",, ";
                    seismicLevel = 3;
                } else if (eqDataStr.mag > 7.9) {
                    // For a Great event, summary and summarySpeech are rebuilt from scratch,
                    // dropping the parts appended earlier.
                    summary = getString(R.string.Great) + ",, " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName + " , " + DateUtils.getRelativeDateTimeString(getApplicationContext(), eqDataStr.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + ".";
                    summarySpeech = getString(R.string.Great) + ",, " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                    seismicLevel = 3;
                } else {
                    seismicLevel = 0;
                }

                setSeismicLevelIcon(seismicLevel);

                // When the magnitude changed, the title already states the new and old magnitude,
                // so the summary leaves the magnitude out.
                if (!EqMessagingService.magnitudeChanged) {
                    summary = summary + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + ".";
                    // Above 7.9 the spoken summary was fully built in the Great branch, so nothing
                    // more is appended to it.
                    if (eqDataStr.mag <= 7.9) {
                        if (eqDataStr.mag >= AppConfig.speechDepthMinMag) {
                            summarySpeech = summarySpeech + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        } else {
                            summarySpeech = summarySpeech + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        }
                    }
                } else {
                    summary = summary + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + ".";
                    if (eqDataStr.mag <= 7.9) {
                        if (eqDataStr.mag >= AppConfig.speechDepthMinMag) {
                            summarySpeech = summarySpeech + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        } else {
                            summarySpeech = summarySpeech + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        }
                    }
                }
            }

            // index is non-negative after a delete, after an update, or after a create that
            // matched an existing entry. All of these take the existing-event branch. It stays -1
            // for new events and while loading.
            if (!AppConfig.isLoading) {
                if (index >= 0) {
                    double magOld = eqDataStr.magOld;
                    if (eqDataStr1 != null) {
                        magOld = eqDataStr1.magOld;
                    }
                    // reset the selected earthquake to the one selected when the notification was triggered
                    if (isAlertsEnabled) {
                        if ((AppConfig.appVisible || handlingMessage) && enabled) {
                            AppConfig.selectedIndex = index;
                        } else {
                            AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                        }
                    } else {
                        if (AppConfig.moveMapOnEarthquake) {
                            if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                AppConfig.selectedIndex = index;
                            } else {
                                AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                            }

                        } else {
                            if (!enabled) {
                                AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                            } else {
                                AppConfig.selectedIndex = index;
                            }
                        }
                    }

                    // markerAction 2 marks the event as an update. Update alerts respect
                    // alertOnUpdate and exclusions.
                    AppConfig.markerAction = 2;
                    if (AppConfig.alertOnUpdate && !EqMessagingService.isExcluded(eqDataStr)) {
                        toneFound = true;
                    }
                    // set the alert type for sounds and notifications icons
                    if (EqMessagingService.magnitudeChanged && AppConfig.alertOnMagnitudeChange && !EqMessagingService.isExcluded(eqDataStr)) {
                        // if there was a change with the magnitude
                        if (Double.compare(Math.abs(eqDataStr.magIni - eqDataStr.mag), AppConfig.magnitudeChangeThreshold) > 0 || Double.compare(Math.abs(magOld - eqDataStr.mag), AppConfig.magnitudeChangeThreshold) > 0) {
                            // Any one of the three magnitudes at or above the minimum is enough,
                            // so a downgrade from above the minimum to below it still alerts.
                            if (eqDataStr.mag >= AppConfig.magnitudeChangeMinMag || magOld >= AppConfig.magnitudeChangeMinMag || eqDataStr.magIni >= AppConfig.magnitudeChangeMinMag) {
                                toneFound = true;
                            }
                        }
                    }
                    summary = title + summary;
                    summarySpeech = title + summarySpeech;
                    isOld = true;

                } else {
                    // markerAction 0 marks the event as new. New-event alerts respect alertOnNew
                    // and exclusions.
                    AppConfig.markerAction = 0;
                    if (AppConfig.alertOnNew && !EqMessagingService.isExcluded(eqDataStr)) {
                        toneFound = true;
                    }

                    // A Great event's summary already starts with its class, so no title is
                    // prefixed.
                    if (!(eqDataStr.mag > 7.9)) {
                        summary = title + summary;
                    }

                    // The event has just been added, so it is looked up again to get its position
                    // in the list.
                    int index2 = EqMessagingService.findEarthquakeIndex(eqDataStr, appContext, googleMap, EqMessagingService.eqOverlays, true, ignoreDelay);
                    if (isAlertsEnabled) {
                        if ((AppConfig.appVisible || handlingMessage) && enabled) {
                            AppConfig.selectedIndex = index2;
                        } else {
                            AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                        }
                    } else {
                        if (AppConfig.moveMapOnEarthquake) {
                            if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                AppConfig.selectedIndex = index2;
                            } else {
                                AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                            }
                        } else {
                            if (!enabled) {
                                AppConfig.selectedIndex = EqMessagingService.findIndexByTime(EqMessagingService.eqOverlays, triggeredTime, true);
                            } else {
                                AppConfig.selectedIndex = index2;
                            }
                        }
                    }
                }
            } else {
                summary = getString(R.string.earthquake_report) + ", " + summary;
            }
        }
        // The same view refresh runs here as on the not-new path, so the list, zone filter and
        // markers match the changed data.
        if (!AppConfig.isLoading) {
            if (AppConfig.filterActive) {
                if (EqUtils.filteredOverlays == null && listFragment != null) {
                    EqUtils.buildFilteredOverlays();
                    updateQuakeList(EqUtils.filteredOverlays);
                }
                AppConfig.selectedFilteredIndex = updateSelectedOverlay(AppConfig.selectedIndex);
            } else {
                if (listFragment != null) {
                    updateQuakeList(EqMessagingService.eqOverlays);
                }
            }

            applyZoneFilterToEarthquakes();

            // Markers are rebuilt only when there are events. An empty list leaves the map as it
            // is.
            if (EqMessagingService.eqOverlays.size() > 0) {
                refreshMapMarkers();
                clearMarkers(googleMap, appContext);
                postToMainThread();
                refreshMapIcons();
                updateSelectedMarker();
            }
        }

        boolean useUserRadius = false;
        boolean toneFound2 = false;
        boolean toneFound3 = false;
        boolean toneFound4 = false;

        // toneFound is only a gate here. Inside this block it is replaced by whether any of the
        // message, sound or voice thresholds was met.
        if (toneFound) {
            if (eqDataStr != null) {
                // A user position of exactly 0,0 is treated as unset, and the radius check is
                // skipped.
                if (AppConfig.userLatitude != 0.0f || AppConfig.userLongitude != 0.0f) {
                    Location location1 = new Location("");
                    location1.setLatitude(AppConfig.userLatitude);
                    location1.setLongitude(AppConfig.userLongitude);

                    Location earthQuakeLocation = new Location("");
                    earthQuakeLocation.setLatitude(eqDataStr.lat); //Earthquake Latitude
                    earthQuakeLocation.setLongitude(eqDataStr.lon);//Earthquake Longitude
                    // distanceTo returns metres as a float, and the cast truncates it, so
                    // userRadius is compared in whole metres.
                    int distanceInM = (int) location1.distanceTo(earthQuakeLocation);
                    if (distanceInM <= AppConfig.userRadius) {
                        useUserRadius = true;
                    }
                }
                ZoneStructv2 zoneStruct = EqMessagingService.findZone(appContext, eqDataStr);
                boolean useMinMagZone = false;
                if (zoneStruct != null) {
                    useMinMagZone = true;
                }
                double minMag;

                // thresholds for message, sound and voice alerts
                if (useUserRadius) {
                    minMag = AppConfig.radiusMinMagMessage;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound2 = true;
                    }
                    minMag = AppConfig.radiusMinMagSound;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound3 = true;
                    }
                    minMag = AppConfig.radiusMinMagVoice;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound4 = true;
                    }

                } else if (useMinMagZone) {
                    minMag = zoneStruct.minMagMessage;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound2 = true;
                    }
                    minMag = zoneStruct.minMagSound;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound3 = true;
                    }
                    minMag = zoneStruct.minMagVoice;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound4 = true;
                    }

                } else {
                    minMag = AppConfig.minMagMessage;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound2 = true;
                    }
                    minMag = AppConfig.minMagSound;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound3 = true;
                    }
                    minMag = AppConfig.minMagVoice;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound4 = true;
                    }

                }
            }
            toneFound = false;
            if (toneFound2 || toneFound3 || toneFound4) {
                toneFound = true;
            }
        }
        // Upgrade gives alertType 5, and any other magnitude change gives 6. Existing events not
        // coming from a message give 7. Otherwise alertType keeps its previous value.
        if (EqMessagingService.magnitudeChanged) {
            if (upgrade) {
                AppConfig.alertType = 5;
            } else {
                AppConfig.alertType = 6;
            }
        } else {
            if (isOld) {
                if (!handlingMessage) {
                    AppConfig.alertType = 7;
                }
            }
        }
        if (AppConfig.ttsEnabled) {
            // With speech enabled, a notification is sent only if at least one threshold was met.
            if (!(toneFound2 || toneFound3 || toneFound4)) {
                toneFound = false;
            } else {
                if (handlingMessage) toneFound = true;
            }
            if (toneFound) {
                // choose between the spoken summary and the plain summary
                summary = (AppConfig.isBackground ? AppConfig.speechSummaryInBackground : AppConfig.speechSummaryInForeground) ? summarySpeech : summary;
                notifyUser(summary, AppConfig.alertType, toneFound4, toneFound3);
            }
        } else {
            if (toneFound) {
                // Without speech, the voice flag is dropped while in the background.
                if (AppConfig.isBackground) {
                    toneFound4 = false;
                }
                if (EqMessagingService.magnitudeChanged) {
                    int alertMode = AppConfig.alertMode;
                }
                notifyUser(summary, AppConfig.alertType, toneFound4, toneFound3);
            }

        }
        if (!AppConfig.isLoading) {
            if ((toneFound2 || toneFound3 || toneFound4)) {
                // With a filter active, the overlay is not highlighted, but the selected entry is
                // still flagged.
                if (!AppConfig.filterActive) {
                    if (isAlertsEnabled) {
                        if ((AppConfig.appVisible || handlingMessage) && enabled) {
                            highlightOverlay(AppConfig.selectedIndex, EqMessagingService.eqOverlays);
                        }
                    } else {
                        if (AppConfig.moveMapOnEarthquake) {
                            if ((AppConfig.appVisible || handlingMessage) && enabled) {
                                highlightOverlay(AppConfig.selectedIndex, EqMessagingService.eqOverlays);
                            }
                        } else {
                            if (enabled) {
                                highlightOverlay(AppConfig.selectedIndex, EqMessagingService.eqOverlays);
                            }
                        }
                    }
                }
                if (EqMessagingService.eqOverlays.size() > 0) {
                    // selectedIndex can be -1 or past the end after the lookups above, so it is
                    // range-checked before use.
                    if (AppConfig.selectedIndex >= 0 && AppConfig.selectedIndex < EqMessagingService.eqOverlays.size()) {
                        EqMessagingService.eqOverlays.get(AppConfig.selectedIndex).isSelected = true;
                        cleanUpResources();
                    }
                }
            }
            // The camera moves only in the foreground, and only when the selection follows the new
            // event.
            if (!AppConfig.isBackground) {
                if ((toneFound2 || toneFound3 || toneFound4)) {
                    if (isAlertsEnabled) {
                        if ((AppConfig.appVisible || handlingMessage) && enabled) {
                            moveCameraToSelected(true, null);
                        }
                    } else {
                        if (AppConfig.moveMapOnEarthquake && (AppConfig.appVisible || handlingMessage) && enabled) {
                            moveCameraToSelected(true, null);
                        }
                    }
                }
            }
        }

        // The views and refreshTimer2 are refreshed after every processed event, before processing
        // is ended.
        refreshAlertViews();
        if (refreshTimer2 != null) refreshTimer2.cancel();
        if (refreshTimer2 != null) refreshTimer2.start();
        readKpIndex();
        EqMessagingService.endEventProcessing();
    }

}
