/*
 * Dialog-style preference whose dialog hosts a LocationPickerDialog built over the inflated map
 * layout. Its summary shows the saved location, radius and mode. updateSummary loads myLat, myLon,
 * radius, manual mode, permission and unit system from the default preferences into AppConfig
 * statics, so calling it also refreshes those globals. showDialog builds the picker from the view
 * captured in onBindDialogView. onDialogClosed refreshes the summary only when the picker reports
 * a save.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.StringIds;

public class MapPreference extends DialogPreference {
    View dialogView = null;
    LocationPickerDialog mapDialog;
    public MapPreference(Context c) {
        this(c, null);
    }

    public MapPreference(Context c, AttributeSet attrs) {
        super(c, attrs);
        // The preference stores nothing itself; its summary reads keys stored under other names.
        setPersistent(false);
        setDialogLayoutResource(LayoutIds.mapDialogLayout);
        // Null texts leave the dialog without the built-in buttons.
        setPositiveButtonText(null);
        setNegativeButtonText(null);
    }
    public static void updateSummary(MapPreference customPref, final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppConfig.userLatitude = prefs.getFloat("myLat", 0);
        AppConfig.userLongitude = prefs.getFloat("myLon", 0);

        // The radius is stored as a string with default "350"; a non-numeric value makes parseLong
        // throw NumberFormatException.
        long radius = Long.parseLong(prefs.getString(context.getResources().getString(StringIds.RADIUS_KEY),"350"));
        AppConfig.isManualLocation = prefs.getBoolean(context.getResources().getString(StringIds.CLUSTER_KEY), false);
        AppConfig.isLocationPermissionGranted = prefs.getBoolean("IS_LOCATION_PERMISSION_GRANTED",false);
        AppConfig.unitSystem = prefs.getString(context.getResources().getString(StringIds.UNIT_KEY),"metric");
        String lat_lon = "not set";
        // Exactly 0,0 counts as unset. Latitude 0 with longitude 12.5 still counts as set and gets
        // formatted.
        if((AppConfig.userLongitude != 0) || (AppConfig.userLatitude != 0)) {
            String[] result = EqUtils.formatCoordinates(AppConfig.userLatitude, AppConfig.userLongitude);
            lat_lon = result[0] + "|" +  result[1];
        }
        String unitSymbol = "km";
        // Any unit system other than "imperial" shows km.
        if(AppConfig.unitSystem.equals("imperial")) unitSymbol = "mi";
        // With no location, the summary depends on permission and mode. With a location, it shows
        // the mode label, the coordinates and the radius.
        if ((AppConfig.userLongitude == 0) && (AppConfig.userLatitude == 0)) {
            if(AppConfig.isLocationPermissionGranted) {
                if (AppConfig.isManualLocation) {
                    customPref.setSummary("Manual. Click to set location and radius.");
                }
                else {
                    customPref.setSummary("Permission granted. Waiting for location...");
                }
            }
            else customPref.setSummary("Permission denied. Click to set location manually.");
        }else {
            if(AppConfig.isManualLocation) {
                customPref.setSummary(context.getResources().getString(StringIds.MANUAL_LABEL) + ": " + lat_lon
                        + "\nRadius: " + radius + " " + unitSymbol);
            }else {
                customPref.setSummary(context.getString((StringIds.AUTO_LABEL)) + ": " + lat_lon
                        + "\nRadius: " + radius + " " + unitSymbol);
            }
        }
    }

    @Override
    protected void onBindDialogView(View v) {
        dialogView = v;
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // An IllegalStateException from isSaved is swallowed, leaving the summary unchanged.
        try {
            if (mapDialog.isSaved()) {
                updateSummary(this, getContext());
            }
        }catch (IllegalStateException e) {
        }
    }
    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog inflates the layout and calls onBindDialogView, so dialogView is set
        // before the picker is built.
        super.showDialog(state);
        mapDialog = new LocationPickerDialog(getContext(), dialogView,getDialog());
    }
}
