/*
 * Shows the user's earthquake zones in a list and stores them as a serialized list in app-private
 * storage, converting an older file format once when it loads. The static myZonesArray is the
 * shared state: LoadZoneArrayFromSD fills it, initList passes it to the adapter, taps open the
 * zone editor, long-taps delete entries, and deletions and enable toggles are written back through
 * SaveZonesArrayToSD, which also flags a refresh. Static check helpers grade a zone against the
 * server-side filters in AppConfig. Two HTML status panels show those filters and the notification
 * settings. Subclasses supply checkIfSubs, which decides whether a second or later zone may be
 * added.
 */
package com.bravotro.android.earthquakestracker.zones;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.EqMessagingService;
import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.MiscResourceIds;
import com.bravotro.android.earthquakestracker.ResourceIds;
import com.bravotro.android.earthquakestracker.StringIds;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.preference.PreferenceManager;

/**
 * Activities extending this class must implement checkIfSubs. The zone list itself is static, so
 * it outlives any one instance of the activity.
 */
public abstract class ListZoneActivity extends AppCompatActivity {

	/**
	 * Request code shared by the add path and the edit path. onActivityResult uses it to recognise
	 * the zone editor returning.
	 */
	static final int RESULT_DEFINE_MY_ZONE = 1;
	/**
	 * CheckAll keeps the numeric minimum of several checks, so the order of these values matters.
	 * RED (0) beats YELLOW (1), and YELLOW beats GREEN (2). INACTIVE (3) is only returned
	 * directly, for a zone that is switched off.
	 */
	static final int CHECK_RESULT_RED = 0;
	static final int CHECK_RESULT_YELLOW = 1;
	static final int CHECK_RESULT_GREEN = 2;
	static final int CHECK_RESULT_INACTIVE = 3;
	private static final String TAG_LOG = "LOG_ZONES";

	ZoneDataAdapter customAdapter = null;
    public static final String zonesArrayFilename = "myzones";
    public static final String zonesArrayFilenamev2 = "myzonesv2";
	/**
	 * Shared by this activity, the adapter and the static helpers. checkIfAlertsEnabled and the
	 * add, toggle and delete handlers iterate or index it without a null check, so it must be
	 * loaded first.
	 */
	public static List<ZoneStructv2> myZonesArray;

	ListView yourListView = null;

	TextView textViewWorldWideStatus;
	TextView textViewProximityStatus;
	TextView textViewServeSideFilters;
	TextView textViewNotificationType;
	CheckBox checkBoxFilterList;
	ImageButton imageButtonHelpDefineYourZones;
	/**
	 * Static, and assigned in onCreate after the list has been loaded.
	 */
	public static CheckBox checkBoxDisEnableAll;

	/**
	 * Called only when at least one zone already exists. Returning false stops the zone editor
	 * from opening for an additional zone.
	 */
	protected abstract boolean checkIfSubs();

	/**
	 * Returns the lowest of five grades. Example: a zone whose message magnitude is GREEN but
	 * whose depth check gives YELLOW returns YELLOW (1). If any magnitude falls below
	 * AppConfig.defaultMagnitude, the result becomes RED (0).
	 */
	public static int CheckAll(ZoneStructv2 myZone) {

		if (myZone.isActive == false)
			return CHECK_RESULT_INACTIVE;

		// the lowest result of all checks wins
		int minResult = CheckMagnitude(myZone.minMagMessage, AppConfig.maxRadius);
		if (minResult >= CHECK_RESULT_GREEN)
			minResult = CHECK_RESULT_GREEN;

		int soundResult = CheckMagnitude(myZone.minMagSound, AppConfig.alertThreshold);
		if (soundResult < minResult)
			minResult = soundResult;

		int voiceResult = CheckMagnitude(myZone.minMagVoice, AppConfig.maxMagnitude);
		if (voiceResult < minResult)
			minResult = voiceResult;

		// The depth and boundary checks do not depend on the zone. They grade only the global
		// server filters, so every active zone gets the same contribution from them.
		int depthResult = CheckDepth();
		if (depthResult < minResult)
			minResult = depthResult;

		int boundariesResult = CheckServerBounderies();
		if (boundariesResult < minResult)
			minResult = boundariesResult;
		return minResult;
	}

