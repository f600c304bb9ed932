/*
 * Drives one whole start of the app as a single Robolectric test and records what the screens
 * show. start() sets up the server and proxy first, walks the intro with next() until it starts
 * the main activity, and builds that activity from the started intent. It then uses settle() so
 * that background threads and posted work can finish, and calls show() for the intro and for the
 * main screen. The server is stopped in finally even if a step fails.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotro.android.earthquakestracker.EqMessagingService;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.pro.EqMainActivityPro;
import com.bravotro.android.earthquakestracker.pro.GcmIntentServicePro;
import com.bravotro.android.earthquakestracker.pro.IntroActivityPro;
import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import playservices.maps.ShadowGoogleApiAvailability;
import playservices.maps.ShadowMapView;
import playservices.maps.ShadowMapsInitializer;
import playservices.maps.ShadowSupportMapFragment;
import server.QuakeServer;

/**
 * Starts the app as a user would, on Robolectric: the stand-in server answers the app's server
 * hosts (through Java's HTTP proxy setting), the launcher activity opens on a first start, the
 * user goes through the intro's steps, and the main screen opens with the server's quakes. Each
 * screen's texts are printed and a PNG of it is written to target/screens/. The host's part:
 * Firebase's start-up, the push token that Firebase's servers would send, the permission the
 * user grants in the system dialog, and the map (stubs/playservices/maps).
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp", shadows = {ShadowMapView.class, ShadowSupportMapFragment.class,
        ShadowMapsInitializer.class, ShadowGoogleApiAvailability.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        QuakeServer server = QuakeServer.start(0, Paths.get("stubs/server/quakes.csv"));
        // The proxy properties point the JVM's HTTP client at this server. They are set before any
        // activity can make a request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            // Firebase is started before any activity that may use it.
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
            IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
            show(intro, "intro");

            // Each next() presses the dialog's positive button. Between the presses, the EULA box
            // is ticked and the consent option is chosen.
            next(intro);
            intro.findViewById(R.id.eulaAcceptCheckBox).performClick();
            next(intro);
            intro.findViewById(R.id.consentOptionOn).performClick();
            next(intro);
            intro.findViewById(android.R.id.button3).performClick();
            // Robolectric shows no system permission dialog. The permission is therefore granted
            // on the shadow application first, and the result is then delivered to the intro
            // directly with request code 1.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            intro.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Keeps pressing next until the intro starts another activity or finishes.
            while (shadowOf(intro).peekNextStartedActivity() == null && !intro.isFinishing()) {
                next(intro);
            }
            Intent opened = shadowOf(intro).getNextStartedActivity();
            // Built from the intent the intro started, so the main screen gets whatever extras the
            // intro put on it.
            EqMainActivityPro main = Robolectric.buildActivity(EqMainActivityPro.class, opened).setup().get();
            settle(10);
            // Calls the messaging service's token callback directly with a fixed token, as
            // Firebase's servers would.
            Robolectric.buildService(GcmIntentServicePro.class).create().get().onNewToken("start-app-token");
            // Polls in 100 ms steps, at most 300 of them (30 s), until the messaging service holds
            // overlays. Then 20 more steps (2 s) let their results reach the screen.
            for (int i = 0; i < 300 && (EqMessagingService.overlays == null || EqMessagingService.overlays.isEmpty()); i++) {
                settle(1);
            }
            settle(20);
            show(main, "main");
        } finally {
            server.stop();
        }
    }

    private static void next(Activity activity) {
        // button1 is the positive button. Idling runs whatever the click posted.
        activity.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background tasks (real threads) finish and their results reach the screen. */
    private static void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Each step sleeps 100 ms for the threads and then runs everything queued on the main
            // looper, so settle(10) waits about one second.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        // The decor view's size comes from the w400dp-h780dp qualifier, and the native graphics
        // mode makes draw produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // Stops at views that are GONE or INVISIBLE, along with all their children. Buttons are
        // TextViews, so their labels are printed too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
