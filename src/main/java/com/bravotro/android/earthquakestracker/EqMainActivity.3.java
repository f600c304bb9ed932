package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import helpers.PermissionHelper;
import java.util.Calendar;
import java.util.Date;
import storage.AppPreferences;

/**
 * Base activity that implements the list, map, chart, location, sound, permission and
 * text-to-speech callbacks in one place.
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements
        EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener,
        OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener,
        AlertSoundManager.ListChangeListener,
        GPSTracker.LocationUpdateListener,
        EarthquakeChartFragment.MapActionListener,
        PermissionHelper.CacheCallback,
        OnMapsSdkInitializedCallback {

    /**
     * Shared by every instance. Stays null until loadSettings first runs with a non-null context.
     */
    public static SharedPreferences prefs;
    static boolean enabled = true;
    private boolean stateFlag;

    /**
     * Loads the saved settings from shared preferences into AppConfig.
     */
    public static void loadSettings(Context ctx) {
        // A null context returns at once and leaves every AppConfig field unchanged.
        if (ctx == null) return;
        // The preferences handle is cached in the static field on first use and reused by every
        // later call.
        if (prefs == null)
            prefs = AppPreferences.get(ctx);
        // Only Resources.NotFoundException is caught here. A NumberFormatException from the
        // Double.parseDouble calls below reaches the caller.
        try {
            AppConfig.skipMoonEventTimeDialog = prefs.getBoolean("SKIP_DIALOG_ENABLE_MOON_EVENT_TIME", false);
            AppConfig.nightMode = prefs.getBoolean(ctx.getResources().getString(StringIds.keyNightMode), true);
            AppConfig.vibrate = prefs.getBoolean(ctx.getResources().getString(StringIds.keyVibrate), true);
            AppConfig.listMagFilterEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyCalibrated), false);
            AppConfig.liveMode = prefs.getInt("isLive", 1);
            AppConfig.maxLat = getDoublePref(prefs, "maxLat", 89.9);
            AppConfig.minLat = getDoublePref(prefs, "minLat", -89.9);
            AppConfig.maxLon = getDoublePref(prefs, "maxLon", 179.9);
            AppConfig.minLon = getDoublePref(prefs, "minLon", -179.9);
            AppConfig.minMag = getDoublePref(prefs, "minMag", 2.0);
            // With the list filter off, the list threshold follows the general minimum magnitude.
            if (AppConfig.listMagFilterEnabled)
                AppConfig.minMagList = getDoublePref(prefs, "minMagFilterList", 2.0);
            else
                AppConfig.minMagList = AppConfig.minMag;
            AppConfig.minDepth = prefs.getInt("minDepth", 0);
            AppConfig.maxDepth = prefs.getInt("maxDepth", 5000);
            AppConfig.myLat = prefs.getFloat("myLat", 0.0f);
            AppConfig.myLon = prefs.getFloat("myLon", 0.0f);
            AppConfig.gpsEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyGps), true);
            AppConfig.notificationsEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyNotification), true);
            AppConfig.darkTheme = prefs.getBoolean(ctx.getResources().getString(StringIds.keyDarkTheme), true);
            AppConfig.alertRadius = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyAlertRadius), "3.0"));
            AppConfig.nearbyRadius = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyNearbyRadius), "5.5"));
            try {
                // The stored value counts thousands of metres, so "350" becomes 350000.
                AppConfig.distanceMeters = Long.parseLong(prefs.getString(ctx.getResources().getString(StringIds.keyCacheBytes), "350")) * 1000;
            } catch (NumberFormatException | ClassCastException e) {
                AppConfig.distanceMeters = 350000L;
            }
            // Stored in miles when imperial units are used
            if (AppConfig.unitSystem.equals("imperial"))
                AppConfig.distanceMeters = (long) EqUtils.roundTo(AppConfig.distanceMeters / 0.62137, 0);
            // One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
            AppConfig.refreshPeriod = 24 * 60 * 60 * 1000L;
            AppConfig.queryPeriod = 24 * 60 * 60 * 1000L;
            AppConfig.unitSystem = prefs.getString(ctx.getResources().getString(StringIds.keyUnitSystem), "metric");
            AppConfig.dateFormat = prefs.getString(ctx.getResources().getString(StringIds.keyDateFormat), "dd-MM-yyyy");
            AppConfig.timeFormat = prefs.getString(ctx.getResources().getString(StringIds.keyTimeFormat), "HH:mm:ss");
            AppConfig.firstLaunch = prefs.getBoolean(ctx.getResources().getString(StringIds.keyFirstLaunch), true);
            AppConfig.soundEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keySound), true);
            AppConfig.offline = prefs.getBoolean(ctx.getResources().getString(StringIds.keyOffline), false);
            AppConfig.autoScroll = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAutoScroll), true);
            AppConfig.locationAllowed = prefs.getBoolean(ctx.getResources().getString(StringIds.keyLocationAllowed), false);
            AppConfig.tiltEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyTilt), false);
            AppConfig.showSplash = prefs.getBoolean(ctx.getResources().getString(StringIds.keySplash), true);
            AppConfig.updateAvailable = prefs.getBoolean(ctx.getResources().getString(StringIds.keyUpdateAvailable), false);
            AppConfig.paused = prefs.getBoolean(ctx.getResources().getString(StringIds.keyPaused), false);
            AppConfig.customRange = prefs.getBoolean(ctx.getResources().getString(StringIds.keyMapReady), false);
            if (android.os.Build.VERSION.SDK_INT <= 20)
                AppConfig.rangeDays = prefs.getInt(ctx.getResources().getString(StringIds.keyUnitIndex), 1);
            else
                AppConfig.rangeDays = prefs.getInt(ctx.getResources().getString(StringIds.keyUnitIndex), 1);
            AppConfig.refreshing = prefs.getBoolean(ctx.getResources().getString(StringIds.keyRefreshing), false);
            // The stored flag is inverted. A missing key reads as true, so locationPending starts
            // false.
            AppConfig.locationPending = !prefs.getBoolean(ctx.getResources().getString(StringIds.keyLocationReady), true);
            AppConfig.maxLatHist = getDoublePref(prefs, "maxLatHist", 89.9);
            AppConfig.minLatHist = getDoublePref(prefs, "minLatHist", -89.9);
            AppConfig.maxLonHist = getDoublePref(prefs, "maxLonHist", 179.9);
            AppConfig.minLonHist = getDoublePref(prefs, "minLonHist", -179.9);
            AppConfig.minMagHist = getDoublePref(prefs, "minMagHist", 4.0);
            AppConfig.minDepthHist = prefs.getInt("minDepthHist", 0);
            AppConfig.maxDepthHist = prefs.getInt("maxDepthHist", 5000);
            String now = DateFormatter.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            AppConfig.rangeStart = prefs.getString(ctx.getResources().getString(StringIds.keySearchQuery), now + "'T'00:00:01'Z'");
            AppConfig.rangeEnd = prefs.getString(ctx.getResources().getString(StringIds.keySortOrder), now + "'T'23:59:59'Z'");
            // An empty stored string counts as unset and gets the same default as a missing key.
            if (AppConfig.rangeStart.equals("")) AppConfig.rangeStart = now + "'T'00:00:01'Z'";
            if (AppConfig.rangeEnd.equals("")) AppConfig.rangeEnd = now + "'T'23:59:59'Z'";
            AppConfig.alertEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAlertEnabled), false);
            AppConfig.notified = prefs.getBoolean(ctx.getResources().getString(StringIds.keyNotified), true);
            AppConfig.autoRefresh = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAutoRefresh), false);
            AppConfig.syncing = prefs.getBoolean(ctx.getResources().getString(StringIds.keySyncing), true);
            AppConfig.quietHoursStart = prefs.getLong(ctx.getResources().getString(StringIds.keyLastSyncTime), 0);
            AppConfig.quietHoursEnd = prefs.getLong(ctx.getResources().getString(StringIds.keyLastFetchTime), 0);
            // Nothing stored yet: default to 23:00 - 08:00 and save it
            if (AppConfig.quietHoursStart == 0 && AppConfig.quietHoursEnd == 0) {
                // Only hour and minute are set, so both values keep today's date and the current
                // seconds and milliseconds. The end, 08:00, therefore lies 15 hours before the
                // start, 23:00.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 0);
                AppConfig.quietHoursStart = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                AppConfig.quietHoursEnd = calendar.getTimeInMillis();
                // The defaults are written back so the next load finds non-zero values and skips
                // this block.
                prefs.edit().putLong(ctx.getResources().getString(StringIds.keyLastSyncTime), AppConfig.quietHoursStart).apply();
                prefs.edit().putLong(ctx.getResources().getString(StringIds.keyLastFetchTime), AppConfig.quietHoursEnd).apply();
            }
            AppConfig.firstRun = prefs.getBoolean(ctx.getResources().getString(StringIds.keyFirstRun), false);
            AppConfig.markerUriOne = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriOne), "");
            // An empty URI falls back to the drawable bundled in this package. The same applies to
            // the next four markers.
            if (AppConfig.markerUriOne.equals("")) AppConfig.markerUriOne = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerOne;
            AppConfig.markerUriTwo = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriTwo), "");
            if (AppConfig.markerUriTwo.equals("")) AppConfig.markerUriTwo = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerTwo;
            AppConfig.markerUriThree = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriThree), "");
            if (AppConfig.markerUriThree.equals(""))
                AppConfig.markerUriThree = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerThree;
            AppConfig.markerUriFour = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriFour), "");
            if (AppConfig.markerUriFour.equals("")) AppConfig.markerUriFour = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerFour;
            AppConfig.markerUriFive = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriFive), "");
            if (AppConfig.markerUriFive.equals("")) AppConfig.markerUriFive = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerFive;
            AppConfig.heatmap = prefs.getBoolean(ctx.getResources().getString(StringIds.keyHeatmap), false);
            AppConfig.mapType = prefs.getString(ctx.getResources().getString(StringIds.keyMapType), ctx.getResources().getString(StringIds.defaultMapType));
            // The active style and the chosen style start out equal.
            AppConfig.activeMarkerStyle = AppConfig.markerStyle = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerStyle), ctx.getResources().getString(StringIds.defaultMarkerStyle));
            try {
                // A missing key gives 4 columns, while an unparseable stored string gives 3.
                AppConfig.gridColumns = Integer.parseInt(prefs.getString(ctx.getResources().getString(StringIds.keyGridColumns), "4"));
            } catch (NumberFormatException e) {
                AppConfig.gridColumns = 3;
            }
            try {
                AppConfig.resultLimit = prefs.getString(ctx.getResources().getString(StringIds.keyResultLimit), "48");
            } catch (NumberFormatException e) {
                AppConfig.resultLimit = "48";
            }
            AppConfig.traffic = prefs.getBoolean(ctx.getResources().getString(StringIds.keyTraffic), true);
            AppConfig.compass = prefs.getBoolean(ctx.getResources().getString(StringIds.keyCompass), true);
            AppConfig.tutorialShown = prefs.getBoolean(ctx.getResources().getString(StringIds.keyTutorialShown), false);
            AppConfig.adsEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAds), true);
            AppConfig.shareEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyShare), true);
            // Turning sharing off also clears an active share. Turning it on never sets
            // shareActive.
            if (!AppConfig.shareEnabled) if (AppConfig.shareActive) AppConfig.shareActive = false;
            AppConfig.rotate = prefs.getBoolean(ctx.getResources().getString(StringIds.keyRotate), true);
            AppConfig.connected = prefs.getBoolean(ctx.getResources().getString(StringIds.keyConnected), true);
            AppConfig.haptic = prefs.getBoolean(ctx.getResources().getString(StringIds.keyHaptic), true);
            AppConfig.listView = prefs.getBoolean(ctx.getResources().getString(StringIds.keyListView), false);
            AppConfig.snapToGrid = prefs.getBoolean(ctx.getResources().getString(StringIds.keySnapToGrid), true);
            AppConfig.zoomFactor = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyZoomFactor), "4.0"));
            AppConfig.minRadius = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyMinRadius), "2.0"));
            AppConfig.maxRadius = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyMaxRadius), "3.0"));
            AppConfig.boundsPadding = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyBoundsPadding), "2.0"));
            AppConfig.alertThreshold = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyAlertThreshold), "3.0"));
            AppConfig.scaleFactor = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyScaleFactor), "2.0"));
            AppConfig.maxMagnitude = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyMaxMagnitude), "4.0"));
            AppConfig.cacheEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyCacheEnabled), true);
            AppConfig.legendOpen = prefs.getBoolean(ctx.getResources().getString(StringIds.keyLegendOpen), false);
            // Markers six to eight always use the bundled drawables and are never read from
            // preferences.
            AppConfig.markerUriSix = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerSix;
            AppConfig.markerUriSeven = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerSeven;
            AppConfig.markerUriEight = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerEight;
            AppConfig.setupWizardShowFirstTime = prefs.getBoolean("IS_SETUP_WIZARD_SHOW_FIRST_TIME", true);
            AppConfig.setupWizardShow = prefs.getBoolean("IS_SETUP_WIZARD_SHOW", true);
            AppConfig.smoothing = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keySmoothing), "0.2"));
            AppConfig.zoomEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyZoomEnabled), true);
            AppConfig.drawerOpen = prefs.getBoolean(ctx.getResources().getString(StringIds.keyDrawerOpen), true);
            // -1 marks a status that has never been stored.
            AppConfig.moonPhaseOnMapStatus = prefs.getInt("SHOW_MOON_PHASE_ON_MAP_STATUS", -1);
            AppConfig.focusable = prefs.getBoolean(ctx.getResources().getString(StringIds.keyFocusable), false);
            AppConfig.angleLimit = prefs.getInt(ctx.getString(StringIds.keyAngleLimit), 90);
            AppConfig.angleMax = prefs.getInt(ctx.getString(StringIds.keyAngleMax), 90);
            AppConfig.splitScreenStatus = prefs.getInt("SPLIT_SCREEN_STATUS", 0);
            // Length of the selected time range in minutes
            if (AppConfig.customRange) {
                Date d1 = DateFormatter.parse(AppConfig.rangeEnd, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date d2 = DateFormatter.parse(AppConfig.rangeStart, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                AppConfig.rangeMinutes = (d1.getTime() - d2.getTime()) / (1000 * 60);
            } else
                AppConfig.rangeMinutes = AppConfig.rangeDays * 24 * 60;
            // Spreads 0.75 of opacity across the range. For 1440 minutes, each step is about
            // 0.00052. A range of zero minutes gives Infinity, because float division does not
            // throw.
            AppConfig.opacityStep = 0.75f / (float) AppConfig.rangeMinutes;
            AppConfig.platformName = prefs.getString(ctx.getResources().getString(StringIds.keyPlatformName), "and");
            String animationDuration = prefs.getString(ctx.getResources().getString(StringIds.keyAnimationDuration), "");
            // An empty string or a non-numeric one gives 1000. Surrounding whitespace is trimmed
            // before parsing.
            if (animationDuration.equals("")) AppConfig.animationDuration = 1000;
            else {
                try {
                    AppConfig.animationDuration = Integer.parseInt(animationDuration.trim());
                } catch (NumberFormatException e) {
                    AppConfig.animationDuration = 1000;
                }
                AppConfig.unitSystem.equals("imperial");
            }
            AppConfig.platformCode = prefs.getString(ctx.getResources().getString(StringIds.keyPlatformCode), "and");
            String animationDelay = prefs.getString(ctx.getResources().getString(StringIds.keyAnimationDelay), "");
            // Same rules as the animation duration: empty or unparseable gives 1000.
            if (animationDelay.equals("")) AppConfig.animationDelay = 1000;
            else {
                try {
                    AppConfig.animationDelay = Integer.parseInt(animationDelay.trim());
                } catch (NumberFormatException e) {
                    AppConfig.animationDelay = 1000;
                }
                AppConfig.unitSystem.equals("imperial");
            }
            // On API 26 and above, markers one to five are reset to the bundled drawables, so any
            // stored URIs for them are ignored.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                AppConfig.markerUriOne = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerOne;
                AppConfig.markerUriTwo = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerTwo;
                AppConfig.markerUriThree = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerThree;
                AppConfig.markerUriFour = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerFour;
                AppConfig.markerUriFive = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerFive;
                AppConfig.markerUriSix = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerSix;
                AppConfig.markerUriSeven = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerSeven;
                AppConfig.markerUriEight = "android.resource://" + AppConfig.packageName + "/" + DrawableIds.markerEight;
            }
            Log.d("DepthData", "DepthData:" + AppConfig.animationDuration + "|" + AppConfig.platformName + "||" + AppConfig.animationDelay + "|" + AppConfig.platformCode);
        } catch (Resources.NotFoundException e) {
            // A resource key missing at any step above ends loading here and hands over to
            // persistPreferences.
            persistPreferences(ctx);
        }
    }

}
