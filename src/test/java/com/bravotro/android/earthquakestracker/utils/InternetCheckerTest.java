/*
 * Tests InternetChecker's two-stage check. It first makes a TCP connect to the static probeHost
 * and probePort; when that fails, it sends an HTTP generate_204 request that honours the
 * http.proxyHost and http.proxyPort system properties. Each test points the probe at a local port
 * and steers the fallback with the proxy properties. These are process-wide static state, so
 * restore puts them back after every test. execute runs the check in the background and reports
 * through the Callback, while checkInternet is called directly and returns the answer.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.QuakeServer;

@RunWith(RobolectricTestRunner.class)
public class InternetCheckerTest {

    @After
    public void restore() {
        // Static fields and system properties outlive a test, so they are put back here even when
        // a test fails midway.
        InternetChecker.probeHost = System.getProperty("internetChecker.probeHost", "8.8.8.8");
        InternetChecker.probePort = 53;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void answersTrueWhenTheProbeAddressListens() throws Exception {
        // Port 0 lets the system pick a free port; the listening socket completes the probe's
        // connect without any code reading from it.
        try (ServerSocket listener = new ServerSocket(0)) {
            InternetChecker.probeHost = "127.0.0.1";
            InternetChecker.probePort = listener.getLocalPort();
            AtomicReference<Boolean> answer = new AtomicReference<>();
            new InternetChecker(new Callback<Boolean>() {
                public void onCancelled() { }
                public void onResult(Boolean result) { answer.set(result); }
                public void onStarted() { }
            }).execute();
            // The result is delivered through the main looper, so the loop idles it every 20 ms
            // until an answer arrives or 10 seconds pass.
            long end = System.currentTimeMillis() + 10000;
            while (answer.get() == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(Boolean.TRUE, answer.get());
        }
    }

    @Test
    public void answersFalseWhenNothingAnswers() throws Exception {
        int closed;
        // Binds a free port and closes it at once, leaving a port where nothing listens, so the
        // probe's connect is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        InternetChecker.probeHost = "127.0.0.1";
        InternetChecker.probePort = closed;
        // the generate_204 fallback goes through a proxy on this machine that is not there
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(closed));
        // checkInternet works without the callback, so null is passed.
        assertFalse(new InternetChecker(null).checkInternet());
    }

    @Test
    public void fallsBackOnTheGenerate204Page() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        InternetChecker.probeHost = "127.0.0.1";
        InternetChecker.probePort = closed;
        // the stand-in server answers http://clients3.google.com/generate_204 through the proxy
        QuakeServer standIn = QuakeServer.start(0, Paths.get("stubs/server/quakes.csv"));
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
            assertTrue(new InternetChecker(null).checkInternet());
        } finally {
            // Stopped in finally so the server's port is freed even when the assertion fails.
            standIn.stop();
        }
    }
}
