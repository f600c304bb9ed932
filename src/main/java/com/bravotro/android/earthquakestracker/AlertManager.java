/*
 * Keeps a process-wide list of earthquake alerts, stored in the app file alertsData.dat, and fills
 * it from the overlays it is given. checkNewAlerts scans those overlays and skips events that
 * already have an alert or are not from the last 24 hours. It tries proximity, then zones, then
 * world-wide magnitude for each event, and each check is gated by matchesFilter. It then saves,
 * sorts newest first, trims, dismisses and recounts. computeStats refreshes stored alerts from
 * EqMessagingService.overlays, reports the strongest recent events and returns view percentages;
 * the helper methods lock on the shared list while they use it.
 */
package com.bravotro.android.earthquakestracker;

import android.content.Context;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.utils.AlertStruct;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import static com.bravotro.android.earthquakestracker.EqMainActivity.ALERT_TYPE_MAGNITUDE;
import static com.bravotro.android.earthquakestracker.EqMainActivity.ALERT_TYPE_PROXIMITY;

public class AlertManager {
    /**
     * Shared by all instances. It is loaded from storage only by the first constructor that finds
     * it null with a non-null context, and later instances reuse the same list.
     */
    static ArrayList<AlertStruct> alerts;
    /**
     * Set by countByType to the number of undismissed ALERT_TYPE_PROXIMITY alerts, which covers
     * both proximity and zone alerts.
     */
    int typeZeroCount = 0;
    /**
     * Set by countByType to the number of undismissed ALERT_TYPE_MAGNITUDE alerts.
     */
    int typeOneCount = 0;
    /**
     * Stays null when the constructor gets a null context, and then checkNewAlerts and
     * computeStats return early without doing any work.
     */
    private Context appContext;

    public AlertManager(Context context){
        super();

        // A null context leaves both appContext and the shared list as they were.
        if (context == null){
            return;
        }

        appContext = context;

        // Only the first instance loads, so the file is read once per process while the static
        // field holds a list.
        if (alerts == null){
            alerts = new ArrayList<>();
            synchronized (alerts) {
                alerts = loadAlerts(appContext);
            }
        }
    }

        /**
         * Appends without checking for duplicates; checkNewAlerts skips events that already have
         * an alert before it gets here.
         */
        private void addAlert (Context context, AlertStruct alert){
            if (context == null){
                return;
            }

            synchronized (alerts) {
                alerts.add(alert);
            }
        }

        /**
         * A depth of 1000 turns depth filtering off: "and" then keeps only events at or above the
         * magnitude, and any other filterType keeps everything. Otherwise "and" needs both a large
         * enough magnitude and a depth greater than the limit, and other types need either one.
         * Example: mag 4.5 at depth 30 against magnitude 5.0 and depth 20 passes with "or" through
         * the depth test but fails with "and".
         */
        private boolean matchesFilter(EqDataStruct event, double filterMagnitude ,
                                              int depth, String filterType){
            boolean keepEvent = false;

            if(depth == 1000){
                // depth filter not active
                if (filterType.equals("and")){
                    keepEvent = (event.mag >= filterMagnitude);
                }else{
                    keepEvent = true;
                }
            } else {
                if(filterType.equals("and")){
                    keepEvent = (event.mag >= filterMagnitude) && event.depth > depth;
                }else{
                    keepEvent = (event.mag >= filterMagnitude) || event.depth > depth;
                }
            }
            return keepEvent;
        }

