/*
 * Runs the screen that adds or edits one alert zone: a name, minimum magnitudes for message, sound
 * and voice, an optional alert magnitude with an and/or depth rule, a quiet-hours bypass, and a
 * centre and radius picked in a map dialog. The zone centre, radius and edited index live in
 * activity fields shared by onCreate, the map dialog and the save handler, where a latitude of
 * 1000 and a radius of 0 mean "not chosen yet". Every field listener re-reads all magnitude fields
 * through the checkInput helpers, then calls checkWarningsAndErrors and checkIfEnableSaveButton,
 * so the error markers, warning rows and save button follow the latest input. Saving writes the
 * zone into ListZoneActivity.myZonesArray, stores that list, and returns RESULT_OK to the caller.
 */
package com.bravotro.android.earthquakestracker.zones;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravotro.android.earthquakestracker.DrawableIds;
import com.bravotro.android.earthquakestracker.ResourceIds;
import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.StringIds;
import com.bravotro.android.earthquakestracker.MiscResourceIds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;

public class DefineZonesActivity extends AppCompatActivity {
    /**
     * Stays null until the map dialog's onMapReady runs. It is kept after the dialog closes, so a
     * later opening finds it non-null, and onMapReady then skips reloading the stored zone's
     * centre and radius.
     */
    GoogleMap mGoogleMap = null;
    /**
     * 1000 is out of range for a latitude and marks "no centre chosen". The save button, the
     * main-screen labels and the map drawing all test zoneLat against 1000 before using the
     * centre.
     */
    float zoneLat = 1000, zoneLong = 1000;
    /**
     * Zone radius in the unit shown to the user: kilometres for "metric", miles otherwise. It is
     * converted to metres only when circles are drawn; 0 means no radius yet and keeps the save
     * button disabled.
     */
    long radius = 0;
    /**
     * Set from the "key" intent extra: -1 means a new zone is being added, any other value is the
     * position in ListZoneActivity.myZonesArray of the zone being edited.
     */
    int listIndex;

    EditText etZoneName, etVoiceMinMag;
    EditText  etMessageMinMag, etSoundMinMag, etZoneAlertDeeperThan;
    EditText etZoneAlertMinMag;
    Spinner spinnerZoneAlertAndOr;

    TextView tvDefineZoneCenterLocation;
    TextView tvDefineZoneRadius;
    Button saveButton;
    LinearLayout layoutDefZoneMinMagMessageError, layoutDefZoneMinMagSoundError, layoutDefZoneMinMagVoiceError, layoutDefZoneMinMagAlertError, layoutDefZoneCoordError;
    ImageView imageDefZoneMinMagMessageError, imageDefZoneMinMagSoundError, imageDefZoneMinMagVoiceError, imageDefZoneMinMagAlertError, imageDefZoneCoordError;
    TextView tvDefZoneMinMagMessageError, tvDefZoneMinMagSoundError, tvDefZoneMinMagVoiceError, tvDefZoneMinMagAlertError, tvDefZoneCoordError;
    CheckBox checkBoxZoneBypassQuietHours;
    ImageButton imageButtonHelpAlertMag;

    /**
     * Created inside the map dialog, so it is null until onClickShowMap has run once;
     * placeMarkerAndCircle checks it for null before reading it.
     */
    CheckBox checkBoxShowAllMyZones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views, hides all error rows, and disables the alert fields until a valid
        // message magnitude is entered. It then attaches the field listeners, fills the form from
        // the stored zone in edit mode, and finally re-evaluates the save button and the settings
        // summary.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.defineZones);

        layoutDefZoneMinMagMessageError = (LinearLayout)findViewById(ResourceIds.layoutDefZoneMinMagMessageError);
        layoutDefZoneMinMagMessageError.setVisibility(View.GONE);
        tvDefZoneMinMagMessageError = (TextView)findViewById(ResourceIds.tvDefZoneMinMagMessageError);
        imageDefZoneMinMagMessageError = (ImageView)findViewById(ResourceIds.imageDefZoneMinMagMessageError);
        layoutDefZoneMinMagSoundError = (LinearLayout)findViewById(ResourceIds.layoutDefZoneMinMagSoundError);
        layoutDefZoneMinMagSoundError.setVisibility(View.GONE);
        tvDefZoneMinMagSoundError = (TextView)findViewById(ResourceIds.tvDefZoneMinMagSoundError);
        imageDefZoneMinMagSoundError = (ImageView)findViewById(ResourceIds.imageDefZoneMinMagSoundError);
        layoutDefZoneMinMagVoiceError = (LinearLayout)findViewById(ResourceIds.layoutDefZoneMinMagVoiceError);
        layoutDefZoneMinMagVoiceError.setVisibility(View.GONE);
        tvDefZoneMinMagVoiceError = (TextView)findViewById(ResourceIds.tvDefZoneMinMagVoiceError);
        imageDefZoneMinMagVoiceError = (ImageView)findViewById(ResourceIds.imageDefZoneMinMagVoiceError);
        layoutDefZoneMinMagAlertError = (LinearLayout)findViewById(ResourceIds.layoutDefZoneMinMagAlertError);
        layoutDefZoneMinMagAlertError.setVisibility(View.GONE);
        tvDefZoneMinMagAlertError = (TextView)findViewById(ResourceIds.tvDefZoneMinMagAlertError);
        imageDefZoneMinMagAlertError = (ImageView)findViewById(ResourceIds.imageDefZoneMinMagAlertError);

        layoutDefZoneCoordError = (LinearLayout)findViewById(ResourceIds.layoutDefZoneCoordError);
        layoutDefZoneCoordError.setVisibility(View.GONE);
        tvDefZoneCoordError = (TextView)findViewById(ResourceIds.tvDefZoneCoordError);
        imageDefZoneCoordError = (ImageView)findViewById(ResourceIds.imageDefZoneCoordError);

        tvDefineZoneCenterLocation = (TextView)findViewById(ResourceIds.tvDefineZoneCenterLocation);
        tvDefineZoneRadius = (TextView)findViewById(ResourceIds.tvDefineZoneRadius);

        saveButton = (Button)findViewById(ResourceIds.saveButton);

        etZoneName = (EditText) findViewById(ResourceIds.etZoneName);
        etMessageMinMag = (EditText) findViewById(ResourceIds.etMessageMinMag);
        etSoundMinMag = (EditText) findViewById(ResourceIds.etSoundMinMag);
        etVoiceMinMag = (EditText) findViewById(ResourceIds.etVoiceMinMag);

        etZoneAlertMinMag = (EditText) findViewById(ResourceIds.etZoneAlertMinMag);
        // The alert magnitude, depth, and/or spinner and the bypass checkbox start disabled; the
        // message magnitude listener enables them once the message field holds a valid value.
        etZoneAlertMinMag.setEnabled(false);
        etZoneAlertDeeperThan = (EditText) findViewById(ResourceIds.etZoneAlertDeeperThan);
        etZoneAlertDeeperThan.setEnabled(false);
        spinnerZoneAlertAndOr = (Spinner) findViewById(ResourceIds.spinnerZoneAlertAndOr);
        spinnerZoneAlertAndOr.setEnabled(false);

