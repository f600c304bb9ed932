/*
 * Drawable resource ids for the intro, the main screen and the maps, plus the eight alert sounds,
 * which are raw audio ids despite the class name. Several fields share one resource: errorIcon and
 * ERROR_ICON, moonIcon and status_unknown, and the A and B map markers with the dot and pin
 * markers. Comparing such fields with == is therefore true. Like every R id here, the values are
 * ints to resolve through Resources, not drawables.
 */
package com.bravotro.android.earthquakestracker;

// Resource identifiers, each naming its R resource
public final class DrawableIds {
    public static final int welcomeImage = R.drawable.welcome_image;
    public static final int locationPermissionImage = R.drawable.location_permission_image;
    public static final int statusImage = R.drawable.status_image;
    // Drawables of the main screen (EqMainActivity)
    public static final int DONE_ICON = R.drawable.done_icon;
    public static final int ERROR_ICON = R.drawable.error_icon;
    public static final int PENDING_ICON = R.drawable.pending_icon;
    public static final int STATUS_ICON = R.drawable.status_icon;
    /**
     * connectionStatus, the iconStatus set and statusImage are all separate resources, so changing
     * one status look leaves the others unchanged.
     */
    public static final int connectionStatus = R.drawable.connection_status;
    public static final int dialogIcon = R.drawable.dialog_icon;
    public static final int hiddenIcon = R.drawable.hidden_icon;
    public static final int iconDoubleSplit = R.drawable.icon_double_split;
    public static final int iconNoSplit = R.drawable.icon_no_split;
    public static final int iconSingleSplit = R.drawable.icon_single_split;
    public static final int iconStatusAlert = R.drawable.icon_status_alert;
    public static final int iconStatusIdle = R.drawable.icon_status_idle;
    public static final int iconStatusOk = R.drawable.icon_status_ok;
    public static final int iconStatusWarn = R.drawable.icon_status_warn;
    public static final int iconVisibilityOff = R.drawable.icon_visibility_off;
    public static final int iconVisibilityOn = R.drawable.icon_visibility_on;
    public static final int logoDrawable = R.drawable.logo_drawable;
    public static final int moonIcon = R.drawable.moon_icon;
    public static final int sortAscendingIcon = R.drawable.sort_ascending_icon;
    public static final int sortDescendingIcon = R.drawable.sort_descending_icon;
    public static final int statisticsIcon = R.drawable.statistics_icon;
    public static final int visibleIcon = R.drawable.visible_icon;
    // The eight alert sounds (same order as DrawableIds2.firstResource…eighthResource)
    public static final int markerOne = R.raw.wind;
    public static final int markerTwo = R.raw.microbursts;
    public static final int markerThree = R.raw.tornado;
    public static final int markerFour = R.raw.thunder_heart;
    public static final int markerFive = R.raw.far;
    public static final int markerSix = R.raw.loop;
    public static final int markerSeven = R.raw.buzz;
    public static final int markerEight = R.raw.imploding_planet;
    /**
     * Nine magnitude backgrounds, one per whole-number band from 1–2 up to 9 and above, as their
     * resource names give them. There is none below magnitude 1.
     */
    public static final int bgMag1to2 = R.drawable.bg_mag1to2;
    public static final int bgMag2to3 = R.drawable.bg_mag2to3;
    public static final int bgMag3to4 = R.drawable.bg_mag3to4;
    public static final int bgMag4to5 = R.drawable.bg_mag4to5;
    public static final int bgMag5to6 = R.drawable.bg_mag5to6;
    public static final int bgMag6to7 = R.drawable.bg_mag6to7;
    public static final int bgMag7to8 = R.drawable.bg_mag7to8;
    public static final int bgMag8to9 = R.drawable.bg_mag8to9;
    public static final int bgMag9plus = R.drawable.bg_mag9plus;
    /**
     * One plain and one selected row background.
     */
    public static final int itemBackground = R.drawable.item_background;
    public static final int selectedItemBackground = R.drawable.selected_item_background;
    public static final int magIconLow = R.drawable.mag_icon_low;
    public static final int magIconMedium = R.drawable.mag_icon_medium;
    public static final int magIconHigh = R.drawable.mag_icon_high;
    public static final int trendUp = R.drawable.trend_up;
    public static final int trendDown = R.drawable.trend_down;
    public static final int antipodeIcon = R.drawable.antipode_icon;
    public static final int recentQuakeIcon = R.drawable.recent_quake_icon;
    public static final int errorIcon = R.drawable.error_icon;
    public static final int warningIcon = R.drawable.warning_icon;
    public static final int notification_icon = R.drawable.notification_icon;
    // Quake map markers (PNG: the maps library takes bitmaps only)
    public static final int markerDotLow = R.drawable.marker_dot_low;
    public static final int markerDotMedium = R.drawable.marker_dot_medium;
    public static final int markerDotHigh = R.drawable.marker_dot_high;
    /**
     * Each level has a selected variant in both the dot and the pin style, twelve resources in
     * all.
     */
    public static final int markerDotLowSelected = R.drawable.marker_dot_low_selected;
    public static final int markerDotMediumSelected = R.drawable.marker_dot_medium_selected;
    public static final int markerDotHighSelected = R.drawable.marker_dot_high_selected;
    public static final int markerPinLow = R.drawable.marker_pin_low;
    public static final int markerPinMedium = R.drawable.marker_pin_medium;
    public static final int markerPinHigh = R.drawable.marker_pin_high;
    public static final int markerPinLowSelected = R.drawable.marker_pin_low_selected;
    public static final int markerPinMediumSelected = R.drawable.marker_pin_medium_selected;
    public static final int markerPinHighSelected = R.drawable.marker_pin_high_selected;
    // Antipode map markers: A the dot style (markerStyleDefault), B the pin style
    public static final int markerLowA = R.drawable.marker_dot_low;
    public static final int markerMidA = R.drawable.marker_dot_medium;
    public static final int markerHighA = R.drawable.marker_dot_high;
    /**
     * The B set repeats the pin ids and the A set the dot ids, so neither has a selected variant.
     * Switching style only swaps which three ids are used.
     */
    public static final int markerLowB = R.drawable.marker_pin_low;
    public static final int markerMidB = R.drawable.marker_pin_medium;
    public static final int markerHighB = R.drawable.marker_pin_high;
    // Main map toggles (plates, volcanoes) and moon status icon (EqMapsActivity)
    public static final int plate_icon_on = R.drawable.plate_icon_on;
    public static final int plate_icon_off = R.drawable.plate_icon_off;
    public static final int volcano_icon_on = R.drawable.volcano_icon_on;
    public static final int volcano_icon_off = R.drawable.volcano_icon_off;
    /**
     * status_idle is status_icon_default, not the status_icon behind STATUS_ICON. status_unknown
     * reuses moon_icon, so it equals moonIcon.
     */
    public static final int status_idle = R.drawable.status_icon_default;
    public static final int status_unknown = R.drawable.moon_icon;
}
