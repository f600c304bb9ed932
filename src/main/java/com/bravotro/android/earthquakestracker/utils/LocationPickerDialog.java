/*
 * Lets the user pick a location and a search radius on a map inside a dialog, and stores them in
 * the default SharedPreferences. The constructor loads the stored location, radius, GPS mode,
 * permission flag and unit system into AppConfig statics, then wires the map, buttons, radius
 * field, GPS checkbox and unit spinner. A point arrives either from a map tap in manual mode or
 * from a GPSTracker fix through onLocation. Both paths end in refreshMarker, which draws the
 * marker and radius circle and sets which buttons are enabled. Save writes everything back, Cancel
 * writes nothing, and Reset writes the unset location at once, while updateSummary rebuilds a
 * status line from the same preferences.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravotro.android.earthquakestracker.ArrayIds;
import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.ResourceIds;
import com.bravotro.android.earthquakestracker.StringIds;

import java.util.ArrayList;
import java.util.Collections;

import pub.devrel.easypermissions.EasyPermissions;

public class LocationPickerDialog implements OnMapReadyCallback, GPSTracker.LocationCallback {
    GoogleMap map;
    Button saveButton;
    Button decreaseButton;
    Button increaseButton;
    Button resetButton;
    Button cancelButton;
    CheckBox gpsCheckBox;
    Spinner unitSpinner;
    TextView statusText;
    EditText radiusEdit;
    Dialog dialog;
    Context context;
    /**
     * The pair Save writes. It is set from preferences, map taps, GPS fixes and Reset, and must be
     * updated along with AppConfig.userLatitude/userLongitude or Save stores a stale point.
     */
    private float lastLat;
    private float lastLon;
    /**
     * Holds the radius number as typed. refreshMarker reads it as miles when AppConfig.unitSystem
     * is "imperial", and Save stores it unconverted.
     */
    long radiusKm = 0;
    /**
     * Set true only by Save and false by Cancel; isSaved exposes it after the dialog closes.
     */
    boolean saved = false;
    /**
     * Static and shared with updateSummary. It is set from the result of the last requestLocation
     * call in updateGpsMode.
     */
    static boolean locationFound;
    /**
     * Created lazily by updateGpsMode and reused on later calls.
     */
    GPSTracker gpsTracker;

    public LocationPickerDialog(Context context, View view, Dialog dialog) {
        this.dialog = dialog;
        this.context = context;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // The value stored under "myLat" is kept in AppConfig.userLatitude, and all code here uses
        // it as the latitude. A stored pair of exactly 0/0 means no location is set.
        AppConfig.userLatitude = prefs.getFloat("myLat",0);
        AppConfig.userLongitude= prefs.getFloat("myLon",0);
        lastLat = AppConfig.userLatitude;
        lastLon = AppConfig.userLongitude;
        // Long.parseLong throws NumberFormatException if the stored radius text is not a whole
        // number; "350" is used only when the key is absent.
        radiusKm = Long.parseLong(prefs.getString(context.getResources().getString(StringIds.radiusKey),"350"));
        AppConfig.isManualLocation = prefs.getBoolean(context.getResources().getString(StringIds.gpsEnabledKey), false);
        // AppConfig.isLocationPermissionGranted mirrors the "IS_LOCATION_PERMISSION_GRANTED" flag that
        // updateGpsMode writes. It is only reloaded from preferences, so a new flag value takes
        // effect on the next load.
        AppConfig.isLocationPermissionGranted = prefs.getBoolean("IS_LOCATION_PERMISSION_GRANTED", false);
        AppConfig.unitSystem = prefs.getString(context.getResources().getString(StringIds.unitSystemKey),"metric");

        MapView mapView = (MapView) view.findViewById(ResourceIds.resourceIdMapView);
        // MapView needs its lifecycle calls forwarded. Here onCreate(null) and onResume run once,
        // with no saved state, so the map can draw inside the dialog.
        MapsInitializer.initialize(context);
        mapView.onCreate(null);
        mapView.onResume();
        decreaseButton = (Button) view.findViewById(ResourceIds.resourceIdDecreaseButton);
        increaseButton = (Button) view.findViewById(ResourceIds.resourceIdIncreaseButton);
        saveButton = (Button) view.findViewById(ResourceIds.resourceIdSaveButton);
        resetButton = (Button) view.findViewById(ResourceIds.resourceIdResetButton);
        cancelButton = (Button) view.findViewById(ResourceIds.resourceIdCancelButton);
        gpsCheckBox = (CheckBox)view.findViewById(ResourceIds.resourceIdGpsCheckBox);
        unitSpinner = view.findViewById(ResourceIds.resourceIdUnitSpinner);
        ArrayList<String> unitsList = new ArrayList<>();
        Collections.addAll(unitsList, context.getResources().getStringArray(ArrayIds.unitsArrayResId));
        // Only the collapsed item is forced to black text; the drop-down rows use the adapter's
        // default view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,unitsList){
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // Cast the spinner collapsed item (non-popup item) as a text view
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                // Set the text color of spinner item
                tv.setTextColor(Color.BLACK);
                return view;
            }
        };
        unitSpinner.setAdapter(adapter);

        // Position 0 means "metric" and position 1 means anything else. Save maps the positions
        // back the same way, so the array resource must keep metric first.
        if (AppConfig.unitSystem.equals("metric")){
            unitSpinner.setSelection(0);
        } else {
            unitSpinner.setSelection(1);
        }

        // The selection is only read when Save runs. Picking another unit does not redraw the
        // circle until something else calls refreshMarker.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        statusText = (TextView) view.findViewById(ResourceIds.resourceIdStatusText);
        radiusEdit = (EditText) view.findViewById(ResourceIds.resourceIdRadiusEdit);
        // With no location set, the field stays empty and the radius controls stay disabled.
        // refreshMarker enables them once a real location is drawn.
        if (AppConfig.userLatitude == 0.0 && AppConfig.userLongitude == 0.0) {
            radiusEdit.setEnabled(false);
            saveButton.setEnabled(false);
            decreaseButton.setEnabled(false);
            increaseButton.setEnabled(false);
        } else {
            radiusEdit.getText().append(String.valueOf(radiusKm));
        }

        radiusEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits are ignored until onMapReady assigns map. Any text set earlier is
                // validated only on the next change.
                if (map != null) {
                    if (!s.toString().equals("")) {
                        try {
                            // Non-numeric text, or a number past the long range, lands in the
                            // catch block below.
                            Long x = Long.parseLong(s.toString());
                            if (x>12000L){
                                radiusEdit.setError(context.getResources().getString(StringIds.radiusTooLargeError));
                                saveButton.setEnabled(false);
                                decreaseButton.setEnabled(false);
                                increaseButton.setEnabled(false);
                            } else if (x<0){
                                radiusKm = 0;
                                radiusEdit.setText(String.valueOf(radiusKm));
                                decreaseButton.setEnabled(false);
                            } else {
                                // Only values from 0 to 12000 reach radiusKm through the field;
                                // the circle and button states are redrawn for each valid edit.
                                radiusKm = x;
                                refreshMarker(radiusKm, AppConfig.userLatitude, AppConfig.userLongitude, statusText, radiusEdit, saveButton, decreaseButton, increaseButton);
                                radiusEdit.setError(null);
                            }
                        } catch (NumberFormatException e){
                            radiusEdit.setError(context.getResources().getString(StringIds.invalidRadiusError));
                            saveButton.setEnabled(false);
                            decreaseButton.setEnabled(false);
                            increaseButton.setEnabled(false);
                        }
                    } else {
                        // An empty field keeps the previous radiusKm but blocks Save until a
                        // number is entered.
                        saveButton.setEnabled(false);
                        decreaseButton.setEnabled(false);
                        increaseButton.setEnabled(false);
                    }
                }
            }
        });

        gpsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // setChecked calls inside updateGpsMode re-enter here whenever they change the box. That
        // runs one nested updateGpsMode with the same mode, which makes no further change.
        gpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A checked box means isManualLocation is false. Save stores !isChecked under
                // gpsEnabledKey, so that preference follows isManualLocation.
                AppConfig.isManualLocation = !b;
                updateGpsMode();

            }
        });

        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step is 25. setText fires the watcher, which validates and redraws. Example:
                // 10 becomes -15, and the watcher then clamps it to 0.
                radiusKm = radiusKm-25;
                radiusEdit.setText(String.valueOf(radiusKm), TextView.BufferType.EDITABLE);
            }
        });

        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // radiusKm is raised before the watcher runs. So 11990 becomes 12015, which stays
                // in radiusKm while the watcher shows the too-large error and disables the
                // buttons.
                radiusKm=radiusKm+25;
                radiusEdit.setText(String.valueOf(radiusKm), TextView.BufferType.EDITABLE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Save writes lastLat and lastLon, rounded to 2 places by EqUtils.round. Every
                // put is followed by apply on the same editor, so each apply commits all writes
                // queued so far.
                AppConfig.userLatitude = getLastLat();
                AppConfig.userLongitude = getLastLon();
                editor.putFloat("myLat", (float) EqUtils.round(AppConfig.userLatitude, 2)).apply();
                editor.putFloat("myLon", (float) EqUtils.round(AppConfig.userLongitude, 2)).apply();
                // Stored as typed, in whichever unit the spinner shows. Conversion to kilometres
                // happens only when the circle is drawn.
                long rd = getRadiusKm();
                editor.putString(context.getResources().getString(StringIds.radiusKey), String.valueOf(rd)).apply();
                editor.putBoolean(context.getResources().getString(StringIds.gpsEnabledKey), !gpsCheckBox.isChecked()).apply();
                // Reads the spinner position at save time, the only place the unit choice takes
                // effect.
                if (unitSpinner.getSelectedItemPosition() == 0){
                    editor.putString(context.getResources().getString(StringIds.unitSystemKey),"metric").apply();
                } else {
                    editor.putString(context.getResources().getString(StringIds.unitSystemKey),"imperial").apply();
                }
                saved = true;
                // Signals the main activity through shared statics; Cancel sets the same two flags
                // to false.
                EqMainActivity.autoRefreshEnabled2 = true;
                AppConfig.locationSettingsSaved = true;
                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is written to preferences. AppConfig coordinates already moved by taps
                // or fixes are left as they are until preferences are reloaded by the constructor
                // or updateSummary.
                saved = false;
                EqMainActivity.autoRefreshEnabled2 = false;
                AppConfig.locationSettingsSaved = false;
                dialog.cancel();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset writes the 0/0 "not set" location and a radius of 350 right away, without
                // waiting for Save. It then forces isManualLocation to false, so updateGpsMode
                // checks the box and requests a location if permission allows.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                AppConfig.userLatitude = 0;
                AppConfig.userLongitude = 0;
                lastLat = AppConfig.userLatitude;
                lastLon = AppConfig.userLongitude;
                editor.putFloat("myLat", (float) EqUtils.round(AppConfig.userLatitude, 2)).apply();
                editor.putFloat("myLon", (float) EqUtils.round(AppConfig.userLongitude, 2)).apply();
                // setText runs the watcher. If the map is ready, that sets radiusKm to 350 and
                // calls refreshMarker, which draws nothing for the 0/0 location and disables the
                // radius buttons.
                radiusEdit.setText(String.valueOf(350), TextView.BufferType.EDITABLE);
                editor.putString(context.getResources().getString(StringIds.radiusKey), String.valueOf(350L)).apply();
                AppConfig.isManualLocation = false;
                editor.putBoolean(context.getResources().getString(StringIds.gpsEnabledKey), AppConfig.isManualLocation).apply();
                updateGpsMode();
            }
        });
        // map stays null until this callback runs, so the watcher and refreshMarker skip drawing
        // before then.
        mapView.getMapAsync(this::onMapReady);

        // Runs before the map is ready. A fix that arrives early only updates coordinates and
        // button states.
        updateGpsMode(); //initialize gps mode

    }

    /**
     * Static, with the side effect of reloading every location setting from preferences into
     * AppConfig. It shows either a status message, when no location is set, or "label: mode
     * lat|lon, label radius unit".
     */
    public static void updateSummary(Context context, TextView textView) {
        if (context == null){
            return;
        }
        if (textView == null){
            return;
        }
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        AppConfig.userLatitude = prefs.getFloat("myLat",0);
        AppConfig.userLongitude= prefs.getFloat("myLon",0);
        // The radius is printed exactly as stored. For example, a stored "100" with imperial units
        // reads "100 mi".
        long rd = Long.parseLong(prefs.getString(context.getResources().getString(StringIds.radiusKey),"350"));
        AppConfig.isManualLocation= prefs.getBoolean(context.getResources().getString(StringIds.gpsEnabledKey), false);
        AppConfig.isLocationPermissionGranted = prefs.getBoolean("IS_LOCATION_PERMISSION_GRANTED", false);
        AppConfig.unitSystem = prefs.getString(context.getResources().getString(StringIds.unitSystemKey),"metric");
        String lastLoc;
        String unit;
        // Both unset checks compare against exactly 0/0. A saved location that rounds to 0.00/0.00
        // is therefore shown as not set.
        if (AppConfig.userLongitude == 0.0 && AppConfig.userLatitude ==0.0){
            lastLoc = "not set";
        } else {
            String[] lal = EqUtils.formatCoordinates(AppConfig.userLatitude,AppConfig.userLongitude);
            lastLoc = lal[0]+"|"+ lal[1];
        }
        if (AppConfig.unitSystem.equals("imperial")){
            unit = "mi";
        } else {
            unit = "km";
        }
        if (AppConfig.userLongitude == 0 && AppConfig.userLatitude ==0){
            // The permission flag comes from the value updateGpsMode last wrote, not from a live
            // permission check.
            if (AppConfig.isLocationPermissionGranted) {
                if (AppConfig.isManualLocation) {
                    textView.setText(StringIds.statusGpsActive);
                } else {
                    if (locationFound) {
                        textView.setText(StringIds.statusLocationFound);
                    } else {
                        textView.setText(StringIds.statusLocationNotFound);
                    }
                }
            } else {
                textView.setText(StringIds.statusNoPermission);
            }
        } else {
            if (AppConfig.isManualLocation) {
                textView.setText(context.getString(StringIds.labelLocation) + ": " + context.getResources().getString(StringIds.labelManual) + " " + lastLoc + ", " + context.getString(StringIds.labelRadius) + " " + rd + " " + unit);
            } else {
                textView.setText(context.getString(StringIds.labelLocation) + ": " + context.getString(StringIds.labelGps) + " " + lastLoc + ", " + context.getString(StringIds.labelRadius) + " " + rd + " " + unit);
            }
        }
    }

    public float getLastLat() {
        return lastLat;
    }

    /**
     * A null fix is ignored. When isManualLocation is true, the fix is discarded and lastLocation
     * is pointed at the current coordinates. Otherwise the fix becomes lastLocation.
     */
    @Override
    public void onLocation(Location location) {
        if(location!=null){
            // Manual mode keeps the chosen point, and the fix only refreshes lastLocation to match
            // it.
            if (AppConfig.isManualLocation) {
                if (EqMainActivity.lastLocation != null) {
                    EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
                    EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
                } else {
                    EqMainActivity.lastLocation = new Location("");
                    EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
                    EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
                }
            } else {
                // In GPS mode the message is shown on every non-null fix.
                EqUtils.showMessage(context, context.getString(StringIds.gpsSettingMessage));
                // The raw fix is always stored as lastLocation, even when the picked coordinates
                // are kept below.
                EqMainActivity.lastLocation = location;
                Location loc2 = new Location("");
                loc2.setLatitude(AppConfig.userLatitude);
                loc2.setLongitude(AppConfig.userLongitude);
                // distanceTo returns metres. Example: a fix 500 m from the current point keeps the
                // old coordinates, while a fix 3 km away replaces them. With the unset 0/0 point,
                // almost any real fix is far enough to be taken.
                if ((int) EqMainActivity.lastLocation.distanceTo(loc2) > 1000) { //only take the new position when it is more than 1 km away
                    AppConfig.userLatitude = (float)location.getLatitude();
                    AppConfig.userLongitude = (float)location.getLongitude();
                }
            }
            // Redraws first, then setText runs the watcher, which validates the radius and may
            // redraw again.
            refreshMarker(radiusKm,AppConfig.userLatitude,AppConfig.userLongitude,statusText,radiusEdit,saveButton,decreaseButton,increaseButton);
            radiusEdit.setText(String.valueOf(radiusKm), TextView.BufferType.EDITABLE);
            // Keeps the Save pair in step with the possibly updated AppConfig coordinates.
            lastLat = AppConfig.userLatitude;
            lastLon = AppConfig.userLongitude;
        }
    }

    public float getLastLon() {
        return lastLon;
    }

    public long getRadiusKm() {
        return radiusKm;
    }

    public boolean isSaved(){
        return saved;
    }

    /**
     * The unset test uses AppConfig.userLatitude/userLongitude, not the lat/lon arguments. The
     * 1000 latitude marks "do not draw" because no real latitude reaches that value.
     */
    public void refreshMarker(long radiusKm, float lat, float lon, TextView statusText1, EditText radiusEdit1, Button saveButton1, Button decreaseButton1, Button increaseButton1){
        boolean enableBtn = false;
        if (AppConfig.userLatitude == 0.0 && AppConfig.userLongitude == 0.0){
            lat = 1000.0F;
        }
        if (map != null && lat!=1000.0F) {
            LatLng lastLatLng = new LatLng(lat, lon);
            String[] latlon = EqUtils.formatCoordinates(lastLatLng.latitude, lastLatLng.longitude);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(lastLatLng);
                markerOptions.title(latlon[0] + " : " + latlon[1]);
                statusText1.setText(latlon[0] + " : " + latlon[1]);
                // Clearing removes the previous marker and circle, so only one of each is shown.
                map.clear();
                map.animateCamera(CameraUpdateFactory.newLatLng(lastLatLng));
                map.addMarker(markerOptions).showInfoWindow();
                radiusEdit1.setEnabled(true);
                // A zero radius draws the marker but no circle, and leaves Save and the step
                // buttons disabled.
                if (radiusKm > 0) {
                    long rd = radiusKm;
                    if (AppConfig.unitSystem.equals("imperial")) {
                        // miles to km
                        double d =  rd / 0.621371;
                        rd = (long) EqUtils.round(d,0);
                    }
                    CircleOptions circleOptions = new CircleOptions()
                            .strokeWidth(2).center(lastLatLng).strokeColor(Color.YELLOW).radius((rd) * 1000);
                    map.addCircle(circleOptions);
                    // Writing into an empty field fires the watcher, which calls this method again
                    // with the same radius.
                    if (radiusEdit1.getText().toString().equals("")) {
                        radiusEdit1.setText(String.valueOf(radiusKm), TextView.BufferType.EDITABLE);
                    }
                    enableBtn = true;
                }
        }
        // The buttons are enabled only when a marker was drawn and the radius is above 0;
        // otherwise all three are disabled.
        saveButton1.setEnabled(enableBtn);
        decreaseButton1.setEnabled(enableBtn);
        increaseButton1.setEnabled(enableBtn);
    }

    /**
     * Without the permission flag, the checkbox is disabled and unchecked, and isManualLocation is
     * forced to true and stored. If isManualLocation is true, GPS updates are stopped and
     * lastLocation mirrors the stored coordinates. Otherwise this dialog becomes the GPSTracker
     * callback and a fix is requested.
     */
    public void updateGpsMode(){
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (AppConfig.isLocationPermissionGranted) {
            gpsCheckBox.setEnabled(true);
            if (AppConfig.isManualLocation) {
                gpsCheckBox.setChecked(false);
            } else {
                gpsCheckBox.setChecked(true);
            }
        } else {
            gpsCheckBox.setEnabled(false);
            gpsCheckBox.setChecked(false);
            gpsCheckBox.setText(StringIds.gpsNoPermissionText);
            // The unchecked box makes isManualLocation true, and that value is stored at once
            // under gpsEnabledKey.
            AppConfig.isManualLocation = !gpsCheckBox.isChecked();
            preferences.edit().putBoolean(context.getResources().getString(StringIds.gpsEnabledKey), !gpsCheckBox.isChecked()).apply();
        }

        if(AppConfig.isManualLocation){
            if (gpsTracker == null){
                gpsTracker = new GPSTracker(context);
            }
            gpsTracker.stopLocationUpdates();
            if (EqMainActivity.lastLocation != null) {
                EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
                EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
            } else {
                EqMainActivity.lastLocation = new Location("");
                EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
                EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
            }
            // Records the real coarse-location permission for the next load of
            // AppConfig.isLocationPermissionGranted; the current AppConfig value is not changed
            // here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                preferences.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
            } else {
                preferences.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
            }
        } else {
            if (gpsTracker == null)
                gpsTracker = new GPSTracker(context);
            if (gpsTracker != null)
                gpsTracker.setLocationCallback(this);
            boolean hasCoarseLocationPermission = EasyPermissions.hasPermissions(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!hasCoarseLocationPermission) {
                preferences.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
            } else {
                preferences.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
                statusText.setText(StringIds.searchingText);
                // The boolean only sets locationFound and the status text; coordinates reach this
                // class through onLocation.
                boolean locOk = gpsTracker.requestLocation(true);
                if (!locOk){
                    statusText.setText(StringIds.statusLocationNotFound);
                    locationFound = false;
                } else {
                    locationFound = true;
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps only move the location while isManualLocation is true. In the other mode a
                // toast is shown instead.
                if (AppConfig.isManualLocation) {
                    lastLat = (float) latLng.latitude;
                    lastLon = (float) latLng.longitude;
                    AppConfig.userLatitude = lastLat;
                    AppConfig.userLongitude = lastLon;
                    refreshMarker(radiusKm, AppConfig.userLatitude, AppConfig.userLongitude, statusText, radiusEdit, saveButton, decreaseButton, increaseButton);
                } else {
                    Toast.makeText(context, StringIds.gpsModeRequiredMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        // The names are matched against string resources; any unmatched name falls back to hybrid,
        // the same as the explicit hybrid case.
        if(AppConfig.mapTypeName.equals(context.getResources().getString(StringIds.mapTypeNormalName))){
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (AppConfig.mapTypeName.equals(context.getResources().getString(StringIds.mapTypeHybridName))){
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }  else if (AppConfig.mapTypeName.equals(context.getResources().getString(StringIds.mapTypeSatelliteName))){
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }  else if (AppConfig.mapTypeName.equals(context.getResources().getString(StringIds.mapTypeTerrainName))){
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        LatLng lastLatLng;
        // Without a location the camera only centres on 0/0 and no marker or circle is drawn.
        if (AppConfig.userLatitude == 0.0 && AppConfig.userLongitude == 0.0) {
            lastLatLng = new LatLng(0, 0);
        }else {
            lastLatLng = new LatLng(AppConfig.userLatitude, AppConfig.userLongitude);
            refreshMarker(radiusKm,AppConfig.userLatitude,AppConfig.userLongitude,statusText,radiusEdit,saveButton,decreaseButton,increaseButton);
        }
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Zooming to the map's minimum level shows the widest view around the chosen point.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, googleMap.getMinZoomLevel()));
    }
}
