/*
 * Resource ids of the arrays behind the main screen's depth, magnitude, sort and unit choices.
 * Each field is an int id to resolve through Resources, not the array itself.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class ArrayIds {
    // Arrays of the main screen (EqMainActivity)
    public static final int depthValues = R.array.depthValues;
    public static final int maxDepthValues = R.array.maxDepthValues;
    public static final int magnitudeLabels = R.array.magnitudeLabels;
    public static final int magnitudeValues = R.array.magnitudeValues;
    public static final int sortOptions = R.array.sortOptions;
    public static final int sortOptionsAlt = R.array.sortOptionsAlt;
    // The sort list of antipode mode, the same one as sortOptionsAlt
    public static final int sortOptionsConnected = R.array.sortOptionsAlt;
    public static final int unitsArrayResId = R.array.unitNames;
}
