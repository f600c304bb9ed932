/*
 * Tracks the device location through the network provider only. requestLocation checks that the
 * provider is enabled, hands the last known fix to the LocationCallback, then registers for
 * updates no more often than every two hours or 10 km. onLocationChanged forwards only the fixes
 * that isBetterLocation prefers over the previous one. When the provider is off, a dialog can
 * offer the location settings; its checkbox is stored as "skipMessageGPS", and the value "checked"
 * suppresses later dialogs. setLocationCallback must be called before requestLocation, because
 * listener is used without a null check.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.ResourceIds;
import com.bravotro.android.earthquakestracker.StringIds;

public class GPSTracker extends Service implements LocationListener {

    /**
     * Null when built by the no-argument constructor. updateProviderStatus and
     * showLocationSettingsDialog then return early, so requestLocation returns false.
     */
    private final Context context;
    private final boolean gpsEnabled = false;
    private final int MIN_DISTANCE = 10000;// in meters
    /**
     * 1000 * 60 * 120 = 7,200,000 ms. This is both the minimum update interval and the age window
     * used by isBetterLocation.
     */
    private final int MIN_TIME = 1000 * 60 * 120;// 2 hours in milliseconds
    private boolean networkEnabled = false;
    private Location lastLocation;
    private boolean locationAvailable = false;
    /**
     * Assigned only in updateProviderStatus; stopLocationUpdates does nothing while it is null.
     */
    private LocationManager locationManager;
    private LocationCallback listener;
    private CheckBox skipCheckBox;
    /**
     * Stops repeated requests from stacking dialogs. Every button, cancel and dismiss path clears
     * it.
     */
    boolean dialogShowing = false;

    public GPSTracker() {
        this.context = null;
    }

    public GPSTracker(Context context) {
        this.context = context;
    }

    private boolean isLocationAvailable() {
        return locationAvailable;
    }

    /**
     * Returns null when a context exists but coarse permission is missing. With a null context,
     * the permission check is skipped.
     */
    private Location getLastNetworkLocation() {
        if ((this.context != null) && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            return null;
        else
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void setLocationCallback(LocationCallback callback) {
        this.listener = callback;
    }


    /**
     * Chooses between the incoming fix and the current one, using the time difference first and
     * the accuracy values second.
     */
    private boolean isBetterLocation(Location newLocation, Location currentLocation) {
        if (currentLocation == null) {
            return true; //No current location: return immediately
        }

        // For example, a new fix 3 hours newer gives 10,800,000 > 7,200,000 and is accepted at
        // once; one 3 hours older is rejected.
        long timeDelta = newLocation.getTime() - currentLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > MIN_TIME;
        boolean isSignificantlyOlder = timeDelta < -MIN_TIME;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy values are subtracted and then truncated to int. New 80.7 against current 80.2
        // gives 0.5, which becomes 0, so the fix counts as neither more nor less accurate.
        int accuracyDelta = (int) (newLocation.getAccuracy() - currentLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta > 0;
        boolean isLessAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isProviderSame = isSameProvider(newLocation.getProvider(),
                currentLocation.getProvider());

        // New 50 against current 80 gives -30 and returns true. New 300 against current 50, newer
        // by a minute, from the same provider, gives 250, which matches no branch and returns
        // false.
        if (isLessAccurate) {
            return true;
        } else if (isNewer && !isMoreAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isProviderSame) {
            return true;
        }
        return false;
    }

    /**
     * Resets availability, then marks it true only if the network provider is enabled. Any
     * exception is printed and leaves the result false.
     */
    private boolean updateProviderStatus() {
        if (context == null) return false;
        locationAvailable = false;
        try {
            locationManager = (LocationManager) context
                    .getSystemService(LOCATION_SERVICE);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (networkEnabled) {
                locationAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationAvailable;
    }

    /**
     * Null-safe string equality; two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void startLocationUpdates() {

        Criteria criteria = new
                Criteria();
        criteria.setAccuracy(criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setSpeedRequired(false);

        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Without coarse permission, no updates are registered, though requestLocation still
        // returns true.
        if ((this.context != null) && (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // Updates arrive at this object's onLocationChanged.
        locationManager.
                requestLocationUpdates(LocationManager.NETWORK_PROVIDER
                        , MIN_TIME, MIN_DISTANCE, this);
    }


    /**
     * Returns true in manual-location mode (after stopping updates) or when the provider is
     * available. Otherwise it returns false, and it shows the settings dialog only if showAlert is
     * set and the skip preference is not "checked".
     */
    public boolean requestLocation(boolean showAlert) {
        if (!AppConfig.isManualLocation) {
            updateProviderStatus();
        } else {
            //stop location update requests
            stopLocationUpdates();
            return true;
        }
        if (!isLocationAvailable()) {
            if (context == null) return false;
            if (!(PreferenceManager.getDefaultSharedPreferences(context).getString("skipMessageGPS", "NOT checked").equals("checked"))) {
                if(showAlert) {
                    showLocationSettingsDialog();
                }
            }
            return false;
        } else {
            // The last known fix may be null and is passed on unchanged. It also becomes the
            // baseline, and a null baseline makes the next update accepted.
            lastLocation = getLastNetworkLocation();
            listener.onLocation(lastLocation);
            startLocationUpdates();
        }
        return true;
    }

    /**
     * Does nothing if updates were never set up or coarse permission is missing.
     */
    public void stopLocationUpdates() {
        if (locationManager != null) {
            if ((this.context != null) && (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            locationManager.removeUpdates(this);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            listener.onLocation(location);
        }
    }

    /**
     * Provider changes are not handled here; they are noticed only on the next requestLocation
     * call.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Receives the last known fix, which may be null, and then each accepted update.
     */
    public interface LocationCallback {
        void onLocation(Location loc);
    }

    private void showLocationSettingsDialog() {
        if (context == null) return;
        if (dialogShowing) return;
        // Set before the dialog is shown, so a second request arriving while it is open returns at
        // the guard above.
        dialogShowing = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View checkBoxView = inflater.inflate(LayoutIds.gpsDialogLayout, null);

        // Kept in a field so both button handlers read the checkbox state at click time.
        skipCheckBox = (CheckBox) checkBoxView.findViewById(ResourceIds.gpsSkipCheckBox);

        alertDialog.setView(checkBoxView);
        // Back and outside touches do not close it, but the Cancel button's dialog.cancel() still
        // reaches the cancel listener.
        alertDialog.setCancelable(false);
        alertDialog.setTitle(context.getString(StringIds.gpsDialogTitle));
        alertDialog.setMessage(context.getString(StringIds.gpsMessageIntro)
                + context.getString(StringIds.gpsMessageDetail)
                + context
                .getString(StringIds.gpsMessageAction));
        // Saves the checkbox choice, then opens the system location settings screen.
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialogShowing = false;
                        String chkOption;
                        if (skipCheckBox.isChecked())
                            chkOption = "checked";
                        else chkOption = "NOT checked";

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                context).edit();
                        editor.putString("skipMessageGPS", chkOption);
                        editor.apply();
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(intent);
                    }
                });
        // Saves the checkbox choice just as Settings does, then cancels the dialog.
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialogShowing = false;
                        String chkOption;
                        if (skipCheckBox.isChecked())
                            chkOption = "checked";
                        else chkOption = "NOT checked";

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                                context).edit();
                        editor.putString("skipMessageGPS", chkOption);
                        editor.apply();
                        dialog.cancel();
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        alertDialog.show();
    }
}
