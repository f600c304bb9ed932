/*
 * A method becomes callable from the page only when it is public and annotated
 * @JavascriptInterface. The held activity stays reachable as long as the WebView keeps this
 * object.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;

/**
 * The object that WebViewSeismogram hands to the seismogram page's script as window.Android.
 * The page is the server's: nothing in the app says which methods its script calls, so the
 * bridge offers none yet and only keeps the activity showing the page.
 */
public class JsBridge {
    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }
}
