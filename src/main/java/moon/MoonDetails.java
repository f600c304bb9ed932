/*
 * Computes the moon's sky position, lit fraction and phase at one time and place. It finds that
 * UTC day's rise, set and highest point by sampling the elevation every ten minutes. The results
 * are kept as fields and turned into display text by the getters. position, illumination and
 * subLunarPoint share the same linear angles in days since J2000 and the same
 * ecliptic-to-equatorial rotation. The constructor also keeps the last computed lit fraction in
 * the static fields, which all instances share.
 */
package moon;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The moon seen from one place at one moment: position, rise, set and transit of that day,
 * illumination, phase and age, each as a short HTML line for the moon dialogs. Low-precision
 * ephemeris (about a tenth of a degree), enough for display.
 */
public class MoonDetails {

    /** The time and lit fraction of the last computed sample; zero clears it. */
    public static long lastSampleTime = 0;
    public static double lastSampleValue = 0;

    private static final double RAD = Math.PI / 180;
    private static final double SYNODIC_MONTH = 29.530588853;

    /** Lit fraction of the disc, 0 (new) to 1 (full), and the fraction of a full moon. */
    public final double illumination;
    public final double fullIllumination = 1.0;

    private final double azimuth;
    private final double elevation;
    private final double phase;
    private final Date rise;
    private final Date set;
    private final Date transit;

    public MoonDetails(Context context, Date date, double lat, double lon) {
        long time = date.getTime();
        double[] pos = position(time, lat, lon);
        azimuth = pos[0];
        elevation = pos[1];
        double[] lit = illumination(time);
        // A repeat of the last sampled time reuses the stored fraction; lit is computed either way
        // and still supplies the phase.
        if (time == lastSampleTime) {
            illumination = lastSampleValue;
        } else {
            illumination = lit[0];
            lastSampleTime = time;
            lastSampleValue = illumination;
        }
        phase = lit[1];

        // rise, set and transit within the 24 hours from the start of the date's day (UTC)
        long dayStart = time - time % 86400000L;
        Date riseAt = null, setAt = null, transitAt = null;
        double maxElevation = -90;
        double previous = position(dayStart, lat, lon)[1];
        // There are 144 samples, ten minutes apart, from 00:10 to 24:00 UTC. Each crossing of
        // 0.133 degrees elevation is dated at the sample after it, so rise and set can be up to
        // ten minutes late. Only the first upward and first downward crossing count; a day without
        // one leaves the time null, shown as "-".
        for (long t = dayStart + 600000L; t <= dayStart + 86400000L; t += 600000L) {
            double h = position(t, lat, lon)[1];
            if (previous < 0.133 && h >= 0.133 && riseAt == null) riseAt = new Date(t);
            if (previous >= 0.133 && h < 0.133 && setAt == null) setAt = new Date(t);
            // Strict > keeps the earliest of equal maxima; the transit is the highest sample even
            // when the moon stays below the horizon all day.
            if (h > maxElevation) {
                maxElevation = h;
                transitAt = new Date(t);
            }
            previous = h;
        }
        rise = riseAt;
        set = setAt;
        transit = transitAt;
    }

    /** Azimuth (degrees from north, clockwise) and elevation (degrees) of the moon. */
    static double[] position(long time, double lat, double lon) {
        double d = time / 86400000.0 - 10957.5; // days since J2000.0
        // Each angle grows linearly with d in degrees per day and is turned into radians; a single
        // periodic term is added to the longitude and one to the latitude.
        double l0 = RAD * (218.316 + 13.176396 * d);
        double m = RAD * (134.963 + 13.064993 * d);
        double f = RAD * (93.272 + 13.229350 * d);
        double eclLon = l0 + RAD * 6.289 * Math.sin(m);
        double eclLat = RAD * 5.128 * Math.sin(f);
        double[] eq = toEquatorial(eclLon, eclLat);
        // The sidereal angle plus the longitude gives the local angle; subtracting the right
        // ascension gives the hour angle.
        double siderealTime = RAD * (280.16 + 360.9856235 * d) + RAD * lon;
        double hourAngle = siderealTime - eq[0];
        double phi = RAD * lat;
        double alt = Math.asin(Math.sin(phi) * Math.sin(eq[1]) + Math.cos(phi) * Math.cos(eq[1]) * Math.cos(hourAngle));
        // atan2 gives an azimuth measured from the south. Adding 180 makes it north-based, and
        // +360 % 360 keeps it in [0, 360): -90 becomes 90 and 90 becomes 270.
        double az = Math.atan2(Math.sin(hourAngle), Math.cos(hourAngle) * Math.sin(phi) - Math.tan(eq[1]) * Math.cos(phi));
        return new double[]{(az / RAD + 180 + 360) % 360, alt / RAD};
    }

