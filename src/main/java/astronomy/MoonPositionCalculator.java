/*
 * Turns a quake's time and coordinates into the moon's altitude there. Days since the J2000 epoch
 * drive the mean lunar elements, which give ecliptic longitude and latitude. These become right
 * ascension and declination, and then altitude through the local sidereal angle and the hour
 * angle. calculate only guards the input and turns the altitude into the above-horizon flag.
 */
package astronomy;

import android.content.Context;

import com.bravotro.android.earthquakestracker.EqDataStruct;

/**
 * The moon's place in the sky at a quake's place and time, from the low-precision lunar
 * ephemeris (mean longitude, anomaly and argument of latitude with their main terms; good to a
 * fraction of a degree), without refraction or parallax.
 */
public final class MoonPositionCalculator {
    private static final double RAD = Math.PI / 180;
    /**
     * Epoch in Unix milliseconds. d counts days from it and is negative before it.
     */
    private static final double J2000_MILLIS = 946728000000L; // 2000-01-01 12:00 UTC
    private static final double OBLIQUITY = RAD * 23.4397;

    /**
     * Returns {1.0 when the moon is above the quake's horizon, else 0.0; the moon's elevation in
     * degrees}. A quake without a time gives {0, 0}.
     */
    public static double[] calculate(Context context, EqDataStruct quake) {
        if (quake == null || quake.time == null) {
            return new double[]{0, 0};
        }
        double elevation = elevation(quake.time.getTime(), quake.lat, quake.lon);
        return new double[]{elevation > 0 ? 1.0 : 0.0, elevation};
    }

    /** The moon's elevation in degrees above the horizon at lat/lon (degrees, east positive). */
    static double elevation(long timeMillis, double lat, double lon) {
        // Example: one day after the epoch d is 1.0, so the mean longitude is 218.316 + 13.176396
        // = 231.492 degrees. Angles are never reduced to 0–360, because sine, cosine and atan2
        // accept any size.
        double d = (timeMillis - J2000_MILLIS) / 86400000.0;
        double meanLongitude = RAD * (218.316 + 13.176396 * d);
        double meanAnomaly = RAD * (134.963 + 13.064993 * d);
        double argLatitude = RAD * (93.272 + 13.229350 * d);
        double eclLon = meanLongitude + RAD * 6.289 * Math.sin(meanAnomaly);
        double eclLat = RAD * 5.128 * Math.sin(argLatitude);

        double ra = Math.atan2(Math.sin(eclLon) * Math.cos(OBLIQUITY) - Math.tan(eclLat) * Math.sin(OBLIQUITY),
                Math.cos(eclLon));
        double dec = Math.asin(Math.sin(eclLat) * Math.cos(OBLIQUITY)
                + Math.cos(eclLat) * Math.sin(OBLIQUITY) * Math.sin(eclLon));

        // The Greenwich sidereal angle plus east longitude gives the local sidereal angle; a west
        // longitude is negative.
        double siderealTime = RAD * (280.16 + 360.9856235 * d) + RAD * lon;
        double hourAngle = siderealTime - ra;
        double phi = RAD * lat;
        double altitude = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(hourAngle));
        return altitude / RAD;
    }
}
