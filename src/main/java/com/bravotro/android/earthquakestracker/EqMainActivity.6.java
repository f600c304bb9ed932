package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import location.LocationHelper;
import moon.MoonDetails;
import moon.MoonSample;
import storage.DataStore;

/**
 * Abstract base activity that joins the quake list, map, settings, chart, speech and location
 * callbacks, and hosts the date-picker and moon-info dialogs.
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener,
                   TextToSpeech.OnInitListener,
                   OnMapReadyCallback,
                   EqRecycleListFragment.RefreshListener,
                   AlertSoundManager.SettingsChangeListener,
                   GPSTracker.LocationCallback,
                   EarthquakeChartFragment.OnPointSelectedListener,
                   f5.b_2.a_2,
                   OnMapsSdkInitializedCallback {

    static boolean dataLoaded = false;
    protected static Context appContext;
    public static int lastSelectedPosition = -1;
    public static SharedPreferences prefs;


    private final int layoutId;
    private String currentMagnitude;

    public EqRecycleListFragment listFragment;
    private SettingsFragment settingsFragment;
    private EqMapFragment mapFragment;

    private CountDownTimer autoRefreshTimer;

    public static LocationHelper markersManager;
    private GPSTracker gpsTracker;
    private boolean isStarted;
    private ArrayList<String> stringItems;
    private boolean isActive;
    final int requestCode;

    private boolean isCancelRequested;
    private final Handler uiHandler2;

    ImageView iconView = null;
    private FrameLayout mapContainer;
    private FrameLayout mapContainer2;
    LinearLayout bottomBar;
    LinearLayout alertLayout;
    private LinearLayout summaryPanel;
    private LinearLayout bottomPanel;
    private LinearLayout bottomPanel2;
    private TextView boundsText;

    private DataStore dataStore;
    private int selectedYear, mapPaddingTop, mapPaddingBottom;

    private void showDatePicker(TextView dateHintFinal) {
        if (appContext == null) return;
        LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(LayoutIds.datePickerLayout, null);

        TextView infoText = v.findViewById(ResourceIds.dateInfoText);
        DatePicker datePicker = v.findViewById(ResourceIds.datePicker);
        // searchQuery seeds the initial picker date. sortOrder is the latest date allowed.
        Date date = DateFormatter.parseDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        int y1 = DateFormatter.getYear(date);
        int m1 = DateFormatter.getMonth(date);
        int d1 = DateFormatter.getDayOfMonth(date);

        Date maxDate = DateFormatter.parseDate(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String maxDateS = getString(StringIds.dateLabel) + ": " + DateFormatter.formatDate(maxDate, AppConfig.dateFormatPattern);
        infoText.setTextColor(getResources().getColor(ColorIds.colorText));
        infoText.setText(maxDateS);

        AlertDialog.Builder alertDialog = createAlertDialogBuilder(appContext);
        alertDialog.setView(v);
        alertDialog.setTitle(getString(StringIds.datePickerTitle));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectedYear, mapPaddingTop and mapPaddingBottom hold the picker's year, month
                // and day here.
                selectedYear = datePicker.getYear();
                mapPaddingTop = datePicker.getMonth();
                mapPaddingBottom = datePicker.getDayOfMonth();

                Calendar calendar = new GregorianCalendar();
                // DatePicker and Calendar both use zero-based months, so the picker's month is
                // passed through unchanged. Time of day is zeroed, and the seconds-level output
                // pattern drops milliseconds.
                calendar.set(selectedYear, mapPaddingTop, mapPaddingBottom, 0, 0, 0);
                dateHintFinal.setText(DateFormatter.formatDate(calendar.getTime(), AppConfig.dateFormatPattern));
                // The chosen day is written back in the same pattern that was parsed above, so the
                // next call opens the picker on it.
                AppConfig.searchQuery = DateFormatter.formatDate(calendar.getTime(),
                        "yyyy-MM-dd'T'HH:mm:ss'Z'");

                dialog.dismiss();
            }

        });

        // The OK button exists only once the dialog is shown, so show() must come before
        // getButton(); the date listener below needs that button.
        AlertDialog dialog = alertDialog.show();
        Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // DatePicker months are zero-based (0 = January), so the month read from DateFormatter is
        // lowered by one before it is passed in.
        datePicker.init(y1, m1 - 1, d1, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedYear = datePicker.getYear();
                mapPaddingTop = datePicker.getMonth();
                mapPaddingBottom = datePicker.getDayOfMonth();

                Calendar calendar = new GregorianCalendar();
                calendar.set(selectedYear, mapPaddingTop, mapPaddingBottom, 0, 0, 0);
                Date date2 = calendar.getTime();
                // Only a date later than maxDate disables OK. The same day as maxDate is still
                // accepted.
                if (maxDate.compareTo(date2) < 0) {
                    String minDateS = getString(StringIds.dateTooEarlyMessage) + " - " +
                            DateFormatter.formatDate(maxDate, AppConfig.dateFormatPattern) + "!";
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setTextColor(getResources().getColor(ColorIds.colorError));
                    infoText.setText(minDateS);
                    dialogButton.setEnabled(false);

                } else {
                    infoText.setVisibility(View.VISIBLE);
                    dialogButton.setEnabled(true);
                    String maxDateText = getString(StringIds.dateLabel) + ": " + DateFormatter.formatDate(maxDate, AppConfig.dateFormatPattern);
                    infoText.setTextColor(getResources().getColor(ColorIds.colorText));
                    infoText.setText(maxDateText);
                }
            }
        });

        dialog.show();
    }

    private void showMoonInfo(final EqDataStruct ds) {
        if (appContext == null) return;
        // isCancelRequested prevents a second moon dialog from opening. It is cleared only by the
        // OK, cancel and dismiss listeners below.
        if (isCancelRequested == true) return;
        isCancelRequested = true;
        logScreenView("Moon info");
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        // dataLoaded mirrors the persisted "isMore" flag, which says whether the detailed text
        // starts expanded.
        dataLoaded = prefs.getBoolean("isMore", false);
        LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(LayoutIds.moonInfoLayout, null);
        AlertDialog.Builder alertDialog = createAlertDialogBuilder(appContext);
        alertDialog.setIcon(DrawableIds.moonIcon);

        if (ds == null) {
            alertDialog.setTitle(getString(StringIds.moonInfoTitleNow));
        } else {
            alertDialog.setTitle(getString(StringIds.moonInfoTitleEvent));
        }
        alertDialog.setView(v);

        TextView quakeInfo = v.findViewById(ResourceIds.moonQuakeInfo);
        ImageView moonIcon = v.findViewById(ResourceIds.moonIcon);
        TextView moonPhase = v.findViewById(ResourceIds.moonPhase);

        final Button btnMore;
        final Button btnLess;
        final TextView moonInfoText;
        final Date dateEvent;
        // These are one-element arrays so the anonymous Runnable below can write to them, which a
        // plain local variable cannot be.
        final double[] lat = new double[1];
        final double[] lon = new double[1];
        int[] moonIconId = new int[1];
        boolean showDetails = true;

        if (ds != null) {
            dateEvent = ds.time;
            lat[0] = ds.lat;
            lon[0] = ds.lon;
        } else {
            dateEvent = new Date();
            lat[0] = AppConfig.mapZoomLevel;
            lon[0] = AppConfig.defaultLongitude;
        }

        MoonSample ms = EqUtils.getMoonSample(appContext, dateEvent, true, "96");
        if (ms == null) {
            return;
        }

        moonInfoText = v.findViewById(ResourceIds.moonInfoText);
        btnMore = v.findViewById(ResourceIds.moonMoreButton);
        btnLess = v.findViewById(ResourceIds.moonLessButton);

        // With no event and both configured coordinates at zero, details are replaced by a hint
        // and showDetails turns off the detail text here and in the live loop.
        if (AppConfig.mapZoomLevel == 0f && AppConfig.defaultLongitude == 0f && ds == null) {
            btnLess.setVisibility(View.GONE);
            moonInfoText.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
            moonInfoText.setText(getString(StringIds.moonUnavailable) + getString(StringIds.moonHint));
            showDetails = false;
        }

        // Apply the remembered More/Less state to the buttons and text.
        if (dataLoaded) {
            btnLess.setVisibility(View.VISIBLE);
            moonInfoText.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
        } else {
            btnLess.setVisibility(View.GONE);
            moonInfoText.setVisibility(View.GONE);
            btnMore.setVisibility(View.VISIBLE);
        }

        MoonDetails mDetail = EqUtils.getMoonDetails(appContext, dateEvent, lat[0], lon[0]);
        if (mDetail != null) {
            String result = "";
            if (ds != null) {
                // For an event, a position summary is shown instead of rise, set and transit
                // times.
                result += mDetail.getPositionSummary() + "<br />";
            } else if (showDetails) {
                result += mDetail.getMoonrise() + "<br />";
                result += mDetail.getMoonset() + "<br />";
                result += mDetail.getMoonTransit() + "<br />";
            }
            if (showDetails) {
                result += mDetail.getAzimuth() + "<br />";
                result += mDetail.getElevation() + "<br />";
                result += mDetail.getIllumination() + "<br />";
                result += mDetail.getPhase();
                // The text is assembled as HTML with <br /> separators, so it must pass through
                // Html.fromHtml before display.
                Spanned content = Html.fromHtml(result);
                moonInfoText.setText(content, TextView.BufferType.SPANNABLE);
            }
        } else {
            // Without moon details there is nothing to expand, so both toggle buttons and the text
            // are hidden.
            if (showDetails) {
                btnLess.setVisibility(View.GONE);
                moonInfoText.setVisibility(View.GONE);
                btnMore.setVisibility(View.GONE);
            }
        }

        TextView latLon = v.findViewById(ResourceIds.moonAzimuth);
        TextView moonTimeNext = v.findViewById(ResourceIds.moonElevation);
        moonPhase.setText(ms.phaseName);
        // From here lat and lon hold the sample's latitude and longitude, shown under the azimuth
        // and elevation labels.
        lat[0] = ms.latitude;
        lon[0] = ms.longitude;
        moonIconId[0] = ms.iconIndex;
        setIconWithGlow(mDetail, moonIcon, moonIconId[0], 240, 196, 32);
        // getCoordinates is read at indexes 0 and 1, so it must return at least two strings.
        String[] latlons = EqUtils.getCoordinates(lat[0], lon[0]);
        String latLonStr = getString(StringIds.azimuthLabel) + ": " + latlons[0];
        latLon.setText(latLonStr);
        String moonTimeStr = getString(StringIds.elevationLabel) + ": " + latlons[1];
        moonTimeNext.setText(moonTimeStr);

        if (ds == null) {
            quakeInfo.setVisibility(View.GONE);
        } else {
            quakeInfo.setVisibility(View.VISIBLE);
            String quakeInfoStr = ds.mag + " " + ds.magtype + " " + ds.flynn_region + " - "
                    + DateFormatter.formatDate(ds.time, AppConfig.dateFormatPattern + " "
                            + AppConfig.timeFormatPattern);
            quakeInfo.setText(quakeInfoStr);
        }

        // Live updates run only for the current-time view with details enabled. An event's moon
        // data is fixed.
        if (ds == null && showDetails) {
            MoonDetails.lastSampleTime = 0;
            MoonDetails.lastSampleValue = 0;
            final TextView finalLatLonText = latLon;
            final TextView finalMoonPhaseText = moonPhase;
            final TextView finalMoonTimeNextText = moonTimeNext;
            final TextView finalMoonInfoStr = moonInfoText;
            final ImageView finalMoonIcon = moonIcon;
            // The first refresh runs after 2000 ms, then every 1000 ms. Reposting in finally keeps
            // the loop alive even when a sample is null or a call throws.
            uiHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MoonSample ms = EqUtils.getMoonSample(appContext, new Date(), true, "96");
                        if (ms == null) {
                            return;
                        }
                        finalMoonPhaseText.setText(ms.phaseName);
                        lat[0] = ms.latitude;
                        lon[0] = ms.longitude;
                        String[] latlons = EqUtils.getCoordinates(lat[0], lon[0]);
                        String latLonStr = getString(StringIds.azimuthLabel) + ": " + latlons[0];
                        finalLatLonText.setText(latLonStr);
                        String moonTimeStr = getString(StringIds.elevationLabel) + ": " + latlons[1];
                        finalMoonTimeNextText.setText(moonTimeStr);
                        MoonDetails mDetail = null;
                        // dataLoaded is read on every tick, so More/Less changes take effect on
                        // the next refresh without restarting the loop.
                        if (dataLoaded) {
                            // Live details always use the configured coordinates, not the sample's
                            // lat/lon.
                            mDetail = EqUtils.getMoonDetails(appContext, new Date(), AppConfig.mapZoomLevel, AppConfig.defaultLongitude);
                            if (mDetail != null) {
                                String result = "";
                                result += mDetail.getMoonrise() + "<br />" + mDetail.getMoonset() + "<br />";
                                result += mDetail.getMoonTransit() + "<br />";
                                result += mDetail.getAzimuth() + "<br />";
                                result += mDetail.getElevation() + "<br />";
                                result += mDetail.getIllumination() + "<br />";
                                result += mDetail.getPhase() + "<br />";
                                result += mDetail.getAge();
                                Spanned content = Html.fromHtml(result);
                                finalMoonInfoStr.setText(content, TextView.BufferType.SPANNABLE);
                            }
                        }
                        // mDetail stays null while collapsed and is passed to setIconWithGlow
                        // either way.
                        setIconWithGlow(mDetail, finalMoonIcon, ms.iconIndex, 240, 196, 32);
                    } finally {
                        //also call the same runnable to call it at regular interval
                        uiHandler2.postDelayed(this, 1000);
                    }
                }
            }, 2000);
        } else {
            // Clears any refresh loop still on uiHandler2. Passing null removes every callback and
            // message on that handler, not only this dialog's.
            uiHandler2.removeCallbacksAndMessages(null);
        }

        // A final copy of showDetails, because the click listener cannot capture the reassigned
        // local.
        final boolean showDetailsFinal = showDetails;

        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnLess.setVisibility(View.VISIBLE);
                moonInfoText.setVisibility(View.VISIBLE);
                btnMore.setVisibility(View.GONE);
                dataLoaded = true;
                // The choice is persisted so the next dialog opens in the same state.
                prefsEditor.putBoolean("isMore", true).apply();
                if (ds == null && showDetailsFinal) {
                    MoonDetails.lastSampleTime = 0;
                    MoonDetails.lastSampleValue = 0;
                }
                logScreenView("More Moon info");
            }
        });

        btnLess.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnLess.setVisibility(View.GONE);
                moonInfoText.setVisibility(View.GONE);
                btnMore.setVisibility(View.VISIBLE);
                dataLoaded = false;
                prefsEditor.putBoolean("isMore", false).apply();
                logScreenView("Less Moon info");
            }
        });

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each of the three listeners releases the open-dialog guard and stops the refresh
                // loop. Repeating this on OK, cancel and dismiss is harmless, because removing
                // callbacks twice does nothing extra.
                isCancelRequested = false;

                // Remove all callbacks and messages from the handler
                uiHandler2.removeCallbacksAndMessages(null);
            }
        });

        // Set a callback for when the dialog is cancelled
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelRequested = false;

                // Remove all callbacks and messages from the handler
                uiHandler2.removeCallbacksAndMessages(null);
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isCancelRequested = false;

                // Remove all callbacks and messages from the handler
                uiHandler2.removeCallbacksAndMessages(null);
            }
        });

        alertDialog.show();
    }

}
