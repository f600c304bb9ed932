package com.bravotro.android.earthquakestracker;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Circle;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.NetworkMonitor;
import com.bravotro.android.earthquakestracker.utils.ProgressUpdater;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import loaders.DataLoader;
import markers.MarkersManager;
import permissions.PermissionHelper;
import support.ActivitySupport;

abstract public class EqMainActivity extends AppCompatActivity
		implements EqRecycleListFragment.RecycleViewClickListener, TextToSpeech.OnInitListener, OnMapReadyCallback,
		EqRecycleListFragment.ItemSelectionListener, AlertSoundManager.ListChangeListener, GPSTracker.IEqAlert,
		EarthquakeChartFragment.MapActionListener, PermissionHelper.CacheCallback, OnMapsSdkInitializedCallback {

//-------------------------------------------------------------------------------------------

	private static String disclaimerStatus = "";
	public static MarkersManager markersManager;
	static protected Context appContext;
	protected TextToSpeech tts;
	static protected boolean autoPlayEnabled;
	static protected boolean alertsMuted;
	public static SharedPreferences prefs;
	public static Locale currentLocale;
	public static String RECEIVE_JSON_ACTION = "com.bravotro.android.earthquakestracker.RECEIVE_JSON";
	protected static boolean isConnected;
	static boolean isCheckingConnection = false;
	public static final okhttp3.MediaType JsonMediaType = okhttp3.MediaType.d("application/json; charset=utf-8");
	public static final okhttp3.MediaType MEDIA_TYPE_TEXT = okhttp3.MediaType
		.d("text/plain; charset=utf-8");
	private static boolean inForeground = false;
	static boolean dataLoaded = false;
	static boolean enabled = true;
	private static boolean isFirstLaunch = true;
	protected Menu optionsMenu;
	public static int lastSelectedPosition = -1;
	public static boolean autoRefreshEnabled = true;
	private static int lastStatusCode;
	protected String fcmToken;
	public static boolean isAlertsEnabled;
	public static boolean autoRefreshEnabled2 = true;
	public static int refreshIntervalMinutes = 5;
	public static EqMainActivity instance;
	private static TextView statusTextView;
	private int alertCount;
	private int loadingProgress;
	static boolean eventsLoaded = false;
	public static String dateRangeText;
	public static Location lastLocation;
	public static boolean isLoading;
	static int loadingStep;
	static boolean restartRequested;

	private boolean isWebViewShown;
	private boolean isFirstResume = true;
	private static String cachedTitle = null;
	private PowerManager.WakeLock wakeLock;

	private AlertManager alertManager;

	ActivitySupport activitySupport;

	private boolean isFirstLoad = false;

	private SettingsFragment settingsFragment = null;
	private EarthquakeChartFragment chartFragment = null;
	private Button actionButton;
	LinearLayout progressLayout;
	LinearLayout secondProgressLayout;
	TextProgressBar magnitudeBar;
	ProgressUpdater magnitudeBarUpdater;
	TextProgressBar depthBar;
	ProgressUpdater depthBarUpdater;
	TextProgressBar kpProgressBar;
	ProgressUpdater kpBarUpdater;
	private long lastAlertTime = System.currentTimeMillis();

	private TextView subtitleText;

	private CheckBox alertCheckBox;
	private CheckBox noAlertCheckBox;

	private int depthX;
	private int depthY;
	private int lastListSize;
	private int lastMapSize;

	private LinearLayout infoLayout;
	private TextView infoText;
	private ConstraintLayout headerLayout;
	private LinearLayout buttonLayout;
	private ConstraintLayout alertLayout;
	private TextSwitcher tickerSwitcher;
	private ConstraintLayout topLayout;
	private ConstraintLayout middleLayout;
	private LinearLayout bottomLayout;
	private Spinner spinner;
	private ImageView iconImage;

	private CountDownTimer countDownTimer;
	private CountDownTimer secondCountDownTimer;
	private CountDownTimer thirdCountDownTimer;
	private CountDownTimer fourthCountDownTimer;
	private CountDownTimer fifthCountDownTimer;

	Circle epicenterCircle;

	private GoogleMap googleMap;
	private DataLoader dataLoader;
	private DataLoader secondDataLoader;

	public EqRecycleListFragment listFragment;
	public EqMapsActivity mapsActivity;

	Animation inAnimation;
	Animation outAnimation;

	private ArrayList<EqDataStruct> earthquakeList = null;
	private ArrayList<EqDataStruct> eqList = null;
	ProgressDialog loadingDialog = null;

	ImageView logoImage = null;
	MenuItem filterMenuItem;

	public MenuItem freeSubMenuItem;

	private FrameLayout mapContainer;
	private LinearLayout listContainer;
	private FrameLayout mapContainer2;
	protected AlertSoundManager speechHelper;
	private final int layoutId = 0;

	private ArrayList<String> pendingIds = null;

	private String searchQuery = "";

	private TextView statusText;
	private ImageView statusIcon;

	private boolean isSpeaking = false;
	private boolean dialogShown = false;
	private boolean handlingMessage = false;
	private String pendingSpeech = "";

	/**
	 * With AppConfig.isAutoScroll off, any pending message goes to speakWhenReady before the
	 * engine is stopped and released. The pending state is then cleared so it is not spoken a
	 * second time.
	 */
	private void refreshTtsState() {
		if (!AppConfig.isAutoScroll) {
			dialogShown = true;
			if (handlingMessage) {
				speakWhenReady(pendingSpeech, true, true);
			}
			handlingMessage = false;
			pendingSpeech = "";
			if (tts != null) {
				tts.stop();
				tts.shutdown();
				tts = null;
			}
		} else {
			// With no engine yet, the TTS data check activity is launched only if something
			// resolves it. Otherwise voice is disabled and the pending message is flushed the same
			// way as above.
			if (tts == null) {
				if (isTtsDataAvailable()) {
					dialogShown = false;
					Intent intent = new Intent();
					intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(appContext, getString(StringIds.ttsNotAvailable), Toast.LENGTH_LONG).show();
					disableVoice();
					dialogShown = true;
					if (handlingMessage) {
						speakWhenReady(pendingSpeech, true, true);
					}
					handlingMessage = false;
					pendingSpeech = "";
				}
			}

		}

		// SDK above 32 means API 33 and up, where POST_NOTIFICATIONS is a runtime permission. The
		// request uses permissionRequestCode, so the result handler must match 112.
		if (android.os.Build.VERSION.SDK_INT > 32) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},permissionRequestCode);
			}
		}
	}


	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getExtras().getString("message");
			String url = intent.getExtras().getString("webViewSeismograph.URL");
			// A non-empty URL extra is passed to handleSearch regardless of the pro flag.
			if (url != null && !url.equals("")) {
				handleSearch(url);
			}
			if (!AppConfig.isPro && msg != null) {


				// The wake lock is held while the message is handed to the speech path. The
				// "message" extra is removed once it has been handed over.
				acquireWakeLock(getApplicationContext());
				try {
					speakWhenReady(msg, true, true);
					intent.removeExtra("message");
				} catch (Exception ex) {
					releaseWakeLock();
				}
				releaseWakeLock();
			}
		}
	};



	private EventAlertTask alertTask = null;
	boolean isLoadingEvents = false;
	private DataUpdater dataUpdater = null;
	private MenuItem refreshMenuItem = null;
	private MenuItem mapMenuItem = null;
	private MenuItem mapToggleMenuItem = null;
	private boolean boundsVisible = false;
	private NetworkMonitor networkMonitor = null;
	private boolean boundsPending = false;
	private boolean noEventsMsgVisible = false;
	private double boundsNorthLat = AppConfig.northLat;
	private double boundsNorthLng = AppConfig.northLng;
	private double boundsSouthLng = AppConfig.southLng;
	private boolean isDialogShowing = false;
	private double boundsSouthLat = AppConfig.southLat;
	private int firstVisibleIndex = -1;
	private int firstAlertIndex = -1;
	private int lastSelectedEventIndex = -1;
	private int secondAlertIndex = -1;
	private long magnitudeAlertId;
	private long firstAlertQuakeId;
	private boolean pendingMapUpdate = false;
	private boolean pendingListUpdate = false;
	private boolean pendingZoneUpdate = false;
	private boolean clearAllBusy = false;
	private boolean pendingRefresh = false;
	private GeoTask geoTask = null;

	private volatile boolean cancelRequested = false;
	/**
	 * Reschedules itself in finally, so the 7 second ticker loop keeps going even when
	 * updateTicker throws. uiHandler is declared below, but it is only read when run executes,
	 * after the activity is constructed.
	 */
	final Runnable delayedTask = new Runnable() {
		@Override
		public void run() {
			try {
				updateTicker("");
			} finally {
				uiHandler.postDelayed(this, 7000);
			}
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread.
	 */
	private final Handler uiHandler = new Handler();
	private final Handler uiHandler2 = new Handler();
	private final Handler uiHandler3 = new Handler();


	private FetchDataTask dataTask = null;



	int activeTab = -1;
	private LoadEventsTask loadTask = null;
	Handler mainHandler = new Handler();
	/**
	 * enabled is static, so this re-enables it for every instance of the activity.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			enabled = true;
		}
	};
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only RECEIVE_JSON_ACTION is handled. A null or empty "regid" leaves the views and
			// purchase check untouched.
			if (intent.getAction().equals(EqMainActivity.RECEIVE_JSON_ACTION)) {
				fcmToken = intent.getStringExtra("regid");
				if (fcmToken == null) return;
				if (fcmToken.equals("")) return;
				AppConfig.sortIndex = EqMainActivity.getVersionCode(appContext);
				if (statusText != null) {
					String regText = getString(StringIds.registrationSuccessText);
					statusText.setText(regText);
				}
				if (subtitleText != null) {
					subtitleText.setText(getString(StringIds.registrationSuccessSubtitle));
				}
				checkPurchaseStatus();
			}
		}
	};
	private BackgroundUpdateTask updateTask = null;
	int proximityAlertVisibility = View.GONE;
	int magnitudeAlertVisibility = View.GONE;
	int moonLayoutVisibility = View.VISIBLE;
	int bottomVisibility = View.VISIBLE;
	int filtersStatusVisibility = View.VISIBLE;
	int nearRealTimeVisibility = View.VISIBLE;
	private boolean consentDialogShowing = false;

	private GPSTracker gpsTracker = null;
	private boolean configChanged = false;
	final int permissionRequestCode = 112;

	private boolean isBackPressed = false;

	public static CheckSeismogramStatusTask jsonParseTask = null;

	public static boolean isConsentNotGiven(Context context) {
		// The preference key is matched exactly as spelled. An absent key counts as consent not
		// given.
		SharedPreferences sharedPref = context.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
		return !sharedPref.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN", false);
	}

	public static boolean isConsentStatusGranted(Context context) {
		// An absent key reads as not granted.
		SharedPreferences sharedPref = context.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
		return sharedPref.getBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS", false);
	}

	private boolean isTtsDataAvailable() {
		// Returns false before any lookup when appContext is not set, and true only if some
		// activity handles CHECK_TTS_DATA.
		if (appContext == null) return false;
		Intent intent = new Intent();
		intent.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
		return appContext.getPackageManager().resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	// Builds the spoken description of an event; the short form is returned when AppConfig.isTutorialShown is set
	private String buildEventDescription(EqDataStruct eq) {

		ZoneStructv2 activeZone = EqMessagingService.findActiveZone(appContext, eq);
		String header = "";
		if (EqMessagingService.isWithinRadius(eq)) {
			header = getString(StringIds.withinRadiusLabel);
		} else if (activeZone != null) {
			header = getString(StringIds.zoneLabel) + ", " + activeZone.zoneName + ". ";
		}

		String desc2 = getString(StringIds.eventLabel) + ", ";
		String region = expandCompassDirections(eq.flynn_region);
		// Only the long form carries the radius or zone header; the short form starts from the
		// region alone.
		desc2 += " " + getString(StringIds.fromLabel) + ", " + header + ", " + region;
		String desc = " " + getString(StringIds.fromLabel) + ", " + region;

		desc2 += " , " + DateUtils.getRelativeDateTimeString(appContext, eq.time.getTime(),
				DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + " , ";
		desc2 += " " + getString(StringIds.timeLabel) + ",, ";
		desc += ",, " + getString(StringIds.timeLabel) + ",, ";
		String desc3 = desc;
		double mag2 = eq.mag;

		int iconId = 0;
		// Magnitude bands: up to 3.9 minor, above 3.9 to 4.9 light, above 4.9 to 5.9 moderate,
		// above 5.9 to 6.9 strong, above 6.9 to 7.9 major, above 7.9 great. For example, 5.0 falls
		// in the moderate band with icon level 2. A NaN magnitude matches no band, so no label is
		// added and iconId stays 0.
		if (mag2 <= 3.9) {
			iconId = 1;
			desc2 = desc2 + " " + getString(StringIds.minorMagnitudeLabel) + ",, ";
			desc3 = desc3 + " " + getString(StringIds.minorMagnitudeLabel) + ",, ";

		} else if (mag2 > 3.9 && mag2 <= 4.9) {
			desc2 = desc2 + " " + getString(StringIds.lightMagnitudeLabel) + ",, ";
			desc3 = desc3 + " " + getString(StringIds.lightMagnitudeLabel) + ",, ";
			iconId = 1;
		} else if (mag2 > 4.9 && mag2 <= 5.9) {
			desc2 = desc2 + " " + getString(StringIds.moderateMagnitudeLabel) + ",, ";
			desc3 = desc3 + " " + getString(StringIds.moderateMagnitudeLabel) + ",, ";
			iconId = 2;
		} else if (mag2 > 5.9 && mag2 <= 6.9) {
			desc2 = desc2 + " " + getString(StringIds.strongMagnitudeLabel) + ",, ";
			desc3 = desc3 + " " + getString(StringIds.strongMagnitudeLabel) + ",, ";
			iconId = 2;
		} else if (mag2 > 6.9 && mag2 <= 7.9) {
			desc2 = desc2 + " " + getString(StringIds.majorMagnitudeLabel) + ",, ";
			desc3 = desc3 + " " + getString(StringIds.majorMagnitudeLabel) + ",, ";
			iconId = 3;
		} else if (mag2 > 7.9) {
			// For great events desc2 is rebuilt from scratch with the label first, and desc3 is
			// finished here, which is why the block further down only runs for magnitudes up to
			// 7.9.
			desc2 = getString(StringIds.greatMagnitudeLabel) + ",, ";
			desc2 = desc2 + getString(StringIds.fromLabel) + ", " + header + ", " + region +
									" , " + DateUtils.getRelativeDateTimeString(getApplicationContext(), eq.time.getTime(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + " , ";
			desc3 = getString(StringIds.greatMagnitudeLabel) + ",, " + getString(StringIds.fromLabel) + ", " + header +  ", " + region +
									", " + getString(StringIds.magnitudeLabel) + ", " + eq.mag + " , " +
									DateUtils.getRelativeTimeSpanString(eq.time.getTime()) + ".";
			iconId = 3;
		}

		setSeismicLevelIcon(iconId);

		String text;
		// The metric depth text has no closing period, so one is appended to desc2 here; the
		// imperial text already ends with one.
		if (AppConfig.unitSystem.equals("metric")) {
			text = ", " + getString(StringIds.depthLabel) + ", " + EqUtils.formatValue(eq.depth) + " " + getString(StringIds.kmUnitLabel);
			desc2 = desc2 + ", " + getString(StringIds.magnitudeLabel) + ", " + eq.mag + text + ".";
		} else {
			// Converts km to miles and rounds to one decimal. For example, 10 km gives 6.2 miles,
			// and 1.6 km gives 0.994, which rounds to 1.0 and takes the singular "mile".
			double roundedMiles = EqUtils.roundTo(eq.depth * .62137, 1);
			if (Double.compare(roundedMiles, 1) <= 0) {
				text = ", " + getString(StringIds.depthLabel) + ", " + EqUtils.formatValue(roundedMiles) + " mile.";
			} else {
				text = ", " + getString(StringIds.depthLabel) + ", " + EqUtils.formatValue(roundedMiles) + " miles.";
			}
			desc2 = desc2 + ", " + getString(StringIds.magnitudeLabel) + ", " + eq.mag + text;
		}
		if (eq.mag <= 7.9) {
			// The short form only mentions depth when the magnitude reaches AppConfig.markerScale.
			if (eq.mag >= AppConfig.markerScale) {
				desc3 = desc3 + ", " + getString(StringIds.magnitudeLabel) + ", " + eq.mag + text +
						" , " + DateUtils.getRelativeTimeSpanString(eq.time.getTime()) + ".";
			} else {
				desc3 = desc3 + ", " + getString(StringIds.magnitudeLabel) + ", " + eq.mag +
						" , " + DateUtils.getRelativeTimeSpanString(eq.time.getTime()) + ".";
			}
		}

		if (AppConfig.isTutorialShown) {
			return desc3;
		}

		return desc2;
	}


	/**
	 * 0 opens the entry at firstAlertIndex from earthquakeList and 1 opens the entry at
	 * secondAlertIndex from eqList; any other value does nothing. An out-of-range index ends in
	 * the "Event not found" toast.
	 */
	private void openEventAt(int i) {

		if (i == 0) {


				if (earthquakeList.size() > 0) {
					try {
						firstAlertQuakeId = earthquakeList.get(firstAlertIndex).id;
						firstVisibleIndex = findOverlayIndex(firstAlertQuakeId);
						// A negative overlay index means the event is not on the map, so neither
						// the highlight nor the camera changes.
						if (firstVisibleIndex >= 0) {
							AppConfig.eventCount = firstVisibleIndex;
							// While AppConfig.isRefreshing is set the highlight is skipped, but
							// the camera still moves.
							if (!AppConfig.isRefreshing) {
								highlightOverlay(firstVisibleIndex, EqMessagingService.overlays);
							}
							moveCameraToSelected(true, null);
						}
					} catch (Exception ex) {
						EqUtils.showToast(appContext, "Event not found");
					}
				}

		} else if (i == 1) {


				if (eqList.size() > 0) {
					try {
						magnitudeAlertId = eqList.get(secondAlertIndex).id;
						lastSelectedEventIndex = findOverlayIndex(magnitudeAlertId);
						if (lastSelectedEventIndex >= 0) {
							AppConfig.eventCount = lastSelectedEventIndex;
							if (!AppConfig.isRefreshing) {
								highlightOverlay(lastSelectedEventIndex, EqMessagingService.overlays);
							}
							moveCameraToSelected(true, null);
						}
					} catch (Exception ex) {
						EqUtils.showToast(appContext, "Event not found");
					}
				}

		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void speakLollipop(String text, int queueMode) {
		Bundle params = new Bundle();
		float volume = AlertSoundManager.getVolume();
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
		tts.speak(text, queueMode, params, null);
	}

	private void speakText(String text, int queueMode) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			speakLollipop(text, queueMode);
		} else {
			speakLegacy(text, queueMode);
		}
	}

	private void updateStatusViews(boolean displayCountOnly) {
		if (displayCountOnly) {
			if (com.bravotro.android.earthquakestracker.utils.AppConfig.sourceType == 1) {
				if (com.bravotro.android.earthquakestracker.utils.AppConfig.isMapReady) {
					subtitleText.setText(getString(StringIds.alertsOnSubtitle));
				} else {
					subtitleText.setText(getString(StringIds.alertsOffSubtitle));
				}
				statusIcon.setImageResource(DrawableIds.iconStatusOk);
			} else {
				subtitleText.setText(getString(StringIds.alertsDefaultSubtitle));
				statusIcon.setImageResource(DrawableIds.iconStatusIdle);
			}
			subtitleText.setTextColor(getResources().getColor(ColorIds.colorStatusText));
			statusText.setText(getString(StringIds.notificationsEnabledText));
			// On API 33 and up without notification permission, the enabled text is replaced by
			// the required-permission text.
			if (android.os.Build.VERSION.SDK_INT > 32) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					statusText.setText(getString(StringIds.notificationsRequiredText));
				}
			}

		} else {
			statusText.setText(getString(StringIds.monitoringStoppedText));
			subtitleText.setText(getString(StringIds.monitoringStoppedSubtitle));
			statusIcon.setImageResource(DrawableIds.iconStatusIdle);
		}
	}
	@SuppressWarnings("deprecation")
	private void speakLegacy(String text, int queueMode) {
		HashMap<String, String> params = new HashMap<String, String>();

		float volume = AlertSoundManager.getVolume();
		params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(volume));

		tts.speak(text, queueMode, params);
	}

	private void applyMapSettings() {
		// The flag is one-shot: it is cleared first, then overlays are reloaded from the "eqData"
		// cache. The semaphore is held while the list and adapter are swapped, and it is released
		// before markers are cleared.
		if (AppConfig.isMarkerVisible) {
			AppConfig.isMarkerVisible = false;
			EqMessagingService.acquireSemaphore();
			EqMessagingService.initOverlayList();
			EqMessagingService.overlays = EqUtils.readCache(getApplicationContext(),"eqData");
			if (listFragment != null) {
				RecyclerView.Adapter adapter = listFragment.adapter;
				if (adapter != null) {
					adapter.j();
				}
			}
			EqMessagingService.releaseSemaphore();

			clearMarkers(googleMap, EqMainActivity.appContext);


		}
		// Map type needs a map, while the overlay reload above runs even without one.
		if(googleMap==null) return;

		// Names are compared against localized resources, so AppConfig.mapTypeName must hold the
		// string for the current locale. Anything unmatched falls back to hybrid.
		if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.mapTypeNormal))) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.mapTypeHybrid))) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.mapTypeSatellite))) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.mapTypeTerrain))) {
			googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else {
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}


	}

	private void updateAlertIcon() {
		ImageView alertIcon = (ImageView) findViewById(ViewIds.visibilityCheckId);
		// Returns quietly when the current layout has no such view.
		if (alertIcon==null) return;
		if (AppConfig.isLegendOpen) {
			alertIcon.setImageResource(DrawableIds.iconVisibilityOn);
		} else {
			alertIcon.setImageResource(DrawableIds.iconVisibilityOff);
		}
	}

	/**
	 * Posted through runOnUiThread so callers off the main thread can use it. AppConfig.zoomIndex
	 * therefore changes when the post runs, not at call time. Levels 1, 2 and 3 map to zoomIndex
	 * 0, 1 and 2, and anything else maps to 0.
	 */
	private void setSeismicLevelIcon(final int seismicLevel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (seismicLevel == 1) {
					statusIcon.setImageResource(DrawableIds.iconStatusOk);
					AppConfig.zoomIndex = 0;
				} else if (seismicLevel == 2) {
					statusIcon.setImageResource(DrawableIds.iconStatusWarn);
					AppConfig.zoomIndex = 1;
				} else if (seismicLevel == 3) {
					statusIcon.setImageResource(DrawableIds.iconStatusAlert);
					AppConfig.zoomIndex = 2;
				} else {
					statusIcon.setImageResource(DrawableIds.iconStatusOk);
					AppConfig.zoomIndex = 0;
				}
			}
		});
	}


}
