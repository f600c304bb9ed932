/*
 * Runs the whole EqMainActivityPro screen against a local QuakeServer, with the app's HTTP routed
 * to it through the JVM proxy properties. The tests exercise the list, sorting, filters, menus,
 * dialogs, alerts, pushed messages, the map and settings as a user would. The app keeps its state
 * in static fields of AppConfig, EqMainActivity, EqMessagingService, AlertManager and
 * ListZoneActivity. restoreStatics therefore snapshots those fields once and writes them back
 * before and after every test, also clearing the list, alerts and zones. Downloads run on real
 * threads, so waitFor alternates real sleeps with advancing the paused main looper; open must come
 * first in each test.
 */
package com.bravotro.android.earthquakestracker.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravotro.android.earthquakestracker.AlertManager;
import com.bravotro.android.earthquakestracker.EarthquakeChartFragment;
import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.EqMessagingService;
import com.bravotro.android.earthquakestracker.MyWebView;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.SettingsFragment;
import com.bravotro.android.earthquakestracker.TsunamiInfo;
import com.bravotro.android.earthquakestracker.WebViewSeismogram;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.SettingsGeneral;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import moon.MoonDetails;
import playservices.maps.FakeGoogleMap;
import playservices.maps.ShadowGoogleApiAvailability;
import playservices.maps.ShadowMapView;
import playservices.maps.ShadowMapsInitializer;
import playservices.maps.ShadowSupportMapFragment;
import server.QuakeServer;