        // Any unit system other than "metric" is labelled in miles. The same metric/miles choice
        // is repeated wherever a radius is shown.
        if (AppConfig.unitSystem.equals("metric"))
        {
            TextView textViewDefineZoneRadius = (TextView)findViewById(ResourceIds.tvDefineZoneRadiusLabel);
            textViewDefineZoneRadius.setText(getString(StringIds.zoneRadiusLabel) + "(Km):");
        }else{
            TextView textViewDefineZoneRadius = (TextView)findViewById(ResourceIds.tvDefineZoneRadiusLabel);
            textViewDefineZoneRadius.setText(getString(StringIds.zoneRadiusLabel) + "(miles):");
        }

        checkBoxZoneBypassQuietHours = (CheckBox) findViewById(ResourceIds.checkBoxZoneBypassQuietHours);
        checkBoxZoneBypassQuietHours.setEnabled(false);

        imageButtonHelpAlertMag = (ImageButton)findViewById(ResourceIds.imageButtonHelpAlertMag);
        imageButtonHelpAlertMag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wrapping the activity in a ContextThemeWrapper gives the help dialog the
                // MiscResourceIds.resourceId theme. The OK button has an empty handler because an
                // AlertDialog closes itself when a button is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(DefineZonesActivity.this,
                                MiscResourceIds.resourceId));

                String AlertHelpText = "1. " + getString(StringIds.alertHelpFirst) +
                        "\n2. " + getString(StringIds.alertHelpSecond) +
                        "\n3. " + getString(StringIds.alertHelpThird) +
                        "\n4. " + getString(StringIds.alertHelpFourth);
                builder
                        .setTitle(StringIds.alertHelpTitle)
                        .setMessage(AlertHelpText)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setIcon(android.R.drawable.ic_menu_help)
                        .create().show();
            }
        });

        //Add listeners to the fields
        etZoneName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name field only affects the save button, so no magnitude re-check is needed
                // here.
                checkIfEnableSaveButton(null);
            }
        });

        etMessageMinMag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged runs before afterTextChanged, so this only flags text that is not
                // a number; the checkInputMagnitude calls in afterTextChanged then set or clear
                // the final error for the same field.
                checkInput(etMessageMinMag);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passing the message field limits this check to that field, so a still-empty
                // sound or voice field does not block the save button at this point; the raise
                // below then fills them.
                checkIfEnableSaveButton(etMessageMinMag);
                double  minMagMessage = -1, minMagSound = 0, minMagVoice = 0, minMagAlert = 0;

                // Sound, voice and the alert settings are only enabled while the message magnitude
                // is a valid number in (0, 35]. Clearing or breaking the message field disables
                // them again without clearing their text.
                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                    if (minMagMessage > 0){
                        etSoundMinMag.setEnabled(true);
                        etVoiceMinMag.setEnabled(true);
                        etZoneAlertMinMag.setEnabled(true);
                        etZoneAlertDeeperThan.setEnabled(true);
                        spinnerZoneAlertAndOr.setEnabled(true);
                    }else{
                        etSoundMinMag.setEnabled(false);
                        etVoiceMinMag.setEnabled(false);
                        etZoneAlertMinMag.setEnabled(false);
                        etZoneAlertDeeperThan.setEnabled(false);
                        spinnerZoneAlertAndOr.setEnabled(false);
                    }
                }else
                {
                    etSoundMinMag.setEnabled(false);
                    etVoiceMinMag.setEnabled(false);
                    etZoneAlertMinMag.setEnabled(false);
                    etZoneAlertDeeperThan.setEnabled(false);
                    spinnerZoneAlertAndOr.setEnabled(false);
                }

                // The message value read above is the lower bound here. With an empty or invalid
                // message it stays -1, which turns off the "not lower than message" check in
                // checkInputMagnitude and checkInputAlertMagnitude.
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }
                //min magnitude sound and voice should not be lower than min magnitude message
                //if they are, then set them to the minmagniude for message
                if (minMagSound < minMagMessage && minMagMessage != -1)
                {
                    // For example, message 4.5 and sound 3.0: the check above rejects 3.0, so
                    // minMagSound stays 0, and 0 < 4.5 rewrites the sound field to "4.5". An empty
                    // sound field is raised the same way. The setText call fires the sound field's
                    // own listener, which re-validates it.
                    etSoundMinMag.setText(Double.toString(minMagMessage));
                    minMagSound = minMagMessage;
                }
                if (minMagVoice < minMagMessage && minMagMessage != -1)
                {
                    etVoiceMinMag.setText(Double.toString(minMagMessage));
                    minMagVoice = minMagMessage;
                }

                checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);
            }
        });

        etSoundMinMag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(etSoundMinMag);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkIfEnableSaveButton(etSoundMinMag);

                // Message, sound, voice and the spinner all rebuild the same four values in the
                // same order: the message magnitude first, because it is the lower bound for the
                // other three. Unlike the message listener, these listeners never rewrite a field.
                double  minMagMessage = -1, minMagSound = 0, minMagVoice = 0, minMagAlert = 0;

                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }
               checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);
            }
        });

        etVoiceMinMag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(etVoiceMinMag);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkIfEnableSaveButton(etVoiceMinMag);

                double  minMagMessage = -1, minMagSound = 0, minMagVoice = 0, minMagAlert = 0;

                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }
                checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);
            }
        });

        spinnerZoneAlertAndOr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This runs both on a user choice and on programmatic setSelection calls,
                // including the initial selection and the reset made by the dialog below.
                checkIfEnableSaveButton(null);

                double  minMagMessage = -1, minMagSound = 0, minMagVoice = 0, minMagAlert = 0;

                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }
                checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);

                // "or" means the rule can match on depth alone, so a depth value is required.
                // Until it is given, the non-cancellable dialog forces an acknowledgement and
                // switches the spinner back to position 0. That reselection runs this listener
                // again.
                if (etZoneAlertDeeperThan.getText().toString().equals("") && spinnerZoneAlertAndOr.getItemAtPosition(position).equals("or"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(
                                    DefineZonesActivity.this,
                                    MiscResourceIds.resourceId));

                    builder
                            .setTitle(StringIds.depthRequiredTitle)
                            .setMessage(StringIds.depthRequiredMessage)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    spinnerZoneAlertAndOr.setSelection(0);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .create().show();
                }

                // Runs after the dialog is built, so the depth field's error marker reflects the
                // selection made now, before any reset from the dialog's OK button.
                checkInputAlertDeeperThan(etZoneAlertDeeperThan, spinnerZoneAlertAndOr);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        etZoneAlertDeeperThan.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Depth is re-checked on every keystroke because its validity depends on the
                // spinner: an empty depth is accepted with "and" but rejected with "or".
                checkInputAlertDeeperThan(etZoneAlertDeeperThan, spinnerZoneAlertAndOr);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkIfEnableSaveButton(null);
                double  minMagMessage = -1  , minMagSound = 0, minMagVoice = 0, minMagAlert = 0;

                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }
                checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);
            }
        });

        etZoneAlertMinMag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkInput(etZoneAlertMinMag);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The alert field does not call checkIfEnableSaveButton with itself. An empty
                // alert magnitude is allowed, so the full check at the end of this listener
                // decides instead.
                double  minMagMessage = -1, minMagSound = 0, minMagVoice = 0, minMagAlert = 0;

                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }
                checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);

                // The quiet-hours bypass only makes sense when an alert rule exists: a valid alert
                // magnitude, or "or" with a depth filled in.
                boolean bypassButtonValue = false;
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage) || (spinnerZoneAlertAndOr.getSelectedItem().toString().equals("or") && !etZoneAlertDeeperThan.getText().toString().equals("")) ){
                    bypassButtonValue = true;
                }
                // The save button state set here is only provisional;
                // checkIfEnableSaveButton(null) below recomputes it from all fields and overwrites
                // it, so this order must be kept.
                saveButton.setEnabled(bypassButtonValue);
                checkBoxZoneBypassQuietHours.setEnabled(bypassButtonValue);
                checkIfEnableSaveButton(null);
            }
        });


        // In edit mode the setText calls below fire the field listeners while zoneLat is still
        // 1000, so the save button is held disabled until the final checkIfEnableSaveButton after
        // the centre and radius are loaded.
        Intent intent = getIntent();
        if (intent != null) {
            listIndex = intent.getIntExtra("key", -1);
            // Add mode only needs to disable sound and voice; the alert fields were already
            // disabled when the views were bound.
            if (listIndex == -1)//add
            {
                etSoundMinMag.setEnabled(false);
                etVoiceMinMag.setEnabled(false);
            } else // edit
            {
                // The index comes from the calling list screen and is used directly as a position
                // in the shared static list.
                ZoneStructv2 zoneStruct = ListZoneActivity.myZonesArray.get(listIndex);
                if (zoneStruct != null) {
                    etZoneName.setText(zoneStruct.zoneName);
                    // Setting the message first fires its listener, which may overwrite the
                    // still-empty sound and voice fields with the message value. The stored sound
                    // and voice values are written right after, so they replace whatever the
                    // listener put there.
                    etMessageMinMag.setText(String.valueOf(zoneStruct.minMagMessage));
                    etSoundMinMag.setText(String.valueOf(zoneStruct.minMagSound));
                    etVoiceMinMag.setText(String.valueOf(zoneStruct.minMagVoice));
                    // Stored values use sentinels: an alert magnitude of 0.0 means "no alert
                    // magnitude" and a depth of 1000 means "no depth". In both cases the field is
                    // left empty, and saving writes the same sentinels back for empty fields.
                    if (zoneStruct.minMagAlert != 0.0)
                    {
                        etZoneAlertMinMag.setText(String.valueOf(zoneStruct.minMagAlert));
                    }
                    if (zoneStruct.zoneDepth != 1000)
                    {
                        etZoneAlertDeeperThan.setText(String.valueOf(zoneStruct.zoneDepth));
                    }
                    // Position 1 of the spinner is taken to be "or" and position 0 to be "and";
                    // any other stored value falls back to position 0.
                    if (zoneStruct.zoneAndOr.equals("or"))
                    {
                        spinnerZoneAlertAndOr.setSelection(1);
                    }else{
                        spinnerZoneAlertAndOr.setSelection(0);
                    }
                    // Using the stored message value as its own lower bound means only a value ≤
                    // 0, above 35 or not a number fails here. In that case the dependent fields
                    // are disabled, matching what the message listener does.
                    if (!checkInputMagnitude(etMessageMinMag, zoneStruct.minMagMessage))
                    {
                        etSoundMinMag.setEnabled(false);
                        etVoiceMinMag.setEnabled(false);
                        etZoneAlertMinMag.setEnabled(false);
                        etZoneAlertDeeperThan.setEnabled(false);
                        spinnerZoneAlertAndOr.setEnabled(false);
                    }

                    // The centre is narrowed to float, the type of the activity fields, so the
                    // coordinates keep float precision from here until saving.
                    zoneLat = (float) zoneStruct.zoneCenterLat;
                    zoneLong = (float) zoneStruct.zoneCenterLon;
                    radius = zoneStruct.zoneRadius;
                    checkBoxZoneBypassQuietHours.setChecked(zoneStruct.bypassQuietHours);
                    // Uses the stored numbers directly rather than re-parsing the fields, so the
                    // warning rows appear as soon as an existing zone opens.
                    checkWarningsAndErrors(zoneStruct.minMagMessage, zoneStruct.minMagSound, zoneStruct.minMagVoice, zoneStruct.minMagAlert);

                    boolean bypassButtonValue = false;
                    if (checkInputAlertMagnitude(etZoneAlertMinMag, zoneStruct.minMagMessage) || (spinnerZoneAlertAndOr.getSelectedItem().toString().equals("or")  && !etZoneAlertDeeperThan.getText().toString().equals("")) ){
                        bypassButtonValue = true;
                    }
                    checkBoxZoneBypassQuietHours.setEnabled(bypassButtonValue);
                }
            }
        }
        // Fills the centre and radius labels only when both were loaded; in add mode they keep
        // their layout text until the map dialog's OK button sets them.
        if (zoneLat != 1000 && radius != 0)
        {
            String[] latLong = EqUtils.formatCoordinates(zoneLat, zoneLong);
            tvDefineZoneCenterLocation.setText(latLong[0] + " : " + latLong[1]);
            String rad = String.valueOf(radius);
            if (AppConfig.unitSystem.equals("metric")){
                rad += " km";
            }else {
                rad += " miles";
            }
            tvDefineZoneRadius.setText(rad);
        }
        // This must come after zoneLat and radius are set, since the field listeners fired earlier
        // saw the "not chosen" values and disabled saving.
        checkIfEnableSaveButton(null);
        updateNotificationWindowStatus();
    }

    //**************************************************************************************************************
    // Show the warnings and errors for the magnitudes, the alert settings and the zone
    //**************************************************************************************************************
    public void checkWarningsAndErrors(double minMagMessage, double minMagSound, double minMagVoice, double minMagAlert){
        // Each magnitude row is hidden first and shown again only if a check fails, so a fixed
        // value clears its old message. A message magnitude of -1 (empty or invalid) or 0.0
        // suppresses every magnitude row.
        layoutDefZoneMinMagMessageError.setVisibility(View.GONE);

        if (minMagMessage != 0.0 && minMagMessage != -1) //-1 don't display any message
        {
            // ListZoneActivity.CheckMagnitude grades a value against a configured level and
            // returns CHECK_RESULT_RED or CHECK_RESULT_YELLOW. Message is graded against
            // AppConfig.maxRadius, sound against AppConfig.alertThreshold and voice against
            // AppConfig.maxMagnitude, each named in its warning text.
            int errCode = ListZoneActivity.CheckMagnitude(minMagMessage, AppConfig.maxRadius);
            if (errCode == ListZoneActivity.CHECK_RESULT_RED){
                layoutDefZoneMinMagMessageError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagMessageError.setImageResource(DrawableIds.errorIcon); //error icon
                tvDefZoneMinMagMessageError.setText(getString(StringIds.magnitudeErrorPrefix) + " " + AppConfig.defaultMagnitude + getString(StringIds.magnitudeErrorSuffix));
            }else if (errCode == ListZoneActivity.CHECK_RESULT_YELLOW)
            {
                layoutDefZoneMinMagMessageError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagMessageError.setImageResource(DrawableIds.warningIcon); //warning icon
                tvDefZoneMinMagMessageError.setText(getString(StringIds.magnitudeWarningPrefix) + " " + minMagMessage + " " + getString(StringIds.messageWarningText) + " " + AppConfig.maxRadius + ". " + getString(StringIds.messageWarningDetail) + getString(StringIds.messageWarningAdvice));
            }
        }
        layoutDefZoneMinMagSoundError.setVisibility(View.GONE);
        // The sound and voice rows are shown only while a message magnitude exists, because the
        // "below message" branch compares against it. Callers pass 0 for an empty or invalid
        // field, which hides the row.
        if (minMagSound != 0.0 && minMagMessage != -1) //-1 don't display any message
        {
            int errCode  = ListZoneActivity.CheckMagnitude(minMagSound, AppConfig.alertThreshold);
            if (errCode == ListZoneActivity.CHECK_RESULT_RED){
                layoutDefZoneMinMagSoundError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagSoundError.setImageResource(DrawableIds.errorIcon); //error icon
                tvDefZoneMinMagSoundError.setText(getString(StringIds.magnitudeErrorPrefix) + " " + AppConfig.defaultMagnitude + getString(StringIds.magnitudeErrorSuffix));
            }else if (errCode == ListZoneActivity.CHECK_RESULT_YELLOW)
            {
                layoutDefZoneMinMagSoundError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagSoundError.setImageResource(DrawableIds.warningIcon); //warning icon
                tvDefZoneMinMagSoundError.setText(getString(StringIds.magnitudeWarningPrefix) + " " + minMagSound + " " + getString(StringIds.soundWarningText) + " " + AppConfig.alertThreshold + ". " + getString(StringIds.soundWarningDetail) + getString(StringIds.soundWarningAdvice));
            }else if (minMagSound < minMagMessage)
            {
                // This is reached only when CheckMagnitude gives neither red nor yellow. For
                // example, message 5.0 and sound 4.0 show this error unless the graded check
                // already flagged 4.0.
                layoutDefZoneMinMagSoundError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagSoundError.setImageResource(DrawableIds.errorIcon); //error icon
                tvDefZoneMinMagSoundError.setText("Sound magnitude should be equal or greater than message magnitude");
            }
        }
        layoutDefZoneMinMagVoiceError.setVisibility(View.GONE);
        if (minMagVoice != 0.0 && minMagMessage != -1) //-1 don't display any message
        {

            int errCode = ListZoneActivity.CheckMagnitude(minMagVoice, AppConfig.maxMagnitude);
            if (errCode == ListZoneActivity.CHECK_RESULT_RED){
                layoutDefZoneMinMagVoiceError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagVoiceError.setImageResource(DrawableIds.errorIcon); //error icon
                tvDefZoneMinMagVoiceError.setText(getString(StringIds.magnitudeErrorPrefix) + " " + AppConfig.defaultMagnitude + " " + getString(StringIds.magnitudeErrorSuffix));
            }else if (errCode == ListZoneActivity.CHECK_RESULT_YELLOW)
            {
                layoutDefZoneMinMagVoiceError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagVoiceError.setImageResource(DrawableIds.warningIcon); //warning icon
                tvDefZoneMinMagVoiceError.setText(getString(StringIds.magnitudeWarningPrefix) + " " + minMagVoice + " " + getString(StringIds.voiceWarningText) + " " + AppConfig.maxMagnitude + ". " + getString(StringIds.voiceWarningDetail) + getString(StringIds.voiceWarningAdvice));
            }else if (minMagVoice < minMagMessage)
            {
                layoutDefZoneMinMagVoiceError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagVoiceError.setImageResource(DrawableIds.errorIcon); //error icon
                tvDefZoneMinMagVoiceError.setText(getString(StringIds.errorVoiceBelowMessage));
            }
        }
        // The alert row serves two checks. The "below message" warning is set first, and the
        // missing-depth error below can overwrite it, so the error wins when both apply.
        layoutDefZoneMinMagAlertError.setVisibility(View.GONE);
        if (minMagAlert != 0.0 && minMagMessage != -1) //-1 don't display any message
        {
            if (minMagAlert < minMagMessage)
            {
                layoutDefZoneMinMagAlertError.setVisibility(View.VISIBLE);
                imageDefZoneMinMagAlertError.setImageResource(DrawableIds.warningIcon); //warning icon
                tvDefZoneMinMagAlertError.setText(getString(StringIds.warningAlertBelowMessage));
            }
        }
        spinnerZoneAlertAndOr.getSelectedItem().toString();
        // The missing-depth check does not depend on the message magnitude, so it shows even while
        // the magnitude rows are suppressed.
        if (spinnerZoneAlertAndOr.getSelectedItem().toString().equals("or") && etZoneAlertDeeperThan.getText().toString().equals(""))
        {
            layoutDefZoneMinMagAlertError.setVisibility(View.VISIBLE);
            imageDefZoneMinMagAlertError.setImageResource(DrawableIds.errorIcon); //error icon
            tvDefZoneMinMagAlertError.setText(getString(StringIds.errorDepthRequired));
        }

        // Both checks take no arguments and read their inputs elsewhere; the warning text is
        // picked by which of the two returned CHECK_RESULT_YELLOW.
        int serverCheck = ListZoneActivity.CheckServerBounderies();
        int depthCheck = ListZoneActivity.CheckDepth();
        if (serverCheck == ListZoneActivity.CHECK_RESULT_YELLOW || depthCheck == ListZoneActivity.CHECK_RESULT_YELLOW)
        {
            layoutDefZoneCoordError.setVisibility(View.VISIBLE);
            imageDefZoneCoordError.setImageResource(DrawableIds.warningIcon); //warning icon
            String msg = getString(StringIds.zoneCoordWarning);
            if (depthCheck == ListZoneActivity.CHECK_RESULT_YELLOW && serverCheck == ListZoneActivity.CHECK_RESULT_YELLOW)
            {
                msg += getString(StringIds.zoneDepthAndServerWarning);
            }else if (depthCheck == ListZoneActivity.CHECK_RESULT_YELLOW) {
                msg += getString(StringIds.zoneDepthWarning);
            }else if (serverCheck == ListZoneActivity.CHECK_RESULT_YELLOW) {
                msg += getString(StringIds.zoneServerWarning);
            }
            tvDefZoneCoordError.setText(msg);
        }
    }

    //**************************************************************************************************************
    // If the name is filled, the message is filled and the coordinates are filled, then enable the save button
    //**************************************************************************************************************
    public void checkIfEnableSaveButton(EditText et){
        // -1 stands for "no valid message magnitude" and disables the lower-bound check in the
        // helper calls below.
        double minMag = -1;
        if (checkInputMagnitude(etMessageMinMag, -1)){
            minMag = Double.parseDouble(etMessageMinMag.getEditableText().toString());
        }

        // The save button needs all of these: a centre (zoneLat not 1000), a positive radius, and
        // a non-empty name. Each failing test only clears isEnabled, so the checks can run in any
        // order.
        boolean isEnabled = true;
        if (zoneLat == 1000)
            isEnabled = false;
        if (radius <= 0)
            isEnabled = false;
        if (etZoneName.getText().toString().equals(""))
            isEnabled = false;
        // A null argument validates every field, which also refreshes every field's error marker
        // as a side effect. A field argument validates only that field, letting one listener avoid
        // flagging fields the user has not reached yet.
        if (et == null){
            if (!checkInputMagnitude(etMessageMinMag, minMag))
                isEnabled = false;
            if (!checkInputMagnitude(etSoundMinMag, minMag))
                isEnabled = false;
            if (!checkInputMagnitude(etVoiceMinMag, minMag))
                isEnabled = false;
            // An empty alert magnitude is allowed, since checkInputAlertMagnitude returns false
            // for empty text; only a filled, invalid value blocks saving.
            if (!checkInputAlertMagnitude(etZoneAlertMinMag, minMag) && !etZoneAlertMinMag.getEditableText().toString().equals(""))
                isEnabled = false;
            if (!checkInputAlertDeeperThan(etZoneAlertDeeperThan, spinnerZoneAlertAndOr))
                isEnabled = false;
        }else{
            if (!checkInputMagnitude(et, minMag))
                isEnabled = false;
        }
        saveButton.setEnabled(isEnabled);

        // Mirrors the rule in the alert-field listener and the edit-mode load: bypass is enabled
        // for a valid alert magnitude, or for "or" with a depth given.
        checkBoxZoneBypassQuietHours.setEnabled(checkInputAlertMagnitude(etZoneAlertMinMag, minMag) || (spinnerZoneAlertAndOr.getSelectedItem().toString().equals("or") && !etZoneAlertDeeperThan.getText().toString().equals("")) );
    }

    //**************************************************************************************************************
    // save the zone and send result OK back to parent window
    //**************************************************************************************************************
    public void onClickSaveButton(View v) {
        // This relies on the save button being enabled only after checkIfEnableSaveButton accepted
        // the fields. With an empty sound or voice field, Double.parseDouble would throw
        // NumberFormatException.
        if (listIndex == -1)//add
        {
            ZoneStructv2 zoneStruct = new ZoneStructv2();
            zoneStruct.zoneName = etZoneName.getText().toString();
            zoneStruct.minMagMessage = Double.parseDouble(etMessageMinMag.getText().toString());
            zoneStruct.minMagSound = Double.parseDouble(etSoundMinMag.getText().toString());
            zoneStruct.minMagVoice = Double.parseDouble(etVoiceMinMag.getText().toString());
            zoneStruct.zoneCenterLat = zoneLat;
            zoneStruct.zoneCenterLon = zoneLong;
            zoneStruct.zoneRadius = radius;
            String zoneAlertMagText = etZoneAlertMinMag.getText().toString();
            // Empty optional fields are stored as sentinels, 0.0 for the alert magnitude and 1000
            // for the depth, which the edit-mode load turns back into empty fields. The depth is
            // truncated by the int cast, so "12.7" is stored as 12.
            if (zoneAlertMagText.equals("")) zoneStruct.minMagAlert = 0.0;
                else zoneStruct.minMagAlert = Double.parseDouble(zoneAlertMagText);
            zoneStruct.zoneAndOr = spinnerZoneAlertAndOr.getSelectedItem().toString();
            if (etZoneAlertDeeperThan.getText().toString().equals("")) zoneStruct.zoneDepth = 1000;
                else zoneStruct.zoneDepth = (int) Double.parseDouble(etZoneAlertDeeperThan.getText().toString());
            zoneStruct.bypassQuietHours = checkBoxZoneBypassQuietHours.isChecked();
            // New zones always start active; edits leave isActive as it was.
            zoneStruct.isActive = true;

            // The list is reloaded from storage before the append, so the new zone is added to the
            // stored list rather than to whatever was in memory; the whole list is written back
            // below.
            ListZoneActivity.myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(getApplicationContext());
            ListZoneActivity.myZonesArray.add(zoneStruct);
        } else // edit
        {
            // Editing changes the zone object already in the shared list, so the list screen sees
            // the new values without reloading.
            ListZoneActivity.myZonesArray.get(listIndex).zoneName = etZoneName.getText().toString();
            ListZoneActivity.myZonesArray.get(listIndex).minMagMessage = Double.parseDouble(etMessageMinMag.getText().toString());
            ListZoneActivity.myZonesArray.get(listIndex).minMagSound = Double.parseDouble(etSoundMinMag.getText().toString());
            ListZoneActivity.myZonesArray.get(listIndex).minMagVoice = Double.parseDouble(etVoiceMinMag.getText().toString());
            ListZoneActivity.myZonesArray.get(listIndex).zoneCenterLat = zoneLat;
            ListZoneActivity.myZonesArray.get(listIndex).zoneCenterLon = zoneLong;
            ListZoneActivity.myZonesArray.get(listIndex).zoneRadius = radius;
            String zoneAlertMagText = etZoneAlertMinMag.getText().toString();
            if (zoneAlertMagText.equals("")) ListZoneActivity.myZonesArray.get(listIndex).minMagAlert = 0.0;
                else ListZoneActivity.myZonesArray.get(listIndex).minMagAlert = Double.parseDouble(zoneAlertMagText);
            ListZoneActivity.myZonesArray.get(listIndex).zoneAndOr = spinnerZoneAlertAndOr.getSelectedItem().toString();
            if (etZoneAlertDeeperThan.getText().toString().equals("")) ListZoneActivity.myZonesArray.get(listIndex).zoneDepth = 1000;
                else ListZoneActivity.myZonesArray.get(listIndex).zoneDepth = (int) Double.parseDouble(etZoneAlertDeeperThan.getText().toString());
            ListZoneActivity.myZonesArray.get(listIndex).bypassQuietHours = checkBoxZoneBypassQuietHours.isChecked();
        }
        // Both branches end here, so additions and edits are saved the same way before the result
        // is sent.
        ListZoneActivity.SaveZonesArrayToSD(getApplicationContext());

        // The caller receives RESULT_OK with an "OK" extra; leaving any other way gives no such
        // result.
        Intent intent = new Intent();
        intent.putExtra("OK", "ok");
        setResult(Activity.RESULT_OK, intent);
        DefineZonesActivity.super.finish();
    }

    //**************************************************************************************************************
    // Display all saved zones on the map, except the one being edited
    //**************************************************************************************************************
    public int placeAllMarkersOnMaps(){
        // Returns the number of zones in the list, including the skipped zone being edited, or 0
        // when there is no list or no map yet.
        if (ListZoneActivity.myZonesArray == null)
            return 0;
        if (mGoogleMap != null)
        {
            int index = 0;
            for (ZoneStructv2 zoneStruct : ListZoneActivity.myZonesArray) {
                // index is advanced before the test, so index-1 is the zone's position in the
                // list; the zone being edited is skipped because placeMarkerAndCircle draws it in
                // yellow. In add mode listIndex is -1 and no zone is skipped.
                index++;
                //do not display the zone that is being edited
                if (listIndex == index-1)
                    continue;

                // Active zones are outlined in green and inactive ones in red, so a switched-off
                // zone stays visible on the map.
                int mapCircleColor = 0;
                if (zoneStruct.isActive){
                    mapCircleColor = Color.GREEN;
                }else {
                    mapCircleColor = Color.RED;
                }
                LatLng ll = new LatLng(zoneStruct.zoneCenterLat, zoneStruct.zoneCenterLon);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(ll);
                mGoogleMap.addMarker(markerOptions);

                // Stored radii are in the user's unit, while the circle needs metres. For
                // imperial, dividing by 0.621371 turns miles into kilometres: 10 miles gives about
                // 16.09 km, drawn as about 16093 m.
                double kmRadius = zoneStruct.zoneRadius;
                if (AppConfig.unitSystem.equals("imperial")) {
                    kmRadius = zoneStruct.zoneRadius/.621371;
                }
                CircleOptions circleOptions = new CircleOptions()
                        .strokeWidth(2)
                        .center(ll)
                        .strokeColor(mapCircleColor)
                        .radius(kmRadius * 1000); // Radius in meters
                mGoogleMap.addCircle(circleOptions);
            }
            // The extra marker and blue circle are drawn only when AppConfig.userLatitude and
            // AppConfig.userLongitude are not both 0. The circle radius is passed in metres from
            // AppConfig.maxCacheBytes.
            if (!(AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0)) // if you need to draw it
            {
                LatLng ll = new LatLng(AppConfig.userLatitude, AppConfig.userLongitude);

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(ll);
                mGoogleMap.addMarker(markerOptions);

                CircleOptions circleOptions = new CircleOptions()
                        .strokeWidth(2)
                        .center(ll)
                        .strokeColor(Color.BLUE)
                        .radius(AppConfig.maxCacheBytes); // Radius in meters
                mGoogleMap.addCircle(circleOptions);
            }
            return ListZoneActivity.myZonesArray.size();
        }
        return 0;
    }

    //**************************************************************************************************************
    // Display the zone centre and its radius on the map
    //**************************************************************************************************************
    public void placeMarkerAndCircle(long radiusValue, float lat, float lon, TextView tvCoordinates, EditText etRadius, Button dialogButton, Button buttonMinus, Button buttonPlus)
    {
        boolean radiusIsValid = false;
        // Clearing the map first removes the previous marker and circle, so each call redraws from
        // scratch. The other saved zones are added again at the end when the show-all checkbox is
        // ticked.
        if (mGoogleMap != null && lat != 1000){
            LatLng ll =  new LatLng(lat, lon);
            String [] latLongText = EqUtils.formatCoordinates(ll.latitude, ll.longitude);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(ll);
            markerOptions.title(latLongText[0] + " : " + latLongText[1]);
            tvCoordinates.setText(latLongText[0] + " : " + latLongText[1]);

            mGoogleMap.clear();
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(ll));
            // showInfoWindow opens the marker's title, the formatted coordinates, without a tap.
            mGoogleMap.addMarker(markerOptions).showInfoWindow();

            etRadius.setEnabled(true);

            // Only a positive radius draws a circle and enables the dialog buttons. With no map,
            // or no centre (lat 1000), the buttons are disabled.
            if (radiusValue > 0)
            {
                radiusIsValid = true;

                // In imperial mode the miles are converted to kilometres and rounded. The (long)
                // cast then applies to kmRadius before multiplying, so any fraction is dropped: 10
                // miles gives 16.09 km, then 16, then 16000 m. In metric mode 50 gives 50000 m.
                double kmRadius = radiusValue;
                if (AppConfig.unitSystem.equals("imperial")) {
                    kmRadius = radiusValue/.621371;
                    kmRadius = EqUtils.round(kmRadius, 0);
                }
                CircleOptions circleOptions = new CircleOptions()
                        .strokeWidth(2)
                        .center(ll)
                        .strokeColor(Color.YELLOW)
                        .radius((long)kmRadius * 1000); // Radius in meters
                mGoogleMap.addCircle(circleOptions);
            }
        }
        dialogButton.setEnabled(radiusIsValid);
        buttonMinus.setEnabled(radiusIsValid);
        buttonPlus.setEnabled(radiusIsValid);

        // checkBoxShowAllMyZones is null until the first dialog is built; when it is ticked, the
        // other zones are redrawn because the clear above removed them.
        if (checkBoxShowAllMyZones != null){
            if (checkBoxShowAllMyZones.isChecked())
                placeAllMarkersOnMaps();
        }
    }

    //**************************************************************************************************************
    // Display the coordinates on the map when the edit button pressed
    //**************************************************************************************************************
    public void onClickShowMap(View view) {

        // The dialog's views and listeners are local to each opening, but the centre, radius and
        // map they change are activity fields. Changes made in the dialog therefore remain even if
        // it is closed without its OK button; only that button refreshes the main labels.
        Dialog dialog = new Dialog(DefineZonesActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getWindow can return null, so removing the dim is attempted inside a try block.
        try{
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }catch(Exception e){
            // the dialog keeps its default flags
        }
        dialog.setContentView(LayoutIds.zoneMapDialog);


        final Button dialogButton = (Button)dialog.findViewById(ResourceIds.dialogButton);
        final Button buttonMinus = (Button)dialog.findViewById(ResourceIds.buttonMinus);
        final Button buttonPlus = (Button)dialog.findViewById(ResourceIds.buttonPlus);

        TextView unitsTextView = (TextView)dialog.findViewById(ResourceIds.tvRadiusUnits);
        if (AppConfig.unitSystem.equals("metric"))
        {
            unitsTextView.setText("km");
        }else{
            unitsTextView.setText("miles");
        }
        final TextView tvCoordinates = (TextView)dialog.findViewById(ResourceIds.tvCoordinates);

        final EditText etRadius = (EditText) dialog.findViewById(ResourceIds.etRadius);
        // The radius field is enabled only once a centre exists; placeMarkerAndCircle enables it
        // after the first map click.
        if (zoneLat == 1000)
        {
            etRadius.setEnabled(false);
        }else{
            if (radius > 0) {
                // The radius is prefilled before the listener is attached, so filling it does not
                // trigger a redraw before the map is ready.
                etRadius.getText().append(String.valueOf(radius));
            }
        }

        etRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Radius edits are ignored until the map is ready, because drawing needs
                // mGoogleMap.
                if (mGoogleMap == null) return;
                if (s.toString().equals("")){
                    dialogButton.setEnabled(false);
                    buttonMinus.setEnabled(false);
                    buttonPlus.setEnabled(false);

                } else {
                    try {
                        // Long.parseLong rejects decimals, so "12.5" is reported as an invalid
                        // number. Values above 12000 are rejected and the buttons disabled, but
                        // the radius field keeps its previous value.
                        Long value = Long.parseLong(s.toString());
                        if (value > 12000) {
                            etRadius.setError(getString(StringIds.errorRadiusTooLarge));
                            dialogButton.setEnabled(false);
                            buttonMinus.setEnabled(false);
                            buttonPlus.setEnabled(false);
                        } else if (value < 0) {
                            // Resetting the text to "0" fires this listener again. The 0 then
                            // takes the last branch, which stores radius 0 and lets
                            // placeMarkerAndCircle disable the OK and plus/minus buttons.
                            radius = 0;
                            etRadius.setText(String.valueOf(radius));
                            buttonMinus.setEnabled(false);
                        }else {
                            radius = value;
                            placeMarkerAndCircle(value, zoneLat, zoneLong, tvCoordinates, etRadius, dialogButton, buttonMinus, buttonPlus);
                            etRadius.setError(null);
                        }
                    } catch (NumberFormatException nfe) {
                        // Any text that is not a whole number disables all three buttons until a
                        // valid radius is typed.
                        etRadius.setError(getString(StringIds.errorInvalidNumber));
                        dialogButton.setEnabled(false);
                        buttonMinus.setEnabled(false);
                        buttonPlus.setEnabled(false);
                    }
                }
            }
        });

        // MapsInitializer.initialize prepares the maps library before the map is used. A MapView
        // does not receive lifecycle calls by itself, so onCreate and onResume are forwarded by
        // hand here.
        MapView mapView = (MapView) dialog.findViewById(ResourceIds.mapView);
        MapsInitializer.initialize(this);

        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        // The checkbox starts disabled unless a map exists from an earlier opening and there is
        // something extra to show: a user location, or at least one saved zone. onMapReady repeats
        // the same test once the map is ready.
        checkBoxShowAllMyZones = (CheckBox) dialog.findViewById(ResourceIds.checkBoxShowAllMyZones);
        if (mGoogleMap == null) {
            checkBoxShowAllMyZones.setEnabled(false);
        }else{
            checkBoxShowAllMyZones.setEnabled(false);
            if (AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0) {
                if (ListZoneActivity.myZonesArray != null) {
                    if (ListZoneActivity.myZonesArray.size() >= 1)
                        checkBoxShowAllMyZones.setEnabled(true);
                }
            }else{
                checkBoxShowAllMyZones.setEnabled(true);
            }
        }

        checkBoxShowAllMyZones.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both states clear the map and redraw the zone; whether the other zones come back
                // is decided inside placeMarkerAndCircle from the checkbox state.
                if (buttonView.isChecked()){
                    mGoogleMap.clear();
                    placeMarkerAndCircle(radius, zoneLat, zoneLong, tvCoordinates, etRadius, dialogButton, buttonMinus, buttonPlus);
                }else {
                    mGoogleMap.clear();
                    placeMarkerAndCircle(radius, zoneLat, zoneLong, tvCoordinates, etRadius, dialogButton, buttonMinus, buttonPlus);
                }
            }
        });

        // Configure the map once it is ready
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // In edit mode, the centre and radius are loaded from the stored zone at the first
                // opening of this dialog only; later openings keep the values picked before.
                //listIndex is the zone index being modified
                if (listIndex != -1 && mGoogleMap == null) {
                    ZoneStructv2 zoneStruct = ListZoneActivity.myZonesArray.get(listIndex);
                    if (zoneStruct != null) {
                        zoneLat = (float) zoneStruct.zoneCenterLat;
                        zoneLong = (float) zoneStruct.zoneCenterLon;
                        radius = zoneStruct.zoneRadius;
                    }
                }
                mGoogleMap = googleMap;
                // A tap on the map moves the zone centre to the tapped point and redraws with the
                // current radius, which also enables the radius field.
                mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    public void onMapClick(LatLng point) {
                        zoneLat = (float) point.latitude;
                        zoneLong = (float) point.longitude;
                        placeMarkerAndCircle(radius, zoneLat, zoneLong, tvCoordinates, etRadius, dialogButton, buttonMinus, buttonPlus);
                    }
                });
                // AppConfig.mapTypeName is matched against the localized map-type names in the
                // string resources; a name that matches none of them falls back to hybrid.
                String mapTypeName =  AppConfig.mapTypeName;
                if (mapTypeName.equals(getApplicationContext().getResources().getString(StringIds.mapTypeNormal))) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                } else if (mapTypeName.equals(getApplicationContext().getResources().getString(StringIds.mapTypeHybrid))) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else if (mapTypeName.equals(getApplicationContext().getResources().getString(StringIds.mapTypeSatellite))) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                } else if (mapTypeName.equals(getApplicationContext().getResources().getString(StringIds.mapTypeTerrain))) {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                } else {
                    mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }

                CameraUpdate cameraUpdate;
                LatLng ll;
                // With no centre yet, the camera targets 0,0. With a centre, placeMarkerAndCircle
                // draws it before the camera moves.
                if (zoneLat == 1000) {
                    ll = new LatLng(0, 0);// no zone centre chosen yet
                }else{
                    ll = new LatLng(zoneLat, zoneLong);
                    placeMarkerAndCircle(radius, zoneLat, zoneLong, tvCoordinates, etRadius, dialogButton, buttonMinus, buttonPlus);
                }
                // Enables zoom controls
                mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
                // The camera is sent to the minimum zoom level, so the map opens fully zoomed out
                // around the centre. This camera move runs after the one started in
                // placeMarkerAndCircle and replaces it.
                float min = mGoogleMap.getMinZoomLevel();
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(ll, min);
                mGoogleMap.animateCamera(cameraUpdate);
                //allow displaying all the saved zones
                if (ListZoneActivity.myZonesArray != null) {
                    // The checkbox is enabled when there is at least one saved zone, or when
                    // AppConfig.userLatitude and AppConfig.userLongitude are not both 0. In that
                    // case placeAllMarkersOnMaps also draws the extra blue circle.
                    checkBoxShowAllMyZones.setEnabled(false);
                    if (AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0) {
                        if (ListZoneActivity.myZonesArray.size() >= 1) checkBoxShowAllMyZones.setEnabled(true);
                    }else{
                        checkBoxShowAllMyZones.setEnabled(true);
                    }
                }else{
                    checkBoxShowAllMyZones.setEnabled(false);
                }
            }
        });

        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radius field is changed by 25 before the text is set; the radius listener
                // then validates the new text. For example, 10 minus 25 gives -15, which the
                // listener resets to 0.
                etRadius.setText(String.valueOf(radius -= 25), TextView.BufferType.EDITABLE);
            }
        });

        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etRadius.setText(String.valueOf(radius += 25), TextView.BufferType.EDITABLE);
            }
        });

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main-screen labels change only when both a centre and a non-zero radius
                // exist; the warnings and the save button are refreshed either way.
                if (zoneLat != 1000 && radius != 0) {
                    String[] latLong = EqUtils.formatCoordinates(zoneLat, zoneLong);
                    tvDefineZoneCenterLocation.setText(latLong[0] + " : " + latLong[1]);
                    String rad = String.valueOf(radius);
                    if (AppConfig.unitSystem.equals("metric")) {
                        rad += " km";
                    } else {
                        rad += " miles";
                    }
                    tvDefineZoneRadius.setText(rad);
                }

                // The magnitudes are re-read in the same order as in the field listeners, message
                // first as the lower bound. This keeps the warning rows in step with the centre
                // and radius just chosen.
                checkIfEnableSaveButton(null);
                double minMagMessage = -1;
                if (checkInputMagnitude(etMessageMinMag, -1)){
                    minMagMessage = Double.parseDouble(etMessageMinMag.getEditableText().toString());
                }
                double minMagSound = 0;
                if (checkInputMagnitude(etSoundMinMag, minMagMessage)){
                    minMagSound = Double.parseDouble(etSoundMinMag.getEditableText().toString());
                }
                double minMagVoice = 0;
                if (checkInputMagnitude(etVoiceMinMag, minMagMessage)){
                    minMagVoice = Double.parseDouble(etVoiceMinMag.getEditableText().toString());
                }
                double minMagAlert = 0;
                if (checkInputAlertMagnitude(etZoneAlertMinMag, minMagMessage)){
                    minMagAlert = Double.parseDouble(etZoneAlertMinMag.getEditableText().toString());
                }

                checkWarningsAndErrors(minMagMessage, minMagSound, minMagVoice, minMagAlert);

                dialog.dismiss();
            }
        });

        // show is called only after all listeners are attached. onMapReady may run after this,
        // once the map is ready.
        dialog.show();
    }

    //**************************************************************************************************************
    // Check that the magnitude is above 0, at most 35 and not lower than minMag
    //**************************************************************************************************************
    public boolean checkInputMagnitude(EditText et, double minMag){
        // Returns true only for a number in (0, 35] that is not below minMag; a minMag of -1 turns
        // the lower-bound check off. For example, with minMag 4.5, "4.0" fails and "5" passes.
        // Every non-empty result also sets or clears the field's error marker.
        if (et == null)
            return false;
        Editable s = et.getEditableText();
        // Empty text fails without setting an error, so an untouched field is not marked red.
        if (s.toString().equals("")){
            return false;
        } else {
            try {
                double value = Double.parseDouble(s.toString());
                if (value <= 0)
                {
                    et.setError("standstill");
                    return false;
                }else if (value > 35)
                {
                    et.setError(getString(StringIds.errorMagnitudeTooLarge));
                    return false;
                }
                else if (value < minMag && minMag != -1)
                {
                    // This check runs last, so a value that is too high or not above zero reports
                    // that error first, even if it is also below minMag.
                    et.setError("Should not be lower than message magnitude!");
                    return false;
                }else {
                    et.setError(null);
                    return true;
                }
            } catch (NumberFormatException nfe) {
                et.setError(getString(StringIds.errorInvalidNumber));
                return false;
            }
        }
    }

    //**************************************************************************************************************
    // Check the depth value; it is required when "or" is selected and must not exceed 900
    //**************************************************************************************************************
    public boolean checkInputAlertDeeperThan(EditText et, Spinner spinnerZoneAlertAndOr){
        // Empty depth is accepted unless "or" is selected, because "or" can match on depth alone.
        // A filled value passes when it is a number up to 900; for example, "950" fails.
        if (et == null)
            return false;
        Editable s = et.getEditableText();
        if (s.toString().equals("")){
            if (spinnerZoneAlertAndOr.getSelectedItem().toString().equals("or")){
                et.setError(getString(StringIds.errorDepthRequired));
                return false;
            }else{
                et.setError(null);
                return true;
            }
        } else {
            try {
                double value = Double.parseDouble(s.toString());
                if (value > 900)
                {
                    et.setError(getString(StringIds.errorDepthTooLarge));
                    return false;
                }
                else {
                    et.setError(null);
                    return true;
                }
            } catch (NumberFormatException nfe) {
                et.setError(getString(StringIds.errorInvalidNumber));
                return false;
            }
        }
    }

    //**************************************************************************************************************
    // Check that the alert magnitude is at most 35 and not lower than minMag
    //**************************************************************************************************************
    public boolean checkInputAlertMagnitude(EditText et, double minMag){
        // Unlike checkInputMagnitude there is no zero floor here, so only the 35 ceiling and the
        // minMag bound apply. Empty text returns false, and callers that allow an empty alert
        // magnitude test for it separately.
        if (et == null)
            return false;
        Editable s = et.getEditableText();
        if (s.toString().equals("")){
            return false;
        } else {
            try {
                double value = Double.parseDouble(s.toString());
                if (value > 35)
                {
                    et.setError(getString(StringIds.errorMagnitudeTooLarge));
                    return false;
                }
                // Here the bound check runs separately after the ceiling; a value above 35 has
                // already returned.
                if (value < minMag && minMag != -1)
                {
                    et.setError("Should not be lower than message magnitude!");
                    return false;
                }else {
                    et.setError(null);
                    return true;
                }
            } catch (NumberFormatException nfe) {
                et.setError(getString(StringIds.errorInvalidNumber));
                return false;
            }
        }
    }

    //**************************************************************************************************************
    // Check that the value is a number; an empty value is allowed.
    //**************************************************************************************************************
    public boolean checkInput(EditText et){
        // Empty text counts as valid, and a valid number leaves any existing error in place;
        // clearing errors is left to the range checks that run in afterTextChanged.
        if (et == null)
            return false;
        Editable s = et.getEditableText();
        if (s.toString().equals(""))
        {
            return true;
        } else {
            try {
                Double.parseDouble(s.toString());
                return true;
            } catch (NumberFormatException nfe) {
                et.setError(getString(StringIds.errorInvalidNumber));
                return false;
            }
        }
    }

    //**************************************************************************************************************
    //Display the current notification settings
    //**************************************************************************************************************
    public void updateNotificationWindowStatus(){
        // Builds an HTML summary of the global notification settings, not of this zone, and shows
        // it in tvListViewSettings; onCreate calls it once, after the form is set up.
        String serviceStatus;
        if (AppConfig.isNotificationEnabled) {
            // A message magnitude that ListZoneActivity.getMagValue reports as the "all" string,
            // together with AppConfig.isCalibrated, shows the short "all" status instead of
            // magnitude and depth.
            boolean isAll = ListZoneActivity.getMagValue(AppConfig.maxRadius, false, this).equals(getString(StringIds.magnitudeAll));
            if (isAll && AppConfig.isCalibrated) {
                // The text is HTML because it passes through Html.fromHtml, so "<br>" breaks lines
                // and "&gt;" renders as ">".
                serviceStatus = "<br>" + getString(StringIds.notificationStatusLabel) + " " + getString(StringIds.statusAll) ;
            } else {
                String depth = "";
                // AppConfig.animationDelay is shown as a depth, and a value of 1000 is shown as
                // "any depth". For imperial it is multiplied by 0.62137, so 100 is shown as 62.137
                // miles.
                if (AppConfig.animationDelay == 1000) {
                    depth = getString(StringIds.anyDepth);
                }else {
                    if (AppConfig.unitSystem.equals("imperial")){
                        depth = "depth&gt;=" + +AppConfig.animationDelay*.62137 + " miles";
                    }else
                        depth = "depth&gt;=" +AppConfig.animationDelay + " Km";
                    }
                serviceStatus = "<br>" + getString(StringIds.notificationStatusLabel) + " " + ListZoneActivity.getMagValue(AppConfig.nearbyRadiusKm, true, this) + " " + AppConfig.platformCode + " " + depth ;
            }
        }else{
            serviceStatus = ("<br>" + getString(StringIds.notificationStatusLabel) + " " + getString(StringIds.statusOff)) ;
        }
        // The compass line is appended to the service line, so compassStatus carries both and is
        // the only status string used below.
        String compassStatus;
        if (AppConfig.isCompassShown) {
            boolean isAll = ListZoneActivity.getMagValue(AppConfig.maxRadius, false, this).equals(getString(StringIds.magnitudeAll));
            if (isAll && AppConfig.isCalibrated) {
                compassStatus = serviceStatus + "<br>" + getString(StringIds.compassStatusLabel) + " " + getString(StringIds.statusAll);
            } else {
                compassStatus = serviceStatus + "<br>" + getString(StringIds.compassStatusLabel) + " " + getString(StringIds.statusOn);
            }
        }else{
            compassStatus = serviceStatus + "<br>" + getString(StringIds.compassStatusLabel) + " " + getString(StringIds.statusOff);
        }
        // The three magnitude lines come from ListZoneActivity.getMagValue with
        // AppConfig.maxRadius, AppConfig.alertThreshold and AppConfig.maxMagnitude, the same
        // fields that checkWarningsAndErrors uses for message, sound and voice.
        Spanned htmlTextDisplayed = Html.fromHtml("<b>" + getString(StringIds.settingsHeader) + ":</b><br>" +
                "<b>" + getString(StringIds.messageMagLabel) + "</b> " + ListZoneActivity.getMagValue(AppConfig.maxRadius, true, this) + "<br>" +
                getString(StringIds.soundMagLabel) + " " + ListZoneActivity.getMagValue(AppConfig.alertThreshold, true, this) + "<br>" +
                getString(StringIds.voiceMagLabel) + " " + ListZoneActivity.getMagValue(AppConfig.maxMagnitude, true, this) +
                compassStatus);
        TextView tvListViewSettings = (TextView)findViewById(ResourceIds.tvListViewSettings);
        tvListViewSettings.setText(htmlTextDisplayed);
    }
}
