/*
 * Receives Firebase push messages about earthquake events, keeps the shared in-memory event list,
 * and decides whether and how to alert the user. onMessageReceived loads preferences into
 * AppConfig and makes sure the list and semaphore exist. It then hands the "message" payload to
 * processIncomingEvent, which parses the JSON, drops events older than the oldest cached one and,
 * depending on screen state, raises a notification or broadcasts the raw message to the list
 * screen. showEventNotification merges the event into the "eqDataTemp" store, detects magnitude
 * revisions and picks alert thresholds from the notify radius, an active user zone or the global
 * settings. It then builds the channel, sound, lights and optional speech service. The static
 * state (list, last sort key, magnitude-change flags, semaphore) is shared with the rest of the
 * app, and every list change is followed by an adapter refresh posted to the main thread.
 */
package com.bravotro.android.earthquakestracker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.SpeechIntentService;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract, so only a concrete subclass can be instantiated; all helpers are static and
 * work on whatever list is passed, while the message callbacks and notification building need a
 * service instance.
 */
public abstract class EqMessagingService extends FirebaseMessagingService {
    /**
     * Main event list shared with the activity; created by initOverlayList as a synchronized list,
     * which locks on itself, so the synchronized block in sortOverlays uses the same lock as the
     * list's own methods.
     */
    public static List<MyOverlay> overlays;
    /**
     * Working copy read from the "eqDataTemp" store at each notification; it is cleared and
     * replaced, never merged.
     */
    public static List<MyOverlay> tempOverlays;
    public static final Calendar calendar = new GregorianCalendar();
    /**
     * Single-permit fair semaphore, created lazily by ensureSemaphore, that serializes message
     * handling against other users of the overlay list.
     */
    public static Semaphore semaphore;
    /**
     * Set whenever the cached list may be out of date (no list, empty list, dropped messages, null
     * payload, stale newest event); cleared only when a message arrives with a non-empty, fresh
     * list.
     */
    public static boolean resyncNeeded = true;
    /** EqDataLoadTask could not save the downloaded list yet (persisted by PrefsHelper.storeFlag). */
    public static boolean pendingSave = false;

