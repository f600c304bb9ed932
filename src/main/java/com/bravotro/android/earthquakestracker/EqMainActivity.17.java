package com.bravotro.android.earthquakestracker;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import helpers.PermissionHelper;
import java.util.ArrayList;

/**
 * Abstract base activity holding the click handlers for the two alert panels (proximity and
 * magnitude), the list and map toolbar and the list context menu. Proximity alerts are walked with
 * firstAlertIndex over earthquakeList, and magnitude alerts with secondAlertIndex over eqList.
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener, AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback, EarthquakeChartFragment.OnPointSelectedListener,
        PermissionHelper.CacheCallback, OnMapsSdkInitializedCallback  {

    public final static String TAG = "EqMain";

    /**
     * Alert type codes passed to AlertManager.dismissType, openEventAt, updateAlertDetail and
     * updateNavButtons.
     */
    public static final int ALERT_TYPE_PROXIMITY = 0;
	public static final int ALERT_TYPE_MAGNITUDE = 1;

    private final Handler uiHandler;

	protected TextToSpeech tts; // the class for speech, using android api
	protected AlertSoundManager speechHelper; // custom speech helper
	
	
	Animation blinkAnimation;
    protected static Context appContext; 
    protected static boolean autoPlayEnabled;
    /**
     * -1 means no list row is selected; it is reset to -1 whenever the boundaries change.
     */
    public static int lastSelectedPosition = -1;


    private static TextView statusTextView;
	private static String disclaimerStatus = "";

    private ImageView iconImage;
	private boolean clearAllBusy;
	private boolean isLoadingInProgress;
	private boolean isBackPressed;

    public static boolean autoRefreshEnabled = true;
    public static SharedPreferences prefs;
    public static boolean isAlertsEnabled;


    private int firstAlertIndex;
    private int secondAlertIndex;
    private long magnitudeAlertId;
    private long firstAlertQuakeId;

    private boolean magnitudeDismissBusy;
    private boolean proximityDismissBusy;


    private CheckBox alertCheckBox;

    private ArrayList<EqDataStruct> earthquakeList;
    private ArrayList<EqDataStruct> eqList;
    private boolean configChanged;
    private AlertManager alertManager;
    public EqRecycleListFragment listFragment;

     private TextView subtitleText;
    private ConstraintLayout topLayout;
    private ConstraintLayout listLayout;
    private LinearLayout contentLayout;


	public void onClickBtnMagnitudeAlertClearAll(View v) {
        if (EqMainActivity.appContext == null) {return;}
		// Guards against stacking several confirmation dialogs from repeated taps. The yes, no and
		// cancel paths each clear the flag again.
		if (clearAllBusy) return; 
		clearAllBusy = true;
		
		AlertDialog.Builder builder = createAlertDialogBuilder(EqMainActivity.appContext);
		builder.setCancelable(false).setTitle(getString(R.string.clearMagnitudeAlertsTitle)).setMessage(getString(R.string.clearAlertsMessage))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	// The semaphore is held while alerts are dismissed, saved and the views redrawn,
		    	// and released at the end of the handler.
		    	EqMessagingService.acquireSemaphore();
		    	alertManager.dismissType(ALERT_TYPE_MAGNITUDE);
		        alertManager.saveAlerts(EqMainActivity.appContext);
		        EqMainActivity.this.refreshAlertViews();
		        clearAllBusy = false;
		        EqMessagingService.releaseSemaphore();
		    }})
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	clearAllBusy = false;
		    }})
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .show().setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
			    	clearAllBusy = false;
				}
		    	});
		
		
	}
	
	/**
	 * Dismiss the quake given by the id magnitudeAlertId
	 * @param v
	 */
	public void onClickBtnMagnitudeAlertDismiss(View v) {
		// Re-entry guard for fast double taps, so the same alert is not dismissed twice.
		if (this.magnitudeDismissBusy) {return;} this.magnitudeDismissBusy = true;
		this.alertManager.dismissId(this.magnitudeAlertId);
				
		EqMessagingService.acquireSemaphore();
    	this.alertManager.saveAlerts(EqMainActivity.appContext);
    	
        if (this.eqList == null)
        	{EqMessagingService.releaseSemaphore(); return;}
        // Removes the entry only when the index is in range. For example, with 3 alerts and index
        // 2, the last entry is removed.
        if ((this.secondAlertIndex >= 0) && (this.secondAlertIndex <= (this.eqList.size() - 1)))
            this.eqList.remove(this.secondAlertIndex);

        this.magnitudeAlertId = -1;
        // With no alerts left, the views are redrawn and no event is opened; magnitudeAlertId
        // stays -1.
        if (this.eqList.size() == 0) {this.refreshAlertViews(); this.magnitudeDismissBusy = false; EqMessagingService.releaseSemaphore(); return;}
        // Wraps to the first alert when the removed entry was the last one. For example, 3 alerts
        // at index 2 leave a size of 2, and index 2 > 1 becomes 0.
        if (this.secondAlertIndex > (this.eqList.size() -1)) {this.secondAlertIndex = 0;}
        this.magnitudeAlertId = this.eqList.get(this.secondAlertIndex).id;
        this.openEventAt(ALERT_TYPE_MAGNITUDE);
        this.refreshAlertViews();
        this.magnitudeDismissBusy = false;
        EqMessagingService.releaseSemaphore();
   }
	
	public void onClickBtnNextMagnitudeAlert(View v) {
		this.secondAlertIndex ++;
		// Clamps the index to the last alert. For example, with 4 alerts an index of 4 becomes 3.
		if (this.secondAlertIndex >= (this.eqList.size() -1)) {this.secondAlertIndex = this.eqList.size() -1;}
		this.updateAlertDetail(ALERT_TYPE_MAGNITUDE);
		updateNavButtons(ALERT_TYPE_MAGNITUDE);
		this.openEventAt(ALERT_TYPE_MAGNITUDE);
	}
	
	public void onClickBtnNextProximityAlert(View v) {
		this.firstAlertIndex ++;
		if (this.firstAlertIndex >= (this.earthquakeList.size() -1)) {this.firstAlertIndex = this.earthquakeList.size() -1;}
		this.updateAlertDetail(ALERT_TYPE_PROXIMITY);
		updateNavButtons(ALERT_TYPE_PROXIMITY);
		this.openEventAt(ALERT_TYPE_PROXIMITY);
	}
	
	public void onClickBtnPreviousMagnitudeAlert(View v) {
		this.secondAlertIndex --;
		// Clamps the index to the first alert, so it never goes negative.
		if (this.secondAlertIndex <= 0) {this.secondAlertIndex = 0;}
		this.updateAlertDetail(ALERT_TYPE_MAGNITUDE);
		updateNavButtons(ALERT_TYPE_MAGNITUDE);
		this.openEventAt(ALERT_TYPE_MAGNITUDE);
	}
	
	public void onClickBtnPreviousProximityAlert(View v) {
		this.firstAlertIndex --;
		if (this.firstAlertIndex <= 0) {this.firstAlertIndex = 0;}
		this.updateAlertDetail(ALERT_TYPE_PROXIMITY);		
		updateNavButtons(ALERT_TYPE_PROXIMITY);
		this.openEventAt(ALERT_TYPE_PROXIMITY);
	}
	
	public void onClickBtnProximityAlertClearAll(View v) {
        if (EqMainActivity.appContext == null) {return;}
		if (clearAllBusy) return;
		clearAllBusy = true;
		
		AlertDialog.Builder builder = createAlertDialogBuilder(EqMainActivity.appContext);
		builder.setCancelable(false).setTitle(getString(R.string.clearProximityAlertsTitle)).setMessage(getString(R.string.clearAlertsMessage))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	EqMessagingService.acquireSemaphore();
		    	alertManager.dismissType(ALERT_TYPE_PROXIMITY);
		        alertManager.saveAlerts(EqMainActivity.appContext);
		        EqMainActivity.this.refreshAlertViews();
		        clearAllBusy = false;
		        EqMessagingService.releaseSemaphore();
		    }})
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	clearAllBusy = false;
		    }})
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .show().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
    	    	clearAllBusy = false;
    	    }});

	}
	
	public void onClickBtnProximityAlertDismiss(View v) {
		if (this.proximityDismissBusy) {return;} this.proximityDismissBusy = true;
		this.alertManager.dismissId(this.firstAlertQuakeId);
		
		// Same locking and index handling as the magnitude dismiss, applied to earthquakeList and
		// firstAlertIndex.
		EqMessagingService.acquireSemaphore();
    	this.alertManager.saveAlerts(EqMainActivity.appContext);
    	
        if (this.earthquakeList == null)
        	{EqMessagingService.releaseSemaphore(); return;}
        if ((this.firstAlertIndex >= 0) && (this.firstAlertIndex <= (this.earthquakeList.size() - 1)))
            this.earthquakeList.remove(this.firstAlertIndex);

        this.firstAlertQuakeId = -1;
        if (this.earthquakeList.size() == 0) {this.refreshAlertViews(); this.proximityDismissBusy = false; EqMessagingService.releaseSemaphore(); return;}
        if (this.firstAlertIndex > (this.earthquakeList.size() -1)) {this.firstAlertIndex = 0;}
        this.firstAlertQuakeId = this.earthquakeList.get(this.firstAlertIndex).id;
        this.openEventAt(ALERT_TYPE_PROXIMITY);
        this.refreshAlertViews();
        this.proximityDismissBusy = false;
        EqMessagingService.releaseSemaphore();
	}
	
	public void onClickBtnViewMagnitudeAlert(View v) {
        if (this.eqList == null) return;
		// Resets a stale index to the first alert when the list has shrunk since it was set.
		if (this.secondAlertIndex > (this.eqList.size() -1)) {this.secondAlertIndex = 0;}

        openEventAt(ALERT_TYPE_MAGNITUDE);

		// The prev/next navigation is only shown when there is more than one alert. A single alert
		// is just opened.
		if (this.eqList.size() > 1) {
			((android.widget.Button)this.findViewById(ResourceIds.magnitudeAlertViewButton)).setVisibility(View.GONE);
	        ((android.widget.Button)this.findViewById(ResourceIds.magnitudeAlertNavButton)).setVisibility(View.VISIBLE);
	        updateNavButtons(ALERT_TYPE_MAGNITUDE);
	        this.updateAlertDetail(ALERT_TYPE_MAGNITUDE);
		}
	}
	
	public void onClickBtnViewProximityAlert(View v) {
        if (this.earthquakeList == null) return;
        if (this.firstAlertIndex > (this.earthquakeList.size() -1)) {this.firstAlertIndex = 0;}

        openEventAt(ALERT_TYPE_PROXIMITY);

		if (this.earthquakeList.size() > 1) {
			((android.widget.Button)this.findViewById(ResourceIds.proximityAlertViewButton)).setVisibility(View.GONE);
			((android.widget.Button)this.findViewById(ResourceIds.proximityAlertNavButton)).setVisibility(View.VISIBLE);
			updateNavButtons(ALERT_TYPE_PROXIMITY);
			this.updateAlertDetail(ALERT_TYPE_PROXIMITY);
		}
	}
	
	public void onClickCancelSetBounderiesButton(View v) {
		resetMapBounds();
	}
	
	public void onClickDisableEnableLive(View v) {
        if (EqMainActivity.appContext == null) {return;}
        // Set here and not cleared anywhere in this method, so later taps return at once while it
        // stays set.
        if (isLoadingInProgress) return;
        isLoadingInProgress = true;

		// isDisabled is true unless isAlertsEnabled is false and AppConfig.isAlertEnabled is true.
		// Only in that case is the refresh spinner skipped.
		boolean isDisabled = !((!isAlertsEnabled) && (com.bravotro.android.earthquakestracker.utils.AppConfig.isAlertEnabled));
		if (isDisabled) {
			//  Show visual feedback to user that we're loading
            if ((this.listFragment != null) && (this.listFragment.swipeRefresh != null) && (!this.listFragment.swipeRefresh.isRefreshing()))
                this.listFragment.swipeRefresh.setRefreshing(true);
		}

		// sourceType toggles between 0 (live off) and 1 (live on). Only switching live on marks a
		// refresh as needed.
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.sourceType == 0) {
			com.bravotro.android.earthquakestracker.utils.AppConfig.sourceType = 1;
			this.subtitleText.setText(getString(R.string.liveOnLabel));
			com.bravotro.android.earthquakestracker.utils.RefreshPreferences.setNeedsRefresh(EqMainActivity.appContext, true);
		}
		else {
			com.bravotro.android.earthquakestracker.utils.AppConfig.sourceType = 0;
			this.subtitleText.setText(getString(R.string.liveOffLabel));
			com.bravotro.android.earthquakestracker.utils.RefreshPreferences.setNeedsRefresh(EqMainActivity.appContext, false);
		}
		refreshIfAllowed(false);
	}
	
	public void onClickKpIndexBar(View v) {
		this.openKpImagePage();
	}
	
	/**
	 * Either list all earthquakes or only those visible in the current view area
	 * @param v the clicked view
	 */
	public void onClickListViewAllOrVisible(View v) {
		logScreenView("/I_of_Horus");
		if (isAlertsEnabled) {
			if (com.bravotro.android.earthquakestracker.utils.AppConfig.isLocationReady) {
				showMessageDialog(getString(R.string.boundsErrorTitle), getString(R.string.boundsErrorMessage));
			} else {
	            iconImage = this.findViewById(ResourceIds.listAllOrVisibleIcon);
	            // isRefreshing picks which overlay list the list and menu work on:
	            // EqUtils.sortedOverlays when true, EqMessagingService.overlays when false.
	            com.bravotro.android.earthquakestracker.utils.AppConfig.isRefreshing = !com.bravotro.android.earthquakestracker.utils.AppConfig.isRefreshing;
	            if (com.bravotro.android.earthquakestracker.utils.AppConfig.isRefreshing) {
	                iconImage.setImageResource(DrawableIds.visibleIcon);
	                iconImage.setImageAlpha(255);
	                if (!isAlertsEnabled) {
	                	showMapFragment();
	                }
	            } else {
	                iconImage.setImageAlpha(100);
	                iconImage.setImageResource(DrawableIds.hiddenIcon);
	                if (!isAlertsEnabled) {
	                	this.resetToListView(true, true);
	                }
	            }
				// The overlay list is rebuilt while holding the messaging service semaphore.
				EqMessagingService.acquireSemaphore();
	            reloadOverlayList();
	            EqMessagingService.releaseSemaphore();
	            persistPreferences(EqMainActivity.appContext);
			}
		} else {
	        com.bravotro.android.earthquakestracker.utils.AppConfig.isBackPressed = false;
			com.bravotro.android.earthquakestracker.utils.AppConfig.isRetryNeeded = true;
	        // Counts clicks on this path. On every third click the preferences are reloaded and
	        // the count restarts. For example, 1, 2, then 3 triggers the reload and resets it to
	        // 0.
	        com.bravotro.android.earthquakestracker.utils.AppConfig.revision ++ ;
	        if (com.bravotro.android.earthquakestracker.utils.AppConfig.revision >= 3) {
				loadPreferences(EqMainActivity.appContext);
				com.bravotro.android.earthquakestracker.utils.AppConfig.revision = 0;
	        }

	        applySplitMode();
		}
	}
	
	public void onClickMoonImage(View v) {
		showMoonInfo(null);
	}
	


	/**
	 * Mute or unmute alert message speaking
	 * @param v the clicked view
	 */
	public void onClickMuteUnmute(View v) {
        if (EqMainActivity.appContext == null) {return;}
        if (isBackPressed) {return;}
		// isBackPressed serves here as a re-entry guard while the mute state is toggled and saved.
		isBackPressed = true;
        this.logScreenView("Mute");
		// AppConfig.isLegendOpen set to true means muted, matching the toast shown below. Muting
		// stops both the speech helper and any TextToSpeech utterance in progress.
		com.bravotro.android.earthquakestracker.utils.AppConfig.isLegendOpen = !com.bravotro.android.earthquakestracker.utils.AppConfig.isLegendOpen;
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.isLegendOpen) {
			this.showToast(getString(R.string.muteLabel), false);
			speechHelper.stopSpeaking();
			if ((this.tts != null) && (this.tts.isSpeaking())) {
				this.tts.stop();
			}
		} else {
			this.showToast(getString(R.string.unmuteLabel), false);
		}
        this.updateAlertIcon();
		// The mute state is saved to preferences so it survives restarts.
		persistPreferences(EqMainActivity.appContext);
		isBackPressed = false;
	}
	
	public void onClickNews(View v) {
		Uri link = Uri.parse("https://google.com/search?q=earthquakes+OR+earthquake+OR+tremor+OR+tremors+OR+quake+OR+quakes+-sports+-team+-score+-soccer&hl=en-US&tbm=nws&gl=US&ceid=US:en");
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        // Starts the browser only if some activity can handle the view intent. Without this check
        // startActivity would throw ActivityNotFoundException.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            startActivity(intent);
        }
		this.logScreenView("/News");
	}
	
	public void onClickSetBounderiesButton(View v) { 
		if (this.shouldShowAlert()) {
			// KITKAT_WATCH is API 20, so this branch covers devices below API 21 and shows the
			// legacy message.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH ) // less than API 21
				showSetBoundariesDialog(
						getString(R.string.setBoundsTitle),
						getString(R.string.setBoundsMessageLegacy));
			else
				showSetBoundariesDialog(
						getString(R.string.setBoundsTitle),
						getString(R.string.setBoundsMessage));
		} else {
			applyBoundaries();
		}
		
		// The old selection position no longer matches the list once the boundaries change.
		lastSelectedPosition = -1;
		applySplitMode();
	}
	
	/**
	 * Go to the first earthquake of the list
	 * @param v the clicked view
	 */
	public void onClickSortHome(View v) {
		// Highlights position 0 of whichever overlay list is currently shown.
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.isRefreshing)
			this.highlightOverlay(0, com.bravotro.android.earthquakestracker.utils.EqUtils.sortedOverlays);
		else 
			this.highlightOverlay(0, EqMessagingService.overlays);
	}
	
	/**
	 * Toggle the sort order of the list
	 * @param v the clicked view
	 */
	public void onClickSortOrder(View v) {
        // Clears any explicit sort column so the toggled direction applies.
        EqMessagingService.sortType = -1;
        EqMessagingService.sortIndex = -1;
        ImageView dirMenuIcon = this.findViewById(ResourceIds.sortOrderIcon);
		// refreshIndex flips between 0 (ascending icon) and 1 (descending icon). Any other value
		// becomes 1.
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.refreshIndex == 0) com.bravotro.android.earthquakestracker.utils.AppConfig.refreshIndex = 1;
        else if (com.bravotro.android.earthquakestracker.utils.AppConfig.refreshIndex == 1) com.bravotro.android.earthquakestracker.utils.AppConfig.refreshIndex = 0;
        else com.bravotro.android.earthquakestracker.utils.AppConfig.refreshIndex = 1;
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.refreshIndex == 0)
			dirMenuIcon.setImageResource(DrawableIds.sortAscendingIcon);
		else
			dirMenuIcon.setImageResource(DrawableIds.sortDescendingIcon);
		this.updateAutoRefresh();
	}
	
	/**
	 * Get some documentation on or around the statistics
	 * bar 
	 * @param v
	 */
	public void onClickStatisticsBar(View v) {
        this.logScreenView("Statistic bar help");
		AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder(appContext);

		alertDialogBuilder.setIcon(DrawableIds.statisticsIcon);
		alertDialogBuilder.setTitle(getString(R.string.statisticsTitle));
		alertDialogBuilder.setMessage(getString(R.string.statisticsMessage));
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
			}
		});
		alertDialogBuilder.show();
	}
	
	public void onClickTsunamiInfo(View v) {
		Intent inte = new Intent(this, TsunamiInfo.class);
		startActivity(inte);
	}
	
	public void onClickTvEqInfoMap(View v) {
		MyOverlay overlay = getSelectedOverlay();
		moveCameraToSelected(true, null);
		if (overlay != null) this.showMarkerInfoDialog(overlay.marker);
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	    super.onConfigurationChanged(newConfig); 
	    // Records that a configuration change was delivered to this activity.
	    this.configChanged = true;  
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int adapterPosition = -1;
		// The list fragment or its adapter may not be ready yet. Any exception falls through to
		// the default menu handling.
		try {
			adapterPosition = this.listFragment.adapter.getSelectedPosition();
		} catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
			return super.onContextItemSelected(item);
		}
		// A negative position means no row is selected, so a location error toast is shown
		// instead.
		if (adapterPosition >= 0){
			if (item.getItemId() == ResourceIds.shareMenuItem) {
				MyOverlay overlay = null;
				// When isRefreshing is true, the list shows a subset, so the row position is
				// mapped back to its index in EqMessagingService.overlays. A negative result means
				// no match was found.
				if (com.bravotro.android.earthquakestracker.utils.AppConfig.isRefreshing) {
					// Map the list position to the overlay index
					int correctedPosition = findOverlayIndex(adapterPosition);
					if (correctedPosition >= 0) overlay = EqMessagingService.overlays.get(correctedPosition);
					else overlay = null;
				} else {
					overlay = EqMessagingService.overlays.get(adapterPosition);
				}
				if (overlay != null) this.shareEarthquake(overlay);
				else Toast.makeText(appContext, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
			} else if (item.getItemId() == ResourceIds.showOnMapMenuItem) {
				MyOverlay overlay = null;
				if (com.bravotro.android.earthquakestracker.utils.AppConfig.isRefreshing) {
					// Map the list position to the overlay index
					int correctedPosition = findOverlayIndex(adapterPosition);
					if (correctedPosition >= 0) overlay = EqMessagingService.overlays.get(correctedPosition);
					else overlay = null;
				} else {
					overlay = EqMessagingService.overlays.get(adapterPosition);
				}
				if (overlay != null) this.openEventOnMap(overlay.eqDataStruct);
				else Toast.makeText(appContext, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(appContext, getString(R.string.locationErrorMessage), Toast.LENGTH_LONG).show();
		}			
		return super.onContextItemSelected(item);
	}
}
