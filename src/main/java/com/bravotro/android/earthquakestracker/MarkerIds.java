/*
 * A third list of the eight alert sounds as raw audio ids, matching the marker fields of
 * DrawableIds name for name. The class name aside, these are sounds, not map markers.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class MarkerIds {
    // The eight alert sounds (same order as DrawableIds2.firstResource…eighthResource)
    public static final int markerOne = R.raw.wind;
    public static final int markerTwo = R.raw.microbursts;
    public static final int markerThree = R.raw.tornado;
    public static final int markerFour = R.raw.thunder_heart;
    public static final int markerFive = R.raw.far;
    public static final int markerSix = R.raw.loop;
    public static final int markerSeven = R.raw.buzz;
    public static final int markerEight = R.raw.imploding_planet;
}