    /**
     * Returns GREEN only when the bounds taken from AppConfig.selectedIndex and
     * AppConfig.requestTimeoutMs are exactly 0 and 5000. With isCalibrated set, both are forced to
     * those values. Example: selectedIndex 10 with calibration off gives YELLOW.
     */
    public static int CheckDepth() {
        int minDepth = AppConfig.selectedIndex;
        int maxDepth = AppConfig.requestTimeoutMs;

        if (AppConfig.isCalibrated) {
            minDepth = 0;
            maxDepth = 5000;
        }

        if (minDepth == 0 && maxDepth == 5000)
            return CHECK_RESULT_GREEN;
        else
            return CHECK_RESULT_YELLOW;

    }
	
	/**
	 * Returns RED when mag is under AppConfig.defaultMagnitude, YELLOW when it is at or above
	 * magServer, and GREEN otherwise. Example with defaultMagnitude 2.0 and magServer 4.0: 1.5
	 * gives RED, 4.0 gives YELLOW, 3.0 gives GREEN.
	 */
	public static int CheckMagnitude(double mag, double magServer) {

		if (mag < AppConfig.defaultMagnitude)
			return CHECK_RESULT_RED;
		else if (mag >= magServer)
			return CHECK_RESULT_YELLOW;
		else
			return CHECK_RESULT_GREEN;

	}

    /**
     * Returns GREEN only when all four limits sit exactly at ±89.9 latitude and ±179.9 longitude.
     * The comparisons use exact double equality, so the limits must be stored with exactly these
     * literals. With isCalibrated set, the limits are replaced by these values and the result is
     * always GREEN.
     */
    public static int CheckServerBounderies() {
        double minLongiTude = AppConfig.westLimit;
        double maxLongitude = AppConfig.maxLongitude;
        double minLatitude = AppConfig.southLimit;
        double maxLatidute = AppConfig.northLimit;
        if (AppConfig.isCalibrated){
            maxLongitude = 179.9;
            minLongiTude = -179.9;
            maxLatidute = 89.9;
            minLatitude = -89.9;
        }

        if ((minLatitude == -89.9) && (minLongiTude == -179.9)
                && (maxLatidute == 89.9) && (maxLongitude == 179.9))
            return CHECK_RESULT_GREEN;
        else
            return CHECK_RESULT_YELLOW;
    }

	@SuppressWarnings("unchecked")
	public static List<ZoneStructv2> LoadZoneArrayFromSD(Context ctx) {

		try {

            FileInputStream fis;

			File file = new File(ctx.getFilesDir().getPath() + "/" + zonesArrayFilename + ".dat");
			// The old file is deleted only after it has been read, so a file that fails to
			// deserialize stays in place and the conversion is tried again on the next load.
			if (file.exists()) {
                // convert the old zones file to the v2 format
                fis = ctx.openFileInput(zonesArrayFilename + ".dat");
                ObjectInputStream myIS = new ObjectInputStream(fis);
                List<ZoneStruct> tmpZonesArray1 = (List<ZoneStruct>) myIS.readObject();
                fis.close();
                file.delete();

                myZonesArray = new ArrayList<ZoneStructv2>();
                for (ZoneStruct zstruct : tmpZonesArray1){
                    ZoneStructv2 zstructv2 = new ZoneStructv2(zstruct);
                    myZonesArray.add(zstructv2);
                }
                // Writes the converted list as the v2 file right away. Because the old file has
                // just been deleted, the conversion happens at most once.
                SaveZonesArrayToSD(ctx);
                return myZonesArray;
            }

            fis = ctx.openFileInput(zonesArrayFilenamev2 + ".dat");
            ObjectInputStream myIS = new ObjectInputStream(fis);
            List<ZoneStructv2> tmpZonesArray = (List<ZoneStructv2>) myIS.readObject();
            fis.close();

            return tmpZonesArray;

		} catch (Exception e) {
            e.printStackTrace();
            myZonesArray = new ArrayList<ZoneStructv2>();
            // A zones file that cannot be read is left as it is, not overwritten.
            if (e instanceof FileNotFoundException) SaveZonesArrayToSD(ctx);
            return myZonesArray;
		}

	}

