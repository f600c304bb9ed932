package com.bravotro.android.earthquakestracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import java.io.Closeable;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import permissions.PermissionHelper;

/**
 * Base activity that ties the event list, the main and detail maps, the ticker, text-to-speech,
 * location and permission callbacks together.
 */
public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback, EqRecycleListFragment.ItemSelectionListener, EqListManager.ListChangeListener, GPSTracker.LocationUpdateListener, MapActionHelper.MapActionListener, PermissionHelper.PermissionCallbacks, OnMapsSdkInitializedCallback {

    /**
     * These statics are shared by every instance and hold the last state between activity
     * recreations.
     */
    public static boolean isAlertsEnabled;
    public static Location lastLocation;
    protected static Context appContext;
    public static SharedPreferences prefs;
    // Ticker handlers
    final Runnable delayedTask;
    protected static boolean autoPlayEnabled;
    LinearLayout containerLayout;
    GradientProgressDrawable dismissController;
    GradientProgressDrawable bottomPanel3;
    TextProgressBar progressBar;
    TextProgressBar kpProgressBar;
    GradientProgressDrawable depthHelper;
    public EqRecycleListFragment listFragment;
    private DetailPanel detailPanel;
    private TextSwitcher messageSwitcher;
    private static TextView statusTextView;
    private GoogleMap googleMap;
    private final Handler uiHandler;
    private final Handler uiHandler2;
    int activeTab;

    /**
     * Builds a plain-text share message with date, region, magnitude and depth, adds coordinates
     * and energy when available, appends a store link for this package, and opens a chooser.
     */
    private void shareEarthquake(MyOverlay overlay) {
        logScreenView("/Share");
        String szTemp;

        EqDataStruct data = overlay.eqDataStruct;
        double lat = data.lat;
        double lon = data.lon;

        String message = "";
        String title = "";

        String region = data.flynn_region;

        //Force it to true to show date and time
        boolean savedFlag = AppConfig.isFirstLaunch;
        AppConfig.isFirstLaunch = true;
        // Date
        szTemp = getString(StringIds.dateLabel) + ": " + DateFormatter.format(data.time, AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + "\n";
        // Restore
        AppConfig.isFirstLaunch = savedFlag;

        message += szTemp;
        // Title
        title +=  region + "\n";
        message += title;
        // Mag
        szTemp = getString(StringIds.magnitudeLabel) + ": " + data.mag + " " + data.magtype + "\n";
        message += szTemp;
        // Depth

        double depth = data.depth;
        String depthUnit = "km";

        if (AppConfig.unitSystem.equals("imperial")) {
            // Kilometers are converted to miles. For example, 10 km gives 6.2137 before rounding
            // to one decimal.
            depth = EqUtils.roundTo(data.depth * 0.62137, 1);
            depthUnit = "mi";
        }

        szTemp = getString(StringIds.depthLabel) + ": " + depth + " " + depthUnit + "\n";
        message += szTemp;
        // Coordinates and energy are only added when both lat and lon are non-zero. An event lying
        // exactly on the equator or the prime meridian gets neither.
        if (data.lon != 0.0 && data.lat != 0.0) {
            // Lat
            // Set the decimal format
            DecimalFormat decFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            decFormat.setMaximumFractionDigits(2);
            String direction = lat < 0 ? "S" : "N";
            double roundedLat = Math.abs(lat);
            if (lon < 0) {
                // Negative longitudes are mapped into (180, 360]. For example, -75 becomes 285,
                // and line 119 then turns it back into 75 W. Exactly -180 becomes 180 and is
                // labelled E.
                lon = 360 - Math.abs(lon); // keep it always in the range (0-360]
            }
            String latStr = decFormat.format(roundedLat) + "\u00b0 [" + direction + " ]";
            direction = "E";
            double roundedLon = lon;
            if (roundedLon <= 360 && roundedLon > 180) {
                direction = "W";
                roundedLon = 360 - roundedLon;
            }
            String lonStr = decFormat.format(roundedLon) + "\u00b0 [" + direction + " ]";
            szTemp = getString(StringIds.latitudeLabel) + ": " + latStr + "\n";
            message += szTemp;
            // Lon
            szTemp = getString(StringIds.longitudeLabel) + ": " + lonStr + "\n";
            message += szTemp;
            // Energy
            long energyTmp = EqUtils.toEnergy((float) data.mag);
            szTemp = getString(StringIds.energyLabel) + ": " + EqUtils.formatEnergy(energyTmp) + "\n";
            message += szTemp;
        }

        String szPackage = appContext.getPackageName();
        message += "\nEarthquakes Tracker: https://play.google.com/store/apps/details?id=" + szPackage + "\n";

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // The subject reads as the label, magnitude and type, followed by the region after a dash.
        share.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject) + ": " + data.mag + " " + data.magtype + "-" + data.flynn_region);
        share.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(share, getString(StringIds.shareChooserTitle) + " " + data.mag + " " + data.magtype + " - " + data.flynn_region + " via"));
    }

    /**
     * A null location is ignored.
     */
    private void handleLocationUpdate(final Location location) {

        if (location != null) {
            if (AppConfig.isHeatmapEnabled) {

                if (lastLocation != null) {
                    // While the heatmap is enabled, the incoming fix is ignored. lastLocation is
                    // reset to the stored default position, whose latitude is kept in
                    // AppConfig.mapZoomLevel and whose longitude in AppConfig.currentLongitude.
                    lastLocation.setLatitude(AppConfig.mapZoomLevel);
                    lastLocation.setLongitude(AppConfig.currentLongitude);
                } else {
                    lastLocation = new Location("");
                    lastLocation.setLatitude(AppConfig.mapZoomLevel);
                    lastLocation.setLongitude(AppConfig.currentLongitude);
                }

            } else {

                EqUtils.showMessage(appContext, getString(StringIds.locationUpdatedMessage));
                lastLocation = location;
                Location newLocation = new Location("");
                newLocation.setLatitude(AppConfig.mapZoomLevel);
                newLocation.setLongitude(AppConfig.currentLongitude);
                // distanceTo returns meters, truncated here to an int. The stored default is only
                // replaced when the new fix is more than 1000 m from it.
                int delta = (int) lastLocation.distanceTo(newLocation);

                if (delta > 1000) { // Meters
                    // Persist new default geolocation
                    AppConfig.mapZoomLevel = (float) location.getLatitude();
                    AppConfig.currentLongitude = (float) location.getLongitude();
                    persistPreferences(appContext);
                    //
                    // Check if we have any overlays.
                    boolean hasOverlays = EqMessagingService.overlays.size() > 0;

                    if (hasOverlays) {
                        refreshMapMarkers();
                        clearMarkers(googleMap, appContext);
                        postToMainThread();
                        refreshMapIcons();
                        for (MyOverlay overlay : EqMessagingService.overlays) {
                            // Null entries in the shared overlay list are skipped.
                            if (overlay == null) {
                                continue;
                            }
                            //Clear previous markers - they are dirty
                            overlay.markerOptions = null;
                            cleanUpResources();
                        }
                        postToMainThread();
                        moveCameraToSelected(true, null);

                        refreshAlertViews();
                    }

                }
            }

        }

    }

    /**
     * Try to close quietly (without exceptions)
     */
    private static void closeQuietly(Closeable c) {
        try {
            // A null argument is allowed. Only IOException is swallowed; runtime exceptions still
            // propagate.
            if (c != null) {
                c.close();
            }
        } catch (IOException ex) {

        }
    }

    /**
     * Move camera to selected marker.
     */
    private void moveCameraToSelected(boolean myEvent, LatLng latlng) {

        // The default zoom used when myEvent requests a fixed zoom.
        MyOverlay overlay = null;
        float zoom = 5.0f;
        if (googleMap == null) {
            return;
        }
        // Nothing moves unless AppConfig.isNotified is set and eventCount is not negative.
        if (!AppConfig.isNotified) {
            return;
        }
        if (AppConfig.eventCount < 0) {
            return;
        }
        if (googleMap != null && EqMessagingService.overlays.size() > 0) {
            // eventCount is clamped to the last index. For example, with 3 overlays an eventCount
            // of 5 becomes 2.
            if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
                AppConfig.eventCount = EqMessagingService.overlays.size() - 1;
            }
            if (EqMessagingService.overlays.size() > 0) {
                if (AppConfig.eventCount >= 0 && AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    overlay = EqMessagingService.overlays.get(AppConfig.eventCount);
                }
            }
        }
        if (latlng != null ) {
            // An explicit position takes priority over the selected overlay and is always shown at
            // the map's minimum zoom level.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, googleMap.getMinZoomLevel()));
        } else if (overlay != null) {
            // Pan and Zoom camera to overlay
            latlng = new LatLng(overlay.eqDataStruct.lat, overlay.eqDataStruct.lon);
            // For selectedEventIndex 0 or 1, a true myEvent jumps to the minimum zoom level.
            // Otherwise the current zoom is kept.
            if (AppConfig.selectedEventIndex == 1 || AppConfig.selectedEventIndex == 0) {
                if (myEvent) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, googleMap.getMinZoomLevel()));
                } else {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, cameraPosition.zoom));
                }
            } else {
                // When the map is already zoomed in past level 6, the current zoom is kept instead
                // of dropping back to the default of 5.
                if (googleMap.getCameraPosition().zoom > 6.0) {
                    myEvent = false;
                }

                if (myEvent) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
                } else {
                    CameraPosition cp = googleMap.getCameraPosition();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, cp.zoom));
                }
            }


            if (detailPanel != null && AppConfig.isAutoRefresh) {
                if (detailPanel.map != null) {
                    // Opposite point of the globe
                    double mLat = overlay.eqDataStruct.lon;
                    double mLng = mLat;
                    if (mLng > 0.0d) {
                        mLng -= 180.0d;
                    } else {
                        mLng += 180.0d;
                    }
                    LatLng mLocation = new LatLng(overlay.eqDataStruct.lat * -1, mLng);
                    if (myEvent) {
                        detailPanel.map.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, zoom));
                    } else {
                        CameraPosition cp = detailPanel.map.getCameraPosition();
                        detailPanel.map.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, cp.zoom));
                    }
                }
            }
        }

    } // Move camera



    // Screen backgound color ticker/status bar
    private void updateTicker(String messageStr) {
        // Slots are filled only for the band that matched. Only the chosen color value is used
        // afterwards.
        int[] colorCodes = new int[7];
        int color = 0;

        if (messageSwitcher == null) {
            return;
        }

        boolean viewSet = false;
        if (messageSwitcher.getCurrentView() == null) {

            // The factory is installed only once, when the switcher has no view yet. Each
            // generated view is a small top-centered TextView.
            messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    TextView myView = new TextView(getApplicationContext());
                    myView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    myView.setTextSize(12);
                    return myView;
                }


            });

            viewSet = true;
        }
        String[] tickerMessages = AppConfig.magnitudeLabels;
        if (tickerMessages == null) {
            return;
        }
        // With zero or one label there is nothing to rotate. The pending ticker task is removed,
        // and the caller's message is shown on the low-magnitude color. This is the only place
        // messageStr is used.
        if (tickerMessages.length == 0 || tickerMessages.length == 1) {
            color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
            uiHandler.removeCallbacks(delayedTask);
            messageSwitcher.setText(messageStr);
            messageSwitcher.setBackgroundColor(color);
            setTickerColor(color);
            return;
        }
        //tabs to show on switcher
        activeTab++;
        if (activeTab >= tickerMessages.length) {
            activeTab = 0;
        }

        String displayText = tickerMessages[activeTab];

        messageSwitcher.setText(Html.fromHtml(displayText));

        // Used to set background color for base on magnitudes in tab.
        //
        if (AppConfig.magnitudeLabels.length == 2) {
            if (EqUtils.recentMagnitudes.length >= 1) {
                // First-magnitude bands: (0,4.6) low, [4.6,5.6) medium, [5.6,6.7) high, [6.7,7.8)
                // very high, and 7.8 or more extreme. A magnitude of 0 or less matches no band and
                // leaves color at 0, which is fully transparent. Double.compare ranks NaN above
                // every value, so NaN falls into the extreme band.
                if ((Double.compare(EqUtils.recentMagnitudes[0], 0) > 0) && (Double.compare(EqUtils.recentMagnitudes[0], 4.6) < 0)) {
                    colorCodes[0] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
                    color = colorCodes[0];
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 4.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 5.6) < 0)) {
                    colorCodes[1] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                    color = colorCodes[1];
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                    colorCodes[2] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    color = colorCodes[2];
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                    colorCodes[3] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    color = colorCodes[3];
                } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                    colorCodes[4] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    color = colorCodes[4];
                }
            }

            // With two labels, both tabs get the same color, the one taken from the first
            // magnitude.
            if (activeTab == 0) {
                messageSwitcher.setBackgroundColor(color);
                setTickerColor(color);
            } else if (activeTab == 1) {

                messageSwitcher.setBackgroundColor(color);
                setTickerColor(color);
            }
        } else if (AppConfig.magnitudeLabels.length >= 3) {
            // Color of the first magnitude
            int firstColor = 0;
            if (EqUtils.recentMagnitudes.length >= 1) {
                if ((Double.compare(EqUtils.recentMagnitudes[0], 0) > 0) && (Double.compare(EqUtils.recentMagnitudes[0], 4.6) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 4.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 5.6) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                }
            }

            // Higher color level of the first two magnitudes; "color" holds the second one's
            int highestColor = firstColor;
            if (EqUtils.recentMagnitudes.length >= 2) {
                // The second magnitude uses its own bands: (0,3.0) low, [3.0,4.9) medium,
                // [4.9,5.6) high, [5.6,6.4) very high, and 6.4 or more extreme. In each branch
                // highestColor is raised to the first magnitude's band if that band ranks higher.
                // For example, a second magnitude of 3.5 (medium) with a first of 6.0 (high) gives
                // high. With fewer than two magnitudes, color stays 0 and highestColor equals
                // firstColor.
                if ((Double.compare(EqUtils.recentMagnitudes[1], 0) > 0) && (Double.compare(EqUtils.recentMagnitudes[1], 3.0) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
                    highestColor = color;

                    if ((Double.compare(EqUtils.recentMagnitudes[0], 4.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 5.6) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                    } else if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }

                } else if ((Double.compare(EqUtils.recentMagnitudes[1], 3.0) >= 0) && (Double.compare(EqUtils.recentMagnitudes[1], 4.9) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                    highestColor = color;

                    if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }

                } else if ((Double.compare(EqUtils.recentMagnitudes[1], 4.9) >= 0) && (Double.compare(EqUtils.recentMagnitudes[1], 5.6) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    highestColor = color;

                    if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }

                } else if ((Double.compare(EqUtils.recentMagnitudes[1], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[1], 6.4) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    highestColor = color;
                    if ((Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }
                    //if 6.4 or greater
                } else if (Double.compare(EqUtils.recentMagnitudes[1], 6.4) >= 0) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    highestColor = color;

                }

            }

            // Tab 0 shows the higher of the two colors, tab 1 the second magnitude's color, and
            // tab 2 the first's. Any later tab keeps whatever background was set before.
            if (activeTab == 0) {
                messageSwitcher.setBackgroundColor(highestColor);
                setTickerColor(highestColor);
            } else if (activeTab == 1) {
                messageSwitcher.setBackgroundColor(color);
                setTickerColor(color);
            } else if (activeTab == 2) {
                messageSwitcher.setBackgroundColor(firstColor);
                setTickerColor(firstColor);
            }

        }

        // Animations are set up only on the first call, when the view factory was just installed.
        if (viewSet) {

            initAnimations();
        }

    }

    /**
     * Zoom the map to the given bounds.
     */
    private void zoomToBounds(LatLngBounds bounds) {

        if (listFragment != null && listFragment.adapter != null && googleMap != null) {

            if (listFragment.adapter.getItemCount() > 0) {
                try {
                    // newLatLngBounds with zero padding throws IllegalStateException before the
                    // map has been laid out. The call is skipped when the list is empty.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

                } catch (IllegalStateException e) {
                    // layout not yet initialized
                }
            }
        }
    }

    private void setTickerColor(int color) {
        // This assumes the switcher already holds a current view, which the factory in
        // updateTicker provides. Low, medium and high colors get black text; any other color,
        // including 0, gets white.
        TextView textView = (TextView) messageSwitcher.getCurrentView();
        textView.setBackgroundColor(color);
        if (color == ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null) ||
                color == ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null) ||
                color == ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null)) {
            textView.setTextColor(Color.BLACK);
        } else {
            textView.setTextColor(Color.WHITE);
        }
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, StyleIds.alertDialogTheme);
    }

    private void postToMainThread() {
        // On a thread without a Looper, the list is not refreshed at all. On the main thread
        // refreshList runs immediately; from any other looper thread it is posted to the UI
        // thread.
        if (Looper.myLooper() == null || Looper.getMainLooper() == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshList();
        } else {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  refreshList();
                              }

                          }
            );
        }
    }

}
