package com.bravotro.android.earthquakestracker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.Callback;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Objects;

import astro.MoonPositionCalculator;
import markers.MarkersManager;
import moon.MoonDetails;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import overlays.OverlayBuilder;
import permissions.PermissionHelper;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract base for the main screen. Subclasses supply the layout, permissions, settings keys and
 * data-readiness checks, while this class runs the shared background loads and status display.
 */
public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.ItemSelectionListener, AlertSoundManager.ListChangeListener, GPSTracker.LocationUpdateListener, EarthquakeChartFragment.MapActionListener, PermissionHelper.CacheCallback, OnMapsSdkInitializedCallback {
    /**
     * Static fields are shared by every instance of this activity and survive its recreation.
     */
    static int loadingStep;
    private static boolean isFirstLaunch = true;
    public static MarkersManager markersManager;
    static boolean isCheckingConnection = false;
    private static boolean inForeground = false;
    static boolean consentDialogShowing = false;
    public  static boolean isAlertsEnabled;
    protected static Context appContext;
    protected static boolean autoPlayEnabled;
    ImageView logoImage = null;
    public EqMapsActivity mapActivity;
    public EqRecycleListFragment listFragment;
    private boolean flagL1;
    private EarthquakeListLoadTask loadTask;
    ProgressDialog loadingDialog;
    GradientProgressDrawable depthHelper;
    TextProgressBar kpProgressBar;
    TextProgressBar progressBar;

    private CountDownTimer refreshTimer;
    Handler mainHandler;
    Runnable refreshRunnable;
    /**
     * Posts the pending refresh once and then clears it, so several scheduled calls produce a
     * single refresh. A call with nothing pending does nothing.
     */
    final Runnable delayedTask = () -> {
        if (refreshRunnable != null) {
            mainHandler.post(refreshRunnable);
            refreshRunnable = null; // hold only the latest
        }
    };
    private boolean handlingMessage;


    public void updateKpIndexImage() {
        if (AppConfig.isVibrateEnabled) {
            int moonPhaseDay = EqUtils.calculateMoonPhase(appContext, new Date(), false, "32").index;
            // A moon phase index of 0 leaves the logo and alert layout unchanged.
            if (logoImage != null && moonPhaseDay != 0) {
                MoonDetails moonDetails = new MoonDetails(appContext, new Date(),
                        AppConfig.mapZoomLevel,
                        AppConfig.lastLongitude);
                setIconWithGlow(moonDetails, logoImage, moonPhaseDay, 240, 196, 32);
                logoImage.setVisibility(View.VISIBLE);

                // The alert layout is hidden while split mode is active.
                if (isSplitActive()) {
                    alertLayout.setVisibility(View.GONE);
                } else {
                    alertLayout.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // With the feature off, the alert layout is hidden only when zoom is also disabled.
            // The logo is always hidden.
            if (!AppConfig.isZoomEnabled) {
                alertLayout.setVisibility(View.GONE);
            }

            if (logoImage != null) {
                logoImage.setVisibility(View.GONE);
            }
        }
    }


    public abstract boolean isDataReady();

    public abstract void onDataUpdated();

    protected abstract String[] getSettingKeys();

    protected abstract void onStartupReady();

    protected abstract String[] getPermissionList();

    protected abstract int getLayoutResId();

    protected abstract Intent buildShareIntent();

    protected abstract void refreshDisplay();

    public abstract void showAlert(String msgTitle, String msg);

    protected abstract void onLocationUpdated();

    protected abstract void hideLoadingView();

    protected abstract void logScreenView(String listFragment);

    LinearLayout alertLayout;
    private TextView statusText;
    private TextView subtitleText;
    private ImageView statusIcon;
    LinearLayout bottomPanel2;
    private ConstraintLayout listLayout;
    private ConstraintLayout topLayout;
    private ImageView mFabShare;
    private GoogleMap googleMap;

    /**
     * Fetches the KP value as text. Any failure returns an empty string, which hides the KP bar.
     */
    private class FetchEarthquakesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            String uri = "http://api.quakeapp.example/earthquake/readkp.php";
            String kpFromTwc = "";
            // OkHttp on API 21+, HttpURLConnection below
            if (Build.VERSION.SDK_INT >= 21) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(uri).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        kpFromTwc = Objects.requireNonNull(response.body()).string();
                    }
                    response.close();
                } catch (IOException ie) {
                    // an empty result hides the KP bar
                }
            } else {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uri);
                    conn = (HttpURLConnection) url.openConnection();

                    // Read and connect each wait up to 30000 ms.
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(30000);
                    conn.setRequestMethod("GET");

                    conn.connect();

                    final int response = conn.getResponseCode();

                    // The body is read only on HTTP 200. Lines are joined without separators.
                    if (response == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        kpFromTwc = sb.toString();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // An empty string here means no usable value. A non-200 response or an IO failure both
            // end up here unchanged.
            return kpFromTwc;
        }


        @Override
        protected void onPostExecute(Object kpResponse) {
            super.onPostExecute(kpResponse);
            String kpText = (String) kpResponse;
            int kpVal = 0;
            // markerStyle changes only when the text parses as an integer. Empty or non-numeric
            // text leaves it unchanged and hides the KP bar.
            if (kpText != null && !kpText.equals("")) {
                try {
                    AppConfig.markerStyle = Integer.parseInt(kpText);
                    kpVal = 1;
                } catch (NumberFormatException ex) {
                    kpVal = 0;
                }
            }
            if (kpVal != 0) {
                // The parsed value is kept under "lastKP" in this preferences file before the
                // display is updated.
                SharedPreferences.Editor editor = getSharedPreferences("PREFERENCES_KEY_KPINDEX_READ_INTERVAL", MODE_PRIVATE).edit();
                editor.putInt("lastKP", AppConfig.markerStyle);
                editor.apply();
                updateKpIndex();
                Log.e(CheckSeismogramReadyJobService.logTag, "Read KP: SUCCESS: " + AppConfig.markerStyle);
            } else {
                kpProgressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Static, so it holds no implicit reference to the activity. The context is weakly held, but
     * mapsActivity is held strongly for the task's lifetime.
     */
    static class CheckSeismogramStatusTask extends AsyncTask<Object, Object, Object> {
        private WeakReference<Context> contextRef;
        EqMapsActivity mapsActivity;

        CheckSeismogramStatusTask(EqMapsActivity mapsActivity, Context context) {
            this.mapsActivity = mapsActivity;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            long idLong = 0;
            try {
                // params[0] must be a boxed Long. A missing argument or any other type throws here
                // and the task returns "error" without a request.
                idLong = (long) params[0];
            } catch (Exception ex) {
                return "error";
            }

            // The status URL is built from the numeric id, e.g. id 42 gives
            // ".../seismo_img/42/status".
            String uri = "http://api.quakeapp.example/earthquake/seismo_img/" + idLong + "/status";
            String seismogramStatus = "";
            // HttpURLConnection below API 21, OkHttp otherwise
            if (Build.VERSION.SDK_INT < 21) {


                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uri);
                    conn = (HttpURLConnection) url.openConnection();

                    // Only the connect wait is limited here, to 10000 ms.
                    conn.setConnectTimeout(10000);

                    // An HTTP not-found response surfaces here as FileNotFoundException, which
                    // maps to "notfound" below.
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

                    // Only the first line of the body is used. An empty body gives null, which
                    // onPostExecute treats as "notfound".
                    seismogramStatus = r.readLine();
                    r.close();
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (FileNotFoundException e) {
                    Log.d(CheckSeismogramReadyJobService.logTag, e.toString());
                    Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: read http: notfound");
                    return "notfound";
                } catch (Exception e) {
                    Log.d(CheckSeismogramReadyJobService.logTag, e.toString());
                    Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: read http: error");
                    return "error";
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(uri).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        seismogramStatus = Objects.requireNonNull(response.body()).string();
                    } else {
                        // Any non-2xx response maps to "notfound", the same result the
                        // HttpURLConnection path gives for a missing resource.
                        seismogramStatus = "notfound";
                    }
                    response.close();
                } catch (IOException ie) {
                    // the empty status falls back to the default icon
                }
            }
            Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: read http:" + seismogramStatus);
            return seismogramStatus;
        }

        @Override
        protected void onPostExecute(Object jsonResponse) {
            // A null result is handled like a missing seismogram.
            if (jsonResponse == null) {
                jsonResponse = "notfound";
            }
            // Only the text before the first hyphen selects the icon, e.g. "done-42" becomes
            // "done". An empty string splits to a single empty element, so response[0] always
            // exists.
            String[] response = ((String) jsonResponse).split("\\-");
            String responseCode = response[0];
            if (mapsActivity != null) {
                View animationImg = mapsActivity.animatedIcon;
                if (animationImg != null) {
                    // Stops any pending animation first, so only the pending-status cases below
                    // restart it.
                    animationImg.clearAnimation();
                    switch (responseCode) {
                        case "done":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.DONE_ICON);
                            break;
                        case "error":
                        case "nodata":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.ERROR_ICON);
                            break;
                        case "tryagain5minutes":
                        case "working":
                        case "requesting":
                        case "postponed":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.PENDING_ICON);
                            Animation animation = AnimationUtils.loadAnimation(contextRef.get(), ThemeIds.themeStyle);

                            mapsActivity.animatedIcon.startAnimation(animation);
                            break;
                        case "notfound":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.PENDING_ICON);
                            break;
                        default:
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.DONE_ICON);

                    }
                }
            }
            Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: OnPost-final checkSeismo:" + responseCode);
        }


    }

    private class GpsResultCallback implements Callback<Boolean> {

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(Boolean hasGps) {

            // Without an application context, no UI or flag is touched.
            if (appContext == null) {
                return;
            }

            // hasGps is unboxed here, so it must not be null.
            if (!hasGps) {
                AppConfig.isPro = false;
                autoPlayEnabled = false;
                isCheckingConnection = false;

                EqUtils.showMessage(appContext, getString(StringIds.GPS_ERROR_MESSAGE));
                statusText.setText(getString(StringIds.STATUS_OFFLINE));
                subtitleText.setText(getString(StringIds.SUBTITLE_OFFLINE));
                statusIcon.setImageResource(DrawableIds.STATUS_ICON);
                showConfirmDialog(getString(StringIds.GPS_DIALOG_TITLE),
                        getString(StringIds.GPS_DIALOG_MESSAGE_PART)
                                + getString(StringIds.GPS_DIALOG_MESSAGE_SUFFIX), true);

            } else {
                // Both branches clear isCheckingConnection. Only this branch turns isPro and
                // autoPlayEnabled back on.
                isCheckingConnection = false;
                AppConfig.isPro = true;

                statusText.setText(getString(StringIds.STATUS_ONLINE));
                subtitleText.setText(getString(StringIds.SUBTITLE_ONLINE));
                statusIcon.setImageResource(DrawableIds.STATUS_ICON);
                updateLocation();
                autoPlayEnabled = true;
                EqUtils.showMessage(appContext, getString(StringIds.GPS_ENABLED_MESSAGE));
            }
        }

        @Override
        public void onComplete() {

        }
    }

    /**
     * Builds one map overlay in the background. dataKind is passed through to OverlayBuilder, and
     * dataMode chooses which loader slot on mapActivity receives it.
     */
    private class LoadOverlayDataTask extends AsyncTask<String, Void, OverlayBuilder> {
        private final int dataKind;
        private final int dataMode;

        LoadOverlayDataTask(int kind, int mode) {
            dataKind = kind;
            dataMode = mode;
        }

        @Override
        protected OverlayBuilder doInBackground(String... params) {

            try {
                // Mode 1 fills loaderA and mode 0 fills loaderB, and the result is stored on
                // mapActivity before it is returned. Any other mode, including 2, returns null.
                switch (dataMode) {
                    case 1:
                        mapActivity.loaderA = new OverlayBuilder(googleMap, dataKind, appContext, markersManager, null, null, null, null);
                        return mapActivity.loaderA;
                    case 0:
                        mapActivity.loaderB = new OverlayBuilder(googleMap, dataKind, appContext, markersManager, null, null, null, null);
                        return mapActivity.loaderB;


                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(OverlayBuilder bE) {
            // A NullPointerException from binding or dismissing is swallowed here.
            try {
                bindResultListener(bE);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

            } catch (NullPointerException ne) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One dialog is created and then reused by later tasks.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(appContext);
                loadingDialog.setCancelable(true);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            if (loadingDialog != null) {
                switch (dataMode) {

                    case 1:
                        // The previous loader of the same kind is released before a new one is
                        // built, so at most one of each is held.
                        if (mapActivity.loaderA != null) {
                            mapActivity.loaderA.release();
                            mapActivity.loaderA = null;
                        }
                        loadingDialog.setMessage("Loading Tectonic Plates...");
                        break;
                    case 0:
                        loadingDialog.setMessage("Loading Volcanoes...");
                        if (mapActivity.loaderB != null) {
                            mapActivity.loaderB.release();
                            mapActivity.loaderB = null;
                        }
                        break;
                    // Mode 2 shows a message but releases no loader.
                    case 2:
                        loadingDialog.setMessage("Loading Tectonic Plates...");
                        break;
                }
                loadingDialog.show();
            }
        }
    }

    /**
     * Updates moon fields on the shared overlay list in the background and asks the main thread to
     * redraw after each change.
     */
    private class EarthquakeListLoadTask extends AsyncTask<Object, Object, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            // An empty list returns before the semaphore is acquired, so no release is needed on
            // this path.
            if (EqMessagingService.overlays.size() ==0){
                return null;
            }
            // The semaphore is held for the whole pass. It is released on cancellation, at the
            // end, and after a ConcurrentModificationException, which falls through to the release
            // below.
            EqMessagingService.acquireSemaphore();
            try {
                for (MyOverlay myItem : EqMessagingService.overlays) {
                    if (isCancelled()) {
                        EqMessagingService.releaseSemaphore();
                        return null;
                    }
                    if (AppConfig.isVibrateEnabled) {
                        double[] parsed = MoonPositionCalculator.calculateMoon(appContext, myItem.eqDataStruct);
                        // Fields are written, and progress published, only when the first value is
                        // exactly 1.0. Any other result leaves the item as it was.
                        if (Double.compare(parsed[0],1.0) ==0) {
                            myItem.eqDataStruct.isMoon = (int) parsed[0];
                            myItem.eqDataStruct.moonElevation = parsed[1];
                            // Fires once per updated item. Each call reaches onProgressUpdate on
                            // the main thread.
                            publishProgress();
                    }
                    }
                }
            }catch (ConcurrentModificationException ex) {
                // the list changed while iterating; stop quietly
            }
            EqMessagingService.releaseSemaphore();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same condition guards stopping the spinner in onPostExecute, so the spinner is
            // stopped only under the conditions that started it.
            if ((isAlertsEnabled == true || AppConfig.isAlertEnabled == false) && listFragment != null && listFragment.swipeRefresh != null && listFragment.swipeRefresh.k()) {
                listFragment.swipeRefresh.setRefreshing(true);
            }
        }

        @Override
        protected void onPostExecute(Void obj) {
            super.onPostExecute(obj);
            if ((isAlertsEnabled == true || AppConfig.isAlertEnabled == false) && listFragment != null && listFragment.swipeRefresh != null && listFragment.swipeRefresh.k()) {
                listFragment.swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            postToMainThread( );
        }
    }

}
