/*
 * Opens WebViewSeismogram with a seismogram address in its extra. It checks that the page loads
 * that address with a JsBridge registered under the name Android, and loads it again when a local
 * broadcast named after the address arrives. It also checks that links on the same host stay
 * inside the view while others start an outside ACTION_VIEW.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewSeismogramTest {
    private static final String URL = "http://android.quakeapp.example/earthquake/get_seismo.php?id=42";

    private WebViewSeismogram open() {
        Intent intent = new Intent().putExtra("webViewSeismograph.URL", URL);
        return Robolectric.buildActivity(WebViewSeismogram.class, intent).setup().get();
    }

    @Test
    public void loadsTheSeismogramAndReloadsOnRefreshBroadcast() {
        WebView page = open().findViewById(ResourceIds.seismogramWebView);
        ShadowWebView shadow = shadowOf(page);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof JsBridge);

        // Switching pages first proves that the last-loaded address checked below comes from the
        // broadcast, not from the first load.
        page.loadUrl("about:blank");
        // What CheckSeismogramReadyJobService sends when the seismogram's status changes
        Intent refresh = new Intent("INTENT_REFRESH" + URL).putExtra("REFRESH", "refresh").putExtra("URL", URL);
        LocalBroadcastManager.getInstance(page.getContext()).sendBroadcast(refresh);
        // LocalBroadcastManager delivers through the main looper, so idling runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, shadow.getLastLoadedUrl());
    }

    @Test
    public void sameSiteLinksLoadInPlaceOthersOpenOutside() {
        WebViewSeismogram activity = open();
        WebView page = activity.findViewById(ResourceIds.seismogramWebView);
        String sameSite = "http://android.quakeapp.example/earthquake/plot.php?id=42";
        // Same host as URL: the client must load it in place.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sameSite);
        assertEquals(sameSite, shadowOf(page).getLastLoadedUrl());

        // A different host: the client must hand it to an outside activity instead.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.iris.edu/");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.iris.edu/", opened.getDataString());
    }
}
