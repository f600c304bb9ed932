/*
 * Raw resource ids for a notification sound and a map overlay file.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class RawIds {
    public static final int notification_sound = R.raw.notification_sound;
    // Tectonic plates KML of the antipode map
    public static final int MAP_KIND = R.raw.overlay_kind_plates;
}