        /**
         * Linear scan that returns the list position of the first alert for the event id, or -1.
         * It is used both to skip events that already have an alert and to find alerts to refresh.
         */
        private int indexOfId(long id){
            int index = 0;

            synchronized (alerts) {
                for (AlertStruct struct : alerts) {
                    if (struct.eqDataStruct.id == id) {
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }

        /**
         * Removes entries from the end until at most 100 remain. After sortByTime these are the
         * oldest, so 103 alerts lose the three oldest.
         */
        private void trimToLimit(){
            int fifohardLimit = 100;
            synchronized (alerts) {
                while (alerts.size() > fifohardLimit) {
                    alerts.remove(alerts.size() - 1);
                }
            }
        }

        /**
         * Runs only when AppConfig.isDarkTheme is set. Magnitude alerts are marked dismissed once
         * older than AppConfig.refreshIntervalMillis, and every other type once older than
         * AppConfig.oneDayMillis; entries are flagged, not removed.
         */
        private void dismissExpired(){

            // purge old
            if (AppConfig.isDarkTheme) {
                synchronized (alerts) {
                    for(AlertStruct struct : alerts){
                    long eventTimeStamp = struct.eqDataStruct.time.getTime();
                    long difference = (System.currentTimeMillis() - eventTimeStamp);
                    if(struct.alertType == ALERT_TYPE_MAGNITUDE){
                        if (difference > AppConfig.refreshIntervalMillis){
                            struct.setDismissed();
                        }
                    }else{
                        if (difference > AppConfig.oneDayMillis){
                            struct.setDismissed();
                        }
                    }
                    }
                }
            }
        }

        /**
         * Both counters restart from zero under the lock, so they describe the same snapshot;
         * dismissed alerts are not counted.
         */
        private void countByType(){
            synchronized (alerts) {
                typeOneCount = 0;
                typeZeroCount = 0;

                for(AlertStruct struct : alerts){
                    if (!struct.isDismissed){
                        if(struct.alertType == ALERT_TYPE_MAGNITUDE){
                            typeOneCount++;
                        }

                        if(struct.alertType == ALERT_TYPE_PROXIMITY){
                            typeZeroCount++;
                        }
                    }
                }
            }
        }

    /**
     * Reads the list written by saveAlerts. Any failure, including a missing file, yields an empty
     * list instead of an exception.
     */
    private ArrayList<AlertStruct> loadAlerts(Context context ){
        if (context == null){
            return null;
        }

        ArrayList<AlertStruct> trimmedAlertArray;
        try {
            FileInputStream fis = context.openFileInput("alertsData.dat");
            ObjectInputStream ois = new ObjectInputStream(fis);
            trimmedAlertArray = (ArrayList<AlertStruct>) ois.readObject();
            fis.close();
        } catch ( Exception e) {
            e.printStackTrace();
            trimmedAlertArray = new ArrayList<>();
        }
        return trimmedAlertArray;
    }
        /**
         * Sorts newest first by event time. Pairs with a null time compare as equal, and because
         * Collections.sort is stable they keep their relative order.
         */
        private void sortByTime(){
            synchronized (alerts) {
                // Sort descending order
                Collections.sort(alerts, new Comparator<AlertStruct>() {
                    @Override
                    public int compare(AlertStruct lhs, AlertStruct rhs) {
                        if (lhs.eqDataStruct.time == null || rhs.eqDataStruct.time == null) {
                            return 0;
                        }
                        return rhs.eqDataStruct.time.compareTo(lhs.eqDataStruct.time);
                    }
                });
            }
        }

    /**
     * Returns four flags: [0] a proximity alert was added, [1] a world-wide magnitude alert was
     * added, [3] a zone alert was added. Index [2] starts true and is cleared only by the null and
     * empty exits below.
     */
    public boolean[] checkNewAlerts(boolean withZones, List<MyOverlay> overlays){
        // Always 0; indexes the proximity flag.
        int proximityIndex = 0;

        AlertStruct alertStruct;
        int alertType;
        double magnitude;
        int depth;
        String filterType;

        int distanceApart;
        Location myCurrentLocation = new Location("");
        Location myTrackedLocation = new Location("");

        // return value initialization
        // 0: proximity
        // 1: world-wide magnitude
        // 3: zone based
        boolean [] result = new boolean[]{false, false, true, false,};

        // With GPS, notifications and zones all off, the initial array comes back unchanged, so
        // [2] stays true here while the later exits clear it.
        if (!AppConfig.isGpsEnabled && !AppConfig.isNotificationEnabled && !withZones){
            return result;
        }

        // A missing context, a null overlay list or an empty overlay list returns all four flags
        // false.
        if (appContext == null){
            result[proximityIndex] = false;
            result[1] = false;
            result[2] = false;
            result[3] = false;
            return result;
        }

        if (overlays == null){
            result[proximityIndex] = false;
            result[1] = false;
            result[2] = false;
            result[3] = false;
            return result;
        }

        if (overlays.size() == 0){
            result[proximityIndex] = false;
            result[1] = false;
            result[2] = false;
            result[3] = false;
            return result;
        }

        myCurrentLocation.setLatitude(AppConfig.userLatitude);
        myCurrentLocation.setLongitude(AppConfig.userLongitude);

        Calendar current = Calendar.getInstance();
        Calendar eventDate = Calendar.getInstance();

        try {
            for(MyOverlay overlay : overlays) {
                if (overlay == null) {
                    continue;
                }

                // An event that already has an alert, dismissed or not, never gets another one.
                int index = indexOfId(overlay.eqDataStruct.id);

                if (index != -1){
                    // existing
                    continue;
                }

                eventDate.setTime (overlay.eqDataStruct.time);

                // Events whose calendar year differs from the current one are skipped before the
                // hour test.
                if (current.get (Calendar.YEAR) != eventDate.get (Calendar.YEAR)) {
                    // not the same year
                    continue;
                }

                // Whole hours between now and the event, taken as an absolute value so future
                // timestamps count too. A 90 minute gap gives 1, and 24 or more skips the event.
                long diff = current.getTimeInMillis() - eventDate.getTimeInMillis();

                int hours = Math.abs((int) (diff / 1000 / 3600));
                if (hours >= 24){
                    continue;
                }

                // What this event has raised; an event with a proximity alert gets no zone alert,
                // and one with either gets no world-wide alert.
                boolean proximityAlert = false;
                boolean zoneAlert = false;

                // proximity check
                if (AppConfig.isGpsEnabled
                        && (AppConfig.userLatitude != 0 || AppConfig.userLongitude != 0)){
                    myTrackedLocation.setLatitude(overlay.eqDataStruct.lat);
                    myTrackedLocation.setLongitude(overlay.eqDataStruct.lon);
                    distanceApart = ((int) myCurrentLocation.distanceTo(myTrackedLocation));

                    // The distance in meters must not exceed AppConfig.maxCacheBytes, and the
                    // event must be younger than AppConfig.oneDayMillis. The filter inputs then
                    // come from AppConfig fields used as magnitude, depth and and/or type.
                    if (distanceApart <= AppConfig.maxCacheBytes
                            && (System.currentTimeMillis() - overlay.eqDataStruct.time.getTime()) < AppConfig.oneDayMillis){
                        alertType = ALERT_TYPE_PROXIMITY;
                        magnitude = AppConfig.alertRadiusKm;
                        depth = AppConfig.animationDuration;
                        filterType = AppConfig.platformName;

                        // calculations are km based so adjust depth accordingly
                        if (AppConfig.unitSystem.equals("imperial") && depth < 1000){
                            depth = (int) (depth / 0.621371);
                        }

                        if(matchesFilter(overlay.eqDataStruct, magnitude, depth, filterType)) {
                            alertStruct = new AlertStruct(overlay.eqDataStruct, alertType);
                            addAlert(appContext, alertStruct);
                            result[proximityIndex] = true;
                            proximityAlert = true;
                        }
                    }
                }

                // zone check
                if (!proximityAlert && withZones) {
                    myTrackedLocation.setLatitude(overlay.eqDataStruct.lat);
                    myTrackedLocation.setLongitude(overlay.eqDataStruct.lon);

                    // Each matching zone adds its own alert, so an event inside two zones gets two
                    // entries with the same id.
                    for (ZoneStructv2 zone : ListZoneActivity.myZonesArray) {
                        double zoneMagnitude = zone.minMagAlert;

                        // A zone minimum of 0 becomes 10, and a negative minimum skips the zone
                        // entirely.
                        if (zoneMagnitude == 0){
                            zoneMagnitude = 10;
                        }

                        if (zoneMagnitude > 0 ) {
                            Location dynamicLocation = new Location("");
                            dynamicLocation.setLatitude(zone.zoneCenterLat);
                            dynamicLocation.setLongitude(zone.zoneCenterLon);

                            float distanceTo = dynamicLocation.distanceTo(myTrackedLocation);

                            double zoneRadius;
                            if (AppConfig.unitSystem.equals("imperial")) {
                                // For example, 50 miles becomes about 80.47 km, which is compared
                                // below as about 80467 m.
                                zoneRadius = zone.zoneRadius / 0.621371; // distance in km
                            }else {
                                zoneRadius = zone.zoneRadius;
                            }

                            // zoneRadius in km, distanceTo in meters
                            if ((distanceTo) <= zoneRadius * 1000){
                                long timeStamp = overlay.eqDataStruct.time.getTime();
                                if((System.currentTimeMillis() - timeStamp) < AppConfig.oneDayMillis) {
                                    // Zone alerts are stored with the proximity type, so
                                    // countByType, dismissType and dismissExpired treat them like
                                    // proximity alerts.
                                    alertType = ALERT_TYPE_PROXIMITY;
                                    magnitude = zoneMagnitude;
                                    depth = zone.zoneDepth;
                                    filterType = zone.zoneAndOr;

                                    // calculations are km based so adjust depth accordingly
                                    if (AppConfig.unitSystem.equals("imperial") && depth < 1000){
                                        depth = (int) (depth / 0.621371);
                                    }

                                    if (matchesFilter(overlay.eqDataStruct, magnitude, depth, filterType)){
                                        alertStruct = new AlertStruct(overlay.eqDataStruct, alertType);
                                        addAlert(appContext, alertStruct);
                                        result[3] = true;
                                        zoneAlert = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // world-wide magnitude check
                {
                    // An event that raised a proximity or zone alert, or any event when
                    // notifications are off, gets no world-wide alert.
                    if (zoneAlert || proximityAlert || !AppConfig.isNotificationEnabled){
                        continue;
                    }

                    long timestamp = overlay.eqDataStruct.time.getTime();
                    // World-wide alerts cover only events younger than refreshIntervalMillis.
                    if ((System.currentTimeMillis() - timestamp) >= AppConfig.refreshIntervalMillis) {
                        continue;
                    }

                    alertType = ALERT_TYPE_MAGNITUDE;
                    // The filter inputs again come from AppConfig: nearbyRadiusKm as the
                    // magnitude, animationDelay as the depth and platformCode as the and/or type.
                    magnitude = AppConfig.nearbyRadiusKm;
                    depth = AppConfig.animationDelay;
                    filterType = AppConfig.platformCode;

                    // calculations are km based so adjust depth accordingly
                    if (AppConfig.unitSystem.equals("imperial") && depth < 1000){
                        depth = (int) (depth / 0.621371);
                    }

                    if (matchesFilter(overlay.eqDataStruct, magnitude, depth, filterType)){
                        alertStruct = new AlertStruct(overlay.eqDataStruct, alertType);
                        addAlert (appContext, alertStruct);
                        result[1] = true;
                    }
                }
            }

            // The list is written to storage before it is sorted, trimmed and age-dismissed, so
            // those later steps reach the file only on the next save.
            saveAlerts(appContext);

            sortByTime();
            trimToLimit();

            dismissExpired();

            // one-time dismissal of all alerts when the flag is set
            if (AppConfig.isNightMode){
                // The flag is cleared and persisted before the bulk dismissal, so the dismissal
                // runs once rather than on every pass.
                AppConfig.isNightMode = false;

                EqMainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

                EqMainActivity.prefs.edit().putBoolean(appContext.getResources().getString(StringIds.NIGHT_MODE_KEY),
                        AppConfig.isNightMode).apply();

                dismissType(ALERT_TYPE_MAGNITUDE);
                dismissType(ALERT_TYPE_PROXIMITY);
            }

            // Runs last so the counts leave out everything dismissed above.
            countByType();

        }catch (Exception e){
            // Any exception ends the pass and returns the flags set so far. Alerts added before
            // the exception stay in memory, and they are not saved if it came before saveAlerts.
            return result;
        }

        return result;
    }

    /**
     * Flags every alert of the given type as dismissed without removing it; ALERT_TYPE_PROXIMITY
     * also covers zone alerts.
     */
    void dismissType (int typeId){
        synchronized (alerts) {
            for (AlertStruct struct : alerts) {
                if (struct.alertType == typeId)
                    struct.setDismissed();
            }
        }
    }

    // save all alerts to internal storage
    boolean saveAlerts(Context context ){
        if (context == null){
            return false;
        }

        boolean result = true;
        try {
            // MODE_PRIVATE rewrites the whole file on each call. Serializing under the lock keeps
            // the list from changing while it is written, and any exception makes the method
            // return false.
            FileOutputStream fos = context.openFileOutput("alertsData.dat", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            synchronized (alerts) {
                oos.writeObject(alerts);
            }
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Dismisses every alert with this event id, which covers duplicate entries added for several
     * zones.
     */
    void dismissId(long id){
        synchronized (alerts) {
            for (AlertStruct struct : alerts) {
                if (struct.eqDataStruct.id == id)
                    struct.setDismissed();
            }
        }
    }

    // Updates stored alerts from the latest overlays, reports the strongest
    // events of the last day and, for the world view, returns two percentages:
    // [0] based on event count, [1] based on accumulated energy.
    int[] computeStats(){
        // Both percentages stay 0 unless the view is the world and the scan finishes.
        int[] result = new int[2];

        if (appContext == null){
            return result;
        }

        // The whole scan holds the alerts lock, so the other list methods wait on other threads
        // until it ends.
        synchronized (alerts) {
            try {
                if (AppConfig.isZoomEnabled || !AppConfig.isMapReady) {
                    return result;
                }

                if (AppConfig.isCalibrated) {
                    return result;
                }

                // The view counts as the world when any one bound sits exactly at its limit value.
                boolean isWorld = AppConfig.northLimit == 89.9 ||
                        AppConfig.maxLongitude== 179.9 ||
                        AppConfig.westLimit == -179.9 ||
                        AppConfig.southLimit == -89.9;

                long now = System.currentTimeMillis();

                double existingMaxMag = 0;
                int viewingCount = 0;
                double energy = 0;
                double maxLocalMag = 0;
                int maxIndex = -1;
                int maxLocalIndex = -1;

                double threshld = 0;
                double energyThreshld = 0;
                if (isWorld) {
                    // Thresholds are picked only when AppConfig.defaultMagnitude equals exactly 0,
                    // 2, 3, 4, 5 or 6. Any other value leaves both thresholds at 0, and the
                    // percentages stay 0.
                    if (Double.compare(AppConfig.defaultMagnitude, 0.0) == 0) {
                        threshld = AppConfig.gridWidthTier1;
                        energyThreshld = AppConfig.referenceWidth;
                    }

                    if (Double.compare(AppConfig.defaultMagnitude, 2.0) == 0) {
                        threshld = AppConfig.gridWidthTier2;
                        energyThreshld = AppConfig.referenceHeight;
                    }

                    if (Double.compare(AppConfig.defaultMagnitude, 3.0) == 0) {
                        threshld = AppConfig.gridWidthTier3;
                        energyThreshld = AppConfig.depthScaleKm;
                    }

                    if (Double.compare(AppConfig.defaultMagnitude, 4.0) == 0) {
                        threshld = AppConfig.gridWidthTier4;
                        energyThreshld = AppConfig.centerScore;
                    }

                    if (Double.compare(AppConfig.defaultMagnitude, 5.0) == 0) {
                        threshld = AppConfig.gridWidthTier5;
                        energyThreshld = AppConfig.mediumScale;
                    }

                    if (Double.compare(AppConfig.defaultMagnitude, 6.0) == 0) {
                        threshld = AppConfig.gridWidthTier6;
                        energyThreshld = AppConfig.halfFactor;
                    }
                }

                MyOverlay overlay;
                // indx counts every element, nulls included, so it matches the list position later
                // passed to get.
                int indx = 0;
                for(Iterator<MyOverlay> i = EqMessagingService.overlays.iterator(); i.hasNext(); ) {
                    overlay = i.next();

                    if (overlay == null){
                        indx++;
                        continue;
                    }

                    long timestamp = overlay.eqDataStruct.time.getTime();

                    // events of the last 24 hours
                    if (timestamp >= (now - 86400000L)) {
                        // Uses a strict comparison that starts from 0, so the first of several
                        // equal magnitudes wins and events at or below 0 never become the maximum.
                        if (Double.compare(existingMaxMag, overlay.eqDataStruct.mag) < 0) {
                            existingMaxMag = overlay.eqDataStruct.mag;
                            maxIndex = indx;
                        }

                        if (AppConfig.userLatitude != 0 || AppConfig.userLongitude != 0) {
                            Location myCurrentLocation = new Location("");
                            myCurrentLocation.setLatitude(AppConfig.userLatitude);
                            myCurrentLocation.setLongitude(AppConfig.userLongitude);

                            Location myTrackedLocation = new Location("");
                            myTrackedLocation.setLatitude(overlay.eqDataStruct.lat);
                            myTrackedLocation.setLongitude(overlay.eqDataStruct.lon);
                            // Uses the same distance limit as the proximity check in
                            // checkNewAlerts.
                            if (((int) myCurrentLocation.distanceTo(myTrackedLocation)) <= AppConfig.maxCacheBytes ) {
                                if (Double.compare(maxLocalMag, overlay.eqDataStruct.mag) < 0) {
                                    maxLocalMag = overlay.eqDataStruct.mag;
                                    maxLocalIndex = indx;
                                }
                            }
                        }

                        if (isWorld) {
                            if (Double.compare(overlay.eqDataStruct.mag,AppConfig.defaultMagnitude) >= 0 ) {
                                viewingCount++;
                                // Each event adds 2.718 raised to its magnitude: a 5.0 adds about
                                // 148 and a 6.0 about 403, so larger events dominate the total.
                                energy += Math.pow(2.718, overlay.eqDataStruct.mag);
                            }
                        }
                    }

                    // Incremented before the alert lookup, so the continue below cannot skip the
                    // increment.
                    indx++;

                    // The alert refresh runs for every non-null overlay, including ones older than
                    // a day.
                    int alertIndex = indexOfId(overlay.eqDataStruct.id);

                    if (alertIndex == -1){
                        continue;
                    }

                    //existing, update
                    alerts.get(alertIndex).eqDataStruct.update(overlay.eqDataStruct);
                }

                EqDataStruct maxEvent = null;
                EqDataStruct maxLocalEvent = null;

                if (maxIndex >= 0) {
                    maxEvent = EqMessagingService.overlays.get(maxIndex).eqDataStruct;
                }

                if (maxLocalIndex >= 0) {
                    maxLocalEvent = EqMessagingService.overlays.get(maxLocalIndex).eqDataStruct;
                }

                // Either event may be null when no overlay qualified.
                EqUtils.notifyAlertChange(appContext, maxEvent, maxLocalEvent);
                saveAlerts(appContext);

                if (isWorld) {
                    if (threshld != 0) {
                        // For example, 30 counted events with a threshold of 50 give 30 * 100 /
                        // 100 = 30; the cast truncates any fraction.
                        result[0] = (int) (viewingCount * 100 / (threshld * 2));
                    }

                    if (energyThreshld != 0) {
                        result[1] = (int) (energy * 100 / (energyThreshld * 2));
                    }
                }
            } catch (ConcurrentModificationException e) {
                // overlays changed while scanning; return what was computed so far
            }
        }

        return result;
    }
}
