package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.RefreshListener, AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback, EarthquakeChartFragment.OnPointSelectedListener, f5.b_2.a_2, OnMapsSdkInitializedCallback {
    private l3.i_2 adLoader;
    private TextView statusText, subtitleText, boundsText;
    private FrameLayout mapContainer, mapContainer2;
    private LinearLayout bottomPanel, bottomPanelExtra, bottomBar;
    public static boolean autoRefreshEnabled = true;
    private boolean isWebViewShown, isCancelRequested;
    private final int layoutId;
    private int listPaddingTop, listPaddingBottom, lastEventIndex;
    public EqMapsActivity mapActivity;
    protected static boolean alertsMuted;
    protected static Context appContext;

    public static SharedPreferences prefs;
    private final Handler uiHandler;
    private final Handler uiHandler2;
    private final Handler uiHandler3;
    public MenuItem filterMenuItem;

    /**
     * Shows a date picker for the end of the search range and, on OK, writes the chosen day to
     * AppConfig.sortOrder. Dates earlier than the day parsed from AppConfig.searchQuery are
     * refused.
     */
    private void showEndDatePicker(TextView dateText) {
        if (appContext == null) return;
        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(LayoutIds.dialogEndDate, null);
        TextView titleView = mainView.findViewById(ResourceIds.endDateMessage);
        final DatePicker datePicker = mainView.findViewById(ResourceIds.endDatePicker);
        // This pattern is the same one used when writing sortOrder on OK, so reopening the dialog
        // starts at the last chosen day.
        Date definedDate = DateFormatter.parse(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        int year = DateFormatter.getYear(definedDate);
        int month = DateFormatter.getMonth(definedDate);
        int day = DateFormatter.getDayOfMonth(definedDate);
        final Date maxDate = DateFormatter.parse(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        final String minString = getString(StringIds.minDate) + ": " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern);
        titleView.setTextColor(getResources().getColor(ColorIds.textNormal));
        titleView.setText(minString);
        AlertDialog.Builder builder = createAlertDialogBuilder(appContext);
        builder.setView(mainView);
        builder.setTitle(getString(StringIds.selectEndDate));
        builder.setPositiveButton("OK", (dialog, which) -> {
            // GregorianCalendar.set takes the same zero-based month as DatePicker.getMonth, so the
            // value is passed on unchanged.
            listPaddingTop = datePicker.getYear();
            listPaddingBottom = datePicker.getMonth();
            lastEventIndex = datePicker.getDayOfMonth();
            GregorianCalendar gc = new GregorianCalendar();
            // The time is fixed at 23:59:59 so the whole selected day falls inside the range.
            gc.set(listPaddingTop, listPaddingBottom, lastEventIndex, 23, 59, 59);
            dateText.setText(DateFormatter.format(gc.getTime(), AppConfig.dateFormatPattern));
            AppConfig.sortOrder = DateFormatter.format(gc.getTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            dialog.dismiss();
        });
        AlertDialog dialog = builder.show();
        // The positive button exists only once the dialog is shown, so it is looked up after
        // builder.show().
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // DatePicker.init takes a zero-based month, so one is subtracted here. The listener fires
        // only on later changes, not for this initial date.
        datePicker.init(year, month - 1, day, (view, newYear, newMonth, newDay) -> {
            listPaddingTop = datePicker.getYear();
            listPaddingBottom = datePicker.getMonth();
            lastEventIndex = datePicker.getDayOfMonth();
            GregorianCalendar gc = new GregorianCalendar();
            gc.set(listPaddingTop, listPaddingBottom, lastEventIndex, 23, 59, 59);
            // compareTo > 0 means maxDate is after the chosen day's 23:59:59. Picking the same
            // calendar day as maxDate is therefore still accepted.
            if (maxDate.compareTo(gc.getTime()) > 0) {
                String titleTxt = getString(StringIds.endDateTooEarly) + " - " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern) + "!";
                titleView.setVisibility(View.VISIBLE);
                // OK stays disabled until a day on or after maxDate is picked again.
                okButton.setEnabled(false);
                titleView.setTextColor(getResources().getColor(ColorIds.textError));
                titleView.setText(titleTxt);
            } else {
                titleView.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
                String titleTxt = getString(StringIds.minDate) + ": " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern);
                titleView.setTextColor(getResources().getColor(ColorIds.textNormal));
                titleView.setText(titleTxt);
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog with the event details and the estimated P- and S-wave arrival times,
     * refreshed every second while the dialog is open.
     */
    private void openEventOnMap(EqDataStruct quake) {
        if (appContext == null) return;
        // Wave times and distance are shown only when referenceWidth and referenceHeight are not
        // both zero. The same test is repeated inside the refresh loop.
        boolean showWaveInfo = !(AppConfig.referenceWidth == 0f && AppConfig.referenceHeight == 0f);
        // Only one wave dialog may be open at a time. The flag is cleared by the Close and cancel
        // listeners.
        if (isWebViewShown) return;
        isWebViewShown = true;
        logScreenView("Wave Arrival info");
        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.dialogWaveArrival, null);
        AlertDialog.Builder builder = createAlertDialogBuilder(appContext);
        builder.setView(layout);
        TextView quakeInfo = layout.findViewById(ResourceIds.waveEventInfo);
        TextView pWaveInfo = layout.findViewById(ResourceIds.wavePArrival);
        TextView sWaveInfo = layout.findViewById(ResourceIds.waveSArrival);
        double pWaveRemainSec;
        double sWaveRemainSec;
        if (showWaveInfo) {
            float distanceKm = EqUtils.getDistance(quake);
            // Piecewise cubic fits of the travel time in minutes over the distance, one per 1000 km
            double pSecA = 0d, pSecB = 0d;
            double sSecA = 0d, sSecB = 0d;
            double pMinA = 0d, pMinB = 0d;
            double sMinA = 0d, sMinB = 0d;
            // Each band is half-open, [n*1000, (n+1)*1000) km. For a distance below 0, from 18000
            // km up, or NaN, no band matches and every coefficient stays 0. Both times then come
            // out as 0 s, so the arrivals equal the event time.
            if (distanceKm >= 0 && distanceKm < 1000) {
                pSecA = -5.823914620533294E-11d;
                pSecB = -1.4730905791705379E-58d;
                pMinA = 0.0021582391462053327d;
                pMinB = 0d;
                sSecA = -2.0756581233387824E-10d;
                sSecB = 1.8743891460465377E-58d;
                sMinA = 0.004107565812333879d;
                sMinB = 0d;
            } else if (distanceKm >= 1000 && distanceKm < 2000) {
                pSecA = 9.119573102666469E-11d;
                pSecB = -4.483046316959929E-07d;
                pMinA = 0.002606543777901326d;
                pMinB = 0.14943487723199764d;
                sSecA = 2.378290616693913E-10d;
                sSecB = -1.3361846220098086E-06d;
                sMinA = 0.005443750434343687d;
                sMinB = 0.44539487400326955d;
            } else if (distanceKm >= 2000 && distanceKm < 3000) {
                pSecA = -2.0654377790132582E-10d;
                pSecB = 1.3381324218719502E-06d;
                pMinA = -0.0009663303292345605d;
                pMinB = 2.2324811941919265d;
                sSecA = -1.437504343436869E-10d;
                sSecB = 9.532923540686604E-07d;
                sMinA = 0.0008647964821867487d;
                sMinB = 2.6072410941013557d;
            } else if (distanceKm >= 3000 && distanceKm < 4000) {
                pSecA = 2.349793805786386E-10d;
                pSecB = -2.6355760044477298E-06d;
                pMinA = 0.01095479494972448d;
                pMinB = -9.688644084767114d;
                sSecA = 1.371726757053563E-10d;
                sSecB = -1.575015636372728E-06d;
                sMinA = 0.008449720453510915d;
                sMinB = -4.97768287722281d;
            } else if (distanceKm >= 4000 && distanceKm < 5000) {
                pSecA = -1.333737444132287E-10d;
                pSecB = 1.784661495454678E-06d;
                pMinA = -0.006726155049885152d;
                pMinB = 13.885955914712396d;
                sSecA = -1.0494026847773825E-10d;
                sSecB = 1.3303396938244065E-06d;
                sMinA = -0.003171700867277624d;
                sMinB = 10.51754555049524d;
            } else if (distanceKm >= 5000 && distanceKm < 6000) {
                pSecA = 9.851559707427616E-11d;
                pSecB = -1.693678626857895E-06d;
                pMinA = 0.010665545561677713d;
                pMinB = -15.100211771225712d;
                sSecA = 8.258839820559675E-11d;
                sSecB = -1.4825903064256188E-06d;
                sMinA = 0.010892949133972502d;
                sMinB = -12.923537784921635d;
            } else if (distanceKm >= 6000 && distanceKm < 7000) {
                pSecA = -6.068864388387597E-11d;
                pSecB = 1.1719977103888435E-06d;
                pMinA = -0.006528512461802718d;
                pMinB = 19.287904275735148d;
                sSecA = -1.2541332434464875E-10d;
                sSecB = 2.2614406994788E-06d;
                sMinA = -0.011571236901454012d;
                sMinB = 32.004834285931395d;
            } else if (distanceKm >= 7000 && distanceKm < 8000) {
                pSecA = 4.4238978461227714E-11d;
                pSecB = -1.0314823588583338E-06d;
                pMinA = 0.008895848022927524d;
                pMinB = -16.702270188635413d;
                sSecA = 2.1906489917299824E-10d;
                sSecB = -4.9726019943917865E-06d;
                sMinA = 0.039067061955640095d;
                sMinB = -86.15119638062153d;
            } else if (distanceKm >= 8000 && distanceKm < 9000) {
                pSecA = -1.626726996103488E-11d;
                pSecB = 4.206676032759684E-07d;
                pMinA = -0.002721351674146894d;
                pMinB = 14.276929003563033d;
                sSecA = -2.5084627234734424E-10d;
                sSecB = 6.305266122096432E-06d;
                sMinA = -0.05115588297626566d;
                sMinB = 154.44332343779382d;
            } else if (distanceKm >= 9000 && distanceKm < 10000) {
                pSecA = 2.0830101382911807E-11d;
                pSecB = -5.809614230105921E-07d;
                pMinA = 0.006293309562432151d;
                pMinB = -12.767054706174102d;
                sSecA = 1.8432019021637862E-10d;
                sSecB = -5.444228367124084E-06d;
                sMinA = 0.05458956742671899d;
                sMinB = -162.79302777116013d;
            } else if (distanceKm >= 10000 && distanceKm < 11000) {
                pSecA = -6.705313557061235E-11d;
                pSecB = 2.0555356855951323E-06d;
                pMinA = -0.020071661523625096d;
                pMinB = 75.11618224735005d;
                sSecA = -8.643448851817027E-11d;
                sSecB = 2.6784119949123825E-06d;
                sMinA = -0.026636836193645676d;
                sMinB = 107.96165096338876d;
            } else if (distanceKm >= 11000 && distanceKm < 12000) {
                pSecA = 4.738244089953758E-11d;
                pSecB = -1.720838337919815E-06d;
                pMinA = 0.021468452735039327d;
                pMinB = -77.1975700344195d;
                sSecA = 6.141776385630246E-11d;
                sSecB = -2.2007123334452176E-06d;
                sMinA = 0.027033531418287928d;
                sMinB = -88.82969694703445d;
            } else if (distanceKm >= 12000 && distanceKm < 13000) {
                pSecA = -2.2476628027537975E-11d;
                pSecB = 7.940881434549049E-07d;
                pMinA = -0.008710665041457313d;
                pMinB = 43.51890107156706d;
                sSecA = -5.923656690703959E-11d;
                sSecB = 2.1428435740350963E-06d;
                sMinA = -0.02508913947147584d;
                sMinB = 119.66098661202062d;
            } else if (distanceKm >= 13000 && distanceKm < 14000) {
                pSecA = 4.252407121061432E-11d;
                pSecB = -1.7409391268330346E-06d;
                pMinA = 0.0242446894722859d;
                pMinB = -99.28763515465353d;
                sSecA = 7.552850377185591E-11d;
                sSecB = -3.112994182441828E-06d;
                sMinA = 0.04323675136272418d;
                sMinB = 176.4178736695128d;
            } else if (distanceKm >= 14000 && distanceKm < 15000) {
                pSecA = -4.761965681491931E-11d;
                pSecB = 2.045097450239378E-06d;
                pMinA = -0.02875982260672787d;
                pMinB = 148.06675454741074d;
                sSecA = -4.287744818038404E-11d;
                sSecB = 1.8600557995522494E-06d;
                sMinA = -0.026385948385192908d;
                sMinB = 148.48805848743362d;
            } else if (distanceKm >= 15000 && distanceKm < 16000) {
                pSecA = 4.795455604906291E-11d;
                pSecB = -2.255742128639822E-06d;
                pMinA = 0.035752771076460126d;
                pMinB = -174.49621386852925d;
                sSecA = -4.018711050319765E-12d;
                sSecB = 1.114126286993573E-07d;
                sMinA = -0.00015630082239952552d;
                sMinB = 17.339820673466697d;
            } else if (distanceKm >= 16000 && distanceKm < 17000) {
                pSecA = -4.419856738133234E-11d;
                pSecB = 2.1676077960191503E-06d;
                pMinA = -0.03502082771808343d;
                pMinB = 202.96297970236972d;
                sSecA = 5.895229238166309E-11d;
                sSecB = -2.91119553603582E-06d;
                sMinA = 0.048205429813363315d;
                sMinB = -240.5894093839351d;
            } else if (distanceKm >= 17000 && distanceKm < 18000) {
                pSecA = 2.883971347626647E-11d;
                pSecB = -1.5573445277183893E-06d;
                pMinA = 0.028303361785454742d;
                pMinB = -155.87409415101325d;
                sSecA = -3.179045847633262E-11d;
                sSecB = 1.7166847577219614E-06d;
                sMinA = -0.030468535180518973d;
                sMinB = 205.22972558139784d;
            }
            // The cubic a·d³ + b·d² + c·d + e gives minutes, and the factor 60 turns it into
            // seconds. For d = 500 km the first band gives P ≈ 1.072 min ≈ 64.3 s and S ≈ 2.028
            // min ≈ 121.7 s.
            pWaveRemainSec = (pSecA * Math.pow(distanceKm, 3) + pSecB * Math.pow(distanceKm, 2) + pMinA * distanceKm + pMinB) * 60d;
            sWaveRemainSec = (sSecA * Math.pow(distanceKm, 3) + sSecB * Math.pow(distanceKm, 2) + sMinA * distanceKm + sMinB) * 60d;
        } else {
            pWaveRemainSec = 0d;
            sWaveRemainSec = 0d;
        }

        // The dialog text is rebuilt on every run so the relative times ("in 20 seconds", "1
        // minute ago") keep counting.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String quakeInfoStr = "<b>" + quake.flynn_region + "</b>";
                    // The event time is shown at minute resolution, while the wave arrivals below
                    // use second resolution so they change on each refresh.
                    quakeInfoStr += "<br/><b>" + DateUtils.getRelativeDateTimeString(appContext, quake.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "</b><br/>";
                    quakeInfoStr += "UTC: <b>" + DateFormatter.formatUtc(quake.time, AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + "</b><br/>";
                    quakeInfoStr += appContext.getString(StringIds.magnitudeLabel) + quake.mag + " " + quake.magtype + "</b><br/>";
                    double depth;
                    if (AppConfig.unitSystem.equals("metric")) {
                        quakeInfoStr += appContext.getString(StringIds.depthLabel) + quake.depth + " km</b><br/>";
                    } else {
                        // Converts km to miles and rounds to one decimal, for example 10 km → 6.2
                        // mi.
                        depth = EqUtils.roundTo(quake.depth * 0.62137, 1);
                        quakeInfoStr += appContext.getString(StringIds.depthLabel) + EqUtils.formatNumber(depth) + " mi</b><br/>";
                    }
                    // Coordinates and distance are shown only when both lat and lon are nonzero.
                    // An event exactly on the equator or the prime meridian shows neither.
                    if (quake.lon != 0 && quake.lat != 0) {
                        String[] coords = EqUtils.formatCoordinates(quake.lat, quake.lon);
                        quakeInfoStr += appContext.getString(StringIds.latitudeLabel) + coords[0] + "</b><br/>";
                        quakeInfoStr += appContext.getString(StringIds.longitudeLabel) + coords[1] + "</b><br/>";
                        if (AppConfig.referenceWidth == 0f && AppConfig.referenceHeight == 0f) {
                            quakeInfoStr += appContext.getString(StringIds.distanceUnknown);
                        } else {
                            int distanceKm = EqUtils.getTravelDistance(quake);
                            if (AppConfig.unitSystem.equals("metric")) {
                                quakeInfoStr += appContext.getString(StringIds.distanceLabel) + distanceKm + " km</b> " + appContext.getString(StringIds.fromYourLocation) + "<br/>";
                            } else {
                                quakeInfoStr += appContext.getString(StringIds.distanceLabel) + distanceKm + " mi</b> " + appContext.getString(StringIds.fromYourLocation) + "<br/>";
                            }
                        }
                    }
                    long magBucket = EqUtils.magnitudeBucket((float) quake.mag);
                    quakeInfoStr += appContext.getString(StringIds.magnitudeBucketLabel) + ": " + "<b>" + EqUtils.formatBucket(magBucket) + "</b><br/>";
                    Spanned result = Html.fromHtml(quakeInfoStr);
                    quakeInfo.setText(result, TextView.BufferType.SPANNABLE);
                    if (showWaveInfo) {
                        // The offset is added to the event time. For 64.3 s, 64300 ms is added.
                        long pWaveArrivalMs = quake.time.getTime() + (long) (pWaveRemainSec * 1000f);
                        long sWaveArrivalMs = quake.time.getTime() + (long) (sWaveRemainSec * 1000f);

                        String pWaveArrivalStr = DateUtils.getRelativeDateTimeString(appContext, pWaveArrivalMs, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "<br/>";
                        String sWaveArrivalStr = DateUtils.getRelativeDateTimeString(appContext, sWaveArrivalMs, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "<br/>";
                        pWaveInfo.setText(Html.fromHtml(pWaveArrivalStr + DateFormatter.formatDate(new Date(pWaveArrivalMs), AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + " UTC"), TextView.BufferType.SPANNABLE);
                        sWaveInfo.setText(Html.fromHtml(sWaveArrivalStr + DateFormatter.formatDate(new Date(sWaveArrivalMs), AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + " UTC"), TextView.BufferType.SPANNABLE);

                    } else {
                        // Without wave data, the P and S rows are hidden and the title is replaced
                        // by the "unavailable" text.
                        TextView waveInfoView = layout.findViewById(ResourceIds.waveInfoTitle);
                        layout.findViewById(ResourceIds.wavePLabel).setVisibility(View.GONE);
                        layout.findViewById(ResourceIds.waveSLabel).setVisibility(View.GONE);
                        waveInfoView.setText(appContext.getString(StringIds.waveInfoUnavailable));
                        pWaveInfo.setVisibility(View.GONE);
                        sWaveInfo.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Skip this refresh; the next scheduled run tries again
                } finally {
                    // The run re-posts itself in finally, so it repeats every second even after a
                    // failed pass. It stops only when the callbacks are removed in the Close,
                    // cancel or dismiss listeners.
                    uiHandler3.postDelayed(this, 1000);
                }
            }
        };
        // Delay 0 puts the first fill on the next pass of the message loop, so the text is set
        // right after the dialog appears rather than after a second.
        uiHandler3.postDelayed(updateRunnable, 0);
        builder.setPositiveButton("Close", (dialog, which) -> {
            isWebViewShown = false;
            // removeCallbacksAndMessages(null) clears everything queued on uiHandler3, not only
            // this runnable.
            uiHandler3.removeCallbacksAndMessages(null);
        });
        builder.setOnCancelListener(dialog -> {
            isWebViewShown = false;
            uiHandler3.removeCallbacksAndMessages(null);
        });
        // Dismissal also covers closing paths that do not go through the button or cancel, so the
        // refresh loop is stopped here too.
        builder.setOnDismissListener(dialog -> {
            isCancelRequested = false;
            uiHandler3.removeCallbacksAndMessages(null);
        });
        builder.show();
    }

}
