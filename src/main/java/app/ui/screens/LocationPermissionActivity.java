/*
 * Abstract intro activity that runs the app's startup checks and shows only the slides still
 * needed: welcome or welcome-back, licence, consent, location permission, location status and
 * location setup. runStartupChecks reads the stored preferences, consent, permission and status,
 * then adds slides. When it adds none, it calls onStartupReady and finishes at once; otherwise
 * onFinish calls onStartupReady once the user completes the intro. Permission answers travel from
 * onRequestPermissionsResult through EasyPermissions to onPermissionsGranted or
 * onPermissionsDenied, which store the result and call refreshLocation. refreshLocation either
 * applies manual coordinates or asks GPSTracker for a fix delivered to onLocation, which updates
 * EqMainActivity.lastLocation, the stored coordinates and the location slide's text.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bravotro.android.earthquakestracker.ColorIds;
import com.bravotro.android.earthquakestracker.DrawableIds;
import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.StringIds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.LocationHelper;
import com.bravotro.android.earthquakestracker.utils.LocationPickerDialog;

import java.util.List;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragment;
import agency.tango.materialintroscreen.SlideFragmentBuilder;
import agency.tango.materialintroscreen.animations.IViewTranslation;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class LocationPermissionActivity extends MaterialIntroActivity
        implements EasyPermissions.PermissionCallbacks, GPSTracker.LocationCallback
{
	/**
	 * Static, so it outlives a single activity instance within the process. onFinish calls
	 * onStartupReady only while it is true, and runStartupChecks sets it false on the path where
	 * it calls onStartupReady itself.
	 */
	public static boolean locationCheckEnabled = true;
	/**
	 * Every add*Slide method sets this false, so once runStartupChecks has added its slides, the
	 * flag tells whether any slide was added.
	 */
	public static boolean isFirstRun = true;
	/**
	 * Same string as EulaFragment's key, so the checkbox choice stored by that slide is what
	 * runStartupChecks reads here.
	 */
	public final String eulaPrefKey = "appeula";
	public String eulaPrefName = eulaPrefKey;
	/**
	 * Counts outstanding startup steps; runStartupChecks only tests it for being at least 1 when
	 * choosing the welcome-back slide.
	 */
	public int pendingSteps = 0;
	public SharedPreferences prefs;
	/**
	 * Created lazily by refreshLocation and reused on later calls.
	 */
	GPSTracker gpsTracker;
	/**
	 * Set by addLocationSlide; while it is null, refreshLocation and onLocation skip updating the
	 * slide's location text.
	 */
	LocationFragment locationFragment  = null;

	/**
	 * Request code 1 here must match the one passed with the request at the permission slide and
	 * the one checked in onPermissionsDenied and onPermissionsGranted. The method returns false
	 * when the permission is already held. Otherwise it returns the inverse of
	 * EasyPermissions.somePermissionDenied, also storing false under
	 * IS_LOCATION_PERMISSION_GRANTED when that holds. runStartupChecks treats true as a reason to add
	 * the permission slide.
	 */
	@AfterPermissionGranted(1)
	private boolean gpsTrackerStartGetLocationPermission()
	{
		boolean isPermissionGranted = EasyPermissions.hasPermissions(this, "android.permission.ACCESS_COARSE_LOCATION");
		boolean rational = false;
		if (isPermissionGranted)
		{
			return false;
		}
		if (prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		}
		if (EasyPermissions.somePermissionDenied(this, "android.permission.ACCESS_COARSE_LOCATION"))
		{
			rational = false;
			prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).commit();
		}
		else
		{
			rational = true;
		}

		isPermissionGranted = EasyPermissions.hasPermissions(this, "android.permission.ACCESS_COARSE_LOCATION");
		if (isPermissionGranted)
		{
			prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).commit();
			rational = false;
		}
		return rational;
	}

	/**
	 * Intro-finish callback; it passes control to the subclass only while locationCheckEnabled is
	 * still true.
	 */
	@Override
	public void onFinish()
	{
		super.onFinish();

		if (locationCheckEnabled)
		{
			onStartupReady();
		}
	}

	/**
	 * Subclass hook for the work that follows the startup checks. runStartupChecks calls it
	 * directly when no slide was added; otherwise onFinish calls it after the slides.
	 */
	public abstract void onStartupReady();

	public void addPrivacySlide()
	{
		// Like every add*Slide method, this marks that the intro has at least one slide.
		LocationPermissionActivity.isFirstRun = false;
		addSlide(new PrivacyPolicyFragment());
	}

	public void addWelcomeSlide()
	{
		LocationPermissionActivity.isFirstRun = false;
		SlideFragmentBuilder builder = new SlideFragmentBuilder();
		builder.backgroundColor(ColorIds.welcomeSlideColor);
		builder.buttonsColor(ColorIds.welcomeSlideAccentColor);
		builder.image(DrawableIds.welcomeImage);
		builder.title(this.getString(StringIds.welcomeTitle));
		builder.description(this.getString(StringIds.welcomeDescription));
		addSlide(builder.build());
	}

	/**
	 * Matches addWelcomeSlide except for the description, and is used when the licence was already
	 * accepted but other steps are pending.
	 */
	public void addWelcomeBackSlide()
	{
		LocationPermissionActivity.isFirstRun = false;
		SlideFragmentBuilder builder = new SlideFragmentBuilder();
		builder.backgroundColor(ColorIds.welcomeSlideColor);
		builder.buttonsColor(ColorIds.welcomeSlideAccentColor);
		builder.image(DrawableIds.welcomeImage);
		builder.title(this.getString(StringIds.welcomeTitle));
		builder.description(this.getString(StringIds.welcomeBackDescription));
		addSlide(builder.build());
	}

	public void addEulaSlide()
	{
		LocationPermissionActivity.isFirstRun = false;
		addSlide(new EulaFragment());
	}

	public void addLocationPermissionSlide()
	{
		LocationPermissionActivity.isFirstRun = false;

		SlideFragmentBuilder builder = new SlideFragmentBuilder();
		builder.backgroundColor(ColorIds.settingsSlideColor);
		builder.buttonsColor(ColorIds.settingsSlideAccentColor);
		builder.image(DrawableIds.locationPermissionImage);
		builder.title(this.getString(StringIds.locationPermissionTitle));
		builder.description(this.getString(StringIds.locationPermissionDescription));

		SlideFragment dialog = builder.build();
		dialog.hasAnyPermissionsToGrant();

		// The button asks for coarse location with request code 1. The answer comes back through
		// onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied, which act
		// only on code 1.
		MessageButtonBehaviour action = new MessageButtonBehaviour(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				EasyPermissions.requestPermissions(
						LocationPermissionActivity.this,
						getString(StringIds.locationPermissionRationale),
						1,
						"android.permission.ACCESS_COARSE_LOCATION");
				showMessage(getString(StringIds.locationPermissionRequested));
			}
		}, this.getString(StringIds.locationPermissionButton));
		addSlide(dialog, action);
	}

	public void addStatusSlide(final String statusMessage)
	{
		LocationPermissionActivity.isFirstRun = false;

		SlideFragmentBuilder builder = new SlideFragmentBuilder();
		builder.backgroundColor(ColorIds.settingsSlideColor);
		builder.buttonsColor(ColorIds.settingsSlideAccentColor);
		builder.image(DrawableIds.statusImage);
		// The title joins the status title and the message with ": ", so a message "Off" shows as
		// the status title followed by ": Off".
		builder.title(this.getString(StringIds.statusTitle) + ": " + statusMessage);
		builder.description(this.getString(StringIds.statusDescription));

		SlideFragment dialog = builder.build();

		MessageButtonBehaviour action = new MessageButtonBehaviour(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button hands the status to LocationHelper.resolveStatus and shows a
				// confirmation message.
				LocationHelper.resolveStatus(LocationPermissionActivity.this);
				showMessage(getString(StringIds.statusActionMessage));
			}
		}, getString(StringIds.statusButton));


		addSlide(dialog, action);
	}

	public void addLocationSlide()
	{
		LocationPermissionActivity.isFirstRun = false;
		// Kept so that refreshLocation and onLocation can write into its locationText.
		locationFragment = new LocationFragment();
		addSlide(locationFragment);
	}

	/**
	 * Decides which slides to show from the stored acceptance, consent, permission, status and
	 * wizard preference, then adds them in a fixed order. When no slide was added, it runs
	 * onStartupReady and finishes at once.
	 */
	public void runStartupChecks(Context context)
	{
		pendingSteps = 0;
		// Fades the back button in by setting its alpha to the page position.
		getBackButtonTranslationWrapper().setEnterTranslation(new IViewTranslation()
		{
			@Override
			public void translate(View page, float position)
			{
				page.setAlpha(position);
			}
		});

		// Reset here so that only slides added by this call can clear it.
		LocationPermissionActivity.isFirstRun = true;
		// Cleared below when no slide is added; a later start in the same process needs it set.
		LocationPermissionActivity.locationCheckEnabled = true;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean eulaIsMissing = false;
		// An unaccepted licence needs both a welcome slide and a licence slide, so two steps are
		// counted.
		if (this.prefs.getBoolean(this.eulaPrefKey, false) == false)
		{
			eulaIsMissing = true;
			pendingSteps += 1;
			pendingSteps += 1;
		}

		boolean requiresConsent = EqMainActivity.isConsentNotGiven(this);
		if (requiresConsent)
		{
			pendingSteps += 1;
		}

		boolean needsPermissionSlide = gpsTrackerStartGetLocationPermission();
		if (needsPermissionSlide)
		{
			pendingSteps += 1;
		}

		// A non-empty message from LocationHelper adds a status slide that shows it.
		String statusMessage = LocationHelper.getStatusMessage(context);
		boolean hasStatusMessage = false;
		if (statusMessage.equals("") == false)
		{
			hasStatusMessage = true;
			pendingSteps += 1;
		}

		// The setup-wizard preference defaults to true, so the location slide keeps appearing
		// until that preference is stored as false; its value is also copied into
		// AppConfig.isAnimated.
		AppConfig.isAnimated = prefs.getBoolean("IS_SETUP_WIZARD_SHOW", true);
		boolean shouldWizardRun = false;
		if (AppConfig.isAnimated)
		{
			shouldWizardRun = true;
			pendingSteps += 1;
		}

		// Slides are added in this order: welcome, licence and consent when the licence is
		// unaccepted, or welcome-back and consent when anything else is pending; then permission,
		// status and location. With the licence accepted, consent given, permission held, no
		// status and the wizard preference false, pendingSteps is 0 and no slide is added, so
		// isFirstRun stays true and the block below runs. With only the wizard preference true,
		// pendingSteps is 1, giving welcome-back plus the location slide.
		if (eulaIsMissing)
		{
			addWelcomeSlide();
			if (eulaIsMissing)
			{
				addEulaSlide();
			}
			if (requiresConsent)
			{
				addPrivacySlide();
			}
		}
		else if (pendingSteps >= 1)
		{
			addWelcomeBackSlide();
			pendingSteps += 1;
			if (requiresConsent)
			{
				addPrivacySlide();
			}
		}
		if (needsPermissionSlide)
		{
			addLocationPermissionSlide();
		}
		if (hasStatusMessage)
		{
			addStatusSlide(statusMessage);
		}
		if (shouldWizardRun)
		{
			addLocationSlide();
		}
		// Only run main action if no wizard steps were shown
		if (LocationPermissionActivity.isFirstRun)
		{
			LocationPermissionActivity.locationCheckEnabled = false;
			onStartupReady();
			finish();
		}
	}

	/**
	 * In manual mode, stops GPS updates and sets EqMainActivity.lastLocation to the configured
	 * coordinates, creating a Location if none exists. Otherwise it asks GPSTracker for a fix that
	 * arrives in onLocation. In both modes the slide's text is refreshed when the location slide
	 * exists.
	 */
	public void refreshLocation()
	{
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Both branches mirror the current permission into AppConfig.isLocationPermissionGranted and the
		// IS_LOCATION_PERMISSION_GRANTED preference.
		if (AppConfig.isManualLocation)
		{
			if (gpsTracker == null)
			{
				gpsTracker = new GPSTracker(context);
			}
			gpsTracker.stopLocationUpdates();

			Location location = EqMainActivity.lastLocation;
			if (location != null)
			{
				EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
				EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
			}
			else
			{
				location = new Location("");
				EqMainActivity.lastLocation = location;
				EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
				EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
			}
			int locationPermission = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
			if (locationPermission == android.content.pm.PackageManager.PERMISSION_GRANTED)
			{
				AppConfig.isLocationPermissionGranted = true;
				prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
			}
			else
			{
				AppConfig.isLocationPermissionGranted = false;
				prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
			}
			if (locationFragment != null)
			{
				LocationPickerDialog.updateSummary(getApplicationContext(), locationFragment.locationText);
			}
		}
		else
		{
			if (gpsTracker == null)
			{
				gpsTracker = new GPSTracker(context);
			}
			if (gpsTracker != null)
			{
				// Registers before requesting, so the result reaches onLocation.
				gpsTracker.setLocationCallback(this);
				if (EasyPermissions.hasPermissions(context, "android.permission.ACCESS_COARSE_LOCATION"))
				{
					AppConfig.isLocationPermissionGranted = true;
					prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
					// With the permission held, the text first shows the updating message, then
					// switches to the unavailable message if requestLocation(false) returns false.
					if (locationFragment != null)
					{
						locationFragment.locationText.setText(StringIds.locationUpdating);
					}
					if (!gpsTracker.requestLocation(false))
					{
						if (locationFragment != null)
						{
							locationFragment.locationText.setText(StringIds.locationUnavailable);
						}
					}
				}
				else
				{
					// Without the permission no request is made, and the slide text is refreshed
					// through LocationPickerDialog.updateSummary.
					AppConfig.isLocationPermissionGranted = false;
					prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
					if (locationFragment != null)
					{
						LocationPickerDialog.updateSummary(getApplicationContext(), locationFragment.locationText);
					}
				}
			}
		}
	}

	/**
	 * Handles only request code 1, the location request: the refusal is mirrored into AppConfig
	 * and committed synchronously before refreshLocation runs.
	 */
	@Override
	public void onPermissionsDenied(int i, List<String> list)
	{
		Log.d("EqMain", "onPermissionsDenied:" + i + ":" + list.size());
		if (i == 1)
		{
			AppConfig.isLocationPermissionGranted = false;
			prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).commit();
			refreshLocation();
		}
	}

	/**
	 * Mirrors onPermissionsDenied for a grant, so the following refreshLocation takes its
	 * permitted branch.
	 */
	@Override
	public void onPermissionsGranted(int i, List<String> list)
	{
		Log.d("EqMain", "onPermissionsGranted:" + i + ":" + list.size());
		if (i == 1)
		{
			AppConfig.isLocationPermissionGranted = true;
			prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).commit();
			refreshLocation();
		}
	}

	/**
	 * Null fixes are ignored. In manual mode the fix itself is discarded and lastLocation is reset
	 * to the configured coordinates.
	 */
	@Override
	public void onLocation(Location location)
	{
		if (location != null)
		{
			if (AppConfig.isManualLocation)
			{
				if (EqMainActivity.lastLocation != null)
				{
					EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
					EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
				}
				else
				{
					EqMainActivity.lastLocation = new Location("");
					EqMainActivity.lastLocation.setLatitude(AppConfig.userLatitude);
					EqMainActivity.lastLocation.setLongitude(AppConfig.userLongitude);
				}
			}
			else
			{
				// In automatic mode the fix becomes lastLocation, and its distance to the stored
				// coordinates, truncated to whole metres, decides whether those coordinates are
				// replaced.
				Context context = getApplicationContext();
				EqUtils.showMessage(context, context.getString(StringIds.locationFound));
				EqMainActivity.lastLocation = location;
				Location oldLocation = new Location("");
				oldLocation.setLatitude(AppConfig.userLatitude);
				oldLocation.setLongitude(AppConfig.userLongitude);

				int distanceInMeters = (int) (EqMainActivity.lastLocation.distanceTo(oldLocation));

				// Only moves of more than 1000 m replace the stored coordinates. A 1500 m move
				// updates AppConfig and the myLat and myLon preferences, while 800 m or exactly
				// 1000 m keeps them. The stored values first pass through EqUtils.round with 2.
				if (distanceInMeters > 1000)
				{
					AppConfig.userLatitude = (float) location.getLatitude();
					AppConfig.userLongitude = (float) location.getLongitude();
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefEditor = sharedPref.edit();
					prefEditor.putFloat("myLat", (float) EqUtils.round(
                            AppConfig.userLatitude, 2)).apply();
					prefEditor.putFloat("myLon", (float) EqUtils.round(
                            AppConfig.userLongitude, 2)).apply();
				}
			}
			if (locationFragment != null)
			{
				LocationPickerDialog.updateSummary(getApplicationContext(), locationFragment.locationText);
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Hands the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
	 * on this activity and runs the methods annotated with the matching request code.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
}
