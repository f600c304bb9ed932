/*
 * Setup-wizard slide that shows the user's location and ends the wizard once passed. onCreateView
 * inflates the slide and keeps its text view. Once the host activity exists, onActivityCreated
 * asks a LocationPermissionActivity host to refresh the location. canMoveFurther records that
 * setup is done.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.bravotro.android.earthquakestracker.ColorIds;
import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.ViewIds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;

import agency.tango.materialintroscreen.SlideFragment;

/**
 * The setup wizard's location slide: shows where the app places the user. The activity fills
 * locationText (refreshLocation and the location callback). Passing the slide ends the wizard,
 * so IS_SETUP_WIZARD_SHOW no longer adds it at the next start.
 */
public class LocationFragment extends SlideFragment
{
	/**
	 * Package-private so the host activity can write into it. It stays null until onCreateView
	 * runs.
	 */
	TextView locationText;

	@Override
	public int backgroundColor()
	{
		return ColorIds.settingsSlideColor;
	}

	@Override
	public int buttonsColor()
	{
		return ColorIds.settingsSlideAccentColor;
	}

	@Override
	public boolean canMoveFurther()
	{
		// Always lets the user move on. The same two values are written each time the library
		// asks, and apply() saves them in the background.
		AppConfig.isAnimated = false;
		PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
				.putBoolean("IS_SETUP_WIZARD_SHOW", false).apply();
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof LocationPermissionActivity)
		{
			((LocationPermissionActivity) getActivity()).refreshLocation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment's container attaches the returned view
		// itself.
		View result = inflater.inflate(LayoutIds.locationSlide, container, false);
		locationText = result.findViewById(ViewIds.locationText);
		return result;
	}
}