    public static String messageTag = "MESSAGE_TAG";
    /**
     * The three magnitude flags are reset and set by showEventNotification for the current event
     * and then read by buildNotificationText, so they are valid only during one notification pass.
     */
    public static boolean magChanged = false;
    public static boolean magUpgraded = false;
    public static boolean magDowngraded = false;
    /**
     * Last sort key applied by sortOverlays; both start at -1 so the first call always sorts.
     */
    public static int sortIndex = -1;
    public static int sortType = -1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sorts the list only when the requested type or direction differs from the last recorded
     * pair, which is kept in the static fields and shared by all lists passed here. A repeat
     * request with the same pair skips sorting and only refreshes the adapter. Type 0 is time, 1
     * magnitude, 2 depth, 3 distance, 4 antipode index and 5 moon flag; any other type sorts
     * nothing but is still recorded. For types 0 to 3, direction 1 gives newest, largest, deepest
     * or farthest first, and direction 0 reverses that.
     */
    public static void sortOverlays(int type, int sortIndex, List<MyOverlay> overlays) {
        synchronized (overlays) {
            if (EqMessagingService.sortIndex != sortIndex || EqMessagingService.sortType != type) {
                if (type == 0) {
                    sortByTime(sortIndex, overlays);
                } else if (type == 1) {
                    sortByMagnitude(sortIndex, overlays);
                } else if (type == 2) {
                    sortByDepth(sortIndex, overlays);
                } else if (type == 3) {
                    sortByDistance(sortIndex, overlays);
                } else if (type == 4) {
                    sortByAntipodeIndex(overlays);
                } else if (type == 5) {
                    sortByMoonAboveHorizon(overlays);
                }
            }
            // Recorded even when no sort ran, so the next call with the same pair is skipped.
            EqMessagingService.sortIndex = sortIndex;
            EqMessagingService.sortType = type;
            // The adapter may only be touched on the main thread. A thread with no Looper skips
            // the refresh, the main thread refreshes directly, and any other looper thread posts
            // the refresh through runOnUiThread.
            if (EqMainActivity.instance != null && Looper.myLooper() != null && Looper.getMainLooper() != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                        EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                    }
                } else {
                    EqMainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                                EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    private static void sortByTime(int sortIndex, List<MyOverlay> overlays) {
        // Compares the second entry's time to the first, giving newest first. An entry with a null
        // time compares equal to everything, so it keeps no fixed place.
        Comparator<MyOverlay> comparator = new Comparator<MyOverlay>() {
            public int compare(MyOverlay entry1, MyOverlay entry2) {
                int result = 0;
                if (entry1.eqDataStruct.time != null && entry2.eqDataStruct.time != null) {
                    result = entry2.eqDataStruct.time.compareTo(entry1.eqDataStruct.time);
                }
                return result;
            }
        };
        // Direction 0 reverses the comparator, so the list becomes oldest first.
        if (sortIndex == 0) {
            Collections.sort(overlays, Collections.reverseOrder(comparator));
        } else {
            Collections.sort(overlays, comparator);
        }
    }

    private static void sortByMagnitude(int sortIndex, List<MyOverlay> overlays) {
        Comparator<MyOverlay> comparator = new Comparator<MyOverlay>() {
            public int compare(MyOverlay entry1, MyOverlay entry2) {
                // Descending by magnitude; direction 0 reverses it to ascending.
                return Double.compare(entry2.eqDataStruct.mag, entry1.eqDataStruct.mag);
            }
        };
        if (sortIndex == 0) {
            Collections.sort(overlays, Collections.reverseOrder(comparator));
        } else {
            Collections.sort(overlays, comparator);
        }
    }

    private static void sortByDepth(int sortIndex, List<MyOverlay> overlays) {
        Comparator<MyOverlay> comparator = new Comparator<MyOverlay>() {
            public int compare(MyOverlay entry1, MyOverlay entry2) {
                // Descending by depth, so the deepest event comes first unless direction 0
                // reverses it.
                return Double.compare(entry2.eqDataStruct.depth, entry1.eqDataStruct.depth);
            }
        };
        if (sortIndex == 0) {
            Collections.sort(overlays, Collections.reverseOrder(comparator));
        } else {
            Collections.sort(overlays, comparator);
        }
    }

    private static void sortByDistance(int sortIndex, List<MyOverlay> overlays) {
        Comparator<MyOverlay> comparator = new Comparator<MyOverlay>() {
            // Each comparison builds fresh Location objects and measures both events from the
            // stored user position; with Float.compare(distance2, distance1) the farthest event
            // comes first.
            public int compare(MyOverlay entry1, MyOverlay entry2) {
                Location myLoc = new Location("");
                myLoc.setLatitude(AppConfig.userLatitude);
                myLoc.setLongitude(AppConfig.userLongitude);
                Location entry1Loc = new Location("");
                entry1Loc.setLatitude(entry1.eqDataStruct.lat);
                entry1Loc.setLongitude(entry1.eqDataStruct.lon);
                float distance1 = myLoc.distanceTo(entry1Loc);
                Location entry2Loc = new Location("");
                entry2Loc.setLatitude(entry2.eqDataStruct.lat);
                entry2Loc.setLongitude(entry2.eqDataStruct.lon);
                float distance2 = myLoc.distanceTo(entry2Loc);
                return Float.compare(distance2, distance1);
            }
        };
        // A ConcurrentModificationException during the sort is swallowed, leaving the list in
        // whatever order the sort reached.
        try {
            if (sortIndex == 0) {
                Collections.sort(overlays, Collections.reverseOrder(comparator));
            } else {
                Collections.sort(overlays, comparator);
            }
        } catch (ConcurrentModificationException ignored) {
        }
    }

    private static void sortByAntipodeIndex(List<MyOverlay> overlays) {
        // Always descending by antipodePairIndex; this type ignores the direction argument.
        Collections.sort(overlays, new Comparator<MyOverlay>() {
            public int compare(MyOverlay entry1, MyOverlay entry2) {
                return Double.compare(entry2.eqDataStruct.antipodePairIndex, entry1.eqDataStruct.antipodePairIndex);
            }
        });
    }

    private static void sortByMoonAboveHorizon(List<MyOverlay> overlays) {
        // Always descending by isMoon; this type also ignores the direction argument.
        Collections.sort(overlays, new Comparator<MyOverlay>() {
            public int compare(MyOverlay entry1, MyOverlay entry2) {
                return Double.compare(entry2.eqDataStruct.isMoon, entry1.eqDataStruct.isMoon);
            }
        });
    }

    /**
     * Sends the raw JSON string as the "message" extra of the DISPLAY_MESSAGE broadcast; a null
     * context sends nothing.
     */
    private static void broadcastToActivity(final Context ctx, String message) {
        if (ctx == null) {
            return;
        }
        Intent intent = new Intent("com.bravotro.android.earthquakestracker.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        ctx.sendBroadcast(intent);
    }

    /**
     * Builds an EqDataStruct from a payload shaped {"action": ..., "data": ...}. For "delete",
     * "data" is the numeric event id. For other actions, "data" is an object with id, type and a
     * "properties" object. Missing numeric fields come back from optDouble as NaN. A null message
     * returns a struct with default fields and flags a full resync, a JSONException is printed and
     * the partly filled struct is returned, so the result is never null.
     */
    public static EqDataStruct parseEventData(Context ctx, String message) {
        EqDataStruct feature = new EqDataStruct();
        try {
            if (message != null) {
                JSONObject o = new JSONObject(message);
                feature.action = o.optString("action");
                // optString returns an empty string rather than null for a missing key, so a
                // payload without "action" falls into the object branch.
                if (feature.action.equals("delete")) {
                    feature.id = o.optLong("data");
                } else {
                    JSONObject data = o.optJSONObject("data");
                    if (data != null) {
                        feature.id = data.optLong("id");
                        feature.type = data.optString("type");
                        JSONObject properties = data.optJSONObject("properties");
                        if (properties != null) {
                            feature.auth = properties.optString("auth");
                            // Depth is rounded to whole units and magnitude, below, to one decimal
                            // place, both through EqUtils.round.
                            feature.depth = EqUtils.round(properties.optDouble("depth"), 0);
                            // The region name is normalized before translation only when the event
                            // carries an authority value.
                            if (!feature.auth.equals(""))
                                feature.flynn_region = EqUtils.translateRegion(EqUtils.normalizeRegion(properties.optString("flynn_region")), ctx);
                            else
                                feature.flynn_region = EqUtils.translateRegion(properties.optString("flynn_region"), ctx);

                            feature.lat = properties.optDouble("lat");
                            feature.lon = properties.optDouble("lon");
                            feature.mag = EqUtils.round(properties.optDouble("mag"), 1);
                            // A newly parsed event starts with magOld equal to mag; the earlier
                            // magnitude is filled in later by updateExistingEvent.
                            if (feature.magOld == 0)
                                feature.magOld = feature.mag;
                            // isNull is true for both a missing key and JSON null, so magIni keeps
                            // its default unless a real value is sent.
                            if (!properties.isNull("magIni")) {
                                feature.magIni = EqUtils.round(properties.optDouble("magIni"), 1);
                            }

                            feature.time = DateFormatter.parseDate(properties.optString("time"), null);
                            feature.magtype = properties.optString("magtype");
                        }
                    }
                }
            } else {
                // A message without payload cannot be merged, so the cached list is marked for a
                // full reload, both in memory and in the stored refresh preference.
                resyncNeeded = true;
                if (ctx != null) {
                    RefreshPreferences.setNeedsRefresh(ctx, true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feature;
    }

    /**
     * Reports whether the newest cached event is more than an hour old, and persists the refresh
     * flag when it is. For example, a newest event 90 minutes old gives 5,400,000 ms, which
     * exceeds 3,600,000, so the result is true. It returns false with no context, when the
     * map-ready preference is set, or when the list is empty, and it reads the time of the first
     * entry after sorting. overlays must already exist.
     */
    public static boolean shouldFullResync(Context ctx) {
        if (ctx == null) {
            return false;
        }
        if (AppConfig.isMapReady) {
            return false;
        }
        boolean needsRefresh = false;
        if (overlays.size() > 0) {
            long ms = 0;
            // Only time order with direction 1 puts the newest event at index 0; any other order
            // is switched to that order for the read and restored afterwards.
            if (AppConfig.sortType == 0 && AppConfig.sortDirection == 1) {
                ms = System.currentTimeMillis() - overlays.get(0).eqDataStruct.time.getTime();
            } else {
                sortOverlays(0, 1, overlays);
                ms = System.currentTimeMillis() - overlays.get(0).eqDataStruct.time.getTime();
                sortOverlays(AppConfig.sortType, AppConfig.sortDirection, overlays);
            }
            if (ms > 3600000) {
                needsRefresh = true;
            }
            if (needsRefresh) {
                RefreshPreferences.setNeedsRefresh(ctx, needsRefresh);
            }
        }
        return needsRefresh;
    }

    // updates the overlay with the same id and returns its index, or -1 when none matches
    public static int updateExistingEvent(
            EqDataStruct feature,
            Context ctx,
            GoogleMap googleMap,
            List<MyOverlay> overlays,
            boolean sortOverlays, boolean updateTime) {
        int res = -1;
        if (sortOverlays) {
            sortOverlays(AppConfig.sortType, AppConfig.sortDirection, overlays);
        }
        int position = 0;
        for (MyOverlay o : overlays) {
            if (o.eqDataStruct.id != feature.id) {
                position++;
            } else {
                if (updateTime) {
                    o.eqDataStruct.type = feature.type;
                    o.eqDataStruct.auth = feature.auth;
                    o.eqDataStruct.depth = feature.depth;
                    o.eqDataStruct.flynn_region = EqUtils.translateRegion(feature.flynn_region, ctx);
                    o.eqDataStruct.lat = feature.lat;
                    o.eqDataStruct.lon = feature.lon;
                    // The list entry at position is the same overlay as o, so this reads its
                    // magnitude before the next line replaces it.
                    o.eqDataStruct.magOld = overlays.get(position).eqDataStruct.mag;
                    o.eqDataStruct.mag = feature.mag;
                    o.eqDataStruct.magIni = feature.magIni;
                    o.eqDataStruct.time = feature.time;
                    o.eqDataStruct.magtype = feature.magtype;
                    o.eqDataStruct.action = feature.action;
                }
                o.updateMyOverlay(ctx, googleMap, true);
                res = position;
                break;
            }
        }
        if (EqMainActivity.instance != null && Looper.myLooper() != null && Looper.getMainLooper() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                    EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                }
            } else {
                EqMainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                            EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        return res;
    }

    /**
     * Returns the position of the first entry with the given id in the list's order after the
     * optional sort, or -1 when no entry matches.
     */
    public static int indexOfId(List<MyOverlay> overlays, long id, boolean sort) {
        if (sort) {
            sortOverlays(AppConfig.sortType, AppConfig.sortDirection, overlays);
        }
        int index = 0;
        for (MyOverlay o : overlays) {
            if (o.eqDataStruct.id != id) {
                index++;
                continue;
            }
            return index;
        }
        return -1;
    }

    /**
     * Returns -1 when the list is missing or empty or the index is out of range; the optional sort
     * runs only after the bounds check and does not change the list size.
     */
    public static long getEventIdAt(int index, boolean sort) {
        long id;
        if (overlays != null && overlays.size() > 0 && index >= 0 && index < overlays.size()) {
            if (sort) {
                sortOverlays(AppConfig.sortType, AppConfig.sortDirection, overlays);
            }
            id = overlays.get(index).eqDataStruct.id;
        } else {
            id = -1L;
        }
        return id;
    }

    /**
     * A stored position of exactly (0, 0) counts as no known location and returns false. Otherwise
     * the distance in meters is compared with AppConfig.maxCacheBytes, which loadSettings fills
     * with the notify radius in meters. With the default "350", an event 300 km away is within the
     * radius and one 400 km away is not.
     */
    public static boolean isWithinRadius(EqDataStruct feature) {
        boolean result = false;
        if (AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0) {
            return result;
        }
        Location location1 = new Location("");
        location1.setLatitude(AppConfig.userLatitude);
        location1.setLongitude(AppConfig.userLongitude);
        Location location2 = new Location("");
        location2.setLatitude(feature.lat);
        location2.setLongitude(feature.lon);
        // The cast truncates the fractional meters before comparison.
        int intDistance = (int) location1.distanceTo(location2); //in meters
        if (intDistance <= AppConfig.maxCacheBytes) {
            result = true;
        }
        return result;
    }

    /**
     * Returns the first active zone, in stored order, whose circle contains the event, or null
     * when there are no zones or none matches. The zone list is loaded on first use. A zone radius
     * is stored in kilometers, or in miles under the imperial setting: 10 miles becomes 10 /
     * 0.621371, about 16.09 km, which gives about 16,093 m.
     */
    public static ZoneStructv2 findActiveZone(Context ctx, EqDataStruct feature) {
        if (ListZoneActivity.myZonesArray == null) {
            ListZoneActivity.myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(ctx);
        }
        if (ListZoneActivity.myZonesArray == null) return null;
        if (ListZoneActivity.myZonesArray.size() > 0) {
            Location zoneLoc = new Location("");
            Location quakeLoc = new Location("");
            quakeLoc.setLatitude(feature.lat);
            quakeLoc.setLongitude(feature.lon);
            for (ZoneStructv2 feat : ListZoneActivity.myZonesArray) {
                if (feat.isActive) {
                    zoneLoc.setLatitude(feat.zoneCenterLat);
                    zoneLoc.setLongitude(feat.zoneCenterLon);
                    float dist = zoneLoc.distanceTo(quakeLoc);
                    double radius = feat.zoneRadius;
                    //convert to meters
                    if (AppConfig.unitSystem.equals("imperial")) {
                        radius = radius / 0.621371;
                    }
                    // Both units end up in meters here, because Location.distanceTo returns
                    // meters.
                    radius = radius * 1000;
                    if (dist <= radius) {
                        return feat;
                    }
                }
            }
        }
        return null;
    }

    // true when the event is older than the configured number of days
    public static boolean isTooOld(EqDataStruct feature) {
        // An event without a time is treated as too old.
        boolean result = true;
        Date dateET = feature.time;
        if (dateET == null) {
            return result;
        }
        // AppConfig.unitIndex is a number of days; with the default 1 the limit is 86,400,000 ms.
        long maxAge = AppConfig.unitIndex * 24L * 60L * 60L * 1000L;
        long eventAge = System.currentTimeMillis() - dateET.getTime();// in millis
        boolean isOld = false;
        if (eventAge > maxAge) {
            isOld = true;
        }
        return isOld;
    }

    // true when the event is more than an hour old and outside the notification radius
    public static boolean isStaleAndDistant(EqDataStruct feature) {
        // Returns true for an event without a time, and for one older than an hour that is either
        // beyond the notify radius or has no known user location. Anything younger than an hour
        // returns false regardless of distance.
        boolean result = true;
        Date dateET = feature.time;
        if (dateET == null) {
            return result;
        }
        long eventAge = System.currentTimeMillis() - dateET.getTime();// in millis
        // 3,600,000 ms is one hour.
        if (eventAge > 3600000) {
            if (AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0) {
                return result;
            }
            Location myLocation = new Location("");
            myLocation.setLatitude(AppConfig.userLatitude);
            myLocation.setLongitude(AppConfig.userLongitude);
            Location eventLocation = new Location("");
            eventLocation.setLatitude(feature.lat);
            eventLocation.setLongitude(feature.lon);
            int distance = (int) myLocation.distanceTo(eventLocation); //in meters
            if (distance > AppConfig.maxCacheBytes) {
                //event is very far
                return true;
            }
        }
        return false;
    }

    /**
     * Firebase calls this when pending messages were dropped, so the cached list can no longer be
     * trusted and a full reload is flagged.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.i("MyFirebaseMsgService", "onDeleteMessage: request full resync");
        RefreshPreferences.setNeedsRefresh(getApplicationContext(), true);
        resyncNeeded = true;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context ctx = getApplicationContext();
        Log.i("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        Log.i("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.getData());
        Map<String, String> data = remoteMessage.getData();
        // The Firebase priority value is passed on so the speech service can be limited to
        // high-priority messages.
        int sendPriority = remoteMessage.getPriority();

        String message = null;
        AppConfig.isPurchased = true;
        // The semaphore, the preferences and the package name must be ready before loadSettings,
        // which reads EqMainActivity.prefs and builds sound URIs from AppConfig.appPackage.
        ensureSemaphore();
        EqMainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        AppConfig.appPackage = getPackageName();

        loadSettings();
        if (ListZoneActivity.myZonesArray == null) {
            ListZoneActivity.myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(ctx);
        }

        // On the first message after process start, the list is created empty under the semaphore
        // and a full resync is flagged. The stored "eqData" list is loaded only while the main
        // screen and its list fragment exist, and that load replaces the empty list.
        if (overlays == null) {
            acquireSemaphore();
            resyncNeeded = true;
            RefreshPreferences.setNeedsRefresh(ctx, true);
            initOverlayList();
            if (EqMainActivity.instance != null && EqMainActivity.instance.listFragment != null) {
                overlays = EqUtils.loadOverlays(ctx, "eqData");
            }
            if (EqMainActivity.instance != null && Looper.myLooper() != null && Looper.getMainLooper() != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                        EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                    }
                } else {
                    EqMainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                                EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }

            releaseSemaphore();
        } else { //check if overlays are up to date
            // An existing list is trusted only when it is non-empty and no refresh is pending in
            // preferences.
            if (overlays.size() == 0 || RefreshPreferences.needsRefresh(ctx)) {
                resyncNeeded = true;
                if (resyncNeeded) {
                    RefreshPreferences.setNeedsRefresh(ctx, true);
                }
            } else {
                resyncNeeded = false;
            }
        }

        // The event JSON travels in the "message" data key; when it is absent, parseEventData
        // receives null and flags a resync.
        message = data.get("message");
        processIncomingEvent(message, sendPriority);
    }

    public static void initOverlayList() {
        if (overlays == null) {
            // Synchronized so that individual list calls from the service and the activity do not
            // interleave; iteration still needs the caller to hold the list's lock.
            overlays = Collections.synchronizedList(new ArrayList<>());
        }
        if (EqMainActivity.instance != null && Looper.myLooper() != null && Looper.getMainLooper() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                    EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                }
            } else {
                EqMainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (EqMainActivity.instance.listFragment != null && EqMainActivity.instance.listFragment.adapter != null) {
                            EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    public static int getAvailablePermits() {
        ensureSemaphore();
        return semaphore.availablePermits();
    }

    /**
     * Fair single-permit semaphore. The null check is not atomic, so the first creation relies on
     * callers not racing here.
     */
    public static void ensureSemaphore() {
        if (semaphore == null) {
            semaphore = new Semaphore(1, true);
        }
    }

    /**
     * Waits up to 3 seconds for the permit. On timeout it releases a permit it does not hold and
     * then blocks on acquire, so a permit left held elsewhere cannot stall message handling
     * indefinitely. An interrupt while waiting also releases a permit.
     */
    public static void acquireSemaphore() {
        ensureSemaphore();
        try {
            int beforeAcquire = semaphore.availablePermits();
            boolean acquired = semaphore.tryAcquire(3, TimeUnit.SECONDS);
            if (!acquired) {
                Log.d("semaphore", "TryAquire: B:" + beforeAcquire + " A:" + semaphore.availablePermits());
                semaphore.release();
                Log.d("semaphore", "Release: B:" + beforeAcquire + " A:" + semaphore.availablePermits());
                semaphore.acquire();
                Log.d("semaphore", "Aquire: B:" + beforeAcquire + " A:" + semaphore.availablePermits());
            } else {
                Log.d("semaphore", "Acq: B:" + beforeAcquire + " A:" + semaphore.availablePermits());
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            semaphore.release();
        }
    }

    /**
     * Keeps the semaphore at no more than one permit. With 0 available it releases one, with more
     * than 1 it drains and restores exactly one, and with exactly 1 it only logs, so a second
     * release in a row has no effect.
     */
    public static void releaseSemaphore() {
        ensureSemaphore();
        if (semaphore.availablePermits() == 0) {
            int beforeRelease = semaphore.availablePermits();
            semaphore.release();
            Log.d("semaphore", "Release: B:" + beforeRelease + " A:" + semaphore.availablePermits());
        } else if (semaphore.availablePermits() > 1) {
            Log.d("semaphore", "Drain: " + semaphore.availablePermits());
            semaphore.drainPermits();
            semaphore.release();
        } else {
            Log.d("semaphore", "Call twice release: " + semaphore.availablePermits());
        }
    }

    // time of the oldest event in the list, or null when the list is empty
    private Date getLastEventTime() {
        try {
            if (overlays.size() > 0) {
                Date time;
                // Order 1 lists newest first and order 0 lists oldest first, so the last or the
                // first entry is the oldest. Other sort types are switched to order 1 for the read
                // and then restored.
                if (AppConfig.sortType == 0 && AppConfig.sortDirection == 1) {
                    time = overlays.get(overlays.size() - 1).eqDataStruct.time;
                } else if (AppConfig.sortType == 0 && AppConfig.sortDirection == 0) {
                    time = overlays.get(0).eqDataStruct.time;
                } else {
                    sortOverlays(0, 1, overlays);
                    time = overlays.get(overlays.size() - 1).eqDataStruct.time;
                    sortOverlays(AppConfig.sortType, AppConfig.sortDirection, overlays);
                }
                return time;
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
        return null;
    }

    /**
     * Runs the whole decision under the semaphore; every return path releases it.
     */
    private void processIncomingEvent(String message, int msgPriority) {
        Context context = getApplicationContext();

        acquireSemaphore();

        if (EqMessagingService.shouldFullResync(context)) {
            resyncNeeded = true;
        }

        EqDataStruct feature = parseEventData(context, message);

        // Events older than the oldest cached one are dropped. If the oldest cached event is at
        // 10:00 and the new one is at 09:30, the difference is negative and nothing is shown. An
        // event without a time is dropped only when the list has events.
        Date lastEventTime = getLastEventTime();
        if (lastEventTime != null) {
            if (feature.time == null) {
                releaseSemaphore();
                return;
            }
            if (feature.time.getTime() - lastEventTime.getTime() < 0) {
                releaseSemaphore();
                return;
            }
        }

        // The branch order sets precedence. No main screen notifies and caches. A running refresh or
        // download only flags a resync. Legend or markers shown notifies and caches. Otherwise the
        // event is shown uncached, and only when the map is ready, then broadcast to the list
        // view.
        if (EqMainActivity.mainScreenDestroyed) {
            resyncNeeded = true;
            RefreshPreferences.setNeedsRefresh(context, true);
            showEventNotification(message, true, msgPriority);
        } else if (AppConfig.isLoading || AppConfig.isRated) {
            resyncNeeded = true;
            RefreshPreferences.setNeedsRefresh(context, true);
        } else if (AppConfig.isShowLegend || AppConfig.isShowMarkers) {
            resyncNeeded = true;
            RefreshPreferences.setNeedsRefresh(context, true);
            showEventNotification(message, true, msgPriority);
        } else {
            if (AppConfig.isMapReady) {
                showEventNotification(message, false, msgPriority);
            }
            broadcastToActivity(context, message); //refresh List view
        }
        releaseSemaphore();
    }

    @SuppressLint("WrongConstant")
    private void showEventNotification(String message, boolean cacheNotification, int msgPriority) {
        Context context = getApplicationContext();

        logStep("Begin Notification");
        EqDataStruct feature = parseEventData(context, message);
        if (feature == null) return;
        if (feature.action == null) return;

        int index;
        boolean hasAntipode;

        if (!feature.action.equals("delete")) {
            // Events rejected by EqUtils.isEventAccepted end the method with no notification,
            // sound or speech.
            if (!EqUtils.isEventAccepted(context, feature)) {
                return;
            }
            if (!AppConfig.isSnapToGrid) {
                getEventIdAt(AppConfig.selectedIndex, true);
            }
            if (tempOverlays != null) {
                tempOverlays.clear();
            }
            // The store is reread on every call, so the working copy reflects what earlier
            // messages saved.
            tempOverlays = EqUtils.loadOverlays(getApplicationContext(), "eqDataTemp");

            if (feature.action.equals("create")) {
                if (AppConfig.isMapReady) {
                    index = -1;
                    hasAntipode = false;
                } else {
                    // When caching, the list is sorted by the current sort settings and the
                    // event's fields are overwritten; without caching, the existing entry is only
                    // redrawn.
                    index = updateExistingEvent(
                            feature,
                            null,
                            null,
                            tempOverlays,
                            cacheNotification, cacheNotification);

                    if (index == -1) { //doesn't exist in overlays list
                        if (cacheNotification) {
                            // Element 1 of the returned array is used as the antipode flag passed
                            // on to the speech service.
                            boolean[] result = EqUtils.addOverlay(context, tempOverlays, "eqDataTemp", feature, "OLDER_THAN_ONE_HOUR");
                            hasAntipode = result[1];
                        } else {
                            hasAntipode = false;
                        }
                    } else if (!cacheNotification) {
                        hasAntipode = false;
                    } else {
                        // After saving, the index is looked up again without sorting or changing
                        // fields, because the returned position is what the magnitude lookup below
                        // uses.
                        boolean[] result = EqUtils.saveOverlays(context, "eqDataTemp", tempOverlays, null, "OLDER_THAN_ONE_HOUR");
                        hasAntipode = result[1];
                        index = updateExistingEvent(
                                feature,
                                null,
                                null,
                                tempOverlays,
                                false, false);
                    }
                }
            } else if (feature.action.equals("update")) {
                if (AppConfig.isMapReady) {
                    index = 1;
                    hasAntipode = false;
                } else {
                    // Updates never re-sort the working list here; the fields are overwritten only
                    // when caching.
                    index = updateExistingEvent(
                            feature,
                            null,
                            null,
                            tempOverlays,
                            false, cacheNotification);

                    if (index == -1) { //doesn't exist in overlays list
                        if (cacheNotification) {
                            boolean[] result = EqUtils.addOverlay(context, tempOverlays, "eqDataTemp", feature, "OLDER_THAN_ONE_HOUR");
                            hasAntipode = result[1];
                        } else {
                            hasAntipode = false;
                        }
                    } else if (cacheNotification) {
                        boolean[] result = EqUtils.saveOverlays(context, "eqDataTemp", tempOverlays, null, "OLDER_THAN_ONE_HOUR");
                        hasAntipode = result[1];
                        index = updateExistingEvent(
                                feature,
                                null,
                                null,
                                tempOverlays,
                                false, false);
                    } else {
                        hasAntipode = false;
                    }
                }
            } else {
                index = -1;
                hasAntipode = false;
            }
        } else {
            index = -1;
            hasAntipode = false;
        }

        logStep("After Save");

        EqDataStruct magFeature;
        boolean isUpdate;
        boolean canAnnounce;

        magUpgraded = false;
        magDowngraded = false;
        magChanged = false;
        // A positive index takes the stored entry, whose magOld holds the magnitude before this
        // message, as the reference. Otherwise a copy of the parsed feature is used, whose magOld
        // equals its own mag, so no change is reported.
        if (index >= 0) {
            if (tempOverlays.size() > 0 && index >= 0 && index < tempOverlays.size()) {
                magFeature = tempOverlays.get(index).eqDataStruct;
            } else {
                magFeature = new EqDataStruct(feature);
            }
            if (magFeature == null) {
                magFeature = new EqDataStruct();
            }

            double magOld = magFeature.magOld;
            // A stored magOld of 0 means no earlier magnitude and never counts as a change. For
            // example, magOld 4.5 with a new magnitude of 4.8 sets magChanged and magUpgraded.
            if (Double.compare(magOld, 0) != 0 && Double.compare(magFeature.magOld, feature.mag) != 0) {
                if (Double.compare(magFeature.magOld, feature.mag) > 0) {
                    magChanged = true;
                    magDowngraded = true;
                } else if (Double.compare(magFeature.magOld, feature.mag) < 0) {
                    magChanged = true;
                    magUpgraded = true;
                }
            }
            if (!AppConfig.isMapReady && AppConfig.isSnapToGrid) {
                AppConfig.selectedIndex = index;
            }

            // Updates are announced when the offline preference is set and the event is recent or
            // close.
            canAnnounce = AppConfig.isOffline && !isStaleAndDistant(feature);
            // a magnitude revision is announced when the change is large enough and the event is strong enough
            if (magChanged && AppConfig.isRotateEnabled && !isStaleAndDistant(feature)
                    && (Double.compare(Math.abs(feature.magIni - feature.mag), AppConfig.smoothingFactor) > 0
                    || Double.compare(Math.abs(magOld - feature.mag), AppConfig.smoothingFactor) > 0)) {
                if (feature.mag >= AppConfig.zoomFactor || magOld >= AppConfig.zoomFactor || feature.magIni >= AppConfig.zoomFactor) {
                    canAnnounce = true;
                }
            }
            isUpdate = true;
        } else {
            magFeature = null;
            isUpdate = false;
            // New events are announced when the sound preference is set and the event is recent or
            // close.
            canAnnounce = AppConfig.isSoundEnabled && !isStaleAndDistant(feature);
        }

        boolean aboveMessageAlert = false;
        boolean aboveSoundAlert = false;
        boolean aboveVoice = false;
        if (canAnnounce) {
            boolean withinRadius = isWithinRadius(feature);
            ZoneStructv2 userZone = findActiveZone(context, feature);
            boolean isConfinedZone = userZone != null;
            double messageLevel;
            double soundLevel;
            double voiceLevel;
            // Threshold sets take precedence in order: the notify radius, then an active zone,
            // then the global levels. With the defaults, an M3.5 event outside the radius and
            // every zone passes the message (3.0) and sound (3.0) levels but not voice (4.0). A
            // NaN magnitude passes none.
            if (withinRadius) {
                messageLevel = AppConfig.minRadius;
                soundLevel = AppConfig.boundsPadding;
                voiceLevel = AppConfig.scaleFactor;
            } else if (isConfinedZone) {
                messageLevel = userZone.minMagMessage;
                soundLevel = userZone.minMagSound;
                voiceLevel = userZone.minMagVoice;
            } else {
                messageLevel = AppConfig.maxRadius;
                soundLevel = AppConfig.alertThreshold;
                voiceLevel = AppConfig.maxMagnitude;
            }
            aboveMessageAlert = Double.compare(feature.mag, messageLevel) >= 0;
            aboveSoundAlert = Double.compare(feature.mag, soundLevel) >= 0;
            aboveVoice = Double.compare(feature.mag, voiceLevel) >= 0;

            // The announcement survives only if at least one of the three levels is reached.
            canAnnounce = aboveMessageAlert || aboveSoundAlert || aboveVoice;
        }

        if (canAnnounce) {
            // The id decides which earlier notification this one replaces: 30 for magnitude 6.5
            // and above, 20 for revisions, 10 otherwise. In list view every alert uses 10.
            int notificationId = 10;
            if (!AppConfig.isListView) {
                if (Double.compare(feature.mag, 6.5) >= 0) {
                    notificationId = 30;
                } else if (magChanged) {
                    notificationId = 20;
                }
            }
            logStep("Announce: true");

            NotificationCompat.Builder mBuilder;
            double magnitude = feature.mag;
            int magnitudeClass = 0;
            // Up to 4.9 gives class 1, up to 6.9 class 2, and above 6.9 class 3. A NaN magnitude
            // fails every test and keeps class 0, which the icon switch handles in its default
            // case.
            if (magnitude <= 3.9) {
                magnitudeClass = 1;
            } else if (magnitude > 3.9 && magnitude <= 4.9) {
                magnitudeClass = 1;
            } else if (magnitude > 4.9 && magnitude <= 5.9) {
                magnitudeClass = 2;
            } else if (magnitude > 5.9 && magnitude <= 6.9) {
                magnitudeClass = 2;
            } else if (magnitude > 6.9 && magnitude <= 7.9) {
                magnitudeClass = 3;
            } else if (magnitude > 7.9) {
                magnitudeClass = 3;
            }

            // Must run after the magnitude flags are set above, since the text depends on them.
            ArrayList<String> notificationText = buildNotificationText(message, magFeature);

            NotificationManager notificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Prepare intent which is triggered if the
            // notification is selected
            Intent intent;
            intent = new Intent();
            String appPackage = getPackageName();
            String _activity = getResources().getString(R.string.activitySuffix);
            // The target activity is found from the package name plus the activitySuffix string
            // resource, not from a class reference.
            intent.setComponent(new ComponentName(appPackage, appPackage + _activity));
            intent.putExtra("message", message);
            intent.putExtra("isvoice", AppConfig.isPaused);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pIntent = null;
            // FLAG_IMMUTABLE is available from API 23. The notification id doubles as the request
            // code, so each id keeps its own PendingIntent, and FLAG_UPDATE_CURRENT replaces its
            // extras with this message.
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            boolean isQuiet = EqUtils.isQuietTime(context);
            // Sound is played only for cached notifications, and never during quiet time or when
            // the voice-muted preference is set.
            boolean sound_on_arrival = cacheNotification;
            if (isQuiet) {
                sound_on_arrival = false;
            }
            if (AppConfig.isVoiceMuted) {
                sound_on_arrival = false;
            }
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Sound precedence: upgrade, downgrade, any other update, then magnitude class 2,
            // class 3, and the class-1 sound for everything else. An event below the sound level
            // gets no sound.
            if (sound_on_arrival) {
                if (aboveSoundAlert) {
                    if (magChanged) {
                        if (magUpgraded) {
                            alarmSound = Uri.parse(AppConfig.markerUriSix);
                        } else if (magDowngraded) {
                            alarmSound = Uri.parse(AppConfig.markerUriSeven);
                        }
                    } else if (isUpdate) {
                        alarmSound = Uri.parse(AppConfig.markerUriEight);
                    } else if (magnitudeClass == 2) {
                        alarmSound = Uri.parse(AppConfig.markerUriTwo);
                    } else if (magnitudeClass == 3) {
                        alarmSound = Uri.parse(AppConfig.markerUriThree);
                    } else {
                        alarmSound = Uri.parse(AppConfig.markerUriOne);
                    }
                } else {
                    alarmSound = null;
                }
            } else {
                // Without arrival sound the voice announcement is suppressed as well.
                aboveVoice = false;
                alarmSound = null;
            }
            if (isQuiet) {
                alarmSound = null;
                aboveVoice = false;
            }

            String CHANNEL_ID = "mute";
            // The channel id encodes the sound, so each kind of alert has its own channel; only
            // silent alerts use "mute".
            if (alarmSound != null) {
                if (magUpgraded)
                    CHANNEL_ID = "upgrade_magnitude";
                else if (magDowngraded)
                    CHANNEL_ID = "downgrade_magnitude";
                else if (feature.mag < 5)
                    CHANNEL_ID = "0_49earthquakes";
                else if (feature.mag < 7)
                    CHANNEL_ID = "5_69earthquakes";
                else
                    CHANNEL_ID = "up7earthquakes";
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8 and later, sound, importance and vibration belong to the channel
                // and are fixed when it is first created, so an existing channel keeps the
                // settings it was created with whatever alarmSound holds now.
                NotificationChannel androidChannel = notificationManager.getNotificationChannel(CHANNEL_ID);

                // Vibration grows exponentially with magnitude: M3.0 gives about 736 ms and M5.0
                // about 2,123 ms (150 × e^(0.53 × mag)).
                double vibrateLength = 100 * 1.5 * Math.exp(0.53 * feature.mag);
                long[] pattern = new long[]{100, 100, (long) vibrateLength};

                CharSequence CHANNEL_NAME = "Small to moderate earthquakes < 4.9M";
                boolean enableVibration = false;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Only the mute channel is created with low importance; every other channel is
                // high importance.
                if (CHANNEL_ID == "mute") {
                    CHANNEL_NAME = "Quiet hours. No sound.";
                    importance = NotificationManager.IMPORTANCE_LOW;
                } else if (CHANNEL_ID == "upgrade_magnitude") {
                    CHANNEL_NAME = "Upgrade earthquake magnitude";
                } else if (CHANNEL_ID == "downgrade_magnitude") {
                    CHANNEL_NAME = "Downgrade earthquake magnitude";
                } else if (CHANNEL_ID == "0_49earthquakes") {
                } else if (CHANNEL_ID == "5_69earthquakes") {
                    CHANNEL_NAME = "Strong earthquakes 5-6.9M";
                    enableVibration = true;
                } else {
                    CHANNEL_NAME = "Very Strong earthquakes 7.0+M";
                    enableVibration = true;
                }

                // ARGB light color: green below 5.0, yellow below 6.0, red otherwise.
                int color = 0xFFFFFF00;
                if (Double.compare(feature.mag, 5.0) < 0) {
                    color = 0xFF00FF00;
                } else if (Double.compare(feature.mag, 6.0) < 0) {
                    color = 0xFFFFFF00;
                } else {
                    color = 0xFFFF0000;
                }

                // With voice muted, the vibration is played directly through the Vibrator when the
                // cache preference is on, independent of the channel.
                if (AppConfig.isVoiceMuted) {
                    if (AppConfig.isCacheEnabled) {
                        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(VibrationEffect.createWaveform(pattern, -1 /*no repeat*/));
                    }
                    sound_on_arrival = false;
                }

                // Create the notification channel once
                if (androidChannel == null) {
                    androidChannel = new NotificationChannel(CHANNEL_ID,
                            CHANNEL_NAME, importance);
                    androidChannel.setDescription("Earthquake Alerts");
                    androidChannel.enableVibration(enableVibration);
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();

                    if (AppConfig.isVoiceMuted) {
                        sound_on_arrival = false;
                    }
                    if (alarmSound != null) {
                        androidChannel.setSound(alarmSound, audioAttributes);
                    } else {
                        androidChannel.setSound(alarmSound, audioAttributes);
                    }

                    NotificationManagerCompat.from(context).createNotificationChannel(androidChannel);
                }

                // On API 26 and later the builder is tied to the channel chosen above.
                mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

                if (AppConfig.isVoiceMuted) {
                    if (AppConfig.isVisible) {
                        mBuilder.setLights(color, (int) vibrateLength, (int) vibrateLength); //this only works if vibration is off
                    }
                    sound_on_arrival = false;
                } else if (aboveMessageAlert && AppConfig.isVisible) {
                    mBuilder.setLights(color, (int) vibrateLength, (int) vibrateLength); //this only works if vibration is off
                }
            } else {
                mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
            }

            // Title, body, tap action and icons are set only for alerts above the message level;
            // below it the builder is built but never posted.
            if (aboveMessageAlert) {
                mBuilder.setContentTitle(notificationText.get(0));
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText.get(1)));
                mBuilder.setContentText(notificationText.get(1));
                mBuilder.setAutoCancel(true);
                mBuilder.setOngoing(false);
                mBuilder.setContentIntent(pIntent);

                if (magUpgraded) {
                    mBuilder.setSmallIcon(R.drawable.notificationicon_upgrade);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lhsnotificationicon_upgrade));
                } else if (magDowngraded) {
                    mBuilder.setSmallIcon(R.drawable.notificationicon_downgrade);
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lhsnotificationicon_downgrade));
                } else {
                    switch (magnitudeClass) {
                        case 1:
                            mBuilder.setSmallIcon(R.drawable.notificationmoderate);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lhsnotificationicon));
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setColor(0xFF00FF00);
                            }
                            break;
                        case 2:
                            mBuilder.setSmallIcon(R.drawable.notificationstrong);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lhsnotificationstrong));
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setColor(0xFFFFFF00);
                            }
                            break;
                        case 3:
                            mBuilder.setSmallIcon(R.drawable.notificationvstrong);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lhsnotificationvstrong));
                            if (aboveMessageAlert) {
                                // Priority 2 is NotificationCompat.PRIORITY_MAX, applied to
                                // class-3 events.
                                mBuilder.setPriority(2);
                            }
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setColor(0xFFFF0000);
                            }
                            break;
                        default:
                            mBuilder.setSmallIcon(R.drawable.notificationmoderate);
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mBuilder.setColor(0xFF00FF00);
                            }
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.lhsnotificationicon));
                            break;
                    }
                }
            }

            // Recomputed here for the pre-Oreo path, where vibration and lights are set on the
            // notification itself rather than on a channel.
            double vibrateLength = 100 * 1.5 * Math.exp(0.53 * feature.mag);
            long[] mVibratePattern = new long[]{100, 100, (long) vibrateLength};
            int lightColor = 0xFFFFFF00;
            if (Double.compare(feature.mag, 5.0) < 0) {
                lightColor = 0xFF00FF00;
            } else if (Double.compare(feature.mag, 6.0) < 0) {
                lightColor = 0xFFFFFF00;
            } else {
                lightColor = 0xFFFF0000;
            }

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (AppConfig.isVoiceMuted) {
                    if (AppConfig.isCacheEnabled) {
                        mBuilder.setVibrate(mVibratePattern);
                    }
                    if (AppConfig.isVisible) {
                        mBuilder.setLights(lightColor, (int) vibrateLength, (int) vibrateLength); //this only works if vibration is off
                    }
                    sound_on_arrival = false;
                } else if (aboveMessageAlert) {
                    if (AppConfig.isCacheEnabled) {
                        mBuilder.setVibrate(mVibratePattern);
                    }
                    if (AppConfig.isVisible) {
                        mBuilder.setLights(lightColor, (int) vibrateLength, (int) vibrateLength); //this only works if vibration is off
                    }
                }
            }

            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (!sound_on_arrival)
                    mBuilder.setSound(null);
            }

            // Before Oreo, the notification's sound field is overwritten after build with the
            // chosen sound, or null for silence.
            Notification myNotification = mBuilder.build();
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                myNotification.sound = alarmSound;
            }

            logStep("Notify");
            if (aboveMessageAlert) {
                // From API 33 notifications need the runtime POST_NOTIFICATIONS permission, and 0
                // is PERMISSION_GRANTED. Without it the method returns here, so the speech service
                // below is not started either.
                if (android.os.Build.VERSION.SDK_INT > 32 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
                    return;
                }
                NotificationManagerCompat.from(context).notify(notificationId, myNotification);
            } else if (alarmSound != null) {
                // no visible notification: just play the sound
                try {
                    RingtoneManager.getRingtone(context, alarmSound).play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Speech needs TTS enabled, legend or markers shown, voice enabled and the voice level
            // reached; quiet time and a missing arrival sound have already cleared aboveVoice.
            if (AppConfig.isTtsEnabled && (AppConfig.isShowLegend || AppConfig.isShowMarkers)
                    && AppConfig.isVoiceEnabled && aboveVoice) {
                Intent speechIntent = new Intent(context, SpeechIntentService.class);
                speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                speechIntent.addFlags(PendingIntent.FLAG_UPDATE_CURRENT);
                speechIntent.putExtra("text", message);

                speechIntent.putExtra("foundit", index);
                speechIntent.putExtra("isupdate", isUpdate);
                speechIntent.putExtra("hasAntipode", hasAntipode);
                // Without a stored reference entry, the default magOld of a fresh EqDataStruct is
                // sent.
                speechIntent.putExtra("oldMag", magFeature != null ? (float) magFeature.magOld : (float) new EqDataStruct().magOld);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 31, starting a foreground service from the background is
                    // restricted, so the speech service is started only for messages whose
                    // Firebase priority is 1, the high-priority value.
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        if (msgPriority == 1) {
                            ContextCompat.startForegroundService(context, speechIntent);
                        }
                    } else {
                        ContextCompat.startForegroundService(context, speechIntent);
                    }
                } else {
                    startService(speechIntent);
                }
            }
        } else {
            logStep("Announce: false");
        }
    }

    /**
     * Returns two strings, the title at index 0 and the body at index 1, from a fresh parse of the
     * message. The title is magnitude, magnitude type and region, for example "5.2mb" followed by
     * the region. For a revision the body reads "Upgraded: 5.2mb from 4.8", using the reference
     * entry's magOld. An empty string is used when there is no entry. Otherwise the body shows
     * depth, time in the configured pattern and, when a location is known, the distance with a km
     * or mi label.
     */
    private ArrayList<String> buildNotificationText(String message, EqDataStruct origFeature) {
        Context context = getApplicationContext();
        EqDataStruct feature = parseEventData(context, message);

        ArrayList<String> text = new ArrayList<>();
        String magnitude = feature.mag + feature.magtype + " " + feature.flynn_region;
        String messageText = "";
        if (magChanged) {
            String lastMag = "";
            if (origFeature != null) {
                lastMag = Double.toString(origFeature.magOld);
            }
            // If magChanged is set but neither direction flag is, the body stays empty.
            if (magUpgraded)
                messageText = "Upgraded: " + feature.mag + feature.magtype + " from " + lastMag;
            else if (magDowngraded)
                messageText = "Downgraded: " + feature.mag + feature.magtype + " from " + lastMag;
            text.add(magnitude);
            text.add(messageText);
        } else {
            String time = DateFormatter.format(feature.time, AppConfig.timeFormatPattern);
            String distance = "";
            if (AppConfig.userLatitude != 0 || AppConfig.userLongitude != 0) {
                int distanceLocation = EqUtils.getDistance(feature);
                if (AppConfig.unitSystem.equals("metric")) {
                    distance = ", " + getString(R.string.distancePrefix) + distanceLocation + " km" + getString(R.string.distanceSuffix);
                } else {
                    distance = ", " + getString(R.string.distancePrefix) + distanceLocation + " mi" + getString(R.string.distanceSuffix);
                }
            }
            messageText = getString(R.string.depthLabel) + ": " + feature.depth + " km " + " @" + time + distance;
            text.add(magnitude);
            text.add(messageText);
        }

        return text;
    }

    private void logStep(String status) {
    }

    /**
     * Copies preferences into the static AppConfig fields and requires EqMainActivity.prefs to be
     * set first. A missing string resource stops reading at that point, leaving the remaining
     * fields with their previous values.
     */
    private void loadSettings() {
        Log.d("loadTrack", "Loaded on GCMIntent");
        try {
            AppConfig.isMoonEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.vibrateKey), true);
            AppConfig.userLatitude = EqMainActivity.prefs.getFloat("myLat", 0);
            AppConfig.userLongitude = EqMainActivity.prefs.getFloat("myLon", 0);
            AppConfig.isGpsEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.gpsKey), true);
            AppConfig.isNotificationEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.notifyKey), true);
            AppConfig.isDarkTheme = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.darkKey), true);

            AppConfig.alertRadiusKm = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.alertRadiusKey), "3.0"));
            AppConfig.nearbyRadiusKm = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.nearbyRadiusKey), "5.5"));
            // The stored radius is in kilometers, or miles when imperial. For example, "350" gives
            // 350,000 m, or about 563,272 m after dividing by 0.62137 for imperial. The unit system
            // is read first, so the conversion uses the stored one.
            AppConfig.unitSystem = EqMainActivity.prefs.getString(getResources().getString(R.string.unitSystemKey), "metric");
            AppConfig.maxCacheBytes = Long.parseLong(EqMainActivity.prefs.getString(getResources().getString(R.string.notifyRadiusKey), "350")) * 1000L;
            if (AppConfig.unitSystem.equals("imperial")) {
                AppConfig.maxCacheBytes = (long) EqUtils.round(AppConfig.maxCacheBytes / 0.62137, 0);
            }

            // Both intervals are fixed at one day, 86,400,000 ms, regardless of stored values.
            AppConfig.refreshIntervalMillis = 86400000L;
            AppConfig.oneDayMillis = 86400000L;

            AppConfig.dateFormatPattern = EqMainActivity.prefs.getString(getResources().getString(R.string.dateFormatKey), "dd-MM-yyyy");
            AppConfig.timeFormatPattern = EqMainActivity.prefs.getString(getResources().getString(R.string.timeFormatKey), "HH:mm:ss");
            AppConfig.isFirstLaunch = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.firstLaunchKey), true);
            AppConfig.isSoundEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.soundKey), true);
            AppConfig.isOffline = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.offlineKey), false);
            AppConfig.isTtsEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.autoScrollKey), true);
            AppConfig.isLocationAllowed = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.locationKey), false);
            AppConfig.isTiltEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.tiltKey), false);
            AppConfig.isVoiceEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.voiceKey), true);
            AppConfig.isPaused = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.pausedKey), false);
            AppConfig.isMapReady = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.mapReadyKey), false);

            if (Build.VERSION.SDK_INT <= 20) {
                AppConfig.unitIndex = EqMainActivity.prefs.getInt(getResources().getString(R.string.unitIndexKey), 1);
            } else {
                AppConfig.unitIndex = EqMainActivity.prefs.getInt(getResources().getString(R.string.unitIndexKey), 1);
            }

            AppConfig.isSyncing = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.syncingKey), true);
            AppConfig.lastSyncTime = EqMainActivity.prefs.getLong(getResources().getString(R.string.lastSyncKey), 0);
            AppConfig.lastFetchTime = EqMainActivity.prefs.getLong(getResources().getString(R.string.lastFetchKey), 0);
            // On the first run, both times default to today at 23:00 and 08:00 and are written
            // back, so this block runs only until one of them is stored.
            if (AppConfig.lastSyncTime == 0 && AppConfig.lastFetchTime == 0) { //just once
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 0);

                AppConfig.lastSyncTime = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                AppConfig.lastFetchTime = calendar.getTimeInMillis();
                EqMainActivity.prefs.edit().putLong(getResources().getString(R.string.lastSyncKey), AppConfig.lastSyncTime).apply();
                EqMainActivity.prefs.edit().putLong(getResources().getString(R.string.lastFetchKey), AppConfig.lastFetchTime).apply();
            }
            // An empty stored URI falls back to a sound bundled in the app's raw resources,
            // addressed by an android.resource URI built from the package name.
            AppConfig.markerUriOne = EqMainActivity.prefs.getString(getResources().getString(R.string.markerOneKey), "");
            if (AppConfig.markerUriOne.equals("")) {
                AppConfig.markerUriOne = "android.resource://" + AppConfig.appPackage + "/" + R.raw.wind;
            }
            AppConfig.markerUriTwo = EqMainActivity.prefs.getString(getResources().getString(R.string.markerTwoKey), "");
            if (AppConfig.markerUriTwo.equals("")) {
                AppConfig.markerUriTwo = "android.resource://" + AppConfig.appPackage + "/" + R.raw.microbursts;
            }
            AppConfig.markerUriThree = EqMainActivity.prefs.getString(getResources().getString(R.string.markerThreeKey), "");
            if (AppConfig.markerUriThree.equals("")) {
                AppConfig.markerUriThree = "android.resource://" + AppConfig.appPackage + "/" + R.raw.tornado;
            }
            AppConfig.markerUriFour = EqMainActivity.prefs.getString(getResources().getString(R.string.markerFourKey), "");
            if (AppConfig.markerUriFour.equals("")) {
                AppConfig.markerUriFour = "android.resource://" + AppConfig.appPackage + "/" + R.raw.thunder_heart;
            }
            AppConfig.markerUriFive = EqMainActivity.prefs.getString(getResources().getString(R.string.markerFiveKey), "");
            if (AppConfig.markerUriFive.equals("")) {
                AppConfig.markerUriFive = "android.resource://" + AppConfig.appPackage + "/" + R.raw.far;
            }
            AppConfig.isTrafficShown = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.trafficKey), true);
            AppConfig.isCompassShown = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.compassKey), true);
            AppConfig.useShortSpeech = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.tutorialKey), false);
            AppConfig.isAdsEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.adsKey), true);
            AppConfig.isNightMode = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.nightKey), true);
            AppConfig.isRotateEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.rotateKey), true);
            AppConfig.isConnected = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.connectedKey), true);
            AppConfig.isListView = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.listViewKey), false);
            AppConfig.isSnapToGrid = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.snapGridKey), true);

            // The six alert levels pair up as message, sound and voice levels: minRadius,
            // boundsPadding and scaleFactor inside the notify radius, and maxRadius,
            // alertThreshold and maxMagnitude elsewhere.
            AppConfig.minRadius = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.minRadiusKey), "2.0"));
            AppConfig.maxRadius = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.maxRadiusKey), "3.0"));
            AppConfig.boundsPadding = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.paddingKey), "2.0"));
            AppConfig.alertThreshold = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.alertThresholdKey), "3.0"));
            AppConfig.scaleFactor = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.scaleKey), "2.0"));
            AppConfig.maxMagnitude = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.maxMagKey), "4.0"));
            AppConfig.isCacheEnabled = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.cacheKey), true);

            AppConfig.isVoiceMuted = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.legendKey), false);
            // The revision and update sounds are never read from preferences; they always use
            // bundled resources.
            AppConfig.markerUriSix = "android.resource://" + AppConfig.appPackage + "/" + R.raw.loop;
            AppConfig.markerUriSeven = "android.resource://" + AppConfig.appPackage + "/" + R.raw.buzz;
            AppConfig.markerUriEight = "android.resource://" + AppConfig.appPackage + "/" + R.raw.imploding_planet;

            AppConfig.isCalibrated = EqMainActivity.prefs.getBoolean(getResources().getString(R.string.calibratedKey), false);
            // smoothingFactor is the minimum magnitude change and zoomFactor the minimum magnitude
            // for announcing a revision.
            AppConfig.smoothingFactor = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.smoothingKey), "0.2"));
            AppConfig.zoomFactor = Double.parseDouble(EqMainActivity.prefs.getString(getResources().getString(R.string.zoomKey), "4.0"));
            AppConfig.soundVolume = EqMainActivity.prefs.getInt(getResources().getString(R.string.angleLimitKey), 90);
            AppConfig.voiceVolume = EqMainActivity.prefs.getInt(getResources().getString(R.string.angleMaxKey), 90);

            // on Oreo and later the bundled sounds are always used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppConfig.markerUriOne = "android.resource://" + AppConfig.appPackage + "/" + R.raw.wind;
                AppConfig.markerUriTwo = "android.resource://" + AppConfig.appPackage + "/" + R.raw.microbursts;
                AppConfig.markerUriThree = "android.resource://" + AppConfig.appPackage + "/" + R.raw.tornado;
                AppConfig.markerUriFour = "android.resource://" + AppConfig.appPackage + "/" + R.raw.thunder_heart;
                AppConfig.markerUriFive = "android.resource://" + AppConfig.appPackage + "/" + R.raw.far;
                AppConfig.markerUriSix = "android.resource://" + AppConfig.appPackage + "/" + R.raw.loop;
                AppConfig.markerUriSeven = "android.resource://" + AppConfig.appPackage + "/" + R.raw.buzz;
                AppConfig.markerUriEight = "android.resource://" + AppConfig.appPackage + "/" + R.raw.imploding_planet;
            }
        } catch (Resources.NotFoundException ex) {
        }
    }
}
