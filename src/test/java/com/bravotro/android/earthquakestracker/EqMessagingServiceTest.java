/*
 * Tests how push alerts are handled. Each message is built as a Bundle holding "message" JSON and
 * passed to the service's onMessageReceived, so it goes through the same path as a delivered push.
 * The service chooses a channel by magnitude, starts SpeechIntentService for the voice alert,
 * applies quiet hours, picks thresholds from distance, zones or world-wide settings, and handles
 * updates, deletes, new tokens and lost messages. setUp places the user at 41N 14E, turns quiet
 * hours off, clears the static quake and zone lists and marks the main screen as gone.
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
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.pro.GcmIntentServicePro;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.SpeechIntentService;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push alerts: GcmIntentServicePro gets the FCM message, as Firebase would deliver it. */
@RunWith(RobolectricTestRunner.class)
public class EqMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private GcmIntentServicePro service;

    @Before
    public void setUp() {
        // The permission is granted up front, so notifications are not refused for lack of the
        // runtime permission.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // the user at 41N 14E; quiet hours off
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("myLat", 41f).putFloat("myLon", 14f)
                .putBoolean(app.getString(R.string.syncingKey), false).commit();
        EqMessagingService.overlays = null;
        EqMessagingService.tempOverlays = null;
        EqMainActivity.instance = null;
        // With no main activity instance and the screen marked destroyed, alerts are handled as if
        // the app had no open main screen.
        EqMainActivity.mainScreenDestroyed = true;
        ListZoneActivity.myZonesArray = new ArrayList<>();
        // create() runs onCreate, and get() returns the instance whose handlers the tests call
        // directly.
        service = Robolectric.buildService(GcmIntentServicePro.class).create().get();
    }

    @After
    public void tearDown() {
        // These static fields outlive the test, so they are set back to zero for the next one.
        AppConfig.userLatitude = AppConfig.userLongitude = 0f;
        ListZoneActivity.myZonesArray = null;
    }

    private void push(String action, long id, double mag, double lat, double lon) {
        // The depth fragment ends with a comma because it is spliced in front of flynn_region.
        // Passing "" leaves the depth key out altogether.
        push(action, id, mag, lat, lon, "\"depth\":10,");
    }

    private void push(String action, long id, double mag, double lat, double lon, String depth) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A delete carries only the id. Other actions carry a feature whose time is one minute
        // ago, formatted in UTC, and whose magIni is always 5.6.
        String data = action.equals("delete") ? String.valueOf(id) : "{\"id\":" + id
                + ",\"type\":\"Feature\",\"properties\":{\"auth\":\"\"," + depth + "\"flynn_region\":\"SOUTHERN ITALY\",\"lat\":"
                + lat + ",\"lon\":" + lon + ",\"mag\":" + mag + ",\"magIni\":5.6,\"time\":\""
                + f.format(new Date(System.currentTimeMillis() - 60000)) + "\",\"magtype\":\"ml\"}}";
        Bundle message = new Bundle();
        message.putString("message", "{\"action\":\"" + action + "\",\"data\":" + data + "}");
        message.putString("google.priority", "high");
        service.onMessageReceived(new RemoteMessage(message));
    }

    private List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void pushPostsTheAlertOnItsChannelAndSpeaksIt() {
        push("create", 1, 6.4, 40.8, 14.1); // the strong quakes' channel holds 5.0 to 6.9
        // New quakes are posted under notification id 10, and updates under 20.
        Notification n = shadowOf(manager).getNotification(10);
        assertEquals("5_69earthquakes", n.getChannelId());
        // The region arrives in upper case and is shown in title case.
        assertEquals("6.4ml Southern Italy", text(n, Notification.EXTRA_TITLE));
        assertTrue(text(n, Notification.EXTRA_TEXT).startsWith("Depth: 10.0 km"));
        // The voice alert is started as a service.
        Intent voice = shadowOf(app).getNextStartedService();
        assertEquals(SpeechIntentService.class.getName(), voice.getComponent().getClassName());
    }

    @Test
    public void aPushWithoutDepthIsStillAlertedAndFreesTheService() {
        push("create", 8, 5.6, 40.8, 14.1, "");
        assertNotNull(shadowOf(manager).getNotification(10));
        // One permit is available again after the message, which shows the handler released the
        // service even without a depth value.
        assertEquals(1, EqMessagingService.getAvailablePermits());
    }

    @Test
    public void thresholdsComeFromTheRadiusThenAZoneThenWorldWide() {
        push("create", 2, 2.5, 40.8, 14.1);   // within 350 km: message from M2.0
        assertEquals(1, posted().size());
        // All notifications are cancelled, so the next emptiness check only sees the result of the
        // following push.
        manager.cancelAll();
        push("create", 3, 2.5, -20, -70);      // world-wide: message from M3.0
        assertTrue(posted().isEmpty());
        // A zone of radius 200 around -20, -70 whose thresholds are all 2.4. The next quake lies
        // half a degree south, about 56 km away, so its 2.5 reaches the zone's message level.
        ZoneStructv2 zone = new ZoneStructv2();
        zone.zoneCenterLat = -20;
        zone.zoneCenterLon = -70;
        zone.zoneRadius = 200;
        zone.minMagMessage = zone.minMagSound = zone.minMagVoice = 2.4;
        ListZoneActivity.myZonesArray.add(zone);
        push("create", 4, 2.5, -20.5, -70);
        assertEquals(1, posted().size());
    }

    @Test
    public void quietHoursSilenceSoundAndVoice() {
        long now = System.currentTimeMillis();
        // quiet from an hour ago until two hours ago: 23 hours, most often across midnight
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.syncingKey), true)
                .putLong(app.getString(R.string.lastSyncKey), now - 3600000)
                .putLong(app.getString(R.string.lastFetchKey), now - 7200000).commit();
        push("create", 5, 5.6, 40.8, 14.1);
        // Quiet hours move the alert to the "mute" channel and start no speech service.
        assertEquals("mute", shadowOf(manager).getNotification(10).getChannelId());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anUpdateAnnouncesTheMagnitudeChangeAndADeleteNothing() {
        push("create", 7, 5.6, 40.8, 14.1);
        push("update", 7, 6.1, 40.8, 14.1);
        Notification n = shadowOf(manager).getNotification(20);
        assertEquals("upgrade_magnitude", n.getChannelId());
        // The update compares the new magnitude, 6.1, with the payload's magIni of 5.6.
        assertEquals("Upgraded: 6.1ml from 5.6", text(n, Notification.EXTRA_TEXT));
        push("delete", 7, 0, 0, 0);
        // The two notifications are the create and the update, so the delete added none.
        assertEquals(2, posted().size());
    }

    @Test
    public void newTokenIsSavedAndAnnouncedLostMessagesAskForAResync() {
        List<String> tokens = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tokens.add(intent.getStringExtra("regid"));
            }
        }, new IntentFilter(app.getString(R.string.RECEIVE_JSON)));
        service.onNewToken("token-1");
        // LocalBroadcastManager delivers on the main thread, so the looper must be idled before
        // the receiver sees the token.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", app.getSharedPreferences("EqMainActivity", Context.MODE_PRIVATE)
                .getString("registration_id", ""));
        assertEquals(List.of("token-1"), tokens);

        // The flag is cleared first, so finding it set afterwards shows that onDeletedMessages set
        // it.
        RefreshPreferences.setNeedsRefresh(app, false);
        service.onDeletedMessages();
        assertTrue(RefreshPreferences.needsRefresh(app));
    }
}
