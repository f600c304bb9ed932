package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.CompoundButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import java.util.Locale;
import permissions.PermissionHelper;

/**
 * Base activity that receives list, map, chart, GPS, permission and speech callbacks. Much of its
 * state is held in static fields shared across instances.
 */
public abstract class EqMainActivity
        extends AppCompatActivity
        implements
        EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener,
        OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener,
        AlertSoundManager.SettingsChangeListener,
        GPSTracker.LocationListener2,
        EarthquakeChartFragment.OnPointSelectedListener,
        PermissionHelper.CacheCallback,
        OnMapsSdkInitializedCallback {

    static boolean enabled = true;

    static int searchFocusDelay;
    public static boolean isAlertsEnabled;
    /**
     * -1 means nothing is selected.
     */
    public static int lastSelectedPosition = -1;

    protected static Context appContext;

    private boolean toggled;
    private static int loadingStep;

    private boolean dialogShown;
    private boolean boundsPending;
    private double boundsNorthLat;
    private double boundsNorthLng;
    private double boundsSouthLat;
    private double boundsSouthLng;
    private boolean boundsVisible;
    Runnable refreshRunnable;
    public static Locale currentLocale;
    static boolean isLanguageChanged;
    public static SharedPreferences prefs;
    int filtersStatusVisibility;

    public EqRecycleListFragment listFragment;

    Handler mainHandler;

    GradientProgressDrawable depthHelper;

    TextProgressBar progressBar;

    TextProgressBar kpProgressBar;

    public static EqMainActivity instance;

    /**
     * At most one seismogram status task is referenced at a time; setupMapPanels cancels it before
     * starting another.
     */
    public static CheckSeismogramStatusTask jsonParseTask = null;

    private GoogleMap googleMap;

    private void onStartupReady() {
        AppConfig.isFiltered = true;
        loadSettings(appContext);
        loadPreferences2(appContext);

        updateAutoRefresh();

        // The map bounds are used when the map is ready, otherwise the stored settings bounds.
        double north = AppConfig.isMapReady ? AppConfig.mapNorthLat : AppConfig.northLat;
        double east = AppConfig.isMapReady ? AppConfig.mapEastLng : AppConfig.eastLng;
        double south = AppConfig.isMapReady ? AppConfig.mapSouthLat : AppConfig.southLat;
        double west = AppConfig.isMapReady ? AppConfig.mapWestLng : AppConfig.westLng;

        // 89.9, 179.9, -89.9 and -179.9 mark "no bounds set". If any single edge equals its value,
        // the area is treated as unbounded. Both branches load the visible map region and differ
        // only in boundsVisible.
        if (north != 89.9 && east != 179.9 && west != -179.9 && south != -89.9) {
            // googleMap is used here without a null check, so startup must run only after the map
            // has been assigned.
            loadEventsInBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
            boundsVisible = true;
        } else {
            loadEventsInBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
            boundsVisible = false;
        }
    }

    private void createNotificationChannels() {
        // Skip creating notification channel if SDK < 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26. Older versions take the sound and
            // vibration from each notification instead.
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A channel is only created when its id is missing. Changing a marker sound URI or a
        // vibration setting later has no effect on a device that already has the channel unless
        // the id changes.
        if (notificationManager.getNotificationChannel("0_49earthquakes") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriOne);
            if (soundUri != null) {
                String channelName = getString(StringIds.minorQuakesChannelName);
                @SuppressWarnings("unused")
                double test = Math.exp(1.59);
                NotificationChannel mChannel = new NotificationChannel("0_49earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Earthquake Alerts");
                // Only the minor quakes channel is silent on vibration; the two stronger channels
                // vibrate.
                mChannel.enableVibration(false);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("5_69earthquakes") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriTwo);
            if (soundUri != null) {
                String channelName = getString(StringIds.strongQuakesChannelName);
                @SuppressWarnings("unused")
                double test = Math.exp(3.18);
                NotificationChannel mChannel = new NotificationChannel("5_69earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.enableVibration(true);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("up7earthquakes") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriThree);
            if (soundUri != null) {
                String channelName = getString(StringIds.majorQuakesChannelName);
                @SuppressWarnings("unused")
                double test = Math.exp(3.975);
                NotificationChannel mChannel = new NotificationChannel("up7earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.enableVibration(true);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("upgrade_magnitude") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriSix);
            if (soundUri != null) {
                // Magnitude upgrade and downgrade channels use default importance, below the high
                // importance of the three magnitude channels.
                NotificationChannel mChannel = new NotificationChannel("upgrade_magnitude", "Upgrade earthquake magnitude", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.setVibrationPattern(null);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("downgrade_magnitude") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriSeven);
            if (soundUri != null) {
                NotificationChannel mChannel = new NotificationChannel("downgrade_magnitude", "Downgrade earthquake magnitude", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.setVibrationPattern(null);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }
    }

    private void refreshList() {
        if (listFragment != null && listFragment.adapter != null) {
            if (listFragment.isFragmentAlive()) {
                if (AppConfig.isRefreshing) {
                    if (EqUtils.eventList.size() == 0) {
                        // Every branch refreshes the adapter only while isRated is false.
                        if (!AppConfig.isRated) {
                            listFragment.adapter.refreshItems();
                        }
                    } else {
                        if (!AppConfig.isRated) {
                            // Wraps the list index back to 0 once it passes the last element. With
                            // 5 events, a loadCount of 5 becomes 0 and a loadCount of 4 is kept.
                            // The index is clamped before the adapter refresh here but after it in
                            // the overlay branch below.
                            if (AppConfig.loadCount > EqUtils.eventList.size() - 1) {
                                AppConfig.loadCount = 0;
                            }
                            listFragment.adapter.refreshItems();
                        }
                    }
                } else {
                    if (EqMessagingService.overlays.size() == 0) {
                        if (!AppConfig.isRated) {
                            listFragment.adapter.refreshItems();
                        }
                    } else {
                        if (!AppConfig.isRated) {
                            listFragment.adapter.refreshItems();
                            if (AppConfig.eventCount > EqMessagingService.overlays.size() - 1) {
                                AppConfig.eventCount = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    private void showSingleEventDialog(String title, String pMessage) {
        // Don't show the dialog after closing the app
        if (appContext == null) {
            return;
        }
        // This local shadows the static prefs field and reads the separate "SkipDialogs" file.
        final SharedPreferences prefs = getSharedPreferences("SkipDialogs", MODE_PRIVATE);
        final boolean skip = prefs.getBoolean("skipChoiceDialogSwitchSingleShowMessage", false);
        if (!skip) {
            final SharedPreferences.Editor editor = prefs.edit();
            androidx.appcompat.widget.f_2 checkBox = new androidx.appcompat.widget.f_2(this);
            checkBox.setText(getString(StringIds.dontShowAgain));
            // The skip flag is written on every toggle, not on dismissal, so unchecking before
            // pressing a button clears it again.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the user wants to skip this dialog in the future, store that preference.

                                                        editor.putBoolean("skipChoiceDialogSwitchSingleShowMessage", isChecked);
                                                        editor.apply();
                                                    }
                                                }
            );
            AlertDialog.Builder singleShowMessageDialog = createAlertDialogBuilder(appContext);

            // The dialog cannot be cancelled, so the user must press one of the two buttons.
            singleShowMessageDialog.setCancelable(false);
            singleShowMessageDialog.setTitle(title)
                    .setIcon(DrawableIds.dialogIcon)
                    .setView(checkBox)
                    .setMessage(pMessage)
                    .setPositiveButton(getString(StringIds.singleShowPositive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming marks the location as ready, turns off refreshing
                                    // and persists the change. The negative button leaves
                                    // everything as it was.
                                    AppConfig.isLocationReady = true;
                                    if (AppConfig.isRefreshing) {
                                        AppConfig.isRefreshing = false;
                                    }
                                    persistPreferences(appContext);
                                }
                            })
                    .setNegativeButton(getString(StringIds.singleShowNegative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .create()
                    .show();
        }
    }

    public static void setupMapPanels(EqMapsActivity parent, Context appContext) {
        if (!AppConfig.isHapticEnabled) {
            return;
        }

        // Any running seismogram task is cancelled before the parent and event checks, so an early
        // return below still leaves no stale task. When haptics are off, the method returns before
        // cancelling.
        if (EqMainActivity.jsonParseTask != null) {
            EqMainActivity.jsonParseTask.cancel(true);
        }

        if (parent == null) {
            return;
        }

        if (parent.animatedIcon == null) {
            return;
        }

        EqDataStruct eqr = getEqDataAt(AppConfig.eventCount);

        if (eqr == null) {
            return;
        }

        Long id = eqr.id;

        Log.e(CheckSeismogramReadyJobService.logTag, "EqMain: createTaskCheckSeimogramAvailable was CALLED");
        // Only one task is tracked in this static field; starting a new one replaces the reference
        // to the cancelled one.
        EqMainActivity.jsonParseTask = new CheckSeismogramStatusTask(parent, appContext);
        EqMainActivity.jsonParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    private void resetMapBounds() {
        // XOR with true flips the filter flag on each call rather than setting it.
        AppConfig.isFiltered ^= true;
        updateAutoRefresh();
        double north = AppConfig.isMapReady ? AppConfig.mapNorthLat : AppConfig.northLat;
        double east = AppConfig.isMapReady ? AppConfig.mapEastLng : AppConfig.eastLng;
        double south = AppConfig.isMapReady ? AppConfig.mapSouthLat : AppConfig.southLat;
        double west = AppConfig.isMapReady ? AppConfig.mapWestLng : AppConfig.westLng;

        if (north != 89.9 && east != 179.9 && west != -179.9 && south != -89.9) {
            // LatLngBounds takes the southwest corner first and the northeast corner second.
            // (south, west) and (north, east) supply those in that order whatever the local names
            // say. The constructor throws if south is greater than north.
            LatLng northWest = new LatLng(north, east);
            LatLng southEast = new LatLng(south, west);
            // Create bounds for that area
            LatLngBounds bounds = new LatLngBounds(southEast, northWest);
            zoomToBounds(bounds);
        } else {
            // No bounds set: zoom out over the origin
            LatLng GREENWICH = new LatLng(0.0, 0.0);
            // With no map yet, the camera move is dropped; the bounds themselves are already
            // decided above.
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(GREENWICH, googleMap.getMinZoomLevel()));
            }
        }

        // -1 means no list item is selected.
        lastSelectedPosition = -1;
        applySplitMode();
    }

    /**
     * Shows a one-time confirmation before refreshing with too many events. When the user has
     * chosen to skip it, the positive action runs at once.
     */
    private void showTooManyEventsDialog(String title, String pMessage) {
        // Don't show the dialog after closing the app
        if (appContext == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("SkipDialogs", MODE_PRIVATE);
        final boolean skip = prefs.getBoolean("skipChoiceDialogTooManyEventsMessage", false);
        if (!skip) {
            final SharedPreferences.Editor editor = prefs.edit();
            androidx.appcompat.widget.f_2 checkBox = new androidx.appcompat.widget.f_2(this);
            checkBox.setText(getString(StringIds.dontShowAgain));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the user wants to skip this dialog in the future, store that preference.

                                                        editor.putBoolean("skipChoiceDialogTooManyEventsMessage", isChecked);
                                                        editor.apply();
                                                    }
                                                }
            );

            AlertDialog.Builder tooManyEventsDialog = createAlertDialogBuilder(appContext);

            tooManyEventsDialog.setCancelable(false);
            tooManyEventsDialog.setTitle(title)
                    .setIcon(DrawableIds.dialogIcon)
                    .setView(checkBox)
                    .setMessage(pMessage)
                    .setPositiveButton(getString(StringIds.tooManyEventsPositive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    boundsPending = false;
                                    RefreshPreferences.setNeedsRefresh(appContext, true);
                                    persistPreferences(appContext);
                                    refreshIfAllowed(false);
                                }
                            })
                    .setNegativeButton(getString(StringIds.tooManyEventsNegative),
                            new DialogInterface.OnClickListener() {
                                // Declining reloads the stored settings and preferences instead of
                                // persisting them, and no refresh is requested.
                                public void onClick(DialogInterface dialog, int id) {
                                    boundsPending = false;
                                    loadSettings(appContext);
                                    loadPreferences2(appContext);
                                }
                            })
                    .create()
                    .show();
        } else {
            // Same steps as the positive button, so a skipped dialog behaves as if confirmed.
            boundsPending = false;
            RefreshPreferences.setNeedsRefresh(appContext, true);
            persistPreferences(appContext);
            refreshIfAllowed(false);
        }
    }


    // Schedule the refresh after the given number of seconds
    private void scheduleRefresh(int seconds) {
        enabled = false;
        // Removing the pending callback first keeps only one refresh queued, so repeated calls
        // restart the timer instead of stacking runs.
        mainHandler.removeCallbacks(refreshRunnable);
        // The delay is in milliseconds as an int, so 60 seconds becomes 60000. Seconds above
        // 2147483 overflow the product.
        mainHandler.postDelayed(refreshRunnable, seconds * 1000);
    }

    private void applyBoundaries() {
        // Nothing to do after closing the app
        if (appContext == null) {
            return;
        }

        // Flips the filter flag exactly as resetMapBounds does, so choosing either dialog button
        // toggles the flag once.
        AppConfig.isFiltered ^= true;
        updateAutoRefresh();
        // The bounds go to the map set when the map is ready, otherwise to the settings set. The
        // north longitude becomes east and the south longitude becomes west.
        if (AppConfig.isMapReady) {
            AppConfig.mapNorthLat = EqUtils.roundTo(boundsNorthLat, 2);
            AppConfig.mapEastLng = EqUtils.roundTo(boundsNorthLng, 2);
            AppConfig.mapSouthLat = EqUtils.roundTo(boundsSouthLat, 2);
            AppConfig.mapWestLng = EqUtils.roundTo(boundsSouthLng, 2);
        } else {
            AppConfig.northLat = EqUtils.roundTo(boundsNorthLat, 2);
            AppConfig.eastLng = EqUtils.roundTo(boundsNorthLng, 2);
            AppConfig.southLat = EqUtils.roundTo(boundsSouthLat, 2);
            AppConfig.westLng = EqUtils.roundTo(boundsSouthLng, 2);
        }
        persistPreferences(appContext);
        RefreshPreferences.setNeedsRefresh(appContext, true);

        // The swipe spinner is shown only when isAlertsEnabled is set or app alerts are off.
        if ((isAlertsEnabled || !AppConfig.isAlertEnabled)) {
            if (listFragment != null) {
                if (listFragment.swipeRefresh != null) {
                    if (listFragment.swipeRefresh.k()) {
                        listFragment.swipeRefresh.setRefreshing(true);
                    }
                }
            }
        }

        // Without a ready map the refresh goes through refreshIfAllowed; with one, the latest
        // quakes are loaded directly.
        if (!AppConfig.isMapReady) {
            refreshIfAllowed(false);
        } else {
            loadLatestQuakes();
        }

        double north = AppConfig.isMapReady ? AppConfig.mapNorthLat : AppConfig.northLat;
        double east = AppConfig.isMapReady ? AppConfig.mapEastLng : AppConfig.eastLng;
        double south = AppConfig.isMapReady ? AppConfig.mapSouthLat : AppConfig.southLat;
        double west = AppConfig.isMapReady ? AppConfig.mapWestLng : AppConfig.westLng;

        // This test uses the unrounded bounds fields, while the zoom below uses the rounded values
        // just stored. A value that rounds onto a sentinel, such as 89.899 becoming 89.9, still
        // zooms as bounded.
        if (boundsNorthLat != 89.9 && boundsNorthLng != 179.9 && boundsSouthLng != -179.9 && boundsSouthLat != -89.9) {
            LatLng northWest = new LatLng(north, east);
            LatLng southEast = new LatLng(south, west);
            LatLngBounds bounds = new LatLngBounds(southEast, northWest);
            zoomToBounds(bounds);
        } else {
            LatLng GREENWICH = new LatLng(0.0, 0.0);
            if (googleMap != null) {
                // GREENWICH
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(GREENWICH, googleMap.getMinZoomLevel()));
            }
        }
    }

    /**
     * The positive button applies the pending bounds and the negative button resets the map. A
     * skipped dialog always applies.
     */
    private void showSetBoundariesDialog(String title, String pMessage) {
        // Don't show the dialog after closing the app
        if (appContext == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("SkipDialogs", MODE_PRIVATE);
        final boolean skip = prefs.getBoolean("skipChoiceDialogTooManyEventsSetBoundariesMessage", false);
        if (!skip) {
            final SharedPreferences.Editor editor = prefs.edit();

            androidx.appcompat.widget.f_2 checkBox = new androidx.appcompat.widget.f_2(this);
            checkBox.setText(getString(StringIds.dontShowAgain));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the user wants to skip this dialog in the future, store that preference.

                                                        editor.putBoolean("skipChoiceDialogTooManyEventsSetBoundariesMessage", isChecked);
                                                        editor.apply();
                                                    }
                                                }
            );

            AlertDialog.Builder tooManyEventsDialog = createAlertDialogBuilder(appContext);

            tooManyEventsDialog.setCancelable(false);
            tooManyEventsDialog.setTitle(title)
                    .setIcon(DrawableIds.dialogIcon)
                    .setMessage(pMessage)
                    .setView(checkBox)
                    .setPositiveButton(getString(StringIds.tooManyEventsPositive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    applyBoundaries();
                                }
                            })
                    .setNegativeButton(getString(StringIds.setBoundariesNegative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    resetMapBounds();
                                }
                            })
                    .create()
                    .show();
        } else {
            applyBoundaries();
        }
    }

}
