package com.bravotro.android.earthquakestracker.utils;

public final class EqUtils {
    /** Rounds value to the given number of decimal places, halves away from zero. */
    public static double round(double value, int places) {
        return java.math.BigDecimal.valueOf(value)
                .setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** Shows text in a short toast. */
    public static void showMessage(android.content.Context context, String text) {
        android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
    }
    /** Writes a number with at most two decimals and no trailing zeros: 6.2 gives "6.2", 10.0 gives "10". */
    public static String formatNumber(double value) {
        return new java.text.DecimalFormat("0.##",
                java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(value);
    }

    /** Latitude and longitude as text with two decimals and the hemisphere: {"12.34° N", "56.78° W"}. */
    public static String[] formatCoordinates(double lat, double lon) {
        return new String[]{
                String.format(java.util.Locale.US, "%.2f° %s", Math.abs(lat), lat < 0 ? "S" : "N"),
                String.format(java.util.Locale.US, "%.2f° %s", Math.abs(lon), lon < 0 ? "W" : "E")};
    }

    /**
     * Great-circle distance from the user's location (AppConfig.mapZoomLevel, AppConfig.mapScale)
     * to the quake, in km, or in miles when AppConfig.unitSystem is not "metric".
     */
    public static int getDistance(com.bravotro.android.earthquakestracker.EqDataStruct eq) {
        double lat1 = Math.toRadians(AppConfig.mapZoomLevel), lat2 = Math.toRadians(eq.lat);
        double dLat = lat2 - lat1, dLon = Math.toRadians(eq.lon - AppConfig.mapScale);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (int) Math.round(AppConfig.unitSystem.equals("metric") ? km : km * AppConfig.milesPerKm);
    }

    /** Epicentral Mercalli intensity of a magnitude, I = 1.5 (M - 1) (Gutenberg-Richter), kept in 1..12. */
    public static long magnitudeToIntensity(float mag) {
        return Math.max(1, Math.min(12, Math.round(1.5 * (mag - 1))));
    }

    /** A Mercalli intensity 1..12 as its Roman numeral. */
    public static String intensityToString(long intensity) {
        String[] roman = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII"};
        return roman[(int) Math.max(1, Math.min(12, intensity)) - 1];
    }

    /**
     * The moon phase on a date: days since the new moon of 2000-01-06 18:14 UTC, modulo the
     * synodic month, in eight phases with their name and icon. The label is filled when withLabel
     * is set.
     * The placeholder icons come in one size, so sizeTag ("24", "48" …) picks nothing yet.
     */
    public static moon.MoonSample getMoonPhase(android.content.Context context, java.util.Date date,
                                               boolean withLabel, String sizeTag) {
        if (context == null || date == null) return null;
        double synodic = 29.530588853;
        double age = ((date.getTime() - 947182440000L) / 86400000.0) % synodic;
        if (age < 0) age += synodic;
        int index = (int) Math.floor(age / synodic * 8 + 0.5) % 8;
        int[] icons = {com.bravotro.android.earthquakestracker.R.drawable.moon_phase_0,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_1,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_2,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_3,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_4,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_5,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_6,
                com.bravotro.android.earthquakestracker.R.drawable.moon_phase_7};
        moon.MoonSample sample = new moon.MoonSample();
        sample.phaseName = context.getResources()
                .getStringArray(com.bravotro.android.earthquakestracker.R.array.moonPhaseNames)[index];
        sample.label = withLabel ? sample.phaseName : null;
        sample.imageRes = icons[index];
        return sample;
    }

    /**
     * Reads the list stored in the app's private file fileName ("eqData", "eqDataTemp") by
     * Java serialisation (saveOverlays writes it), as a synchronized list like the one it
     * replaces. A missing or unreadable file gives an empty list: callers such as
     * EqMessagingService use the result without a null check.
     */
    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> loadOverlays(android.content.Context context, String fileName) {
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(context.openFileInput(fileName))) {
            return java.util.Collections.synchronizedList(new java.util.ArrayList<>((java.util.List<T>) in.readObject()));
        } catch (java.io.IOException | ClassNotFoundException | ClassCastException e) {
            return java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        }
    }

    /**
     * A Flinn-Engdahl region name as the app shows it: every word capitalised, the rest lower
     * case ("OFF E. COAST OF N. ISLAND, N.Z." gives "Off E. Coast Of N. Island, N.Z."). Applying
     * it twice changes nothing. Null gives "".
     */
    public static String translateRegion(String region, android.content.Context context) {
        if (region == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(region.length());
        boolean wordStart = true;
        for (char c : region.toCharArray()) {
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
    public static com.bravotro.android.earthquakestracker.EqDataStruct prepareReading(
            com.bravotro.android.earthquakestracker.EqDataStruct reading) {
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
    public static boolean isEventAccepted(android.content.Context context,
                                          com.bravotro.android.earthquakestracker.EqDataStruct quake) {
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
        return AppConfig.westLimit <= AppConfig.maxLongitude
                ? quake.lon >= AppConfig.westLimit && quake.lon <= AppConfig.maxLongitude
                : quake.lon >= AppConfig.westLimit || quake.lon <= AppConfig.maxLongitude;
    }

    /**
     * True inside the quiet hours, when they are on (AppConfig.isSyncing): from the time of day of
     * AppConfig.lastSyncTime up to that of AppConfig.lastFetchTime, in local time, across midnight
     * when the start is later than the end (23:00 to 08:00 by default). Equal times mean none.
     */
    public static boolean isQuietTime(android.content.Context context) {
        if (!AppConfig.isSyncing) {
            return false;
        }
        int start = minuteOfDay(AppConfig.lastSyncTime);
        int end = minuteOfDay(AppConfig.lastFetchTime);
        int now = minuteOfDay(System.currentTimeMillis());
        if (start == end) {
            return false;
        }
        return start < end ? now >= start && now < end : now >= start || now < end;
    }

    private static int minuteOfDay(long millis) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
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

    public static void notifyAlertChange(android.content.Context context,
                                         com.bravotro.android.earthquakestracker.EqDataStruct maxEvent,
                                         com.bravotro.android.earthquakestracker.EqDataStruct maxLocalEvent) {
        recentMagnitudes = new double[]{maxEvent == null ? 0 : maxEvent.mag,
                maxLocalEvent == null ? 0 : maxLocalEvent.mag};
    }

    /*
     * The overlay lists hold utils.MyOverlay objects. MyOverlay does not compile until the main
     * screen does, and this class is already in the build, so the two members of MyOverlay used
     * here (its public eqDataStruct field and its EqDataStruct constructor) are reached by name.
     */
    private static final String OVERLAY_CLASS = "com.bravotro.android.earthquakestracker.utils.MyOverlay";

    private static com.bravotro.android.earthquakestracker.EqDataStruct dataOf(Object overlay) {
        try {
            return (com.bravotro.android.earthquakestracker.EqDataStruct)
                    overlay.getClass().getField("eqDataStruct").get(overlay);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Adds a new overlay for quake to overlays, then saves the list as saveOverlays does. Returns
     * {saved, the new quake is one of an antipode pair}.
     */
    @SuppressWarnings("unchecked")
    public static <T> boolean[] addOverlay(android.content.Context context, java.util.List<T> overlays,
                                           String fileName,
                                           com.bravotro.android.earthquakestracker.EqDataStruct quake,
                                           String purge) {
        T overlay;
        try {
            overlay = (T) Class.forName(OVERLAY_CLASS)
                    .getConstructor(com.bravotro.android.earthquakestracker.EqDataStruct.class)
                    .newInstance(quake);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        overlays.add(overlay);
        boolean[] result = saveOverlays(context, fileName, overlays, null, purge);
        com.bravotro.android.earthquakestracker.EqDataStruct added = dataOf(overlay);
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
    public static <T> boolean[] saveOverlays(android.content.Context context, String fileName,
                                             java.util.List<T> overlays, Object unused, String purge) {
        boolean[] result = {false, false};
        if (context == null || overlays == null) {
            return result;
        }
        long maxAge = "OLDER_THAN_ONE_HOUR".equals(purge) ? 3600000L
                : "OLDER_THAN_ONE_DAY".equals(purge) ? 86400000L : Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        java.util.ArrayList<T> kept = new java.util.ArrayList<>();
        synchronized (overlays) {
            result[1] = AppConfig.isConnected && markAntipodes(overlays);
            for (T overlay : overlays) {
                com.bravotro.android.earthquakestracker.EqDataStruct d = overlay == null ? null : dataOf(overlay);
                if (d != null && d.time != null && now - d.time.getTime() <= maxAge) {
                    kept.add(overlay);
                }
            }
        }
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
                context.openFileOutput(fileName, android.content.Context.MODE_PRIVATE))) {
            out.writeObject(kept);
            result[0] = true;
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Marks antipode pairs (antipodePairIndex 1, others -1): a quake of magnitude 5 or more and a
     * later one that strikes within 3500 km of its antipode while its waves focus there, up to 110
     * minutes after it. Returns whether any pair was found.
     */
    private static <T> boolean markAntipodes(java.util.List<T> overlays) {
        java.util.ArrayList<com.bravotro.android.earthquakestracker.EqDataStruct> quakes = new java.util.ArrayList<>();
        for (T overlay : overlays) {
            com.bravotro.android.earthquakestracker.EqDataStruct d = overlay == null ? null : dataOf(overlay);
            if (d != null) {
                d.antipodePairIndex = -1;
                quakes.add(d);
            }
        }
        boolean found = false;
        for (com.bravotro.android.earthquakestracker.EqDataStruct first : quakes) {
            if (first.time == null || first.mag < 5) {
                continue;
            }
            double antiLat = -first.lat;
            double antiLon = first.lon > 0 ? first.lon - 180 : first.lon + 180;
            for (com.bravotro.android.earthquakestracker.EqDataStruct later : quakes) {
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
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Spells out the abbreviations of the app's texts so that text-to-speech reads them as words. */
    public static String toSpeechText(String text, android.content.Context context) {
        if (text == null) {
            return "";
        }
        return text.replaceAll("\\bkm\\b", "kilometers")
                .replaceAll("\\bmi\\b", "miles")
                .replaceAll("\\bM(?=\\d)", "magnitude ");
    }

    /** Writes an app event to the log. */
    public static void logEvent(android.content.Context context, String event) {
        android.util.Log.d("EqUtils", event);
    }

    /** The moon as seen from (lat, lon) at date, or null without a context or date. */
    public static moon.MoonDetails getMoonDetails(android.content.Context context, java.util.Date date,
                                                  double lat, double lon) {
        if (context == null || date == null) {
            return null;
        }
        return new moon.MoonDetails(context, date, lat, lon);
    }

    private static com.google.android.gms.maps.model.Marker moonMarker;

    /**
     * Puts the moon marker (the icon of the present phase) on the point of the Earth that has the
     * moon at its zenith now, and returns that point.
     */
    public static com.google.android.gms.maps.model.LatLng drawMoonPosition(
            com.google.android.gms.maps.GoogleMap map, android.content.Context context, String sizeTag) {
        java.util.Date now = new java.util.Date();
        double[] point = moon.MoonDetails.subLunarPoint(now.getTime());
        com.google.android.gms.maps.model.LatLng position = new com.google.android.gms.maps.model.LatLng(point[0], point[1]);
        if (map == null || context == null) {
            return position;
        }
        clearMoonOverlay();
        moon.MoonSample phase = getMoonPhase(context, now, true, sizeTag);
        moonMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                .position(position)
                .title(phase.phaseName)
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(phase.imageRes)));
        return position;
    }

    /** Takes the moon marker off the map. */
    public static void clearMoonOverlay() {
        if (moonMarker != null) {
            moonMarker.remove();
            moonMarker = null;
        }
    }

    /**
     * Whether other struck within 3500 km of selected's antipode (-lat, lon ∓ 180), the range of
     * the antipode map's circle and of markAntipodes.
     */
    public static boolean isInTunnelRange(com.bravotro.android.earthquakestracker.EqDataStruct selected,
                                          com.bravotro.android.earthquakestracker.EqDataStruct other) {
        double antiLon = selected.lon > 0 ? selected.lon - 180 : selected.lon + 180;
        return greatCircleKm(-selected.lat, antiLon, other.lat, other.lon) <= 3500;
    }

    /** Great-circle distance between two points, in whole km. */
    public static int distanceKm(com.google.android.gms.maps.model.LatLng from,
                                 com.google.android.gms.maps.model.LatLng to) {
        return (int) Math.round(greatCircleKm(from.latitude, from.longitude, to.latitude, to.longitude));
    }

    /**
     * The overlays of the list when it shows only the quakes inside the visible map area
     * (AppConfig.isRefreshing); code that changes it synchronizes on it.
     */
    public static java.util.List<MyOverlay> overlays;

    public static void initOverlays() {
        overlays = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    }

    /** True when no listed overlay has the quake's id. */
    public static boolean isNewEarthquake(android.content.Context context,
                                          com.bravotro.android.earthquakestracker.EqDataStruct quake) {
        return com.bravotro.android.earthquakestracker.EqMessagingService.overlays == null
                || com.bravotro.android.earthquakestracker.EqMessagingService.indexOfId(
                com.bravotro.android.earthquakestracker.EqMessagingService.overlays, quake.id, false) == -1;
    }

    /** The quakes near the one whose wave map is shown. */
    public static final java.util.List<MyOverlay> nearbyOverlays =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());
}
