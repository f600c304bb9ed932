/*
 * Intro slide that shows the licence text and a checkbox the user must tick before the intro can
 * move past it. onCreateView inflates the layout and keeps the text view and checkbox.
 * onActivityCreated and canMoveFurther both use those two fields, so the view must exist first.
 * onActivityCreated restores the checkbox from the default shared preferences under the "appeula"
 * key, stores each later toggle, and fills the text from an asset file. canMoveFurther writes the
 * current checkbox state under the same key, and LocationPermissionActivity.runStartupChecks reads
 * that key to decide whether this slide is shown again.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.ColorIds;
import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.StringIds;
import com.bravotro.android.earthquakestracker.ViewIds;

import agency.tango.materialintroscreen.SlideFragment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class EulaFragment extends SlideFragment
{
    /**
     * Same string as LocationPermissionActivity.eulaPrefKey, so the acceptance stored here is what
     * the startup checks read.
     */
    private final String eulaKey = "appeula";
	private String prefKey = eulaKey;
    private TextView eulaText;
	private CheckBox acceptCheckBox;

	/**
	 * Closes without throwing: a null reader, left by a failed asset open, is skipped, and an
	 * IOException on close is dropped.
	 */
	private void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException ignored)
		{
		}
	}

    /**
     * Uses the "EULA_ES" asset when the default locale's language is "es" and "EULA" otherwise,
     * then appends each line followed by a newline, so lines "A" and "B" give "A\nB\n". Any
     * IOException, including a missing asset, yields an empty string, and the finally block closes
     * the reader on both paths.
     */
    private CharSequence readEulaText(Activity activity)
    {
        BufferedReader in = null;
        try
        {
            String currentLanguage = Locale.getDefault().getLanguage();
            if (currentLanguage.equals("es"))
            {
                in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA_ES")));
            }
            else
            {
                in = new BufferedReader(
                        new InputStreamReader(activity.getAssets().open("EULA")));
            }
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null)
            {
                buffer.append(line).append('\n');
            }
            return buffer;
        }
        catch (IOException e)
        {
            return "";
        }
        finally
        {
            closeQuietly(in);
        }
    }

    @Override
    public int backgroundColor()
    {
        return ColorIds.eulaSlideColor;
    }

    @Override
    public int buttonsColor()
    {
        return ColorIds.eulaSlideAccentColor;
    }

    @Override
    public boolean canMoveFurther()
    {
        // Falls back to getContext when the fragment has no activity; with neither available, the
        // slide blocks moving on.
        SharedPreferences preferences;
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            Context context = getContext();
            if (context == null)
            {
                return false;
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        else
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // The checkbox state is stored on every attempt to advance, not only on success, and the
        // returned value is that same state.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (acceptCheckBox.isChecked())
            {
                editor.putBoolean(eulaKey, true);
            }
            else
            {
                editor.putBoolean(eulaKey, false);
            }
            editor.apply();
            return acceptCheckBox.isChecked();
        }
        return false;
    }

    @Override
    public String cantMoveFurtherErrorMessage()
    {
        return getString(StringIds.eulaSlideMessage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The checkbox is restored before the listener is attached, so restoring it does not
        // trigger a preference write.
        boolean isChecked = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean(eulaKey, false);
        acceptCheckBox.setChecked(isChecked);
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle is written at once, so the stored acceptance follows the checkbox
                // even if the user never tries to advance.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean(eulaKey, acceptCheckBox.isChecked());
                editor.apply();
            }
        });
        CharSequence eula = readEulaText(getActivity());
        String eulaStr = eula.toString();
        eulaText.setText(eulaStr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View result = inflater.inflate(LayoutIds.eulaSlide, container, false);
        eulaText =  result.findViewById(ViewIds.eulaText);
        acceptCheckBox =  result.findViewById(ViewIds.eulaAcceptCheckBox);
        return result;
    }
}
