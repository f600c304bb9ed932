/*
 * Layout resource ids for the intro slides, dialogs, lists, zone screens and the main screen. Each
 * is an R.layout id to inflate, as LocationFragment does with locationSlide. Some fields alias one
 * file: quakeListItem and listItem, and locationPickerDialog and mapDialogLayout, so editing that
 * layout changes both uses.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class LayoutIds {
    /**
     * The plain web view and the seismogram web view are separate layouts.
     */
    public static final int myWebView = R.layout.my_web_view;
    public static final int tsunamiInfo = R.layout.tsunami_info;
    public static final int eulaSlide = R.layout.eula_slide;
    public static final int privacyPolicySlide = R.layout.privacy_policy_slide;
    public static final int locationSlide = R.layout.location_slide;
    public static final int gpsDialogLayout = R.layout.gps_dialog_layout;
    public static final int listItem = R.layout.list_item;
    public static final int eqListFragment = R.layout.eq_list_fragment;
    public static final int seismogramWebView = R.layout.seismogram_web_view;
    /**
     * defineZones, zoneMapDialog, activityListZones and zoneListItem make up the zone screens,
     * each in its own file.
     */
    public static final int defineZones = R.layout.define_zones;
    public static final int zoneMapDialog = R.layout.zone_map_dialog;
    public static final int activityListZones = R.layout.activity_list_zones;
    public static final int zoneListItem = R.layout.zone_list_item;
    // Layouts of the main screen (EqMainActivity); activity_main has a dual-pane variant in
    // layout-large-land
    public static final int activityMain = R.layout.activity_main;
    public static final int consentDialog = R.layout.consent_dialog;
    public static final int datePickerLayout = R.layout.date_picker_layout;
    public static final int dialogEndDate = R.layout.dialog_end_date;
    public static final int dialogWaveArrival = R.layout.dialog_wave_arrival;
    public static final int filterDialog = R.layout.filter_dialog;
    public static final int markerInfo = R.layout.marker_info;
    public static final int moonInfoLayout = R.layout.moon_info_layout;
    // The quake list's row layout, the one EqRecycleListFragment passes as LayoutIds.listItem
    public static final int quakeListItem = R.layout.list_item;
    public static final int settingsFragment = R.layout.settings_fragment;
    public static final int mapDialogLayout = R.layout.map_dialog_layout;
    /**
     * Same file as mapDialogLayout on the line above.
     */
    public static final int locationPickerDialog = R.layout.map_dialog_layout;
    public static final int seekBarPreference = R.layout.seek_bar_preference;
    // Info window of the map markers (the antipode map's too)
    public static final int markerInfoWindow = R.layout.info_window_layout;
}