	/**
	 * Serializes the whole static list, replacing the v2 file. The refresh flags are set only if
	 * the write succeeds. Any exception is printed and swallowed, so callers cannot tell whether
	 * the save worked.
	 */
	public static void SaveZonesArrayToSD(Context ctx) {

		try {

			FileOutputStream fos = ctx.openFileOutput(zonesArrayFilenamev2 + ".dat",
					Context.MODE_PRIVATE);
			ObjectOutputStream output = new ObjectOutputStream(fos);
			output.writeObject(myZonesArray);
			fos.close();

			RefreshPreferences.setNeedsRefresh(ctx, true);
			EqMainActivity.autoRefreshEnabled2 = true;

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scans every zone and returns two flags. Element 0 is true if any zone has minMagAlert above
	 * 0, or uses "or" with zoneDepth other than 1000. Element 1 is true if any zone bypasses quiet
	 * hours. An empty list gives {false, false}.
	 */
	public static boolean[] checkIfAlertsEnabled() {

		boolean returnCode[] = { false, false };

		for (ZoneStructv2 tmpMyZone : myZonesArray) {

			if (tmpMyZone.minMagAlert > 0
					|| (tmpMyZone.zoneAndOr.equals("or") && tmpMyZone.zoneDepth != 1000))
				returnCode[0] = true;

			if (tmpMyZone.bypassQuietHours)
				returnCode[1] = true;

		}
		return returnCode;
	}

	public void initList() {

		// Reloads from storage each time it runs, so any changes written to the file since the
		// last load show up here.
		myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(getApplicationContext());

	    customAdapter = new ZoneDataAdapter(ListZoneActivity.this,
                                                LayoutIds.zoneListItem,
                                                ListZoneActivity.myZonesArray);

		// A new adapter is built and attached on every call rather than reusing the old one, so it
		// always wraps the list that was just loaded.
		yourListView.setAdapter(customAdapter);
		customAdapter.notifyDataSetChanged();

		boolean emptyList = true;
		if (myZonesArray != null)
			if (!myZonesArray.isEmpty())
				emptyList = false;

        TextView emptyText = (TextView) findViewById(ResourceIds.emptyZonesText);
		// The empty-state text and the list are shown one at a time. A list that is null or has no
		// zones shows only the text.
		if (emptyList == true) {
			emptyText.setVisibility(View.VISIBLE);
			yourListView.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.GONE);
			yourListView.setVisibility(View.VISIBLE);
		}

		updateWindowsNotificationStatus();
		updateServerSideFiltersTV();

	}

    /**
     * True for screens whose layout size bits are LARGE or XLARGE. onStart uses this to keep the
     * status panels visible in landscape.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case (RESULT_DEFINE_MY_ZONE):

			// A cancelled editor changes nothing here. On success, preferences are saved and the
			// list is rebuilt from storage before the confirmation message is shown.
			if (resultCode == RESULT_OK) {

				savePreferences(this);
				initList();

				EqUtils.showMessage(ListZoneActivity.this, getString(StringIds.zoneSaved));

			}

			break;
		}
	}

	/**
	 * The first zone can always be added. Once any zone exists, further additions open the editor
	 * only if checkIfSubs returns true.
	 */
	public void onClickAddNewZone(View view) {

		if (myZonesArray.size() >= 1) {

			if (checkIfSubs()) {
				Intent intent = new Intent(ListZoneActivity.this, DefineZonesActivity.class);
				// The extra "key" is -1 for a new zone. Tapping an existing row passes its list
				// position instead.
				intent.putExtra("key", -1);
				startActivityForResult(intent, RESULT_DEFINE_MY_ZONE);
			}
		} else {
			// first zone is free
			Intent intent = new Intent(ListZoneActivity.this, DefineZonesActivity.class);
			intent.putExtra("key", -1);
			startActivityForResult(intent, RESULT_DEFINE_MY_ZONE);
		}

	}

    /**
     * Counts the zones whose isActive is set, and returns 0 when the list is not loaded. onCreate
     * compares this with the list size to decide whether the enable-all box starts checked.
     */
    public static int getCheckedItemCount() {

        if (myZonesArray == null)
            return 0;

        int checked = 0;
        for (ZoneStructv2 tmpMyZone : myZonesArray) {
            if (tmpMyZone.isActive)
                checked++;
        }
        return checked;
    }

    /**
     * Values below 9.0 are shown as a threshold, for example 4.5 becomes ">=4.5". Values of 9.0
     * and above are shown as the disabled text, wrapped in <i> when includeInfo is true. The
     * status panels compare the plain form with getString(disabled) to detect a setting that is
     * turned off.
     */
    public static String getMagValue(double mag, boolean includeInfo, Context ctx) {
        if (mag < 9.0)
            return ">=" + mag;
        if (includeInfo)
            return "<i>" + ctx.getString(StringIds.disabled) + "</i>";
        return ctx.getString(StringIds.disabled);
    }

    public void checkServerFilters(final Context ctx) {

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every lifecycle callback below sets these same three AppConfig flags, so other code sees
		// neither the main nor the map activity as visible while this screen is active.
		AppConfig.mainActivityVisible = false;
		AppConfig.mapActivityVisible = false;
		AppConfig.appInBackground = true;

        setContentView(LayoutIds.activityListZones);

		yourListView = (ListView) findViewById(ResourceIds.zonesListView);
		textViewWorldWideStatus = (TextView) findViewById(ResourceIds.worldWideStatusText);
		textViewProximityStatus = (TextView) findViewById(ResourceIds.proximityStatusText);
		textViewServeSideFilters = (TextView) findViewById(ResourceIds.serverSideFiltersText);
		textViewNotificationType = (TextView) findViewById(ResourceIds.notificationTypeText);
		checkBoxFilterList = (CheckBox) findViewById(ResourceIds.filterListCheckBox);
		imageButtonHelpDefineYourZones = (ImageButton) findViewById(ResourceIds.helpDefineZonesButton);

		// Must run after the views are looked up, because it sets the adapter on yourListView and
		// writes to the status text views.
		initList();

		yourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent,
					View view,
					int position,
					long id) {

				Intent intent = new Intent(ListZoneActivity.this, DefineZonesActivity.class);
				intent.putExtra("key", position);
				startActivityForResult(intent, RESULT_DEFINE_MY_ZONE);

			}
		});

		yourListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					android.view.View view,
					final int pos,
					long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ListZoneActivity.this) ;
				builder.setTitle(ListZoneActivity.this.getString(StringIds.deleteZoneTitle)) ;
				builder.setMessage(ListZoneActivity.this.getString(StringIds.deleteZoneQuestion)) ;

				builder.setPositiveButton(ListZoneActivity.this.getString(StringIds.yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Click Yes
						myZonesArray.remove(pos);
						customAdapter.notifyDataSetChanged();
						SaveZonesArrayToSD(ListZoneActivity.this.getApplicationContext());
						dialog.dismiss();
					}
				}) ;

				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Click No
						dialog.dismiss();
					}
				}) ;

				builder.show() ;

				return true;
			}
		});

		// Its visibility and initial checked state are set before the listeners below are
		// attached, so the setup itself does not trigger a save.
		checkBoxDisEnableAll = (CheckBox) findViewById(ResourceIds.disEnableAllCheckBox);
		int activatedAlerts = getCheckedItemCount();
		if (myZonesArray.size() > 0)
			checkBoxDisEnableAll.setVisibility(android.view.View.VISIBLE);
		else
			checkBoxDisEnableAll.setVisibility(android.view.View.GONE);

		// Starts checked only when every zone is active. This also holds for an empty list,
		// because 0 equals 0, but the box is hidden in that case.
		if (myZonesArray.size() == activatedAlerts)
			checkBoxDisEnableAll.setChecked(true);
		else
			checkBoxDisEnableAll.setChecked(false);

		// Copies the box's new state to every zone, then saves the zones and preferences. The work
		// is done while holding the messaging service semaphore, which is acquired here and
		// released at the end.
		checkBoxDisEnableAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EqMessagingService.acquireSemaphore();
				for (ZoneStructv2 tmpMyZone : myZonesArray) {
					tmpMyZone.isActive = ((CheckBox) v).isChecked();
				}
				SaveZonesArrayToSD(getApplicationContext());
				savePreferences(ListZoneActivity.this);
                updateServerSideFiltersTV();
				customAdapter.notifyDataSetChanged();
				EqMessagingService.releaseSemaphore();
			}
		});

		// Runs on any change of the checked state and repeats the save, also while holding the
		// semaphore. It does not itself change the isActive flags of the zones.
		checkBoxDisEnableAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EqMessagingService.acquireSemaphore();
				SaveZonesArrayToSD(getApplicationContext());
				savePreferences(ListZoneActivity.this);
                updateServerSideFiltersTV();
				customAdapter.notifyDataSetChanged();
				EqMessagingService.releaseSemaphore();
			}
		});

		// Set before the listener is attached, so restoring the saved state does not show a
		// message or write preferences.
		checkBoxFilterList.setChecked(AppConfig.isCalibrated);
		checkBoxFilterList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The calibrated flag follows the box. Saving it persists the flag, and both
				// status panels are redrawn so they show the changed mode.
				if (buttonView.isChecked()) {
					AppConfig.isCalibrated = true;
					EqUtils.showMessage(ListZoneActivity.this, "Server-side filters set to auto");
				} else {
					AppConfig.isCalibrated = false;
					EqUtils.showMessage(ListZoneActivity.this, "Server-side filters set to user settings");
				}

				savePreferences(ListZoneActivity.this);
				customAdapter.notifyDataSetChanged();
                updateServerSideFiltersTV();
				updateWindowsNotificationStatus();

			}
		});

		imageButtonHelpDefineYourZones
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // The dialog uses a themed context built from MiscResourceIds.resourceId. The
                // message joins the numbered help steps, with steps 2 and 7 each made from two
                // strings.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                        new ContextThemeWrapper(ListZoneActivity.this, MiscResourceIds.resourceId));
				builder.setTitle(StringIds.helpDefineZonesTitle)
                .setMessage("1. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep1) + "\n" +
                        "2. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep2) + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep2More) + "\n" +
                        "3. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep3) + "\n" +
                        "4. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep4) + "\n" +
                        "5. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep5) + "\n" +
                        "6. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep6) + "\n" +
                        "7. " + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep7) + ListZoneActivity.this.getString(StringIds.helpDefineZonesStep7More) + "\n"+
                        ListZoneActivity.this.getString(StringIds.helpNoteLabel )+ ": " + ListZoneActivity.this.getString(StringIds.helpNote))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_menu_help).create().show();
			}
		});

		textViewServeSideFilters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the filters panel does nothing in auto mode, or when every filter
				// already equals its default value (±89.9, ±179.9, depth 0 to 5000, magnitude
				// 2.0). Otherwise it asks for confirmation before EqMainActivity.resetFilters
				// runs.
				if (AppConfig.isCalibrated)
					return;
				// nothing to reset when the filters are already the defaults
				if(AppConfig.southLimit == -89.9 &&
						AppConfig.northLimit == 89.9 &&
						AppConfig.westLimit == -179.9 &&
						AppConfig.maxLongitude == 179.9 &&
						AppConfig.selectedIndex == 0 &&
						AppConfig.requestTimeoutMs == 5000 &&
						AppConfig.defaultMagnitude == 2.0)
					return;
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(ListZoneActivity.this);
                alertDialog.setTitle("Reset server-side filters to default")
						.setMessage("Are you sure?")
						.setPositiveButton(StringIds.resetConfirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EqMainActivity.resetFilters(ListZoneActivity.this);
								EqUtils.showMessage(ListZoneActivity.this, "Server-side filters set to default");
                                updateServerSideFiltersTV();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
            }
        });

		checkServerFilters(ListZoneActivity.this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AppConfig.mainActivityVisible = false;
		AppConfig.mapActivityVisible = false;
		AppConfig.appInBackground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		AppConfig.mainActivityVisible = false;
		AppConfig.mapActivityVisible = false;
		AppConfig.appInBackground = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppConfig.mainActivityVisible = false;
		AppConfig.mapActivityVisible = false;
		AppConfig.appInBackground = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// On a landscape phone the four status panels are hidden. On a tablet, or in portrait,
		// they are all shown again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!isTablet(ListZoneActivity.this)) {
				textViewWorldWideStatus.setVisibility(View.GONE);
				textViewProximityStatus.setVisibility(View.GONE);
				textViewServeSideFilters.setVisibility(View.GONE);
				textViewNotificationType.setVisibility(View.GONE);
			} else {
				textViewWorldWideStatus.setVisibility(View.VISIBLE);
				textViewProximityStatus.setVisibility(View.VISIBLE);
				textViewServeSideFilters.setVisibility(View.VISIBLE);
				textViewNotificationType.setVisibility(View.VISIBLE);
			}
		} else {
			textViewWorldWideStatus.setVisibility(View.VISIBLE);
			textViewProximityStatus.setVisibility(View.VISIBLE);
			textViewServeSideFilters.setVisibility(View.VISIBLE);
			textViewNotificationType.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {

		super.onStop();

		AppConfig.mainActivityVisible = false;
		AppConfig.mapActivityVisible = false;
		AppConfig.appInBackground = true;

	}

    /**
     * Lazily creates the shared preferences if EqMainActivity.prefs is still null. It stores only
     * the server-filters-auto flag directly, then calls the main activity to persist and reload
     * all settings, and marks that a refresh is needed.
     */
    public void savePreferences(Context ctx) {

        Log.i(TAG_LOG, "savePref accesed");

        if (EqMainActivity.prefs == null)
            EqMainActivity.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        EqMainActivity.prefs
                .edit()
                .putBoolean(getResources().getString(StringIds.prefKeyServerFiltersAuto), AppConfig.isCalibrated)
                .apply();

        EqMainActivity.persistPreferences(ctx);
        EqMainActivity.loadSettings(ctx);

        RefreshPreferences.setNeedsRefresh(ctx, true);
        EqMainActivity.autoRefreshEnabled2 = true;

    }

    /**
     * Safe to call before onCreate has found the views, because it returns when the filters view
     * is null. It builds the panel from AppConfig, and in auto mode it shows the forced world-wide
     * values instead of the stored ones.
     */
    public void updateServerSideFiltersTV() {

        if (textViewServeSideFilters == null)
            return;

        String serverFiltersDefaultInfo = "";

        double minLongiTude = AppConfig.westLimit;
        double maxLongitude = AppConfig.maxLongitude;
        double minLatitude = AppConfig.southLimit;
        double maxLatidute = AppConfig.northLimit;
        int minDepth = AppConfig.selectedIndex;
        int maxDepth = AppConfig.requestTimeoutMs;

        if (AppConfig.isCalibrated){
            serverFiltersDefaultInfo = getString(StringIds.serverFiltersAutoInfo);
            maxLongitude = 179.9;
            minLongiTude = -179.9;
            maxLatidute = 89.9;
            minLatitude = -89.9;
            minDepth = 0;
            maxDepth = 5000;
        } else
        if (minLatitude == -89.9 && maxLatidute == 89.9 && minLongiTude == -179.9 && maxLongitude == 179.9 && minDepth == 0 && maxDepth == 5000 && AppConfig.defaultMagnitude == 2)
            serverFiltersDefaultInfo = getString(StringIds.serverFiltersDefault);
        else
            serverFiltersDefaultInfo = getString(StringIds.serverFiltersDefault) + "<br>" + getString(StringIds.serverFiltersResetHint);

        // Example: a defaultMagnitude of 2.5 shows "M2.5+". A value of 0 shows the no-limit text
        // instead.
        String serverMinMag = "M" + AppConfig.defaultMagnitude + "+";
        if (AppConfig.defaultMagnitude == 0)
            serverMinMag = getString(StringIds.noLimit);

        // The range 0 to 5000 shows no limit. Any other range is shown in km, or in imperial mode
        // each bound is multiplied by AppConfig.milesPerKm, rounded to a whole number and labelled
        // with the miles unit.
        String serverMinDepth = minDepth +  "-" + maxDepth + " km";
        if (maxDepth == 5000 &&  minDepth == 0)
            serverMinDepth = getString(StringIds.noLimit);
        else
        if (AppConfig.unitSystem.equals("imperial"))
            serverMinDepth = EqUtils.formatNumber(EqUtils.round(minDepth * AppConfig.milesPerKm,0)) + "-" + EqUtils.formatNumber(EqUtils.round(maxDepth * AppConfig.milesPerKm,0)) + " " + getString(StringIds.milesUnit);

        String serverLimits = getString(StringIds.areaLimited);
        // One bound at its extreme value is enough to show the world-wide label.
        if (maxLatidute == 89.9 || maxLongitude == 179.9 || minLongiTude == -179.9 || minLatitude == -89.9)
            serverLimits = getString(StringIds.worldWide);

        Spanned html;
        String htmlText = "<b>" + getString(StringIds.serverSideFiltersTitle) + "</b>" + "<br>" +
                getString(StringIds.minMagnitudeLabel) + ": " + serverMinMag + "<br>" +
                getString(StringIds.depthLabel) + ": " + serverMinDepth + "<br>" +
                getString(StringIds.areaLabel) + serverLimits + "<br>" +
                "<i>" + serverFiltersDefaultInfo + "</i>";

        html = Html.fromHtml(htmlText);

        textViewServeSideFilters.setText(html);

    }

	/**
	 * Fills the world-wide, proximity and notification-type panels. Each threshold line goes
	 * through getMagValue, so values of 9.0 and above appear as disabled.
	 */
	public void updateWindowsNotificationStatus() {

        Spanned html;
        String unit;
        String alertMagText;
        String worldWideIncludeMag;
        String worldWideMaker;
        String proxIncludeMag;
        String proxIncludeMaker;
        String notificationLines;
        String notificationBox;
        String notificationBoxDescription;

        // The unit word is only used in the depth suffix of the magnitude lines below.
        if (AppConfig.unitSystem.equals("imperial")) {
            unit = "miles";
        } else {
            unit = "Km";
        }

        if (AppConfig.isNotificationEnabled == true) {
            alertMagText = getMagValue(AppConfig.nearbyRadiusKm, true, this);
            // In auto mode with a disabled first threshold, the auto-filter note replaces the
            // magnitude line. Otherwise the platformCode and depth suffix is added unless
            // platformCode is "and" and animationDelay is 1000. The string &gt; displays as ">"
            // after Html.fromHtml.
            if (getMagValue(AppConfig.maxRadius, false, this).equals(getString(StringIds.disabled)) && AppConfig.isCalibrated)
                worldWideIncludeMag = "<br>" + getString(StringIds.autoFilterInfo);
            else if (AppConfig.platformCode.equals("and") && AppConfig.animationDelay == 1000)
                worldWideIncludeMag = "<br>" + alertMagText;
            else
                worldWideIncludeMag = "<br>" + alertMagText + " " + AppConfig.platformCode + " depth&gt;=" + AppConfig.animationDelay + " " + unit;
        } else
            worldWideIncludeMag = "<br>" + getString(StringIds.disabled);

        if (AppConfig.isCompassShown == true) {
            if (getMagValue(AppConfig.maxRadius, false, this).equals(getString(StringIds.disabled)) && AppConfig.isCalibrated)
                worldWideMaker = worldWideIncludeMag + "<br>" + getString(StringIds.autoFilterInfo);
            else
                worldWideMaker = worldWideIncludeMag + "<br>" + getString(StringIds.yes);
        } else
            worldWideMaker = worldWideIncludeMag + "<br>" + getString(StringIds.no);

        // A stored location of exactly 0,0 hides the proximity panel, and its text is not built.
        if (AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0) {
            textViewProximityStatus.setVisibility(android.view.View.GONE);
        } else {

            // The same logic as the world-wide block, but using the proximity fields
            // alertRadiusKm, minRadius, platformName and animationDuration.
            if (AppConfig.isGpsEnabled == true) {
                alertMagText = getMagValue(AppConfig.alertRadiusKm, true, this);
                if (getMagValue(AppConfig.minRadius, false, this).equals(getString(StringIds.disabled)) && AppConfig.isCalibrated)
                    proxIncludeMag = "<br>" + getString(StringIds.autoFilterInfo);
                else if (AppConfig.platformName.equals("and") && AppConfig.animationDuration == 1000)
                    proxIncludeMag = "<br>" + alertMagText;
                else
                    proxIncludeMag = "<br>" + alertMagText + " " + AppConfig.platformName + " depth&gt;=" + AppConfig.animationDuration + " " + unit;
            } else
                proxIncludeMag = "<br>" + getString(StringIds.disabled);

            if (AppConfig.isTrafficShown == true) {
                if (getMagValue(AppConfig.minRadius, false, this).equals(getString(StringIds.disabled)) && AppConfig.isCalibrated)
                    proxIncludeMaker = proxIncludeMag + "<br>" + getString(StringIds.autoFilterInfo);
                else
                    proxIncludeMaker = proxIncludeMag + "<br>" + getString(StringIds.yes);
            } else
                proxIncludeMaker = proxIncludeMag + "<br>" + getString(StringIds.no);

            html = Html.fromHtml("<b>" + getString(StringIds.proximity) + ":</b>" +
                    "<br>" + getMagValue(AppConfig.minRadius, true, this) +
                    "<br>" + getMagValue(AppConfig.boundsPadding, true, this) +
                    "<br>" + getMagValue(AppConfig.scaleFactor, true, this) +
                    proxIncludeMaker);

            textViewProximityStatus.setText(html);

        }

        // The notification-type panel is made only of fixed strings and does not depend on
        // AppConfig.
        notificationLines = "<br>" + getString(StringIds.notificationTypeDetails) +
                "<br>" + getString(StringIds.notificationTypeLimits) +
                "<br>" + getString(StringIds.notificationTypeHint);

        notificationBoxDescription = "<br>" + getString(StringIds.notificationTypeDescription);
        notificationBox = "<b>" + getString(StringIds.notificationTypeTitle) + "</b>";


		String htmlBox =
				notificationBox +
						"<br><b>" + getString(StringIds.notificationTypeName) + "</b>" +
						notificationBoxDescription +
						notificationLines;


		// The world-wide panel lists three thresholds, then the include line and the marker line
		// built above.
		html = Html.fromHtml(
				"<b>" + getString(StringIds.worldWide) + ":</b>" +
						"<br>" + getMagValue(AppConfig.maxRadius, true, this)  +
						"<br>" + getMagValue(AppConfig.alertThreshold, true, this) +
						"<br>" + getMagValue(AppConfig.maxMagnitude, true, this) +
						worldWideMaker);

        textViewWorldWideStatus.setText(html);

        html = Html.fromHtml(
                htmlBox);

        textViewNotificationType.setText(html);

    }

}
