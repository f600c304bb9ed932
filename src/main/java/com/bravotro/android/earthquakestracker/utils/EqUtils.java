/*
 * Static helpers for number, coordinate and region text, distances by the haversine formula, the
 * list filter and quiet-hours checks, moon phase and moon marker, and saving and loading of the
 * quake list. The list paths work together: addOverlay adds and sorts, then saveOverlays marks
 * antipode pairs with markAntipodes under the list's own lock and writes the quakes the purge mode
 * keeps, and loadOverlays reads them back as a synchronized list. Static fields (overlayFlag,
 * recentMagnitudes, overlays, nearbyOverlays, moonMarker) hold process-wide state.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;
import com.bravotro.android.earthquakestracker.EqDataStruct;
import com.bravotro.android.earthquakestracker.EqMessagingService;
import com.bravotro.android.earthquakestracker.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import moon.MoonDetails;
import moon.MoonSample;

public final class EqUtils {
    /** Rounds value to the given number of decimal places, halves away from zero; NaN stays NaN. */
    public static double round(double value, int places) {
        // BigDecimal.valueOf throws NumberFormatException on NaN, hence the early return.
        if (Double.isNaN(value)) return value;
        // valueOf starts from the double's shortest decimal text, so 2.675 rounds to 2.68, where
        // scaling by 100 in double arithmetic gives 2.67.
        return BigDecimal.valueOf(value)
                .setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** Shows text in a short toast. */
    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
    /** Writes a number with at most two decimals and no trailing zeros: 6.2 gives "6.2", 10.0 gives "10". */
    public static String formatNumber(double value) {
        // US symbols keep the decimal separator a dot on every device locale; the pattern has no
        // grouping, so 12345.678 gives "12345.68".
        return new DecimalFormat("0.##",
                DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** Latitude and longitude as text with two decimals and the hemisphere: {"12.34° N", "56.78° W"}. */
    public static String[] formatCoordinates(double lat, double lon) {
        // The absolute value plus the letter replaces the sign: -33.456 gives "33.46° S", and 0
        // counts as N or E.
        return new String[]{
                String.format(Locale.US, "%.2f° %s", Math.abs(lat), lat < 0 ? "S" : "N"),
                String.format(Locale.US, "%.2f° %s", Math.abs(lon), lon < 0 ? "W" : "E")};
    }

    /**
     * Great-circle distance from the user's location (AppConfig.userLatitude, AppConfig.userLongitude)
     * to the quake, in km, or in miles when AppConfig.unitSystem is not "metric".
     */
    public static int getDistance(EqDataStruct eq) {
        double km = greatCircleKm(AppConfig.userLatitude, AppConfig.userLongitude, eq.lat, eq.lon);
        // Any unitSystem other than exactly "metric" is converted by AppConfig.milesPerKm before
        // rounding to a whole number.
        return (int) Math.round(AppConfig.unitSystem.equals("metric") ? km : km * AppConfig.milesPerKm);
    }

    /** Epicentral Mercalli intensity of a magnitude, I = 1.5 (M - 1) (Gutenberg-Richter), kept in 1..12. */
    public static long magnitudeToIntensity(float mag) {
        // Example: M 5.0 gives 1.5 × 4 = 6 (VI); M 1 or less gives 1, M 9 gives 12, and M 10 gives
        // 13.5, rounded to 14 and clamped to 12.
        return Math.max(1, Math.min(12, Math.round(1.5 * (mag - 1))));
    }

    /** A Mercalli intensity 1..12 as its Roman numeral. */
    public static String intensityToString(long intensity) {
        String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};
        // The clamp keeps out-of-range values from indexing past the array: 0 gives "I", 15 gives
        // "XII".
        return roman[(int) Math.max(1, Math.min(12, intensity)) - 1];
    }

    /**
     * The moon phase on a date: days since the new moon of 2000-01-06 18:14 UTC, modulo the
     * synodic month, in eight phases with their name and icon, and the moon's position (the point
     * that has it at its zenith) at that date. The label is filled when withLabel is set.
     * The placeholder icons come in one size, so sizeTag ("24", "48" …) picks nothing yet.
     */
    public static MoonSample getMoonPhase(Context context, Date date,
                                               boolean withLabel, String sizeTag) {
        if (context == null || date == null) return null;
        double synodic = 29.530588853;
        // Java's % keeps the sign of the dividend, so dates before the reference give a negative
        // age, which the next line wraps into 0..synodic.
        double age = ((date.getTime() - 947182440000L) / 86400000.0) % synodic;
        if (age < 0) age += synodic;
        // Rounds to the nearest eighth: age 14.8 gives 4.5, floor 4; age 29 gives 8.36, floor 8,
        // which % 8 turns back into phase 0.
        int index = (int) Math.floor(age / synodic * 8 + 0.5) % 8;
        int[] icons = {R.drawable.moon_phase_0,
                R.drawable.moon_phase_1,
                R.drawable.moon_phase_2,
                R.drawable.moon_phase_3,
                R.drawable.moon_phase_4,
                R.drawable.moon_phase_5,
                R.drawable.moon_phase_6,
                R.drawable.moon_phase_7};
        MoonSample sample = new MoonSample();
        // moonPhaseNames must hold at least eight names in the same order as the icons, since
        // index runs 0..7.
        sample.phaseName = context.getResources()
                .getStringArray(R.array.moonPhaseNames)[index];
        sample.label = withLabel ? sample.phaseName : null;
        sample.imageRes = icons[index];
        // point[0] is the latitude and point[1] the longitude, as drawMoonPosition also reads
        // them.
        double[] point = MoonDetails.subLunarPoint(date.getTime());
        sample.latitude = point[0];
        sample.longitude = point[1];
        return sample;
    }

    /**
     * Reads the list stored in the app's private file fileName ("eqData", "eqDataTemp") by
     * Java serialisation (saveOverlays writes it), as a synchronized list like the one it
     * replaces. A missing or unreadable file gives an empty list: callers such as
     * EqMessagingService use the result without a null check.
     */
    @SuppressWarnings("unchecked")
    public static List<MyOverlay> loadOverlays(Context context, String fileName) {
        // The stored list is copied into a new ArrayList before wrapping; a file holding anything
        // other than a List fails the cast and also gives an empty list.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return Collections.synchronizedList(new ArrayList<>((List<MyOverlay>) in.readObject()));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return Collections.synchronizedList(new ArrayList<>());
        }
    }

    /**
     * A Flinn-Engdahl region name as the app shows it: every word capitalised, the rest lower
     * case ("OFF E. COAST OF N. ISLAND, N.Z." gives "Off E. Coast Of N. Island, N.Z."). Applying
     * it twice changes nothing. Null gives "".
     */
    public static String translateRegion(String region, Context context) {
        if (region == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(region.length());
        boolean wordStart = true;
        for (char c : region.toCharArray()) {
            // A word starts after any non-letter except an apostrophe, so "COTE D'IVOIRE" gives
            // "Cote D'ivoire" and "NEW-BRITAIN" gives "New-Britain".
            out.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = !Character.isLetter(c) && c != '\'';
        }
        return out.toString();
    }

    /**
     * A region sent with an authority ("auth" not empty) is passed on as it came: its encoding
     * is not undone here. Null gives "".
     */
    public static String normalizeRegion(String region) {
        return region == null ? "" : region;
    }

    /** Rounds a reading as the list shows it: depth to whole km, magnitudes to one decimal. */
    public static EqDataStruct prepareReading(
            EqDataStruct reading) {
        // Changes the given object in place and returns it; a NaN field stays NaN through round.
        reading.depth = round(reading.depth, 0);
        reading.mag = round(reading.mag, 1);
        reading.magIni = round(reading.magIni, 1);
        return reading;
    }

    /**
     * The client-side filter of the live list: a quake with a time and a magnitude of at least
     * AppConfig.magnitudeStep (the filter's minimum) inside the filter's box (southLimit..northLimit,
     * westLimit..maxLongitude, across the date line when west > east). In the custom range mode
     * (AppConfig.isMapReady) the server has applied the range's own filter, and every quake with
     * a time passes.
     */
    public static boolean isEventAccepted(Context context,
                                          EqDataStruct quake) {
        // A NaN magnitude is rejected before the mode check, so it never passes, not even in the
        // custom range mode.
        if (quake == null || quake.time == null || Double.isNaN(quake.mag)) {
            return false;
        }
        if (AppConfig.isMapReady) {
            return true;
        }
        if (quake.mag < AppConfig.magnitudeStep
                || quake.lat < AppConfig.southLimit || quake.lat > AppConfig.northLimit) {
            return false;
        }
        // Example: westLimit 170 and maxLongitude -170 cross the date line, so 175 and -175 pass
        // while 0 is rejected.
        return AppConfig.westLimit <= AppConfig.maxLongitude
                ? quake.lon >= AppConfig.westLimit && quake.lon <= AppConfig.maxLongitude
                : quake.lon >= AppConfig.westLimit || quake.lon <= AppConfig.maxLongitude;
    }

    /**
     * True inside the quiet hours, when they are on (AppConfig.isSyncing): from the time of day of
     * AppConfig.lastSyncTime up to that of AppConfig.lastFetchTime, in local time, across midnight
     * when the start is later than the end (23:00 to 08:00 by default). Equal times mean none.
     */
    public static boolean isQuietTime(Context context) {
        if (!AppConfig.isSyncing) {
            return false;
        }
        // Only the time of day counts: with start 23:00 (1380) and end 08:00 (480), 02:00 (120) is
        // quiet because 120 < 480, while 12:00 (720) is not.
        int start = minuteOfDay(AppConfig.lastSyncTime);
        int end = minuteOfDay(AppConfig.lastFetchTime);
        int now = minuteOfDay(System.currentTimeMillis());
        if (start == end) {
            return false;
        }
        return start < end ? now >= start && now < end : now >= start || now < end;
    }

    private static int minuteOfDay(long millis) {
        // The default Calendar uses the device's zone, unlike the UTC helpers of DateFormatter.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Set by the main screen when the antipode mode is turned on; a list download clears it when
     * AppConfig.resetOnLoad is set.
     */
    public static boolean overlayFlag = false;

    public static void updateFlag(boolean flag) {
        overlayFlag = flag;
    }

    /**
     * The magnitudes of the strongest quake of the last day, world-wide [0] and within the user's
     * radius [1] (0 when there is none); the main screen colours its ticker by them.
     */
    public static double[] recentMagnitudes = new double[2];

    public static void notifyAlertChange(Context context,
                                         EqDataStruct maxEvent,
                                         EqDataStruct maxLocalEvent) {
        // A new array is assigned instead of writing into the old one, so a reader holding the old
        // array still sees a matching pair.
        recentMagnitudes = new double[]{maxEvent == null ? 0 : maxEvent.mag,
                maxLocalEvent == null ? 0 : maxLocalEvent.mag};
    }


    /**
     * Adds a new overlay for quake to overlays in the list's sort order, then saves the list as
     * saveOverlays does. Returns {saved, the new quake is one of an antipode pair}.
     */
    public static boolean[] addOverlay(Context context, List<MyOverlay> overlays,
                                           String fileName,
                                           EqDataStruct quake,
                                           String purge) {
        MyOverlay overlay = new MyOverlay(quake);
        // The overlay goes in at the end; the sort below moves it to its place.
        overlays.add(overlay);
        EqMessagingService.sortType = -1; // the list is out of order until sorted again
        EqMessagingService.sortOverlays(AppConfig.sortType, AppConfig.sortDirection, overlays);
        boolean[] result = saveOverlays(context, fileName, overlays, null, purge);
        EqDataStruct added = overlay.eqDataStruct;
        // Reads the flag that markAntipodes has just set during the save; outside the antipode
        // mode the quake keeps whatever value it had.
        result[1] = added != null && added.antipodePairIndex == 1;
        return result;
    }

    /**
     * Saves overlays to the private file fileName by Java serialisation (read back by
     * loadOverlays), leaving out of the file the quakes older than the purge mode allows
     * ("OLDER_THAN_ONE_HOUR", "OLDER_THAN_ONE_DAY"; any other mode keeps all). In the antipode mode
     * (AppConfig.isConnected) it first marks the antipode pairs of the list (markAntipodes). The
     * fourth argument is not used. Returns {saved, an antipode pair was found}.
     */
    public static boolean[] saveOverlays(Context context, String fileName,
                                             List<MyOverlay> overlays, Object unused, String purge) {
        boolean[] result = {false, false};
        if (context == null || overlays == null) {
            return result;
        }
        // Example: with "OLDER_THAN_ONE_DAY", a quake from 25 hours ago is left out of the file.
        long maxAge = "OLDER_THAN_ONE_HOUR".equals(purge) ? 3600000L
                : "OLDER_THAN_ONE_DAY".equals(purge) ? 86400000L : Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        ArrayList<MyOverlay> kept = new ArrayList<>();
        // The synchronized list's own lock keeps other threads from changing it while it is marked
        // and walked; the file write comes after the lock is released and works on the kept copy.
        synchronized (overlays) {
            result[1] = AppConfig.isConnected && markAntipodes(overlays);
            for (MyOverlay overlay : overlays) {
                EqDataStruct d = overlay == null ? null : overlay.eqDataStruct;
                // Overlays without a quake or a time are always left out of the file; the list
                // itself still holds them.
                if (d != null && d.time != null && now - d.time.getTime() <= maxAge) {
                    kept.add(overlay);
                }
            }
        }
        // MODE_PRIVATE replaces the whole file; on failure result[0] stays false.
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(kept);
            result[0] = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks antipode pairs (antipodePairIndex 1, others -1): a quake of magnitude 5 or more and a
     * later one that strikes within 3500 km of its antipode while its waves focus there, up to 110
     * minutes after it. Returns whether any pair was found.
     */
    private static boolean markAntipodes(List<MyOverlay> overlays) {
        // Every quake's flag is reset to -1 first, so pairs from an earlier call do not linger
        // after the list has changed.
        ArrayList<EqDataStruct> quakes = new ArrayList<>();
        for (MyOverlay overlay : overlays) {
            EqDataStruct d = overlay == null ? null : overlay.eqDataStruct;
            if (d != null) {
                d.antipodePairIndex = -1;
                quakes.add(d);
            }
        }
        boolean found = false;
        for (EqDataStruct first : quakes) {
            if (first.time == null || first.mag < 5) {
                continue;
            }
            double antiLat = -first.lat;
            // Antipode longitude: 140 gives -40 and -60 gives 120; 0 counts as non-positive and
            // gives 180.
            double antiLon = first.lon > 0 ? first.lon - 180 : first.lon + 180;
            // Tries every other quake, so n quakes cost about n² distance checks; equal times
            // count as later in both directions.
            for (EqDataStruct later : quakes) {
                if (later == first || later.time == null) {
                    continue;
                }
                long after = later.time.getTime() - first.time.getTime();
                if (after >= 0 && after <= 110 * 60000L
                        && greatCircleKm(antiLat, antiLon, later.lat, later.lon) <= 3500) {
                    first.antipodePairIndex = 1;
                    later.antipodePairIndex = 1;
                    found = true;
                }
            }
        }
        return found;
    }

    private static double greatCircleKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dLat = p2 - p1, dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine formula on a sphere of radius 6371 km; the atan2 form stays accurate for very
        // near and nearly antipodal points.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Spells out the abbreviations of the app's texts so that text-to-speech reads them as words. */
    public static String toSpeechText(String text, Context context) {
        if (text == null) {
            return "";
        }
        // Word boundaries leave "km" and "mi" inside longer words untouched; the lookahead turns
        // "M6.2" into "magnitude 6.2" but leaves a lone "M" as it is.
        return text.replaceAll("\\bkm\\b", "kilometers")
                .replaceAll("\\bmi\\b", "miles")
                .replaceAll("\\bM(?=\\d)", "magnitude ");
    }

    /** Writes an app event to the log. */
    public static void logEvent(Context context, String event) {
        Log.d("EqUtils", event);
    }

    /** The moon as seen from (lat, lon) at date, or null without a context or date. */
    public static MoonDetails getMoonDetails(Context context, Date date,
                                                  double lat, double lon) {
        if (context == null || date == null) {
            return null;
        }
        // A new MoonDetails is built on every call; nothing is cached.
        return new MoonDetails(context, date, lat, lon);
    }

    private static Marker moonMarker;

    /**
     * Puts the moon marker (the icon of the present phase) on the point of the Earth that has the
     * moon at its zenith now, and returns that point.
     */
    public static LatLng drawMoonPosition(
            GoogleMap map, Context context, String sizeTag) {
        Date now = new Date();
        // The position is found before the null checks, so callers get the point even without a
        // map.
        double[] point = MoonDetails.subLunarPoint(now.getTime());
        LatLng position = new LatLng(point[0], point[1]);
        if (map == null || context == null) {
            return position;
        }
        // Removing the previous marker first keeps only one moon marker on the map.
        clearMoonOverlay();
        MoonSample phase = getMoonPhase(context, now, true, sizeTag);
        moonMarker = map.addMarker(new MarkerOptions()
                .position(position)
                .title(phase.phaseName)
                .icon(BitmapDescriptorFactory.fromResource(phase.imageRes)));
        return position;
    }

    /** Takes the moon marker off the map. */
    public static void clearMoonOverlay() {
        // Clearing the field makes a second call do nothing.
        if (moonMarker != null) {
            moonMarker.remove();
            moonMarker = null;
        }
    }

    /**
     * Whether other struck within 3500 km of selected's antipode (-lat, lon ∓ 180), the range of
     * the antipode map's circle and of markAntipodes.
     */
    public static boolean isInTunnelRange(EqDataStruct selected,
                                          EqDataStruct other) {
        double antiLon = selected.lon > 0 ? selected.lon - 180 : selected.lon + 180;
        // The same 3500 km test as markAntipodes, without its time or magnitude conditions.
        return greatCircleKm(-selected.lat, antiLon, other.lat, other.lon) <= 3500;
    }

    /** Great-circle distance between two points, in whole km. */
    public static int distanceKm(LatLng from,
                                 LatLng to) {
        return (int) Math.round(greatCircleKm(from.latitude, from.longitude, to.latitude, to.longitude));
    }

    /**
     * The overlays of the list when it shows only the quakes inside the visible map area
     * (AppConfig.isRefreshing); code that changes it synchronizes on it.
     */
    public static List<MyOverlay> overlays;

    public static void initOverlays() {
        // Replaces any previous list with a new empty one; code still holding the old list keeps
        // the old object.
        overlays = Collections.synchronizedList(new ArrayList<>());
    }

    /** True when no listed overlay has the quake's id. */
    public static boolean isNewEarthquake(Context context,
                                          EqDataStruct quake) {
        // A null list counts every quake as new.
        return EqMessagingService.overlays == null
                || EqMessagingService.indexOfId(
                EqMessagingService.overlays, quake.id, false) == -1;
    }

    /** The quakes near the one whose wave map is shown. */
    public static final List<MyOverlay> nearbyOverlays =
            Collections.synchronizedList(new ArrayList<>());
}