/**
 * The main screen as a user reaches it, over the stand-in server (stubs/server/quakes.csv: seven
 * quakes in the last day, the newest M5.6 near Honshu, Kp 3). Each test first does the host's
 * parts: Firebase set up, the push token delivered to the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMapView.class, ShadowSupportMapFragment.class, ShadowMapsInitializer.class, ShadowGoogleApiAvailability.class})
public class EqMainActivityProTest {
    // The classes whose non-final statics are reset between tests.
    private static final Class<?>[] STATEFUL = {AppConfig.class, EqMainActivity.class, EqMessagingService.class,
            AlertManager.class, ListZoneActivity.class};
    // Filled on the first restoreStatics call only: each static field mapped to the value it held
    // then.
    private static final Map<Field, Object> SAVED = new HashMap<>();
    // One server for the whole class, started and stopped by the static class hooks.
    private static QuakeServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<EqMainActivityPro> controller;
    private EqMainActivityPro a;
    private Intent ttsCheck;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 leaves the choice to the server; the port in use is read back through port().
        server = QuakeServer.start(0, Paths.get("stubs/server/quakes.csv"));
        // The JVM's HTTP proxy properties send plain http requests to the local server whatever
        // host the app names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Statics outlive a test: each test starts from (and leaves) the values this class found, with no list or alerts. */
    @After
    public void close() throws Exception {
        // Puts the proxy port back, as a test may point it at port 1 to make requests fail.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Lifecycle order pause, stop, destroy; skipped when the test never opened the screen.
        if (controller != null) controller.pause().stop().destroy();
        // Restoring here too leaves the statics as found for whatever runs next, including other
        // test classes.
        restoreStatics();
    }

    @Before
    public void restoreStatics() throws Exception {
        // Later calls iterate an empty array, so only the first call's values are ever saved.
        for (Class<?> c : SAVED.isEmpty() ? STATEFUL : new Class<?>[0]) { // first run, in the test's sandbox
            for (Field f : c.getDeclaredFields()) {
                // Final statics are skipped because Field.set cannot write them.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    SAVED.put(f, f.get(null));
                }
            }
        }
        // Every saved field is written back, undoing whatever the previous test changed.
        for (Map.Entry<Field, Object> e : SAVED.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // Each name is cleared on every class that declares it; NoSuchFieldException just means
        // the class lacks that field.
        for (String name : new String[]{"overlays", "instance", "alerts", "myZonesArray"}) {
            for (Class<?> c : STATEFUL) {
                try {
                    set(c, name, null);
                } catch (NoSuchFieldException ignored) {
                }
            }
        }
        set(EqMainActivity.class, "instanceCount", 0);
        // Both flags are cleared so every test runs under the free licence, which the Upgrade and
        // seismogram checks depend on.
        AppConfig.isRated = AppConfig.isPro = false;
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on c itself, which is why every class is
        // tried in turn.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the screen as the intro does, delivers the push token and waits for the list. */
    private void open() throws Exception {
        // Firebase is initialised before the activity is built.
        FirebaseApp.initializeApp(app);
        controller = Robolectric.buildActivity(EqMainActivityPro.class).setup();
        a = controller.get();
        // A plain 300 ms wait (the condition is never true) lets start-up work run before the
        // token arrives.
        waitFor(() -> false, 300);
        // The token goes to a freshly created service through onNewToken; the list download is
        // expected to follow.
        Robolectric.buildService(GcmIntentServicePro.class).create().get().onNewToken("test-token");
        // Seven is the number of quakes the server serves; without them waitFor fails after its 10
        // s default.
        waitFor(() -> EqMessagingService.overlays != null && EqMessagingService.overlays.size() == 7);
        // Drains every intent started so far, so later started() calls see only what the test
        // triggers; the TTS data check is kept for the speech test.
        for (Intent i; (i = started()) != null; ) { // the permission request, the voice-data check
            if ("android.speech.tts.engine.CHECK_TTS_DATA".equals(i.getAction())) ttsCheck = i;
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass (for the looper too) while the background tasks work, until the condition holds (or for ms). */
    private static void waitFor(BooleanSupplier done, long... ms) throws InterruptedException {
        // An optional ms sets a fixed deadline; with none the limit is 10000 ms.
        long end = System.currentTimeMillis() + (ms.length > 0 ? ms[0] : 10000);
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The real sleep lets background threads progress, then the looper advances by the
            // same 50 ms so posted callbacks and delayed messages keep pace.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // With ms given, running out is normal (a plain delay), so only the default form fails on
        // timeout.
        assertTrue("timed out", ms.length > 0 || done.getAsBoolean());
    }

    /** The screen was built again (Activity.recreate) with the seven quakes: the controller holds the new one. */
    private void rebuilt() throws InterruptedException {
        EqMainActivityPro old = a;
        // Activity.recreate swaps the instance the controller holds; that change is how the
        // rebuild is detected.
        waitFor(() -> controller.get() != old, 3000);
        assertTrue(old.isDestroyed());
        a = controller.get();
        // The new screen's list must exist and show seven rows before the test goes on.
        waitFor(() -> a.listFragment != null && a.listFragment.recyclerView != null && rows().split("\n").length == 7);
    }

    /** The list is emptied for a new download, which then fills it again. */
    private void reloaded(int size) throws InterruptedException {
        // Two phases: the list empties when the reload starts, then fills to the given size. If it
        // never empties, the first wait just ends after 3 s and the second still checks the size.
        waitFor(() -> EqMessagingService.overlays.isEmpty(), 3000);
        waitFor(() -> EqMessagingService.overlays.size() == size);
    }

    /** A private part of the screen: its map, or the options menu AppCompat built (ShadowActivity sees none: no super call). */
    private Object part(String name) throws Exception {
        // Private fields of EqMainActivity, read by reflection from the current screen a.
        Field f = EqMainActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    private Menu optionsMenu() throws Exception {
        return (Menu) part("optionsMenu");
    }

    private static MenuItem item(Menu menu, Object idOrTitle) {
        // Depth-first through submenus. An Integer argument can only match getItemId (boxed to
        // Integer), a String only the title text: item(menu, R.id.menuFilters) compares ids.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            if (idOrTitle.equals(it.getItemId()) || idOrTitle.equals(String.valueOf(it.getTitle()))) return it;
            MenuItem sub = it.hasSubMenu() ? item(it.getSubMenu(), idOrTitle) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    /** Taps a visible options-menu item, by id or (for the items the screen adds with id 0) by title. */
    private void menu(Object idOrTitle) throws Exception {
        MenuItem it = item(optionsMenu(), idOrTitle);
        assertNotNull("menu item " + idOrTitle, it);
        assertTrue("visible " + it.getTitle(), it.isVisible());
        ((MenuItemImpl) it).invoke();
        idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Taps the button that shows the text. */
    private void clickText(int stringId) {
        ArrayList<View> found = new ArrayList<>();
        // Collects views whose text contains the searched text and taps the first, so the text
        // must be unique on screen.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        // The title comes from the shadow, since AlertDialog offers no public getter for it.
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private Intent started() {
        // Pops the next intent the screen started; null once all have been taken.
        return shadowOf(a).getNextStartedActivity();
    }

    private String startedClass() {
        return started().getComponent().getClassName();
    }

    /** The texts of the list rows, one line per row. */
    private String rows() {
        RecyclerView list = a.listFragment.recyclerView;
        // Measuring unspecified and laying out 1080 × 20000 px lets the RecyclerView bind a child
        // for every row; positions off screen would have none.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        StringBuilder out = new StringBuilder();
        // Each child becomes one line: its TextView texts joined by spaces, in child order.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts(list.getChildAt(i), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // A TextView's text is appended, then any children of a group are visited depth-first.
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static List<String> titles(FakeGoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Marker titles in the order the map holds them.
        for (Marker m : map.markers()) titles.add(m.getTitle());
        return titles;
    }

    private String firstRow() {
        return rows().split("\n")[0];
    }

    /** An app on the device handles the action (a browser, a TTS engine). */
    private void installed(String action, String... scheme) throws Exception {
        // The component names are arbitrary; the filter makes intents with this action (and
        // scheme, if given) resolve.
        ComponentName handler = new ComponentName("host", "host." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sc : scheme) filter.addDataScheme(sc);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void startRegistersAndListsTheServersQuakesNewestFirst() throws Exception {
        open();
        String rows = rows();
        // One line per row, so seven lines mean seven bound rows.
        assertEquals(7, rows.split("\n").length);
        // The newest quake, the M5.6 near Honshu, heads the list.
        assertTrue(rows, firstRow().startsWith("5.6 mb (5.4) Near East Coast Of Honshu, Japan"));
        // The last row, index 6, must be the Hawaii quake.
        assertTrue(rows.split("\n")[6].contains("Island Of Hawaii"));
        // The delivered token is stored under registration_id.
        assertEquals("test-token", a.getActivityPreferences().getString("registration_id", ""));
        assertEquals("Filters: M2.0 all areas last 24 hours", text(R.id.statusTextView));
    }

    @Test
    public void pullRetryAndTheLiveButtonLoadTheQuakesAgain() throws Exception {
        open();
        // onRefresh is called directly, the same entry the pull gesture reaches.
        a.listFragment.onRefresh();
        reloaded(7);
        click(R.id.retryButton);
        reloaded(7);
        a.findViewById(R.id.actionButton).performClick(); // live updates were on: off, and the list stays
        assertEquals(a.getString(R.string.liveOffLabel), text(R.id.subtitleText)); // before later status texts
        // One second in which no reload may start; seven entries after it prove the list was kept.
        waitFor(() -> false, 1000);
        assertEquals(7, EqMessagingService.overlays.size());
        // Turning live updates back on reloads the list.
        a.findViewById(R.id.actionButton).performClick();
        assertEquals(a.getString(R.string.liveOnLabel), text(R.id.subtitleText));
        reloaded(7);
    }

    @Test
    public void everyMinuteTheTickerCountsTheQuakesAndTheKpBarShowsTheIndex() throws Exception {
        open();
        String counted = "7 " + a.getString(R.string.stringEventsCount), shown = "";
        // At most 40 rounds of 61 s of looper time each, with a real 50 ms pause for the
        // background load; stops once the count shows.
        for (int i = 0; i < 40 && !shown.startsWith(counted); i++) { // a minute, until the load is done and the ticker runs
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            TextView ticker = (TextView) ((TextSwitcher) a.findViewById(R.id.messageSwitcher)).getCurrentView();
            // The switcher may have no current view yet, which counts as empty text.
            shown = ticker == null ? "" : ticker.getText().toString();
        }
        assertTrue(shown, shown.startsWith(counted));
        TextProgressBar kp = a.findViewById(R.id.kpBar);
        assertTrue(shown(R.id.kpBar));
        assertEquals("Kp index: 3 - G0 - Unsettled", kp.getLabel());
        kp.performClick();
        // Tapping the bar opens the web view on the Kp image page.
        assertTrue(started().getStringExtra("myUrl").endsWith("/earthquake/readkp_image.php"));
    }

    @Test
    public void filterDialogLoadsOnlyTheChosenQuakesAndResetBringsAllBack() throws Exception {
        open();
        menu(R.id.menuFilters);
        AlertDialog d = dialog();
        ((Spinner) d.findViewById(R.id.magnitudeSpinner)).setSelection(7); // M5.0+
        TextView days = d.findViewById(R.id.depthInput), picker = d.findViewById(R.id.boundsPicker);
        days.setText(""); // Apply and the area picker wait for a number
        // With the field empty both Apply and the picker must be disabled; typing 7 enables them.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() || picker.isEnabled());
        days.setText("7");
        assertTrue(picker.isEnabled());
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Four entries remain; the pattern needs exactly four lines, each starting with a
        // magnitude from 5.0 to 9.9.
        reloaded(4);
        assertTrue(rows(), rows().matches("(?s)(([5-9]\\.\\d [^\\n]*)\\n){4}"));

        // Tapping the status line offers to reset the filters; confirming reloads all seven.
        click(R.id.statusTextView);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        reloaded(7);
        menu(R.id.menuFilters); // the free licence's map mode: "Upgrade" keeps nothing, the list stays
        d = dialog();
        ((RadioGroup) d.findViewById(R.id.modeGroup)).check(R.id.mapModeRadio);
        // Under the free licence the map-mode button reads mapModeFreeAction.
        assertEquals(a.getString(R.string.mapModeFreeAction), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Neither the map flag nor the map container may change.
        assertFalse(AppConfig.isMapReady || shown(R.id.mapContainer));
        assertEquals(7, rows().split("\n").length);
    }

    @Test
    public void sortSpinnerAndOrderIconReorderTheListAndTopSelectsTheFirst() throws Exception {
        open();
        ((Spinner) a.findViewById(R.id.sortSpinner)).setSelection(1); // Magnitude
        // The spinner's selection reaches the screen through the looper, so rows are read only
        // after idling.
        idle();
        // Magnitude, largest first: the M6.8 leads.
        assertTrue(rows(), firstRow().startsWith("6.8 mww"));
        assertNotNull(((ImageView) a.findViewById(R.id.sortOrderIcon)).getDrawable()); // descending, before any tap
        // The order icon reverses it: the smallest, M2.4, leads.
        click(R.id.sortOrderIcon);
        assertTrue(rows(), firstRow().startsWith("2.4 md"));
        ((Spinner) a.findViewById(R.id.sortSpinner)).setSelection(2); // Depth, ascending
        idle();
        // Depth ascending puts the 1 km quake first; reversing puts the 105 km one first.
        assertTrue(rows(), firstRow().contains("1km"));
        click(R.id.sortOrderIcon);
        assertTrue(rows(), firstRow().contains("105km"));
        // Top must mark the first entry of the shared list as selected.
        clickText(R.string.mainButtonTop);
        assertTrue(EqMessagingService.overlays.get(0).isSelected);
    }

    @Test
    public void webPagesAndScreensOpenFromTheMenuAndButtons() throws Exception {
        // A handler for https lets the news link resolve to an outside app.
        installed(Intent.ACTION_VIEW, "https");
        open();
        menu(R.id.menuSpaceWeather);
        // Space weather opens the in-app web view, its address in the myUrl extra.
        assertTrue(started().getStringExtra("myUrl").endsWith("/earthquake/readkp_image.php"));
        menu(R.id.menuFeedback);
        assertEquals(a.getString(R.string.stringFeedbackUrl), started().getStringExtra("myUrl"));
        clickText(R.string.mainButtonNews);
        // News opens a search address whose query holds tbm=nws.
        assertTrue(started().getData().toString().contains("tbm=nws"));
        clickText(R.string.mainButtonTsunamis);
        assertEquals(TsunamiInfo.class.getName(), startedClass());
    }

    @Test
    public void shareSendsTheSelectedQuake() throws Exception {
        open();
        menu(R.id.menuShare);
        // The share item starts a chooser; the ACTION_SEND it wraps travels in EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text describes the selected quake, the newest by default, with depth in km at one
        // decimal.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("Near East Coast Of Honshu, Japan\nMagnitude: 5.6 mb\nDepth: 10.0 km\nLatitude: 38.3° [N ]"));
    }

    @Test
    public void waveDialogTimesTheWavesOnlyFromAKnownPlace() throws Exception {
        open();
        // No user location stored yet: the dialog names the quake but reports wave times
        // unavailable.
        menu(R.id.menuShowOnMap);
        waitFor(() -> false, 100);
        AlertDialog d = dialog();
        assertTrue(((TextView) d.findViewById(R.id.waveEventInfo)).getText().toString().contains("Near East Coast Of Honshu"));
        assertEquals(a.getString(R.string.waveInfoUnavailable), ((TextView) d.findViewById(R.id.waveInfoTitle)).getText().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);

        AppConfig.userLatitude = 35.68f; // Tokyo, about 400 km away: P after ~57 s, S after ~101 s
        AppConfig.userLongitude = 139.69f;
        // With a location set, the dialog gives the distance from the user and arrival times in
        // UTC.
        menu(R.id.menuShowOnMap);
        waitFor(() -> false, 100);
        d = dialog();
        assertTrue(((TextView) d.findViewById(R.id.waveEventInfo)).getText().toString().contains("km " + a.getString(R.string.fromYourLocation)));
        assertEquals(a.getString(R.string.mainWaveTitle), ((TextView) d.findViewById(R.id.waveInfoTitle)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.wavePArrival)).getText().toString().endsWith("UTC"));
    }

    @Test
    public void moreMenuShowsTheTextsAndAutoMoveIsStored() throws Exception {
        open();
        int[][] items = {{R.id.menuChangelog, R.string.changelogTitle}, {R.id.menuDisclaimer, R.string.disclaimerTitle},
                {R.id.menuEula, R.string.eulaTitle}, {R.id.menuCredits, R.string.creditsTitle}};
        // Each item must show a dialog with its own title and a message longer than 50 characters.
        for (int[] it : items) {
            menu(it[0]);
            assertEquals(a.getString(it[1]), title(dialog()));
            assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).length() > 50);
        }
        // The starting value comes from the shared statics, so the check only requires the toggle
        // to flip it, both in the menu and in storage.
        boolean before = AppConfig.isSnapToGrid;
        menu(R.id.menuAutoMoveMap);
        assertEquals(!before, item(optionsMenu(), R.id.menuAutoMoveMap).isChecked());
        // The default passed is the old value, so an unwritten key fails the check.
        assertEquals(!before, prefs().getBoolean(a.getString(R.string.snapGridKey), before));
    }

    @Test
    public void consentDialogStoresTheChoiceAndSwitchesAnalytics() throws Exception {
        open();
        menu(R.id.menuSettings);
        AlertDialog d = dialog();
        // Fresh preferences: no consent recorded yet.
        assertEquals(a.getString(R.string.stringConsentNotGiven), ((TextView) d.findViewById(R.id.consentStatus)).getText().toString());
        d.findViewById(R.id.radioAccept).performClick();
        // Consent lives in its own preferences file, apart from the default ones.
        SharedPreferences consent = app.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
        assertTrue(consent.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS", false));
        assertTrue(AppConfig.analyticsConsent);
        assertEquals(a.getString(R.string.stringConsentAcceptedToast), ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.radioDecline).performClick();
        assertFalse(consent.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS", true));
        // Declining still records under CONSENT_WAS_GIVVEN that a choice was made.
        assertTrue(consent.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN", false));
        assertFalse(AppConfig.analyticsConsent);
        d.findViewById(R.id.policyLink).performClick();
        // The policy link opens the in-app web view.
        assertEquals(MyWebView.class.getName(), startedClass());
    }

    @Test
    public void notificationAndLocationPermissions() throws Exception {
        // Stored as accepted before the screen opens, alongside the permission grant and the
        // enabled provider.
        prefs().edit().putBoolean("appeula", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open();
        // On start the screen's first permission request is POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        waitFor(() -> a.getString(R.string.notificationsRequiredText).equals(text(R.id.statusText)));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Request code 112 with a granted result, delivered as the platform would; the grant
        // reloads the list and updates the status text.
        a.onRequestPermissionsResult(112, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        reloaded(7);
        waitFor(() -> a.getString(R.string.notificationsEnabledText).equals(text(R.id.statusText)));

        // The coarse permission granted before open is recorded under
        // IS_LOCATION_PERMISSION_GRANTED.
        assertTrue(prefs().getBoolean("IS_LOCATION_PERMISSION_GRANTED", false));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.69);
        fix.setTime(System.currentTimeMillis());
        // A new network location after start must be stored as myLat and announced with a toast.
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals(a.getString(R.string.locationUpdatedMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(35.68f, prefs().getFloat("myLat", 0), 1e-6);
    }

    @Test
    public void alertBarsShowOpenAndDismissTheAlerts() throws Exception {
        // not the first start (which dismisses every alert), the user near the Californian quake
        prefs().edit().putBoolean(app.getString(R.string.nightKey), false)
                .putFloat("myLat", 35.0f).putFloat("myLon", -118.0f).commit();
        open();
        assertTrue(shown(R.id.listLayout));
        // Two magnitude alerts; show-all moves to the first, Honshu, and selects it in the shared
        // list at AppConfig.eventCount.
        assertEquals("2 " + a.getString(R.string.alertsLabel), text(R.id.magAlertText));
        click(R.id.magShowAllButton);
        assertTrue(text(R.id.magAlertText), text(R.id.magAlertText).contains("Honshu"));
        assertTrue(EqMessagingService.overlays.get(AppConfig.eventCount).eqDataStruct.flynn_region.contains("Honshu"));
        // Next moves on to New Britain; close removes the shown alert and returns to the other,
        // and closing that one hides the bar.
        click(R.id.magNextButton);
        assertTrue(text(R.id.magAlertText), text(R.id.magAlertText).contains("New Britain"));
        click(R.id.magCloseButton);
        assertTrue(text(R.id.magAlertText), text(R.id.magAlertText).contains("Honshu"));
        click(R.id.magCloseButton);
        assertFalse(shown(R.id.listLayout));

        assertTrue(shown(R.id.topLayout));
        // The stored position near -118° raises a zone alert for the Southern California quake.
        assertTrue(text(R.id.zoneAlertText), text(R.id.zoneAlertText).contains("Southern California"));
        click(R.id.zoneCloseButton);
        assertFalse(shown(R.id.topLayout));
    }

    @Test
    public void aPushedQuakeIsListedAlertedAndSpoken() throws Exception {
        // A handler for the TTS data check lets that intent start, so open keeps it in ttsCheck.
        installed("android.speech.tts.engine.CHECK_TTS_DATA");
        ShadowTextToSpeech.addLanguageAvailability(Locale.US); // the engine speaks US English
        open();
        // Answers the check as passed, then reports the engine ready: the two steps the platform
        // would take.
        shadowOf(a).receiveResult(ttsCheck, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The push gives its time as UTC text one minute before now, so it sorts as the newest.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Bundle push = new Bundle();
        // A create action for id 2001, an M6.1 in CENTRAL ITALY, in the JSON shape the service
        // reads.
        push.putString("message", "{\"action\":\"create\",\"data\":{\"id\":2001,\"type\":\"Feature\",\"properties\":{\"auth\":\"\","
                + "\"depth\":10,\"flynn_region\":\"CENTRAL ITALY\",\"lat\":42.5,\"lon\":13.2,\"mag\":6.1,\"magIni\":6.1,\"time\":\""
                + utc.format(new Date(System.currentTimeMillis() - 60000)) + "\",\"magtype\":\"mww\"}}}");
        Robolectric.buildService(GcmIntentServicePro.class).create().get().onMessageReceived(new RemoteMessage(push));
        // The pushed quake joins the seven.
        waitFor(() -> EqMessagingService.overlays.size() == 8);
        // The same push again must update the entry, not add a row.
        Robolectric.buildService(GcmIntentServicePro.class).create().get().onMessageReceived(new RemoteMessage(push));
        idle();
        assertEquals(1, EqMessagingService.getAvailablePermits()); // the same quake again: updated, and the lock freed
        // Newest first: the pushed M6.1 heads the list.
        assertTrue(rows(), firstRow().startsWith("6.1 mww"));
        assertTrue(shown(R.id.listLayout));
        String spoken = shadowOf(tts).getLastSpokenText();
        // The region is spoken in title case: CENTRAL ITALY → "Central Italy".
        assertTrue(spoken, spoken.contains("Central Italy"));
        a.onEarthquakeSelected(4); // M2.4: the free licence withholds its seismogram, a push or not
        click(R.id.animated_icon);
        assertEquals(a.getString(R.string.seismogramUnavailableTitle), title(dialog()));

        // The visibility check mutes speech, shown by a toast and the stored legendKey flag.
        click(R.id.visibilityCheckId);
        assertEquals(a.getString(R.string.muteLabel), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean(a.getString(R.string.legendKey), false));
    }

    @Test
    public void aSeismogramNotificationOpensItsPage() throws Exception {
        open();
        // newIntent hands the running screen a notification intent; the screen forwards the
        // address under webViewSeismograph.URL to WebViewSeismogram.
        controller.newIntent(new Intent(a, EqMainActivityPro.class).putExtra("webViewSeismograph.URL.app", "http://x.example/s"));
        Intent page = started();
        assertEquals(WebViewSeismogram.class.getName(), page.getComponent().getClassName());
        assertEquals("http://x.example/s", page.getStringExtra("webViewSeismograph.URL"));
    }

    @Test
    public void splitModesSwapTheListForTheMap() throws Exception {
        open();
        // The first tap shows the map in place of the alert bars; the selected quake appears as a
        // marker titled magnitude-region.
        click(R.id.splitIcon);
        waitFor(() -> false, 300);
        assertTrue(shown(R.id.mapContainer));
        assertFalse(shown(R.id.alertLayout));
        FakeGoogleMap map = FakeGoogleMap.of((GoogleMap) part("googleMap"));
        waitFor(() -> titles(map).contains("5.6 mb-Near East Coast Of Honshu, Japan")); // the selected quake
        // The second tap only shows a notice; the third returns to the list.
        click(R.id.splitIcon);
        assertEquals(a.getString(R.string.splitMapNotice), ShadowToast.getTextOfLatestToast());
        click(R.id.splitIcon);
        waitFor(() -> false, 300);
        assertFalse(shown(R.id.mapContainer));
        assertTrue(shown(R.id.alertLayout));
        assertEquals(7, rows().split("\n").length);
    }

    @Test
    public void areaMapOpensTheSeismogramSwitchesMoonModeAndFiltersTheArea() throws Exception {
        open();
        menu(R.id.menuFilters);
        TextView picker = dialog().findViewById(R.id.boundsPicker); // list mode
        assertTrue(picker.isShown() && picker.getText().toString().equals(a.getString(R.string.mainFilterPickArea)));
        // Port 1 makes the seismogram status request fail, so the icon must show error_icon; the
        // real port is restored once the icon is set.
        System.setProperty("http.proxyPort", "1"); // the seismogram status request fails
        picker.performClick();
        waitFor(() -> false, 300);
        assertTrue(shown(R.id.mapContainer) && shown(R.id.detailsLayout) && shown(R.id.animated_icon));
        ImageView seismoIcon = a.findViewById(R.id.animated_icon);
        waitFor(() -> seismoIcon.getDrawable() != null);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        assertEquals(R.drawable.error_icon, shadowOf(seismoIcon.getDrawable()).getCreatedFromResId());
        click(R.id.animated_icon);
        Intent seismo = started();
        assertEquals(WebViewSeismogram.class.getName(), seismo.getComponent().getClassName());
        // Even after the failed status request, the icon opens the seismogram page for quake 1001.
        assertTrue(seismo.getStringExtra("webViewSeismograph.URL").endsWith("id=1001"));
        click(R.id.status_icon);
        // The status icon sets moon-phase map mode 0, labelled as now.
        assertEquals(0, AppConfig.moonPhaseMapStatus);
        assertEquals(a.getString(R.string.status_now), text(R.id.status_text));
        ((GoogleMap) part("googleMap")).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(36, 140), 4)); // to Japan
        idle();
        // Searching the visible area around Japan reloads only the one quake inside it.
        click(R.id.searchToggleButton);
        reloaded(1);
        assertTrue(rows(), firstRow().contains("Honshu"));
        ((GoogleMap) part("googleMap")).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33, -70), 4)); // to Chile
        idle();
        menu(R.id.menuFilters); // the free licence's "Upgrade" in map mode loads the stored area, not the view
        AlertDialog d = dialog();
        ((RadioGroup) d.findViewById(R.id.modeGroup)).check(R.id.mapModeRadio);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Under the free licence the bounds come from AppConfig's stored limits, not from the
        // camera's view over Chile.
        assertArrayEquals(new double[]{AppConfig.northLimit, AppConfig.southLimit},
                new double[]{(double) part("boundsNorthLat"), (double) part("boundsSouthLat")}, 0.01);
    }

    @Test
    public void moonDialogShowsThePhaseNow() throws Exception {
        open();
        // The logo opens the moon dialog for the current time.
        click(R.id.logoImage);
        AlertDialog d = dialog();
        assertEquals(a.getString(R.string.moonInfoTitleNow), title(d));
        assertFalse(((TextView) d.findViewById(R.id.moonPhase)).getText().toString().isEmpty());
        double[] moon = MoonDetails.subLunarPoint(System.currentTimeMillis()); // the moon's position: "Azimuth: 12.34° S"
        int[] views = {R.id.moonAzimuth, R.id.moonElevation};
        for (int i = 0; i < 2; i++) {
            String shown = ((TextView) d.findViewById(views[i])).getText().toString();
            // Only digits and the dot are kept from each label, and the value is compared with
            // MoonDetails within 0.5 degrees; the sign is dropped since the label gives the
            // direction as a letter.
            assertEquals(shown, Math.abs(moon[i]), Double.parseDouble(shown.replaceAll("[^0-9.]", "")), 0.5);
        }
    }

    @Test
    public void chartPaneReplacesTheListUntilBack() throws Exception {
        open();
        // The graph item has id 0, so it is found by its title.
        menu(a.getString(R.string.showGraph));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("graphic") instanceof EarthquakeChartFragment);
        // The filters item is hidden while the chart shows.
        assertFalse(item(optionsMenu(), R.id.menuFilters).isVisible());
        a.onBackPressed(); // the screen is built again, with the list
        rebuilt();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("graphic"));
        // After the rebuild the filters item is visible again.
        assertTrue(item(optionsMenu(), R.id.menuFilters).isVisible());
    }

    @Test
    public void settingsPanelZonesAndTheirChangesReloadTheQuakes() throws Exception {
        open();
        menu(R.id.menuAlertSettings);
        // The settings panel is added under the tag settingsMenu.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("settingsMenu") instanceof SettingsFragment);
        click(R.id.generalSettingsButton);
        Intent general = started();
        assertEquals(SettingsGeneral.class.getName(), general.getComponent().getClassName());
        shadowOf(a).receiveResult(general, Activity.RESULT_OK, null); // the changed settings rebuild the screen
        rebuilt();

        menu(R.id.menuDefineZones);
        Intent zones = started();
        // The zone editor opens; its OK result reloads the list without rebuilding the screen.
        assertEquals(ListZoneActivityPro.class.getName(), zones.getComponent().getClassName());
        shadowOf(a).receiveResult(zones, Activity.RESULT_OK, null);
        reloaded(7);
    }

}
