/*
 * Shows a seismogram page from the "webViewSeismograph.URL" extra in a JavaScript-enabled WebView
 * and reloads it when a local broadcast for that page arrives. The receiver listens for the action
 * "INTENT_REFRESH" followed by the URL; it is registered in onCreate and unregistered in
 * onDestroy. Links that share the page's scheme and host stay in the WebView, and others go to an
 * outside app. Each lifecycle callback sets the same AppConfig flags and updates the public static
 * isInForeground.
 */
package com.bravotro.android.earthquakestracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravotro.android.earthquakestracker.utils.AppConfig;

public class WebViewSeismogram extends Activity {

	/**
	 * Reloads the URL carried in the broadcast's "URL" extra. The action must equal
	 * "INTENT_REFRESH" plus that same extra, so a broadcast counts only when its action names the
	 * URL it carries.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (intent.getAction() != null
					&& intent.getAction().equals(
							"INTENT_REFRESH" + url)) {
				intent.getStringExtra("REFRESH");
				if (webView != null) {
					try {
						webView.loadUrl(url);
					} catch (Exception e) {
					}
				}
				Log.i(CheckSeismogramReadyJobService.logTag,
						"Received refresh signal:" + url);
			}
		}
	};

	public String seismogramUrl = "";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Marked as in the foreground before super.onCreate, so the flag is already true for the
		// rest of setup.
		isInForeground = true;
        super.onCreate(savedInstanceState);
		// These three flag values are set again in every lifecycle callback below.
		AppConfig.isAlertEnabled = false;
		AppConfig.isBackPressed = false;
		AppConfig.isSearchOpen = true;

		// register as receiver
		Log.i(CheckSeismogramReadyJobService.logTag,
				"WebView: register receiver");
		Intent intent = getIntent();
		seismogramUrl = intent
				.getStringExtra("webViewSeismograph.URL");
		// The filter action embeds this page's URL, so only refreshes for this page reach the
		// receiver; for a page at X, the action is "INTENT_REFRESH" + X.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				refreshReceiver,
				new IntentFilter("INTENT_REFRESH"
						+ seismogramUrl));

        setContentView(LayoutIds.seismogramWebView);
		webView = findViewById(ResourceIds.seismogramWebView);
        webView.setWebViewClient(new SeismogramWebViewClient(seismogramUrl));
        // Page scripts can reach the JsBridge object under the name "Android".
        webView.addJavascriptInterface(new JsBridge(WebViewSeismogram.this), "Android");
        webView.setInitialScale(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
        try {
            webView.loadUrl(seismogramUrl);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(WebViewSeismogram.this);
            alert.setTitle(StringIds.loadErrorTitle);
            alert.setMessage(StringIds.tryAgainMessage);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_info);
            alert.show();
        }

	}

	/**
	 * Keeps navigation on the first page's scheme and host, compared case-insensitively; every
	 * other link goes to an outside app.
	 */
	private static class SeismogramWebViewClient extends WebViewClient {
		private final String pageScheme;
		private final String pageHost;

		SeismogramWebViewClient(String pageUrl) {
			// A null start URL leaves both fields null, so every link is sent outside.
			Uri pageUri = pageUrl == null ? null : Uri.parse(pageUrl);
			pageScheme = pageUri == null ? null : pageUri.getScheme();
			pageHost = pageUri == null ? null : pageUri.getHost();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			// A null link is consumed and nothing is loaded.
			if (url == null) {
				return true;
			}
			Uri target = Uri.parse(url);
			if (pageHost != null && pageScheme != null
					&& pageHost.equalsIgnoreCase(target.getHost())
					&& pageScheme.equalsIgnoreCase(target.getScheme())) {
				view.loadUrl(url);
			} else {
				try {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, target));
				} catch (ActivityNotFoundException e) {
					Log.i(CheckSeismogramReadyJobService.logTag,
							"No activity for link:" + url);
				}
			}
			// Returning true in every case means the WebView never navigates on its own.
			return true;
		}
	}

	@Override
	protected void onDestroy() {
		// unregister receiver
		if (refreshReceiver != null) {
			// Unregistering before super.onDestroy stops refresh broadcasts from reaching this
			// activity once it is being destroyed.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
		}
		Log.i(CheckSeismogramReadyJobService.logTag,
				"WebView: UNregister receiver");
		AppConfig.isSearchOpen = true;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInForeground = false;
		AppConfig.isAlertEnabled = false;
		AppConfig.isBackPressed = false;
		AppConfig.isSearchOpen = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConfig.isAlertEnabled = false;
		AppConfig.isBackPressed = false;
		AppConfig.isSearchOpen = true;
		isInForeground = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppConfig.isAlertEnabled = false;
		AppConfig.isBackPressed = false;
		AppConfig.isSearchOpen = true;
		isInForeground = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isInForeground = false;
		AppConfig.isAlertEnabled = false;
		AppConfig.isBackPressed = false;
		AppConfig.isSearchOpen = true;
	}
	/**
	 * Set true in onCreate, onStart and onResume, and false in onPause and onStop; because it is
	 * static, all instances share it.
	 */
	public static boolean isInForeground;
}
