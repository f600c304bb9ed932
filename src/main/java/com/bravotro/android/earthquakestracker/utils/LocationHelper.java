/*
 * Reports whether the network location provider is switched off and lets the user turn it on.
 * getStatusMessage returns an empty string when the provider is on or no LocationManager is
 * available, and the localized "services off" text otherwise. A caller that gets text can send the
 * user to the system settings screen with resolveStatus.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.bravotro.android.earthquakestracker.StringIds;

/**
 * State of the location service that the app takes its coarse fix from (the network provider,
 * as GPSTracker uses), for the intro's status slide.
 */
public class LocationHelper {

    /** What keeps the app from a location fix, or "" when nothing does. */
    public static String getStatusMessage(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null manager is treated like an enabled provider, so no message is shown.
        if (locationManager == null
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return "";
        }
        return context.getString(StringIds.locationServicesOff);
    }

    /** Opens the system's location settings, where the user turns the service on. */
    public static void resolveStatus(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
