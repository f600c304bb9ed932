/*
 * The eight alert sounds as raw audio ids, first to eighth. They are the same ints as the marker
 * fields of DrawableIds and MarkerIds, so any change here must be made in all three lists.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource (the eight alert sounds)
public final class DrawableIds2 {
    public static final int firstResource = R.raw.wind;
    public static final int secondResource = R.raw.microbursts;
    public static final int thirdResource = R.raw.tornado;
    public static final int fourthResource = R.raw.thunder_heart;
    public static final int fifthResource = R.raw.far;
    public static final int sixthResource = R.raw.loop;
    public static final int seventhResource = R.raw.buzz;
    public static final int eighthResource = R.raw.imploding_planet;
}