    /** The point of the Earth (latitude, longitude in degrees) that has the moon at its zenith. */
    public static double[] subLunarPoint(long time) {
        double d = time / 86400000.0 - 10957.5;
        double l0 = RAD * (218.316 + 13.176396 * d);
        double m = RAD * (134.963 + 13.064993 * d);
        double f = RAD * (93.272 + 13.229350 * d);
        double[] eq = toEquatorial(l0 + RAD * 6.289 * Math.sin(m), RAD * 5.128 * Math.sin(f));
        // With longitude 0 the sidereal angle is Greenwich's, so right ascension minus it is the
        // longitude under the moon; the declination is its latitude.
        double lon = (eq[0] - RAD * (280.16 + 360.9856235 * d)) / RAD;
        // Brings any value into [-180, 180): 530 becomes 170 and -200 becomes 160.
        lon = ((lon + 180) % 360 + 360) % 360 - 180;
        return new double[]{eq[1] / RAD, lon};
    }

    /** Lit fraction and phase (0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter). */
    static double[] illumination(long time) {
        double d = time / 86400000.0 - 10957.5;
        double sm = RAD * (357.5291 + 0.98560028 * d);
        double center = RAD * (1.9148 * Math.sin(sm) + 0.02 * Math.sin(2 * sm) + 0.0003 * Math.sin(3 * sm));
        double sunLon = sm + center + RAD * 102.9372 + Math.PI;
        double[] sun = toEquatorial(sunLon, 0);
        double l0 = RAD * (218.316 + 13.176396 * d);
        double m = RAD * (134.963 + 13.064993 * d);
        double f = RAD * (93.272 + 13.229350 * d);
        double[] moon = toEquatorial(l0 + RAD * 6.289 * Math.sin(m), RAD * 5.128 * Math.sin(f));
        // Both distances are in km; the moon's distance varies with its anomaly m.
        double moonDist = 385001 - 20905 * Math.cos(m);
        double sunDist = 149598000;
        double elongation = Math.acos(Math.sin(sun[1]) * Math.sin(moon[1]) + Math.cos(sun[1]) * Math.cos(moon[1]) * Math.cos(sun[0] - moon[0]));
        // inc is the angle at the moon between the sun and the Earth, found from the elongation
        // and the two distances.
        double inc = Math.atan2(sunDist * Math.sin(elongation), moonDist - sunDist * Math.cos(elongation));
        double angle = Math.atan2(Math.cos(sun[1]) * Math.sin(sun[0] - moon[0]),
                Math.sin(sun[1]) * Math.cos(moon[1]) - Math.cos(sun[1]) * Math.sin(moon[1]) * Math.cos(sun[0] - moon[0]));
        // inc 0 gives 1 (full), inc π/2 gives 0.5 and inc π gives 0 (new).
        double fraction = (1 + Math.cos(inc)) / 2;
        // The sign of angle picks the half of the cycle: inc 0 gives 0.5, and inc π gives 0 or 1,
        // so phase stays in [0, 1].
        double phase = 0.5 + 0.5 * inc * (angle < 0 ? -1 : 1) / Math.PI;
        return new double[]{fraction, phase};
    }

    private static double[] toEquatorial(double lon, double lat) {
        // e is the tilt of the ecliptic against the equator; rotating about it turns ecliptic
        // longitude and latitude into right ascension and declination, all in radians.
        double e = RAD * 23.4397;
        double ra = Math.atan2(Math.sin(lon) * Math.cos(e) - Math.tan(lat) * Math.sin(e), Math.cos(lon));
        double dec = Math.asin(Math.sin(lat) * Math.cos(e) + Math.cos(lat) * Math.sin(e) * Math.sin(lon));
        return new double[]{ra, dec};
    }

    private static String time(Date date) {
        // Formats in 24-hour form in the device's default time zone, although the scan covers the
        // UTC day.
        return date == null ? "-" : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public String getPositionSummary() {
        // An elevation of exactly 0 degrees counts as below.
        return "<b>Moon " + (elevation > 0 ? "above" : "below") + " the horizon</b>";
    }

    public String getMoonrise() {
        return "Moonrise: " + time(rise);
    }

    public String getMoonset() {
        return "Moonset: " + time(set);
    }

    public String getMoonTransit() {
        return "Transit: " + time(transit);
    }

    public String getAzimuth() {
        return String.format(Locale.US, "Azimuth: %.1f&deg;", azimuth);
    }

    public String getElevation() {
        return String.format(Locale.US, "Elevation: %.1f&deg;", elevation);
    }

    public String getIllumination() {
        return String.format(Locale.US, "Illumination: %.0f%%", illumination * 100);
    }

    public String getPhase() {
        String name;
        // Each named instant gets a band of 0.03 on either side: 0.26 is first quarter and 0.30 is
        // waxing gibbous. New moon wraps over 0 and 1.
        if (phase < 0.03 || phase > 0.97) name = "New moon";
        else if (phase < 0.22) name = "Waxing crescent";
        else if (phase < 0.28) name = "First quarter";
        else if (phase < 0.47) name = "Waxing gibbous";
        else if (phase < 0.53) name = "Full moon";
        else if (phase < 0.72) name = "Waning gibbous";
        else if (phase < 0.78) name = "Last quarter";
        else name = "Waning crescent";
        return "Phase: " + name;
    }

    public String getAge() {
        // Age scales phase by the synodic month: phase 0.5 gives 14.8 days.
        return String.format(Locale.US, "Age: %.1f days", phase * SYNODIC_MONTH);
    }
}
