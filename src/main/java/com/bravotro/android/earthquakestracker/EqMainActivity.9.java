package com.bravotro.android.earthquakestracker;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.currentPage;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.dateFormatPattern;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.defaultMagnitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.eastLimit;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.isCalibrated;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.isMapReady;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.licenseType;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.listLimit1;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.magnitudeStep;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.mapMagnitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.mapMaxLongitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.maxLatitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.minLatitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.minLongitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.northLimit;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.requestTimeoutMs;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.searchQuery;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.selectedIndex;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.sortOrder;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.southLimit;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.unitIndex;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.westLimit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import java.util.ArrayList;
import java.util.Collections;

/**
 * This is an abstract base activity that shares static state through appContext, prefs and
 * instance.
 */
public abstract class EqMainActivity extends AppCompatActivity implements
        EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener, AlertSoundManager.ListChangeListener,
        GPSTracker.LocationUpdateListener,
        EarthquakeChartFragment.MapActionListener, f5.b_2.a_2,
        OnMapsSdkInitializedCallback {
    protected static Context appContext;
    public static SharedPreferences prefs;

    public static EqMainActivity instance;
    public static String dateRangeText;
    public static boolean eventsLoaded;
    public static int lastSelectedPosition = -1;
    public static boolean autoRefreshEnabled2 = true;
    static int loadingStep;
    private ArrayList<EqDataStruct> earthquakeList;
    private CountDownTimer refreshTimer;
    private CountDownTimer refreshTimer2;
    private CountDownTimer alertTimer;
    private CountDownTimer autoRefreshTimer;
    private CountDownTimer retryTimer;
    private TextSwitcher messageSwitcher;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView subtitleText;
    ImageView iconView = null;
    private boolean isDarkTheme;
    private boolean isDemoMode;
    private boolean isWebViewShown;
    private boolean boundsPending;
    private int mapPadding;
    private int listPadding;
    private LinearLayout bottomBar;
    private ConstraintLayout topLayout;
    private ConstraintLayout listLayout;
    private ConstraintLayout mapPanel;
    private ConstraintLayout detailsLayout;
    private FrameLayout mapContainer;
    private LinearLayout bottomPanel;
    private LinearLayout statusPanel;
    private LinearLayout filterPanel;
    private Button actionButton;
    final Runnable delayedTask;
    Runnable refreshRunnable;
    MenuItem filterMenuItem;
    k0.a_2 settingsStore;
    private BroadcastReceiver networkReceiver;
    private FetchEarthquakesTask fetchTask;

    /**
     * This builds the filter dialog. Spinner listeners write straight into the shared AppConfig
     * fields while the dialog is open, and only Apply keeps those changes.
     */
    private void showFilterDialog() {
        if (appContext == null) {
            return;
        }
        if (isSplitActive()) {
            resetToListView(true, true);
        }
        // Only one filter dialog can be open at a time. The flag is cleared by Cancel, by the
        // bounds picker, and by the Apply paths that do not open the warning dialog.
        if (boundsPending) {
            return;
        }
        boundsPending = true;
        // The stored settings are reloaded first, so the dialog opens on saved values rather than
        // on edits left over from an earlier unapplied session.
        EqMainActivity.loadSettings(EqMainActivity.appContext);
        loadPreferences2(EqMainActivity.appContext);
        LayoutInflater layoutInflater = (LayoutInflater) EqMainActivity.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(LayoutIds.filterDialog, null);

        AlertDialog.Builder builder = EqMainActivity.createAlertDialogBuilder(EqMainActivity.appContext);

        builder.setCancelable(false);
        builder.setView(view);
        AlertDialog dialog;
        // Every section starts hidden, and then only the section for the current mode is shown.
        LinearLayout zoneSection = view.findViewById(ResourceIds.zoneSection);
        zoneSection.setVisibility(View.GONE);
        LinearLayout infoSection = view.findViewById(ResourceIds.infoSection);
        infoSection.setVisibility(View.GONE);
        LinearLayout mapSection = view.findViewById(ResourceIds.mapSection);
        mapSection.setVisibility(View.GONE);
        LinearLayout listSection = view.findViewById(ResourceIds.listSection);
        listSection.setVisibility(View.GONE);
        TextView mapModeHint = view.findViewById(ResourceIds.mapModeHint);
        if (isMapReady) {
            listSection.setVisibility(View.GONE);
            mapSection.setVisibility(View.VISIBLE);
            mapModeHint.setVisibility(View.VISIBLE);
        } else {
            listSection.setVisibility(View.VISIBLE);
            mapSection.setVisibility(View.GONE);
            mapModeHint.setVisibility(View.GONE);
        }

        TextView infoToggle = view.findViewById(ResourceIds.infoToggle);
        infoToggle.setOnClickListener(v -> {
            infoSection.setVisibility(View.VISIBLE);


        });
        double secondWest = westLimit;
        double secondEast = eastLimit;
        double secondSouth = southLimit;
        double secondNorth = northLimit;
        // Calibrated mode forces the list-mode bounds to the extreme values. This makes the label
        // checks below show the default text in list mode.
        if (isCalibrated) {
            secondNorth = 89.9;
            secondSouth = -89.9;
            secondWest = -179.9;
            secondEast = 179.9;
        }

        TextView depthRangeLabel = view.findViewById(ResourceIds.depthRangeLabel);
        Spinner minDepthSpinner = view.findViewById(ResourceIds.minDepthSpinner);
        Spinner maxDepthSpinner = view.findViewById(ResourceIds.maxDepthSpinner);
        Resources resources = getResources();
        if (isMapReady) {
            // Map mode keeps its depth range in currentPage and listLimit1, while list mode uses
            // selectedIndex and requestTimeoutMs. Every read and write below picks the pair by
            // isMapReady.
            setRangeLabel(currentPage, listLimit1, depthRangeLabel);
        } else {
            if (isCalibrated) {
                minDepthSpinner.setEnabled(false);
                maxDepthSpinner.setEnabled(false);
                depthRangeLabel.setText("Depth - " + "Auto");
            } else {
                setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
            }


        }

        // Each spinner gets its own list so that trimming the maximum list never changes the
        // minimum one.
        ArrayList<String> listMagnitude = new ArrayList<>();
        Collections.addAll(listMagnitude, resources.getStringArray(ArrayIds.depthValues));

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                EqMainActivity.appContext, android.R.layout.simple_spinner_item, listMagnitude);

        ArrayList<String> listLimit = new ArrayList<>();
        Collections.addAll(listLimit, resources.getStringArray(ArrayIds.depthValues));

        final ArrayAdapter<String> limit_adapter = new ArrayAdapter<>(
                EqMainActivity.appContext, android.R.layout.simple_spinner_item, listLimit);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        limit_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxDepthSpinner.setAdapter(limit_adapter);
        minDepthSpinner.setAdapter(adapter);
        minDepthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String opSelected = (String) parent.getSelectedItem();
                if (isMapReady) {

                    // The selected item is parsed as an int, so every depthValues entry must be a
                    // plain integer string.
                    currentPage = Integer.parseInt(opSelected);


                } else {

                    selectedIndex = Integer.parseInt(opSelected);


                }
                // The maximum list only offers values above the chosen minimum
                listLimit.clear();
                // The maximum list is rebuilt from maxDepthValues and its first position + 1
                // entries are dropped, so it only lines up with the minimum list if both arrays
                // share the same order. For example, a minimum at position 2 removes max entries
                // 0, 1 and 2.
                Collections.addAll(listLimit, resources.getStringArray(ArrayIds.maxDepthValues));
                if (position >= 0) {
                    listLimit.subList(0, position + 1).clear();
                }

                maxDepthSpinner.setAdapter(limit_adapter);
                limit_adapter.notifyDataSetChanged();
                // Every new minimum resets the maximum spinner to "No limit". Any earlier maximum
                // choice is lost, and the field is rewritten by the max listener.
                position = limit_adapter.getPosition("No limit");
                maxDepthSpinner.setSelection(position);

                if (isMapReady) {
                    setRangeLabel(currentPage, listLimit1, depthRangeLabel);

                } else {
                    setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        maxDepthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String opSelected = (String) parent.getSelectedItem();
                // 5000 stands for "No limit"
                if (isMapReady) {
                    if (opSelected.equals("No limit")) {
                        // The reverse mapping when the dialog opens and when the mode changes uses
                        // the same 5000, so both values must be changed together.
                        listLimit1 = 5000;
                    } else {
                        listLimit1 = Integer.parseInt(opSelected);
                    }
                    setRangeLabel(currentPage, listLimit1, depthRangeLabel);

                } else {
                    if (opSelected.equals("No limit")) {
                        requestTimeoutMs = 5000;
                    } else {
                        requestTimeoutMs = Integer.parseInt(opSelected);
                    }
                    setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        int position = isMapReady ? adapter.getPosition(Integer.toString(currentPage)) : adapter.getPosition(Integer.toString(selectedIndex));
        minDepthSpinner.setSelection(position);

        // This maps the stored maximum back to a spinner label, with 5000 becoming "No limit". For
        // example, requestTimeoutMs 700 in list mode selects "700".
        String eventType = isMapReady ? listLimit1 == 5000 ? "No limit" : Integer.toString(listLimit1) : requestTimeoutMs == 5000 ? "No limit" : Integer.toString(requestTimeoutMs);
        position = limit_adapter.getPosition(eventType);
        maxDepthSpinner.setSelection(position);


        Spinner magnitudeSpinner = view.findViewById(ResourceIds.magnitudeSpinner);
        ArrayAdapter<CharSequence> magnitudeAdapter = ArrayAdapter.createFromResource(
                EqMainActivity.appContext, ArrayIds.magnitudeLabels, android.R.layout.simple_spinner_item);
        magnitudeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        magnitudeSpinner.setAdapter(magnitudeAdapter);
        String magnitudeSelection = "All";
        if (isMapReady) {
            // The label is built from a double, so mapMagnitude 4.5 gives "M4.5+" and 4.0 gives
            // "M4.0+". It must match a magnitudeLabels entry exactly, or getPosition finds
            // nothing.
            if (mapMagnitude != 0) {
                magnitudeSelection = "M" + mapMagnitude + "+";
            }
        } else {
            // In calibrated list mode the spinner is locked. The label text shows
            // defaultMagnitude, while the selection is taken from magnitudeStep.
            if (isCalibrated) {
                magnitudeSpinner.setEnabled(false);
                TextView magnitudeLabel = view.findViewById(ResourceIds.magnitudeLabel);
                magnitudeLabel.setText(magnitudeLabel.getText().toString() + " - " + "Auto" + "( filter list enabled): " + "M" + defaultMagnitude + "+");
                if (magnitudeStep != 0) {
                    magnitudeSelection = "M" + magnitudeStep + "+";
                } else {
                    magnitudeSelection = "All";
                }

            } else {
                if (defaultMagnitude != 0) {
                    magnitudeSelection = "M" + defaultMagnitude + "+";
                } else {
                    magnitudeSelection = "All";
                }
            }
        }


        position = magnitudeAdapter.getPosition(magnitudeSelection);
        magnitudeSpinner.setSelection(position);

        magnitudeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Values are looked up by the position picked in magnitudeLabels, so
                // magnitudeValues must have the same length and order as magnitudeLabels.
                String[] resources = getResources().getStringArray(ArrayIds.magnitudeValues);
                int pos = parent.getSelectedItemPosition();

                if (isMapReady) {
                    mapMagnitude = Double.parseDouble((resources[pos]));

                } else {
                    // List mode writes the same value to both magnitudeStep and defaultMagnitude,
                    // so the two stay equal after any pick here.
                    magnitudeStep = defaultMagnitude = Double.parseDouble((resources[pos]));

                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView textNorth = view.findViewById(ResourceIds.northBoundText);
        TextView textSouth = view.findViewById(ResourceIds.southBoundText);
        TextView textAuto = view.findViewById(ResourceIds.boundsPicker);

        if (isMapReady) {
            // If any single bound sits at its extreme, the default texts are shown. The exact
            // double comparison works because the extremes are assigned as these same literals.
            if (maxLatitude == 89.9 || mapMaxLongitude == 179.9 || minLongitude == -179.9 || minLatitude == -89.9) {
                textSouth.setText(getString(StringIds.southWestDefault));
                textNorth.setText(getString(StringIds.northEastDefault));
            } else {
                textSouth.setText(getString(StringIds.southWestPrefix) + minLatitude + "," + minLongitude + ")");
                textNorth.setText(getString(StringIds.northEastPrefix) + maxLatitude + "," + mapMaxLongitude + ")");
            }
        } else {
            // The test uses the second* copies, which calibration forced to the extremes, but the
            // texts print the raw limits.
            if (secondNorth == 89.9 || secondEast == 179.9 || secondWest == -179.9 || secondSouth == -89.9) {
                textSouth.setText(getString(StringIds.southWestDefault));
                textNorth.setText(getString(StringIds.northEastDefault));
            } else {
                textSouth.setText(getString(StringIds.southWestPrefix) + southLimit + "," + westLimit + ")");
                textNorth.setText(getString(StringIds.northEastPrefix) + northLimit + "," + eastLimit + ")");
            }
        }

        final EditText depthInput = view.findViewById(ResourceIds.depthInput);
        depthInput.setText(String.valueOf(unitIndex));


        builder.setTitle(getString(StringIds.filterDialogTitle));

        builder.setPositiveButton(getString(StringIds.applyLabel), (dialog1, selectedItem) -> {

            // A free license in map mode does not save anything. The edits are thrown away by
            // reloading the stored settings, and onStartupReady runs instead.
            if (licenseType.equals("free") && isMapReady) {
                boundsPending = false;
                EqMainActivity.loadSettings(EqMainActivity.appContext);
                loadPreferences2(EqMainActivity.appContext);
                onStartupReady();
            } else {
                // An empty field cannot reach this line, because the text watcher disables Apply
                // while the input is empty.
                unitIndex = Integer.parseInt(depthInput.getText().toString());


                if (shouldShowAlert()) {


                    // API level 20 and below get a different warning text.
                    if (Build.VERSION.SDK_INT <= 20) {
                        showTooManyEventsDialog(getString(StringIds.warningTitle), getString(StringIds.warningMessageLegacy));
                    } else {
                        showTooManyEventsDialog(getString(StringIds.warningTitle), getString(StringIds.warningMessage));
                    }


                } else {
                    // The guard is cleared first, then the refresh is flagged and the settings are
                    // persisted. Only after that is a refresh attempted, so it sees the saved
                    // values.
                    boundsPending = false;
                    RefreshPreferences.setNeedsRefresh(EqMainActivity.appContext, true);
                    EqMainActivity.persistPreferences(EqMainActivity.appContext);
                    refreshIfAllowed(false);


                }
            }
            // Both Apply outcomes clear the list selection and reapply the split layout.
            lastSelectedPosition = -1;
            applySplitMode();


        });
        // Cancel rolls back every field the listeners changed live, by reloading from the stored
        // preferences.
        builder.setNegativeButton(getString(StringIds.cancelLabel), (dialog1, selectedItem) -> {
            boundsPending = false;
            EqMainActivity.loadSettings(EqMainActivity.appContext);
            loadPreferences2(EqMainActivity.appContext);
            lastSelectedPosition = -1;
            applySplitMode();
        });

        // The dialog is shown here, before the bounds picker and the button lookup below.
        // dismiss() needs this instance, and AlertDialog.getButton returns null until the dialog
        // is shown.
        dialog = builder.show();
        // In calibrated list mode the bounds are automatic, so the picker only shows "Auto" and
        // has no click handler.
        if (!isMapReady && isCalibrated) {
            textAuto.setText("Auto");

        } else {
            textAuto.setOnClickListener(v -> {
                boundsPending = false;

                // The depth field is parsed and persisted before the map opens. This click is not
                // gated by the watcher, so it still parses whatever text is in the field.
                unitIndex = Integer.parseInt(depthInput.getText().toString());
                persistPreferences(EqMainActivity.appContext);
                showMap();
                dialog.dismiss();


            });
        }


        TextView textStartDate = view.findViewById(ResourceIds.startDateText);


        // searchQuery and sortOrder hold timestamps in the yyyy-MM-dd'T'HH:mm:ss'Z' form, and they
        // are reformatted here for display.
        textStartDate.setText(DateFormatter.format(DateFormatter.parse(searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'"), dateFormatPattern));
        textStartDate.setOnClickListener(v -> {
            showDatePicker(textStartDate);
        });
        TextView textEndDate = view.findViewById(ResourceIds.endDateText);

        textEndDate.setText(DateFormatter.format(DateFormatter.parse(sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'"), dateFormatPattern));
        textEndDate.setOnClickListener(v -> {
            showEndDatePicker(textEndDate);
        });
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final RadioGroup controlToggle = view.findViewById(ResourceIds.modeGroup);

        RadioButton radioListView = view.findViewById(ResourceIds.listModeRadio);
        RadioButton radiomMapView = view.findViewById(ResourceIds.mapModeRadio);
        radiomMapView.setChecked(isMapReady);
        if (licenseType.equals("free")) {
            radiomMapView.setText(getString(StringIds.mapModeFreeLabel));
        }
        radioListView.setChecked(!isMapReady);
        final RadioGroup.OnCheckedChangeListener radioButtonListener;
        // These final copies exist because the second* variables are reassigned above, which stops
        // the anonymous listener from capturing them directly.
        final double finalSecondNorth = secondNorth;
        final double finalSecondEast = secondEast;
        final double finalSecondSouth = secondSouth;
        final double finalSecondWest = secondWest;
        final Spinner spinner;
        spinner = minDepthSpinner;
        final ArrayAdapter a1 = limit_adapter;
        final ArrayAdapter a2 = adapter;
        final Spinner spinner3 = maxDepthSpinner;
        controlToggle.setOnCheckedChangeListener(radioButtonListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ResourceIds.listModeRadio) {
                    isMapReady = false;
                    if (licenseType.equals("free")) {

                        positiveButton.setText(getString(StringIds.applyLabel));
                    }

                } else {
                    if (licenseType.equals("free")) {

                        positiveButton.setText(getString(StringIds.mapModeFreeAction));
                    }

                    // isMapReady becomes true only for the map radio button, so any other id
                    // counts as list mode.
                    isMapReady = (checkedId == ResourceIds.mapModeRadio);
                }
                if (isMapReady) {
                    listSection.setVisibility(View.GONE);
                    mapSection.setVisibility(View.VISIBLE);
                    mapModeHint.setVisibility(View.VISIBLE);
                } else {
                    listSection.setVisibility(View.VISIBLE);
                    mapSection.setVisibility(View.GONE);
                    mapModeHint.setVisibility(View.GONE);
                }

                if (isMapReady) {
                    setRangeLabel(currentPage, listLimit1, depthRangeLabel);
                } else {
                    setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
                }
                // The spinners are re-synced to the stored values of the newly chosen mode.
                // Setting their selections can fire the item listeners, which then write into that
                // mode's fields.
                String locationType = isMapReady ? Integer.toString(currentPage) : Integer.toString(selectedIndex);
                int position = a2.getPosition(locationType);


                spinner.setSelection(position);
                locationType = isMapReady ? listLimit1 == 5000 ? "No limit" : Integer.toString(listLimit1) : requestTimeoutMs == 5000 ? "No limit" : Integer.toString(requestTimeoutMs);
                position = a1.getPosition(locationType);
                spinner3.setSelection(position);
                locationType = isMapReady ? mapMagnitude != 0 ? "M" + mapMagnitude + "+" : "All" : defaultMagnitude != 0 ? "M" + defaultMagnitude + "+" : "All";
                position = magnitudeAdapter.getPosition(locationType);
                magnitudeSpinner.setSelection(position);
                if (isMapReady) {
                    if (maxLatitude == 89.9 || mapMaxLongitude == 179.9 || minLongitude == -179.9 || minLatitude == -89.9) {
                        textSouth.setText(getString(StringIds.southWestDefault));
                        textNorth.setText(getString(StringIds.northEastDefault));
                    } else {
                        textSouth.setText(getString(StringIds.southWestPrefix) + minLatitude + "," + minLongitude + ")");
                        textNorth.setText(getString(StringIds.northEastPrefix) + maxLatitude + "," + mapMaxLongitude + ")");
                    }
                } else {
                    if (finalSecondNorth == 89.9 || finalSecondEast == 179.9 || finalSecondWest == -179.9 || finalSecondSouth == -89.9) {
                        textSouth.setText(getString(StringIds.southWestDefault));
                        textNorth.setText(getString(StringIds.northEastDefault));
                    } else {
                        textSouth.setText(getString(StringIds.southWestPrefix) + southLimit + "," + westLimit + ")");
                        textNorth.setText(getString(StringIds.northEastPrefix) + northLimit + "," + eastLimit + ")");
                    }
                }


            }

        });


        depthInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String eventType = s.toString();
                // An empty depth input disables Apply and shows an error. Any non-empty text
                // enables Apply again.
                if (!(eventType.equals(""))) {
                    positiveButton.setEnabled(true);

                } else {

                    depthInput.setError(getString(StringIds.emptyFieldError));
                    positiveButton.setEnabled(false);

                }


            }
        });

        dialog.show();
    }

}
