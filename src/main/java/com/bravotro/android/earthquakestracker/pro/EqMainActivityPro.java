/*
 * Main-screen subclass that supplies what the base activity asks for through its hooks: the server
 * requests, layout, zones screen and analytics behaviour. Each request method builds a JSON object
 * from AppConfig values and returns a {url, body} pair. The body is that JSON as text, or "" when
 * building fails. Data and location updates both go to refreshIfAllowed, settings changes recreate
 * the activity, and screen views reach analytics only with consent.
 */
package com.bravotro.android.earthquakestracker.pro;

import android.content.Intent;
import android.os.Bundle;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen as the intro opens it and the push notifications name it: the server's
 * addresses and requests, the layout, the zones screen and the analytics hook.
 */
public class EqMainActivityPro extends EqMainActivity {

    /**
     * Returned as element 0 of the request pairs below; element 1 is the form body.
     */
    static final String QUAKES_URL = "http://api.quakeapp.example/earthquake/get_quakes.php";
    static final String REGISTER_URL = "http://api.quakeapp.example/earthquake/register.php";

    /** Seismograms of quakes below M4 only with a licence that allows them. */
    @Override
    public boolean isDataReady() {
        // Any licence value but "free" returns true; a null licenseType throws
        // NullPointerException.
        return !AppConfig.licenseType.equals("free");
    }

    @Override
    public void onDataUpdated() {
        // The flag is false here and true for location updates; both pass through the same call.
        refreshIfAllowed(false);
    }

    @Override
    protected void onLocationUpdated() {
        refreshIfAllowed(true);
    }

    /**
     * The quake-list request: its address and the form field "json" with the list filter, the
     * custom date range (AppConfig.isMapReady) or the last days.
     */
    @Override
    protected String[] getQuakesRequest() {
        JSONObject filter = new JSONObject();
        try {
            // AppConfig.isMapReady picks the filter with start and end values; otherwise the
            // filter carries a day count instead.
            if (AppConfig.isMapReady) {
                filter.put("minMag", AppConfig.mapMagnitude)
                        .put("minDepth", AppConfig.currentPage).put("maxDepth", AppConfig.listLimit)
                        .put("minLat", AppConfig.minLatitude).put("maxLat", AppConfig.maxLatitude)
                        .put("minLon", AppConfig.minLongitude).put("maxLon", AppConfig.mapMaxLongitude)
                        .put("start", AppConfig.searchQuery).put("end", AppConfig.sortOrder);
            } else {
                filter.put("minMag", AppConfig.magnitudeStep)
                        .put("minDepth", AppConfig.selectedIndex).put("maxDepth", AppConfig.requestTimeoutMs)
                        .put("minLat", AppConfig.southLimit).put("maxLat", AppConfig.northLimit)
                        .put("minLon", AppConfig.westLimit).put("maxLon", AppConfig.maxLongitude)
                        .put("days", AppConfig.unitIndex);
            }
        } catch (JSONException e) {
            // JSONObject.put throws for a NaN or infinite double. In that case the request is sent
            // with an empty body rather than a partial filter.
            return new String[]{QUAKES_URL, ""};
        }
        return new String[]{QUAKES_URL, filter.toString()};
    }

    /** The registration request: the push token, the app version and the language. */
    @Override
    protected String[] getRegistrationRequest() {
        JSONObject registration = new JSONObject();
        try {
            // A missing push token is sent as "", so the regid key is always present.
            registration.put("regid", fcmToken == null ? "" : fcmToken)
                    .put("appVersion", getVersionCode(this))
                    .put("lang", AppConfig.languageCode);
        } catch (JSONException e) {
            return new String[]{REGISTER_URL, ""};
        }
        return new String[]{REGISTER_URL, registration.toString()};
    }

    @Override
    protected int getLayoutResId() {
        return LayoutIds.activityMain;
    }

    /** The zones screen, opened from the options menu. */
    @Override
    protected Intent buildZonesIntent() {
        return new Intent(this, ListZoneActivityPro.class);
    }

    /** Applies changed settings by building the screen again. */
    @Override
    protected void refreshDisplay() {
        // recreate() destroys and rebuilds this activity, so everything set up in onCreate reads
        // the new settings.
        recreate();
    }

    @Override
    public void showAlert(String msgTitle, String msg) {
        showAlertDialog(msgTitle, msg);
    }

    /** The upgrade entry of the free flavour; this flavour has none. */
    @Override
    protected void hideLoadingView() {
    }

    /** Sends a screen view to analytics, only with the user's consent. */
    @Override
    protected void logScreenView(String screenName) {
        // The consent check runs on every call, so withdrawing consent takes effect at the next
        // screen.
        if (!AppConfig.analyticsConsent) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", params);
    }
}
