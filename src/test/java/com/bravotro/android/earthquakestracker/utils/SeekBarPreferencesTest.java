/*
 * Puts a SeekBarPreference from a real preference XML screen into a laid-out row, drags its thumb
 * with touch events and checks what the slider does with the new value. show inflates the screen
 * in a Host activity, keeps the found preference in slider, and measures and lays out its row so
 * the bar has a real width. drag then moves the thumb and checks the value saved under the
 * preference key. The sound slider must play the test sound at progress / 100, and the voice
 * slider must speak a test phrase at that volume.
 */
package com.bravotro.android.earthquakestracker.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.bravotro.android.earthquakestracker.AlertSoundManager;
import com.bravotro.android.earthquakestracker.DrawableIds2;
import com.bravotro.android.earthquakestracker.PreferenceXmlResources;
import com.bravotro.android.earthquakestracker.R;
import com.bravotro.android.earthquakestracker.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferencesTest {

    /** Stands in for the settings screen that lists the slider. */
    public static class Host extends PreferenceActivity {
    }

    /**
     * Kept by show so the sound test can reach the preference's volumeTester afterwards.
     */
    private Preference slider;

    /** Shows the slider of the given preference screen. */
    private SeekBar show(int screen, int key) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.addPreferencesFromResource(screen);
        slider = host.findPreference(host.getString(key));
        // Builds the row view with no view to reuse, inside a FrameLayout parent.
        View row = slider.getView(null, new FrameLayout(host));
        // Measured at exactly 1000 wide so the touch x coordinates in drag land at known places
        // along the bar.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1000, row.getMeasuredHeight());
        // Runs any work the row posted to the main looper before the bar is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return row.findViewById(ResourceIds.seekBar);
    }

    /** Drags the thumb to the middle, as a user does. */
    private void drag(SeekBar bar, int key) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Pressing at x 900 starts near the thumb's default of 90, and moving to 500 brings it to
        // about the middle; the check allows 5 either way, as the bar's padding shifts where x 500
        // falls.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("moved from the default 90 to the middle", 50, bar.getProgress(), 5);
        // -1 as the default makes a missing stored value fail the comparison.
        assertEquals("stored under the key the alerts read", bar.getProgress(),
                PreferenceManager.getDefaultSharedPreferences(bar.getContext()).getInt(bar.getContext().getString(key), -1));
    }

    @Test
    public void soundSliderPlaysTheTestSoundAtTheNewVolume() throws Exception {
        // angleLimitKey is the key of the sound slider on the notification screen.
        SeekBar bar = show(PreferenceXmlResources.pref_notification, R.string.angleLimitKey);
        drag(bar, R.string.angleLimitKey);
        // The slider copies its progress into the static AppConfig.soundVolume.
        assertEquals(bar.getProgress(), AppConfig.soundVolume, 0);
        // soundPool is a private field of AlertSoundManager, so reflection reads the pool of the
        // slider's own volumeTester to reach its shadow.
        Field pool = AlertSoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        List<ShadowSoundPool.Playback> played = shadowOf((SoundPool) pool.get(((SeekBarPreference) slider).volumeTester))
                .getResourcePlaybacks(DrawableIds2.firstResource);
        // One drag plays the test sound exactly once, with its left volume at progress / 100, so a
        // progress of 50 gives 0.5.
        assertEquals(1, played.size());
        assertEquals(bar.getProgress() / 100f, played.get(0).leftVolume, 0.001);
    }

    @Test
    public void voiceSliderSpeaksTheTestPhraseAtTheNewVolume() {
        SeekBar bar = show(PreferenceXmlResources.pref_voice, R.string.angleMaxKey);
        // The speech engine created while showing the slider is the last TextToSpeech instance
        // Robolectric recorded.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        drag(bar, R.string.angleMaxKey);
        assertEquals(bar.getProgress(), AppConfig.voiceVolume, 0);
        // The drag makes the slider speak its fixed test phrase.
        assertEquals("Voice volume test!", tts.getLastSpokenText());
        // The volume travels in the speak params under KEY_PARAM_VOLUME, again as progress / 100.
        assertEquals(bar.getProgress() / 100f,
                ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001);
    }
}
