/*
 * Tests the job that polls the server for an event's seismogram, stores each answer under the
 * event id in the "jobStatusPref" preferences, and posts a notification and page-refresh
 * broadcasts once the seismogram is ready. Before each test, QuakeServer is started on a free port
 * and the JVM's http proxy properties point at it, so the app's plain-http requests reach that
 * server. runJobAfter drives the schedule: it moves the main looper's clock forward until the
 * service is started, runs that start, and then waits until the stored status or the notification
 * count changes. The assertions depend on the order in which the server answers for each event.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import server.QuakeServer;

@RunWith(RobolectricTestRunner.class)
public class CheckSeismogramReadyJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private QuakeServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and server.port() reports which one was bound.
        server = QuakeServer.start(0, Paths.get("stubs/server/quakes.csv"));
        // Java's URL connections read these standard proxy properties, so every http request is
        // routed to the local server whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        // The properties are cleared before the server stops, so later tests in the same JVM do
        // not route through a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Lets the dispatcher's time pass, runs the job it starts and waits for its poll to finish. */
    private void runJobAfter(Duration wait, String eventId) throws InterruptedException {
        // idleFor advances Robolectric's clock and runs every task that falls due in that time,
        // including the delayed start of the job service.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the job was started", started);
        // These values are snapshots, so the wait below can tell when the poll has produced a new
        // status or a new notification.
        String before = status(eventId);
        int posted = notifications().size();
        Robolectric.buildService(CheckSeismogramReadyJobService.class, started).create().startCommand(0, 1);
        // The wait is capped at 500 rounds of 20 ms, about 10 s. The sleep gives the poll real
        // time to run, and idle then runs whatever it has posted back to the main thread.
        for (int i = 0; i < 500 && status(eventId).equals(before) && notifications().size() == posted; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String status(String eventId) {
        // An empty string means that no status is stored for the event, either because it was
        // never polled or because its check has finished.
        return app.getSharedPreferences("jobStatusPref", Context.MODE_PRIVATE).getString(eventId, "");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pollsUntilReadyThenNotifiesAndRefreshesTheOpenPage() throws Exception {
        String page = "http://android.quakeapp.example/earthquake/get_seismo.php?id=1001";
        List<String> refreshed = new ArrayList<>();
        // The action is "INTENT_REFRESH" followed by the page URL, so this receiver only counts
        // refreshes meant for that page.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshed.add(intent.getStringExtra("URL"));
            }
        }, new IntentFilter("INTENT_REFRESH" + page));

        CheckSeismogramReadyJobService.scheduleCheck(app, 1001, "M5.6mb Near East Coast Of Honshu, Japan");
        // the server answers requesting, working, then done; pending answers retry after 30 s, 60 s
        runJobAfter(Duration.ofSeconds(60), "1001");
        assertEquals("requesting", status("1001"));
        runJobAfter(Duration.ofSeconds(30), "1001");
        assertEquals("working", status("1001"));
        assertTrue(notifications().isEmpty());
        runJobAfter(Duration.ofSeconds(60), "1001");

        // The notification id is the event id.
        Notification ready = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1001);
        assertEquals("seismoready", ready.getChannelId());
        assertEquals("Seismograms and plots are ready for viewing.", ready.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M5.6mb Near East Coast Of Honshu, Japan seismogram.", ready.extras.getString(Notification.EXTRA_TEXT));
        // Three broadcasts arrive, one for each of the three poll answers.
        assertEquals(List.of(page, page, page), refreshed);
        // finished: the status is dropped and the job is not run again
        assertEquals("", status("1001"));
        // Two hours pass with nothing started, which shows that no later check is still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notificationTellsNoDataOrAnUpdate() throws Exception {
        // For this event the first answer already ends the check with a no-data notification.
        CheckSeismogramReadyJobService.scheduleCheck(app, 1004, "M2.4md Southern Italy");
        runJobAfter(Duration.ofSeconds(60), "1004");
        assertEquals("Cannot find data for this event", notification(1004));

        // "refresh" then "done": the seismogram was there and has been recomputed
        CheckSeismogramReadyJobService.scheduleCheck(app, 1003, "M6.8mww New Britain Region, P.N.G.");
        runJobAfter(Duration.ofSeconds(60), "1003");
        runJobAfter(Duration.ofSeconds(30), "1003");
        assertEquals("Seismogram data was updated.", notification(1003));
    }

    @Test
    public void aCheckCancelledByAnotherEventsCheckRunsAgain() throws Exception {
        // Both checks fall due within the same 60 s, so two start intents are queued in scheduling
        // order.
        CheckSeismogramReadyJobService.scheduleCheck(app, 1001, "M5.6mb Near East Coast Of Honshu, Japan");
        CheckSeismogramReadyJobService.scheduleCheck(app, 1005, "M4.7mb Central Chile");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The socket accepts connections but never replies, so 1001's request hangs. Closing the
        // socket at the end of the block releases that request.
        try (ServerSocket silent = new ServerSocket(0)) { // 1001's poll waits on a server that does not answer
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            ServiceController<CheckSeismogramReadyJobService> service = Robolectric.buildService(
                    CheckSeismogramReadyJobService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // The proxy is restored before the second start, so 1005's poll reaches the real
            // server.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2); // cancels 1001's poll
        }
        // 30 s later 1001 is started again and gets the server's first answer.
        runJobAfter(Duration.ofSeconds(30), "1001");
        assertEquals("requesting", status("1001"));
    }
}
