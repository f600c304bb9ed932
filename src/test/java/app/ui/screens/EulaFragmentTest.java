/*
 * Robolectric tests of the licence slide, hosted alone in a minimal intro activity. They cover the
 * text and its Spanish variant, and the next button holding until the box is ticked. They also
 * check that acceptance is stored under "appeula" and restored on the next start.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import agency.tango.materialintroscreen.MaterialIntroActivity;

@RunWith(RobolectricTestRunner.class)
public class EulaFragmentTest {

    /**
     * The EULA slide is the only slide, so moving past it finishes the activity.
     */
    public static class Host extends MaterialIntroActivity {
        final EulaFragment eula = new EulaFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addSlide(eula);
        }
    }

    @Test
    public void slideHoldsUntilTickedAndStoresAcceptance() {
        // setup drives the activity through create, start and resume, so the slide is laid out
        // before the views are looked up.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TextView text = host.findViewById(R.id.eulaText);
        assertTrue(text.getText().toString().startsWith("END USER LICENCE AGREEMENT"));

        // button1 serves as the intro's next button here; with the box unticked the slide shows
        // eulaSlideMessage instead of moving on.
        host.findViewById(android.R.id.button1).performClick();
        assertFalse("not ticked: the intro stays", host.isFinishing());
        assertEquals(host.getString(R.string.eulaSlideMessage),
                ((TextView) host.findViewById(android.R.id.message)).getText().toString());

        ((CheckBox) host.findViewById(R.id.eulaAcceptCheckBox)).setChecked(true);
        // Ticking alone stores the acceptance, before any button press.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host).getBoolean("appeula", false));
        host.findViewById(android.R.id.button1).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishLocaleShowsSpanishText() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertTrue(((TextView) host.findViewById(R.id.eulaText)).getText().toString()
                .startsWith("ACUERDO DE LICENCIA"));
    }

    @Test
    public void storedAcceptanceTicksTheBoxAgain() {
        // commit writes synchronously, so the value is in place before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("appeula", true).commit();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertTrue(((CheckBox) host.findViewById(R.id.eulaAcceptCheckBox)).isChecked());
        // The restored tick also lets the slide move on.
        assertTrue(host.eula.canMoveFurther());
    }
}
