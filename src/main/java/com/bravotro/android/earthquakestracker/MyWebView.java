/*
 * Shows the page whose address arrives in the "myUrl" intent extra in a zoomable WebView that is
 * fitted to the screen width. Links tapped in the page load in the same WebView. If loadUrl
 * throws, an information dialog appears instead.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

public class MyWebView extends Activity {

    private WebView webView;

    public String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url =  intent.getStringExtra("myUrl");
        setContentView(LayoutIds.myWebView);
        webView = findViewById(ResourceIds.pageWebView);
        webView.setWebViewClient(new UrlLoadingWebViewClient());
        // Scale 0 keeps the WebView's default zoom; together with overview mode and a wide
        // viewport, this fits the page width to the screen.
        webView.setInitialScale(0);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        try {
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error loading page");
            alert.setMessage("Please try again later!");
            // The button only closes the dialog.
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
     * Loading the link itself and returning true keeps every navigation inside this WebView rather
     * than handing it to another app.
     */
    private static class UrlLoadingWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
