/*
 * Robolectric tests that drive IntroActivityPro through its slides by clicking the shared next
 * button. After each step they check which fragment is visible, the slide message, the next
 * started activity, and the values saved in default shared preferences and the consent
 * preferences. setUp runs before every test: it re-enables the network provider and resets the
 * static AppConfig location fields, because static state would otherwise carry over from one test
 * to the next. earlierStepsDone seeds the flags that let later tests start right at the location
 * slides.
 */
package com.bravotro.android.earthquakestracker.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.MyWebView;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.utils.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ui.screens.EulaFragment;
import app.ui.screens.LocationFragment;
import app.ui.screens.PrivacyPolicyFragment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityProTest {
    /**
     * The same constant is used both to grant the permission on the application and as the
     * permission the permission slide is expected to request.
     */
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every test starts with the network provider on; statusSlideOpensTheLocationSettings
        // switches it off to reach the status action.
        networkLocation(true);
        AppConfig.isManualLocation = false;
        AppConfig.userLatitude = 0;
        AppConfig.userLongitude = 0;
    }

    private void networkLocation(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /** EULA accepted, consent given (analytics off), the wizard already seen. */
    private void earlierStepsDone() {
        // commit writes synchronously, so the flags are already stored when the activity is built
        // on the next line of the calling test.
        prefs.edit().putBoolean("appeula", true).putBoolean("IS_SETUP_WIZARD_SHOW", false).commit();
        app.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE).edit()
                .putBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN", true).commit();
    }

    /**
     * Takes the first fragment that is not hidden, so the result is only the current slide if
     * every other slide fragment is hidden; returns null when all are hidden or none are attached.
     */
    private static Fragment shownSlide(IntroActivityPro intro) {
        for (Fragment fragment : intro.getSupportFragmentManager().getFragments()) {
            if (!fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    private static void next(Activity activity) {
        // android.R.id.button1 serves as the next button on every slide.
        activity.findViewById(android.R.id.button1).performClick();
        // Slide changes may be posted to the main looper; idling runs them so the following check
        // sees the new slide.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Activity activity) {
        return ((TextView) activity.findViewById(android.R.id.message)).getText().toString();
    }

    private static String startedActivity(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees a later start or
        // null.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstStartWalksEverySlideThenOpensTheMainScreen() {
        IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
        List<Class<?>> seen = new ArrayList<>();
        seen.add(shownSlide(intro).getClass());
        next(intro);
        seen.add(shownSlide(intro).getClass());
        // The EULA box must be ticked, or next would stay on the EULA slide.
        intro.findViewById(R.id.eulaAcceptCheckBox).performClick();
        next(intro);
        seen.add(shownSlide(intro).getClass());

        intro.findViewById(R.id.privacyPolicyLink).performClick();
        // Consumes the policy intent here, so the null check further down concerns only activities
        // started by the slides after it.
        android.content.Intent policy = shadowOf(intro).getNextStartedActivity();
        assertEquals(MyWebView.class.getName(), policy.getComponent().getClassName());
        assertEquals(intro.getString(R.string.privacyPolicyUrl), policy.getStringExtra("myUrl"));
        // Pressing next with no consent option chosen leaves the privacy slide in place and shows
        // its message instead.
        next(intro);
        assertEquals("no choice yet: the privacy slide holds",
                intro.getString(R.string.privacySlideMessage), message(intro));
        intro.findViewById(R.id.consentOptionOn).performClick();
        SharedPreferences consent = app.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
        assertTrue(consent.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN", false));
        assertTrue(consent.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS", false));
        next(intro);
        seen.add(shownSlide(intro).getClass());
        next(intro);
        seen.add(shownSlide(intro).getClass());
        // Expected order: a plain slide, EULA, privacy policy, another plain slide, then the
        // location slide.
        assertEquals(List.of(agency.tango.materialintroscreen.SlideFragment.class, EulaFragment.class,
                PrivacyPolicyFragment.class, agency.tango.materialintroscreen.SlideFragment.class,
                LocationFragment.class), seen);
        assertNull(startedActivity(intro));

        // Next on the last slide finishes the intro, starts the main screen and clears the wizard
        // flag.
        next(intro);
        assertTrue(intro.isFinishing());
        assertEquals(EqMainActivityPro.class.getName(), startedActivity(intro));
        assertFalse("the wizard is done", prefs.getBoolean("IS_SETUP_WIZARD_SHOW", true));
    }

    @Test
    public void laterStartWithEverythingDoneGoesStraightOn() {
        earlierStepsDone();
        // With the earlier steps done and the permission already granted, setup alone finishes the
        // activity and opens the main screen.
        shadowOf(app).grantPermissions(COARSE);
        IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
        assertTrue(intro.isFinishing());
        assertEquals(EqMainActivityPro.class.getName(), startedActivity(intro));
    }

    @Test
    public void missedStepsKeepTheMainScreenClosed() {
        IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
        // onStartupReady is called directly while nothing is done yet, so it only shows the
        // missed-steps toast and starts nothing.
        intro.onStartupReady();
        assertEquals(intro.getString(R.string.missed_steps), ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity(intro));
    }

    @Test
    public void permissionSlideAsksAndStoresTheResult() {
        earlierStepsDone();
        IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
        next(intro);
        Button ask = intro.findViewById(android.R.id.button3);
        assertEquals(intro.getString(R.string.locationPermissionButton), ask.getText().toString());
        ask.performClick();
        // Clicking button3 requests only coarse location and changes the slide message.
        assertEquals(COARSE, shadowOf(intro).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(intro.getString(R.string.locationPermissionRequested), message(intro));

        // Request code 1 with a denied result stores false. The grant is applied to the
        // application before the second call, so the real permission state agrees with the GRANTED
        // result.
        intro.onRequestPermissionsResult(1, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("IS_LOCATION_PERMISSION_GRANTED", true));
        shadowOf(app).grantPermissions(COARSE);
        intro.onRequestPermissionsResult(1, new String[]{COARSE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("IS_LOCATION_PERMISSION_GRANTED", false));
        assertTrue(AppConfig.isLocationPermissionGranted);
    }

    @Test
    public void statusSlideOpensTheLocationSettings() {
        earlierStepsDone();
        shadowOf(app).grantPermissions(COARSE);
        // Permission granted but network provider off, so button3 on the slide after next opens
        // the system location settings instead of asking for permission.
        networkLocation(false);
        IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
        next(intro);
        intro.findViewById(android.R.id.button3).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(intro).getNextStartedActivity().getAction());
        assertEquals(intro.getString(R.string.statusActionMessage), message(intro));
    }

    @Test
    public void aFixStoresThePlaceOnlyWhenItMoved() {
        earlierStepsDone();
        IntroActivityPro intro = Robolectric.buildActivity(IntroActivityPro.class).setup().get();
        Location fix = new Location("network");
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        intro.onLocation(fix);
        assertEquals(intro.getString(R.string.locationFound), ShadowToast.getTextOfLatestToast());
        // 40.4168 is stored as 40.42 and -3.7038 as -3.70, which is two decimals after rounding.
        assertEquals(40.42f, prefs.getFloat("myLat", 0), 1e-6);
        assertEquals(-3.70f, prefs.getFloat("myLon", 0), 1e-6);

        Location near = new Location("network");
        near.setLatitude(40.4120);
        near.setLongitude(-3.7038);
        // 40.4120 is 0.0048 degrees, about 530 m, from the first fix. Saved, it would round to
        // 40.41, so the unchanged 40.42 shows this fix was not stored.
        intro.onLocation(near);
        assertEquals("500 m away: the place stays", 40.42f, prefs.getFloat("myLat", 0), 1e-6);
    }
}
