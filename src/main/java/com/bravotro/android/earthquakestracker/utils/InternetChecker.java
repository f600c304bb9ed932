/*
 * Decides whether the internet is reachable by trying up to three probes on an AsyncTask
 * background thread, then hands the Boolean to the Callback passed to the constructor.
 * checkInternet first tries a raw TCP connect to probeHost:probePort, then an HTTP request to a
 * generate_204 endpoint, then a TCP connect to port 80 of a fixed web host. Only an exception
 * moves it on to the next probe.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class InternetChecker extends AsyncTask<Void, String, Boolean> {

    private final Callback<Boolean> listener;

    /**
     * The address that the first probe connects to: 8.8.8.8:53 unless the system properties
     * internetChecker.probeHost / probePort set another (runs and tests here use this machine).
     */
    public static String probeHost = System.getProperty("internetChecker.probeHost", "8.8.8.8");
    /**
     * Integer.getInteger returns 53 when the property is missing or can't be decoded as an
     * integer.
     */
    public static int probePort = Integer.getInteger("internetChecker.probePort", 53);

    public InternetChecker(Callback<Boolean> listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return checkInternet();
    }

    public boolean checkInternet() {
        try {
            int timeoutMs = 10000;
            Socket sock = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(probeHost, probePort);

            // If no connection is made within 10 s, this throws an IOException, which starts the
            // HTTP probe.
            sock.connect(sockaddr, timeoutMs);
            sock.close();

            return true;
        } catch (IOException e) {
            try {
                // On API 21 and up, OkHttp is used and any 2xx reply counts as success. Older
                // versions use HttpURLConnection and require exactly 204 with an empty or
                // unknown-length body.
                if (Build.VERSION.SDK_INT >= 21) {
                    String url = "http://clients3.google.com/generate_204";
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).build();

                    if (client.newCall(request).execute().isSuccessful()) {
                        return true;
                    } else {
                        // Throwing here sends a non-2xx reply on to the port-80 probe instead of
                        // returning false.
                        throw new IOException("ex");
                    }
                } else {
                    int timeoutMs = 10000;
                    URL url = new URL("http://clients3.google.com/generate_204");
                    HttpURLConnection urlc = (HttpURLConnection)url.openConnection();
                    urlc.setRequestProperty("User-Agent", "Android");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(timeoutMs);
                    urlc.connect();
                    // A reply other than 204 returns false at once; only an exception reaches the
                    // port-80 probe.
                    return (urlc.getResponseCode() == 204 &&
                            (urlc.getContentLength() == 0 || urlc.getContentLength() == -1));
                }
            } catch (IOException ex) {
                // Last resort: try reaching the vendor's web host directly
                try {
                    int timeoutMs = 10000;
                    Socket sock = new Socket();
                    SocketAddress sockaddr = new InetSocketAddress("www.appvendor.example", 80);
                    sock.connect(sockaddr, timeoutMs);
                    sock.close();

                    return true;
                } catch (IOException ex2) {
                    Log.e("Connect Error", "Error converting result " + ex2.toString());
                    return false;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // This runs on the UI thread and passes the Boolean to the listener unchanged.
        listener.onResult(result);
    }
}
