/*
 * Tests the task that posts a URL and a payload to the quake server and reports through a Callback
 * whether the list was saved. The task fills EqMessagingService.overlays, sets each quake's moon
 * flag and stores the list under "eqData", where EqUtils.loadOverlays can read it back. setUp
 * resets the static AppConfig, EqMainActivity and EqMessagingService fields so that state left by
 * an earlier test cannot affect this one. load runs the task and waits for its result, and the
 * last test replaces the server with a socket that sends back a truncated body.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.Callback;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.QuakeServer;

/** The quake list download, from the stand-in server through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class EqDataLoadTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QuakeServer server;

    @Before
    public void setUp() throws Exception {
        server = QuakeServer.start(0, Paths.get("stubs/server/quakes.csv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        EqMessagingService.overlays = null;
        EqMainActivity.instance = null;
        EqMainActivity.skipSave = false;
        AppConfig.isMoonEnabled = true;
        AppConfig.isMapReady = false;
        AppConfig.magnitudeStep = 2.0;
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        AppConfig.isBillingChecked = false;
        AppConfig.isRated = false;         // set by the task when a download starts
    }

    /**
     * Returns null if no result arrives within about 10 s (500 rounds of 20 ms), because only
     * onResult sets the reference.
     */
    private Boolean load(String payload) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new EqDataLoadTask(app, new Callback<Boolean>() {
            public void onCancelled() { }
            public void onResult(Boolean saved) { result.set(saved); }
            public void onStarted() { }
        }, new String[]{"http://android.quakeapp.example/earthquake/get_quakes.php", payload}).execute();
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private static List<Long> ids(List<MyOverlay> overlays) {
        List<Long> ids = new ArrayList<>();
        for (MyOverlay o : overlays) {
            ids.add(o.eqDataStruct.id);
        }
        return ids;
    }

    @Test
    public void downloadFillsMarksAndStoresTheList() throws Exception {
        assertEquals(Boolean.TRUE, load("{\"minMag\":2.5,\"days\":1}"));
        // The ids come back in the server's order, and 1004 is not in the list.
        assertEquals(List.of(1001L, 1002L, 1003L, 1005L, 1006L, 1007L), ids(EqMessagingService.overlays));
        MyOverlay first = EqMessagingService.overlays.get(0);
        assertEquals("Near East Coast Of Honshu, Japan", first.eqDataStruct.flynn_region);
        for (MyOverlay o : EqMessagingService.overlays) {
            // the moon flag is set when the moon stood above the quake's horizon
            assertEquals(o.eqDataStruct.moonElevation > 0, o.eqDataStruct.isMoon == 1);
        }
        // Reading the stored list back shows that the task saved the same quakes in the same
        // order.
        List<MyOverlay> stored = EqUtils.loadOverlays(app, "eqData");
        assertEquals(ids(EqMessagingService.overlays), ids(stored));
    }

    @Test
    public void anErrorEntryEmptiesTheList() throws Exception {
        // This first load fills the list, so that the later empty list shows a change.
        load("{\"minMag\":2.5}");
        assertTrue(EqMessagingService.overlays.size() > 0);
        // Even with a payload that is not JSON the task still reports success, but the list it
        // keeps is empty.
        assertEquals(Boolean.TRUE, load("minMag=2.5"));
        assertTrue(AppConfig.isBillingChecked);
        assertTrue(EqMessagingService.overlays.isEmpty());
    }

    @Test
    public void aCutResponseKeepsTheStoredList() throws Exception {
        assertEquals(Boolean.TRUE, load("{\"minMag\":2.5,\"days\":1}"));
        // A one-shot server: it accepts a single connection, answers it and closes it.
        try (ServerSocket cut = new ServerSocket(0)) { // the list ends inside its first quake
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    InputStream request = s.getInputStream();
                    String head = "";
                    while (!head.endsWith("\r\n\r\n")) head += (char) request.read();
                    // With Connection: close, the body ends when the socket closes, here partway
                    // through the first quake's object.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n"
                            + "{\"quakeArr\":[{\"action\":\"create\",\"data\":{\"type\":\"Feature\",\"id\":1,").getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
            // The truncated body makes the task report FALSE.
            assertEquals(Boolean.FALSE, load(""));
        }
        // What is stored is still the list from the first load, so a failed download leaves the
        // saved list untouched.
        assertEquals(List.of(1001L, 1002L, 1003L, 1005L, 1006L, 1007L), ids(EqUtils.loadOverlays(app, "eqData")));
    }
}
