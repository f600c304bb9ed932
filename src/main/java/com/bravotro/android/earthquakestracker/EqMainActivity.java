package com.bravotro.android.earthquakestracker;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bravotro.android.earthquakestracker.utils.AlertStruct;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.Callback;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.InternetChecker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.ProgressUpdater;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import com.bravotro.android.earthquakestracker.zones.ZoneStructv2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.kml.KmlLayer;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import astronomy.MoonPositionCalculator;
import loaders.DataLoader;
import moon.MoonDetails;
import moon.MoonSample;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.xmlpull.v1.XmlPullParserException;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import support.ActivitySupport;

import static com.bravotro.android.earthquakestracker.EqMessagingService.acquireSemaphore;
import static com.bravotro.android.earthquakestracker.EqMessagingService.overlays;
import static com.bravotro.android.earthquakestracker.EqMessagingService.releaseSemaphore;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.currentPage;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.dateFormatPattern;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.defaultMagnitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.eastLimit;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.isCalibrated;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.isMapReady;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.licenseType;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.magnitudeStep;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.mapMagnitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.mapMaxLongitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.maxLatitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.minLatitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.minLongitude;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.northLimit;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.requestTimeoutMs;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.searchQuery;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.selectedIndex;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.sortOrder;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.southLimit;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.unitIndex;
import static com.bravotro.android.earthquakestracker.utils.AppConfig.westLimit;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getDay;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getMonth;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getMonthAbbrev;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getYear;

/**
 * Abstract base for the main screen. It arranges the quake list, the maps, the chart and the
 * settings fragments in a single-pane or a split layout, and receives their callbacks together
 * with the text-to-speech, location and permission ones. Subclasses supply the layout, the server
 * requests, the zones screen and the data-readiness check, while this class runs the shared
 * background loads, the ticker, the status display and the two alert panels: proximity alerts are
 * walked with proximityAlertIndex over proximityAlerts, and magnitude alerts with
 * magnitudeAlertIndex over magnitudeAlerts.
 *
 * Much of its state is held in static fields, so services, fragments and later instances share one
 * copy that outlives a re-created activity; appContext and instance point at the most recently
 * created activity.
 */
public abstract class EqMainActivity extends AppCompatActivity
        implements EqRecycleListFragment.ItemClickListener,
        TextToSpeech.OnInitListener,
        OnMapReadyCallback,
        EqRecycleListFragment.RefreshListener,
        AlertSoundManager.SettingsChangeListener,
        GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener,
        EasyPermissions.PermissionCallbacks,
        OnMapsSdkInitializedCallback {

//-------------------------------------------------------------------------------------------

	private static String disclaimerStatus = "";
    public static MarkerManager markersManager;

	/**
	 * Cast to OnMapReadyCallback when map fragments are wired up, so it must hold this activity
	 * and not the application context.
	 *
	 * appContext and instance are both overwritten in onCreate, so they always point at the most
	 * recently created activity.
	 */
	protected static Context appContext;
	protected TextToSpeech tts;
	protected static boolean autoPlayEnabled;

	protected static boolean alertsMuted;
	/**
	 * Shared by every instance. Stays null until loadSettings first runs with a non-null context.
	 */
	public static SharedPreferences prefs;
	public static Locale currentLocale;
	/**
	 * This default is replaced from resources in onCreate, before the data receiver is registered
	 * with it.
	 */
	public static String RECEIVE_JSON_ACTION = "com.bravotro.android.earthquakestracker.RECEIVE_JSON";
	protected static boolean isConnected;
	static boolean isCheckingConnection = false;
	public static final okhttp3.MediaType JsonMediaType = okhttp3.MediaType.get("application/json; charset=utf-8");
	public static final okhttp3.MediaType MEDIA_TYPE_TEXT = okhttp3.MediaType
		.get("text/plain; charset=utf-8");
	private static boolean inForeground = false;
	static boolean dataLoaded = false;
	static boolean userIdle = true;
	private static boolean isFirstLaunch = true;
	protected Menu optionsMenu;
	/**
	 * -1 means no list row is selected; onCreate and every change of the boundaries reset it to -1.
	 * Starting at -1, the first applySplitMode call goes ahead for any revision other than -1.
	 */
	public static int lastSelectedPosition = -1;
	/**
	 * Static fields outlive the activity. onDestroy sets this one to true, and the next instance
	 * clears it when it is created.
	 */
	public static boolean mainScreenDestroyed = true;
	private static int instanceCount;
	protected String fcmToken;
	public static boolean isAlertsEnabled;
	public static boolean autoRefreshEnabled2 = true;
	public static int idleDelaySeconds = 5;
	/**
	 * Points at the live activity and is cleared in onDestroy, so readers must expect null between
	 * instances.
	 */
	public static EqMainActivity instance;
	private static TextView statusTextView;
	private int alertCount;
	private int loadingProgress;
    public static boolean eventsLoaded;
	public static String dateRangeText;
	public static Location lastLocation;
    static boolean isLoading;
	static int loadingStep;
	static boolean restartRequested;
	/** Set to keep a data load from writing the eqData file. */
	public static boolean skipSave = false;

	private boolean waveDialogShown;
	private boolean isFirstResume = true;
	private static String cachedTitle = null;
	private PowerManager.WakeLock wakeLock;

	private AlertManager alertManager;

	ActivitySupport activitySupport;
    private boolean isFirstLoad;
    private SettingsFragment settingsFragment;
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
    private LinearLayout headerLayout = null;
	private LinearLayout buttonLayout;
    LinearLayout alertLayout;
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
    @Nullable
    private GoogleMap googleMap;
	private DataLoader dataLoader;
	private DataLoader secondDataLoader;
    @Nullable
    public EqRecycleListFragment listFragment;
	public EqMapsActivity mapsActivity;

	Animation inAnimation;
	Animation outAnimation;
	private ArrayList<EqDataStruct> proximityAlerts;
	private ArrayList<EqDataStruct> magnitudeAlerts;
	ProgressDialog loadingDialog = null;

	ImageView logoImage = null;
	MenuItem filterMenuItem;

	public MenuItem freeSubMenuItem;

	private FrameLayout chartContainer;
	private LinearLayout listContainer;
	private FrameLayout mapContainer;
	// the class for speech, using android api
	protected AlertSoundManager speechHelper;
	private final int layoutId = 0;
    private ArrayList<String> pendingIds;

	private String searchQuery = "";

	private TextView statusText;
	private ImageView statusIcon;

	private boolean isSpeaking = false;

    private boolean dialogShown;
    private boolean handlingMessage;
	private String pendingSpeech = "";

	/**
	 * With AppConfig.isTtsEnabled off, any pending message goes to speakWhenReady before the
	 * engine is stopped and released. The pending state is then cleared so it is not spoken a
	 * second time.
	 */
	private void refreshTtsState() {
		if (!AppConfig.isTtsEnabled) {
			dialogShown = true;
			if (handlingMessage) {
				processEventUpdate(pendingSpeech, true, true);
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
						processEventUpdate(pendingSpeech, true, true);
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


	private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getExtras().getString("message");
			String url = intent.getExtras().getString("webViewSeismograph.URL");
			// A non-empty URL extra is passed to handleSearch regardless of the pro flag.
			if (url != null && !url.equals("")) {
				showSeismogram(url);
			}
			if (!AppConfig.isPro && msg != null) {


				// The wake lock is held while the message is handed to the speech path. The
				// "message" extra is removed once it has been handed over.
				acquireWakeLock(getApplicationContext());
				try {
					processEventUpdate(msg, true, true);
					intent.removeExtra("message");
				} catch (Exception ex) {
					releaseWakeLock();
				}
				releaseWakeLock();
			}
		}
	};
    private EqDataLoadTask alertTask;
    boolean isLoadingEvents;

    private InternetChecker dataUpdater;
    private MenuItem refreshMenuItem;
    private MenuItem mapMenuItem;
	private MenuItem mapToggleMenuItem = null;
    private boolean boundsVisible;
	private InternetChecker networkMonitor = null;
    private boolean boundsPending;
	private boolean noEventsMsgVisible = false;
	private double boundsNorthLat = AppConfig.northLimit;
	private double boundsNorthLng = AppConfig.maxLongitude;
	private double boundsSouthLng = AppConfig.westLimit;
	private boolean isDialogShowing = false;
	private double boundsSouthLat = AppConfig.southLimit;
	private int firstVisibleIndex = -1;
	private int proximityAlertIndex = -1;
	private int lastSelectedEventIndex = -1;
	private int magnitudeAlertIndex = -1;
	private long magnitudeAlertId;
	private long proximityAlertId;
	private boolean pendingMapUpdate = false;
	private boolean pendingListUpdate = false;
	private boolean pendingZoneUpdate = false;
	private boolean clearAllBusy = false;
	private boolean pendingRefresh = false;
    private MapEarthquakeLoadTask geoTask;

	private volatile boolean cancelRequested = false;
	/**
	 * Reschedules itself in finally, so the 7 second ticker loop keeps going even when
	 * updateTicker throws. tickerHandler is declared below, but it is only read when run executes,
	 * after the activity is constructed.
	 */
	final Runnable tickerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				updateTicker("");
			} finally {
				tickerHandler.postDelayed(this, 7000);
			}
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, which is
	 * the main thread.
	 */
	private final Handler tickerHandler = new Handler();
	private final Handler moonInfoHandler = new Handler();
	private final Handler waveInfoHandler = new Handler();
    private LoadDataTask dataTask;



	int activeTab = -1;
    private EarthquakeListLoadTask loadTask;
	Handler idleHandler = new Handler();
	/**
	 * userIdle is static, so this sets it for every instance of the activity.
	 */
	Runnable idleRunnable = new Runnable() {
		@Override
		public void run() {
			userIdle = true;
		}
	};
	private BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only RECEIVE_JSON_ACTION is handled. A null or empty "regid" leaves the views and
			// purchase check untouched.
			if (intent.getAction().equals(EqMainActivity.RECEIVE_JSON_ACTION)) {
				fcmToken = intent.getStringExtra("regid");
				if (fcmToken == null) return;
				if (fcmToken.equals("")) return;
				AppConfig.registeredVersionCode = EqMainActivity.getVersionCode(appContext);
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
		/**
		 * Static so that only one consent dialog can be open across all instances. openSettings
		 * sets it, and the dialog's cancel and dismiss listeners clear it.
		 */
		static boolean consentDialogShowing = false;
    private GPSTracker gpsTracker;
    private boolean configChanged;
	final int permissionRequestCode = 112;
    private boolean isBackPressed;

	/**
	 * At most one seismogram status task is referenced at a time; setupMapPanels cancels it before
	 * starting another.
	 */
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

	// Builds the spoken description of an event; the short form is returned when AppConfig.useShortSpeech is set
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
			text = ", " + getString(StringIds.depthLabel) + ", " + EqUtils.formatNumber(eq.depth) + " " + getString(StringIds.kmUnitLabel);
			desc2 = desc2 + ", " + getString(StringIds.magnitudeLabel) + ", " + eq.mag + text + ".";
		} else {
			// Converts km to miles and rounds to one decimal. For example, 10 km gives 6.2 miles,
			// and 1.6 km gives 0.994, which rounds to 1.0 and takes the singular "mile".
			double roundedMiles = EqUtils.round(eq.depth * .62137, 1);
			if (Double.compare(roundedMiles, 1) <= 0) {
				text = ", " + getString(StringIds.depthLabel) + ", " + EqUtils.formatNumber(roundedMiles) + " mile.";
			} else {
				text = ", " + getString(StringIds.depthLabel) + ", " + EqUtils.formatNumber(roundedMiles) + " miles.";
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

		if (AppConfig.useShortSpeech) {
			return desc3;
		}

		return desc2;
	}


	/**
	 * 0 opens the entry at proximityAlertIndex from proximityAlerts and 1 opens the entry at
	 * magnitudeAlertIndex from magnitudeAlerts; any other value does nothing. An out-of-range index ends in
	 * the "Event not found" toast.
	 */
	private void openEventAt(int alertType) {

		if (alertType == ALERT_TYPE_PROXIMITY) {


				if (proximityAlerts.size() > 0) {
					try {
						proximityAlertId = proximityAlerts.get(proximityAlertIndex).id;
						firstVisibleIndex = findOverlayIndex(proximityAlertId);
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
						EqUtils.showMessage(appContext, "Event not found");
					}
				}

		} else if (alertType == ALERT_TYPE_MAGNITUDE) {


				if (magnitudeAlerts.size() > 0) {
					try {
						magnitudeAlertId = magnitudeAlerts.get(magnitudeAlertIndex).id;
						lastSelectedEventIndex = findOverlayIndex(magnitudeAlertId);
						if (lastSelectedEventIndex >= 0) {
							AppConfig.eventCount = lastSelectedEventIndex;
							if (!AppConfig.isRefreshing) {
								highlightOverlay(lastSelectedEventIndex, EqMessagingService.overlays);
							}
							moveCameraToSelected(true, null);
						}
					} catch (Exception ex) {
						EqUtils.showMessage(appContext, "Event not found");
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
			EqMessagingService.overlays = EqUtils.loadOverlays(getApplicationContext(),"eqData");
			if (listFragment != null) {
				RecyclerView.Adapter adapter = listFragment.adapter;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
		if (AppConfig.isVoiceMuted) {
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
	private static String cachedText = "";
	private ConstraintLayout listLayout;

	private EarthquakeChartFragment dataHelper;

	/**
	 * Shows or hides the zone and magnitude alert bars and their buttons
	 * according to the alerts that are not dismissed.
	 */
	private void refreshAlertViews() {

		// The indices are reset before the layout checks, so they read -1 even when the method
		// returns early because a layout is missing.
		firstVisibleIndex = -1;
		proximityAlertIndex = -1;
		lastSelectedEventIndex = -1;
		magnitudeAlertIndex = -1;

		if (topLayout == null) {
			return;
		}

		if (listLayout == null) {
			return;
		}

		boolean isZoneEnabled;
		boolean[] zoneResults = ListZoneActivity.checkIfAlertsEnabled();
		isZoneEnabled = zoneResults[0];


		// If the third flag is false, both bars are hidden and both timers stopped, whatever the
		// per-type counts say.
		boolean[] results = this.alertManager.checkNewAlerts(isZoneEnabled, EqMessagingService.overlays);

		if (!results[2]) {
			topLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.GONE);
			stopFirstTimer();
			stopSecondTimer();
			return;
		}

		Button btn, btn1, btn2, btn3;
		TextView textView;
		Button magBtn, magBtn1, magBtn2, magBtn3;
		TextView magTextView;
		boolean isZeroValid = false, isOneValid = false;

		// Get resources
		btn = findViewById(ResourceIds.zoneCloseButton);
		btn.setVisibility(View.GONE);

		btn2 = findViewById(ResourceIds.zoneNextButton);
		btn2.setVisibility(View.GONE);

		btn3 = findViewById(ResourceIds.zonePrevButton);
		btn3.setVisibility(View.GONE);

		btn1 = findViewById(ResourceIds.zoneShowAllButton);
		btn1.setVisibility(View.GONE);

		textView = findViewById(ResourceIds.zoneAlertText);

		magBtn = findViewById(ResourceIds.magCloseButton);
		magBtn.setVisibility(View.GONE);

		magBtn2 = findViewById(ResourceIds.magNextButton);
		magBtn2.setVisibility(View.GONE);

		magBtn3 = findViewById(ResourceIds.magPrevButton);
		magBtn3.setVisibility(View.GONE);

		magBtn1 = findViewById(ResourceIds.magShowAllButton);
		magBtn1.setVisibility(View.GONE);

		magTextView = findViewById(ResourceIds.magAlertText);

		if (this.alertManager.typeZeroCount > 0) {

			this.proximityAlerts = new ArrayList<>();
			// Build proximityAlerts
			for (AlertStruct alert : AlertManager.alerts) {
				if (alert.isDismissed || alert.alertType != 0) continue;
				this.proximityAlerts.add(alert.eqDataStruct);
			}

			if (proximityAlerts.size() > 0) {
				// The bar is shown when alerts are enabled, or otherwise only when split mode is
				// not active.
				if (isAlertsEnabled) {
					topLayout.setVisibility(View.VISIBLE);
				} else if (!isSplitActive()) {
					topLayout.setVisibility(View.VISIBLE);
				}

				isZeroValid = true;

				// Ensure proximityAlertId is initialized
				if (proximityAlertId > -1) {
					// The zone alert is found again by quake id rather than by position, so the
					// same quake stays shown after the list is rebuilt. For example, id 42 at
					// position 3 moves to position 2 after an earlier alert is dismissed. If the
					// id is gone, the first alert is used.
					proximityAlertIndex = indexOfEarthquake(proximityAlertId, proximityAlerts);
					if (proximityAlertIndex < 0) {
						proximityAlertIndex = 0;
						proximityAlertId = proximityAlerts.get(proximityAlertIndex).id;
					}
				} else {
					proximityAlertIndex = 0;
					proximityAlertId = proximityAlerts.get(proximityAlertIndex).id;
				}

				// This runs while the zone next button is still hidden from above, so detail text
				// is written here only when typeZeroCount is 1.
				updateAlertDetail(ALERT_TYPE_PROXIMITY);

				if (this.alertManager.typeZeroCount > 1) {
					// Buttons setup
					if (proximityAlertIndex == 0) {
						btn1.setVisibility(View.VISIBLE);
						btn2.setVisibility(View.GONE);
						btn3.setVisibility(View.GONE);
						btn.setVisibility(View.GONE);
						textView.setText(proximityAlerts.size() + " " + getString(StringIds.alertsLabel));
					} else {
						btn1.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						updateNavButtons(ALERT_TYPE_PROXIMITY);

					}
				} else {
					btn1.setVisibility(View.VISIBLE);
					btn.setVisibility(View.VISIBLE);
				}


			} else {
				isZeroValid = false;
			}
		} else {
			isZeroValid = false;
			topLayout.setVisibility(View.GONE);

			this.proximityAlertId = -1;
			stopSecondTimer();
		}

		if (this.alertManager.typeOneCount > 0) {
			this.magnitudeAlerts = new ArrayList<>();
			// Build magnitudeAlerts
			for (AlertStruct alert : AlertManager.alerts) {
				if (alert.isDismissed || alert.alertType != 1)
					continue;
				magnitudeAlerts.add(alert.eqDataStruct);
			}

			if (magnitudeAlerts.size() > 0) {
				if (isAlertsEnabled) {
					listLayout.setVisibility(View.VISIBLE);
				} else if (!isSplitActive()) {
					listLayout.setVisibility(View.VISIBLE);
				}
				isOneValid = true;

				if (this.magnitudeAlertId > -1) {
					// This is the same id-based lookup as for zone alerts, falling back to the
					// first magnitude alert when the id is no longer listed.
					magnitudeAlertIndex = indexOfEarthquake(magnitudeAlertId, magnitudeAlerts);
					if (magnitudeAlertIndex < 0) {
						magnitudeAlertIndex = 0;
						magnitudeAlertId = magnitudeAlerts.get(magnitudeAlertIndex).id;
					}
				} else {
					magnitudeAlertIndex = 0;
					magnitudeAlertId = magnitudeAlerts.get(magnitudeAlertIndex).id;
				}

				updateAlertDetail(ALERT_TYPE_MAGNITUDE);

				if (this.alertManager.typeOneCount > 1) {
					if (magnitudeAlertIndex == 0) {
						magBtn1.setVisibility(View.VISIBLE);
						magBtn2.setVisibility(View.GONE);
						magBtn3.setVisibility(View.GONE);
						magBtn.setVisibility(View.GONE);
						magTextView.setText(magnitudeAlerts.size() + " " + getString(StringIds.alertsLabel));
					} else {
						magBtn1.setVisibility(View.GONE);
						magBtn.setVisibility(View.VISIBLE);
						updateNavButtons(ALERT_TYPE_MAGNITUDE);
					}
				} else {
					magBtn1.setVisibility(View.VISIBLE);
					magBtn.setVisibility(View.VISIBLE);
				}
			} else {
				isOneValid = false;
			}
		} else {
			isOneValid = false;
			stopFirstTimer();
			listLayout.setVisibility(View.GONE);
			this.magnitudeAlertId = -1;

		}


		// Final logic for timers
		if (isZeroValid && isOneValid) {
			resumeRefreshTimer();
			pauseRefreshTimer();
		} else if (isZeroValid) {
			resumeRefreshTimer();
		} else if (isOneValid) {
			pauseRefreshTimer();
		} else {
			stopFirstTimer();
			stopSecondTimer();
		}

	}

	private static void clearDetailFlag(Feature activity) {
		AppConfig.detailFlag = false;
	}


	/**
	 * (0, 0) gives the distance label with 0, and (0, 5000) gives the all-distances label. (0,
	 * 300) gives "Up to: 300 Km", and (200, 5000) gives the over label with "200 km". Any pair not
	 * matched here leaves the text unchanged.
	 */
	private void setRangeLabel(int minKm, int maxKm, TextView textView) {
		if (minKm == 0) {

			if (minKm == maxKm) {
				textView.setText(getString(StringIds.distanceLabel) + ": " + minKm);
			} else {

				if (maxKm == 5000) {
					textView.setText(getString(StringIds.allDistances));

				} else if (maxKm <= 700) {
					textView.setText(getString(StringIds.upToLabel) + ": " + maxKm + " Km");

				}

			}

		} else if (minKm > 0) {
			if (maxKm == 5000) {

				// A minimum of 700 km or more adds the far label after the distance.
				if (minKm >= 700) {
					textView.setText(getString(StringIds.overLabel) + " " + minKm + " km( " + getString(StringIds.farLabel));

				} else {
					textView.setText(getString(StringIds.overLabel) + " " + minKm + " km");

				}
			} else if (maxKm <= 700) {
				textView.setText(getString(StringIds.rangeLabel) + ": " + minKm + " - " + maxKm + " Km");
			}

		}

	}

	/**
	 * Returns true only on SUCCESS. A resolvable error shows the Play services dialog with request
	 * code 9000. Any other error finishes the activity. appContext must be an Activity for the
	 * dialog cast to succeed.
	 */
	private boolean checkPlayServices() {
		EqUtils.logEvent(appContext, "checkPlayServices");

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(appContext);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog((Activity) appContext, result,
						9000).show();
			} else {
				Log.i("EqMain", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * An index past the end of the list shows the no-alert label. Otherwise the text is written
	 * only when there is one alert of that type or its next button is visible.
	 */
	private void updateAlertDetail(int alertType) {
		// 0 is zone alert; 1 is magnitude alert.
		if (alertType == ALERT_TYPE_PROXIMITY) {
			TextView textView = (TextView) findViewById(ResourceIds.zoneAlertText);
			if (proximityAlertIndex > proximityAlerts.size() - 1) {
				textView.setText(getString(StringIds.noAlertLabel));
			} else {
				boolean canShow = false;
				if (this.alertManager.typeZeroCount == 1
						|| this.findViewById(ResourceIds.zoneNextButton).getVisibility() == View.VISIBLE) {
					canShow = true;
				}

				if (canShow) {
					EqDataStruct earthquake = proximityAlerts.get(proximityAlertIndex);
					// The time shows at minute resolution as relative text for up to a week, after
					// which an absolute date is shown.
					CharSequence dateString = DateUtils.getRelativeDateTimeString(appContext,
							earthquake.time.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);

					textView.setText(
							earthquake.mag + " " + earthquake.magtype + "-" + earthquake.flynn_region + "-" + dateString);
				}
			}
		} else if (alertType == ALERT_TYPE_MAGNITUDE) {
			TextView textView = (TextView) findViewById(ResourceIds.magAlertText);
			if (magnitudeAlertIndex > magnitudeAlerts.size() - 1) {
				textView.setText(getString(StringIds.noAlertLabel));
			} else {

				boolean canShow = false;
				if (this.alertManager.typeOneCount == 1
						|| this.findViewById(ResourceIds.magNextButton).getVisibility() == View.VISIBLE) {
					canShow = true;
				}

				if (canShow) {
					EqDataStruct earthquake = magnitudeAlerts.get(magnitudeAlertIndex);
					CharSequence dateString = DateUtils.getRelativeDateTimeString(appContext,
							earthquake.time.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);

					textView.setText(
							earthquake.mag + " " + earthquake.magtype + "-" + earthquake.flynn_region + "-" + dateString);

				}
			}
		}
	}

	/**
	 * The quake reaches the chart only when alerts are enabled, the app is neither pro nor rated,
	 * and the map is not ready.
	 */
	private void notifyEarthquake(EqDataStruct earthquake) {
		if (!AppConfig.isAlertEnabled)
			return;

		if (AppConfig.isPro ||
				AppConfig.isRated
		) {
			return;
		}
		if (!AppConfig.isMapReady) {

			if (dataHelper != null) {
				dataHelper.addEarthquake(earthquake);
			}
		}

	}

	/**
	 * Both nav buttons are hidden first and shown only when there is more than one alert. Prev is
	 * disabled at index 0 and next is disabled at the last index. For example, with 3 alerts at
	 * index 2, prev is enabled and next is disabled.
	 */
	private void updateNavButtons(int alertType) {
		if (alertType == ALERT_TYPE_PROXIMITY) {
			Button btn = (Button) findViewById(ResourceIds.zoneNextButton);
			btn.setVisibility(View.GONE);
			btn = (Button) findViewById(ResourceIds.zonePrevButton);
			btn.setVisibility(View.GONE);
			if (alertManager.typeZeroCount > 1) {
				btn = (Button) findViewById(ResourceIds.zoneNextButton);
				btn.setVisibility(View.VISIBLE);
				btn = (Button) findViewById(ResourceIds.zonePrevButton);
				btn.setVisibility(View.VISIBLE);

				if (proximityAlertIndex == 0) {
					btn = (Button) findViewById(ResourceIds.zonePrevButton);
					btn.setEnabled(false);
					btn = (Button) findViewById(ResourceIds.zoneNextButton);
					btn.setEnabled(true);
				} else {
					if (proximityAlertIndex >= proximityAlerts.size() - 1) {
						btn = (Button) findViewById(ResourceIds.zonePrevButton);
						btn.setEnabled(true);
						btn = (Button) findViewById(ResourceIds.zoneNextButton);
						btn.setEnabled(false);
					} else {
						btn = (Button) findViewById(ResourceIds.zonePrevButton);
						btn.setEnabled(true);
						btn = (Button) findViewById(ResourceIds.zoneNextButton);
						btn.setEnabled(true);
					}
				}

			}


		} else if (alertType == ALERT_TYPE_MAGNITUDE) {
			Button btn = (Button) findViewById(ResourceIds.magNextButton);
			btn.setVisibility(View.GONE);
			btn = (Button) findViewById(ResourceIds.magPrevButton);
			btn.setVisibility(View.GONE);
			if (alertManager.typeOneCount > 1) {
				btn = (Button) findViewById(ResourceIds.magNextButton);
				btn.setVisibility(View.VISIBLE);
				btn = (Button) findViewById(ResourceIds.magPrevButton);
				btn.setVisibility(View.VISIBLE);
				if (magnitudeAlertIndex == 0) {
					btn = (Button) findViewById(ResourceIds.magPrevButton);
					btn.setEnabled(false);
					btn = (Button) findViewById(ResourceIds.magNextButton);
					btn.setEnabled(true);
				} else {
					if (magnitudeAlertIndex >= magnitudeAlerts.size() - 1) {
						btn = (Button) findViewById(ResourceIds.magPrevButton);
						btn.setEnabled(true);
						btn = (Button) findViewById(ResourceIds.magNextButton);
						btn.setEnabled(false);
					} else {
						btn = (Button) findViewById(ResourceIds.magPrevButton);
						btn.setEnabled(true);
						btn = (Button) findViewById(ResourceIds.magNextButton);
						btn.setEnabled(true);
					}
				}

			}

		}
	}

	/**
	 * Returns without change when rated, when the index is outside the list, or when the fragment
	 * or its adapter is missing. The selection flag is set only when the legend is hidden.
	 */
	private void highlightOverlay(int index, List<MyOverlay> overlaysList) {

		if (AppConfig.isRated)
			return;

		if (index < 0)
			return;
		if (index >= overlaysList.size())
			return;

		if (overlaysList.size() == 0)
			return;

		if (listFragment == null || listFragment.adapter == null)
			return;
		if (overlaysList.size() <= 0)
			return;


		if (listFragment.isFragmentAlive()) {
			if (!AppConfig.isShowLegend) {
				listFragment.adapter.notifyDataSetChanged();
				// The list's layout manager must be a LinearLayoutManager for this cast. The
				// selected row is scrolled to the top with no offset.
				RecyclerView.LayoutManager layoutManager = listFragment.recyclerView.getLayoutManager();
				((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(index, 0);
				overlaysList.get(index).isSelected = true;
			}

		} else {
			if (!AppConfig.isShowLegend) {
				overlaysList.get(index).isSelected = true;

			}
		}


	}
    private boolean stateFlag;

    /**
     * Loads the saved settings from shared preferences into AppConfig.
     */
    public static void loadSettings(Context ctx) {
        // A null context returns at once and leaves every AppConfig field unchanged.
        if (ctx == null) return;
        // The preferences handle is cached in the static field on first use and reused by every
        // later call.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Only Resources.NotFoundException is caught here. A NumberFormatException from the
        // Double.parseDouble calls below reaches the caller.
        try {
            AppConfig.skipMoonEventTimeDialog = prefs.getBoolean("SKIP_DIALOG_ENABLE_MOON_EVENT_TIME", false);
            AppConfig.isNightMode = prefs.getBoolean(ctx.getResources().getString(StringIds.keyNightMode), true);
            AppConfig.isMoonEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyVibrate), true);
            AppConfig.isCalibrated = prefs.getBoolean(ctx.getResources().getString(StringIds.keyCalibrated), false);
            AppConfig.liveMode = prefs.getInt("isLive", 1);
            AppConfig.northLimit = getDoublePref(prefs, "maxLat", 89.9);
            AppConfig.southLimit = getDoublePref(prefs, "minLat", -89.9);
            AppConfig.maxLongitude = getDoublePref(prefs, "maxLon", 179.9);
            AppConfig.westLimit = getDoublePref(prefs, "minLon", -179.9);
            AppConfig.magnitudeStep = getDoublePref(prefs, "minMag", 2.0);
            // With the list filter off, the list threshold follows the general minimum magnitude.
            if (AppConfig.isCalibrated)
                AppConfig.defaultMagnitude = getDoublePref(prefs, "minMagFilterList", 2.0);
            else
                AppConfig.defaultMagnitude = AppConfig.magnitudeStep;
            AppConfig.selectedIndex = prefs.getInt("minDepth", 0);
            AppConfig.requestTimeoutMs = prefs.getInt("maxDepth", 5000);
            AppConfig.userLatitude = prefs.getFloat("myLat", 0.0f);
            AppConfig.userLongitude = prefs.getFloat("myLon", 0.0f);
            AppConfig.isGpsEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyGps), true);
            AppConfig.isNotificationEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyNotification), true);
            AppConfig.isDarkTheme = prefs.getBoolean(ctx.getResources().getString(StringIds.keyDarkTheme), true);
            AppConfig.alertRadiusKm = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyAlertRadius), "3.0"));
            AppConfig.nearbyRadiusKm = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyNearbyRadius), "5.5"));
            try {
                // The stored value counts thousands of metres, so "350" becomes 350000.
                AppConfig.maxCacheBytes = Long.parseLong(prefs.getString(ctx.getResources().getString(StringIds.keyCacheBytes), "350")) * 1000;
            } catch (NumberFormatException | ClassCastException e) {
                AppConfig.maxCacheBytes = 350000L;
            }
            // Stored in miles when imperial units are used
            if (AppConfig.unitSystem.equals("imperial"))
                AppConfig.maxCacheBytes = (long) EqUtils.round(AppConfig.maxCacheBytes / 0.62137, 0);
            // One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
            AppConfig.refreshIntervalMillis = 24 * 60 * 60 * 1000L;
            AppConfig.oneDayMillis = 24 * 60 * 60 * 1000L;
            AppConfig.unitSystem = prefs.getString(ctx.getResources().getString(StringIds.keyUnitSystem), "metric");
            AppConfig.dateFormatPattern = prefs.getString(ctx.getResources().getString(StringIds.keyDateFormat), "dd-MM-yyyy");
            AppConfig.timeFormatPattern = prefs.getString(ctx.getResources().getString(StringIds.keyTimeFormat), "HH:mm:ss");
            AppConfig.isFirstLaunch = prefs.getBoolean(ctx.getResources().getString(StringIds.keyFirstLaunch), true);
            AppConfig.isSoundEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keySound), true);
            AppConfig.isOffline = prefs.getBoolean(ctx.getResources().getString(StringIds.keyOffline), false);
            AppConfig.isTtsEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAutoScroll), true);
            AppConfig.isLocationAllowed = prefs.getBoolean(ctx.getResources().getString(StringIds.keyLocationAllowed), false);
            AppConfig.isTiltEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyTilt), false);
            AppConfig.isVoiceEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keySplash), true);
            AppConfig.isUpdateAvailable = prefs.getBoolean(ctx.getResources().getString(StringIds.keyUpdateAvailable), false);
            AppConfig.isPaused = prefs.getBoolean(ctx.getResources().getString(StringIds.keyPaused), false);
            AppConfig.isMapReady = prefs.getBoolean(ctx.getResources().getString(StringIds.keyMapReady), false);
            if (android.os.Build.VERSION.SDK_INT <= 20)
                AppConfig.unitIndex = prefs.getInt(ctx.getResources().getString(StringIds.keyUnitIndex), 1);
            else
                AppConfig.unitIndex = prefs.getInt(ctx.getResources().getString(StringIds.keyUnitIndex), 1);
            AppConfig.isRefreshing = prefs.getBoolean(ctx.getResources().getString(StringIds.keyRefreshing), false);
            // The stored flag is inverted. A missing key reads as true, so locationPending starts
            // false.
            AppConfig.isLocationReady = !prefs.getBoolean(ctx.getResources().getString(StringIds.keyLocationReady), true);
            AppConfig.maxLatitude = getDoublePref(prefs, "maxLatHist", 89.9);
            AppConfig.minLatitude = getDoublePref(prefs, "minLatHist", -89.9);
            AppConfig.mapMaxLongitude = getDoublePref(prefs, "maxLonHist", 179.9);
            AppConfig.minLongitude = getDoublePref(prefs, "minLonHist", -179.9);
            AppConfig.mapMagnitude = getDoublePref(prefs, "minMagHist", 4.0);
            AppConfig.currentPage = prefs.getInt("minDepthHist", 0);
            AppConfig.listLimit = prefs.getInt("maxDepthHist", 5000);
            String now = DateFormatter.format(new Date(), "yyyy-MM-dd");
            AppConfig.searchQuery = prefs.getString(ctx.getResources().getString(StringIds.keySearchQuery), now + "T00:00:01Z");
            AppConfig.sortOrder = prefs.getString(ctx.getResources().getString(StringIds.keySortOrder), now + "T23:59:59Z");
            // An empty stored string counts as unset and gets the same default as a missing key.
            if (AppConfig.searchQuery.equals("")) AppConfig.searchQuery = now + "T00:00:01Z";
            if (AppConfig.sortOrder.equals("")) AppConfig.sortOrder = now + "T23:59:59Z";
            AppConfig.isAlertEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAlertEnabled), false);
            AppConfig.isNotified = prefs.getBoolean(ctx.getResources().getString(StringIds.keyNotified), true);
            AppConfig.isAutoRefresh = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAutoRefresh), false);
            AppConfig.isSyncing = prefs.getBoolean(ctx.getResources().getString(StringIds.keySyncing), true);
            AppConfig.lastSyncTime = prefs.getLong(ctx.getResources().getString(StringIds.keyLastSyncTime), 0);
            AppConfig.lastFetchTime = prefs.getLong(ctx.getResources().getString(StringIds.keyLastFetchTime), 0);
            // Nothing stored yet: default to 23:00 - 08:00 and save it
            if (AppConfig.lastSyncTime == 0 && AppConfig.lastFetchTime == 0) {
                // Only hour and minute are set, so both values keep today's date and the current
                // seconds and milliseconds. The end, 08:00, therefore lies 15 hours before the
                // start, 23:00.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 0);
                AppConfig.lastSyncTime = calendar.getTimeInMillis();
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                AppConfig.lastFetchTime = calendar.getTimeInMillis();
                // The defaults are written back so the next load finds non-zero values and skips
                // this block.
                prefs.edit().putLong(ctx.getResources().getString(StringIds.keyLastSyncTime), AppConfig.lastSyncTime).apply();
                prefs.edit().putLong(ctx.getResources().getString(StringIds.keyLastFetchTime), AppConfig.lastFetchTime).apply();
            }
            AppConfig.isFirstRun = prefs.getBoolean(ctx.getResources().getString(StringIds.keyFirstRun), false);
            AppConfig.markerUriOne = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriOne), "");
            // An empty URI falls back to the drawable bundled in this package. The same applies to
            // the next four markers.
            if (AppConfig.markerUriOne.equals("")) AppConfig.markerUriOne = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerOne;
            AppConfig.markerUriTwo = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriTwo), "");
            if (AppConfig.markerUriTwo.equals("")) AppConfig.markerUriTwo = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerTwo;
            AppConfig.markerUriThree = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriThree), "");
            if (AppConfig.markerUriThree.equals(""))
                AppConfig.markerUriThree = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerThree;
            AppConfig.markerUriFour = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriFour), "");
            if (AppConfig.markerUriFour.equals("")) AppConfig.markerUriFour = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerFour;
            AppConfig.markerUriFive = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerUriFive), "");
            if (AppConfig.markerUriFive.equals("")) AppConfig.markerUriFive = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerFive;
            AppConfig.isManualLocation = prefs.getBoolean(ctx.getResources().getString(StringIds.keyHeatmap), false);
            AppConfig.mapTypeName = prefs.getString(ctx.getResources().getString(StringIds.keyMapType), ctx.getResources().getString(StringIds.defaultMapType));
            // The active style and the chosen style start out equal.
            AppConfig.markerIconName = AppConfig.markerStyleName = prefs.getString(ctx.getResources().getString(StringIds.keyMarkerStyle), ctx.getResources().getString(StringIds.defaultMarkerStyle));
            try {
                // A missing key gives 4 columns, while an unparseable stored string gives 3.
                AppConfig.circleMinMagnitude = Integer.parseInt(prefs.getString(ctx.getResources().getString(StringIds.keyGridColumns), "4"));
            } catch (NumberFormatException e) {
                AppConfig.circleMinMagnitude = 3;
            }
            try {
                AppConfig.moonIconSize = prefs.getString(ctx.getResources().getString(StringIds.keyResultLimit), "48");
            } catch (NumberFormatException e) {
                AppConfig.moonIconSize = "48";
            }
            AppConfig.isTrafficShown = prefs.getBoolean(ctx.getResources().getString(StringIds.keyTraffic), true);
            AppConfig.isCompassShown = prefs.getBoolean(ctx.getResources().getString(StringIds.keyCompass), true);
            AppConfig.useShortSpeech = prefs.getBoolean(ctx.getResources().getString(StringIds.keyTutorialShown), false);
            AppConfig.isAdsEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyAds), true);
            AppConfig.isShareEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyShare), true);
            // Turning sharing off also clears an active share. Turning it on never sets
            // shareActive.
            if (!AppConfig.isShareEnabled) if (AppConfig.shareActive) AppConfig.shareActive = false;
            AppConfig.isRotateEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyRotate), true);
            AppConfig.isConnected = prefs.getBoolean(ctx.getResources().getString(StringIds.keyConnected), true);
            AppConfig.isHapticEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyHaptic), true);
            AppConfig.isListView = prefs.getBoolean(ctx.getResources().getString(StringIds.keyListView), false);
            AppConfig.isSnapToGrid = prefs.getBoolean(ctx.getResources().getString(StringIds.keySnapToGrid), true);
            AppConfig.zoomFactor = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyZoomFactor), "4.0"));
            AppConfig.minRadius = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyMinRadius), "2.0"));
            AppConfig.maxRadius = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyMaxRadius), "3.0"));
            AppConfig.boundsPadding = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyBoundsPadding), "2.0"));
            AppConfig.alertThreshold = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyAlertThreshold), "3.0"));
            AppConfig.scaleFactor = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyScaleFactor), "2.0"));
            AppConfig.maxMagnitude = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keyMaxMagnitude), "4.0"));
            AppConfig.isCacheEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyCacheEnabled), true);
            AppConfig.isVoiceMuted = prefs.getBoolean(ctx.getResources().getString(StringIds.keyLegendOpen), false);
            // Markers six to eight always use the bundled drawables and are never read from
            // preferences.
            AppConfig.markerUriSix = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerSix;
            AppConfig.markerUriSeven = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerSeven;
            AppConfig.markerUriEight = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerEight;
            AppConfig.isSmoothScroll = prefs.getBoolean("IS_SETUP_WIZARD_SHOW_FIRST_TIME", true);
            AppConfig.isAnimated = prefs.getBoolean("IS_SETUP_WIZARD_SHOW", true);
            AppConfig.smoothingFactor = Double.parseDouble(prefs.getString(ctx.getResources().getString(StringIds.keySmoothing), "0.2"));
            AppConfig.isZoomEnabled = prefs.getBoolean(ctx.getResources().getString(StringIds.keyZoomEnabled), true);
            AppConfig.isDrawerOpen = prefs.getBoolean(ctx.getResources().getString(StringIds.keyDrawerOpen), true);
            // -1 marks a status that has never been stored.
            AppConfig.moonPhaseMapStatus = prefs.getInt("SHOW_MOON_PHASE_ON_MAP_STATUS", -1);
            AppConfig.isFocusable = prefs.getBoolean(ctx.getResources().getString(StringIds.keyFocusable), false);
            AppConfig.soundVolume = prefs.getInt(ctx.getString(StringIds.keyAngleLimit), 90);
            AppConfig.voiceVolume = prefs.getInt(ctx.getString(StringIds.keyAngleMax), 90);
            AppConfig.revision = prefs.getInt("SPLIT_SCREEN_STATUS", 0);
            // Length of the selected time range in minutes
            if (AppConfig.isMapReady) {
                Date d1 = DateFormatter.parseDate(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date d2 = DateFormatter.parseDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                AppConfig.rangeMinutes = (d1.getTime() - d2.getTime()) / (1000 * 60);
            } else
                AppConfig.rangeMinutes = AppConfig.unitIndex * 24 * 60;
            // Spreads 0.75 of opacity across the range. For 1440 minutes, each step is about
            // 0.00052. A range of zero minutes gives Infinity, because float division does not
            // throw.
            AppConfig.fadePerMinute = 0.75f / (float) AppConfig.rangeMinutes;
            AppConfig.platformName = prefs.getString(ctx.getResources().getString(StringIds.keyPlatformName), "and");
            String animationDuration = prefs.getString(ctx.getResources().getString(StringIds.keyAnimationDuration), "");
            // An empty string or a non-numeric one gives 1000. Surrounding whitespace is trimmed
            // before parsing.
            if (animationDuration.equals("")) AppConfig.animationDuration = 1000;
            else {
                try {
                    AppConfig.animationDuration = Integer.parseInt(animationDuration.trim());
                } catch (NumberFormatException e) {
                    AppConfig.animationDuration = 1000;
                }
                AppConfig.unitSystem.equals("imperial");
            }
            AppConfig.platformCode = prefs.getString(ctx.getResources().getString(StringIds.keyPlatformCode), "and");
            String animationDelay = prefs.getString(ctx.getResources().getString(StringIds.keyAnimationDelay), "");
            // Same rules as the animation duration: empty or unparseable gives 1000.
            if (animationDelay.equals("")) AppConfig.animationDelay = 1000;
            else {
                try {
                    AppConfig.animationDelay = Integer.parseInt(animationDelay.trim());
                } catch (NumberFormatException e) {
                    AppConfig.animationDelay = 1000;
                }
                AppConfig.unitSystem.equals("imperial");
            }
            // On API 26 and above, markers one to five are reset to the bundled drawables, so any
            // stored URIs for them are ignored.
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                AppConfig.markerUriOne = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerOne;
                AppConfig.markerUriTwo = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerTwo;
                AppConfig.markerUriThree = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerThree;
                AppConfig.markerUriFour = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerFour;
                AppConfig.markerUriFive = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerFive;
                AppConfig.markerUriSix = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerSix;
                AppConfig.markerUriSeven = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerSeven;
                AppConfig.markerUriEight = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds.markerEight;
            }
            Log.d("DepthData", "DepthData:" + AppConfig.animationDuration + "|" + AppConfig.platformName + "||" + AppConfig.animationDelay + "|" + AppConfig.platformCode);
        } catch (Resources.NotFoundException e) {
            // A resource key missing at any step above ends loading here and hands over to
            // persistPreferences.
            persistPreferences(ctx);
        }
    }

    /**
     * These statics are shared by every instance and hold the last state between activity
     * recreations.
     */
    // Ticker handlers
    LinearLayout containerLayout;
    GradientProgressDrawable dismissController;
    GradientProgressDrawable magnitudeBarDrawable;
    TextProgressBar progressBar;
    GradientProgressDrawable depthHelper;

    private EqMapFragment detailPanel;
    private TextSwitcher messageSwitcher;

    /**
     * Builds a plain-text share message with date, region, magnitude and depth, adds coordinates
     * and energy when available, appends a store link for this package, and opens a chooser.
     */
    private void shareEarthquake(MyOverlay overlay) {
        logScreenView("/Share");
        String szTemp;

        EqDataStruct data = overlay.eqDataStruct;
        double lat = data.lat;
        double lon = data.lon;

        String message = "";
        String title = "";

        String region = data.flynn_region;

        //Force it to true to show date and time
        boolean savedFlag = AppConfig.isFirstLaunch;
        AppConfig.isFirstLaunch = true;
        // Date
        szTemp = getString(StringIds.dateLabel) + ": " + DateFormatter.format(data.time, AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + "\n";
        // Restore
        AppConfig.isFirstLaunch = savedFlag;

        message += szTemp;
        // Title
        title +=  region + "\n";
        message += title;
        // Mag
        szTemp = getString(StringIds.magnitudeLabel) + ": " + data.mag + " " + data.magtype + "\n";
        message += szTemp;
        // Depth

        double depth = data.depth;
        String depthUnit = "km";

        if (AppConfig.unitSystem.equals("imperial")) {
            // Kilometers are converted to miles. For example, 10 km gives 6.2137 before rounding
            // to one decimal.
            depth = EqUtils.round(data.depth * 0.62137, 1);
            depthUnit = "mi";
        }

        szTemp = getString(StringIds.depthLabel) + ": " + depth + " " + depthUnit + "\n";
        message += szTemp;
        // Coordinates and energy are only added when both lat and lon are non-zero. An event lying
        // exactly on the equator or the prime meridian gets neither.
        if (data.lon != 0.0 && data.lat != 0.0) {
            // Lat
            // Set the decimal format
            DecimalFormat decFormat = (DecimalFormat) NumberFormat.getNumberInstance();
            decFormat.setMaximumFractionDigits(2);
            String direction = lat < 0 ? "S" : "N";
            double roundedLat = Math.abs(lat);
            if (lon < 0) {
                // Negative longitudes are mapped into (180, 360]. For example, -75 becomes 285,
                // and line 119 then turns it back into 75 W. Exactly -180 becomes 180 and is
                // labelled E.
                lon = 360 - Math.abs(lon); // keep it always in the range (0-360]
            }
            String latStr = decFormat.format(roundedLat) + "\u00b0 [" + direction + " ]";
            direction = "E";
            double roundedLon = lon;
            if (roundedLon <= 360 && roundedLon > 180) {
                direction = "W";
                roundedLon = 360 - roundedLon;
            }
            String lonStr = decFormat.format(roundedLon) + "\u00b0 [" + direction + " ]";
            szTemp = getString(StringIds.latitudeLabel) + ": " + latStr + "\n";
            message += szTemp;
            // Lon
            szTemp = getString(StringIds.longitudeLabel) + ": " + lonStr + "\n";
            message += szTemp;
            // Energy
            long energyTmp = EqUtils.magnitudeToIntensity((float) data.mag);
            szTemp = getString(StringIds.energyLabel) + ": " + EqUtils.intensityToString(energyTmp) + "\n";
            message += szTemp;
        }

        String szPackage = appContext.getPackageName();
        message += "\nEarthquakes Tracker: https://play.google.com/store/apps/details?id=" + szPackage + "\n";

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        // The subject reads as the label, magnitude and type, followed by the region after a dash.
        share.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject) + ": " + data.mag + " " + data.magtype + "-" + data.flynn_region);
        share.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(share, getString(StringIds.shareChooserTitle) + " " + data.mag + " " + data.magtype + " - " + data.flynn_region + " via"));
    }

    /**
     * A null location is ignored.
     */
    private void handleLocationUpdate(final Location location) {

        if (location != null) {
            if (AppConfig.isManualLocation) {

                if (lastLocation != null) {
                    // While the heatmap is enabled, the incoming fix is ignored. lastLocation is
                    // reset to the stored default position, whose latitude is kept in
                    // AppConfig.userLatitude and whose longitude in AppConfig.userLongitude.
                    lastLocation.setLatitude(AppConfig.userLatitude);
                    lastLocation.setLongitude(AppConfig.userLongitude);
                } else {
                    lastLocation = new Location("");
                    lastLocation.setLatitude(AppConfig.userLatitude);
                    lastLocation.setLongitude(AppConfig.userLongitude);
                }

            } else {

                EqUtils.showMessage(appContext, getString(StringIds.locationUpdatedMessage));
                lastLocation = location;
                Location newLocation = new Location("");
                newLocation.setLatitude(AppConfig.userLatitude);
                newLocation.setLongitude(AppConfig.userLongitude);
                // distanceTo returns meters, truncated here to an int. The stored default is only
                // replaced when the new fix is more than 1000 m from it.
                int delta = (int) lastLocation.distanceTo(newLocation);

                if (delta > 1000) { // Meters
                    // Persist new default geolocation
                    AppConfig.userLatitude = (float) location.getLatitude();
                    AppConfig.userLongitude = (float) location.getLongitude();
                    persistPreferences(appContext);
                    //
                    // Check if we have any overlays.
                    boolean hasOverlays = EqMessagingService.overlays.size() > 0;

                    if (hasOverlays) {
                        refreshMapMarkers();
                        clearMarkers(googleMap, appContext);
                        postToMainThread();
                        refreshMapIcons();
                        for (MyOverlay overlay : EqMessagingService.overlays) {
                            // Null entries in the shared overlay list are skipped.
                            if (overlay == null) {
                                continue;
                            }
                            //Clear previous markers - they are dirty
                            overlay.markerOptions = null;
                            cleanUpResources();
                        }
                        postToMainThread();
                        moveCameraToSelected(true, null);

                        refreshAlertViews();
                    }

                }
            }

        }

    }

    /**
     * Try to close quietly (without exceptions)
     */
    private static void closeQuietly(Closeable c) {
        try {
            // A null argument is allowed. Only IOException is swallowed; runtime exceptions still
            // propagate.
            if (c != null) {
                c.close();
            }
        } catch (IOException ex) {

        }
    }

    /**
     * Move camera to selected marker.
     */
    private void moveCameraToSelected(boolean myEvent, LatLng latlng) {

        // The default zoom used when myEvent requests a fixed zoom.
        MyOverlay overlay = null;
        float zoom = 5.0f;
        if (googleMap == null) {
            return;
        }
        // Nothing moves unless AppConfig.isNotified is set and eventCount is not negative.
        if (!AppConfig.isNotified) {
            return;
        }
        if (AppConfig.eventCount < 0) {
            return;
        }
        if (googleMap != null && EqMessagingService.overlays.size() > 0) {
            // eventCount is clamped to the last index. For example, with 3 overlays an eventCount
            // of 5 becomes 2.
            if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
                AppConfig.eventCount = EqMessagingService.overlays.size() - 1;
            }
            if (EqMessagingService.overlays.size() > 0) {
                if (AppConfig.eventCount >= 0 && AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    overlay = EqMessagingService.overlays.get(AppConfig.eventCount);
                }
            }
        }
        if (latlng != null ) {
            // An explicit position takes priority over the selected overlay and is always shown at
            // the map's minimum zoom level.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, googleMap.getMinZoomLevel()));
        } else if (overlay != null) {
            // Pan and Zoom camera to overlay
            latlng = new LatLng(overlay.eqDataStruct.lat, overlay.eqDataStruct.lon);
            // For moonPhaseMapStatus 0 or 1, a true myEvent jumps to the minimum zoom level.
            // Otherwise the current zoom is kept.
            if (AppConfig.moonPhaseMapStatus == 1 || AppConfig.moonPhaseMapStatus == 0) {
                if (myEvent) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, googleMap.getMinZoomLevel()));
                } else {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, cameraPosition.zoom));
                }
            } else {
                // When the map is already zoomed in past level 6, the current zoom is kept instead
                // of dropping back to the default of 5.
                if (googleMap.getCameraPosition().zoom > 6.0) {
                    myEvent = false;
                }

                if (myEvent) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
                } else {
                    CameraPosition cp = googleMap.getCameraPosition();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, cp.zoom));
                }
            }


            if (detailPanel != null && AppConfig.isAutoRefresh) {
                if (detailPanel.map != null) {
                    // Opposite point of the globe
                    double mLat = overlay.eqDataStruct.lon;
                    double mLng = mLat;
                    if (mLng > 0.0d) {
                        mLng -= 180.0d;
                    } else {
                        mLng += 180.0d;
                    }
                    LatLng mLocation = new LatLng(overlay.eqDataStruct.lat * -1, mLng);
                    if (myEvent) {
                        detailPanel.map.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, zoom));
                    } else {
                        CameraPosition cp = detailPanel.map.getCameraPosition();
                        detailPanel.map.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation, cp.zoom));
                    }
                }
            }
        }

    } // Move camera



    // Screen backgound color ticker/status bar
    private void updateTicker(String messageStr) {
        // Slots are filled only for the band that matched. Only the chosen color value is used
        // afterwards.
        int[] colorCodes = new int[7];
        int color = 0;

        if (messageSwitcher == null) {
            return;
        }

        boolean viewSet = false;
        if (messageSwitcher.getCurrentView() == null) {

            // The factory is installed only once, when the switcher has no view yet. Each
            // generated view is a small top-centered TextView.
            messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    TextView myView = new TextView(getApplicationContext());
                    myView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    myView.setTextSize(12);
                    return myView;
                }


            });

            viewSet = true;
        }
        String[] tickerMessages = AppConfig.magnitudeLabels;
        if (tickerMessages == null) {
            return;
        }
        // With zero or one label there is nothing to rotate. The pending ticker task is removed,
        // and the caller's message is shown on the low-magnitude color. This is the only place
        // messageStr is used.
        if (tickerMessages.length == 0 || tickerMessages.length == 1) {
            color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
            tickerHandler.removeCallbacks(tickerRunnable);
            messageSwitcher.setText(messageStr);
            messageSwitcher.setBackgroundColor(color);
            setTickerColor(color);
            return;
        }
        //tabs to show on switcher
        activeTab++;
        if (activeTab >= tickerMessages.length) {
            activeTab = 0;
        }

        String displayText = tickerMessages[activeTab];

        messageSwitcher.setText(Html.fromHtml(displayText));

        // Used to set background color for base on magnitudes in tab.
        //
        if (AppConfig.magnitudeLabels.length == 2) {
            if (EqUtils.recentMagnitudes.length >= 1) {
                // First-magnitude bands: (0,4.6) low, [4.6,5.6) medium, [5.6,6.7) high, [6.7,7.8)
                // very high, and 7.8 or more extreme. A magnitude of 0 or less matches no band and
                // leaves color at 0, which is fully transparent. Double.compare ranks NaN above
                // every value, so NaN falls into the extreme band.
                if ((Double.compare(EqUtils.recentMagnitudes[0], 0) > 0) && (Double.compare(EqUtils.recentMagnitudes[0], 4.6) < 0)) {
                    colorCodes[0] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
                    color = colorCodes[0];
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 4.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 5.6) < 0)) {
                    colorCodes[1] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                    color = colorCodes[1];
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                    colorCodes[2] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    color = colorCodes[2];
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                    colorCodes[3] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    color = colorCodes[3];
                } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                    colorCodes[4] = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    color = colorCodes[4];
                }
            }

            // With two labels, both tabs get the same color, the one taken from the first
            // magnitude.
            if (activeTab == 0) {
                messageSwitcher.setBackgroundColor(color);
                setTickerColor(color);
            } else if (activeTab == 1) {

                messageSwitcher.setBackgroundColor(color);
                setTickerColor(color);
            }
        } else if (AppConfig.magnitudeLabels.length >= 3) {
            // Color of the first magnitude
            int firstColor = 0;
            if (EqUtils.recentMagnitudes.length >= 1) {
                if ((Double.compare(EqUtils.recentMagnitudes[0], 0) > 0) && (Double.compare(EqUtils.recentMagnitudes[0], 4.6) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 4.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 5.6) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                    firstColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                }
            }

            // Higher color level of the first two magnitudes; "color" holds the second one's
            int highestColor = firstColor;
            if (EqUtils.recentMagnitudes.length >= 2) {
                // The second magnitude uses its own bands: (0,3.0) low, [3.0,4.9) medium,
                // [4.9,5.6) high, [5.6,6.4) very high, and 6.4 or more extreme. In each branch
                // highestColor is raised to the first magnitude's band if that band ranks higher.
                // For example, a second magnitude of 3.5 (medium) with a first of 6.0 (high) gives
                // high. With fewer than two magnitudes, color stays 0 and highestColor equals
                // firstColor.
                if ((Double.compare(EqUtils.recentMagnitudes[1], 0) > 0) && (Double.compare(EqUtils.recentMagnitudes[1], 3.0) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null);
                    highestColor = color;

                    if ((Double.compare(EqUtils.recentMagnitudes[0], 4.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 5.6) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                    } else if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }

                } else if ((Double.compare(EqUtils.recentMagnitudes[1], 3.0) >= 0) && (Double.compare(EqUtils.recentMagnitudes[1], 4.9) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null);
                    highestColor = color;

                    if ((Double.compare(EqUtils.recentMagnitudes[0], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 6.7) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    } else if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }

                } else if ((Double.compare(EqUtils.recentMagnitudes[1], 4.9) >= 0) && (Double.compare(EqUtils.recentMagnitudes[1], 5.6) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null);
                    highestColor = color;

                    if ((Double.compare(EqUtils.recentMagnitudes[0], 6.7) >= 0) && (Double.compare(EqUtils.recentMagnitudes[0], 7.8) < 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    } else if (Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }

                } else if ((Double.compare(EqUtils.recentMagnitudes[1], 5.6) >= 0) && (Double.compare(EqUtils.recentMagnitudes[1], 6.4) < 0)) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeVeryHigh, null);
                    highestColor = color;
                    if ((Double.compare(EqUtils.recentMagnitudes[0], 7.8) >= 0)) {
                        highestColor = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    }
                    //if 6.4 or greater
                } else if (Double.compare(EqUtils.recentMagnitudes[1], 6.4) >= 0) {
                    color = ResourcesCompat.getColor(getResources(), ColorIds.magnitudeExtreme, null);
                    highestColor = color;

                }

            }

            // Tab 0 shows the higher of the two colors, tab 1 the second magnitude's color, and
            // tab 2 the first's. Any later tab keeps whatever background was set before.
            if (activeTab == 0) {
                messageSwitcher.setBackgroundColor(highestColor);
                setTickerColor(highestColor);
            } else if (activeTab == 1) {
                messageSwitcher.setBackgroundColor(color);
                setTickerColor(color);
            } else if (activeTab == 2) {
                messageSwitcher.setBackgroundColor(firstColor);
                setTickerColor(firstColor);
            }

        }

        // Animations are set up only on the first call, when the view factory was just installed.
        if (viewSet) {

            initAnimations();
        }

    }

    /**
     * Zoom the map to the given bounds.
     */
    private void zoomToBounds(LatLngBounds bounds) {

        if (listFragment != null && listFragment.adapter != null && googleMap != null) {

            if (listFragment.adapter.getItemCount() > 0) {
                try {
                    // newLatLngBounds with zero padding throws IllegalStateException before the
                    // map has been laid out. The call is skipped when the list is empty.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));

                } catch (IllegalStateException e) {
                    // layout not yet initialized
                }
            }
        }
    }

    private void setTickerColor(int color) {
        // This assumes the switcher already holds a current view, which the factory in
        // updateTicker provides. Low, medium and high colors get black text; any other color,
        // including 0, gets white.
        TextView textView = (TextView) messageSwitcher.getCurrentView();
        textView.setBackgroundColor(color);
        if (color == ResourcesCompat.getColor(getResources(), ColorIds.magnitudeMedium, null) ||
                color == ResourcesCompat.getColor(getResources(), ColorIds.magnitudeHigh, null) ||
                color == ResourcesCompat.getColor(getResources(), ColorIds.magnitudeLow, null)) {
            textView.setTextColor(Color.BLACK);
        } else {
            textView.setTextColor(Color.WHITE);
        }
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return new AlertDialog.Builder(context, StyleIds.alertDialogTheme);
    }

    private void postToMainThread() {
        // On a thread without a Looper, the list is not refreshed at all. On the main thread
        // refreshList runs immediately; from any other looper thread it is posted to the UI
        // thread.
        if (Looper.myLooper() == null || Looper.getMainLooper() == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refreshList();
        } else {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  refreshList();
                              }

                          }
            );
        }
    }

    static int searchFocusDelay;

    private boolean toggled;
    static boolean isLanguageChanged;

    protected void onStartupReady() {
        AppConfig.isFiltered = true;
        loadSettings(appContext);
        updateFilterStatus(appContext);

        updateAutoRefresh();
        // With the list shown the map is not created yet, so there is no visible region to load.
        if (googleMap == null) {
            return;
        }

        // The map bounds are used when the map is ready, otherwise the stored settings bounds.
        double north = AppConfig.isMapReady ? AppConfig.maxLatitude : AppConfig.northLimit;
        double east = AppConfig.isMapReady ? AppConfig.mapMaxLongitude : AppConfig.maxLongitude;
        double south = AppConfig.isMapReady ? AppConfig.minLatitude : AppConfig.southLimit;
        double west = AppConfig.isMapReady ? AppConfig.minLongitude : AppConfig.westLimit;

        // 89.9, 179.9, -89.9 and -179.9 mark "no bounds set". If any single edge equals its value,
        // the area is treated as unbounded and the visible map region is loaded.
        if (north != 89.9 && east != 179.9 && west != -179.9 && south != -89.9) {
            loadEventsInBounds(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
            boundsVisible = true;
        } else {
            loadEventsInBounds(googleMap.getProjection().getVisibleRegion().latLngBounds);
            boundsVisible = false;
        }
    }

    private void createNotificationChannels() {
        // Skip creating notification channel if SDK < 26
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // NotificationChannel exists only from API 26. Older versions take the sound and
            // vibration from each notification instead.
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A channel is only created when its id is missing. Changing a marker sound URI or a
        // vibration setting later has no effect on a device that already has the channel unless
        // the id changes.
        if (notificationManager.getNotificationChannel("0_49earthquakes") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriOne);
            if (soundUri != null) {
                String channelName = getString(StringIds.minorQuakesChannelName);
                NotificationChannel mChannel = new NotificationChannel("0_49earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Earthquake Alerts");
                // Only the minor quakes channel is silent on vibration; the two stronger channels
                // vibrate.
                mChannel.enableVibration(false);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("5_69earthquakes") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriTwo);
            if (soundUri != null) {
                String channelName = getString(StringIds.strongQuakesChannelName);
                NotificationChannel mChannel = new NotificationChannel("5_69earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.enableVibration(true);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("up7earthquakes") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriThree);
            if (soundUri != null) {
                String channelName = getString(StringIds.majorQuakesChannelName);
                NotificationChannel mChannel = new NotificationChannel("up7earthquakes", channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.enableVibration(true);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("upgrade_magnitude") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriSix);
            if (soundUri != null) {
                // Magnitude upgrade and downgrade channels use default importance, below the high
                // importance of the three magnitude channels.
                NotificationChannel mChannel = new NotificationChannel("upgrade_magnitude", "Upgrade earthquake magnitude", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.setVibrationPattern(null);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }

        if (notificationManager.getNotificationChannel("downgrade_magnitude") == null) {
            Uri soundUri = Uri.parse(AppConfig.markerUriSeven);
            if (soundUri != null) {
                NotificationChannel mChannel = new NotificationChannel("downgrade_magnitude", "Downgrade earthquake magnitude", NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Earthquake Alerts");
                mChannel.setVibrationPattern(null);
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                mChannel.setSound(soundUri, att);
                NotificationManagerCompat notificationManager2 = NotificationManagerCompat.from(this);
                notificationManager2.createNotificationChannel(mChannel);
            }
        }
    }

    private void refreshList() {
        if (listFragment != null && listFragment.adapter != null) {
            if (listFragment.isFragmentAlive()) {
                if (AppConfig.isRefreshing) {
                    if (EqUtils.overlays.size() == 0) {
                        // Every branch refreshes the adapter only while isRated is false.
                        if (!AppConfig.isRated) {
                            listFragment.adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (!AppConfig.isRated) {
                            // Wraps the list index back to 0 once it passes the last element. With
                            // 5 events, a loadCount of 5 becomes 0 and a loadCount of 4 is kept.
                            // The index is clamped before the adapter refresh here but after it in
                            // the overlay branch below.
                            if (AppConfig.loadCount > EqUtils.overlays.size() - 1) {
                                AppConfig.loadCount = 0;
                            }
                            listFragment.adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (EqMessagingService.overlays.size() == 0) {
                        if (!AppConfig.isRated) {
                            listFragment.adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (!AppConfig.isRated) {
                            listFragment.adapter.notifyDataSetChanged();
                            if (AppConfig.eventCount > EqMessagingService.overlays.size() - 1) {
                                AppConfig.eventCount = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    private void showSingleEventDialog(String title, String pMessage) {
        // Don't show the dialog after closing the app
        if (appContext == null) {
            return;
        }
        // This local shadows the static prefs field and reads the separate "SkipDialogs" file.
        final SharedPreferences prefs = getSharedPreferences("SkipDialogs", MODE_PRIVATE);
        final boolean skip = prefs.getBoolean("skipChoiceDialogSwitchSingleShowMessage", false);
        if (!skip) {
            final SharedPreferences.Editor editor = prefs.edit();
            AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
            checkBox.setText(getString(StringIds.dontShowAgain));
            // The skip flag is written on every toggle, not on dismissal, so unchecking before
            // pressing a button clears it again.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the user wants to skip this dialog in the future, store that preference.

                                                        editor.putBoolean("skipChoiceDialogSwitchSingleShowMessage", isChecked);
                                                        editor.apply();
                                                    }
                                                }
            );
            AlertDialog.Builder singleShowMessageDialog = createAlertDialogBuilder(appContext);

            // The dialog cannot be cancelled, so the user must press one of the two buttons.
            singleShowMessageDialog.setCancelable(false);
            singleShowMessageDialog.setTitle(title)
                    .setIcon(DrawableIds.dialogIcon)
                    .setView(checkBox)
                    .setMessage(pMessage)
                    .setPositiveButton(getString(StringIds.singleShowPositive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Confirming marks the location as ready, turns off refreshing
                                    // and persists the change. The negative button leaves
                                    // everything as it was.
                                    AppConfig.isLocationReady = true;
                                    if (AppConfig.isRefreshing) {
                                        AppConfig.isRefreshing = false;
                                    }
                                    persistPreferences(appContext);
                                }
                            })
                    .setNegativeButton(getString(StringIds.singleShowNegative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            })
                    .create()
                    .show();
        }
    }

    public static void setupMapPanels(EqMapsActivity parent, Context appContext) {
        if (!AppConfig.isHapticEnabled) {
            return;
        }

        // Any running seismogram task is cancelled before the parent and event checks, so an early
        // return below still leaves no stale task. When haptics are off, the method returns before
        // cancelling.
        if (EqMainActivity.jsonParseTask != null) {
            EqMainActivity.jsonParseTask.cancel(true);
        }

        if (parent == null) {
            return;
        }

        if (parent.animatedIcon == null) {
            return;
        }

        EqDataStruct eqr = getEqDataAt(AppConfig.eventCount);

        if (eqr == null) {
            return;
        }

        Long id = eqr.id;

        Log.e(CheckSeismogramReadyJobService.logTag, "EqMain: createTaskCheckSeimogramAvailable was CALLED");
        // Only one task is tracked in this static field; starting a new one replaces the reference
        // to the cancelled one.
        EqMainActivity.jsonParseTask = new CheckSeismogramStatusTask(parent, appContext);
        EqMainActivity.jsonParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    private void resetMapBounds() {
        // XOR with true flips the filter flag on each call rather than setting it.
        AppConfig.isFiltered ^= true;
        updateAutoRefresh();
        double north = AppConfig.isMapReady ? AppConfig.maxLatitude : AppConfig.northLimit;
        double east = AppConfig.isMapReady ? AppConfig.mapMaxLongitude : AppConfig.maxLongitude;
        double south = AppConfig.isMapReady ? AppConfig.minLatitude : AppConfig.southLimit;
        double west = AppConfig.isMapReady ? AppConfig.minLongitude : AppConfig.westLimit;

        if (north != 89.9 && east != 179.9 && west != -179.9 && south != -89.9) {
            // LatLngBounds takes the southwest corner first and the northeast corner second.
            // (south, west) and (north, east) supply those in that order whatever the local names
            // say. The constructor throws if south is greater than north.
            LatLng northWest = new LatLng(north, east);
            LatLng southEast = new LatLng(south, west);
            // Create bounds for that area
            LatLngBounds bounds = new LatLngBounds(southEast, northWest);
            zoomToBounds(bounds);
        } else {
            // No bounds set: zoom out over the origin
            LatLng GREENWICH = new LatLng(0.0, 0.0);
            // With no map yet, the camera move is dropped; the bounds themselves are already
            // decided above.
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(GREENWICH, googleMap.getMinZoomLevel()));
            }
        }

        // -1 means no list item is selected.
        lastSelectedPosition = -1;
        applySplitMode();
    }

    /**
     * Shows a one-time confirmation before refreshing with too many events. When the user has
     * chosen to skip it, the positive action runs at once.
     */
    private void showTooManyEventsDialog(String title, String pMessage) {
        // Don't show the dialog after closing the app
        if (appContext == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("SkipDialogs", MODE_PRIVATE);
        final boolean skip = prefs.getBoolean("skipChoiceDialogTooManyEventsMessage", false);
        if (!skip) {
            final SharedPreferences.Editor editor = prefs.edit();
            AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
            checkBox.setText(getString(StringIds.dontShowAgain));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the user wants to skip this dialog in the future, store that preference.

                                                        editor.putBoolean("skipChoiceDialogTooManyEventsMessage", isChecked);
                                                        editor.apply();
                                                    }
                                                }
            );

            AlertDialog.Builder tooManyEventsDialog = createAlertDialogBuilder(appContext);

            tooManyEventsDialog.setCancelable(false);
            tooManyEventsDialog.setTitle(title)
                    .setIcon(DrawableIds.dialogIcon)
                    .setView(checkBox)
                    .setMessage(pMessage)
                    .setPositiveButton(getString(StringIds.tooManyEventsPositive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    boundsPending = false;
                                    RefreshPreferences.setNeedsRefresh(appContext, true);
                                    persistPreferences(appContext);
                                    refreshIfAllowed(false);
                                }
                            })
                    .setNegativeButton(getString(StringIds.tooManyEventsNegative),
                            new DialogInterface.OnClickListener() {
                                // Declining reloads the stored settings and preferences instead of
                                // persisting them, and no refresh is requested.
                                public void onClick(DialogInterface dialog, int id) {
                                    boundsPending = false;
                                    loadSettings(appContext);
                                    updateFilterStatus(appContext);
                                }
                            })
                    .create()
                    .show();
        } else {
            // Same steps as the positive button, so a skipped dialog behaves as if confirmed.
            boundsPending = false;
            RefreshPreferences.setNeedsRefresh(appContext, true);
            persistPreferences(appContext);
            refreshIfAllowed(false);
        }
    }


    // The user counts as idle again after the given number of seconds without interaction
    private void restartIdleCountdown(int seconds) {
        userIdle = false;
        // Removing the pending callback first keeps only one countdown queued, so repeated calls
        // restart the timer instead of stacking runs.
        idleHandler.removeCallbacks(idleRunnable);
        // The delay is in milliseconds as an int, so 60 seconds becomes 60000. Seconds above
        // 2147483 overflow the product.
        idleHandler.postDelayed(idleRunnable, seconds * 1000);
    }

    private void applyBoundaries() {
        // Nothing to do after closing the app
        if (appContext == null) {
            return;
        }

        // Flips the filter flag exactly as resetMapBounds does, so choosing either dialog button
        // toggles the flag once.
        AppConfig.isFiltered ^= true;
        updateAutoRefresh();
        // The bounds go to the map set when the map is ready, otherwise to the settings set. The
        // north longitude becomes east and the south longitude becomes west.
        if (AppConfig.isMapReady) {
            AppConfig.maxLatitude = EqUtils.round(boundsNorthLat, 2);
            AppConfig.mapMaxLongitude = EqUtils.round(boundsNorthLng, 2);
            AppConfig.minLatitude = EqUtils.round(boundsSouthLat, 2);
            AppConfig.minLongitude = EqUtils.round(boundsSouthLng, 2);
        } else {
            AppConfig.northLimit = EqUtils.round(boundsNorthLat, 2);
            AppConfig.maxLongitude = EqUtils.round(boundsNorthLng, 2);
            AppConfig.southLimit = EqUtils.round(boundsSouthLat, 2);
            AppConfig.westLimit = EqUtils.round(boundsSouthLng, 2);
        }
        persistPreferences(appContext);
        RefreshPreferences.setNeedsRefresh(appContext, true);

        // The swipe spinner is shown only when isAlertsEnabled is set or app alerts are off.
        if ((isAlertsEnabled || !AppConfig.isAlertEnabled)) {
            if (listFragment != null) {
                if (listFragment.swipeRefresh != null) {
                    if (!listFragment.swipeRefresh.isRefreshing()) {
                        listFragment.swipeRefresh.setRefreshing(true);
                    }
                }
            }
        }

        // Without a ready map the refresh goes through refreshIfAllowed; with one, the latest
        // quakes are loaded directly.
        if (!AppConfig.isMapReady) {
            refreshIfAllowed(false);
        } else {
            loadLatestQuakes();
        }

        double north = AppConfig.isMapReady ? AppConfig.maxLatitude : AppConfig.northLimit;
        double east = AppConfig.isMapReady ? AppConfig.mapMaxLongitude : AppConfig.maxLongitude;
        double south = AppConfig.isMapReady ? AppConfig.minLatitude : AppConfig.southLimit;
        double west = AppConfig.isMapReady ? AppConfig.minLongitude : AppConfig.westLimit;

        // This test uses the unrounded bounds fields, while the zoom below uses the rounded values
        // just stored. A value that rounds onto a sentinel, such as 89.899 becoming 89.9, still
        // zooms as bounded.
        if (boundsNorthLat != 89.9 && boundsNorthLng != 179.9 && boundsSouthLng != -179.9 && boundsSouthLat != -89.9) {
            LatLng northWest = new LatLng(north, east);
            LatLng southEast = new LatLng(south, west);
            LatLngBounds bounds = new LatLngBounds(southEast, northWest);
            zoomToBounds(bounds);
        } else {
            LatLng GREENWICH = new LatLng(0.0, 0.0);
            if (googleMap != null) {
                // GREENWICH
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(GREENWICH, googleMap.getMinZoomLevel()));
            }
        }
    }

    /**
     * The positive button applies the pending bounds and the negative button resets the map. A
     * skipped dialog always applies.
     */
    private void showSetBoundariesDialog(String title, String pMessage) {
        // Don't show the dialog after closing the app
        if (appContext == null) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("SkipDialogs", MODE_PRIVATE);
        final boolean skip = prefs.getBoolean("skipChoiceDialogTooManyEventsSetBoundariesMessage", false);
        if (!skip) {
            final SharedPreferences.Editor editor = prefs.edit();

            AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
            checkBox.setText(getString(StringIds.dontShowAgain));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        // If the user wants to skip this dialog in the future, store that preference.

                                                        editor.putBoolean("skipChoiceDialogTooManyEventsSetBoundariesMessage", isChecked);
                                                        editor.apply();
                                                    }
                                                }
            );

            AlertDialog.Builder tooManyEventsDialog = createAlertDialogBuilder(appContext);

            tooManyEventsDialog.setCancelable(false);
            tooManyEventsDialog.setTitle(title)
                    .setIcon(DrawableIds.dialogIcon)
                    .setMessage(pMessage)
                    .setView(checkBox)
                    .setPositiveButton(getString(StringIds.tooManyEventsPositive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    applyBoundaries();
                                }
                            })
                    .setNegativeButton(getString(StringIds.setBoundariesNegative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    resetMapBounds();
                                }
                            })
                    .create()
                    .show();
        } else {
            applyBoundaries();
        }
    }
    private String currentMagnitude;
    private EqMapFragment mapFragment;

    private CountDownTimer alertAnnounceTimer;
    private boolean isStarted;
    private ArrayList<String> stringItems;
    private boolean isActive;
    final int requestCode = 0;

    private boolean isCancelRequested;

    ImageView iconView = null;
    private LinearLayout bottomPanel, bottomPanelExtra, bottomBar;
    private LinearLayout summaryPanel;
    LinearLayout bottomPanel2;
    private TextView boundsText;
    private ValueAnimator dataStore;
    private int selectedYear, mapPaddingTop, mapPaddingBottom;

    private void showDatePicker(TextView dateHintFinal) {
        if (appContext == null) return;
        LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(LayoutIds.datePickerLayout, null);

        TextView infoText = v.findViewById(ResourceIds.dateInfoText);
        DatePicker datePicker = v.findViewById(ResourceIds.datePicker);
        // searchQuery seeds the initial picker date. sortOrder is the latest date allowed.
        Date date = DateFormatter.parseDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        int y1 = DateFormatter.getYear(date);
        int m1 = DateFormatter.getMonth(date);
        int d1 = DateFormatter.getDay(date);

        Date maxDate = DateFormatter.parseDate(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        String maxDateS = getString(StringIds.dateLabel) + ": " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern);
        infoText.setTextColor(getResources().getColor(ColorIds.colorText));
        infoText.setText(maxDateS);

        AlertDialog.Builder alertDialog = createAlertDialogBuilder(appContext);
        alertDialog.setView(v);
        alertDialog.setTitle(getString(StringIds.datePickerTitle));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectedYear, mapPaddingTop and mapPaddingBottom hold the picker's year, month
                // and day here.
                selectedYear = datePicker.getYear();
                mapPaddingTop = datePicker.getMonth();
                mapPaddingBottom = datePicker.getDayOfMonth();

                Calendar calendar = new GregorianCalendar();
                // DatePicker and Calendar both use zero-based months, so the picker's month is
                // passed through unchanged. Time of day is zeroed, and the seconds-level output
                // pattern drops milliseconds.
                calendar.set(selectedYear, mapPaddingTop, mapPaddingBottom, 0, 0, 0);
                dateHintFinal.setText(DateFormatter.format(calendar.getTime(), AppConfig.dateFormatPattern));
                // The chosen day is written back in the same pattern that was parsed above, so the
                // next call opens the picker on it.
                AppConfig.searchQuery = DateFormatter.format(calendar.getTime(),
                        "yyyy-MM-dd'T'HH:mm:ss'Z'");

                dialog.dismiss();
            }

        });

        // The OK button exists only once the dialog is shown, so show() must come before
        // getButton(); the date listener below needs that button.
        AlertDialog dialog = alertDialog.show();
        Button dialogButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // DatePicker months are zero-based (0 = January), so the month read from DateFormatter is
        // lowered by one before it is passed in.
        datePicker.init(y1, m1 - 1, d1, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedYear = datePicker.getYear();
                mapPaddingTop = datePicker.getMonth();
                mapPaddingBottom = datePicker.getDayOfMonth();

                Calendar calendar = new GregorianCalendar();
                calendar.set(selectedYear, mapPaddingTop, mapPaddingBottom, 0, 0, 0);
                Date date2 = calendar.getTime();
                // Only a date later than maxDate disables OK. The same day as maxDate is still
                // accepted.
                if (maxDate.compareTo(date2) < 0) {
                    String minDateS = getString(StringIds.dateTooEarlyMessage) + " - " +
                            DateFormatter.format(maxDate, AppConfig.dateFormatPattern) + "!";
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setTextColor(getResources().getColor(ColorIds.colorError));
                    infoText.setText(minDateS);
                    dialogButton.setEnabled(false);

                } else {
                    infoText.setVisibility(View.VISIBLE);
                    dialogButton.setEnabled(true);
                    String maxDateText = getString(StringIds.dateLabel) + ": " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern);
                    infoText.setTextColor(getResources().getColor(ColorIds.colorText));
                    infoText.setText(maxDateText);
                }
            }
        });

        dialog.show();
    }

    private void showMoonInfo(final EqDataStruct ds) {
        if (appContext == null) return;
        // isCancelRequested prevents a second moon dialog from opening. It is cleared only by the
        // OK, cancel and dismiss listeners below.
        if (isCancelRequested == true) return;
        isCancelRequested = true;
        logScreenView("Moon info");
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        // dataLoaded mirrors the persisted "isMore" flag, which says whether the detailed text
        // starts expanded.
        dataLoaded = prefs.getBoolean("isMore", false);
        LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(LayoutIds.moonInfoLayout, null);
        AlertDialog.Builder alertDialog = createAlertDialogBuilder(appContext);
        alertDialog.setIcon(DrawableIds.moonIcon);

        if (ds == null) {
            alertDialog.setTitle(getString(StringIds.moonInfoTitleNow));
        } else {
            alertDialog.setTitle(getString(StringIds.moonInfoTitleEvent));
        }
        alertDialog.setView(v);

        TextView quakeInfo = v.findViewById(ResourceIds.moonQuakeInfo);
        ImageView moonIcon = v.findViewById(ResourceIds.moonIcon);
        TextView moonPhase = v.findViewById(ResourceIds.moonPhase);

        final Button btnMore;
        final Button btnLess;
        final TextView moonInfoText;
        final Date dateEvent;
        // These are one-element arrays so the anonymous Runnable below can write to them, which a
        // plain local variable cannot be.
        final double[] lat = new double[1];
        final double[] lon = new double[1];
        int[] moonIconId = new int[1];
        boolean showDetails = true;

        if (ds != null) {
            dateEvent = ds.time;
            lat[0] = ds.lat;
            lon[0] = ds.lon;
        } else {
            dateEvent = new Date();
            lat[0] = AppConfig.userLatitude;
            lon[0] = AppConfig.userLongitude;
        }

        MoonSample ms = EqUtils.getMoonPhase(appContext, dateEvent, true, "96");
        if (ms == null) {
            isCancelRequested = false;
            return;
        }

        moonInfoText = v.findViewById(ResourceIds.moonInfoText);
        btnMore = v.findViewById(ResourceIds.moonMoreButton);
        btnLess = v.findViewById(ResourceIds.moonLessButton);

        // With no event and both configured coordinates at zero, details are replaced by a hint
        // and showDetails turns off the detail text here and in the live loop.
        if (AppConfig.userLatitude == 0f && AppConfig.userLongitude == 0f && ds == null) {
            btnLess.setVisibility(View.GONE);
            moonInfoText.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
            moonInfoText.setText(getString(StringIds.moonUnavailable) + getString(StringIds.moonHint));
            showDetails = false;
        }

        // Apply the remembered More/Less state to the buttons and text.
        if (dataLoaded) {
            btnLess.setVisibility(View.VISIBLE);
            moonInfoText.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
        } else {
            btnLess.setVisibility(View.GONE);
            moonInfoText.setVisibility(View.GONE);
            btnMore.setVisibility(View.VISIBLE);
        }

        MoonDetails mDetail = EqUtils.getMoonDetails(appContext, dateEvent, lat[0], lon[0]);
        if (mDetail != null) {
            String result = "";
            if (ds != null) {
                // For an event, a position summary is shown instead of rise, set and transit
                // times.
                result += mDetail.getPositionSummary() + "<br />";
            } else if (showDetails) {
                result += mDetail.getMoonrise() + "<br />";
                result += mDetail.getMoonset() + "<br />";
                result += mDetail.getMoonTransit() + "<br />";
            }
            if (showDetails) {
                result += mDetail.getAzimuth() + "<br />";
                result += mDetail.getElevation() + "<br />";
                result += mDetail.getIllumination() + "<br />";
                result += mDetail.getPhase();
                // The text is assembled as HTML with <br /> separators, so it must pass through
                // Html.fromHtml before display.
                Spanned content = Html.fromHtml(result);
                moonInfoText.setText(content, TextView.BufferType.SPANNABLE);
            }
        } else {
            // Without moon details there is nothing to expand, so both toggle buttons and the text
            // are hidden.
            if (showDetails) {
                btnLess.setVisibility(View.GONE);
                moonInfoText.setVisibility(View.GONE);
                btnMore.setVisibility(View.GONE);
            }
        }

        TextView latLon = v.findViewById(ResourceIds.moonAzimuth);
        TextView moonTimeNext = v.findViewById(ResourceIds.moonElevation);
        moonPhase.setText(ms.phaseName);
        // From here lat and lon hold the sample's latitude and longitude, shown under the azimuth
        // and elevation labels.
        lat[0] = ms.latitude;
        lon[0] = ms.longitude;
        moonIconId[0] = ms.imageRes;
        setIconWithGlow(mDetail, moonIcon, moonIconId[0], 240, 196, 32);
        // getCoordinates is read at indexes 0 and 1, so it must return at least two strings.
        String[] latlons = EqUtils.formatCoordinates(lat[0], lon[0]);
        String latLonStr = getString(StringIds.azimuthLabel) + ": " + latlons[0];
        latLon.setText(latLonStr);
        String moonTimeStr = getString(StringIds.elevationLabel) + ": " + latlons[1];
        moonTimeNext.setText(moonTimeStr);

        if (ds == null) {
            quakeInfo.setVisibility(View.GONE);
        } else {
            quakeInfo.setVisibility(View.VISIBLE);
            String quakeInfoStr = ds.mag + " " + ds.magtype + " " + ds.flynn_region + " - "
                    + DateFormatter.format(ds.time, AppConfig.dateFormatPattern + " "
                            + AppConfig.timeFormatPattern);
            quakeInfo.setText(quakeInfoStr);
        }

        // Live updates run only for the current-time view with details enabled. An event's moon
        // data is fixed.
        if (ds == null && showDetails) {
            MoonDetails.lastSampleTime = 0;
            MoonDetails.lastSampleValue = 0;
            final TextView finalLatLonText = latLon;
            final TextView finalMoonPhaseText = moonPhase;
            final TextView finalMoonTimeNextText = moonTimeNext;
            final TextView finalMoonInfoStr = moonInfoText;
            final ImageView finalMoonIcon = moonIcon;
            // The first refresh runs after 2000 ms, then every 1000 ms. Reposting in finally keeps
            // the loop alive even when a sample is null or a call throws.
            moonInfoHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        MoonSample ms = EqUtils.getMoonPhase(appContext, new Date(), true, "96");
                        if (ms == null) {
                            return;
                        }
                        finalMoonPhaseText.setText(ms.phaseName);
                        lat[0] = ms.latitude;
                        lon[0] = ms.longitude;
                        String[] latlons = EqUtils.formatCoordinates(lat[0], lon[0]);
                        String latLonStr = getString(StringIds.azimuthLabel) + ": " + latlons[0];
                        finalLatLonText.setText(latLonStr);
                        String moonTimeStr = getString(StringIds.elevationLabel) + ": " + latlons[1];
                        finalMoonTimeNextText.setText(moonTimeStr);
                        MoonDetails mDetail = null;
                        // dataLoaded is read on every tick, so More/Less changes take effect on
                        // the next refresh without restarting the loop.
                        if (dataLoaded) {
                            // Live details always use the configured coordinates, not the sample's
                            // lat/lon.
                            mDetail = EqUtils.getMoonDetails(appContext, new Date(), AppConfig.userLatitude, AppConfig.userLongitude);
                            if (mDetail != null) {
                                String result = "";
                                result += mDetail.getMoonrise() + "<br />" + mDetail.getMoonset() + "<br />";
                                result += mDetail.getMoonTransit() + "<br />";
                                result += mDetail.getAzimuth() + "<br />";
                                result += mDetail.getElevation() + "<br />";
                                result += mDetail.getIllumination() + "<br />";
                                result += mDetail.getPhase() + "<br />";
                                result += mDetail.getAge();
                                Spanned content = Html.fromHtml(result);
                                finalMoonInfoStr.setText(content, TextView.BufferType.SPANNABLE);
                            }
                        }
                        // mDetail stays null while collapsed and is passed to setIconWithGlow
                        // either way.
                        setIconWithGlow(mDetail, finalMoonIcon, ms.imageRes, 240, 196, 32);
                    } finally {
                        //also call the same runnable to call it at regular interval
                        moonInfoHandler.postDelayed(this, 1000);
                    }
                }
            }, 2000);
        } else {
            // Clears any refresh loop still on moonInfoHandler. Passing null removes every callback and
            // message on that handler, not only this dialog's.
            moonInfoHandler.removeCallbacksAndMessages(null);
        }

        // A final copy of showDetails, because the click listener cannot capture the reassigned
        // local.
        final boolean showDetailsFinal = showDetails;

        btnMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnLess.setVisibility(View.VISIBLE);
                moonInfoText.setVisibility(View.VISIBLE);
                btnMore.setVisibility(View.GONE);
                dataLoaded = true;
                // The choice is persisted so the next dialog opens in the same state.
                prefsEditor.putBoolean("isMore", true).apply();
                if (ds == null && showDetailsFinal) {
                    MoonDetails.lastSampleTime = 0;
                    MoonDetails.lastSampleValue = 0;
                }
                logScreenView("More Moon info");
            }
        });

        btnLess.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnLess.setVisibility(View.GONE);
                moonInfoText.setVisibility(View.GONE);
                btnMore.setVisibility(View.VISIBLE);
                dataLoaded = false;
                prefsEditor.putBoolean("isMore", false).apply();
                logScreenView("Less Moon info");
            }
        });

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each of the three listeners releases the open-dialog guard and stops the refresh
                // loop. Repeating this on OK, cancel and dismiss is harmless, because removing
                // callbacks twice does nothing extra.
                isCancelRequested = false;

                // Remove all callbacks and messages from the handler
                moonInfoHandler.removeCallbacksAndMessages(null);
            }
        });

        // Set a callback for when the dialog is cancelled
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelRequested = false;

                // Remove all callbacks and messages from the handler
                moonInfoHandler.removeCallbacksAndMessages(null);
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isCancelRequested = false;

                // Remove all callbacks and messages from the handler
                moonInfoHandler.removeCallbacksAndMessages(null);
            }
        });

        alertDialog.show();
    }
    private CountDownTimer refreshTimer;
    private CountDownTimer alertTimer;

    // Handle the message
    private void processEventUpdate(String message, boolean fromLongPolling, boolean ignoreDelay) {
        postToMainThread();
        // The timers are cancelled so they cannot fire while the event is processed. Only
        // refreshTimer is restarted in this method.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
        }
        if (alertAnnounceTimer != null) {
            alertAnnounceTimer.cancel();
        }
        // Released at the end of the method, or before the early return for a known event.
        EqMessagingService.acquireSemaphore();
        // magnitudeChanged is static and read later in this call, so it is reset for every event.
        EqMessagingService.magChanged = false;
        long triggeredTime = -1;
        String title = getString(R.string.new_earthquake) + ", ";
        if (handlingMessage) {
            title = getString(R.string.earthquake_event) + ", ";
        }

        boolean isOld = false;
        EqDataStruct eqDataStr1 = null;
        EqDataStruct eqDataStr = null;
        boolean toneFound = false;
        boolean upgrade = false;
        String summary = "";
        String summarySpeech = "";
        if (listFragment != null) {
            // A refresh is marked pending only when the app is showing or handling a message and
            // the user is idle.
            if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                AppConfig.isRefreshPending = true;
            }

            // The selection follows the incoming event when alerts or moveMapOnEarthquake are on
            // and the app is visible or handling a message and the user is idle. Otherwise the
            // previous selection is restored by time. With both settings off, the selection
            // follows unless the user is active.
            if (isAlertsEnabled) {
                if (!(AppConfig.isVisible || handlingMessage) || !userIdle) {
                    // triggeredTime captures the time of the event selected before the list
                    // changes, because an insert or delete shifts the indexes. It is read only
                    // under the same conditions that set it, so the -1 default never reaches
                    // findIndexByTime.
                    triggeredTime = EqMessagingService.getEventIdAt(AppConfig.selectedIndex, true);
                }
            } else {
                if (AppConfig.isSnapToGrid) {
                    if (!(AppConfig.isVisible || handlingMessage) || !userIdle) {
                        triggeredTime = EqMessagingService.getEventIdAt(AppConfig.selectedIndex, true);
                    }
                } else if (!userIdle) {
                    triggeredTime = EqMessagingService.getEventIdAt(AppConfig.selectedIndex, true);
                }
            }

            // decode the message and perform the appropriate action on the earthquake data array
            eqDataStr = EqMessagingService.parseEventData(appContext, message);

            int index;
            // Deleted events are matched by id and removed, then the list is saved with the
            // OLDER_THAN_ONE_DAY option.
            if (eqDataStr.action.equals("delete")) {
                // remove deleted earthquake based on its id
                index = EqMessagingService.updateExistingEvent(eqDataStr, appContext, googleMap, EqMessagingService.overlays, true, ignoreDelay);
                if (index >= 0) {
                    EqMessagingService.overlays.remove(index);
                    cleanUpResources();
                    AppConfig.selectedIndex = 0;
                    boolean saved = EqUtils.saveOverlays(appContext, "eqData", EqMessagingService.overlays, null, "OLDER_THAN_ONE_DAY")[1];
                }
            } else {
                // an earthquake that is not new only refreshes the stored data and the views
                if (!EqUtils.isNewEarthquake(appContext, eqDataStr)) {
                    EqUtils.saveOverlays(appContext, "eqData", EqMessagingService.overlays, null, "OLDER_THAN_ONE_DAY");
                    if (!AppConfig.isLoading) {
                        if (AppConfig.isRefreshing) {
                            if (EqUtils.overlays == null && listFragment != null) {
                                EqUtils.initOverlays();
                                updateQuakeList(EqUtils.overlays);
                            }
                            AppConfig.loadCount = updateSelectedOverlay(AppConfig.selectedIndex);
                        } else {
                            if (listFragment != null) {
                                updateQuakeList(EqMessagingService.overlays);
                            }
                        }
                        refreshAlertViews();
                        if (EqMessagingService.overlays.size() > 0) {
                            refreshMapMarkers();
                            clearMarkers(googleMap, appContext);
                            refreshMapIcons();
                            updateSelectedMarker();
                        }
                    }
                    postToMainThread();
                    if (refreshTimer != null) refreshTimer.cancel();
                    if (refreshTimer != null) refreshTimer.start();
                    readKpIndex();
                    EqMessagingService.releaseSemaphore();
                    return;
                }

                boolean modify;
                if (!AppConfig.isLoading) {
                    if (eqDataStr.action.equals("create")) {
                        index = EqMessagingService.updateExistingEvent(eqDataStr, appContext, googleMap, EqMessagingService.overlays, true, ignoreDelay);
                        if (index == -1) {
                            modify = EqUtils.addOverlay(appContext, EqMessagingService.overlays, "eqData", eqDataStr, "OLDER_THAN_ONE_DAY")[1];

                        } else {
                            // The list is saved before the index is looked up again with both
                            // flags false, so the selected index refers to the list as saved.
                            modify = EqUtils.saveOverlays(appContext, "eqData", EqMessagingService.overlays, null, "OLDER_THAN_ONE_DAY")[1];
                            index = EqMessagingService.updateExistingEvent(eqDataStr, appContext, googleMap, EqMessagingService.overlays, false, false);
                            if (isAlertsEnabled) {
                                if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                    AppConfig.selectedIndex = index;
                                } else {
                                    AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                                }
                            } else {
                                if (AppConfig.isSnapToGrid) {
                                    if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                        AppConfig.selectedIndex = index;
                                    } else {
                                        AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                                    }
                                } else {
                                    if (!userIdle) {
                                        AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                                    } else {
                                        AppConfig.selectedIndex = index;
                                    }
                                }
                            }
                        }
                    } else {
                        if (eqDataStr.action.equals("update")) {
                            index = EqMessagingService.updateExistingEvent(eqDataStr, appContext, googleMap, EqMessagingService.overlays, true, ignoreDelay);
                            if (index == -1) {
                                modify = EqUtils.addOverlay(appContext, EqMessagingService.overlays, "eqData", eqDataStr, "OLDER_THAN_ONE_DAY")[1];
                            } else {
                                modify = EqUtils.saveOverlays(appContext, "eqData", EqMessagingService.overlays, null, "OLDER_THAN_ONE_DAY")[1];
                                index = EqMessagingService.updateExistingEvent(eqDataStr, appContext, googleMap, EqMessagingService.overlays, false, false);
                                if (isAlertsEnabled) {
                                    if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                        AppConfig.selectedIndex = index;
                                    } else {
                                        AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                                    }
                                } else {
                                    if (AppConfig.isSnapToGrid) {
                                        if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                            AppConfig.selectedIndex = index;
                                        } else {
                                            AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                                        }
                                    } else {
                                        if (!userIdle) {
                                            AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                                        } else {
                                            AppConfig.selectedIndex = index;
                                        }
                                    }
                                }
                                title = getString(R.string.modified_earthquake_event) + ",,  ";
                                if (handlingMessage) {
                                    title = getString(R.string.earthquake_event) + ", ";
                                }
                                //populate eqDataStr1 with the old data we need to compare with the new data
                                eqDataStr1 = index >= 0 ? EqMessagingService.overlays.get(index).eqDataStruct : new EqDataStruct();

                                double mag1 = eqDataStr1.magOld; //old magnitude
                                // A magOld of 0 means no earlier magnitude is known, so no upgrade
                                // or downgrade is reported. Equal magnitudes also report nothing.
                                if (Double.compare(mag1, 0) != 0 && Double.compare(mag1, eqDataStr.mag) != 0) {
                                    if (Double.compare(mag1, eqDataStr.mag) > 0) {
                                        EqMessagingService.magChanged = true;
                                        title = getString(R.string.downgraded_earthquake_event) + ", " + eqDataStr.mag + ", " + getString(R.string.from_magnitude) + ", " + mag1 + "" + ",,  ";
                                    }

                                    if (Double.compare(mag1, eqDataStr.mag) < 0) {
                                        upgrade = true;
                                        EqMessagingService.magChanged = true;
                                        title = getString(R.string.upgraded_earthquake_event) + ", " + eqDataStr.mag + ", " + getString(R.string.from_magnitude) + ", " + mag1 + "" + ",,  ";
                                    }
                                }
                            }
                        } else {
                            modify = false;
                            index = -1;
                        }
                    }
                    // notifyEarthquake runs for every non-loading event that reaches here,
                    // whatever the alert thresholds.
                    notifyEarthquake(eqDataStr);
                } else {
                    // While loading, the list is left untouched and only the marker action and
                    // alert gate are set. markerAction 0 marks a new event and 2 an update.
                    if (eqDataStr.action.equals("create")) {
                        AppConfig.markerAction = 0;
                        toneFound = AppConfig.isSoundEnabled && !EqMessagingService.isStaleAndDistant(eqDataStr);
                    } else if (eqDataStr.action.equals("update")) {
                        AppConfig.markerAction = 2;
                        toneFound = AppConfig.isOffline && !EqMessagingService.isStaleAndDistant(eqDataStr);
                    }
                    modify = false;
                    index = -1;
                }

                double depth = eqDataStr.depth;
                String depthUnit = getString(R.string.depth_km);
                // Depths of 1 or less use the singular unit. The imperial branch below decides its
                // unit again from the converted value.
                if (Double.compare(depth, 1) <= 0) {
                    depthUnit = "kilometer";
                }
                if (AppConfig.unitSystem.equals("imperial")) {
                    // Kilometres to miles: a depth of 10 km gives 6.2137 before EqUtils.round(…,
                    // 1).
                    depth = EqUtils.round(eqDataStr.depth * 0.62137, 1);
                    depthUnit = Double.compare(depth, 1) <= 0 ? "mile" : "miles";
                }
                ZoneStructv2 zoneToShow = EqMessagingService.findActiveZone(appContext, eqDataStr);
                String zoneShow = "";
                if (EqMessagingService.isWithinRadius(eqDataStr)) {
                    zoneShow = getString(R.string.global_mode_title);
                } else if (zoneToShow != null) {
                    zoneShow = getString(R.string.located_in) + ", " + zoneToShow.zoneName;
                }

                String regionName = expandCompassDirections(eqDataStr.flynn_region);

                summary = " " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName;
                summarySpeech = " " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName;
                if (modify) {
                    title = getString(R.string.updated_earthquake_event) + ", ";
                    summarySpeech = getString(R.string.updated_earthquake_event) + ", " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName;
                }
                // Relative time uses minute resolution and switches to a date after one week.
                summary = summary + " , " + DateUtils.getRelativeDateTimeString(appContext, eqDataStr.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + " , ";
                summary = summary + " " + getString(R.string.magnitude_class) + ",, ";
                summarySpeech = summarySpeech + ",, " + getString(R.string.magnitude_class) + ",, ";

                // The bands are contiguous (3.9 is Minor, 3.91 is light), so only a NaN magnitude
                // reaches the final else, with level 0.
                int seismicLevel;
                if (eqDataStr.mag < 2.0) {
                    summary = summary + " " + getString(R.string.Micro) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Micro) + ",, ";
                    seismicLevel = 1;
                } else if (eqDataStr.mag >= 2.0 && eqDataStr.mag <= 3.9) {
                    summary = summary + " " + getString(R.string.Minor) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Minor) + ",, ";
                    seismicLevel = 1;
                } else if (eqDataStr.mag > 3.9 && eqDataStr.mag <= 4.9) {
                    summary = summary + " " + getString(R.string.light) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.light) + ",, ";
                    seismicLevel = 1;
                } else if (eqDataStr.mag > 4.9 && eqDataStr.mag <= 5.9) {
                    summary = summary + " " + getString(R.string.moderate) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.moderate) + ",, ";
                    seismicLevel = 2;
                } else if (eqDataStr.mag > 5.9 && eqDataStr.mag <= 6.9) {
                    summary = summary + " " + getString(R.string.Strong) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Strong) + ",, ";
                    seismicLevel = 2;
                } else if (eqDataStr.mag > 6.9 && eqDataStr.mag <= 7.9) {
                    summary = summary + " " + getString(R.string.Major) + ",, ";
                    summarySpeech = summarySpeech + " " + getString(R.string.Major) + ",, ";
                    seismicLevel = 3;
                } else if (eqDataStr.mag > 7.9) {
                    // For a Great event, summary and summarySpeech are rebuilt from scratch,
                    // dropping the parts appended earlier.
                    summary = getString(R.string.Great) + ",, " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName + " , " + DateUtils.getRelativeDateTimeString(getApplicationContext(), eqDataStr.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + ".";
                    summarySpeech = getString(R.string.Great) + ",, " + getString(R.string.earthquake_located_in) + ", " + zoneShow + ", " + regionName + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                    seismicLevel = 3;
                } else {
                    seismicLevel = 0;
                }

                setSeismicLevelIcon(seismicLevel);

                // When the magnitude changed, the title already states the new and old magnitude,
                // so the summary leaves the magnitude out.
                if (!EqMessagingService.magChanged) {
                    summary = summary + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + ".";
                    // Above 7.9 the spoken summary was fully built in the Great branch, so nothing
                    // more is appended to it.
                    if (eqDataStr.mag <= 7.9) {
                        if (eqDataStr.mag >= AppConfig.markerScale) {
                            summarySpeech = summarySpeech + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        } else {
                            summarySpeech = summarySpeech + ", " + getString(R.string.earthquake_magnitude) + ", " + eqDataStr.mag + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        }
                    }
                } else {
                    summary = summary + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + ".";
                    if (eqDataStr.mag <= 7.9) {
                        if (eqDataStr.mag >= AppConfig.markerScale) {
                            summarySpeech = summarySpeech + ", " + getString(R.string.earthquake_depth) + ", " + EqUtils.formatNumber(depth) + " " + depthUnit + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        } else {
                            summarySpeech = summarySpeech + " , " + DateUtils.getRelativeTimeSpanString(eqDataStr.time.getTime()) + ".";
                        }
                    }
                }
            }

            // index is non-negative after a delete, after an update, or after a create that
            // matched an existing entry. All of these take the existing-event branch. It stays -1
            // for new events and while loading.
            if (!AppConfig.isLoading) {
                if (index >= 0) {
                    double magOld = eqDataStr.magOld;
                    if (eqDataStr1 != null) {
                        magOld = eqDataStr1.magOld;
                    }
                    // reset the selected earthquake to the one selected when the notification was triggered
                    if (isAlertsEnabled) {
                        if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                            AppConfig.selectedIndex = index;
                        } else {
                            AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                        }
                    } else {
                        if (AppConfig.isSnapToGrid) {
                            if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                AppConfig.selectedIndex = index;
                            } else {
                                AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                            }

                        } else {
                            if (!userIdle) {
                                AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                            } else {
                                AppConfig.selectedIndex = index;
                            }
                        }
                    }

                    // markerAction 2 marks the event as an update. Update alerts respect
                    // alertOnUpdate and exclusions.
                    AppConfig.markerAction = 2;
                    if (AppConfig.isOffline && !EqMessagingService.isStaleAndDistant(eqDataStr)) {
                        toneFound = true;
                    }
                    // set the alert type for sounds and notifications icons
                    if (EqMessagingService.magChanged && AppConfig.isRotateEnabled && !EqMessagingService.isStaleAndDistant(eqDataStr)) {
                        // if there was a change with the magnitude
                        if (Double.compare(Math.abs(eqDataStr.magIni - eqDataStr.mag), AppConfig.smoothingFactor) > 0 || Double.compare(Math.abs(magOld - eqDataStr.mag), AppConfig.smoothingFactor) > 0) {
                            // Any one of the three magnitudes at or above the minimum is enough,
                            // so a downgrade from above the minimum to below it still alerts.
                            if (eqDataStr.mag >= AppConfig.zoomFactor || magOld >= AppConfig.zoomFactor || eqDataStr.magIni >= AppConfig.zoomFactor) {
                                toneFound = true;
                            }
                        }
                    }
                    summary = title + summary;
                    summarySpeech = title + summarySpeech;
                    isOld = true;

                } else {
                    // markerAction 0 marks the event as new. New-event alerts respect alertOnNew
                    // and exclusions.
                    AppConfig.markerAction = 0;
                    if (AppConfig.isSoundEnabled && !EqMessagingService.isStaleAndDistant(eqDataStr)) {
                        toneFound = true;
                    }

                    // A Great event's summary already starts with its class, so no title is
                    // prefixed.
                    if (!(eqDataStr.mag > 7.9)) {
                        summary = title + summary;
                    }

                    // The event has just been added, so it is looked up again to get its position
                    // in the list.
                    int index2 = EqMessagingService.updateExistingEvent(eqDataStr, appContext, googleMap, EqMessagingService.overlays, true, ignoreDelay);
                    if (isAlertsEnabled) {
                        if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                            AppConfig.selectedIndex = index2;
                        } else {
                            AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                        }
                    } else {
                        if (AppConfig.isSnapToGrid) {
                            if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                AppConfig.selectedIndex = index2;
                            } else {
                                AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                            }
                        } else {
                            if (!userIdle) {
                                AppConfig.selectedIndex = EqMessagingService.indexOfId(EqMessagingService.overlays, triggeredTime, true);
                            } else {
                                AppConfig.selectedIndex = index2;
                            }
                        }
                    }
                }
            } else {
                summary = getString(R.string.earthquake_report) + ", " + summary;
            }
        }
        // The same view refresh runs here as on the not-new path, so the list, zone filter and
        // markers match the changed data.
        if (!AppConfig.isLoading) {
            if (AppConfig.isRefreshing) {
                if (EqUtils.overlays == null && listFragment != null) {
                    EqUtils.initOverlays();
                    updateQuakeList(EqUtils.overlays);
                }
                AppConfig.loadCount = updateSelectedOverlay(AppConfig.selectedIndex);
            } else {
                if (listFragment != null) {
                    updateQuakeList(EqMessagingService.overlays);
                }
            }

            refreshAlertViews();

            // Markers are rebuilt only when there are events. An empty list leaves the map as it
            // is.
            if (EqMessagingService.overlays.size() > 0) {
                refreshMapMarkers();
                clearMarkers(googleMap, appContext);
                postToMainThread();
                refreshMapIcons();
                updateSelectedMarker();
            }
        }

        boolean useUserRadius = false;
        boolean toneFound2 = false;
        boolean toneFound3 = false;
        boolean toneFound4 = false;

        // toneFound is only a gate here. Inside this block it is replaced by whether any of the
        // message, sound or voice thresholds was met.
        if (toneFound) {
            if (eqDataStr != null) {
                // A user position of exactly 0,0 is treated as unset, and the radius check is
                // skipped.
                if (AppConfig.userLatitude != 0.0f || AppConfig.userLongitude != 0.0f) {
                    Location location1 = new Location("");
                    location1.setLatitude(AppConfig.userLatitude);
                    location1.setLongitude(AppConfig.userLongitude);

                    Location earthQuakeLocation = new Location("");
                    earthQuakeLocation.setLatitude(eqDataStr.lat); //Earthquake Latitude
                    earthQuakeLocation.setLongitude(eqDataStr.lon);//Earthquake Longitude
                    // distanceTo returns metres as a float, and the cast truncates it, so
                    // userRadius is compared in whole metres.
                    int distanceInM = (int) location1.distanceTo(earthQuakeLocation);
                    if (distanceInM <= AppConfig.maxCacheBytes) {
                        useUserRadius = true;
                    }
                }
                ZoneStructv2 zoneStruct = EqMessagingService.findActiveZone(appContext, eqDataStr);
                boolean useMinMagZone = false;
                if (zoneStruct != null) {
                    useMinMagZone = true;
                }
                double minMag;

                // thresholds for message, sound and voice alerts
                if (useUserRadius) {
                    minMag = AppConfig.minRadius;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound2 = true;
                    }
                    minMag = AppConfig.boundsPadding;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound3 = true;
                    }
                    minMag = AppConfig.scaleFactor;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound4 = true;
                    }

                } else if (useMinMagZone) {
                    minMag = zoneStruct.minMagMessage;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound2 = true;
                    }
                    minMag = zoneStruct.minMagSound;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound3 = true;
                    }
                    minMag = zoneStruct.minMagVoice;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound4 = true;
                    }

                } else {
                    minMag = AppConfig.maxRadius;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound2 = true;
                    }
                    minMag = AppConfig.alertThreshold;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound3 = true;
                    }
                    minMag = AppConfig.maxMagnitude;
                    if (Double.compare(eqDataStr.mag, minMag) >= 0) {
                        toneFound4 = true;
                    }

                }
            }
            toneFound = false;
            if (toneFound2 || toneFound3 || toneFound4) {
                toneFound = true;
            }
        }
        // Upgrade gives alertType 5, and any other magnitude change gives 6. Existing events not
        // coming from a message give 7. Otherwise alertType keeps its previous value.
        if (EqMessagingService.magChanged) {
            if (upgrade) {
                AppConfig.alertType = 5;
            } else {
                AppConfig.alertType = 6;
            }
        } else {
            if (isOld) {
                if (!handlingMessage) {
                    AppConfig.alertType = 7;
                }
            }
        }
        if (AppConfig.isVoiceEnabled) {
            // With speech enabled, a notification is sent only if at least one threshold was met.
            if (!(toneFound2 || toneFound3 || toneFound4)) {
                toneFound = false;
            } else {
                if (handlingMessage) toneFound = true;
            }
            if (toneFound) {
                // choose between the spoken summary and the plain summary
                summary = (!AppConfig.isVisible ? AppConfig.speechSummaryInBackground : AppConfig.speechSummaryInForeground) ? summarySpeech : summary;
                notifyUser(summary, AppConfig.alertType, toneFound4, toneFound3);
            }
        } else {
            if (toneFound) {
                // Without speech, the voice flag is dropped while in the background.
                if (!AppConfig.isVisible) {
                    toneFound4 = false;
                }
                if (EqMessagingService.magChanged) {
                    int alertMode = AppConfig.alertMode;
                }
                notifyUser(summary, AppConfig.alertType, toneFound4, toneFound3);
            }

        }
        if (!AppConfig.isLoading) {
            if ((toneFound2 || toneFound3 || toneFound4)) {
                // With a filter active, the overlay is not highlighted, but the selected entry is
                // still flagged.
                if (!AppConfig.isRefreshing) {
                    if (isAlertsEnabled) {
                        if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                            highlightOverlay(AppConfig.selectedIndex, EqMessagingService.overlays);
                        }
                    } else {
                        if (AppConfig.isSnapToGrid) {
                            if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                                highlightOverlay(AppConfig.selectedIndex, EqMessagingService.overlays);
                            }
                        } else {
                            if (userIdle) {
                                highlightOverlay(AppConfig.selectedIndex, EqMessagingService.overlays);
                            }
                        }
                    }
                }
                if (EqMessagingService.overlays.size() > 0) {
                    // selectedIndex can be -1 or past the end after the lookups above, so it is
                    // range-checked before use.
                    if (AppConfig.selectedIndex >= 0 && AppConfig.selectedIndex < EqMessagingService.overlays.size()) {
                        EqMessagingService.overlays.get(AppConfig.selectedIndex).isSelected = true;
                        cleanUpResources();
                    }
                }
            }
            // The camera moves only in the foreground, and only when the selection follows the new
            // event.
            if (AppConfig.isVisible) {
                if ((toneFound2 || toneFound3 || toneFound4)) {
                    if (isAlertsEnabled) {
                        if ((AppConfig.isVisible || handlingMessage) && userIdle) {
                            moveCameraToSelected(true, null);
                        }
                    } else {
                        if (AppConfig.isSnapToGrid && (AppConfig.isVisible || handlingMessage) && userIdle) {
                            moveCameraToSelected(true, null);
                        }
                    }
                }
            }
        }

        // The views and refreshTimer are refreshed after every processed event, before processing
        // is ended.
        refreshAlertViews();
        if (refreshTimer != null) refreshTimer.cancel();
        if (refreshTimer != null) refreshTimer.start();
        readKpIndex();
        EqMessagingService.releaseSemaphore();
    }
    private ValueAnimator adLoader;
    private int listPaddingTop, listPaddingBottom, lastEventIndex;
    @Nullable
    public EqMapsActivity mapActivity;

    /**
     * Shows a date picker for the end of the search range and, on OK, writes the chosen day to
     * AppConfig.sortOrder. Dates earlier than the day parsed from AppConfig.searchQuery are
     * refused.
     */
    private void showEndDatePicker(TextView dateText) {
        if (appContext == null) return;
        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(LayoutIds.dialogEndDate, null);
        TextView titleView = mainView.findViewById(ResourceIds.endDateMessage);
        final DatePicker datePicker = mainView.findViewById(ResourceIds.endDatePicker);
        // This pattern is the same one used when writing sortOrder on OK, so reopening the dialog
        // starts at the last chosen day.
        Date definedDate = DateFormatter.parseDate(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        int year = DateFormatter.getYear(definedDate);
        int month = DateFormatter.getMonth(definedDate);
        int day = DateFormatter.getDay(definedDate);
        final Date maxDate = DateFormatter.parseDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        final String minString = getString(StringIds.minDate) + ": " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern);
        titleView.setTextColor(getResources().getColor(ColorIds.textNormal));
        titleView.setText(minString);
        AlertDialog.Builder builder = createAlertDialogBuilder(appContext);
        builder.setView(mainView);
        builder.setTitle(getString(StringIds.selectEndDate));
        builder.setPositiveButton("OK", (dialog, which) -> {
            // GregorianCalendar.set takes the same zero-based month as DatePicker.getMonth, so the
            // value is passed on unchanged.
            listPaddingTop = datePicker.getYear();
            listPaddingBottom = datePicker.getMonth();
            lastEventIndex = datePicker.getDayOfMonth();
            GregorianCalendar gc = new GregorianCalendar();
            // The time is fixed at 23:59:59 so the whole selected day falls inside the range.
            gc.set(listPaddingTop, listPaddingBottom, lastEventIndex, 23, 59, 59);
            dateText.setText(DateFormatter.format(gc.getTime(), AppConfig.dateFormatPattern));
            AppConfig.sortOrder = DateFormatter.format(gc.getTime(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            dialog.dismiss();
        });
        AlertDialog dialog = builder.show();
        // The positive button exists only once the dialog is shown, so it is looked up after
        // builder.show().
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // DatePicker.init takes a zero-based month, so one is subtracted here. The listener fires
        // only on later changes, not for this initial date.
        datePicker.init(year, month - 1, day, (view, newYear, newMonth, newDay) -> {
            listPaddingTop = datePicker.getYear();
            listPaddingBottom = datePicker.getMonth();
            lastEventIndex = datePicker.getDayOfMonth();
            GregorianCalendar gc = new GregorianCalendar();
            gc.set(listPaddingTop, listPaddingBottom, lastEventIndex, 23, 59, 59);
            // compareTo > 0 means maxDate is after the chosen day's 23:59:59. Picking the same
            // calendar day as maxDate is therefore still accepted.
            if (maxDate.compareTo(gc.getTime()) > 0) {
                String titleTxt = getString(StringIds.endDateTooEarly) + " - " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern) + "!";
                titleView.setVisibility(View.VISIBLE);
                // OK stays disabled until a day on or after maxDate is picked again.
                okButton.setEnabled(false);
                titleView.setTextColor(getResources().getColor(ColorIds.textError));
                titleView.setText(titleTxt);
            } else {
                titleView.setVisibility(View.VISIBLE);
                okButton.setEnabled(true);
                String titleTxt = getString(StringIds.minDate) + ": " + DateFormatter.format(maxDate, AppConfig.dateFormatPattern);
                titleView.setTextColor(getResources().getColor(ColorIds.textNormal));
                titleView.setText(titleTxt);
            }
        });
        dialog.show();
    }

    /**
     * Shows a dialog with the event details and the estimated P- and S-wave arrival times,
     * refreshed every second while the dialog is open.
     */
    private void openEventOnMap(EqDataStruct quake) {
        if (appContext == null) return;
        // Wave times and distance are shown only when the user position (userLatitude, userLongitude)
        // is not 0,0. The same test is repeated inside the refresh loop.
        boolean showWaveInfo = !(AppConfig.userLatitude == 0f && AppConfig.userLongitude == 0f);
        // Only one wave dialog may be open at a time. The flag is cleared by the Close and cancel
        // listeners.
        if (waveDialogShown) return;
        waveDialogShown = true;
        logScreenView("Wave Arrival info");
        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(LayoutIds.dialogWaveArrival, null);
        AlertDialog.Builder builder = createAlertDialogBuilder(appContext);
        builder.setView(layout);
        TextView quakeInfo = layout.findViewById(ResourceIds.waveEventInfo);
        TextView pWaveInfo = layout.findViewById(ResourceIds.wavePArrival);
        TextView sWaveInfo = layout.findViewById(ResourceIds.waveSArrival);
        double pWaveRemainSec;
        double sWaveRemainSec;
        if (showWaveInfo) {
            float distanceKm = EqUtils.getDistance(quake);
            // Piecewise cubic fits of the travel time in minutes over the distance, one per 1000 km
            double pSecA = 0d, pSecB = 0d;
            double sSecA = 0d, sSecB = 0d;
            double pMinA = 0d, pMinB = 0d;
            double sMinA = 0d, sMinB = 0d;
            // Each band is half-open, [n*1000, (n+1)*1000) km. For a distance below 0, from 18000
            // km up, or NaN, no band matches and every coefficient stays 0. Both times then come
            // out as 0 s, so the arrivals equal the event time.
            if (distanceKm >= 0 && distanceKm < 1000) {
                pSecA = -5.823914620533294E-11d;
                pSecB = -1.4730905791705379E-58d;
                pMinA = 0.0021582391462053327d;
                pMinB = 0d;
                sSecA = -2.0756581233387824E-10d;
                sSecB = 1.8743891460465377E-58d;
                sMinA = 0.004107565812333879d;
                sMinB = 0d;
            } else if (distanceKm >= 1000 && distanceKm < 2000) {
                pSecA = 9.119573102666469E-11d;
                pSecB = -4.483046316959929E-07d;
                pMinA = 0.002606543777901326d;
                pMinB = 0.14943487723199764d;
                sSecA = 2.378290616693913E-10d;
                sSecB = -1.3361846220098086E-06d;
                sMinA = 0.005443750434343687d;
                sMinB = 0.44539487400326955d;
            } else if (distanceKm >= 2000 && distanceKm < 3000) {
                pSecA = -2.0654377790132582E-10d;
                pSecB = 1.3381324218719502E-06d;
                pMinA = -0.0009663303292345605d;
                pMinB = 2.2324811941919265d;
                sSecA = -1.437504343436869E-10d;
                sSecB = 9.532923540686604E-07d;
                sMinA = 0.0008647964821867487d;
                sMinB = 2.6072410941013557d;
            } else if (distanceKm >= 3000 && distanceKm < 4000) {
                pSecA = 2.349793805786386E-10d;
                pSecB = -2.6355760044477298E-06d;
                pMinA = 0.01095479494972448d;
                pMinB = -9.688644084767114d;
                sSecA = 1.371726757053563E-10d;
                sSecB = -1.575015636372728E-06d;
                sMinA = 0.008449720453510915d;
                sMinB = -4.97768287722281d;
            } else if (distanceKm >= 4000 && distanceKm < 5000) {
                pSecA = -1.333737444132287E-10d;
                pSecB = 1.784661495454678E-06d;
                pMinA = -0.006726155049885152d;
                pMinB = 13.885955914712396d;
                sSecA = -1.0494026847773825E-10d;
                sSecB = 1.3303396938244065E-06d;
                sMinA = -0.003171700867277624d;
                sMinB = 10.51754555049524d;
            } else if (distanceKm >= 5000 && distanceKm < 6000) {
                pSecA = 9.851559707427616E-11d;
                pSecB = -1.693678626857895E-06d;
                pMinA = 0.010665545561677713d;
                pMinB = -15.100211771225712d;
                sSecA = 8.258839820559675E-11d;
                sSecB = -1.4825903064256188E-06d;
                sMinA = 0.010892949133972502d;
                sMinB = -12.923537784921635d;
            } else if (distanceKm >= 6000 && distanceKm < 7000) {
                pSecA = -6.068864388387597E-11d;
                pSecB = 1.1719977103888435E-06d;
                pMinA = -0.006528512461802718d;
                pMinB = 19.287904275735148d;
                sSecA = -1.2541332434464875E-10d;
                sSecB = 2.2614406994788E-06d;
                sMinA = -0.011571236901454012d;
                sMinB = 32.004834285931395d;
            } else if (distanceKm >= 7000 && distanceKm < 8000) {
                pSecA = 4.4238978461227714E-11d;
                pSecB = -1.0314823588583338E-06d;
                pMinA = 0.008895848022927524d;
                pMinB = -16.702270188635413d;
                sSecA = 2.1906489917299824E-10d;
                sSecB = -4.9726019943917865E-06d;
                sMinA = 0.039067061955640095d;
                sMinB = -86.15119638062153d;
            } else if (distanceKm >= 8000 && distanceKm < 9000) {
                pSecA = -1.626726996103488E-11d;
                pSecB = 4.206676032759684E-07d;
                pMinA = -0.002721351674146894d;
                pMinB = 14.276929003563033d;
                sSecA = -2.5084627234734424E-10d;
                sSecB = 6.305266122096432E-06d;
                sMinA = -0.05115588297626566d;
                sMinB = 154.44332343779382d;
            } else if (distanceKm >= 9000 && distanceKm < 10000) {
                pSecA = 2.0830101382911807E-11d;
                pSecB = -5.809614230105921E-07d;
                pMinA = 0.006293309562432151d;
                pMinB = -12.767054706174102d;
                sSecA = 1.8432019021637862E-10d;
                sSecB = -5.444228367124084E-06d;
                sMinA = 0.05458956742671899d;
                sMinB = -162.79302777116013d;
            } else if (distanceKm >= 10000 && distanceKm < 11000) {
                pSecA = -6.705313557061235E-11d;
                pSecB = 2.0555356855951323E-06d;
                pMinA = -0.020071661523625096d;
                pMinB = 75.11618224735005d;
                sSecA = -8.643448851817027E-11d;
                sSecB = 2.6784119949123825E-06d;
                sMinA = -0.026636836193645676d;
                sMinB = 107.96165096338876d;
            } else if (distanceKm >= 11000 && distanceKm < 12000) {
                pSecA = 4.738244089953758E-11d;
                pSecB = -1.720838337919815E-06d;
                pMinA = 0.021468452735039327d;
                pMinB = -77.1975700344195d;
                sSecA = 6.141776385630246E-11d;
                sSecB = -2.2007123334452176E-06d;
                sMinA = 0.027033531418287928d;
                sMinB = -88.82969694703445d;
            } else if (distanceKm >= 12000 && distanceKm < 13000) {
                pSecA = -2.2476628027537975E-11d;
                pSecB = 7.940881434549049E-07d;
                pMinA = -0.008710665041457313d;
                pMinB = 43.51890107156706d;
                sSecA = -5.923656690703959E-11d;
                sSecB = 2.1428435740350963E-06d;
                sMinA = -0.02508913947147584d;
                sMinB = 119.66098661202062d;
            } else if (distanceKm >= 13000 && distanceKm < 14000) {
                pSecA = 4.252407121061432E-11d;
                pSecB = -1.7409391268330346E-06d;
                pMinA = 0.0242446894722859d;
                pMinB = -99.28763515465353d;
                sSecA = 7.552850377185591E-11d;
                sSecB = -3.112994182441828E-06d;
                sMinA = 0.04323675136272418d;
                sMinB = 176.4178736695128d;
            } else if (distanceKm >= 14000 && distanceKm < 15000) {
                pSecA = -4.761965681491931E-11d;
                pSecB = 2.045097450239378E-06d;
                pMinA = -0.02875982260672787d;
                pMinB = 148.06675454741074d;
                sSecA = -4.287744818038404E-11d;
                sSecB = 1.8600557995522494E-06d;
                sMinA = -0.026385948385192908d;
                sMinB = 148.48805848743362d;
            } else if (distanceKm >= 15000 && distanceKm < 16000) {
                pSecA = 4.795455604906291E-11d;
                pSecB = -2.255742128639822E-06d;
                pMinA = 0.035752771076460126d;
                pMinB = -174.49621386852925d;
                sSecA = -4.018711050319765E-12d;
                sSecB = 1.114126286993573E-07d;
                sMinA = -0.00015630082239952552d;
                sMinB = 17.339820673466697d;
            } else if (distanceKm >= 16000 && distanceKm < 17000) {
                pSecA = -4.419856738133234E-11d;
                pSecB = 2.1676077960191503E-06d;
                pMinA = -0.03502082771808343d;
                pMinB = 202.96297970236972d;
                sSecA = 5.895229238166309E-11d;
                sSecB = -2.91119553603582E-06d;
                sMinA = 0.048205429813363315d;
                sMinB = -240.5894093839351d;
            } else if (distanceKm >= 17000 && distanceKm < 18000) {
                pSecA = 2.883971347626647E-11d;
                pSecB = -1.5573445277183893E-06d;
                pMinA = 0.028303361785454742d;
                pMinB = -155.87409415101325d;
                sSecA = -3.179045847633262E-11d;
                sSecB = 1.7166847577219614E-06d;
                sMinA = -0.030468535180518973d;
                sMinB = 205.22972558139784d;
            }
            // The cubic a·d³ + b·d² + c·d + e gives minutes, and the factor 60 turns it into
            // seconds. For d = 500 km the first band gives P ≈ 1.072 min ≈ 64.3 s and S ≈ 2.028
            // min ≈ 121.7 s.
            pWaveRemainSec = (pSecA * Math.pow(distanceKm, 3) + pSecB * Math.pow(distanceKm, 2) + pMinA * distanceKm + pMinB) * 60d;
            sWaveRemainSec = (sSecA * Math.pow(distanceKm, 3) + sSecB * Math.pow(distanceKm, 2) + sMinA * distanceKm + sMinB) * 60d;
        } else {
            pWaveRemainSec = 0d;
            sWaveRemainSec = 0d;
        }

        // The dialog text is rebuilt on every run so the relative times ("in 20 seconds", "1
        // minute ago") keep counting.
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String quakeInfoStr = "<b>" + quake.flynn_region + "</b>";
                    // The event time is shown at minute resolution, while the wave arrivals below
                    // use second resolution so they change on each refresh.
                    quakeInfoStr += "<br/><b>" + DateUtils.getRelativeDateTimeString(appContext, quake.time.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "</b><br/>";
                    quakeInfoStr += "UTC: <b>" + DateFormatter.format(quake.time, AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + "</b><br/>";
                    quakeInfoStr += appContext.getString(StringIds.magnitudeLabel) + quake.mag + " " + quake.magtype + "</b><br/>";
                    double depth;
                    if (AppConfig.unitSystem.equals("metric")) {
                        quakeInfoStr += appContext.getString(StringIds.depthLabel) + quake.depth + " km</b><br/>";
                    } else {
                        // Converts km to miles and rounds to one decimal, for example 10 km → 6.2
                        // mi.
                        depth = EqUtils.round(quake.depth * 0.62137, 1);
                        quakeInfoStr += appContext.getString(StringIds.depthLabel) + EqUtils.formatNumber(depth) + " mi</b><br/>";
                    }
                    // Coordinates and distance are shown only when both lat and lon are nonzero.
                    // An event exactly on the equator or the prime meridian shows neither.
                    if (quake.lon != 0 && quake.lat != 0) {
                        String[] coords = EqUtils.formatCoordinates(quake.lat, quake.lon);
                        quakeInfoStr += appContext.getString(StringIds.latitudeLabel) + coords[0] + "</b><br/>";
                        quakeInfoStr += appContext.getString(StringIds.longitudeLabel) + coords[1] + "</b><br/>";
                        if (AppConfig.userLatitude == 0f && AppConfig.userLongitude == 0f) {
                            quakeInfoStr += appContext.getString(StringIds.distanceUnknown);
                        } else {
                            int distanceKm = EqUtils.getDistance(quake);
                            if (AppConfig.unitSystem.equals("metric")) {
                                quakeInfoStr += appContext.getString(StringIds.distanceLabel) + distanceKm + " km</b> " + appContext.getString(StringIds.fromYourLocation) + "<br/>";
                            } else {
                                quakeInfoStr += appContext.getString(StringIds.distanceLabel) + distanceKm + " mi</b> " + appContext.getString(StringIds.fromYourLocation) + "<br/>";
                            }
                        }
                    }
                    long magBucket = EqUtils.magnitudeToIntensity((float) quake.mag);
                    quakeInfoStr += appContext.getString(StringIds.magnitudeBucketLabel) + ": " + "<b>" + EqUtils.intensityToString(magBucket) + "</b><br/>";
                    Spanned result = Html.fromHtml(quakeInfoStr);
                    quakeInfo.setText(result, TextView.BufferType.SPANNABLE);
                    if (showWaveInfo) {
                        // The offset is added to the event time. For 64.3 s, 64300 ms is added.
                        long pWaveArrivalMs = quake.time.getTime() + (long) (pWaveRemainSec * 1000f);
                        long sWaveArrivalMs = quake.time.getTime() + (long) (sWaveRemainSec * 1000f);

                        String pWaveArrivalStr = DateUtils.getRelativeDateTimeString(appContext, pWaveArrivalMs, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "<br/>";
                        String sWaveArrivalStr = DateUtils.getRelativeDateTimeString(appContext, sWaveArrivalMs, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0) + "<br/>";
                        pWaveInfo.setText(Html.fromHtml(pWaveArrivalStr + DateFormatter.format(new Date(pWaveArrivalMs), AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + " UTC"), TextView.BufferType.SPANNABLE);
                        sWaveInfo.setText(Html.fromHtml(sWaveArrivalStr + DateFormatter.format(new Date(sWaveArrivalMs), AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern) + " UTC"), TextView.BufferType.SPANNABLE);

                    } else {
                        // Without wave data, the P and S rows are hidden and the title is replaced
                        // by the "unavailable" text.
                        TextView waveInfoView = layout.findViewById(ResourceIds.waveInfoTitle);
                        layout.findViewById(ResourceIds.wavePLabel).setVisibility(View.GONE);
                        layout.findViewById(ResourceIds.waveSLabel).setVisibility(View.GONE);
                        waveInfoView.setText(appContext.getString(StringIds.waveInfoUnavailable));
                        pWaveInfo.setVisibility(View.GONE);
                        sWaveInfo.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Skip this refresh; the next scheduled run tries again
                } finally {
                    // The run re-posts itself in finally, so it repeats every second even after a
                    // failed pass. It stops only when the callbacks are removed in the Close,
                    // cancel or dismiss listeners.
                    waveInfoHandler.postDelayed(this, 1000);
                }
            }
        };
        // Delay 0 puts the first fill on the next pass of the message loop, so the text is set
        // right after the dialog appears rather than after a second.
        waveInfoHandler.postDelayed(updateRunnable, 0);
        builder.setPositiveButton("Close", (dialog, which) -> {
            waveDialogShown = false;
            // removeCallbacksAndMessages(null) clears everything queued on waveInfoHandler, not only
            // this runnable.
            waveInfoHandler.removeCallbacksAndMessages(null);
        });
        builder.setOnCancelListener(dialog -> {
            waveDialogShown = false;
            waveInfoHandler.removeCallbacksAndMessages(null);
        });
        // Dismissal also covers closing paths that do not go through the button or cancel, so the
        // refresh loop is stopped here too.
        builder.setOnDismissListener(dialog -> {
            isCancelRequested = false;
            waveInfoHandler.removeCallbacksAndMessages(null);
        });
        builder.show();
    }
    private CountDownTimer connectionRetryTimer;
    private CountDownTimer markerSelectTimer;
    private boolean isDarkTheme;
    private boolean isDemoMode;
    private int mapPadding;
    private int listPadding;
    private ConstraintLayout mapPanel;
    private ConstraintLayout detailsLayout;
    private LinearLayout statusPanel;
    private LinearLayout filterPanel;
    LocalBroadcastManager settingsStore;
    private FetchEarthquakesTask fetchTask;

    /**
     * This builds the filter dialog. Spinner listeners write straight into the shared AppConfig
     * fields while the dialog is open, and only Apply keeps those changes.
     */
    private void showFilterDialog() {
        if (appContext == null) {
            return;
        }
        if (isSplitActive()) {
            resetToListView(true, true);
        }
        // Only one filter dialog can be open at a time. The flag is cleared by Cancel, by the
        // bounds picker, and by the Apply paths that do not open the warning dialog.
        if (boundsPending) {
            return;
        }
        boundsPending = true;
        // The stored settings are reloaded first, so the dialog opens on saved values rather than
        // on edits left over from an earlier unapplied session.
        EqMainActivity.loadSettings(EqMainActivity.appContext);
        updateFilterStatus(EqMainActivity.appContext);
        LayoutInflater layoutInflater = (LayoutInflater) EqMainActivity.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(LayoutIds.filterDialog, null);

        AlertDialog.Builder builder = EqMainActivity.createAlertDialogBuilder(EqMainActivity.appContext);

        builder.setCancelable(false);
        builder.setView(view);
        AlertDialog dialog;
        // Every section starts hidden, and then only the section for the current mode is shown.
        LinearLayout zoneSection = view.findViewById(ResourceIds.zoneSection);
        zoneSection.setVisibility(View.GONE);
        LinearLayout infoSection = view.findViewById(ResourceIds.infoSection);
        infoSection.setVisibility(View.GONE);
        LinearLayout mapSection = view.findViewById(ResourceIds.mapSection);
        mapSection.setVisibility(View.GONE);
        LinearLayout listSection = view.findViewById(ResourceIds.listSection);
        listSection.setVisibility(View.GONE);
        TextView mapModeHint = view.findViewById(ResourceIds.mapModeHint);
        if (isMapReady) {
            listSection.setVisibility(View.GONE);
            mapSection.setVisibility(View.VISIBLE);
            mapModeHint.setVisibility(View.VISIBLE);
        } else {
            listSection.setVisibility(View.VISIBLE);
            mapSection.setVisibility(View.GONE);
            mapModeHint.setVisibility(View.GONE);
        }

        TextView infoToggle = view.findViewById(ResourceIds.infoToggle);
        infoToggle.setOnClickListener(v -> {
            infoSection.setVisibility(View.VISIBLE);


        });
        double secondWest = westLimit;
        double secondEast = eastLimit;
        double secondSouth = southLimit;
        double secondNorth = northLimit;
        // Calibrated mode forces the list-mode bounds to the extreme values. This makes the label
        // checks below show the default text in list mode.
        if (isCalibrated) {
            secondNorth = 89.9;
            secondSouth = -89.9;
            secondWest = -179.9;
            secondEast = 179.9;
        }

        TextView depthRangeLabel = view.findViewById(ResourceIds.depthRangeLabel);
        Spinner minDepthSpinner = view.findViewById(ResourceIds.minDepthSpinner);
        Spinner maxDepthSpinner = view.findViewById(ResourceIds.maxDepthSpinner);
        Resources resources = getResources();
        if (isMapReady) {
            // Map mode keeps its depth range in currentPage and AppConfig.listLimit, while list mode uses
            // selectedIndex and requestTimeoutMs. Every read and write below picks the pair by
            // isMapReady.
            setRangeLabel(currentPage, AppConfig.listLimit, depthRangeLabel);
        } else {
            if (isCalibrated) {
                minDepthSpinner.setEnabled(false);
                maxDepthSpinner.setEnabled(false);
                depthRangeLabel.setText("Depth - " + "Auto");
            } else {
                setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
            }


        }

        // Each spinner gets its own list so that trimming the maximum list never changes the
        // minimum one.
        ArrayList<String> listMagnitude = new ArrayList<>();
        Collections.addAll(listMagnitude, resources.getStringArray(ArrayIds.depthValues));

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                EqMainActivity.appContext, android.R.layout.simple_spinner_item, listMagnitude);

        ArrayList<String> listLimit = new ArrayList<>();
        Collections.addAll(listLimit, resources.getStringArray(ArrayIds.depthValues));

        final ArrayAdapter<String> limit_adapter = new ArrayAdapter<>(
                EqMainActivity.appContext, android.R.layout.simple_spinner_item, listLimit);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        limit_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxDepthSpinner.setAdapter(limit_adapter);
        minDepthSpinner.setAdapter(adapter);
        minDepthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String opSelected = (String) parent.getSelectedItem();
                if (isMapReady) {

                    // The selected item is parsed as an int, so every depthValues entry must be a
                    // plain integer string.
                    currentPage = Integer.parseInt(opSelected);


                } else {

                    selectedIndex = Integer.parseInt(opSelected);


                }
                // The maximum list only offers values above the chosen minimum
                listLimit.clear();
                // The maximum list is rebuilt from maxDepthValues and its first position + 1
                // entries are dropped, so it only lines up with the minimum list if both arrays
                // share the same order. For example, a minimum at position 2 removes max entries
                // 0, 1 and 2.
                Collections.addAll(listLimit, resources.getStringArray(ArrayIds.maxDepthValues));
                if (position >= 0) {
                    listLimit.subList(0, position + 1).clear();
                }

                maxDepthSpinner.setAdapter(limit_adapter);
                limit_adapter.notifyDataSetChanged();
                // Every new minimum resets the maximum spinner to "No limit". Any earlier maximum
                // choice is lost, and the field is rewritten by the max listener.
                position = limit_adapter.getPosition("No limit");
                maxDepthSpinner.setSelection(position);

                if (isMapReady) {
                    setRangeLabel(currentPage, AppConfig.listLimit, depthRangeLabel);

                } else {
                    setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        maxDepthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String opSelected = (String) parent.getSelectedItem();
                // 5000 stands for "No limit"
                if (isMapReady) {
                    if (opSelected.equals("No limit")) {
                        // The reverse mapping when the dialog opens and when the mode changes uses
                        // the same 5000, so both values must be changed together.
                        AppConfig.listLimit = 5000;
                    } else {
                        AppConfig.listLimit = Integer.parseInt(opSelected);
                    }
                    setRangeLabel(currentPage, AppConfig.listLimit, depthRangeLabel);

                } else {
                    if (opSelected.equals("No limit")) {
                        requestTimeoutMs = 5000;
                    } else {
                        requestTimeoutMs = Integer.parseInt(opSelected);
                    }
                    setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        int position = isMapReady ? adapter.getPosition(Integer.toString(currentPage)) : adapter.getPosition(Integer.toString(selectedIndex));
        minDepthSpinner.setSelection(position);

        // This maps the stored maximum back to a spinner label, with 5000 becoming "No limit". For
        // example, requestTimeoutMs 700 in list mode selects "700".
        String eventType = isMapReady ? AppConfig.listLimit == 5000 ? "No limit" : Integer.toString(AppConfig.listLimit) : requestTimeoutMs == 5000 ? "No limit" : Integer.toString(requestTimeoutMs);
        position = limit_adapter.getPosition(eventType);
        maxDepthSpinner.setSelection(position);


        Spinner magnitudeSpinner = view.findViewById(ResourceIds.magnitudeSpinner);
        ArrayAdapter<CharSequence> magnitudeAdapter = ArrayAdapter.createFromResource(
                EqMainActivity.appContext, ArrayIds.magnitudeLabels, android.R.layout.simple_spinner_item);
        magnitudeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        magnitudeSpinner.setAdapter(magnitudeAdapter);
        String magnitudeSelection = "All";
        if (isMapReady) {
            // The label is built from a double, so mapMagnitude 4.5 gives "M4.5+" and 4.0 gives
            // "M4.0+". It must match a magnitudeLabels entry exactly, or getPosition finds
            // nothing.
            if (mapMagnitude != 0) {
                magnitudeSelection = "M" + mapMagnitude + "+";
            }
        } else {
            // In calibrated list mode the spinner is locked. The label text shows
            // defaultMagnitude, while the selection is taken from magnitudeStep.
            if (isCalibrated) {
                magnitudeSpinner.setEnabled(false);
                TextView magnitudeLabel = view.findViewById(ResourceIds.magnitudeLabel);
                magnitudeLabel.setText(magnitudeLabel.getText().toString() + " - " + "Auto" + "( filter list userIdle): " + "M" + defaultMagnitude + "+");
                if (magnitudeStep != 0) {
                    magnitudeSelection = "M" + magnitudeStep + "+";
                } else {
                    magnitudeSelection = "All";
                }

            } else {
                if (defaultMagnitude != 0) {
                    magnitudeSelection = "M" + defaultMagnitude + "+";
                } else {
                    magnitudeSelection = "All";
                }
            }
        }


        position = magnitudeAdapter.getPosition(magnitudeSelection);
        magnitudeSpinner.setSelection(position);

        magnitudeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Values are looked up by the position picked in magnitudeLabels, so
                // magnitudeValues must have the same length and order as magnitudeLabels.
                String[] resources = getResources().getStringArray(ArrayIds.magnitudeValues);
                int pos = parent.getSelectedItemPosition();

                if (isMapReady) {
                    mapMagnitude = Double.parseDouble((resources[pos]));

                } else {
                    // List mode writes the same value to both magnitudeStep and defaultMagnitude,
                    // so the two stay equal after any pick here.
                    magnitudeStep = defaultMagnitude = Double.parseDouble((resources[pos]));

                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        TextView textNorth = view.findViewById(ResourceIds.northBoundText);
        TextView textSouth = view.findViewById(ResourceIds.southBoundText);
        TextView textAuto = view.findViewById(ResourceIds.boundsPicker);

        if (isMapReady) {
            // If any single bound sits at its extreme, the default texts are shown. The exact
            // double comparison works because the extremes are assigned as these same literals.
            if (maxLatitude == 89.9 || mapMaxLongitude == 179.9 || minLongitude == -179.9 || minLatitude == -89.9) {
                textSouth.setText(getString(StringIds.southWestDefault));
                textNorth.setText(getString(StringIds.northEastDefault));
            } else {
                textSouth.setText(getString(StringIds.southWestPrefix) + minLatitude + "," + minLongitude + ")");
                textNorth.setText(getString(StringIds.northEastPrefix) + maxLatitude + "," + mapMaxLongitude + ")");
            }
        } else {
            // The test uses the second* copies, which calibration forced to the extremes, but the
            // texts print the raw limits.
            if (secondNorth == 89.9 || secondEast == 179.9 || secondWest == -179.9 || secondSouth == -89.9) {
                textSouth.setText(getString(StringIds.southWestDefault));
                textNorth.setText(getString(StringIds.northEastDefault));
            } else {
                textSouth.setText(getString(StringIds.southWestPrefix) + southLimit + "," + westLimit + ")");
                textNorth.setText(getString(StringIds.northEastPrefix) + northLimit + "," + eastLimit + ")");
            }
        }

        final EditText depthInput = view.findViewById(ResourceIds.depthInput);
        depthInput.setText(String.valueOf(unitIndex));


        builder.setTitle(getString(StringIds.filterDialogTitle));

        builder.setPositiveButton(getString(StringIds.applyLabel), (dialog1, selectedItem) -> {

            // A free license in map mode does not save anything. The edits are thrown away by
            // reloading the stored settings, and onStartupReady runs instead.
            if (licenseType.equals("free") && isMapReady) {
                boundsPending = false;
                EqMainActivity.loadSettings(EqMainActivity.appContext);
                updateFilterStatus(EqMainActivity.appContext);
                onStartupReady();
            } else {
                // An empty field cannot reach this line, because the text watcher disables Apply
                // while the input is empty.
                unitIndex = Integer.parseInt(depthInput.getText().toString());


                if (shouldShowAlert()) {


                    // API level 20 and below get a different warning text.
                    if (Build.VERSION.SDK_INT <= 20) {
                        showTooManyEventsDialog(getString(StringIds.warningTitle), getString(StringIds.warningMessageLegacy));
                    } else {
                        showTooManyEventsDialog(getString(StringIds.warningTitle), getString(StringIds.warningMessage));
                    }


                } else {
                    // The guard is cleared first, then the refresh is flagged and the settings are
                    // persisted. Only after that is a refresh attempted, so it sees the saved
                    // values.
                    boundsPending = false;
                    RefreshPreferences.setNeedsRefresh(EqMainActivity.appContext, true);
                    EqMainActivity.persistPreferences(EqMainActivity.appContext);
                    refreshIfAllowed(false);


                }
            }
            // Both Apply outcomes clear the list selection and reapply the split layout.
            lastSelectedPosition = -1;
            applySplitMode();


        });
        // Cancel rolls back every field the listeners changed live, by reloading from the stored
        // preferences.
        builder.setNegativeButton(getString(StringIds.cancelLabel), (dialog1, selectedItem) -> {
            boundsPending = false;
            EqMainActivity.loadSettings(EqMainActivity.appContext);
            updateFilterStatus(EqMainActivity.appContext);
            lastSelectedPosition = -1;
            applySplitMode();
        });

        // The dialog is shown here, before the bounds picker and the button lookup below.
        // dismiss() needs this instance, and AlertDialog.getButton returns null until the dialog
        // is shown.
        dialog = builder.show();
        // In calibrated list mode the bounds are automatic, so the picker only shows "Auto" and
        // has no click handler.
        if (!isMapReady && isCalibrated) {
            textAuto.setText("Auto");

        } else {
            textAuto.setOnClickListener(v -> {
                boundsPending = false;

                // The depth field is parsed and persisted before the map opens. The watcher
                // disables this picker, as it does Apply, while the field is empty.
                unitIndex = Integer.parseInt(depthInput.getText().toString());
                persistPreferences(EqMainActivity.appContext);
                showMap();
                dialog.dismiss();


            });
        }


        TextView textStartDate = view.findViewById(ResourceIds.startDateText);


        // searchQuery and sortOrder hold timestamps in the yyyy-MM-dd'T'HH:mm:ss'Z' form, and they
        // are reformatted here for display.
        textStartDate.setText(DateFormatter.format(DateFormatter.parseDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'"), dateFormatPattern));
        textStartDate.setOnClickListener(v -> {
            showDatePicker(textStartDate);
        });
        TextView textEndDate = view.findViewById(ResourceIds.endDateText);

        textEndDate.setText(DateFormatter.format(DateFormatter.parseDate(sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'"), dateFormatPattern));
        textEndDate.setOnClickListener(v -> {
            showEndDatePicker(textEndDate);
        });
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final RadioGroup controlToggle = view.findViewById(ResourceIds.modeGroup);

        RadioButton radioListView = view.findViewById(ResourceIds.listModeRadio);
        RadioButton radiomMapView = view.findViewById(ResourceIds.mapModeRadio);
        radiomMapView.setChecked(isMapReady);
        if (licenseType.equals("free")) {
            radiomMapView.setText(getString(StringIds.mapModeFreeLabel));
        }
        radioListView.setChecked(!isMapReady);
        final RadioGroup.OnCheckedChangeListener radioButtonListener;
        // These final copies exist because the second* variables are reassigned above, which stops
        // the anonymous listener from capturing them directly.
        final double finalSecondNorth = secondNorth;
        final double finalSecondEast = secondEast;
        final double finalSecondSouth = secondSouth;
        final double finalSecondWest = secondWest;
        final Spinner spinner;
        spinner = minDepthSpinner;
        final ArrayAdapter a1 = limit_adapter;
        final ArrayAdapter a2 = adapter;
        final Spinner spinner3 = maxDepthSpinner;
        controlToggle.setOnCheckedChangeListener(radioButtonListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ResourceIds.listModeRadio) {
                    isMapReady = false;
                    if (licenseType.equals("free")) {

                        positiveButton.setText(getString(StringIds.applyLabel));
                    }

                } else {
                    if (licenseType.equals("free")) {

                        positiveButton.setText(getString(StringIds.mapModeFreeAction));
                    }

                    // isMapReady becomes true only for the map radio button, so any other id
                    // counts as list mode.
                    isMapReady = (checkedId == ResourceIds.mapModeRadio);
                }
                if (isMapReady) {
                    listSection.setVisibility(View.GONE);
                    mapSection.setVisibility(View.VISIBLE);
                    mapModeHint.setVisibility(View.VISIBLE);
                } else {
                    listSection.setVisibility(View.VISIBLE);
                    mapSection.setVisibility(View.GONE);
                    mapModeHint.setVisibility(View.GONE);
                }

                if (isMapReady) {
                    setRangeLabel(currentPage, AppConfig.listLimit, depthRangeLabel);
                } else {
                    setRangeLabel(selectedIndex, requestTimeoutMs, depthRangeLabel);
                }
                // The spinners are re-synced to the stored values of the newly chosen mode.
                // Setting their selections can fire the item listeners, which then write into that
                // mode's fields.
                String locationType = isMapReady ? Integer.toString(currentPage) : Integer.toString(selectedIndex);
                int position = a2.getPosition(locationType);


                spinner.setSelection(position);
                locationType = isMapReady ? AppConfig.listLimit == 5000 ? "No limit" : Integer.toString(AppConfig.listLimit) : requestTimeoutMs == 5000 ? "No limit" : Integer.toString(requestTimeoutMs);
                position = a1.getPosition(locationType);
                spinner3.setSelection(position);
                locationType = isMapReady ? mapMagnitude != 0 ? "M" + mapMagnitude + "+" : "All" : defaultMagnitude != 0 ? "M" + defaultMagnitude + "+" : "All";
                position = magnitudeAdapter.getPosition(locationType);
                magnitudeSpinner.setSelection(position);
                if (isMapReady) {
                    if (maxLatitude == 89.9 || mapMaxLongitude == 179.9 || minLongitude == -179.9 || minLatitude == -89.9) {
                        textSouth.setText(getString(StringIds.southWestDefault));
                        textNorth.setText(getString(StringIds.northEastDefault));
                    } else {
                        textSouth.setText(getString(StringIds.southWestPrefix) + minLatitude + "," + minLongitude + ")");
                        textNorth.setText(getString(StringIds.northEastPrefix) + maxLatitude + "," + mapMaxLongitude + ")");
                    }
                } else {
                    if (finalSecondNorth == 89.9 || finalSecondEast == 179.9 || finalSecondWest == -179.9 || finalSecondSouth == -89.9) {
                        textSouth.setText(getString(StringIds.southWestDefault));
                        textNorth.setText(getString(StringIds.northEastDefault));
                    } else {
                        textSouth.setText(getString(StringIds.southWestPrefix) + southLimit + "," + westLimit + ")");
                        textNorth.setText(getString(StringIds.northEastPrefix) + northLimit + "," + eastLimit + ")");
                    }
                }


            }

        });


        depthInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String eventType = s.toString();
                // An empty depth input disables Apply and shows an error. Any non-empty text
                // enables Apply again.
                if (!(eventType.equals(""))) {
                    positiveButton.setEnabled(true);
                    textAuto.setEnabled(true);

                } else {

                    depthInput.setError(getString(StringIds.emptyFieldError));
                    positiveButton.setEnabled(false);
                    textAuto.setEnabled(false);

                }


            }
        });

        dialog.show();
    }
    private ValueAnimator serviceHelper;

    private MapEarthquakeLoadTask mapLoadTask;
    private EarthquakeListLoadTask listLoadTask;

    /**
     * Returns -1 and leaves loadCount alone when there are no overlays or the index is -1. An
     * index past the end also resets loadCount to -1. Otherwise it returns the new loadCount after
     * posting to the main thread.
     */
    private int updateSelectedOverlay(int eventIndex) {
        if (EqMessagingService.overlays == null)
            return -1;
        if (eventIndex >= EqMessagingService.overlays.size()) {
            AppConfig.loadCount = -1;
            return -1;
        }
        if (eventIndex == -1)
            return -1;

        AppConfig.loadCount = EqMessagingService.updateExistingEvent(
                EqMessagingService.overlays.get(eventIndex).eqDataStruct, appContext, googleMap,
                EqUtils.overlays, false, false);
        postToMainThread();
        return AppConfig.loadCount;
    }

    private void clearFragmentStack(FragmentManager fm) {
        // When not connected, returns without hiding the map container or removing the fragment.
        if (!AppConfig.isConnected)
            return;

        if (mapContainer != null)
            mapContainer.setVisibility(View.GONE);
        if (detailPanel != null) {
            // The fragment's map reference is dropped before the fragment is removed.
            detailPanel.map = null;
            fm.beginTransaction().remove(detailPanel).commit();
        }
    }

    @AfterPermissionGranted(1)
    private void gpsTrackerStartGetLocationPermission() {

        // prefs is static and may not be set yet when the permission result arrives.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // The grant state is written to prefs either way. Location is requested only when coarse
        // location is granted.
        if (EasyPermissions.hasPermissions(this, "android.permission.ACCESS_COARSE_LOCATION")) {
            prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
            gpsTracker.requestLocation(true);
        } else {
            prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
        }
    }

    private void refreshListFragment() {
        // Show the list & filter panel
        if (headerLayout != null) {
            headerLayout.setVisibility(View.VISIBLE);
        }
        if (filterPanel != null) {
            filterPanel.setVisibility(View.VISIBLE);
        }
        if (mapPanel != null) {
            mapPanel.setVisibility(View.VISIBLE);

        }

    }

    private void resetToListView(boolean reloadData, boolean isChange) {

        // Nothing is reset while alerts are enabled.
        if (isAlertsEnabled) {
            return;
        }

        final EqMapsActivity mapFragment = mapActivity;
        final FragmentManager fm = getSupportFragmentManager();

        if (mapContainer != null) {
            mapContainer.setVisibility(View.GONE);
        }
        if (mapFragment != null) {
            // Clearing googleMap makes loadMapEarthquakes return early until a new map is set.
            googleMap = null;
            fm.beginTransaction().remove(mapFragment).commit();
            mapActivity = null;
            AppConfig.isWidgetEnabled = false;

        }

        // Loads the saved visibility values, so it must run before they are applied below.
        loadLayoutVisibility(appContext);
        topLayout.setVisibility(this.proximityAlertVisibility);
        listLayout.setVisibility(this.magnitudeAlertVisibility);
        alertLayout.setVisibility(this.moonLayoutVisibility);
        kpProgressBar.setVisibility(this.bottomVisibility);
        statusTextView.setVisibility(this.filtersStatusVisibility);
        mapPanel.setVisibility(this.nearRealTimeVisibility);
        if (mapContainer != null)
            mapContainer.setVisibility(View.GONE);
        iconImage.setImageAlpha(100);
        iconImage.setImageResource(DrawableIds.logoDrawable);


        AppConfig.isRefreshing = false;
        AppConfig.isBackPressed = false;

        if (reloadData) {
            // The overlay list is rebuilt while EqMessagingService's semaphore is held.
            // Preferences are saved only after the semaphore is released.
            EqMessagingService.acquireSemaphore();
            reloadOverlayList();
            EqMessagingService.releaseSemaphore();
            persistPreferences(EqMainActivity.appContext);
        }
    }

    private void speakIfEnabled(String text) {
        // Speaks only when voice is on, the legend is closed, speech is not paused and tts exists.
        // The utterance is always posted to the UI thread.
        if (AppConfig.isVoiceEnabled && !AppConfig.isVoiceMuted && !AppConfig.isSpeechPaused && tts != null) {
            runOnUiThread(() -> speakText(EqUtils.toSpeechText(text, EqMainActivity.appContext), 1));
        }
    }

    public static int getVersionCode(Context context) {

        final String packageName = context.getPackageName();
        try {

            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so the checked exception is rethrown
            // unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void selectOverlay(int eventIndex) {

        if (EqMessagingService.overlays == null) {
            return;
        }
        if (EqMessagingService.overlays.size() == 0) {
            return;
        }

        // While refreshing, the index is mapped through selectSortedOverlay and the raw index is kept
        // in loadCount. The bounds check below guards against the mapped value being out of range.
        if (AppConfig.isRefreshing) {
            AppConfig.eventCount = selectSortedOverlay(eventIndex);
            AppConfig.loadCount = eventIndex;

        } else {
            AppConfig.eventCount = eventIndex;
        }
        postToMainThread();

        if (EqMessagingService.overlays.size() > 0 && AppConfig.eventCount >= 0
                && AppConfig.eventCount < EqMessagingService.overlays.size()) {
            EqMessagingService.overlays.get(AppConfig.eventCount).isSelected = true;
        }
        moveCameraToSelected(false, null);


    }

    private void showToast(final String toastMsg, boolean success) {

        runOnUiThread(() -> {
            int toastDuration = Toast.LENGTH_SHORT;
            // A successful result is shown for the long duration and a failure for the short one.
            if (success)
                toastDuration = Toast.LENGTH_LONG;

            Toast.makeText(EqMainActivity.appContext, toastMsg, toastDuration).show();

        });

    }

    private Date parseUtcDate(String message) {
        Date date = null;
        try {
            String dateWord = "UTC: <b>";
            int utcIndex = message.indexOf(dateWord);
            // Takes the text between "UTC: <b>" and the next "</b>" and parses it with the
            // configured date and time patterns. Any failure, such as a missing marker or a
            // pattern mismatch, gives null.
            Date parsedDate = DateFormatter.parseDate(message.substring(utcIndex + dateWord.length(),
                    message.indexOf("</b>", utcIndex)),
                    AppConfig.dateFormatPattern + " " + AppConfig.timeFormatPattern);
            date = parsedDate;
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    private void releaseWakeLock() {
        // Releasing a wake lock that is not held throws, hence the isHeld check. The field is
        // cleared either way so the lock is never reused.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }

    private boolean isNetworkAvailable() {

        return EqMessagingService.shouldFullResync(appContext);

    }

    private void showRefreshing() {

        // Acts only while appContext is an Activity that is not finishing. The indicator stays
        // hidden when alerts are enabled in AppConfig but not in this activity. If refreshing is
        // already shown, it is not set again.
        if (appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
            boolean isInUI = true;

            if (!isAlertsEnabled && AppConfig.isAlertEnabled)
                isInUI = false;
            if (isInUI && listFragment != null) {
                if (listFragment.swipeRefresh != null && !listFragment.swipeRefresh.isRefreshing()) {
                    listFragment.swipeRefresh.setRefreshing(true);
                }
            }

        }
    }

    private void loadMapEarthquakes(GoogleMap map) {
        if (map == null)
            return;

        // The bounds are read here on the calling thread before the task starts. GoogleMap calls
        // such as getProjection must run on the main thread.
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLngBounds bounds = visibleRegion.latLngBounds;

        refreshMapMarkers();
        (geoTask = new MapEarthquakeLoadTask(bounds)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadListEarthquakes() {
        // Any running list load is cancelled before a new one is started.
        cancelZoneTask();
        (loadTask = new EarthquakeListLoadTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int indexOfEarthquake(long targetId, ArrayList<EqDataStruct> arrayList) {
        int counter = 0;
        for (EqDataStruct entry : arrayList) {
            // Returns the position of the first entry with a matching id, or -1 when there is
            // none, including for an empty list.
            if (entry.id == targetId) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    private static double getDoublePref(SharedPreferences preferences, String key, double defaultValue) {
        // Reads a double stored as the raw IEEE 754 bit pattern of a long, which keeps it exact.
        // The key must have been written as a long of those bits; SharedPreferences throws
        // ClassCastException if it holds another type.
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defaultValue)));
    }

    /**
     * Returns false only for a null context. Coordinates are rounded to 2 decimals (37.7749
     * becomes 37.77) and magnitudes to 1. apply() writes asynchronously, but the derived values
     * below are computed from AppConfig, not from the stored prefs.
     */
    public static boolean persistPreferences(Context context) {

        if (context == null)
            return false;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("isLive", AppConfig.liveMode);
        putDoubleValue(editor, "maxLat", EqUtils.round(AppConfig.northLimit, 2));
        putDoubleValue(editor, "minLat", EqUtils.round(AppConfig.southLimit, 2));
        putDoubleValue(editor, "maxLon", EqUtils.round(AppConfig.maxLongitude, 2));
        putDoubleValue(editor, "minLon", EqUtils.round(AppConfig.westLimit, 2));
        // When not calibrated, this branch also copies magnitudeStep into defaultMagnitude as a
        // side effect of saving.
        if (AppConfig.isCalibrated)
            putDoubleValue(editor, "minMag", EqUtils.round(AppConfig.magnitudeStep, 1));
        else
            putDoubleValue(editor, "minMag",
                    EqUtils.round(AppConfig.defaultMagnitude = AppConfig.magnitudeStep, 1));
        putDoubleValue(editor, "minMagFilterList", EqUtils.round(EqMainActivity.getMinMagnitude(), 1));

        editor.putInt("minDepth", AppConfig.selectedIndex);
        editor.putInt("maxDepth", AppConfig.requestTimeoutMs);
        editor.putFloat("myLat", (float) EqUtils.round(AppConfig.userLatitude, 2));
        editor.putFloat("myLon", (float) EqUtils.round(AppConfig.userLongitude, 2));
        editor.putBoolean(context.getResources().getString(StringIds.mapReadyKey), AppConfig.isMapReady);
        editor.putInt(context.getResources().getString(StringIds.unitIndexKey), AppConfig.unitIndex);
        editor.putBoolean(context.getResources().getString(StringIds.refreshingKey), AppConfig.isRefreshing);
        editor.putBoolean(context.getResources().getString(StringIds.alertEnabledKey), AppConfig.isAlertEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.notifiedKey), AppConfig.isNotified);
        editor.putBoolean(context.getResources().getString(StringIds.autoRefreshKey), AppConfig.isAutoRefresh);
        // The stored value is the negation of isLocationReady, so whatever reads this key must
        // negate it again.
        editor.putBoolean(context.getResources().getString(StringIds.locationReadyKey), !AppConfig.isLocationReady);
        putDoubleValue(editor, "maxLatHist", EqUtils.round(AppConfig.maxLatitude, 2));
        putDoubleValue(editor, "minLatHist", EqUtils.round(AppConfig.minLatitude, 2));
        putDoubleValue(editor, "maxLonHist", EqUtils.round(AppConfig.mapMaxLongitude, 2));
        putDoubleValue(editor, "minLonHist", EqUtils.round(AppConfig.minLongitude, 2));
        putDoubleValue(editor, "minMagHist", EqUtils.round(AppConfig.mapMagnitude, 1));
        editor.putInt("minDepthHist", AppConfig.currentPage);
        editor.putInt("maxDepthHist", AppConfig.listLimit);
        editor.putString(context.getResources().getString(StringIds.searchQueryKey), AppConfig.searchQuery);
        editor.putString(context.getResources().getString(StringIds.sortOrderKey), AppConfig.sortOrder);
        editor.putBoolean(context.getResources().getString(StringIds.shareEnabledKey), AppConfig.isShareEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.hapticEnabledKey), AppConfig.isHapticEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.snapToGridKey), AppConfig.isSnapToGrid);
        editor.putBoolean(context.getResources().getString(StringIds.legendOpenKey), AppConfig.isVoiceMuted);
        editor.putBoolean("IS_SETUP_WIZARD_SHOW_FIRST_TIME", AppConfig.isSmoothScroll);
        editor.putBoolean("IS_SETUP_WIZARD_SHOW", AppConfig.isAnimated);
        editor.putBoolean(context.getResources().getString(StringIds.zoomEnabledKey), AppConfig.isZoomEnabled);
        editor.putBoolean(context.getResources().getString(StringIds.drawerOpenKey), AppConfig.isDrawerOpen);
        editor.putInt("SHOW_MOON_PHASE_ON_MAP_STATUS", AppConfig.moonPhaseMapStatus);
        editor.putInt("SPLIT_SCREEN_STATUS", AppConfig.revision);
        editor.apply();

        if (AppConfig.isMapReady) {
            Date dateA = DateFormatter.parseDate(AppConfig.sortOrder, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            Date dateB = DateFormatter.parseDate(AppConfig.searchQuery, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Minutes between the two ISO timestamps. Example: values two hours apart give 7200000
            // ms / 60000 = 120.
            AppConfig.rangeMinutes = (dateA.getTime() - dateB.getTime()) / (60 * 1000);
        } else {
            // unitIndex is taken as a number of days and turned into minutes. Example: 7 gives 7 *
            // 24 * 60 = 10080.
            AppConfig.rangeMinutes = AppConfig.unitIndex * 24 * 60;
        }
        // Uses the span just computed, so it must stay after that branch. Example: 10080 minutes
        // gives 0.75 / 10080, about 7.4e-5.
        AppConfig.fadePerMinute = 0.75f / AppConfig.rangeMinutes;
        return true;
    }

    public static void cleanUpResources() {
        // Runs adapter.notifyDataSetChanged() on the main thread, either directly or posted through runOnUiThread. On
        // a thread with no Looper, nothing is done.
        if (EqMainActivity.instance != null && Looper.myLooper() != null
                && android.os.Looper.getMainLooper() != null) {
            if (Looper.myLooper() == android.os.Looper.getMainLooper()) {
                if (instance.listFragment != null && instance.listFragment.adapter != null)
                    instance.listFragment.adapter.notifyDataSetChanged();

            } else {
                instance.runOnUiThread(() -> {
                    if (instance.listFragment != null && instance.listFragment.adapter != null)
                        instance.listFragment.adapter.notifyDataSetChanged();

                });
            }
        }
    }

    /**
     * Only the first direction found is replaced, because the checks form an else-if chain. Longer
     * abbreviations are tested before the single letters. The surrounding spaces mean a direction
     * only matches as a separate word.
     */
    private String expandCompassDirections(String place) {
        if (place.contains(" ENE ")) {
            place = place.replace(" ENE ", getString(StringIds.eastNortheast));

        } else if (place.contains(" NNE ")) {
            place = place.replace(" NNE ", getString(StringIds.northNortheast));
        } else if (place.contains(" WNW ")) {
            place = place.replace(" WNW ",
                    getString(StringIds.westNorthwest));
        } else if (place.contains(" SE ")) {
            place = place.replace(" SE ",
                    getString(StringIds.southEast));

        } else if (place.contains(" SSW ")) {
            place = place.replace(" SSW ",
                    getString(StringIds.southSouthwest));

        } else if (place.contains(" NNW ")) {
            place = place.replace(" NNW ", getString(StringIds.northNorthwest));
        } else if (place.contains(" WSW ")) {
            place = place.replace(" WSW ", getString(StringIds.westSouthwest));
        } else if (place.contains(" NW ")) {
            place = place.replace(" NW ", getString(StringIds.northwest));

        } else if (place.contains(" SSE ")) {
            place = place.replace(" SSE ", getString(StringIds.southSoutheast));
        } else if (place.contains(" SW ")) {
            place = place.replace(" SW ", getString(StringIds.southwest));
        } else if (place.contains(" NE ")) {
            place = place.replace(" NE ", getString(StringIds.northeast));
        } else if (place.contains(" N ")) {
            place = place.replace(" N ", getString(StringIds.north));
        } else if (place.contains(" E ")) {
            place = place.replace(" E ", getString(StringIds.east));
        } else if (place.contains(" S ")) {
            place = place.replace(" S ", getString(StringIds.south));
        } else if (place.contains(" W ")) {
            place = place.replace(" W ", getString(StringIds.west));

        } else if (place.contains(" ESE ")) {
            place = place.replace(" ESE ", " " + getString(StringIds.eastSoutheast) + " ");
        }
        if (place.contains(" Is.")) {
            place = place.replace(" Is.", " " + getString(StringIds.island) + " ");
            // " Reg" is expanded only when the place also contained " Is.".
            if (place.contains(" Reg")) {
                place = place.replace(" Reg", " Region ");
            }
        }
        if (place.contains("Calif.")) {
            place = place.replace("Calif.", " California ");
        }
        if (place.contains("Reg.")) {
            place = place.replace("Reg.", " Region ");
        }
        if (place.contains("Off E. Coast Of N. Island, N.Z.")) {
            place = place.replace("Off E. Coast Of N. Island, N.Z.", "Off East Coast of North Island, New Zealand");
        }
        if (place.contains(" CA")) {
            place = place.replace(" CA", " California");
        }
        return place;
    }

    /**
     * Lowest magnitude of interest: the list and alert thresholds (capped at 50)
     * and the threshold of every active zone.
     */
    public static double getMinMagnitude() {
        double minMag = AppConfig.minRadius;
        // Written as !(50.0 > minMag) so that NaN is also capped to 50. Example: list 60, alert
        // 4.5 and an active zone at 3.0 give 50, then 4.5, then 3.0.
        if (!(50.0 > minMag)) {
            minMag = 50.0;
        }
        double alertMinMag = AppConfig.maxRadius;
        if (minMag > alertMinMag) {
            minMag = alertMinMag;
        }
        List<ZoneStructv2> myZonesArray = ListZoneActivity.myZonesArray;
        if (myZonesArray != null) {
            for (ZoneStructv2 zone : myZonesArray) {
                if (!zone.isActive) {
                    continue;
                }
                double zoneMinMag = zone.minMagMessage;
                if (minMag > zoneMinMag) {
                    minMag = zoneMinMag;
                }
            }
        }
        return minMag;
    }
    private static boolean lastConnectedState = true;
    private boolean hasResumedOnce;
    GradientProgressDrawable magnitudeDrawable;
    GradientProgressDrawable progressDrawable;
    GradientProgressDrawable kpProgressDrawable;
    private boolean adLoaderStopped;
    private boolean dataStoreStopped;
    private MenuItem hideMenuItem;

    private void pauseRefreshTimer() {
        if (dataStore != null) {
            dataStore.cancel();

            dataStoreStopped = true;
            dataStore.start();
        }

        // Once resumeRefreshTimer has stopped adLoader, this method stops dataStore but no longer
        // pauses or restarts the timer.
        if (!adLoaderStopped) {
            if (alertAnnounceTimer != null) {

                alertAnnounceTimer.cancel();

                // The auto-refresh timer is paused for 30 000 ms (30 s) and then restarted. The
                // runnable reads the field when it runs, so it starts whatever timer is assigned
                // at that moment.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        alertAnnounceTimer.start();
                    }
                }, 30000);
            }
        }
    }

    private void drawOverlays(List<MyOverlay> overlays, LatLngBounds curScreen, boolean force) {
        if (overlays.size() == 0)
            return;
        MyOverlay emo;

        try {
            if (googleMap != null) {

                for (MyOverlay overlay : overlays) {

                    // With force set, the loop returns on the first overlay, so nothing is drawn.
                    // It only stops a running swipe-refresh spinner and marks hasResumedOnce,
                    // which updateSelectedMarker needs before it loads map earthquakes.
                    if (force) {
                        hasResumedOnce = true;
                        if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                            if (listFragment != null) {
                                if (listFragment.swipeRefresh != null) {
                                    if (listFragment.swipeRefresh.isRefreshing()) {
                                        listFragment.swipeRefresh.setRefreshing(false);
                                    }
                                }
                            }
                        }
                        return;
                    } else {
                        overlay.createMyOverlay(appContext, googleMap);
                    }

                    // Overlays inside the visible bounds are added to EqUtils.overlays once per
                    // event id. Their map flags are cleared so a later pass adds the marker.
                    // Overlays outside the bounds that are already listed are only flagged for
                    // removal.
                    if (curScreen.contains(new LatLng(overlay.eqDataStruct.lat,
                            overlay.eqDataStruct.lon))) {
                        if (EqMessagingService.indexOfId(EqUtils.overlays, overlay.eqDataStruct.id, false) < 0) {
                            emo = overlay;
                            EqUtils.overlays.add(emo);
                            postToMainThread();
                            emo.removeFromMap = false;
                            emo.isOnMap = false;
                        }
                    } else {
                        if (EqMessagingService.indexOfId(EqUtils.overlays, overlay.eqDataStruct.id, false) >= 0) {
                            overlay.removeFromMap = true;
                        }
                    }
                }

            }

        } catch (ConcurrentModificationException e) {
            Log.e("Concurrent", "Concurrent Modification " + e.toString());
        }

    }

    private void startFetchTask(String[] parms) {
        // parms must hold at least one non-null element. Any running task is cancelled first, so
        // at most one EqDataLoadTask is kept. An empty first parameter only cancels the task.
        if (!parms[0].equals("")) {
            if (alertTask != null) {
                alertTask.cancel(true);
                alertTask = null;
            }
            alertTask = new EqDataLoadTask(appContext,
                    new LoadResultCallback(), parms);

            // The thread pool lets this task run alongside other AsyncTasks instead of waiting
            // behind them on the default serial executor.
            alertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            if (alertTask != null) {
                alertTask.cancel(true);
                alertTask = null;
            }
            AppConfig.isRated = false;
        }

    }

    private void resumeRefreshTimer() {
        if (adLoader != null) {
            adLoader.cancel();

            adLoader.start();
            adLoaderStopped = true;
        }
        // Mirror of pauseRefreshTimer: once dataStore has been stopped there, the timer is left
        // alone here.
        if (!dataStoreStopped) {
            if (alertAnnounceTimer != null) {
                alertAnnounceTimer.cancel();

                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        alertAnnounceTimer.start();
                    }
                }, 30000);
            }
        }
    }

    private int selectSortedOverlay(int id) {
        // EqUtils.overlays is sorted before indexing, so id refers to a position in the sorted
        // order.
        EqMessagingService.sortOverlays(AppConfig.sortType,
                AppConfig.sortDirection, EqUtils.overlays);

        postToMainThread();
        // -1 is the "nothing selected" value. It is stored in eventCount as well as returned, both
        // for an id past the end and for a negative id, which throws and is caught below.
        if (id >= EqUtils.overlays.size()) {
            AppConfig.eventCount = -1;
            return -1;
        }
        try {
            AppConfig.eventCount = EqMessagingService.updateExistingEvent(EqUtils.overlays.get(id).eqDataStruct,
                    appContext, googleMap,
                    EqMessagingService.overlays, false, false);

            postToMainThread();
            AppConfig.tabIndex = AppConfig.eventCount;
            return AppConfig.eventCount;
        } catch (IndexOutOfBoundsException e) {
            AppConfig.eventCount = -1;
            return -1;
        }
    }

    /**
     * Reads the overlay at AppConfig.eventCount. Returns null when the list is null or empty, or
     * when that index is out of range.
     */
    public static EqDataStruct getEqDataAt(int id) {
        EqDataStruct ds = null;
        MyOverlay mo;

        if (EqMessagingService.overlays == null) {
            return null;
        }
        if (EqMessagingService.overlays.size() > 0) {
            if (AppConfig.eventCount >= 0) {

                if (AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    mo = EqMessagingService.overlays.get(AppConfig.eventCount);
                    ds = mo.eqDataStruct;
                }
            }
        }
        return ds;
    }

    private void fetchFcmToken() {
        // getRegistrationId must not return null here, because equals is called on its result.
        fcmToken = getRegistrationId(appContext);
        // No stored registration id: ask Firebase for the current token
        if (fcmToken.equals("")) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>(

            ) {
                @Override
                public void onComplete(Task<String> task) {
                    // Every failure path leaves fcmToken as "" rather than null. updateStatus then
                    // shows the failure messages instead of the "let's begin" state used for null.
                    if (!task.isSuccessful()) {
                        Log.w("EqMain", "Fetching FCM registration token failed", task.getException());
                        fcmToken = "";
                        subtitleText.setText("Registration Failed.");
                        statusText.setText("...");
                        return;
                    }
                    fcmToken = task.getResult();

                    Log.e("newToken if we missed", "FCM registration token received");

                    if (fcmToken != null) {
                        if (fcmToken.equals("")) {
                            subtitleText.setText("Registration Failed.");
                            statusText.setText("....");
                        } else {
                            refreshIfAllowed(false);
                        }
                    } else {
                        fcmToken = "";
                        subtitleText.setText("Registration Failed.");
                        statusText.setText("...");
                    }
                }
            });

        } else {
            refreshIfAllowed(false);
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock(Context context) {
        // Any lock still held is released before a new one is made, so at most one is held. A null
        // context therefore ends with no lock held.
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
        }
        if (context == null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "WakeLock");

        // The 600 000 ms timeout (10 minutes) releases the lock by itself even if release is never
        // called.
        wakeLock.acquire(600_000);
    }

    public static MyOverlay getSelectedOverlay() {

        MyOverlay mo;

        if (EqMessagingService.overlays == null) {
            return null;
        }
        if (EqMessagingService.overlays.size() > 0) {
            if (AppConfig.eventCount >= 0) {

                if (AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    mo = EqMessagingService.overlays.get(AppConfig.eventCount);
                    return mo;
                }
            }
        }
        return null;
    }

    private void refreshOnResume() {

        loadSettings(appContext);
        refreshTtsState();
        // The first resume forces a refresh. The flag is cleared right after, even if appContext
        // turns out to be null below.
        if (isFirstLaunch) {
            RefreshPreferences.setNeedsRefresh(appContext, true);
            loadLatestQuakes();
        }

        isFirstLaunch = false;

        if (appContext == null) {
            return;
        }

        updateLocation();

        if (speechHelper != null) {
            try {
                speechHelper.loadSounds(appContext);
            } catch (SecurityException e) {
                // The retry after asking for storage permission applies only below API 26. From
                // API 26 a SecurityException here is ignored. Request code 2 identifies this
                // request in the permission callbacks.
                if (Build.VERSION.SDK_INT < 26) {
                    if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        setResourceUris();
                        speechHelper.loadSounds(appContext);
                    } else {
                        EasyPermissions.requestPermissions(this,
                                getString(R.string.rationaleMessage) + getString(R.string.notificationsrequired), 2, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        } else {
            speechHelper = new AlertSoundManager(appContext);
            speechHelper.setSettingsChangeListener(this);
        }

        // EqMessagingService's semaphore is held until releaseSemaphore at the end of this method.
        // No return occurs in between.
        EqMessagingService.acquireSemaphore();
        updateFilterStatus(appContext);
        if (AppConfig.isDebug) {
            AlertManager.alerts.clear();
            this.alertManager.saveAlerts(appContext);
        }
        refreshAlertViews();
        // isDebug is cleared after use, so stored alerts are wiped only once each time it is set.
        AppConfig.isDebug = false;
        applyMapSettings();

        if (isAlertsEnabled) {
            if (mapActivity != null) {
                if (mapActivity.filterMagIcon != null) {
                    if (AppConfig.isShareEnabled) {

                        mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                        mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                        mapActivity.statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        mapActivity.filterMagIcon.setVisibility(View.GONE);
                        mapActivity.filterTimeIcon.setVisibility(View.GONE);
                        mapActivity.statusIcon.setVisibility(View.GONE);
                        mapActivity.statusText.setVisibility(View.GONE);
                    }
                    mapActivity.updateStatusIcon(appContext);
                }

                if (mapActivity.animatedIcon != null) {
                    if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                        mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                        setupMapPanels(mapActivity, appContext);
                    } else {
                        mapActivity.animatedIcon.setVisibility(View.GONE);
                        mapActivity.animatedIcon.clearAnimation();
                    }
                }
            }
        }

        // Map and menu state is rebuilt only when the connection state differs from
        // lastConnectedState.
        if (lastConnectedState != AppConfig.isConnected) {

            if (AppConfig.isConnected) {
                EqUtils.updateFlag(true);

                if (hideMenuItem != null) {
                    hideMenuItem.setVisible(true);
                    hideMenuItem.setTitle(getString(R.string.hide_earthquakes));
                }

                if (mapMenuItem != null) {
                    mapMenuItem.setVisible(true);
                    mapMenuItem.setTitle(getString(R.string.hide_earthquakes));
                }

            } else {
                for (MyOverlay mo : EqMessagingService.overlays) {
                    if (mo == null)
                        continue;
                    mo.eqDataStruct.antipodePairIndex = -1;
                    cleanUpResources();
                }

                if (instance != null) {
                    // The adapter is notified directly on the main thread and posted to it from
                    // any other thread.
                    if (Looper.myLooper() != null && Looper.getMainLooper() != null) {

                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            if (instance.listFragment != null) {
                                if (instance.listFragment.adapter != null) {
                                    instance.listFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (instance.listFragment != null) {
                                        if (instance.listFragment.adapter != null) {
                                            instance.listFragment.adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                AppConfig.isAutoRefresh = false;

                FragmentManager fragmentManager = getSupportFragmentManager();
                // isConnected is true only for the duration of clearFragmentStack. It is then put
                // back to false, the value this branch runs under.
                AppConfig.isConnected = true;
                clearFragmentStack(fragmentManager);
                AppConfig.isConnected = false;
                fragmentManager.executePendingTransactions();

                if (hideMenuItem != null) {
                    hideMenuItem.setVisible(false);
                }

                if (mapMenuItem != null) {
                    mapMenuItem.setVisible(false);
                }

                persistPreferences(appContext);
                setupSortSpinner();
            }
            postToMainThread();

            updateConnectionViews();

        }
        EqMessagingService.releaseSemaphore();
    }

    private void updateSelectedMarker() {
        MyOverlay mo = null;

        if (googleMap == null)
            return;

        // The marker update runs only when the flag for the current mode is set: isNotified with
        // alerts enabled, otherwise isWidgetEnabled.
        if (isAlertsEnabled) {

            if (!AppConfig.isNotified)
                return;
        } else {
            if (!AppConfig.isWidgetEnabled) {
                return;
            }
        }
        // In focus mode only the selected overlay stays on the map. Every other marker is removed
        // and its flags reset.
        if (AppConfig.isFocusable) {
            EqMessagingService.acquireSemaphore();
            if (EqMessagingService.overlays != null) {
                if (EqMessagingService.overlays.size() > 0) {
                    if (AppConfig.eventCount >= 0) {

                        if (AppConfig.eventCount < EqMessagingService.overlays.size()) {
                            mo = EqMessagingService.overlays.get(AppConfig.eventCount);
                        }
                    }
                }
            }

            if (mo != null) {
                try {
                    for (MyOverlay logMarker : EqMessagingService.overlays) {

                        if (logMarker == null)
                            continue;

                        if (logMarker.eqDataStruct.id != mo.eqDataStruct.id) {
                            logMarker.isSelected = false;
                            logMarker.hideInfoSelected();
                            logMarker.removeMarkerFromMapMU(markersManager);
                            logMarker.removeFromMap = false;
                            logMarker.isOnMap = false;
                        } else {
                            if (logMarker.removeFromMap) {
                                logMarker.hideInfoSelected();
                                logMarker.removeMarkerFromMapMU(markersManager);
                                logMarker.removeFromMap = false;
                                logMarker.isOnMap = false;
                            }
                        }
                        cleanUpResources();

                    }

                    // The marker is added only if it is not already on the map. alertTimer must be
                    // non-null here, and is restarted so its countdown begins afresh for the shown
                    // info.
                    if (mo.isOnMap == false) {

                        mo.addMarkerToMapMU(appContext,
                                googleMap, mapActivity, markersManager);
                        mo.isOnMap = true;
                        mo.removeFromMap = true;
                        if (mo.isSelected) {
                            mo.showInfoSelected(appContext, googleMap);

                            alertTimer.cancel();
                            alertTimer.start();
                        }
                    }
                } catch (ConcurrentModificationException e) {

                }
            }
            // Reached even after a concurrent modification, because that exception is caught
            // inside, so the semaphore is released.
            EqMessagingService.releaseSemaphore();
        } else {
            refreshMapMarkers();

            if (!hasResumedOnce) {
                return;
            }

            loadMapEarthquakes(googleMap);
        }
    }

    private void resetDataState() {
        if (appContext == null) {
            return;
        }
        eventsLoaded = false;
        AppConfig.isMapReady = false;
        resetFilters(appContext);
        isLoadingEvents = false;
        RefreshPreferences.setNeedsRefresh(appContext, true);

        loadLatestQuakes();

        showRestartDialog(getString(R.string.reset_broadcast), getString(R.string.update_filter));
    }

    private void setIconWithGlow(MoonDetails moon, ImageView imageView, int resId, int r, int g, int b) {

        if (imageView == null) {
            return;
        }

        if (moon == null) {
            imageView.setImageResource(resId);
            return;
        }

        // Glow radius scales with the lit fraction (illumination / fullIllumination). For example 0.2 gives 0.2 * 35 =
        // 7 px. 0.02 gives 0.7, which truncates to 0, so the plain icon is shown. A
        // non-positive fraction always means no glow.
        int blurPx = Double.compare(moon.illumination, 0.0) > 0 ? (int) (moon.illumination * 35 / moon.fullIllumination) : 0;

        if (blurPx < 1) {
            imageView.setImageResource(resId);
            return;
        }

        int color = android.graphics.Color.rgb(r, g, b);

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap alpha = originalBitmap.extractAlpha();

        // The glow bitmap is 4 px larger than the icon, with 2 px on each side, and both layers
        // are drawn at (2, 2). This keeps the icon centred and leaves a small margin for the halo.
        Bitmap glowBitmap = Bitmap.createBitmap(
                originalBitmap.getWidth() + 4,
                originalBitmap.getHeight() + 4,
                Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(glowBitmap);

        Paint glowPaint = new Paint();
        glowPaint.setColor(color);
        // SOLID blur keeps the shape filled and adds a soft edge outside it. Drawing the alpha
        // mask with this paint gives a coloured silhouette, and the icon itself is then drawn on
        // top.
        glowPaint.setMaskFilter(new android.graphics.BlurMaskFilter(blurPx, android.graphics.BlurMaskFilter.Blur.SOLID));

        canvas.drawBitmap(alpha, 2, 2, glowPaint);

        canvas.drawBitmap(originalBitmap, 2, 2, null);

        imageView.setImageBitmap(glowBitmap);
    }

    private void startSyncTask() {
        // The flag is set again after cancelDataTask, so it is true when the new task starts
        // whatever the cancel left it at. A second call while it is true does nothing, so only one
        // LoadDataTask is started per load.
        if (isLoading) return; // guard against stacking
        isLoading = true;
        cancelDataTask();
        isLoading = true;
        dataTask = new LoadDataTask();
        dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void bindResultListener(KmlLayer task) {
        if (task != null) {
            task.setOnFeatureClickListener(EqMainActivity::clearDetailFlag);
            task.addLayerToMap();
        }
    }

    private void updateStatus(String status) {
        if (fcmToken == null) {
            statusText.setText(getString(R.string.lets_begin));
            subtitleText.setText(getString(R.string.tap_to_settings));
            alertsMuted = false;
            AppConfig.isPro = false;

        } else if (fcmToken.length() == 0 || !status.equals("ok")) {
            if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                if (listFragment != null) {

                    if (listFragment.swipeRefresh != null) {
                        if (listFragment.swipeRefresh.isRefreshing()) {
                            listFragment.swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            }
            AppConfig.isPro = false;
            // The status is compared with a localized string, so the caller must pass that same
            // resource text.
            if (status.equals(
                    getString(R.string.notconfigured))) {

                statusText.setText(getString(R.string.get_latest_quakes));
                subtitleText.setText(getString(R.string.you_wont_be_notified_of));

                if (fcmToken.length() == 0) {
                    subtitleText.setText(getString(R.string.tap_to_settings));
                }


            } else {
                statusText.setText(getString(R.string.lets_begin));
                subtitleText.setText(status);

                if (fcmToken.length() == 0) {
                    statusText.setText(getString(R.string.connection_failed));
                }
            }
            alertsMuted = false;

        } else {

            if (AppConfig.sourceType == 1)
            {
                if (AppConfig.isMapReady) {
                subtitleText.setText(getString(R.string.intensity_plotting));
                } else {
                    subtitleText.setText(getString(R.string.intensity_loading));
                }

                statusIcon.setImageResource(R.drawable.ic_health_waves);
            } else {
                subtitleText.setText(getString(R.string.register_success_message));
                statusIcon.setImageResource(R.drawable.alert_white_24dp);
            }

            subtitleText.setTextColor(getResources().getColor(R.color.pro_systemBlue));

            statusText.setText(getString(R.string.you_will_be_notified));
            // From API 33 notifications need the POST_NOTIFICATIONS runtime permission. Without it
            // the success text is replaced by the muted one.
            if (Build.VERSION.SDK_INT > 32) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    statusText.setText(getString(R.string.notifications_muted));
                }
            }

            alertsMuted = true;
            AppConfig.isPro = true;
            persistPreferences(appContext);

            // The latest earthquakes are loaded only on successful registration.
            loadLatestQuakes();
        }
    }

    private void reloadOverlayList() {
        // The list is created before locking on it, because synchronizing on null throws.
        if (EqUtils.overlays == null) {
            EqUtils.initOverlays();
        }

        // The list object is the lock, so code that also locks on EqUtils.overlays cannot run
        // while it is cleared or rebuilt here.
        synchronized (EqUtils.overlays) {

            if (AppConfig.isRefreshing) {

                if (alertTimer != null) {
                    alertTimer.cancel();
                }

                if (EqUtils.overlays != null) {
                    EqUtils.overlays.clear();
                    if (instance != null) {
                        if (instance.listFragment != null) {
                            if (instance.listFragment.adapter != null) {
                                instance.listFragment.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    EqUtils.initOverlays();
                }

                refreshMapMarkers();
                clearMarkers(googleMap, appContext);

                postToMainThread();

                refreshMapIcons();

                updateSelectedMarker();

            } else {

                // A negative loadCount leaves the current selection unchanged. selectSortedOverlay also
                // stores its result in eventCount itself.
                if (EqUtils.overlays != null)
                    if (EqUtils.overlays.size() > 0)
                        if (AppConfig.loadCount >= 0)
                            AppConfig.eventCount =
                                    selectSortedOverlay(
                                            AppConfig.loadCount);


                updateQuakeList(EqMessagingService.overlays);

                highlightOverlay(AppConfig.eventCount,
                        EqMessagingService.overlays);
            }

            loadListEarthquakes();
        }
    }
    private boolean adLoaderActive;
    private boolean dataStoreActive;

    /**
     * Volatile because refreshMarkers reads it on every marker. A write from another thread stops
     * the current pass at the next marker.
     *
     * This flag is written by requestStop and read by the background work on another thread, so it
     * is volatile.
     */
    private volatile boolean isCancelled;
    Animation blinkAnimation;
    Animation slideOutAnimation;

    /**
     * Attaches the map fragment to the map frame under the tag "EqGoogleMap", creating it only the
     * first time.
     */
    private void showMapFragment() {
        logScreenView("/IofHorusPhone");
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        if (mapContainer != null) {
            mapContainer.setVisibility(View.VISIBLE);
        }

        if (mapActivity == null) {
            mapActivity = new EqMapsActivity();
            fm.beginTransaction().replace(ResourceIds.mapFrame, mapActivity, "EqGoogleMap").commit();
        } else {
            fm.beginTransaction().replace(ResourceIds.mapFrame, mapActivity, "EqGoogleMap").commit();
        }

        // The map is set again once the fragment reports it ready
        googleMap = null;

        if (mapActivity != null) {
            // The activity registers itself through appContext, so appContext must be this
            // activity or the cast fails.
            mapActivity.getMapAsync((OnMapReadyCallback) appContext);
        }

    }

    /**
     * Builds the filter summary shown in statusTextView, which must already be assigned. Values
     * come from the map-ready settings when AppConfig.isMapReady is set, otherwise from the
     * defaults. Calibrated mode without a map swaps in whole-world bounds and a 0-5000 depth
     * range.
     */
    private static void updateFilterStatus(Context context) {

        if(context==null)
            return;
        String displayText = context.getString(StringIds.filterTitle) + ": ";

        double minMagnitude=AppConfig.defaultMagnitude; // minimun earthquake magnitude to get
        int maxDepthKm=AppConfig.requestTimeoutMs;
        int minDepthKm=AppConfig.selectedIndex;

        double newMaxLat=AppConfig.northLimit;
        double newMaxLon= AppConfig.maxLongitude;
        double newMinLon=AppConfig.westLimit;
        double newMinLat=AppConfig.southLimit;

        if(AppConfig.isMapReady) {
            minMagnitude = AppConfig.userLatitude;
            maxDepthKm=AppConfig.listLimit;
            minDepthKm=AppConfig.currentPage;

            newMaxLat=AppConfig.maxLatitude;
            newMaxLon= AppConfig.mapMaxLongitude;
            newMinLon=AppConfig.minLongitude;
            newMinLat=AppConfig.minLatitude;
        }

        if(!AppConfig.isMapReady && AppConfig.isCalibrated){
            minMagnitude=AppConfig.defaultMagnitude; // minimun earthquake magnitude to get

            maxDepthKm=5000;
            minDepthKm=0;

            newMaxLat=89.9;

            newMaxLon= 179.9;
            newMinLon=-179.9;
            newMinLat=-89.9;
        }

        if(AppConfig.isCalibrated) {
            String region = ", ";
            String maxMag = "";
            int total = ListZoneActivity.getCheckedItemCount();
            if(total>0) {
                region = context.getString(StringIds.selectedZones);
            }
            // Only a value under 9 adds text, e.g. 6 gives " M6-" plus the all-areas label. 9 and
            // above add nothing.
            if(AppConfig.maxRadius<9)
                maxMag = " M"+AppConfig.maxRadius+"-"+context.getString(StringIds.allAreas);

            String msgRadius = "";
            if(AppConfig.minRadius<9)
                msgRadius+= "M"+AppConfig.minRadius+"-"+context.getString(StringIds.minMagnitudeSuffix);
            displayText += msgRadius + ". " + region + "." + maxMag + ".";
        } else {
            // A magnitude under 2 is left out of the summary.
            if (minMagnitude >= 2) {
                displayText += "M" + minMagnitude + " ";
            }
        }
        // 5000 as the maximum and 0 as the minimum mean no depth limit. Examples: 0-300 gives
        // "maxDepth:300Km ", 10-5000 gives "minDepth 10km ", 10-300 gives "depthRange:10-300Km ".
        // A maximum above 700 adds no depth text unless it is exactly 5000.
        if (maxDepthKm != 5000 || minDepthKm != 0) {
            if (minDepthKm == 0) {
                // Reached only when both ends are 0, so this prints an exact depth of 0.
                if (minDepthKm == maxDepthKm) {
                    displayText += context.getString(StringIds.exactDepth) + ":" + minDepthKm + " ";
                } else {
                    if (maxDepthKm <= 700) {
                        displayText += context.getString(StringIds.maxDepth) + ":" + maxDepthKm + "Km ";
                    }
                }
            } else {
                if (minDepthKm > 0) {
                    if (maxDepthKm == 5000) {
                        displayText += context.getString(StringIds.minDepth) + " " + minDepthKm + "km ";
                    } else {
                        if (maxDepthKm <= 700) {
                            displayText += context.getString(StringIds.depthRange) + ":" + minDepthKm + "-" + maxDepthKm + "Km ";
                        }
                    }
                }
            }
        }
        // Exact double comparison with the literals resetFilters writes. Any other value, even
        // 89.95, counts as a custom area.
        if (newMaxLat != 89.9 || newMaxLon != 179.9 || newMinLon != -179.9 || newMinLat != -89.9) {
            displayText += context.getString(StringIds.customArea);
        } else {
            if(!AppConfig.isCalibrated) {
                displayText += context.getString(StringIds.allAreas);
            }
        }
        if (!AppConfig.isMapReady) {
            // Example: 3 gives " 3 " plus the period-units label. 2 and 1 (or less) use their own
            // fixed labels.
            if (AppConfig.unitIndex > 2) {
                displayText += " " + (AppConfig.unitIndex) + " " + context.getString(StringIds.periodUnits);
            } else if (AppConfig.unitIndex == 2) {
                displayText += " " + context.getString(StringIds.periodTwo);
            } else {
                displayText += " " + context.getString(StringIds.periodOne);
            }
        }

        if (displayText.equals("")) {
            displayText = context.getString(StringIds.noFilter);
        } else {
            displayText = displayText + "";
        }
        statusTextView.setText(displayText);
        statusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops pending work rather than redrawing. It aborts and cancels the marker task, stops the
     * list's refresh spinner unless the list is shown in alert mode, and cancels the detail
     * panel's wave task.
     */
    private void refreshMapMarkers() {
        if (geoTask != null) {
            geoTask.requestStop();
            geoTask.cancel(true);
            geoTask = null;
        }

        if (listContainer != null && listContainer.getVisibility() == View.VISIBLE) {
            boolean showList = (!EqMainActivity.isAlertsEnabled) && (AppConfig.isAlertEnabled);

            if (!showList) {
                if (listFragment != null) {
                    if (listFragment.swipeRefresh != null && listFragment.swipeRefresh.isRefreshing())
                        listFragment.swipeRefresh.setRefreshing(false);
                }
            }
        }
        if (detailPanel != null) {
            detailPanel.cancelWaveTask();
        }
    }

    /**
     * Brings the map in line with EqUtils.overlays. It drops flagged markers, adds missing ones
     * and keeps only the overlay at index AppConfig.eventCount of EqMessagingService.overlays
     * selected. Nothing happens until a map is set.
     */
    private void refreshMarkers() {

        if (googleMap == null) {
            return;
        }

        Log.e("MarkersManager", "AddMarker to map Set Collections");
        setupMarkers();
        // Removed first so at most one epicenter circle is on the map.
        if (epicenterCircle != null) {
            epicenterCircle.remove();
        }
        try {
            MyOverlay myOverlaySelect = null;
            int countSelected = AppConfig.eventCount;

            // An index outside 0..size-1, or an empty cache, leaves no selection, so every
            // selected marker is cleared below.
            if (EqMessagingService.overlays != null && EqMessagingService.overlays.size() > 0  && countSelected >= 0 && countSelected < EqMessagingService.overlays.size()) {
                myOverlaySelect = EqMessagingService.overlays.get(countSelected);
            }
            // The lock is held for the whole pass. Only iterator.remove may change the list
            // meanwhile. Any other change throws ConcurrentModificationException, which is logged
            // and leaves the pass half done.
            synchronized (EqUtils.overlays) {
                final ListIterator<MyOverlay> iterator;
                for (iterator = EqUtils.overlays.listIterator(); iterator.hasNext(); ) {
                    // Returning here skips the selected-overlay display and the alert timer
                    // restart below.
                    if(isCancelled){
                        return;
                    }
                    final MyOverlay thisMarker = ((MyOverlay) iterator.next());
                    if (thisMarker.removeFromMap) {
                        thisMarker.hideInfoSelected();
                        thisMarker.removeMarkerFromMapMU(markersManager);
                        thisMarker.isOnMap = false;
                        iterator.remove();
                        cleanUpResources();
                        continue;
                    }
                    if (!thisMarker.isOnMap) {
                        thisMarker.addMarkerToMapMU(appContext, googleMap, mapActivity, markersManager);
                        thisMarker.isOnMap = true;
                    }
                    if (thisMarker.isSelected) {
                        boolean drawWave = false;
                        if (myOverlaySelect != null) {
                            // Matched by eqDataStruct.id. A marker still selected but not at the
                            // cache index loses its selection.
                            if (myOverlaySelect.eqDataStruct.id != thisMarker.eqDataStruct.id) {
                                thisMarker.isSelected = false;
                                thisMarker.hideInfoSelected();
                                drawWave = false;

                            } else {
                                drawWave = true;
                            }
                        } else {
                            thisMarker.isSelected=false;
                            thisMarker.hideInfoSelected();
                            drawWave = false;
                        }
                        if (drawWave) {

                            // The circle is drawn only when circleMinMagnitude is zero or more.
                            if (AppConfig.circleMinMagnitude != -1 && AppConfig.circleMinMagnitude >= 0)
                            {

                                // The circle grows exponentially with the magnitude
                                long circleRadius = (long) (Math.exp(myOverlaySelect.eqDataStruct.mag / .999) * 1000);
                                // Bands: up to 4.9 green, above 4.9 to 6.9 yellow, above 6.9 red.
                                // The light map styles get the darker shade of each colour, other
                                // styles the brighter one.
                                int strokeColor = Color.GREEN;
                                if (myOverlaySelect.eqDataStruct.mag <= 4.9) {
                                    if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyle))
                                            || AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyleAlt))) {
                                        strokeColor = Color.parseColor("#388e3c");
                                    } else {
                                        strokeColor = Color.parseColor("#00e676");
                                    }
                                } else if ((myOverlaySelect.eqDataStruct.mag > 4.9) && (myOverlaySelect.eqDataStruct.mag <= 6.9)) {
                                    if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyle))
                                            || AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyleAlt))) {
                                        strokeColor = Color.parseColor("#f9a825");
                                    } else {
                                        strokeColor = Color.parseColor("#ffff00");
                                    }

                                }
                                else if (myOverlaySelect.eqDataStruct.mag > 6.9) {
                                    if (AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyle))
                                            || AppConfig.mapTypeName.equals(getResources().getString(StringIds.lightMapStyleAlt))) {
                                        strokeColor = Color.parseColor("#d50000");
                                    } else {
                                        strokeColor = Color.parseColor("#ef5350");
                                    }

                                }
                                // The radius is in metres, cut to a whole number. Magnitude 3
                                // gives about 20,150 m, 5 about 149,200 m and 7 about 1,104,000 m.
                                CircleOptions circleOptions = new CircleOptions()
                                        .strokeWidth(3f)
                                        .center(new LatLng(myOverlaySelect.eqDataStruct.lat, myOverlaySelect.eqDataStruct.lon))
                                        .strokeColor(strokeColor)
                                        .radius(circleRadius);

                                epicenterCircle = googleMap.addCircle(circleOptions);
                            }

                        }
                    }
                    cleanUpResources();
                }

                postToMainThread();
            }
            if(myOverlaySelect!=null){
                if((myOverlaySelect.isSelected)){
                    myOverlaySelect.showInfoSelected(appContext, googleMap);
                    // alertTimer must be assigned whenever a selected overlay is shown. Cancelling
                    // first restarts its countdown from the beginning.
                    alertTimer.cancel();
                    alertTimer.start();
                }
            }
        } catch (ConcurrentModificationException ex) {
            Log.e("Concurrent", "Concurrent Modification " + ex.toString());
        }
        Log.e("MarkersManager", "Markers Added");
    }

    private void hideListViews() {
        if (listContainer != null) {
            listContainer.setVisibility(View.GONE);
        }

        if (filterPanel != null) {
            filterPanel.setVisibility(View.GONE);
        }

        if (mapPanel != null) {
            mapPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Restores whole-world bounds (±89.9, ±179.9), minimum magnitude 2 and depth 0-5000, then
     * persists them. These exact values are what updateFilterStatus treats as unfiltered.
     */
    public static void resetFilters(Context context) {

        AppConfig.southLimit=-89.9;
        AppConfig.northLimit=89.9;

        AppConfig.westLimit=-179.9;
        AppConfig.maxLongitude=179.9;

        AppConfig.defaultMagnitude =2;
        AppConfig.selectedIndex = 0;
        AppConfig.requestTimeoutMs=5000;

        if(Build.VERSION.SDK_INT<=20) {
            AppConfig.unitIndex = 1;
        }else{
            AppConfig.unitIndex=1;
        }
        AppConfig.defaultMagnitude=2;
        AppConfig.magnitudeStep =2;
        AppConfig.isMapReady=false;

        persistPreferences(context);

    }

    /**
     * The spinner is stopped whenever a data task exists, but the task itself is cancelled only
     * when isMapOk is true. dataUpdater is always cancelled.
     */
    private void stopDataTasks(boolean isMapOk) {
        if (alertTask != null) {
            boolean showList = (!EqMainActivity.isAlertsEnabled) && (AppConfig.isAlertEnabled);

            if (!showList) {
                if (listFragment != null) {
                    if (listFragment.swipeRefresh != null && listFragment.swipeRefresh.isRefreshing())
                        listFragment.swipeRefresh.setRefreshing(false);
                }
            }
            if(isMapOk){
                alertTask.cancel(true);
                alertTask = null;
                // Both flags are cleared together and isLoadingEvents copies isLoading, so all
                // three agree after a cancel.
                AppConfig.isLoading = false;
                AppConfig.isRefreshing = false;
                isLoadingEvents = AppConfig.isLoading;
            }
        }


        if (dataUpdater != null) {
            dataUpdater.cancel(true);
            dataUpdater = null;

        }
        refreshMapMarkers();
    }

    /**
     * The disclaimer shows on every call until the preference "skipMessageDisclaimer" holds
     * "checked". It shows before the connectivity check, so it appears offline too.
     */
    private void setupMapTunnel(FragmentManager fm) {

        disclaimerStatus = prefs.getString("skipMessageDisclaimer", "NOT checked");
        if (!disclaimerStatus.equals("checked")) {
            showDisclaimer();
        }
        if (!AppConfig.isConnected) {
            return;
        }
        if (fm == null) {
            return;
        }

        if (mapContainer != null) {
            mapContainer.setVisibility(View.VISIBLE);
        }

        // Reuses the fragment tagged "EqGoogleMapTunnel" when one exists, so its map is not
        // rebuilt.
        detailPanel = (EqMapFragment) fm.findFragmentByTag("EqGoogleMapTunnel");
        if (detailPanel == null) {
            detailPanel = new EqMapFragment();
            fm.beginTransaction().replace(ResourceIds.mapFrame, detailPanel, "EqGoogleMapTunnel").commit();
        } else {
            fm.beginTransaction().show(detailPanel).commit();
        }
        // Load the map if the fragment has none yet
        if (detailPanel != null && detailPanel.map == null) {
            detailPanel.getMapAsync(detailPanel);
        }
    }

    private void cancelZoneTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Paired with stopSecondTimer. The shared alertAnnounceTimer is cancelled only once both loaders
     * are inactive, so each clears its own flag before checking the other's.
     */
    private void stopFirstTimer() {

        if(dataStore!=null) {
            dataStore.cancel();
        }
        dataStoreActive=false;

        if (!adLoaderActive) {
            if(alertAnnounceTimer!=null){
                alertAnnounceTimer.cancel();

            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or by tapping outside, so only Ok closes it. The
     * empty listener relies on the button dismissing the dialog by default.
     */
    private void showMessageDialog(String messageTitle, String message) {

        if(appContext==null) {
            return;
        }
        AlertDialog.Builder builder = createAlertDialogBuilder(appContext);
        builder.setCancelable(false);
        builder.setTitle(messageTitle)
                .setIcon(DrawableIds.dialogIcon)
                .setMessage(message)
                .setPositiveButton("Ok",
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).create().show();
    }

    /**
     * A layout with the list frame means single-pane mode, anything else means split mode.
     * isAlertsEnabled records which one is active, and other methods read it.
     */
    private void setupFragments(Bundle savedInstanceState) {

        FragmentManager fm = getSupportFragmentManager();
        if (findViewById(ResourceIds.listFrame) != null) {
            isAlertsEnabled = false;

            // Clear existing markers and data
            updateQuakeList(new ArrayList<MyOverlay>());

            // Loops until m0() returns 0, so the call inside must lower that count or the loop
            // never ends.
            int count = fm.getBackStackEntryCount();
            while (count > 0) {
                fm.popBackStackImmediate();
                count = fm.getBackStackEntryCount();
            }
            Log.d("setSplit", "Remove listFragment");
            // handle for split screen
            if (isSplitActive()) {
                resetToListView(true, false);
            }
            else {
                clearFragmentStack(getSupportFragmentManager());
            }

            // this action is onstart states
            if (savedInstanceState == null) {

                // On a fresh start, an existing list fragment under this tag is discarded and a
                // new one is built from the current intent extras.
                listFragment = (EqRecycleListFragment) fm.findFragmentByTag("eqListFragment");
                if (listFragment == null) {
                    listFragment = new EqRecycleListFragment();
                    listFragment.setArguments(getIntent()
                            .getExtras());
                    fm.beginTransaction().add(ResourceIds.listFrame,
                            listFragment, "eqListFragment")
                            .commit();
                } else {
                    fm.beginTransaction().remove(listFragment).commit();
                    listFragment = null;
                    listFragment = new EqRecycleListFragment();
                    listFragment.setArguments(getIntent()
                            .getExtras());
                    fm.beginTransaction().replace(ResourceIds.listFrame,
                            listFragment, "eqListFragment")
                            .commit();
                }
                Log.d("setSplit", "Add listFragment");

            } else {
                // this action is on screen change
                if (listFragment == null) {
                    listFragment = (EqRecycleListFragment) fm
                            .findFragmentByTag("eqListFragment");
                    if (listFragment == null) {
                        listFragment = new EqRecycleListFragment();
                        listFragment.setArguments(getIntent()
                                .getExtras());
                        fm.beginTransaction()
                                .add(ResourceIds.listFrame,
                                        listFragment, "eqListFragment")
                                .commit();
                    } else {
                        fm.beginTransaction()
                                .replace(ResourceIds.listFrame,
                                        listFragment, "eqListFragment")
                                .commit();
                    }
                }
                Log.d("setSplit", "Add listFragment 2");
            }

            // The chart takes over the list frame only in alert mode and not after a configuration
            // change. The setting is then saved.
            if (AppConfig.isAlertEnabled && !configChanged) {
                hideListViews();

                dataHelper = (EarthquakeChartFragment) fm.findFragmentByTag("graphic");
                if (dataHelper == null) {
                    dataHelper = new EarthquakeChartFragment();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(ResourceIds.listFrame, dataHelper,
                            "graphic");
                    ft.addToBackStack("graphic");
                    ft.commit();

                } else {
                    fm.beginTransaction().show(dataHelper).commit();
                }
                fm.executePendingTransactions();
                AppConfig.isAlertEnabled=true;
                EqMainActivity.persistPreferences(EqMainActivity.appContext);
            }

        } else {
            // ONLY ON SPLIT MODE: remove setting menu
            if (configChanged) {
                settingsFragment = (SettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag("settingsMenu");
                if (settingsFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(settingsFragment).commit();
                    getSupportFragmentManager().popBackStack();
                }

            }

            // actionButton, mapContainer and detailsLayout are used without null checks in split
            // mode, so they must be assigned before this runs.
            isAlertsEnabled = true;
            // ok enable button
            actionButton.setVisibility(View.VISIBLE);
            if (listFragment == null) {

                listFragment = (EqRecycleListFragment) fm
                        .findFragmentById(ResourceIds.listFragmentView);
            }

            if (mapActivity == null) {

                mapActivity = (EqMapsActivity) fm
                        .findFragmentById(ResourceIds.mapFragmentView);
            }

            if (dataHelper == null) {
                dataHelper = (EarthquakeChartFragment) fm
                        .findFragmentByTag("graphic");
                if (dataHelper == null) {
                    dataHelper = new EarthquakeChartFragment();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(ResourceIds.graphicFrame,
                            dataHelper, "graphic");
                    ft.commit();
                }
            }
            // Without a map fragment the camera position is set directly
            if (googleMap == null) {
                if (mapActivity != null) {
                    mapActivity.getMapAsync((OnMapReadyCallback) appContext);
                } else {
                    if (AppConfig.startPositionMode == 0) {
                        // googleMap is still null here, because this branch runs only without a
                        // map fragment.
                        moveCameraToSelected(true, EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize));
                    } else {
                        moveCameraToSelected(true, null);
                    }
                }
            }

            if (savedInstanceState == null) {
                if (AppConfig.isAutoRefresh) {

                    clearFragmentStack(getSupportFragmentManager());
                    setupMapTunnel(getSupportFragmentManager());

                    AppConfig.isAutoRefresh = true;
                }
            } else {
                if (AppConfig.isAutoRefresh) {
                    clearFragmentStack(getSupportFragmentManager());
                    setupMapTunnel(getSupportFragmentManager());

                    AppConfig.isAutoRefresh = true;
                }
            }
            if (AppConfig.isAutoRefresh && detailPanel != null) {

                // Load the map even if the fragment was reused
                if (detailPanel.map == null) {
                    detailPanel.getMapAsync(detailPanel);
                }
            }

            bottomBar = (LinearLayout) findViewById(ResourceIds.bottomBarView);
            if (AppConfig.isNotified) {
                setPanelVisibility(View.VISIBLE);
            } else {
                setPanelVisibility(View.GONE);
            }

            chartContainer = (FrameLayout) findViewById(ResourceIds.graphicFrame);
            if (AppConfig.isAlertEnabled) {
                chartContainer.setVisibility(View.VISIBLE);
            } else {
                chartContainer.setVisibility(View.GONE);
            }
            if (AppConfig.isAutoRefresh) {
                mapContainer.setVisibility(View.VISIBLE);
            } else {
                mapContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The details layout is shown only when a filter is active, and in single-pane mode only when
     * a map fragment exists.
     */
    private void updateAutoRefresh() {
        if (isAlertsEnabled) {
            if (!AppConfig.isFiltered) {
                detailsLayout.setVisibility(View.GONE);
            } else {
                detailsLayout.setVisibility(View.VISIBLE);
            }
        } else {

            if (mapActivity != null) {
                if (!AppConfig.isFiltered) {
                    detailsLayout.setVisibility(View.GONE);
                } else {
                    detailsLayout.setVisibility(View.VISIBLE);
                }
            } else {
                detailsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirror of stopFirstTimer. The shared timer stops only when the other loader is also
     * inactive.
     */
    private void stopSecondTimer() {
        if(adLoader!=null) {
            adLoader.cancel();
        }
        adLoaderActive=false;
        if (!dataStoreActive) {

            if(alertAnnounceTimer!=null){
                alertAnnounceTimer.cancel();
            }
        }
    }
    private LinearLayout secondaryLayout;
    private boolean refreshPending;
    private boolean resumePending;


    /**
     * The dialog cannot be cancelled, and its only button restarts the app. Without appContext no
     * dialog is shown.
     */
    private void showRestartDialog(String title, String message) {
        if (appContext == null) {
            return;
        }
        // The dialog is built on the static appContext rather than on this instance.
        AlertDialog.Builder builder = EqMainActivity.createAlertDialogBuilder(EqMainActivity.appContext);
        builder.setCancelable(false);
        builder.setTitle(title)
                .setIcon(DrawableIds.dialogIcon)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // restart the app from its launch activity
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        // The order matters: finish this activity, start the launch activity, then
                        // end the process. Ending the process means static fields such as
                        // markersManager and dataLoaded start fresh.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(i);
                        System.exit(0);
                    }
                });
        //show alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * All setup, including the click listeners, runs only while the static markersManager is null.
     * Since it is static, a later activity instance reuses the existing collections and listeners.
     * If the map is not ready, it stays null so a later call can retry.
     */
    private void setupMarkers() {

        if (googleMap == null) {
            return;
        }
        if (markersManager == null) {
            Log.e("MarkersManager", "Set Collections");
            markersManager = new MarkerManager(googleMap);
            markersManager.newCollection("MARKER_COLLECTION_EQS");
            markersManager.newCollection("MARKER_COLLECTION_MOON");
            markersManager.newCollection("MARKER_COLLECTION_MYLOCATION");

            //add my location
            if (AppConfig.isManualLocation && appContext != null) {
                String[] coordinates = EqUtils.formatCoordinates(AppConfig.userLatitude, AppConfig.userLongitude);
                LatLng latLng = new LatLng(AppConfig.userLatitude, AppConfig.userLongitude);
                if (markersManager.getCollection("MARKER_COLLECTION_MYLOCATION") == null) {
                    markersManager.newCollection("MARKER_COLLECTION_MYLOCATION");
                }
                // The collection is cleared before adding, so at most one location marker exists.
                markersManager.getCollection("MARKER_COLLECTION_MYLOCATION").clear();

                markersManager.getCollection("MARKER_COLLECTION_MYLOCATION").addMarker(new MarkerOptions()
                        .position(latLng).snippet(coordinates[0] + " : " + coordinates[1])
                        .title(appContext.getString(StringIds.myLocation)));
            }

            // The moon is drawn at setup only when logging is off and vibrate is on. With logging
            // on, the overlay is left as it is.
            if (!AppConfig.isLoggingEnabled) {
                if (AppConfig.isMoonEnabled) {
                    EqUtils.drawMoonPosition(googleMap, EqMainActivity.appContext, AppConfig.moonIconSize);
                } else {
                    EqUtils.clearMoonOverlay();
                }
            }

            setInfoWindowAdapter();

            // set listeners

            markersManager.getCollection("MARKER_COLLECTION_EQS").setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    showMarkerInfoDialog(marker);
                }
            });

            // marker clickListener
            markersManager.getCollection("MARKER_COLLECTION_EQS").setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    AppConfig.isElevationShown = true;
                    Log.i(CheckSeismogramReadyJobService.logTag, "EqMain - setOnMarkerClickListener: sel event");
                    marker.getTitle();
                    if (EqMessagingService.overlays == null || EqMessagingService.overlays == null) {
                        return false;
                    }
                    // From here on, every way out of this listener must release the semaphore
                    // exactly once: line 225 on a match, line 234 otherwise. A new return inside
                    // the loop must release it first.
                    EqMessagingService.acquireSemaphore();
                    int selPosition = -1;
                    for (MyOverlay o : EqMessagingService.overlays) {
                        if (o == null) {
                            continue;
                        }
                        // selPosition counts only non-null overlays, so it is the position among
                        // the non-null entries. For overlays [null, A, B], B gets position 1.
                        selPosition++;
                        if (o.marker != null) {
                            if (marker.equals(o.marker)) {
                                List<MyOverlay> listOverlay = EqMessagingService.overlays;
                                // While refreshing, the index is mapped into the filtered list. A
                                // negative result means the event is not in that list, and nothing
                                // is highlighted.
                                if (AppConfig.isRefreshing) {
                                    AppConfig.eventCount = selPosition;
                                    AppConfig.loadCount = updateSelectedOverlay(selPosition);
                                    postToMainThread();
                                    if (AppConfig.loadCount >= 0) {
                                        listOverlay = EqUtils.overlays;
                                        highlightOverlay(AppConfig.loadCount, listOverlay);
                                    }
                                } else {
                                    AppConfig.eventCount = selPosition;
                                    postToMainThread();
                                    highlightOverlay(selPosition, listOverlay);
                                }
                                EqDataStruct ted = getEqDataAt(AppConfig.eventCount);
                                //update map border panels
                                setupMapPanels(mapActivity, appContext);

                                // The moon overlay applies only when the selected event has isMoon
                                // equal to 1 and the split view is not active.
                                boolean moonCollectionShown = (ted != null && ted.isMoon == 1) ? true : false;
                                if (isSplitActive()) {
                                    moonCollectionShown = false;
                                }
                                if (moonCollectionShown && AppConfig.isMoonEnabled) {
                                    if (AppConfig.isExitPrompted && AppConfig.moonPhaseMapStatus == 1) {
                                        EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                                        moveCameraToSelected(false, null);
                                    } else {
                                        // The semaphore is dropped while the event markers are
                                        // redrawn and then taken again. This keeps the single
                                        // release before returning true paired with an acquire.
                                        EqMessagingService.releaseSemaphore();
                                        drawEventMarkers();
                                        EqMessagingService.acquireSemaphore();
                                    }
                                } else {
                                    boolean userCollectionShown = (AppConfig.isExitPrompted) ? true : false;
                                    if (isSplitActive()) {
                                        userCollectionShown = false;
                                    }

                                    if (userCollectionShown) {
                                        EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                                    } else {
                                        EqUtils.clearMoonOverlay();
                                    }
                                    moveCameraToSelected(false, null);
                                }
                                EqMessagingService.releaseSemaphore();
                                return true;
                            } else {
                                // Only overlays before the clicked one are deselected. The loop
                                // returns at the match, so overlays after it keep their current
                                // selection state.
                                o.isSelected = false;
                                o.hideInfoSelected();

                            }
                        }
                    }
                    EqMessagingService.releaseSemaphore();
                    return false;
                }
            });

            // marker user location clickListener
            markersManager.getCollection("MARKER_COLLECTION_MYLOCATION").setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes the click, so the map skips its default camera move.
                    // The info window is shown by hand with the map toolbar turned off.
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    marker.showInfoWindow();
                    return true;
                }
            });
            // marker moon clickListener
            markersManager.getCollection("MARKER_COLLECTION_MOON").setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // The moon info only gets event data in event-time mode (1). In the other
                    // modes showMoonInfo receives null.
                    marker.hideInfoWindow();
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    // The semaphore is held only while the event is read and is released before
                    // the dialog is shown.
                    EqMessagingService.acquireSemaphore();
                    EqDataStruct data = null;
                    if (AppConfig.moonPhaseMapStatus == 1) {
                        data = getEqDataAt(AppConfig.eventCount);
                    }
                    EqMessagingService.releaseSemaphore();
                    showMoonInfo(data);
                    return true;
                }
            });
        }
    }

    /**
     * isLoading is cleared before the task is cancelled. dataTask is set to null, so calling this
     * again does nothing.
     */
    private void cancelDataTask() {
        // Cancel data task
        if (dataTask != null) {
            isLoading = false;
            dataTask.cancel(true);
            dataTask = null;
        }
    }

    // True when a whole-world query covers a period long enough for the given minimum magnitude
    private boolean shouldShowAlert() {
        boolean isWorldArea = false;
        if (AppConfig.isMapReady) {
            // A query counts as world-wide when any one bound sits exactly at its limit, not only
            // when all four do.
            if (AppConfig.maxLatitude == 89.9 || AppConfig.mapMaxLongitude == 179.9 || AppConfig.minLongitude == -179.9 || AppConfig.minLatitude == -89.9) {
                // The time check runs only when the result limit is exactly 5000.
                if (AppConfig.listLimit == 5000) {
                    Date endDate = DateFormatter.parseDate(AppConfig.sortOrder,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    Date startDate = DateFormatter.parseDate(AppConfig.searchQuery,
                            "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    long deltaMillis = endDate.getTime() - startDate.getTime();
                    // 86400000 ms is one day, and integer division truncates, so a span of 7.9
                    // days gives 7.
                    long deltaDays = deltaMillis / 86400000L;

                    // API 20 and below use lower day thresholds. For example, minimum magnitude 3
                    // over 30 days returns true there (needs 25) but false above API 20 (needs
                    // 140). Above API 20 a minimum magnitude over 5 never triggers; at API 20 and
                    // below, over 6 never does.
                    if (Build.VERSION.SDK_INT <= 20) {
                        if (AppConfig.mapMagnitude <= 2) {
                            if (deltaDays >= 8) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 3) {
                            if (deltaDays >= 25) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 4) {
                            if (deltaDays >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 5) {
                            if (deltaDays >= 240) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 6) {
                            if (deltaDays >= 2556) {
                                isWorldArea = true;
                            }
                        }
                    } else {
                        if (AppConfig.mapMagnitude <= 2) {
                            if (deltaDays >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 3) {
                            if (deltaDays >= 140) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 4) {
                            if (deltaDays >= 370) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.mapMagnitude <= 5) {
                            if (deltaDays >= 2000) {
                                isWorldArea = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Without the custom area, unitIndex stands in for the period and is compared against
            // the same day thresholds. Unlike the custom branch, this ladder stops at magnitude 5
            // on every API level.
            if (AppConfig.maxLatitude == 89.9 || AppConfig.maxLongitude == 179.9 || AppConfig.minLongitude == -179.9 || AppConfig.minLatitude == -89.9) {
                if (Build.VERSION.SDK_INT <= 20) {
                    if (AppConfig.requestTimeoutMs == 5000) {
                        if (AppConfig.magnitudeStep <= 2) {
                            if (AppConfig.unitIndex >= 8) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.magnitudeStep <= 3) {
                            if (AppConfig.unitIndex >= 25) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.magnitudeStep <= 4) {
                            if (AppConfig.unitIndex >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.magnitudeStep <= 5) {
                            if (AppConfig.unitIndex >= 240) {
                                isWorldArea = true;
                            }
                        }
                    }
                } else {
                    if (AppConfig.requestTimeoutMs == 5000) {
                        if (AppConfig.magnitudeStep <= 2) {
                            if (AppConfig.unitIndex >= 55) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.magnitudeStep <= 3) {
                            if (AppConfig.unitIndex >= 140) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.magnitudeStep <= 4) {
                            if (AppConfig.unitIndex >= 370) {
                                isWorldArea = true;
                            }
                        } else if (AppConfig.magnitudeStep <= 5) {
                            if (AppConfig.unitIndex >= 2000) {
                                isWorldArea = true;
                            }
                        }
                    }
                }
            }
        }
        return isWorldArea;

    }

    /**
     * progress[0] drives the magnitude bar and progress[1] the proximity bar, so the array needs
     * at least two entries. Values above 200 are capped in place, which changes the caller's
     * array. From 1 to 100 the colour pair moves in steps of 5; for example, 23 selects
     * progressColor5 and progressColor16. Above 100 the overflow colours and a "+" label are used,
     * and the bar shows only the excess, so 150 shows 50. Zero or below hides the bar.
     */
    public void updateProgressBars(int[] progress) {
        // The bars appear only when the map is not ready, calibration is on and zoom is off. Every
        // other combination hides them.
        if (!AppConfig.isMapReady && AppConfig.isCalibrated && !AppConfig.isZoomEnabled) {
            // A query whose bounds all lie inside the world limits hides the bars.
            if (AppConfig.maxLatitude != 89.9 && AppConfig.maxLongitude != 179.9 && AppConfig.minLongitude != -179.9 && AppConfig.minLatitude != -89.9) {
                if (!AppConfig.isMoonEnabled) {
                    // hides event top panel
                    alertLayout.setVisibility(LinearLayout.GONE);
                }
                bottomPanel2.setVisibility(LinearLayout.GONE);
                progressBar.setVisibility(LinearLayout.GONE);
                magnitudeBar.setVisibility(LinearLayout.GONE);
            } else {
                if (progress[0] > 200) {
                    progress[0] = 200;
                }
                if (progress[1] > 200) {
                    progress[1] = 200;
                }

                // Switches magnitude bar: [0]
                if (progress[0] > 100) {
                    magnitudeBar.setLabel(getResources().getString(StringIds.magnitudeLabel) + " +", true);
                    setProgressDrawables(ColorIds.overflowStart, ColorIds.overflowEnd);
                    magnitudeBar.setVisibility(LinearLayout.VISIBLE);
                    magnitudeBar.invalidate();
                    Rect bounds = magnitudeBar.getProgressDrawable().getBounds();
                    magnitudeBar.getProgressDrawable().setBounds(bounds);
                    magnitudeBar.setProgress(progress[0] - 100);

                } else if (progress[0] > 0) {

                    magnitudeBar.setLabel(getResources().getString(StringIds.magnitudeLabel), false);
                    if (progress[0] <= 5) {
                        setProgressDrawables(ColorIds.progressColor1, ColorIds.progressColor20);
                    } else if (progress[0] <= 10) {
                        setProgressDrawables(ColorIds.progressColor2, ColorIds.progressColor19);
                    } else if (progress[0] <= 15) {
                        setProgressDrawables(ColorIds.progressColor3, ColorIds.progressColor18);
                    } else if (progress[0] <= 20) {
                        setProgressDrawables(ColorIds.progressColor4, ColorIds.progressColor17);
                    } else if (progress[0] <= 25) {
                        setProgressDrawables(ColorIds.progressColor5, ColorIds.progressColor16);
                    } else if (progress[0] <= 30) {
                        setProgressDrawables(ColorIds.progressColor6, ColorIds.progressColor15);
                    } else if (progress[0] <= 35) {
                        setProgressDrawables(ColorIds.progressColor7, ColorIds.progressColor14);
                    } else if (progress[0] <= 40) {
                        setProgressDrawables(ColorIds.progressColor8, ColorIds.progressColor13);
                    } else if (progress[0] <= 45) {
                        setProgressDrawables(ColorIds.progressColor9, ColorIds.progressColor12);
                    } else if (progress[0] <= 50) {
                        setProgressDrawables(ColorIds.progressColor10, ColorIds.progressColor11);
                    } else if (progress[0] <= 55) {
                        setProgressDrawables(ColorIds.progressColor11, ColorIds.progressColor10);
                    } else if (progress[0] <= 60) {
                        setProgressDrawables(ColorIds.progressColor12, ColorIds.progressColor9);
                    } else if (progress[0] <= 65) {
                        setProgressDrawables(ColorIds.progressColor13, ColorIds.progressColor8);
                    } else if (progress[0] <= 70) {
                        setProgressDrawables(ColorIds.progressColor14, ColorIds.progressColor7);
                    } else if (progress[0] <= 75) {
                        setProgressDrawables(ColorIds.progressColor15, ColorIds.progressColor6);
                    } else if (progress[0] <= 80) {
                        setProgressDrawables(ColorIds.progressColor16, ColorIds.progressColor5);
                    } else if (progress[0] <= 85) {
                        setProgressDrawables(ColorIds.progressColor17, ColorIds.progressColor4);
                    } else if (progress[0] <= 90) {
                        setProgressDrawables(ColorIds.progressColor18, ColorIds.progressColor3);
                    } else if (progress[0] <= 95) {
                        setProgressDrawables(ColorIds.progressColor19, ColorIds.progressColor2);
                    } else if (progress[0] <= 100) {
                        setProgressDrawables(ColorIds.progressColor20, ColorIds.progressColor1);
                    } else {
                        setProgressDrawables(ColorIds.defaultColor, ColorIds.defaultColor);
                    }
                    magnitudeBar.setVisibility(LinearLayout.VISIBLE);
                    magnitudeBar.invalidate();
                    Rect bounds = magnitudeBar.getProgressDrawable().getBounds();
                    magnitudeBar.getProgressDrawable().setBounds(bounds);
                    magnitudeBar.setProgress(progress[0]);

                } else {
                    magnitudeBar.setVisibility(LinearLayout.GONE);
                }

                // Switches proximity bar: [1]
                if (progress[1] > 100) {
                    progressBar.setLabel(getResources().getString(StringIds.progressLabel) + " +", true);
                    // The proximity bar sets its colours through setOverlayIcons, while the
                    // magnitude bar uses setProgressDrawables. In this overflow branch the alert
                    // layout keeps whatever visibility it already had.
                    setOverlayIcons(ColorIds.overflowStart, ColorIds.overflowEnd);
                    bottomPanel2.setVisibility(LinearLayout.VISIBLE);
                    progressBar.setVisibility(LinearLayout.VISIBLE);
                    progressBar.invalidate();
                    Rect bounds = progressBar.getProgressDrawable().getBounds();
                    progressBar.getProgressDrawable().setBounds(bounds);
                    progressBar.setProgress(progress[1] - 100);

                } else if (progress[1] > 0) {
                    progressBar.setLabel(getResources().getString(StringIds.progressLabel), false);
                    if (progress[1] <= 5) {
                        setOverlayIcons(ColorIds.progressColor1, ColorIds.progressColor20);
                    } else if (progress[1] <= 10) {
                        setOverlayIcons(ColorIds.progressColor2, ColorIds.progressColor19);
                    } else if (progress[1] <= 15) {
                        setOverlayIcons(ColorIds.progressColor3, ColorIds.progressColor18);
                    } else if (progress[1] <= 20) {
                        setOverlayIcons(ColorIds.progressColor4, ColorIds.progressColor17);
                    } else if (progress[1] <= 25) {
                        setOverlayIcons(ColorIds.progressColor5, ColorIds.progressColor16);
                    } else if (progress[1] <= 30) {
                        setOverlayIcons(ColorIds.progressColor6, ColorIds.progressColor15);
                    } else if (progress[1] <= 35) {
                        setOverlayIcons(ColorIds.progressColor7, ColorIds.progressColor14);
                    } else if (progress[1] <= 40) {
                        setOverlayIcons(ColorIds.progressColor8, ColorIds.progressColor13);
                    } else if (progress[1] <= 45) {
                        setOverlayIcons(ColorIds.progressColor9, ColorIds.progressColor12);
                    } else if (progress[1] <= 50) {
                        setOverlayIcons(ColorIds.progressColor10, ColorIds.progressColor11);
                    } else if (progress[1] <= 55) {
                        setOverlayIcons(ColorIds.progressColor11, ColorIds.progressColor10);
                    } else if (progress[1] <= 60) {
                        setOverlayIcons(ColorIds.progressColor12, ColorIds.progressColor9);
                    } else if (progress[1] <= 65) {
                        setOverlayIcons(ColorIds.progressColor13, ColorIds.progressColor8);
                    } else if (progress[1] <= 70) {
                        setOverlayIcons(ColorIds.progressColor14, ColorIds.progressColor7);
                    } else if (progress[1] <= 75) {
                        setOverlayIcons(ColorIds.progressColor15, ColorIds.progressColor6);
                    } else if (progress[1] <= 80) {
                        setOverlayIcons(ColorIds.progressColor16, ColorIds.progressColor5);
                    } else if (progress[1] <= 85) {
                        setOverlayIcons(ColorIds.progressColor17, ColorIds.progressColor4);
                    } else if (progress[1] <= 90) {
                        setOverlayIcons(ColorIds.progressColor18, ColorIds.progressColor3);
                    } else if (progress[1] <= 95) {
                        setOverlayIcons(ColorIds.progressColor19, ColorIds.progressColor2);
                    } else if (progress[1] <= 100) {
                        setOverlayIcons(ColorIds.progressColor20, ColorIds.progressColor1);
                    } else {
                        setOverlayIcons(ColorIds.defaultColor, ColorIds.defaultColor);
                    }
                    // The alert layout is shown with the proximity bar unless the split view is
                    // active.
                    if (isSplitActive()) {
                        alertLayout.setVisibility(LinearLayout.GONE);

                    } else {
                        alertLayout.setVisibility(LinearLayout.VISIBLE);
                    }

                    bottomPanel2.setVisibility(LinearLayout.VISIBLE);
                    progressBar.setVisibility(LinearLayout.VISIBLE);
                    progressBar.invalidate();
                    Rect bounds = progressBar.getProgressDrawable().getBounds();
                    progressBar.getProgressDrawable().setBounds(bounds);
                    progressBar.setProgress(progress[1]);


                } else {
                    progressBar.setVisibility(LinearLayout.GONE);
                }
            }
        } else {
            if (!AppConfig.isMoonEnabled) {
                alertLayout.setVisibility(LinearLayout.GONE);
            }
            bottomPanel2.setVisibility(LinearLayout.GONE);
            progressBar.setVisibility(LinearLayout.GONE);
            magnitudeBar.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * The values go to the activity's preferences, not to the given context. The context is used
     * only for the null check and the version code.
     */
    public void storeRegistrationId(Context context, String regId, boolean sentToServer) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = getActivityPreferences();
        int appVersion = getVersionCode(context);
        Log.v("EqMain", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.putBoolean("wasSentToServer", sentToServer);
        // registration expires on the server after four days
        long expirationTime = System.currentTimeMillis() + 345600000L;
        Log.v("EqMain", "Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        // commit writes synchronously, so all four values are stored before this method returns.
        editor.commit();
    }

    public void toggleMoonMode(boolean moveCamera) {
        if (mapActivity == null) {
            return;
        }
        // cycles -1 (disabled), 0 (real time), 1 (event time)
        if (++AppConfig.moonPhaseMapStatus > 1) {
            AppConfig.moonPhaseMapStatus = -1;
        }
        int mode = AppConfig.moonPhaseMapStatus;
        if (mode != -1) {
            if (mode != 0) {
                if (mode == 1) {
                    logScreenView("/Moon Event Time");
                }
            } else {
                logScreenView("/Moon Real Time");
            }
        } else {
            logScreenView("/Moon Disabled");
        }
        // The new mode is applied and persisted before the moon is redrawn.
        mapActivity.updateStatusIcon(appContext);
        persistPreferences(appContext);
        LatLng moonPosition = EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
        // With moveCamera the camera goes to the moon position returned by drawMoonPosition.
        // Otherwise no position is passed.
        if (moveCamera) {
            moveCameraToSelected(true, moonPosition);
        } else {
            moveCameraToSelected(true, null);
        }
    }

    /**
     * Both arguments are colour resource ids, not colour values. They are resolved from the
     * resources, and the result sets the start and end colours of magnitudeBarDrawable.
     */
    public void setProgressDrawables(int startColorId, int endColorId) {
        magnitudeBarDrawable.setStartColor(ResourcesCompat.getColor(getResources(), startColorId, null));
        magnitudeBarDrawable.setEndColor(ResourcesCompat.getColor(getResources(), endColorId, null));
    }

    public final static String TAG = "EqMain";
    private Spinner sortSpinner;

    // Handlers and state flags


    private boolean isLoadingInProgress;
    private boolean queryCanceled;

    /**
     * Checks if the device is connected to the internet.
     *
     * @param showDialog If true, shows a dialog on no connection; otherwise restarts the retry timer.
     */
    protected boolean checkConnection(boolean showDialog) {
        // Returns false without checking when there is no context or a check is already running.
        // The flag is static, so it is shared by every instance, and each path below that gets
        // past this guard clears it before returning.
        if (appContext == null) return false;
        if (isCheckingConnection) return false;

        isCheckingConnection = true;
        statusText.setText(getString(StringIds.checkingConnection));
        subtitleText.setText(getString(StringIds.checkingConnectionHint));

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] networkInfos = manager.getAllNetworkInfo();
            if (networkInfos != null) {
                // The first network that is connected or connecting is enough. Only that path
                // starts the seismic task, and it returns at once.
                for (NetworkInfo info : networkInfos) {
                    if (info != null && info.isConnectedOrConnecting()) {
                        isConnected = true;
                        statusText.setText(getString(StringIds.connectionAvailable));
                        subtitleText.setText(getString(StringIds.connectionAvailableHint));
                        statusIcon.setImageResource(DrawableIds.connectionStatus);
                        // AppConfig.isPro follows the connection result: true when a network is
                        // found, false below when none is.
                        AppConfig.isPro = true;
                        startInternetCheck();
                        isCheckingConnection = false;
                        return true;
                    }
                }
            }
        }

        statusText.setText(getString(StringIds.connectionUnavailable));
        subtitleText.setText(getString(StringIds.connectionUnavailableHint));
        statusIcon.setImageResource(DrawableIds.connectionStatus);
        isConnected = false;
        AppConfig.isPro = false;
        isCheckingConnection = false;

        if (showDialog) {
            String title = getString(StringIds.noConnectionTitle);
            String message = getString(StringIds.noConnectionMessage) + getString(StringIds.noConnectionAdvice);
            showConfirmDialog(title, message, true);
        } else {
            // Cancelling before start makes the retry countdown begin again from its full length,
            // so only one countdown runs.
            connectionRetryTimer.cancel();
            connectionRetryTimer.start();
        }
        return false;
    }

    public void setOverlayIcons(int splitIcon, int splitProgressIcon) {
        depthHelper.setStartColor(ResourcesCompat.getColor(getResources(), splitIcon, null));
        depthHelper.setEndColor(ResourcesCompat.getColor(getResources(), splitProgressIcon, null));
    }


    public void setSplitOverlayIcon(int splitIcon, int splitProgressIcon) {
        dismissController.setStartColor(ResourcesCompat.getColor(getResources(), splitIcon, null));
    }


    /**
     * The entries come from the alternate array when AppConfig.isConnected is set, plus one extra
     * entry when AppConfig.isBackPressed is set.
     */
    public void setupSortSpinner() {
        Resources res = getResources();
        pendingIds = new ArrayList<>();
        String selectedValue = "";

        if (AppConfig.isConnected) {
            Collections.addAll(pendingIds, res.getStringArray(ArrayIds.sortOptionsAlt));
        } else {
            Collections.addAll(pendingIds, res.getStringArray(ArrayIds.sortOptions));
        }

        if (AppConfig.isBackPressed) {
            pendingIds.add(getString(StringIds.extraSortOption));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, pendingIds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Select the spinner entry that matches the current sort mode
        switch (AppConfig.sortType) {
            case 0:
                selectedValue = "Time";
                break;
            case 1:
                selectedValue = "Magnitude";
                break;
            case 2:
                selectedValue = "Depth";
                break;
            case 3:
                selectedValue = "Distance";
                break;
            case 4:
                selectedValue = "Antipode";
                break;
            case 5:
                selectedValue = "Moon";
                break;
        }

        sortSpinner.setSelection(adapter.getPosition(selectedValue));
        // Resets both sort fields on EqMessagingService to -1 after the spinner is set up.
        EqMessagingService.sortIndex = -1;
        EqMessagingService.sortType = -1;
        refreshSelectedOverlay();
    }


    /**
     * Always false while alerts are enabled. Otherwise true when refreshing or when the revision
     * is non-zero.
     */
    public boolean isSplitActive() {
        if (isAlertsEnabled){
            return false;

        }
        return AppConfig.isRefreshing || AppConfig.revision != 0;

    }


    /**
     * A new adapter is built on every call. The call does nothing when no list fragment is
     * attached.
     */
    public void updateQuakeList(List<MyOverlay> items) {
        if (listFragment != null) {
            listFragment.adapter = new EarthquakeListAdapter(appContext, LayoutIds.quakeListItem, items);
            listFragment.setListAdapter(listFragment.adapter);
            listFragment.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies AppConfig.revision as a layout: 0 shows everything, 1 shows only the map, and 2
     * shows only the map with AppConfig.isRefreshing set. It does nothing while alerts are
     * enabled, and does nothing when the revision equals the last one applied.
     */
    public void applySplitMode() {
        if (appContext == null){
            return;
        }
        if (isAlertsEnabled){
            return;
        }
        if (lastSelectedPosition == AppConfig.revision) {
            return;
        }
        lastSelectedPosition = AppConfig.revision;
        Log.d(TAG, "Set Split count=" + AppConfig.revision);
        try {
            iconImage = findViewById(ResourceIds.splitIcon);
            int splitCount = AppConfig.revision;
            if (splitCount == 0) {
                setupFragments(null);
                AppConfig.isRefreshing = false;
                AppConfig.isSplitExpanded = false;
                iconImage.setImageResource(DrawableIds.iconNoSplit);
                iconImage.setImageAlpha(255);
                refreshAlertViews();
                readKpIndex();
            } else if (splitCount == 1) {
                setupFragments(null);
                AppConfig.isRefreshing = false;
                iconImage.setImageAlpha(100);
                iconImage.setImageResource(DrawableIds.iconSingleSplit);
                // Saved before the views are hidden, so the stored visibilities describe the
                // layout as it was. Mode 2 hides the same views without saving them.
                saveLayoutVisibility(appContext);
                topLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                alertLayout.setVisibility(View.GONE);
                kpProgressBar.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                showMapFragment();
            } else if (splitCount == 2) {
                setupFragments(null);
                AppConfig.isRefreshing = true;
                iconImage.setImageResource(DrawableIds.iconDoubleSplit);
                iconImage.setImageAlpha(255);
                topLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                alertLayout.setVisibility(View.GONE);
                kpProgressBar.setVisibility(View.GONE);
                statusTextView.setVisibility(View.GONE);
                showMapFragment();
                Toast.makeText(appContext, getString(StringIds.splitMapNotice), Toast.LENGTH_LONG).show();
            }
            // The overlay list is reloaded while holding the EqMessagingService semaphore, the
            // same one loadLatestQuakes takes around its overlay work.
            EqMessagingService.acquireSemaphore();
            reloadOverlayList();
            EqMessagingService.releaseSemaphore();
            persistPreferences(appContext);
        } catch (IllegalStateException e) {
            // Forgetting the applied revision makes the next call try the same mode again instead
            // of skipping it.
            lastSelectedPosition = -1;
            e.printStackTrace();
            Log.d(TAG, "Set Split error:" + e.toString());
        }
    }


    /**
     * After a license change, the sync is skipped for "free" and "subs" licenses. Without a
     * change, it always runs.
     */
    public void refreshIfAllowed(boolean licenseChanged) {
        if (licenseChanged) {
            if (AppConfig.licenseType.equals("free") || AppConfig.licenseType.equals("subs")) {
                return;
            }
            startSyncTask();
        } else {
            startSyncTask();
        }
    }


    /**
     * Changes only the Configuration passed in. It does not update resources itself.
     */
    void applyLocale(Configuration config, Locale targetLocale) {
        // Update the configuration with the new locale
        config.setLocale(targetLocale);
    }

    /**
     * Returns early while AppConfig.isShowMarkers or AppConfig.isShowLegend is set.
     * RefreshPreferences.needsRefresh picks one of two branches: start a fetch, or rebuild the
     * list from overlays already held.
     */
    protected void loadLatestQuakes() {
        if (AppConfig.isShowMarkers || AppConfig.isShowLegend) {
            Log.d(TAG, "loadLatestQuakes isOnStop or Pause");
            return;
        }
        refreshTtsState();

        if (isLoadingEvents) {
            return;
        }
        // Set before any work, so calls made during the load return early. The resync branch
        // leaves it set when this method returns. Only the other branch clears it.
        isLoadingEvents = true;
        EqUtils.logEvent(appContext, "loadLatestQuakes");
        isNetworkAvailable();
        bottomPanel2.setVisibility(View.GONE);
        if (!AppConfig.isBackPressed) {
            alertLayout.setVisibility(View.GONE);
        }
        magnitudeBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        kpProgressBar.setVisibility(View.GONE);

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (alertTimer != null) {
            alertTimer.cancel();
        }
        if (alertAnnounceTimer != null) {
            alertAnnounceTimer.cancel();
        }
        Log.d(TAG, "loadLatestQuakes");
        applySplitMode();
        EqMessagingService.resyncNeeded = RefreshPreferences.needsRefresh(appContext);
        if (EqMessagingService.resyncNeeded) {
            Log.d(TAG, "loadLatestQuakes needs refrash: YES");
            EqMessagingService.acquireSemaphore();
                // AppConfig.isRated is set true once a fetch starts, so later resync calls skip
                // the fetch while it stays true.
                if (!AppConfig.isRated) {
                    // The swipe spinner is shown when alerts are enabled or when
                    // AppConfig.isAlertEnabled is off.
                    boolean showProgressBar = isAlertsEnabled || !AppConfig.isAlertEnabled;
                    if (listFragment != null && showProgressBar) {
                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (!swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(true);
                            }
                        }
                    }
                    refreshMapMarkers();
                    clearMarkers(googleMap, appContext);
                    postToMainThread();
                    refreshMapIcons();
                    if (EqMessagingService.overlays != null){
                        EqMessagingService.overlays.clear();
                        cleanUpResources();
                    }
                    AppConfig.isRated = true;
                    String[] keys = getQuakesRequest();
                    if (dataHelper != null) {
                        dataHelper.cancelLoading();
                    }
                    startFetchTask(keys);
                }
                EqMessagingService.releaseSemaphore();



        } else {
            // Refresh list
            Log.d(TAG, "loadLatestQuakes needs refrash: NO");
            EqMessagingService.acquireSemaphore();
            boolean showProgressBar = isAlertsEnabled || !AppConfig.isAlertEnabled;
            if (showProgressBar && listFragment != null) {
                SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                if (swipeRefresh != null) {
                    if (swipeRefresh.isRefreshing()) {
                        listFragment.swipeRefresh.setRefreshing(false);
                    }
                }
            }

            AppConfig.isShowLegend = false;
            AppConfig.isPro = false;
            isLoadingInProgress = false;
            if (AppConfig.isAlertEnabled) {
                if (dataHelper != null) {
                    dataHelper.startLoading();
                }
            }
            loadEarthquakeData();
            loadEarthquakeList();
            // An empty overlay list sets eventCount to -1, meaning nothing is selected.
            if (EqMessagingService.overlays.size() == 0) {
                AppConfig.eventCount = -1;
                updateSelectedMarker();
            } else {
                // An index past the end wraps to the first event. For example, eventCount 7 with 5
                // overlays becomes 0.
                if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
                    AppConfig.eventCount = 0;
                }
                // In split mode 2, AppConfig.isRefreshing is true and the highlight is skipped.
                if (!AppConfig.isRefreshing) {
                    postToMainThread();
                    highlightOverlay(AppConfig.eventCount, EqMessagingService.overlays);
                }

                // The bounds check keeps get() from running with -1 or an index past the end.
                if (AppConfig.eventCount >= 0 && EqMessagingService.overlays.size() > 0 && AppConfig.eventCount < EqMessagingService.overlays.size()) {
                    EqMessagingService.overlays.get(AppConfig.eventCount).isSelected = true;
                }

                loadListEarthquakes();
                // Status 0 centres the camera on the moon's position, drawn with its icon. Any
                // other status moves to the selected event.
                if (AppConfig.moonPhaseMapStatus == 0) {
                    moveCameraToSelected(true, EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize));
                } else {
                    moveCameraToSelected(true, null);
                }
            }
            cleanUpResources();
            EqMessagingService.releaseSemaphore();
            // The semaphore is released across handleIntent, so it runs without holding it, and is
            // taken again afterwards.
            handleIntent();
            EqMessagingService.acquireSemaphore();
            isLoadingEvents = false;
            updateKpIndexImage();

            // Cancel followed by start restarts the periodic countdown from its full length after
            // each list refresh.
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.start();
            }
            loadListEarthquakes();
            readKpIndex();
            EqMessagingService.releaseSemaphore();
        }
    }



    /**
     * prefs is static and created on the first call, then reused by every instance. The alert
     * layouts default to GONE and the others to VISIBLE. The keys must match the stored ones
     * exactly, including case.
     */
    public void loadLayoutVisibility(Context appContext) {
        if (appContext == null) return;

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        proximityAlertVisibility = prefs.getInt("layoutALertProximityV", View.GONE);
        magnitudeAlertVisibility = prefs.getInt("layoutALertMagnitudeV", View.GONE);
        moonLayoutVisibility = prefs.getInt("moonAndProgressBarLayoutV", View.VISIBLE);
        bottomVisibility = prefs.getInt("progressBarKpIndexV", View.VISIBLE);
        filtersStatusVisibility = prefs.getInt("tvFiltersStatusV", View.VISIBLE);
        nearRealTimeVisibility = prefs.getInt("layoutNearRealTimeV", View.VISIBLE);

    }
		// Alert/notification controls
		private boolean mapLoaded = false;
		// Message processing flag
		private boolean isProcessingMessages = false;

		// Map/UI state

		/**
		 * Builds the ticker text from the event count and the date span of the loaded events.
		 * While a refresh runs it reads EqUtils.overlays, otherwise EqMessagingService.overlays. With
		 * no events it shows a single fixed message.
		 */
		public void updateEarthquakeCountLabel() {

			if (messageSwitcher == null)
				return;

			int size = 0;
			boolean hasData = false;
			Date oldestDate = null;
			Date newestDate = null;

			if (AppConfig.isRefreshing) {
				if (EqUtils.overlays.size() > 0) {
					hasData = true;

					// Sort key 0 with direction 1 is treated as the default order: newest event at
					// index 0, oldest at the end. In that order the two ends can be read directly.
					if (AppConfig.sortType == 0 && AppConfig.sortDirection == 1) {
						oldestDate = EqUtils.overlays.get(EqUtils.overlays.size() - 1).eqDataStruct.time;
						newestDate = EqUtils.overlays.get(0).eqDataStruct.time;
					} else {

						// Read the date range in the default order, then restore the chosen order.
						// The main thread is notified after each sort.
						EqMessagingService.sortOverlays(0, 1, EqUtils.overlays);
						postToMainThread();
						oldestDate = EqUtils.overlays.get(EqUtils.overlays.size() - 1).eqDataStruct.time;
						newestDate = EqUtils.overlays.get(0).eqDataStruct.time;
						EqMessagingService.sortOverlays(AppConfig.sortType, AppConfig.sortDirection, EqUtils.overlays);
						postToMainThread();

					}
					size = EqUtils.overlays.size();
				}
			} else {
				if (EqMessagingService.overlays.size() > 0) {
					hasData = true;
					if (AppConfig.sortType == 0 && AppConfig.sortDirection == 1) {
						oldestDate = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
						newestDate = EqMessagingService.overlays.get(0).eqDataStruct.time;
					} else {
						// Read the date range in the default order, then restore the chosen order
						EqMessagingService.sortOverlays(0, 1, EqMessagingService.overlays);
						oldestDate = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
						newestDate = EqMessagingService.overlays.get(0).eqDataStruct.time;
						EqMessagingService.sortOverlays(AppConfig.sortType, AppConfig.sortDirection, EqMessagingService.overlays);
						postToMainThread();
					}
					size = EqMessagingService.overlays.size();
				}
			}

			if (hasData) {
				String oldestDateString = DateFormatter.format(oldestDate, AppConfig.dateFormatPattern);
				String newestDateString = DateFormatter.format(newestDate, AppConfig.dateFormatPattern);
				int oldestYear = getYear(oldestDate);
				int newestYear = getYear(newestDate);
				// The span is shortened by how much the two dates share. Same day gives one date.
				// Same month gives only the day of the other end, so with dd-MM-yyyy, days 3 and 7
				// give "[3 to " followed by the full newest date. Different years give both full
				// dates.
				if (newestYear == oldestYear) {
					if (getMonth(newestDate).equals(getMonth(oldestDate)) && getDay(newestDate) == getDay(oldestDate)) {
						dateRangeText = "[" + oldestDateString + "]";
					} else if (getMonth(newestDate).equals(getMonth(oldestDate))) {
						// Only these three patterns are handled. Any other pattern leaves
						// dateRangeText as it was from the previous call.
						switch (AppConfig.dateFormatPattern) {
							case "dd-MM-yyyy" ->
									dateRangeText = "[" + getDay(oldestDate) + " to " + newestDateString + "]";
							case "yyyy-MM-dd" ->
									dateRangeText = "[" + oldestDateString + " to " + getDay(newestDate) + "]";
							case "dd-MMM-yyyy" ->
									dateRangeText = "[" + getDay(oldestDate) + " to " + newestDateString + "]";

						}
					} else {
						switch (AppConfig.dateFormatPattern) {
							case "dd-MM-yyyy" ->
									dateRangeText = "[" + getDay(oldestDate) + "-" + getMonth(oldestDate) + " " + getString(StringIds.stringTo) + " " + newestDateString + "]";
							case "yyyy-MM-dd" ->
									dateRangeText = "[" + oldestDateString + " " + getString(StringIds.stringTo) + " " + getMonth(newestDate) + "-" + getDay(newestDate) + "]";
							case "dd-MMM-yyyy" ->
									dateRangeText = "[" + getDay(oldestDate) + "-" + getMonthAbbrev(oldestDate) + " " + getString(StringIds.stringTo) + " " + newestDateString + "]";
						}
					}
				} else {
					dateRangeText = "[" + oldestDateString + " " + getString(StringIds.stringTo) + " " + newestDateString + "]";
				}

				String labelMessage;
				// The "Quiet Hours On!" suffix depends on isLoading, not on any quiet-hours
				// setting.
				if (AppConfig.isLoading)
					labelMessage = size + " " + getString(StringIds.stringEventsCount) + " " + dateRangeText + " | Quiet Hours On!";
				else
					labelMessage = size + " " + getString(StringIds.stringEventsCount) + " " + dateRangeText;

				// magnitudeLabels holds the count label first, then the country code and language
				// code when they are non-empty, giving 1 to 3 entries.
				if (AppConfig.countryCode.equals("") && AppConfig.languageCode.equals("")) {
					AppConfig.magnitudeLabels = new String[1];
					AppConfig.magnitudeLabels[0] = labelMessage;
					updateTicker(labelMessage);
				} else {
					if (AppConfig.languageCode.equals("")) {
						AppConfig.magnitudeLabels = new String[2];
						AppConfig.magnitudeLabels[0] = labelMessage;
						AppConfig.magnitudeLabels[1] = AppConfig.countryCode;

					} else if (AppConfig.countryCode.equals("")) {
						AppConfig.magnitudeLabels = new String[2];
						AppConfig.magnitudeLabels[0] = labelMessage;
						AppConfig.magnitudeLabels[1] = AppConfig.languageCode;
					} else {
						AppConfig.magnitudeLabels = new String[3];
						AppConfig.magnitudeLabels[0] = labelMessage;
						AppConfig.magnitudeLabels[1] = AppConfig.countryCode;
						AppConfig.magnitudeLabels[2] = AppConfig.languageCode;
					}

					if (AppConfig.magnitudeLabels != null) {
						if (AppConfig.magnitudeLabels.length == 1) {
							// With a single label nothing rotates, so any pending rotation is
							// dropped.
							tickerHandler.removeCallbacks(tickerRunnable);
							updateTicker(labelMessage);
						} else if (AppConfig.magnitudeLabels.length > 1) {
							// Rotate through the extra labels
							tickerHandler.removeCallbacks(tickerRunnable);
							tickerHandler.postDelayed(tickerRunnable, 7000);
							updateTicker(labelMessage);
						} else {
							tickerHandler.removeCallbacks(tickerRunnable);
							messageSwitcher.setVisibility(View.GONE);
						}
					} else {
						tickerHandler.removeCallbacks(tickerRunnable);
						updateTicker(labelMessage);
					}
				}
				// At this point magnitudeLabels always has at least one entry, so the ticker is
				// shown.
				if (AppConfig.magnitudeLabels.length >= 1)
					messageSwitcher.setVisibility(View.VISIBLE);

			} else {
				AppConfig.magnitudeLabels = new String[1];
				AppConfig.magnitudeLabels[0] = getString(StringIds.stringNoEvents);
				if (!AppConfig.isRated && !AppConfig.isPro) {
					updateTicker(getString(StringIds.stringNoEvents));
				} else {
					updateTicker(getString(StringIds.stringUpgradeRequired));
				}

				messageSwitcher.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Takes every event marker off the map and empties EqUtils.overlays. The overlays list keeps
		 * its entries and only has their map state reset. A null `from` also discards
		 * markersManager, so it has to be built again before reuse.
		 */
		public void clearMarkers(GoogleMap googleMap, Context from) {

			EqUtils.initOverlays();
			try {
				if (EqUtils.overlays != null) {
					// Entries are removed through the iterator while the list lock is held.
					// Removing them through the list inside this loop would throw
					// ConcurrentModificationException.
					synchronized (EqUtils.overlays) {
						ListIterator<MyOverlay> it = EqUtils.overlays.listIterator();
						while (it.hasNext()) {
							MyOverlay myOverlay = it.next();
							if (myOverlay == null) {
								continue;
							}
							myOverlay.hideInfoSelected();
							myOverlay.removeMarkerFromMapMU(markersManager);
							myOverlay.isOnMap = false;
							it.remove();
							if (AppConfig.isRefreshing)
								cleanUpResources();
						}

						EqUtils.overlays.clear();
						if (AppConfig.isRefreshing)
							cleanUpResources();
					}
				}

				synchronized (overlays) {

					for (MyOverlay overlay : overlays) {
						if (overlay == null)
							continue;

						overlay.hideInfoSelected();
						overlay.removeMarkerFromMapMU(markersManager);
						// Entries are flagged for removal but stay in the list.
						overlay.removeFromMap = true;
						overlay.isOnMap = false;
						cleanUpResources();

					}

					// Once a location is known, a second pass clears the selection and undoes the
					// removal flag, so these entries can be drawn again.
					if (AppConfig.isLocationReady && overlays.size() > 0) {
						for (MyOverlay overlay : overlays) {
							if (overlay == null)
								continue;

							overlay.isSelected = false;
							overlay.hideInfoSelected();
							overlay.removeMarkerFromMapMU(markersManager);
							overlay.removeFromMap = false;
							overlay.isOnMap = false;
							cleanUpResources();
						}

					}
				}
			} catch (ConcurrentModificationException e) {
				Log.e("Concurrent", 	"Concurrent Modification " + e.toString());
			}
			if (markersManager != null) {

				if (markersManager.getCollection("MARKER_COLLECTION_EQS") != null)
					((MarkerManager.Collection) markersManager.getCollection("MARKER_COLLECTION_EQS")).clear();
				if (markersManager.getCollection("MARKER_COLLECTION_MOON") != null)
					((MarkerManager.Collection) markersManager.getCollection("MARKER_COLLECTION_MOON")).clear();
				if (markersManager.getCollection("MARKER_COLLECTION_MYLOCATION") != null)
					((MarkerManager.Collection) markersManager.getCollection("MARKER_COLLECTION_MYLOCATION")).clear();
				if (markersManager != null && from == null){
					markersManager = null;
					Log.e("MarkersManager", "Clear Collections Reset");
				}else
					Log.e("MarkersManager", "Clear Collections");
			}

		}

		/**
		 * A null isOk adds no button. Any non-null value, including false, adds an OK button that
		 * rechecks the connection.
		 */
		protected void showConfirmDialog(String caption, String message, Boolean isOk) {

			Context context = appContext;
			if (context == null) return;
			// Create AlertDialog instance
			AlertDialog alertDialog = createAlertDialogBuilder(context).create();

			// Setting Dialog Title.
			alertDialog.setTitle(caption);

			// Setting Dialog Message.
			alertDialog.setMessage(message);

			// Setting OK Button.
			if (isOk != null) {
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkConnection(true);

					}
				});
			}
			// The dialog is shown only when appContext is an Activity that is not finishing.
			// Otherwise it is built and dropped.
			if (appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
				alertDialog.show();
			}
		}

		public void openSettings() {

			// Guards against stacking a second consent dialog over the first.
			if (consentDialogShowing) return;
			consentDialogShowing = true;
			Context context = appContext;
			LayoutInflater inflater = LayoutInflater.from(context);
			View consentLayout = inflater.inflate(LayoutIds.consentDialog, null);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setView(consentLayout);
			dialogBuilder.setTitle("");

			TextView txtLinkToPolicy = consentLayout.findViewById(ResourceIds.policyLink);
			TextView txtConsentStatus = consentLayout.findViewById(ResourceIds.consentStatus);
			LinearLayout panelLayout = consentLayout.findViewById(ResourceIds.consentPanel);

			panelLayout.setBackgroundColor(getResources().getColor(ColorIds.colorPanel));
			RadioButton radioDecline = consentLayout.findViewById(ResourceIds.radioDecline);
			RadioButton radioAccept = consentLayout.findViewById(ResourceIds.radioAccept);
			RadioGroup radioGroup = consentLayout.findViewById(ResourceIds.consentRadioGroup);
			String linkToPolicy = getString(StringIds.stringConsentPolicy);


			SpannableString spannableString = new SpannableString(linkToPolicy);
			spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

			txtLinkToPolicy.setText(spannableString);

			boolean notGiven = isConsentNotGiven(context);
			boolean allowed = isConsentStatusGranted(context);

			// When consent was never given, neither radio button starts checked.
			if (notGiven) {
				txtConsentStatus.setText(getString(StringIds.stringConsentNotGiven));
			} else {
				if (allowed) {
					txtConsentStatus.setText(getString(StringIds.stringConsentAccepted));
					radioAccept.setChecked(true);
					radioDecline.setChecked(false);
				} else {
					txtConsentStatus.setText(getString(StringIds.stringConsentDeclined));
					radioAccept.setChecked(false);
					radioDecline.setChecked(true);
				}
			}

			radioGroup.setOnCheckedChangeListener((newGroup, checkedId) -> {
				// Handle the selected radio button here

				if (checkedId == ResourceIds.radioDecline) {
					Context context1 = appContext;
					// Changing these file or key names would orphan values already saved on
					// devices.
					SharedPreferences sharedPreferences = context1.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
					sharedPreferencesEditor.putBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS", false);
					sharedPreferencesEditor.putBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN", true);
					// commit() writes synchronously, so the isConsentStatusGranted read on the
					// next line sees the new value.
					sharedPreferencesEditor.commit();
					setAnalyticsConsent(isConsentStatusGranted(appContext));
					txtConsentStatus.setText(getString(StringIds.stringConsentDeclined));

					Toast.makeText(appContext, getString(StringIds.stringConsentDeclinedToast), Toast.LENGTH_LONG).show();
				} else if (checkedId == ResourceIds.radioAccept) {
					Context context1 = appContext;
					SharedPreferences sharedPreferences = context1.getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
					SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
					sharedPreferencesEditor.putBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS", true);
					sharedPreferencesEditor.putBoolean("FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN", true);
					sharedPreferencesEditor.commit();
					setAnalyticsConsent(isConsentStatusGranted(appContext));
					txtConsentStatus.setText(getString(StringIds.stringConsentAccepted));

					Toast.makeText(appContext, getString(StringIds.stringConsentAcceptedToast), Toast.LENGTH_LONG).show();
				}
			});

			txtLinkToPolicy.setOnClickListener(view -> openFeedback());
			// The dialog cannot be dismissed by back or an outside tap. OK cancels it, which fires
			// the cancel listener that clears consentDialogShowing.
			dialogBuilder
					.setCancelable(false)
					.setPositiveButton(getString(StringIds.stringOk),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});

			Dialog alertDialog = dialogBuilder.create();
			alertDialog.setOnCancelListener(dialog -> consentDialogShowing = false);
			alertDialog.setOnDismissListener(dialog -> consentDialogShowing = false);
			alertDialog.show();
		}

		protected void showAlertDialog(String caption, String message) {

			Context context = appContext;
			if (context == null) return;
			// Create AlertDialog instance
			AlertDialog alertDialog = createAlertDialogBuilder(context).create();

			// Setting Dialog Title.
			alertDialog.setTitle(caption);

			// Setting Dialog Message.
			alertDialog.setMessage(message);

			// Setting OK Button.

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			if (appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
				alertDialog.show();
			}
		}

		public void openKpImagePage() {
			Intent i = new Intent(appContext, MyWebView.class);
			String url = "http://android.quakes-host.example/earthquake/readkp_image.php";
			i.putExtra("myUrl",
					url);
			this.startActivity(i);
		}

		/**
		 * Runs between acquireSemaphore and releaseSemaphore, so the release is skipped if
		 * anything in between throws.
		 */
		public void drawEventMarkers() {
			acquireSemaphore();
			// The first call takes the else branch. It picks the first event when none is selected
			// and stores the flag under "SKIP_DIALOG_ENABLE_MOON_EVENT_TIME". Later calls show or
			// hide the moon overlay according to isExitPrompted.
			if (AppConfig.isErrorShown) {
				if (AppConfig.isExitPrompted) {
					EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
				} else {
					EqUtils.clearMoonOverlay();
				}

				moveCameraToSelected(true, null);

			} else {
				logScreenView("Dialog Enable Moon");
				if (AppConfig.moonPhaseMapStatus == -1) {
					AppConfig.moonPhaseMapStatus = 0;
					toggleMoonMode(false);
				}
				AppConfig.isErrorShown = true;
				// Requires the static prefs to have been assigned before this runs.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("SKIP_DIALOG_ENABLE_MOON_EVENT_TIME", AppConfig.isErrorShown);
				editor.apply();
			}

			releaseSemaphore();
		}

		public void showMarkerInfoDialog(Marker marker) {
			if (marker == null) return;

			Dialog dialog = new Dialog(appContext);
			//no header title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(appContext);
			@SuppressLint("InflateParams") View dialogContent = inflater.inflate(LayoutIds.markerInfo, null);
			//set the content of the dialog from the custom layout
			dialog.setContentView(dialogContent);

			String title = marker.getTitle();
			TextView txtTitle = dialogContent.findViewById(ResourceIds.markerTitle);
			if (txtTitle != null && title != null) {
				SpannableString spannableString = new SpannableString(title);
				txtTitle.setText(spannableString);
			}

			String message = marker.getSnippet();
			TextView txtBody = dialogContent.findViewById(ResourceIds.markerBody);
			if (txtBody != null && message != null) {

				// The marker snippet is rendered as HTML, so markup in it becomes formatting.
				txtBody.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);

			}
			LinearLayout moonPanel = dialogContent.findViewById(ResourceIds.moonPanel);
			ImageView imgMoon = dialogContent.findViewById(ResourceIds.moonImage);
			// The moon panel stays hidden unless vibrate is enabled, a date parses from the
			// snippet and a moon sample is created. moonPanel is assumed present whenever
			// moonImage is.
			if (imgMoon != null) {
				moonPanel.setVisibility(View.GONE);
				if (AppConfig.isMoonEnabled) {
					Date eventDate = parseUtcDate(message);
					if (eventDate != null) {
						MoonSample sample = EqUtils.getMoonPhase(appContext, eventDate, true, "32");
						if (sample != null) {
							((TextView) dialogContent.findViewById(ResourceIds.moonLabel)).setText(sample.label);
							imgMoon.setImageResource(sample.imageRes);
							moonPanel.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			dialog.show();
		}

		public void openFeedback() {
			String url = getString(StringIds.stringFeedbackUrl);
			Intent i = new Intent(appContext, MyWebView.class);
			i.putExtra("myUrl",
					url);
			this.startActivity(i);

		}
		public void disableVoice() {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
			// isTtsEnabled is the in-memory copy of the voice setting, and it is written under the
			// voice-enabled key.
			AppConfig.isTtsEnabled = false;
			sharedPref.edit().putBoolean(getResources().getString(StringIds.stringVoiceEnabledKey), AppConfig.isTtsEnabled).apply();
			Toast.makeText(appContext, "Voice disabled", Toast.LENGTH_SHORT).show();


		}
    static boolean needsRestart = false;
    static boolean needsReload = false;
    int kpIndexVisibility;
    private boolean isRefreshPending;
    ProgressDialog progressDialog;
    private boolean isHorizontalView;
    private EqDataLoadTask dataLoadTask;
    private FetchEarthquakesTask kpIndexTask;

    public boolean openAlertSettings()
    {
        logScreenView("/Settings");
        isFirstLaunch = AppConfig.isConnected;
        // With alerts enabled, settings open as their own activity under request code 10, and
        // onActivityResult refreshes the display when it returns. Otherwise settings are shown as
        // a fragment inside this activity.
        if (isAlertsEnabled) {
            Intent intent = new Intent(appContext, SettingsActivity.class);
            startActivityForResult(intent, 10);
            return true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        AppConfig.isAlertEnabled = false;
        clearFragmentStack(fragmentManager);
        // Empty the back stack before showing the settings fragment
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        fragmentManager.executePendingTransactions();
        persistPreferences(appContext);
        hideListViews();
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("settingsMenu");
        if (settingsFragment == null) {
            // Make new
            settingsFragment = new SettingsFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(ResourceIds.fragmentContainer, settingsFragment, "settingsMenu");
            ft.addToBackStack("settingsMenu");
            // commit throws IllegalStateException once the activity state has been saved. The
            // exception is swallowed, so in that case the settings fragment is simply not shown.
            try {
                ft.commit();
            } catch (IllegalStateException ignored) {
            }
        } else {
            // An existing settings fragment is only shown again; it is not added to the back stack
            // a second time.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.show(settingsFragment).commit();
        }
        // Runs the transaction now, so the fragment is attached before this method returns.
        fragmentManager.executePendingTransactions();
        return true;
    }

    public void setAnalyticsConsent (boolean ok){
        FirebaseAnalytics firebaseAnalytics;
        firebaseAnalytics = FirebaseAnalytics.getInstance (this);
        if (firebaseAnalytics == null) return;
        if (ok) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            AppConfig.analyticsConsent = true;
            Log.v( "CONSENT", "Consent for statistics collection: YES" );
        } else {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            AppConfig.analyticsConsent = false;
            Log.v("CONSENT", "Consent for statistics collection: NO");
        }
    }

    @Override
    public void onPermissionsDenied ( int requestCode, List<String> perms){
        Log.d("EqMain", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Request code 2 covers the sound files. Without the permission, the marker sounds fall
        // back to android.resource URIs before they are loaded.
        if (requestCode == 2) {
            setResourceUris(); // No write access - fallback
            speechHelper.loadSounds(appContext);
        }
    }
    @Override
    public void onPermissionsGranted ( int requestCode, List<String> perms){
        Log.d("EqMain", "onPermissionsGranted:" + requestCode + ":" + perms.size());
        if (requestCode == 2) {
            // If loading still throws SecurityException after the grant, the same resource-URI
            // fallback used on denial is applied.
            try {
                speechHelper.loadSounds(appContext);
            } catch (SecurityException e) {
                // We do not have write permissions, use old method
                setResourceUris();
                speechHelper.loadSounds(appContext);
            }
        }
        // Request code 112 is the notification permission.
        if (requestCode == 112) {
            // Notification permission was granted, get the FCM token
            fetchFcmToken();
        }
    }

    public void readKpIndex() {

        if (!AppConfig.isDrawerOpen)
            return;

        // Separate preferences file that holds the time of the last Kp read and the last Kp value.
        final SharedPreferences PREFS_TIME_KEY = getSharedPreferences(
                "PREFERENCES_KEY_KPINDEX_READ_INTERVAL", 0);
        SharedPreferences.Editor editor_interval = PREFS_TIME_KEY.edit();
        long lastKpTime = PREFS_TIME_KEY.getLong("lastReadTime", 0);
        long now = new java.util.Date().getTime();
        // Read the KP index at most every 30 minutes
        final long READ_EVERY = (1000 * 60 * 30);

        // The window is 1000 * 60 * 30 = 1,800,000 ms. A read at time t blocks the next network
        // read until t + 1,800,000. Before then, the stored "lastKP" is used, and -1 (nothing
        // stored) hides the Kp bar.
        if (now < (lastKpTime + READ_EVERY)) {

            // Use the cached value
            int kp = PREFS_TIME_KEY.getInt("lastKP", -1);
            if (kp >= 0) {
                AppConfig.kpIndex = kp;
                updateKpIndex();
            } else {
                kpProgressBar.setVisibility(View.GONE);
            }
            Log.e(CheckSeismogramReadyJobService.logTag, "Read KP: NOT yet. Cached kp: " + AppConfig.kpIndex);
            return;
        }
        Log.e(CheckSeismogramReadyJobService.logTag, "Read KP: Its time. Start to read KP...");
        // The time is stored before the task starts, so a fetch that fails still waits out the
        // full 30 minutes.
        editor_interval.putLong("lastReadTime", now);
        editor_interval.apply();

        startKpIndexTask();
    }

    @Override
    public void onZoneSelected (String zoneName){
        if (zoneName != null && !zoneName.equals("")) speakIfEnabled(zoneName);
    }

    void applyLocale (Locale locale){
        Configuration config = getBaseContext().getResources().getConfiguration();
        applyLocale(config, locale);
        getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        applyLocale(Resources.getSystem().getConfiguration(), locale);
        Resources.getSystem().updateConfiguration(config, getResources().getDisplayMetrics());
        Locale.setDefault(locale);
    }

    @Override
    public void onFilterChanged (String filterName){
        if (filterName != null && !filterName.equals("")) speakIfEnabled(filterName);
    }

    void loadEarthquakeList () {
        // Only acts while autoPlayEnabled is set, and only when play services are missing and
        // isRated is false.
        if (autoPlayEnabled) {
            if (alertTimer!=null) alertTimer.cancel();

            if (!AppConfig.hasPlayServices && !AppConfig.isRated) {
                // Overlays are loaded from "eqData" only while the list is still null. A list that
                // is already loaded is kept as it is.
                if (EqMessagingService.overlays == null)
                {
                    EqMessagingService.initOverlayList();
                    EqMessagingService.overlays = EqUtils.loadOverlays( getApplicationContext(), "eqData");
                    if (listFragment != null) {
                        if (listFragment.adapter != null) listFragment.adapter.notifyDataSetChanged();
                    }
                    // An empty list needs a new sync
                    if (EqMessagingService.overlays.size() == 0) {
                        EqMessagingService.resyncNeeded = true;
                        RefreshPreferences.setNeedsRefresh(appContext, true);
                    }
                }
                if (EqMessagingService.overlays.size() > 0) {
                    // An out-of-range selectedIndex is reset to 0. Only an index inside the list
                    // marks its overlay as selected.
                    if (AppConfig.selectedIndex >= EqMessagingService.overlays.size()) AppConfig.selectedIndex = 0;
                    else {
                        if (AppConfig.selectedIndex >= EqMessagingService.overlays.size()) AppConfig.selectedIndex = 0;
                        if (EqMessagingService.overlays.size() > 0 && AppConfig.selectedIndex >= 0 && AppConfig.selectedIndex < EqMessagingService.overlays.size())
                            EqMessagingService.overlays.get(AppConfig.selectedIndex).isSelected = true;
                    }
                    cleanUpResources();
                }
                refreshAlertViews();
                updateSelectedMarker();
            }
        }
    }

    public void showSeismogram(String query) {

        logScreenView("/Seismograph");

        // An empty query opens the seismogram of the selected event. Any other query is passed
        // through unchanged as the page URL.
        if (query.equals("")) {
            EqDataStruct eqData = getEqDataAt(AppConfig.selectedIndex);
            if (eqData != null) {

                boolean pp = true;

                // While data is not ready, events below magnitude 4 get the "unavailable" alert
                // instead of the page.
                if (!isDataReady() && eqData.mag < 4) {
                    pp = false;
                }

                if(pp) {
                    final String url = "http://android.quakeapp.example/earthquake/get_seismo.php?id=" + eqData.id;
                    Intent i = new Intent( this, WebViewSeismogram.class );
                    i.putExtra( "webViewSeismograph.URL", url );
                    startActivity( i );
                    CheckSeismogramReadyJobService.scheduleCheck(this, eqData.id, eqData.mag + eqData.magtype + " " + eqData.flynn_region);
                } else {
                    showAlert(getString(StringIds.seismogramUnavailableTitle), getString(StringIds.seismogramUnavailableMessage));
                }
            } else showConfirmDialog(getString(StringIds.noSelectionTitle), getString(StringIds.noSelectionMessage), true);
        } else {
            Intent i = new Intent( this, WebViewSeismogram.class );
            i.putExtra( "webViewSeismograph.URL", query );
            startActivity( i );
        }
    }

    @Override
    public void onSearchQuery(String query) {
        if (query != null && !query.equals("")) speakIfEnabled(query);
    }

    /**
     * fetchFcmToken is called whether or not a token is stored. An empty stored id only changes
     * the status text to the warning state.
     */
    protected void updateRegistrationStatus() {
        if (appContext == null) return;
        if (checkPlayServices()) {
            AppConfig.hasPlayServices = true;
            AppConfig.appVersionCode = getVersionCode(appContext);
            fcmToken = getRegistrationId(appContext); // load again, maybe loaded ok
            if (fcmToken.length() == 0) {
                subtitleText.setText(getString(StringIds.statusNotRegistered));
                subtitleText.setTextColor(getResources().getColor(ColorIds.statusWarning));
                fetchFcmToken();
            } else {
                fetchFcmToken();
                if (AppConfig.isMapReady) subtitleText.setText(getString(StringIds.statusRegisteredMap));
                else subtitleText.setText(getString(StringIds.statusRegistered));
                subtitleText.setTextColor(getResources().getColor(ColorIds.statusOk));
            }
        } else {
            Log.i("EqMain", getString(StringIds.playServicesUnavailable));
        }
    }

    @Override
    public void onLocation(Location location) {
        // Every acquire here must be matched by the release below, as in onEarthquakeSelected.
        EqMessagingService.acquireSemaphore();
        handleLocationUpdate(location);
        EqMessagingService.releaseSemaphore();
    }

    @Override
    public void onEarthquakeSelected (int pos){

        // While isRated is set, selection is refused with a toast and nothing else changes.
        if (AppConfig.isRated) {
            showToast(getString(StringIds.selectionDisabled), false);
            return;
        }

        AppConfig.isElevationShown = true;
        // With alerts disabled, split mode turns elevation off. Without split mode, logging is
        // turned on instead.
        if (!isAlertsEnabled) {
            if (!isSplitActive()) AppConfig.isLoggingEnabled = true;
            else {
                AppConfig.isElevationShown = false;
            }
        }

        EqMessagingService.acquireSemaphore();
        if (isAlertsEnabled) selectOverlay(pos);
        else if (isSplitActive()) selectOverlay(pos);
        else selectOverlay(pos);

        if (AppConfig.isUpdateAvailable) {
            String _title = "";
            // The title stays empty unless selectedIndex lies inside the overlay list.
            if (EqMessagingService.overlays.size() > 0 && AppConfig.selectedIndex >= 0 && AppConfig.selectedIndex < EqMessagingService.overlays.size())
                _title = buildEventDescription(EqMessagingService.overlays.get(AppConfig.selectedIndex).eqDataStruct);
            notifyUser(_title, AppConfig.zoomIndex, true, true);
        }
        EqMessagingService.releaseSemaphore();
        logScreenView("/Earthquake Selected");
    }

    // Spanish keeps the device locale, every other language falls back to English
    public void initLocale () {
        if (Locale.getDefault().getLanguage().equals("es")) currentLocale = Locale.getDefault();
        else currentLocale = Locale.ENGLISH;
        applyLocale(currentLocale);
    }

    @Override
    public void onRefreshRequested() {
        if (appContext == null) return;
        // The spinner is started only if the list fragment exists and is not already refreshing.
        // The refresh itself runs in either case.
        if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
            if (listFragment!=null) if (listFragment.swipeRefresh != null) if (!listFragment.swipeRefresh.isRefreshing())
                listFragment.swipeRefresh.setRefreshing(true);
        }
        RefreshPreferences.setNeedsRefresh(appContext, true);
        loadLatestQuakes();
    }

    public void startKpIndexTask () {

        // Kill previous
        cancelFetchTask();
        fetchTask = new FetchEarthquakesTask();
        fetchTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onPointSelected (int report_id){
        showDateRangeDialog(getString(StringIds.reportPrefix )+ " " + report_id + " " + getString( StringIds.reportSuffix ), getString(StringIds.reportTitle), report_id);
    }

    public SharedPreferences getActivityPreferences() {
        return getSharedPreferences(EqMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public void setResourceUris () {
        AppConfig.markerUriOne = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerOne;
        AppConfig.markerUriTwo = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerTwo;
        AppConfig.markerUriThree = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerThree;
        AppConfig.markerUriFour = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerFour;
        AppConfig.markerUriFive = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerFive;
        AppConfig.markerUriSix = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerSix;
        AppConfig.markerUriSeven = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerSeven;
        AppConfig.markerUriEight = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + AppConfig.appPackage + '/' + MarkerIds.markerEight;
        if (speechHelper != null) speechHelper.loadSounds(appContext);
    }

    public void saveLayoutVisibility(Context context) {
        // A null context skips saving entirely. Each view's current visibility is stored under its
        // own key.
        if (context == null) return;

        proximityAlertVisibility = topLayout.getVisibility();
        magnitudeAlertVisibility = listLayout.getVisibility();
        moonLayoutVisibility = alertLayout.getVisibility();
        kpIndexVisibility = kpProgressBar.getVisibility();
        filtersStatusVisibility = statusTextView.getVisibility();
        nearRealTimeVisibility = mapPanel.getVisibility();

        // Save the layout visibility as the last visibility
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(context); // Load if is null
        SharedPreferences.Editor editor_interval = prefs.edit();
        editor_interval.putInt("layoutALertProximityV", proximityAlertVisibility);
        editor_interval.putInt("layoutALertMagnitudeV", magnitudeAlertVisibility);
        editor_interval.putInt("moonAndProgressBarLayoutV", moonLayoutVisibility);
        editor_interval.putInt("progressBarKpIndexV", kpIndexVisibility);
        editor_interval.putInt("tvFiltersStatusV", filtersStatusVisibility);
        editor_interval.putInt("layoutNearRealTimeV", nearRealTimeVisibility);
        editor_interval.apply();
    }

    protected void startInternetCheck () {
        // Any running checker is cancelled first, so only one connection check is active at a
        // time.
        if (dataUpdater != null) {
            dataUpdater.cancel(true);
            dataUpdater = null;
        }
        dataUpdater = new InternetChecker(new GpsResultCallback());
        dataUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void checkPurchaseStatus() {
        // licenseType must be non-null here, or equals throws. "free" and "subs" take the data
        // path; every other value takes the location path.
        if (AppConfig.licenseType.equals("free") || AppConfig.licenseType.equals("subs"))
            onDataUpdated();
        else
            onLocationUpdated();
    }

    public void layoutDisplayStatusClick(View v) {
        if (appContext == null) return;
        // isDialogShowing stops a second dialog from opening. It is cleared on yes, on no and on
        // cancel.
        if (isDialogShowing) return;
        // No dialog opens while the filters show as inactive.
        if (statusTextView.getText().equals(getString(StringIds.filtersInactive))) return;

        isDialogShowing = true;

        createAlertDialogBuilder(appContext).setCancelable(false).setTitle(getString(StringIds.resetFiltersTitle))
                .setMessage(getString(StringIds.resetFiltersMessage))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        isDialogShowing = false;
                        // Running data tasks are stopped before the filters are reset and a
                        // refresh is flagged.
                        stopDataTasks(true);
                        resetFilters(appContext);
                        RefreshPreferences.setNeedsRefresh(appContext, true);
                        refreshIfAllowed(false);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        isDialogShowing = false;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isDialogShowing = false;
                    }
                });
    }

    public String getRegistrationId (Context context){
        // Returns an empty string, never null, when the context is null or no id is stored.
        if (context == null) return "";
        final String PREFERENCE_REG = "registration_id";
        SharedPreferences prefs = getActivityPreferences();

        String registrationId = prefs.getString(PREFERENCE_REG, "");
        if (registrationId.length() == 0) {
            Log.v("EqMain", "Registration not found.");
            return "";
        }
        return registrationId;
    }

    public String sendRegistrationToServer(){
        // OkHttp is used from Lollipop on; older devices use sendRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return sendRegistrationIdOkHttp();
        else
            return sendRegistrationIdHttpUrlConnection();
    }

    public String sendRegistrationIdOkHttp() {
        // Returns "ok" when the server answers "ok", and the server's text for any other
        // successful body. It returns an empty string for a missing or unsuccessful response or an
        // IOException.
        String serverResponse = "ok";
        String[] requestData = getRegistrationRequest();
        String URL_SAVE_USER = requestData[0];
        String json = requestData[1];

        try {
            OkHttpClient client = new OkHttpClient();
            Response response = null;

            // GET
            if (requestData[1].equals("")) {
                response = client.newCall(new Request.Builder().url(URL_SAVE_USER).build()).execute();
            } else {  // POST
                RequestBody body = new FormBody.Builder().add("json", json).build();
                response = client.newCall(new Request.Builder().url(URL_SAVE_USER).post(body).build()).execute();
                Log.v("SERVER","WORKED POST");
            }
            if (null==response) return "";
            if (response.isSuccessful()) {
                String responseText = Objects.requireNonNull(response.body()).string();
                if (!responseText.equals("ok")) serverResponse = responseText;
            } else {
                serverResponse = "";
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            serverResponse = "";
        }
        Log.e("SERVER", "sendRegistrationIdToBackendOKhttp: " + serverResponse);
        return serverResponse;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (appContext == null) return;
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is the TTS voice-data check, 10 and 11 are returns from settings (11
        // also sets isFirstLoad), and 12 reloads the stored preferences before refreshing.
        if (requestCode == 0) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                if (tts == null) tts = new TextToSpeech(appContext, (TextToSpeech.OnInitListener) appContext);
            } else {
                // missing data, install it
                final String SKIP_MESSAGE = "skipMessage";
                String USE_PREFS_SKIP = PreferenceManager.getDefaultSharedPreferences(appContext).getString(SKIP_MESSAGE, "NOT checked");
                // The install prompt is skipped once "skipMessage" is stored as "checked".
                if (!USE_PREFS_SKIP.equals("checked")) {
                    String title = "Voice not installed";
                    String msg = "Install voice package";
                    showTtsInstallDialog(title, msg);
                }
            }
        } else if (requestCode == 10) {
            refreshDisplay();
            refreshOnResume();
        } else if (requestCode == 11) {
            refreshDisplay();
            isFirstLoad = true;
            refreshOnResume();
        } else if (requestCode == 12) {
            RefreshPreferences.setNeedsRefresh(appContext, true);
            persistPreferences(appContext);
            loadSettings(appContext);
            refreshIfAllowed(false);
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first. If that finishes the activity, none of the restore steps below run.
        super.onBackPressed();
        if (isFinishing()) {
            Log.d("setSplit", "onBack isFinishing");
            return;
        }
        Log.d("setSplit", "onBack");
        if (AppConfig.isReportSent) {
            refreshOnResume();
            AppConfig.isReportSent = false;
        }
        if (!isAlertsEnabled) {
            if (mapActivity != null) {
                View v = mapActivity.animatedIcon;
                if (v != null) v.clearAnimation();
            }
            if (AppConfig.isAlertEnabled) {
                refreshDisplay();
                AppConfig.isAlertEnabled = false;
                // The menu items may not exist yet; a NullPointerException only skips making them
                // visible.
                try {
                    refreshMenuItem.setVisible(true);
                    optionsMenu.findItem(ResourceIds.extraMenuItem).setVisible(true);
                } catch (NullPointerException e) {
                }
            } else if (AppConfig.isBackPressed) {
                AppConfig.isBackPressed = false;
                refreshDisplay(); // Back from menu (Exit settings)
            }
            try {
                refreshMenuItem.setVisible(true);
                optionsMenu.findItem(ResourceIds.extraMenuItem).setVisible(true);
            } catch (NullPointerException e) {
            }
            // Re-highlights the current selection and refreshes the list after leaving a
            // sub-screen.
            highlightOverlay(AppConfig.selectedIndex, EqMessagingService.overlays);
            refreshListFragment();
            if (AppConfig.isConnected) {
                try {
                    mapMenuItem.setTitle(getString(StringIds.mapMenuTitle));
                    mapMenuItem.setVisible(true);
                } catch (NullPointerException e) {
                }
            }
            // The fragment stack is cleared only outside split mode.
            if (!isSplitActive()) {
                clearFragmentStack(getSupportFragmentManager());
            }
            persistPreferences(appContext);
        }
        // Reset on every back press, including when alerts are enabled.
        lastSelectedPosition = -1;

        applySplitMode();
        AppConfig.isBackPressed = false;
    }

    public void onClickBtn(View view) {
        if (appContext == null) return;
        RefreshPreferences.setNeedsRefresh(appContext, true);
        loadLatestQuakes();
    }

    /**
     * Alert type codes passed to AlertManager.dismissType, openEventAt, updateAlertDetail and
     * updateNavButtons.
     */
    public static final int ALERT_TYPE_PROXIMITY = 0;
	public static final int ALERT_TYPE_MAGNITUDE = 1;

    private boolean magnitudeDismissBusy;
    private boolean proximityDismissBusy;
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
    	
        if (this.magnitudeAlerts == null)
        	{this.magnitudeDismissBusy = false; EqMessagingService.releaseSemaphore(); return;}
        // Removes the entry only when the index is in range. For example, with 3 alerts and index
        // 2, the last entry is removed.
        if ((this.magnitudeAlertIndex >= 0) && (this.magnitudeAlertIndex <= (this.magnitudeAlerts.size() - 1)))
            this.magnitudeAlerts.remove(this.magnitudeAlertIndex);

        this.magnitudeAlertId = -1;
        // With no alerts left, the views are redrawn and no event is opened; magnitudeAlertId
        // stays -1.
        if (this.magnitudeAlerts.size() == 0) {this.refreshAlertViews(); this.magnitudeDismissBusy = false; EqMessagingService.releaseSemaphore(); return;}
        // Wraps to the first alert when the removed entry was the last one. For example, 3 alerts
        // at index 2 leave a size of 2, and index 2 > 1 becomes 0.
        if (this.magnitudeAlertIndex > (this.magnitudeAlerts.size() -1)) {this.magnitudeAlertIndex = 0;}
        this.magnitudeAlertId = this.magnitudeAlerts.get(this.magnitudeAlertIndex).id;
        this.openEventAt(ALERT_TYPE_MAGNITUDE);
        this.refreshAlertViews();
        this.magnitudeDismissBusy = false;
        EqMessagingService.releaseSemaphore();
   }
	
	public void onClickBtnNextMagnitudeAlert(View v) {
		this.magnitudeAlertIndex ++;
		// Clamps the index to the last alert. For example, with 4 alerts an index of 4 becomes 3.
		if (this.magnitudeAlertIndex >= (this.magnitudeAlerts.size() -1)) {this.magnitudeAlertIndex = this.magnitudeAlerts.size() -1;}
		this.updateAlertDetail(ALERT_TYPE_MAGNITUDE);
		updateNavButtons(ALERT_TYPE_MAGNITUDE);
		this.openEventAt(ALERT_TYPE_MAGNITUDE);
	}
	
	public void onClickBtnNextProximityAlert(View v) {
		this.proximityAlertIndex ++;
		if (this.proximityAlertIndex >= (this.proximityAlerts.size() -1)) {this.proximityAlertIndex = this.proximityAlerts.size() -1;}
		this.updateAlertDetail(ALERT_TYPE_PROXIMITY);
		updateNavButtons(ALERT_TYPE_PROXIMITY);
		this.openEventAt(ALERT_TYPE_PROXIMITY);
	}
	
	public void onClickBtnPreviousMagnitudeAlert(View v) {
		this.magnitudeAlertIndex --;
		// Clamps the index to the first alert, so it never goes negative.
		if (this.magnitudeAlertIndex <= 0) {this.magnitudeAlertIndex = 0;}
		this.updateAlertDetail(ALERT_TYPE_MAGNITUDE);
		updateNavButtons(ALERT_TYPE_MAGNITUDE);
		this.openEventAt(ALERT_TYPE_MAGNITUDE);
	}
	
	public void onClickBtnPreviousProximityAlert(View v) {
		this.proximityAlertIndex --;
		if (this.proximityAlertIndex <= 0) {this.proximityAlertIndex = 0;}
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
		this.alertManager.dismissId(this.proximityAlertId);
		
		// Same locking and index handling as the magnitude dismiss, applied to proximityAlerts and
		// proximityAlertIndex.
		EqMessagingService.acquireSemaphore();
    	this.alertManager.saveAlerts(EqMainActivity.appContext);
    	
        if (this.proximityAlerts == null)
        	{this.proximityDismissBusy = false; EqMessagingService.releaseSemaphore(); return;}
        if ((this.proximityAlertIndex >= 0) && (this.proximityAlertIndex <= (this.proximityAlerts.size() - 1)))
            this.proximityAlerts.remove(this.proximityAlertIndex);

        this.proximityAlertId = -1;
        if (this.proximityAlerts.size() == 0) {this.refreshAlertViews(); this.proximityDismissBusy = false; EqMessagingService.releaseSemaphore(); return;}
        if (this.proximityAlertIndex > (this.proximityAlerts.size() -1)) {this.proximityAlertIndex = 0;}
        this.proximityAlertId = this.proximityAlerts.get(this.proximityAlertIndex).id;
        this.openEventAt(ALERT_TYPE_PROXIMITY);
        this.refreshAlertViews();
        this.proximityDismissBusy = false;
        EqMessagingService.releaseSemaphore();
	}
	
	public void onClickBtnViewMagnitudeAlert(View v) {
        if (this.magnitudeAlerts == null) return;
		// Resets a stale index to the first alert when the list has shrunk since it was set.
		if (this.magnitudeAlertIndex > (this.magnitudeAlerts.size() -1)) {this.magnitudeAlertIndex = 0;}

        openEventAt(ALERT_TYPE_MAGNITUDE);

		// The prev/next navigation is only shown when there is more than one alert. A single alert
		// is just opened.
		if (this.magnitudeAlerts.size() > 1) {
			((android.widget.Button)this.findViewById(ResourceIds.magnitudeAlertViewButton)).setVisibility(View.GONE);
	        ((android.widget.Button)this.findViewById(ResourceIds.magnitudeAlertNavButton)).setVisibility(View.VISIBLE);
	        updateNavButtons(ALERT_TYPE_MAGNITUDE);
	        this.updateAlertDetail(ALERT_TYPE_MAGNITUDE);
		}
	}
	
	public void onClickBtnViewProximityAlert(View v) {
        if (this.proximityAlerts == null) return;
        if (this.proximityAlertIndex > (this.proximityAlerts.size() -1)) {this.proximityAlertIndex = 0;}

        openEventAt(ALERT_TYPE_PROXIMITY);

		if (this.proximityAlerts.size() > 1) {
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
	            // EqUtils.overlays when true, EqMessagingService.overlays when false.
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
				loadLayoutVisibility(EqMainActivity.appContext);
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
		// AppConfig.isVoiceMuted set to true means muted, matching the toast shown below. Muting
		// stops both the speech helper and any TextToSpeech utterance in progress.
		com.bravotro.android.earthquakestracker.utils.AppConfig.isVoiceMuted = !com.bravotro.android.earthquakestracker.utils.AppConfig.isVoiceMuted;
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.isVoiceMuted) {
			this.showToast(getString(R.string.muteLabel), false);
			speechHelper.stopSound();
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
			this.highlightOverlay(0, com.bravotro.android.earthquakestracker.utils.EqUtils.overlays);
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
		// sortDirection flips between 0 (ascending icon) and 1 (descending icon). Any other value
		// becomes 1.
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.sortDirection == 0) com.bravotro.android.earthquakestracker.utils.AppConfig.sortDirection = 1;
        else if (com.bravotro.android.earthquakestracker.utils.AppConfig.sortDirection == 1) com.bravotro.android.earthquakestracker.utils.AppConfig.sortDirection = 0;
        else com.bravotro.android.earthquakestracker.utils.AppConfig.sortDirection = 1;
		if (com.bravotro.android.earthquakestracker.utils.AppConfig.sortDirection == 0)
			dirMenuIcon.setImageResource(DrawableIds.sortAscendingIcon);
		else
			dirMenuIcon.setImageResource(DrawableIds.sortDescendingIcon);
		this.refreshSelectedOverlay();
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
    //layouts & views
    static boolean pendingReload = false;

    //static flags
    Handler pollHandler;
    private LinearLayout sidePanel;
    Animation animation;

    // alert/detail box
    private InternetChecker internetChecker;
    private boolean proximityAlertsPending;
    private boolean magnitudeAlertsPending;

    private boolean isAlertsRunning;
    private MenuItem refreshItem;
    private MenuItem soundItem;
    private MenuItem autoRefreshItem;
    int scrollPosition;
    int scrollOffset;
    private String lastMessage;
    private long lastUpdateTime;
    private long lastRefreshTime;
    private boolean isPaused;
    private int lastIndex;
    private int lastCount;
    int loadAttempts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The maps SDK is initialized first, with this activity as the callback for when the
        // renderer is ready.
        MapsInitializer.initialize(this.getApplicationContext(), MapsInitializer.Renderer.LATEST, this);  // use the latest map renderer
        // This must run before the IntentFilter below is built, or the receiver would listen for
        // the default action string.
        RECEIVE_JSON_ACTION = getString(StringIds.receiveJsonAction);

        // Grid stays disabled while overlays are loaded; the initial settings further down turn it
        // back on.
        AppConfig.isGridEnabled = false;
        // Overlays are static, so they are loaded only once per process; a re-created activity
        // skips this block.
        if (EqMessagingService.overlays == null) {  //check if overlays are already loaded

            // The semaphore is held for the whole load; refreshTimer sees zero permits and
            // postpones its cycle instead of reading a half-built list.
            EqMessagingService.acquireSemaphore();  // wait to complete

            EqMessagingService.initOverlayList();
            EqMessagingService.overlays = EqUtils.loadOverlays(getApplicationContext(), "eqData");

            // The list is refreshed here only if a fragment with an adapter already exists on this
            // instance.
            if (listFragment != null) {
                if (listFragment.adapter !=null) {
                    listFragment.adapter.notifyDataSetChanged();
                }
            }
            // A null list means loading from storage failed, and an empty list means nothing was
            // stored yet. Both set resyncNeeded and persist it, so data is fetched again without a
            // restart.
            if (EqMessagingService.overlays != null) {  //overlay list will be null if unable to load from storage
                if (EqMessagingService.overlays.size() == 0) {
                    EqMessagingService.resyncNeeded = true;     // for first time  if no items
                    RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
                }
            } else {
                EqMessagingService.resyncNeeded = true; // load error. Enable resync so the app won't need to be restarted.
                RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
            }
            // Every path through this block reaches the release that pairs with the acquire above.
            EqMessagingService.releaseSemaphore(); // all items loaded. release control
        }

        if (null == ListZoneActivity.myZonesArray) {
            ListZoneActivity.myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(getApplicationContext());
        }


        // Passing null instead of savedInstanceState keeps the framework from restoring fragments
        // itself; the saved state goes to setupFragments below.
        super.onCreate(null);
        setContentView(getLayoutResId());

        // A launcher start while the task already has other activities would open a second copy,
        // so this instance finishes and the existing task is shown.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                Log.w("RRTAG", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }
        // The stored consent is applied to analytics before any other setup logs events.
        boolean isGranted = isConsentStatusGranted(this);
        setAnalyticsConsent(isGranted);

        appContext = EqMainActivity.this;
        instance = EqMainActivity.this;


//register for data receiver
        settingsStore = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVE_JSON_ACTION);
        settingsStore.registerReceiver(registrationReceiver, filter);

//initial settings
        AppConfig.isGridEnabled = true;
        AppConfig.isNetworkError = false;
        AppConfig.isBackPressed = false;
        AppConfig.isAlertEnabled = false;
        AppConfig.isSearchOpen = false;
        AppConfig.isFilterApplied = false;

        // From here on, prefs is the static copy used by the rest of the activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);  //retrieve our persisted preferences
        disclaimerStatus = prefs.getString("skipMessageDisclaimer", "NOT checked");

        configChanged = false;
        String oldvalue, newValue;
        // This is the pane mode saved by the previous launch. It is empty on first run.
        oldvalue = prefs.getString("mDualPane", "");

        // The layout shows the mode: if singlePaneView is absent, this is the dual-pane layout.
        // isAlertsEnabled mirrors that, and the mode is saved as the string "true" or "false".
        if (null == findViewById(ResourceIds.singlePaneView)) {  // if top view is null, then dual pane
            newValue = "true";
            isAlertsEnabled = true;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mDualPane", newValue).apply(); //set the new preference immediately
        } else {  // one pane
            newValue = "false";
            isAlertsEnabled = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mDualPane", newValue).apply(); //set the new preference immediately
        }
        // configChanged is set only when an earlier value exists and differs, so the first launch
        // never counts as a change.
        if (oldvalue != null && !oldvalue.equals("") && !oldvalue.equals(newValue)) {
            configChanged = true; // check if value has changed setting initial
        }

        dialogShown = false;
        handlingMessage = false;


        //get handles for views
        magnitudeBar = findViewById(ResourceIds.magnitudeBar);// magnitude
        magnitudeBarDrawable = new GradientProgressDrawable(0xCCFF5722, 0x779E9E9E, 4);

        magnitudeBar.setProgressDrawable(magnitudeBarDrawable);
        magnitudeBar.setLabel(getResources().getString(StringIds.magnitudeLabel), false);
        // Each bar runs from 0 to 100, starts at 1 and stays hidden until data is shown.
        magnitudeBar.setMax(100);
        magnitudeBar.setProgress(1);
        magnitudeBar.setVisibility(View.GONE);

        progressBar = findViewById(ResourceIds.depthBar);//depth
        depthHelper = new GradientProgressDrawable(0xCCFF5722, 0x779E9E9E, 4);
        progressBar.setProgressDrawable(depthHelper);

        progressBar.setLabel(getResources().getString(StringIds.depthLabel), false);
        progressBar.setMax(100);
        progressBar.setProgress(1);
        progressBar.setVisibility(View.GONE);

        kpProgressBar = findViewById(ResourceIds.kpBar); //kp
        dismissController = new GradientProgressDrawable(0xCCFF5722, 0x779E9E9E, 3);
        kpProgressBar.setProgressDrawable(dismissController);
        kpProgressBar.setLabel("Kp Index", false);
        kpProgressBar.setMax(100);
        kpProgressBar.setProgress(1);
        kpProgressBar.setVisibility(View.GONE);

        logoImage = findViewById(ResourceIds.logoImage);
        alertLayout = findViewById(ResourceIds.alertLayout);
        bottomPanel2 = findViewById(ResourceIds.bottomPanel2);
        alertLayout.setVisibility(View.GONE);
        bottomPanel2.setVisibility(View.GONE);

        statusText = findViewById(ResourceIds.statusText);
        subtitleText = findViewById(ResourceIds.subtitleText);
        statusIcon = findViewById(ResourceIds.statusIcon);
        bottomPanel = findViewById(ResourceIds.bottomPanel);
        // The bottom panel stays hidden until the first refresh fills it.
        bottomPanel.setVisibility(View.GONE);  // hide until refresh
        Button retryButton = findViewById(ResourceIds.retryButton);
        detailsLayout = findViewById(ResourceIds.detailsLayout);
        boundsText = findViewById(ResourceIds.boundsText);
        actionButton = findViewById(ResourceIds.actionButton);

        Button searchToggleButton = findViewById(ResourceIds.searchToggleButton);
        Button filterButton = findViewById(ResourceIds.filterButton);

        filterPanel = findViewById(ResourceIds.filterPanel);
        mapPanel = findViewById(ResourceIds.mapPanel);
        messageSwitcher = findViewById(ResourceIds.messageSwitcher); //message box with flipper
        messageSwitcher.setVisibility(View.GONE);
        statusTextView = findViewById(ResourceIds.statusTextView);  //list
        topLayout = findViewById(ResourceIds.topLayout);
        listLayout = findViewById(ResourceIds.listLayout);
        topLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);

        sidePanel = findViewById(ResourceIds.sidePanel);

        mapContainer = findViewById(ResourceIds.mapContainer);

        isConnected = false;
        autoPlayEnabled = false;
        alertsMuted = false;
        isCheckingConnection = false;

        AppConfig.appPackage = appContext.getPackageName();

        // Settings are loaded before the keep-screen-on flag below, which reads
        // AppConfig.isKeepScreenOn.
        loadSettings(EqMainActivity.appContext);
        Log.d("loadTrack", "Loaded onCreate");

        updateFilterStatus(EqMainActivity.appContext);
        if (AppConfig.isKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mapContainer.setVisibility(View.GONE);

        iconImage = findViewById(ResourceIds.iconImage);


        final int instanceNumber;
        setupFragments(savedInstanceState);


        final Integer startColor = getResources().getColor(ColorIds.topPulseStart);
        final Integer endColor = getResources().getColor(ColorIds.topPulseEnd);

        adLoader = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);

        adLoader.setDuration(2000L);
        adLoader.setRepeatMode(2);
        adLoader.setRepeatCount(-1);

        adLoader.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                topLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });

        final Integer startColor2 = getResources().getColor(ColorIds.listPulseStart);
        final Integer endColor2 = getResources().getColor(ColorIds.listPulseEnd);

        dataStore = ValueAnimator.ofObject(new ArgbEvaluator(), startColor2, endColor2);

        dataStore.setDuration(2100L);
        dataStore.setRepeatMode(2);
        dataStore.setRepeatCount(-1);
        dataStore.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                listLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });

        // instanceCount is a static counter bumped on every onCreate. Only the first creation in
        // the process registers displayMessageReceiver, so re-created activities do not register it
        // again.
        instanceNumber = ++instanceCount;
        if (instanceNumber == 1) {
            // register the display message receiver only once
            registerReceiver(displayMessageReceiver, new IntentFilter("com.bravotro.android.earthquakestracker.DISPLAY_MESSAGE"));
        }
        isAlertsRunning = true;
        EqUtils.logEvent(appContext, "onCreate");

        // Cleared right after creation, whatever it was before.
        mainScreenDestroyed = false;

        sortSpinner = findViewById(ResourceIds.sortSpinner);

        Resources resources = getResources();
        pendingIds = new ArrayList<>();

        // The sort options depend on AppConfig.isConnected. When vibrate is enabled, one more
        // option is appended after them.
        if (AppConfig.isConnected) {
            Collections.addAll(pendingIds, resources.getStringArray(ArrayIds.sortOptionsConnected));
        } else {
            Collections.addAll(pendingIds, resources.getStringArray(ArrayIds.sortOptions));
        }

        if (AppConfig.isMoonEnabled) {
            pendingIds.add(getString(StringIds.extraSortOption));
        }

        ArrayAdapter<String> mAdapterTypes = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, pendingIds);
        mAdapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(mAdapterTypes);

        // sortType stores the sort mode as 0 to 5. The labels must match the spinner entries
        // exactly; any other value leaves selectedValue empty, and getPosition then returns -1.
        String selectedValue = "";
        int index = AppConfig.sortType;
        if (index == 0) {
            selectedValue = "Time";
        } else if (index == 1) {
            selectedValue = "Magnitude";
        } else if (index == 2) {
            selectedValue = "Depth";
        } else if (index == 3) {
            selectedValue = "Distance";
        } else if (index == 4) {
            selectedValue = "Antipode";
        } else if (index == 5) {
            selectedValue = "Moon";
        }
        int spinnerPosition = mAdapterTypes.getPosition(selectedValue);
        // set the selected item
        sortSpinner.setSelection(spinnerPosition);

        // A one-element array lets the anonymous listener change the flag. The first callback
        // comes from the initial selection, not from the user, so it is skipped.
        final boolean[] first = {true};
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (first[0]) {
                    first[0] = false;  // ignore first call, which is triggered when the app at load time.
                } else {
                    String data = (String) adapterView.getSelectedItem();
                    switch (data) {
                        case "Time":
                            AppConfig.sortType = 0;
                            currentMagnitude = "Time";
                            break;
                        case "Magnitude":
                            // sort by highest magnitude
                            AppConfig.sortType = 1;

                            currentMagnitude = "Magnitude";
                            break;
                        case "Depth":
                            // sort by depth in
                            AppConfig.sortType = 2;

                            currentMagnitude = "Depth";
                            break;
                        case "Distance":
                            // A position of exactly 0,0 is taken to mean no fix. The spinner goes
                            // back to the previous label and sortType is left unchanged.
                            if (AppConfig.userLatitude == 0 && AppConfig.userLongitude == 0) { // avoid default position near ghana
                                showToast(getString(StringIds.noLocationMessage), false);
                                showAlertDialog(getString(StringIds.noLocationTitle), getString(StringIds.noLocationDetails));
                                sortSpinner.setSelection(mAdapterTypes.getPosition(currentMagnitude));
                            } else {
                                // sort by distance
                                AppConfig.sortType = 3;
                                currentMagnitude = "Distance";
                            }
                            break;
                        case "Antipode":
                            // sort antipodean

                            currentMagnitude = "Antipode";
                            AppConfig.sortType = 4;
                            break;
                        case "Moon":
                            //sort by moon position

                            currentMagnitude = "Moon";
                            AppConfig.sortType = 5;
                            break;
                    }
                    // Both sort markers are reset to -1 before the refresh, so the service sorts
                    // again with the new mode.
                    EqMessagingService.sortIndex = -1;
                    EqMessagingService.sortType = -1;
                    refreshSelectedOverlay();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (isAlertsEnabled) {
            if (iconImage != null) {
                if (AppConfig.isRefreshing) {
                    if (EqUtils.overlays == null){
                        EqUtils.initOverlays();
                    } else {
                        EqUtils.overlays.clear();
                        if (EqMainActivity.instance != null) {
                            if (EqMainActivity.instance.listFragment != null) {
                                if (EqMainActivity.instance.listFragment.adapter != null) {
                                    EqMainActivity.instance.listFragment.adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    iconImage.setImageResource(R.drawable.ic_action_stop);
                    int imageIconAlpha = 255;
                    iconImage.setImageAlpha(imageIconAlpha);

                } else {
                    iconImage.setImageResource(R.drawable.ic_action_clock_24);
                    int imageIconAlpha = 100;
                    iconImage.setImageAlpha(imageIconAlpha);
                }
            }
        }

        speechHelper = new AlertSoundManager(appContext);
        speechHelper.setSettingsChangeListener(this);
        alertManager = new AlertManager(appContext);
        EqMainActivity.persistPreferences(EqMainActivity.appContext); // store current states

        // This is a 15 s one-shot timer. Ticks do nothing; onFinish retries the connection and
        // cancels the timer once the check succeeds.
        connectionRetryTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                EqUtils.logEvent(appContext, "Retry connection");
                if (checkConnection(false)) {
                    connectionRetryTimer.cancel();
                }
            }
        };

        // This 60 s cycle restarts itself at the end of every path. Its body runs only when
        // neither isRated nor isPro is set.
        refreshTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                if (!AppConfig.isRated) {
                    if (!AppConfig.isPro) {
                        // Zero permits means a load or refresh still holds the semaphore. This
                        // cycle is skipped and the 60 s wait starts again.
                        if (EqMessagingService.getAvailablePermits() == 0) {   // do not refresh until current refresh is done
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                            }
                            if (refreshTimer != null) {
                                refreshTimer.start();
                            }
                            return;
                        }
                        // This acquire is released at the end of the block, after markers and
                        // alert details are refreshed.
                        EqMessagingService.acquireSemaphore();  // wait to complete
                        readKpIndex();
                        updateProgressBars(alertManager.computeStats());
                        updateEarthquakeCountLabel();  // set total number of quakes

                        if (isAlertsEnabled) {
                            if (AppConfig.isBillingChecked) {
                                EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                            }
                        } else {
                            if (AppConfig.isWidgetEnabled) {
                                EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                            }
                        }

                        // An alert index of -1 means that slot has no alert to update.
                        if (proximityAlertIndex > -1) {
                            updateAlertDetail(ALERT_TYPE_PROXIMITY);
                        }
                        if (magnitudeAlertIndex > -1) {
                            updateAlertDetail(ALERT_TYPE_MAGNITUDE);
                        }

                        if (AppConfig.isRefreshing) {
                            postToMainThread();           // update all markers
                        } else {
                            if (null != detailPanel) {
                                if (AppConfig.isConnected) {
                                    if (EqMessagingService.overlays != null) {
                                        if (EqMessagingService.overlays.size() != 0) {
                                            // eventCount is used as an index into overlays only
                                            // after the bounds check. The event is shown only if
                                            // its magnitude is at least 5.0 and it is at most two
                                            // hours old. For example, a magnitude 5.0 event 90
                                            // minutes old is shown; one 121 minutes old is not.
                                            int pos = AppConfig.eventCount;
                                            if (pos >= 0 && pos < EqMessagingService.overlays.size()) {
                                                MyOverlay overlay = EqMessagingService.overlays.get(pos);
                                                EqDataStruct data = overlay.eqDataStruct;
                                                if (Double.compare(data.mag, 5.0) >= 0) {
                                                    long diff = System.currentTimeMillis() - data.time.getTime();
                                                    if (diff <= DateUtils.HOUR_IN_MILLIS * 2) {
                                                        detailPanel.showWaveFor(data);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            postToMainThread();           // update all markers
                        }

                        EqMessagingService.releaseSemaphore(); // all items loaded. release control
                    }
                }
                // Cancel and then start makes the next cycle a full 60 s from now.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                if (refreshTimer != null) {
                    refreshTimer.start();
                }
            }
        };

        // One minute after it starts, this timer hides info windows and clears the selection on
        // every overlay.
        alertTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                try {
                    postToMainThread();
                    for (MyOverlay overlay : EqMessagingService.overlays) {
                        if (overlay == null) continue;
                        overlay.hideInfoSelected();
                        overlay.isSelected = false;
                        EqMainActivity.cleanUpResources();
                    }
                } catch (ConcurrentModificationException e) {

                }

            }
        };

        // With a 200 ms duration, this acts as a short delay before updateSelectedMarker. It does
        // nothing unless the list fragment and its adapter exist.
        markerSelectTimer = new CountDownTimer(200, 500) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (listFragment != null && listFragment.adapter != null) {
                    updateSelectedMarker();
                }
            }
        };

        // The toggle is a field of this timer object, so it keeps its value when onFinish restarts
        // the timer. Consecutive ticks therefore keep alternating between magnitudeAlerts and
        // proximityAlerts.
        alertAnnounceTimer = new CountDownTimer(50000, 24000) {//50000 allows two ticks per cycle

            // alternates between the two alert lists on each tick
            boolean toggle = false;

            public void onTick(long l) {
                if (toggle) {
                    // Type 4 announcements cover magnitudeAlerts and depend on isTiltEnabled; type 3 below
                    // covers proximityAlerts and depends on isLocationAllowed.
                    if (magnitudeAlertsPending) {
                        String autoPlayString = "";
                        if (AppConfig.isTiltEnabled) {
                            // If the list is empty or the flag is off, notifyUser is still called,
                            // with an empty string.
                            if (magnitudeAlerts.size() > 0) {

                                // A single event is spoken as title, region, magnitude and
                                // relative time. Several events are spoken as a count only.
                                if (magnitudeAlerts.size() == 1) {
                                    EqDataStruct eqData = magnitudeAlerts.get(0);
                                    long eventTime = eqData.time.getTime();  // get marker time
                                    // Relative time is given to the minute, and events older than
                                    // a week switch to a date.
                                    CharSequence dateStr2 = DateUtils.getRelativeDateTimeString(appContext, eventTime,
                                            DateUtils.MINUTE_IN_MILLIS, //minResolution - 1 minute
                                            DateUtils.WEEK_IN_MILLIS, // transitionResolution
                                            0);
                                    // Compass abbreviations in the region name are spelled out, so
                                    // text-to-speech reads them as words.
                                    String flynnRegion = expandCompassDirections(magnitudeAlerts.get(0).flynn_region);
                                    autoPlayString = getString(StringIds.alertTitle) + ". " + flynnRegion + ". " + getString(StringIds.magnitudeWord) + " " + magnitudeAlerts.get(0).mag + ",  " + dateStr2.toString();
                                } else {
                                    autoPlayString = getString(StringIds.alertTitle) + ". " + magnitudeAlerts.size() + " " + getString(StringIds.earthquakesWord);
                                }
                            }
                        } else {
                            autoPlayString = "";
                        }
                        notifyUser(autoPlayString, 4, true, true);
                    }
                } else {
                    if (proximityAlertsPending) {
                        String autoPlayString = "";
                        if (AppConfig.isLocationAllowed) {
                            if (proximityAlerts.size() > 0) {
                                if (proximityAlerts.size() == 1) {
                                    EqDataStruct eqData = proximityAlerts.get(0);
                                    long eventTime = eqData.time.getTime();  // get marker time
                                    CharSequence dateStr2 = DateUtils.getRelativeDateTimeString(appContext,
                                            eventTime,
                                            DateUtils.MINUTE_IN_MILLIS, //minResolution - 1 minute
                                            DateUtils.WEEK_IN_MILLIS, // transitionResolution
                                            0);
                                    String flynnRegion = expandCompassDirections(proximityAlerts.get(0).flynn_region);
                                    autoPlayString = getString(StringIds.localAlertTitle) + ". " + flynnRegion + ". " + getString(StringIds.localMagnitudeWord) + " " + proximityAlerts.get(0).mag + ",  " + dateStr2.toString();
                                } else {
                                    autoPlayString = getString(StringIds.localAlertTitle) + ". " + proximityAlerts.size() + " " + getString(StringIds.earthquakesWord);
                                }
                            }
                        } else {
                            autoPlayString = "";
                        }
                        notifyUser(autoPlayString, 3, true, true);
                    }
                }
                toggle = !toggle;
            }

            public void onFinish() {
                // Restarting on finish makes the alternating announcements run continuously.
                alertAnnounceTimer.start(); //restart alerts
            }
        };

        // No list item is selected when the screen is created.
        lastSelectedPosition = -1;
        createNotificationChannels();

    }
    private boolean pendingRestart;
    private boolean pendingRecreate;
    private boolean pendingResume;
    private final Handler delayHandler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // The options menu is rebuilt from the layout resource on each call. Items added below
        // come on top of it.
        getMenuInflater().inflate(ExtraResourceIds.resourceId, m);


        filterMenuItem = m.findItem(ResourceIds.filterItem);
        boolean b = false;
        if
                (AppConfig.isHapticEnabled) {
            filterMenuItem.setVisible(b);
        } else {
            filterMenuItem.setVisible(b);
        }

        // Stored so the click listeners can reach viewOptionsItem later.
        optionsMenu = m;
        if (m.findItem(ResourceIds.toggleItem) != null) {
            optionsMenu.findItem(ResourceIds.toggleItem).setChecked(AppConfig.isSnapToGrid);
        }
        // Only the "free" flavor gets the extra entry. It assumes moreMenu exists and has a
        // submenu.
        String amp = getString(StringIds.appFlavor);
        if (amp.equals("free")) {
            if (optionsMenu != null) {
                MenuItem subMenuItem = optionsMenu.findItem(ResourceIds.moreMenu);
                SubMenu nestedSubMenu = subMenuItem.getSubMenu();
                freeSubMenuItem = nestedSubMenu.add(getString(StringIds.freeMenuTitle));
                freeSubMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        hideLoadingView();
                        return true;
                    }
                });
            }
        }

        // There are two menu layouts. With alerts on, the map, tunnel and graph items are added
        // with order 103 to 105 and follow panel visibility. Otherwise a tunnel item and a graph
        // item are used.
        if (isAlertsEnabled) {
            // All added items share id 0, so they are told apart only by the objects kept here and
            // their listeners.
            MenuItem shMapItem = m.add(0, 0, 103, getString(StringIds.showMap));
            hideMenuItem = m.add(0, 0, 104, getString(StringIds.showTunnel));
            MenuItem shGraphItem = m.add(0, 0, 105, getString(StringIds.showGraph));
            // bottomBar is read right below, so setupFragments runs first while it is still null.
            if (bottomBar == null) {
                setupFragments(null);
            }
            if (bottomBar.getVisibility() == View.VISIBLE) {
                shMapItem.setTitle(getString(StringIds.hideMap));
            } else {
                shMapItem.setTitle(getString(StringIds.showMap));
            }

            // Toggles the map panel. AppConfig.isNotified mirrors whether the map is shown, and
            // each toggle is persisted at once.
            shMapItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    logScreenView("/SHMap");
                    if (bottomBar.getVisibility() == View.VISIBLE) {
                        shMapItem.setTitle(getString(StringIds.showMap));
                        setPanelVisibility(View.GONE);
                        AppConfig.isNotified = false;

                        // Hiding the map also closes an open tunnel when isAutoRefresh is set.
                        if
                                (AppConfig.isAutoRefresh) {
                            FragmentManager fm = getSupportFragmentManager();
                            if (mapContainer.getVisibility() == View.VISIBLE) {
                                hideMenuItem.setTitle(getString(StringIds.showTunnel));
                                clearFragmentStack(fm);
                                fm.executePendingTransactions();
                                hideMenuItem.setVisible(false);
                            }
                        }

                        hideMenuItem.setVisible(false);
                        persistPreferences(appContext);

                        if (dataHelper != null) {
                            dataHelper.chartView.repaint();
                        }
                    } else {
                        setPanelVisibility(View.VISIBLE);
                        shMapItem.setTitle(getString(StringIds.hideMap));

                        AppConfig.isNotified = true;
                        if (isAlertsEnabled && (AppConfig.isNotified)) {
                            if (mapActivity != null && mapActivity.filterMagIcon != null) {
                                if (AppConfig.isShareEnabled) {
                                    mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                    mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                    mapActivity.statusIcon.setVisibility(View.VISIBLE);
                                } else {
                                    mapActivity.filterMagIcon.setVisibility(View.GONE);
                                    mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                    mapActivity.statusIcon.setVisibility(View.GONE);
                                    mapActivity.statusText.setVisibility(View.GONE);
                                }

                                mapActivity.updateStatusIcon(appContext);
                            }
                            if (mapActivity != null && mapActivity.animatedIcon != null) {
                                if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                    mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                    setupMapPanels(mapActivity, appContext);
                                } else {
                                    mapActivity.animatedIcon.setVisibility(View.GONE);
                                    mapActivity.animatedIcon.clearAnimation();
                                }
                            }
                        }
                        if (AppConfig.isAutoRefresh) {
                            FragmentManager fm = getSupportFragmentManager();
                            hideMenuItem.setTitle(getString(StringIds.hideTunnel));

                            if (AppConfig.isWidgetEnabled) {
                                hideMenuItem.setVisible(true);
                            }
                            setupMapTunnel(fm);
                            fm.executePendingTransactions();
                        }
                        if (AppConfig.isWidgetEnabled) {
                            hideMenuItem.setVisible(true);
                        }
                        persistPreferences(appContext);


                        if (dataHelper != null) {
                            dataHelper.chartView.repaint();
                        }

                        // zoomIndex 0 focuses the camera on the moon's position, drawn with its
                        // icon. Any other value passes null.
                        if (AppConfig.zoomIndex == 0) {
                            moveCameraToSelected((true), EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize));
                        } else {
                            moveCameraToSelected((true), null);
                        }
                    }
                    return true;
                }
            });


            // The map item is offered only while isShareEnabled, which mirrors graph visibility.
            if (AppConfig.isShareEnabled) {
                shMapItem.setVisible(true);
            } else {
                shMapItem.setVisible(false);
            }

            if (chartContainer.getVisibility() == View.VISIBLE) {
                shGraphItem.setTitle(getString(StringIds.hideGraph));
            } else {
                shGraphItem.setTitle(getString(StringIds.showGraph));
            }
            shGraphItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    logScreenView("/SHGraph");
                    if (chartContainer.getVisibility() == View.VISIBLE) {
                        item.setTitle(getString(StringIds.showGraph));
                        // Every acquire must be matched by the release below. An early return
                        // between the two would leave the semaphore held.
                        EqMessagingService.acquireSemaphore();
                        chartContainer.setVisibility(View.GONE);
                        // Hiding the graph always brings the map panel back. The map toggle is
                        // hidden because it can't be turned off on its own.
                        AppConfig.isShareEnabled = false;
                        shMapItem.setVisible(false);
                        if (AppConfig.isWidgetEnabled) {
                            hideMenuItem.setVisible(true);
                        }

                        setPanelVisibility(View.VISIBLE);
                        shMapItem.setTitle(getString(StringIds.hideMap));
                        AppConfig.isNotified = true;
                        if (isAlertsEnabled && (AppConfig.isNotified)) {
                            if (mapActivity != null && mapActivity.filterMagIcon != null) {
                                if (AppConfig.isShareEnabled) {
                                    mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                    mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                    mapActivity.statusIcon.setVisibility(View.VISIBLE);
                                } else {
                                    mapActivity.filterMagIcon.setVisibility(View.GONE);
                                    mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                    mapActivity.statusIcon.setVisibility(View.GONE);
                                    mapActivity.statusText.setVisibility(View.GONE);
                                }
                                mapActivity.updateStatusIcon(appContext);
                            }

                            if (mapActivity != null && mapActivity.animatedIcon != null) {
                                if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                    mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                    setupMapPanels(mapActivity, appContext);
                                } else {
                                    mapActivity.animatedIcon.setVisibility(View.GONE);
                                    mapActivity.animatedIcon.clearAnimation();
                                }
                            }
                        }

                        if (AppConfig.zoomIndex == 0) {
                            moveCameraToSelected((true), EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize));
                        } else {
                            moveCameraToSelected((true), null);
                        }


                        EqMessagingService.releaseSemaphore();
                        persistPreferences(appContext);
                    } else {
                        chartContainer.setVisibility(View.VISIBLE);
                        item.setTitle(getString(StringIds.hideGraph));
                        AppConfig.isShareEnabled = true;
                        shMapItem.setVisible(true);
                        if (AppConfig.isWidgetEnabled) {
                            hideMenuItem.setVisible(true);
                        }
                        persistPreferences(appContext);


                        // The chart starts loading each time the graph is shown again.
                        if (dataHelper != null) {
                            dataHelper.startLoading();

                        }
                    }
                    return true;
                }
            });

            // The tunnel item is wired only when the widget option is on. Otherwise it stays
            // hidden.
            if (AppConfig.isWidgetEnabled) {
                if (mapContainer.getVisibility() == View.VISIBLE) {
                    hideMenuItem.setTitle(getString(StringIds.hideTunnel));
                } else {
                    hideMenuItem.setTitle(getString(StringIds.showTunnel));
                }
                hideMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        logScreenView("/SHTunnel");

                        FragmentManager fm = getSupportFragmentManager();
                        if (mapContainer.getVisibility() == View.VISIBLE) {
                            hideMenuItem.setTitle(getString(StringIds.showTunnel));
                            clearFragmentStack(fm);
                            // isAutoRefresh mirrors tunnel visibility and is persisted with each
                            // toggle.
                            AppConfig.isAutoRefresh = false;
                            persistPreferences(appContext);
                        } else {
                            hideMenuItem.setTitle(getString(StringIds.hideTunnel));
                            setupMapTunnel(fm);
                            AppConfig.isAutoRefresh = true;
                            persistPreferences(appContext);
                        }
                        fm.executePendingTransactions();

                        return true;
                    }
                });
            } else {
                hideMenuItem.setVisible(false);
            }
        } else {

            // Created only on the first call. Later calls reuse the same item object.
            if (mapMenuItem == null) {
                mapMenuItem = m.add(0, 0, 103, getString(StringIds.showTunnel));
            }

            if (AppConfig.isWidgetEnabled) {
                mapMenuItem.setVisible(true);
                mapMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        logScreenView("/SHTunnel");
                        // An active split view is reset to the list before the tunnel is toggled.
                        if (isSplitActive()) {
                            resetToListView(true, true);
                        }
                        // Released after the tunnel change, before the e0 call. The two calls must
                        // stay paired.
                        EqMessagingService.acquireSemaphore();

                        FragmentManager fm = getSupportFragmentManager();
                        if (mapContainer.getVisibility() == View.VISIBLE) {
                            mapMenuItem.setTitle(getString(StringIds.showTunnel));
                            clearFragmentStack(fm);

                            AppConfig.isAutoRefresh = false;
                            persistPreferences(appContext);
                        } else {
                            mapMenuItem.setTitle(getString(StringIds.hideTunnel));

                            AppConfig.isAutoRefresh = true;

                            // Without isBackPressed, the overlay is picked from eventCount.
                            // Otherwise the tunnel is set up directly.
                            if (!AppConfig.isBackPressed) {
                                selectOverlay(AppConfig.eventCount);
                            } else {
                                setupMapTunnel(fm);
                            }

                            persistPreferences(appContext);
                        }

                        EqMessagingService.releaseSemaphore();
                        fm.executePendingTransactions();
                        return true;
                    }
                });

            } else {
                mapMenuItem.setVisible(false);
            }

            if (refreshMenuItem == null) {
                refreshMenuItem = m.add(0, 0, 104, getString(StringIds.showGraph));
            }
            // While the graph is on screen, the tunnel, graph and view-options items are all
            // hidden.
            if
            (AppConfig.isAlertEnabled) {
                mapMenuItem.setVisible(false);

                refreshMenuItem.setVisible(false);


                optionsMenu.findItem(ResourceIds.viewOptionsItem).setVisible(false);
            }

            refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    logScreenView("/SHGraph");
                    if (isSplitActive()) {
                        resetToListView(true, true);
                    }
                    // Acts only when the graph is not shown yet. A second tap while it is shown
                    // does nothing.
                    if (!AppConfig.isAlertEnabled) {
                        hideListViews();
                        FragmentManager fm = getSupportFragmentManager();

                        // The back stack is drained only when alerts are off. The loop ends once
                        // m0 returns zero.
                        if (!isAlertsEnabled) {
                            clearFragmentStack(fm);

                            int backStackCount = fm.getBackStackEntryCount();

                            while (backStackCount > 0) {
                                fm.popBackStackImmediate();
                                backStackCount = fm.getBackStackEntryCount();
                            }
                        }

                        // The fragment is found by the "graphic" tag. Adding it under the same tag
                        // keeps later taps from creating a second chart.
                        dataHelper = (EarthquakeChartFragment) fm.findFragmentByTag("graphic");

                        if (dataHelper == null) {
                            dataHelper = new EarthquakeChartFragment();
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.replace(ResourceIds.graphContainer, dataHelper,
                                    "graphic");
                            ft.addToBackStack("graphic");
                            ft.commit();
                        } else {
                            FragmentTransaction ft = fm.beginTransaction();
                            ft.show(dataHelper);
                            ft.commit();
                        }

                        fm.executePendingTransactions();

                        // The flag is set and persisted before the items are hidden, so a menu
                        // rebuilt later hides them too (see the isAlertEnabled check above).
                        AppConfig.isAlertEnabled = true;
                        persistPreferences(appContext);


                        refreshMenuItem.setVisible(false);

                        mapMenuItem.setVisible(false);

                        optionsMenu.findItem(ResourceIds.viewOptionsItem).setVisible(false);


                        if (dataHelper != null) {
                            dataHelper.startLoading();
                        }
                    }


                    return true;
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Background tasks and timers are stopped before the listeners and the engine they report
        // to are released.
        cancelZoneTask();
        stopDataTasks(true);
        cancelDataTask();
        cancelFetchTask();

        EqUtils.logEvent(appContext, "onDestroy");

        if (gpsTracker != null) {
            gpsTracker.stopLocationUpdates();
        }
        // setMyLocationEnabled needs a location permission and throws SecurityException without
        // it, so the layer is switched off only while coarse location is still granted.
        if (googleMap != null && googleMap.isMyLocationEnabled()) {
            if (ContextCompat.
                    checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(false);
            }
        }
        stopSecondTimer();
        stopFirstTimer();
        // stop() comes before shutdown(). Setting the field to null tells a late onInit that the
        // engine is gone.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (speechHelper != null) {
            speechHelper.release();
            speechHelper = null;
        }
        // The counter is decremented before the unregister call, so it drops even when
        // unregistering throws. unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered, which is caught and only logged here.
        try {
            instanceCount--;
            unregisterReceiver(displayMessageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Error", "> " + e.getMessage());
        }
        // These static flags would otherwise carry over into the next activity instance.
        mainScreenDestroyed = true;
        AppConfig.isPro = false;
        AppConfig.isRated = false;
        boundsPending = false;

        if (settingsStore != null) {
            settingsStore.unregisterReceiver(registrationReceiver);
        }
        AppConfig.isGridEnabled = false;
        // Cleared before super.onDestroy so other code stops reaching this instance through the
        // static field.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // onInit can arrive after onDestroy or after an unsupported-language shutdown has nulled
        // tts. Init is still marked finished and queued speech is flushed, so nothing waits
        // forever.
        if (tts == null) {
            // dialogShown marks init as finished. handlingMessage means text is waiting in
            // pendingSpeech, and each flushing path resets both afterwards.
            dialogShown = true;
            if (handlingMessage) {
                processEventUpdate(pendingSpeech, true, true);
            }
            handlingMessage = false;
            pendingSpeech = "";
            return;
        }

        if (status == TextToSpeech.SUCCESS) {
            initLocale();

            // Only LANG_COUNTRY_AVAILABLE and LANG_AVAILABLE are accepted. Every other result,
            // including a country-variant match, missing data or not supported, falls to the
            // shutdown branch.
            boolean checkTTS = tts.isLanguageAvailable(currentLocale) == TextToSpeech.LANG_COUNTRY_AVAILABLE || tts.isLanguageAvailable(currentLocale) == TextToSpeech.LANG_AVAILABLE;

            if (checkTTS) {
                try {
                    tts.setLanguage(currentLocale);

                    dialogShown = true;
                    if (handlingMessage) {
                        processEventUpdate(pendingSpeech, true, true);
                    }
                    handlingMessage = false;
                    pendingSpeech = "";
                } catch (IllegalArgumentException e) {

                    dialogShown = true;
                    if (handlingMessage) {
                        processEventUpdate(pendingSpeech, true, true);
                    }
                    handlingMessage = false;
                    pendingSpeech = "";

                    Toast.makeText(appContext, getString(StringIds.ttsLanguageError), Toast.LENGTH_LONG).show();
                    disableVoice();
                }
            } else {
                // This branch disables voice without flushing, so handlingMessage and
                // pendingSpeech stay as they were.
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                }
                Toast.makeText(appContext, getString(StringIds.ttsNotSupported), Toast.LENGTH_LONG).show();
                disableVoice();
            }


            // The listener is attached only if the engine survived the language check. Its
            // callbacks are empty.
            if (tts != null) {
                UtteranceProgressListener progressListener = new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                };


                tts.setOnUtteranceProgressListener(progressListener);
            }

        } else if (status == TextToSpeech.ERROR) {
            // Status values other than SUCCESS and ERROR take no action here.
            Toast.makeText(appContext, getString(StringIds.ttsNotSupported), Toast.LENGTH_LONG).show();
            disableVoice();


            dialogShown = true;
            if (handlingMessage) {
                processEventUpdate(pendingSpeech, true, true);
            }
            handlingMessage = false;
            pendingSpeech = "";
        }

    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // System.gc() is only a request to the runtime.
        System.gc();
    }
    private boolean flagJ1;
    private boolean flagK1;
    private boolean flagL1;
    private boolean flagN1;

    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        // Only the first map callback is used. While googleMap is already set, a later
        // onMapReady() does nothing, so the markers, listeners and camera set up here are not
        // rebuilt.
        if (googleMap == null) {
            googleMap = map;
            if (googleMap != null) {
                // The overlay lock is taken here and must be held exactly once when the release
                // below runs. The else branch further down gives it up around drawEventMarkers()
                // and takes it back, so every path still reaches that release holding it once.
                EqMessagingService.acquireSemaphore();
                refreshMapMarkers();
                clearMarkers(googleMap, appContext);
                setupMarkers();
                postToMainThread();
                refreshMapIcons();
                if (!isSplitActive() && (AppConfig.isLoggingEnabled)) {
                    if (mapActivity != null) {
                        // The same rule appears further down. The status overlay is handled in
                        // single-pane mode only when the widget option is on, and in alerts mode
                        // only when isNotified is set.
                        if ((!isAlertsEnabled && AppConfig.isWidgetEnabled) || (isAlertsEnabled && ( AppConfig.isNotified))) {
                            mapActivity.updateStatusIcon(appContext);
                            EqDataStruct eqData = getEqDataAt(AppConfig.eventCount);
                            if (eqData != null) {
                                Log.i(CheckSeismogramReadyJobService.logTag, "EqMain -on map readu: sel event " + eqData.id);
                            }

                            // A null event, or one whose isMoon is not 1, always takes the else
                            // branch. That branch sets or clears the overlays and moves the
                            // camera.
                            boolean isNewDataAvailable = eqData != null && eqData.isMoon == 1;
                            if (isNewDataAvailable && AppConfig.isMoonEnabled) {
                                if (AppConfig.isExitPrompted && (AppConfig.moonPhaseMapStatus == 1)) {
                                    EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                                    moveCameraToSelected(true, null);
                                } else {
                                    // Redraw the markers without holding the overlay lock
                                    EqMessagingService.releaseSemaphore();
                                    drawEventMarkers();
                                    EqMessagingService.acquireSemaphore();
                                }
                            } else {
                                if (AppConfig.isExitPrompted) {
                                    EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                                } else {
                                    EqUtils.clearMoonOverlay();
                                }
                                moveCameraToSelected(true, null);
                            }

                        }
                    }
                    // Clearing this flag limits the event selection and camera move above to one
                    // run, until something sets the flag again.
                    AppConfig.isLoggingEnabled = false;
                }
                EqMessagingService.releaseSemaphore();
                if (googleMap != null) {
                    if (AppConfig.isManualLocation) {
                        // The my-location layer is kept opposite to isManualLocation.
                        // setMyLocationEnabled() needs a granted location permission and throws a
                        // SecurityException without one, so the layer is left unchanged when
                        // coarse location is denied.
                        if (googleMap.isMyLocationEnabled()) {
                            if (ContextCompat.checkSelfPermission(
                                    appContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                googleMap.setMyLocationEnabled(false);
                            }
                        }
                    } else {
                        if (!googleMap.isMyLocationEnabled()) {
                            if (ContextCompat.checkSelfPermission(
                                    appContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                googleMap.setMyLocationEnabled(true);
                            }
                        }
                    }
                }

                // Configure map UI
                applyMapSettings();

                // Set up listeners
                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        // Any camera movement stops the countdown. It only runs out after the
                        // camera has stayed idle.
                        markerSelectTimer.cancel();
                    }
                });

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        refreshMapMarkers();

                        // Cancel and then start, so every idle restarts the countdown at its full
                        // length instead of resuming a partly run timer.
                        markerSelectTimer.cancel();
                        markerSelectTimer.start();

                        if (AppConfig.isFiltered) {
                            // While filtering is on, the first idle only sets boundsVisible.
                            // Events for the visible region load from the second idle onward.
                            if (boundsVisible) {
                                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                                loadEventsInBounds(bounds);
                            }
                            boundsVisible = true;
                        }

                        // Holds the wall-clock time, in milliseconds, of the most recent camera
                        // idle.
                        lastAlertTime = System.currentTimeMillis();
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(@NonNull LatLng latLng) {
                        AppConfig.isElevationShown = false;
                    }
                });

                // inForeground is a one-shot static flag. The initial event is shown once and the
                // flag is then cleared, so later map callbacks fall through to the default camera
                // move.
                if (inForeground) {
                    showInitialEvent();
                    inForeground = false;
                } else if (!isAlertsEnabled) {
                    // Default camera position
                    moveCameraToSelected(true, null);
                }

                if (mapActivity != null) {
                    // Split view with alerts off hides every map overlay control. Each view is
                    // null-checked because the map screen may not have inflated it.
                    if (!isAlertsEnabled && (isSplitActive())) {
                        if (mapActivity.statusText != null)
                            mapActivity.statusText.setVisibility(View.GONE);
                        if (mapActivity.animatedIcon != null)
                            mapActivity.animatedIcon.setVisibility(View.GONE);
                        if (mapActivity.statusIcon != null)
                            mapActivity.statusIcon.setVisibility(View.GONE);
                        if (mapActivity.filterMagIcon != null)
                            mapActivity.filterMagIcon.setVisibility(View.GONE);
                        if (mapActivity.filterTimeIcon != null)
                            mapActivity.filterTimeIcon.setVisibility(View.GONE);
                        if (mapActivity.loadingText != null)
                            mapActivity.loadingText.setVisibility(View.GONE);
                    } else {
                        if (mapActivity != null) {
                            if ((!isAlertsEnabled && AppConfig.isWidgetEnabled) || (isAlertsEnabled && ( AppConfig.isNotified))) {

                                if (mapActivity.filterTimeIcon != null) {
                                    if (AppConfig.isShareEnabled) {
                                        mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                    }

                                }

                                if (mapActivity.filterMagIcon != null) {
                                    if (AppConfig.isShareEnabled) {
                                        mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        mapActivity.filterMagIcon.setVisibility(View.GONE);
                                    }
                                }

                                if (mapActivity.statusIcon != null) {
                                    if (AppConfig.isShareEnabled) {
                                        mapActivity.statusIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        mapActivity.statusIcon.setVisibility(View.GONE);
                                        mapActivity.statusText.setVisibility(View.GONE);
                                    }
                                }

                                if (mapActivity.animatedIcon != null) {
                                    // The animated icon shows only when haptics are on and the
                                    // filter menu item passes isRefreshMenuItemReady(). Otherwise
                                    // its animation is cleared as well, so it does not keep
                                    // running while hidden.
                                    if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                        mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                        setupMapPanels(mapActivity, appContext);
                                    } else {
                                        mapActivity.animatedIcon.setVisibility(View.GONE);
                                        mapActivity.animatedIcon.clearAnimation();
                                    }
                                }

                                mapActivity.updateStatusIcon(appContext);
                            }

                        }
                    }
                }
            }

        }

    }

    /**
     * Callback called as soon as the Maps SDK has been initialized properly.
     *
     * @param renderer The renderer that the Maps SDK will be using.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only these two renderers are logged. Any other value produces no output.
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Set the new intent as the current intent
        setIntent(intent);

        AppConfig.isShowLegend = false;
        // Handle the intent
        handleIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Locale currentLocale = Locale.getDefault();
        // Only the language code "es" selects the Spanish disclaimer and EULA texts. Every other
        // language gets the default texts.
        String langCode = currentLocale.getLanguage(); // e.g., "es"

        if (id == ViewIds.menuFilters) {
            showFilterDialog();
            logScreenView("/Filters");
            return true;
        } else if (id == ViewIds.menuDefineZones) {
            logScreenView("/DefineZones");
            // Request code 12 identifies this activity's result when it comes back.
            startActivityForResult(buildZonesIntent(), 12);
            return true;
        } else if (id == ViewIds.menuSpaceWeather) {
            logScreenView("/SpaceWeather");
            openKpImagePage();
            return true;
        } else if (id == ViewIds.menuAutoMoveMap) {
            AppConfig.isSnapToGrid = !AppConfig.isSnapToGrid;
            item.setChecked(AppConfig.isSnapToGrid);
            persistPreferences(appContext);
            logScreenView("/AutoMoveMap");
            return true;
        } else if (id == ViewIds.menuAlertSettings) {
            openAlertSettings();
            return true;
        } else if (id == ViewIds.menuShare) {
            // The selected index must lie in 0..size-1. For example, eventCount 3 with 3 overlays
            // is skipped, and so is any index when the list is empty.
            if (AppConfig.eventCount >= 0 && !(EqMessagingService.overlays.size() <= 0) && (AppConfig.eventCount < EqMessagingService.overlays.size())) {
                shareEarthquake(EqMessagingService.overlays.get(AppConfig.eventCount));
            }
        } else if (id == ViewIds.menuSearch) {
            showSeismogram("");
        } else if (id == ViewIds.menuShowOnMap) {
            if (AppConfig.eventCount >= 0 && !(EqMessagingService.overlays.size() <= 0) && (AppConfig.eventCount < EqMessagingService.overlays.size())) {
                openEventOnMap(EqMessagingService.overlays.get(AppConfig.eventCount).eqDataStruct);
            }
        } else if (item.getItemId() == ViewIds.menuChangelog) {
            showAlertDialog((Activity)appContext, getString(StringIds.changelogTitle), "CHANGELOG", false);
        } else if (item.getItemId() == ViewIds.menuDisclaimer) {
            if(langCode.equals("es")){
                showAlertDialog((Activity)appContext, getString(StringIds.disclaimerTitle), "DISCLAIMER_ES", false);
            } else {
                showAlertDialog((Activity)appContext, getString(StringIds.disclaimerTitle), "DISCLAIMER", false);
            }
        } else if (item.getItemId() == ViewIds.menuEula) {
            if(langCode.equals("es")){
                showAlertDialog((Activity)appContext, getString(StringIds.eulaTitle), "EULA_ES", false);
            } else {
                showAlertDialog((Activity)appContext, getString(StringIds.eulaTitle), "EULA", false);
            }
        } else if (item.getItemId() == ViewIds.menuCredits) {
            showAlertDialog((Activity)appContext, getString(StringIds.creditsTitle), "CREDITS", true);
        } else if (item.getItemId() == ViewIds.menuFeedback) {
            openFeedback();
        } else if (item.getItemId() == ViewIds.menuSettings) {
            openSettings();
        }

        // Branches that do not return true fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EqUtils.logEvent(appContext, "onPause");
        // isShowLegend is true only while paused. onResume(), onStart() and onNewIntent() all set
        // it back to false.
        AppConfig.isShowLegend = true;
        Log.d("setSplit", "OnPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Bundle.getLong() returns 0 for a missing key. Both ids are -1 only when no bundle
            // was passed at all. The keys must match those written in onSaveInstanceState().
            proximityAlertId = savedInstanceState.getLong("selectedProximityEventID");
            magnitudeAlertId = savedInstanceState.getLong("selectedMagnitudeEventID");
        } else {
            magnitudeAlertId = -1;
            proximityAlertId = -1;
        }

        // Restore preferences
        loadSettings(appContext);
        updateFilterStatus(appContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppConfig.isNetworkError = false;

        // The static context is pointed at the current activity on every resume and start, so it
        // always refers to the instance in front.
        appContext = this;

        //disable refresh triggers
        mainScreenDestroyed = false;
        EqUtils.logEvent(this, "onResume");
        Log.d("setSplit", "OnResume");

        AppConfig.isShowLegend = false;

        SharedPreferences prefs =
                getSharedPreferences("jobStatusPref", MODE_PRIVATE);

        Map<String, ?> allEntries = prefs.getAll();

        // Writes every stored job-status entry to the log as key: value.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Displaying key:value in the log
            Log.d(CheckSeismogramReadyJobService.logTag,
                    entry.getKey() + ": " + entry.getValue().toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // These keys must stay in step with the ones read in onRestoreInstanceState().
        savedInstanceState.putLong("selectedProximityEventID", proximityAlertId);
        savedInstanceState.putLong("selectedMagnitudeEventID", magnitudeAlertId);
        persistPreferences(appContext);


    }

    @Override
    public void onStart() {

        //debug
        Log.d("setSplit", "OnStart");
        isSplitActive();
        if (isFirstLoad) {
            // On the first load, the last selected list position starts from AppConfig.revision.
            lastSelectedPosition = AppConfig.revision;
        }
        // The overlay list is loaded from storage only while it is null, so once per process. A
        // load that yields null or an empty list sets the resync flag and persists it, so that a
        // refresh is requested.
        if (EqMessagingService.overlays == null) {
            EqMessagingService.initOverlayList();
            EqMessagingService.overlays = EqUtils.loadOverlays(getApplicationContext(), "eqData");
            if (listFragment != null)
            {
                if (listFragment.adapter != null) {
                    listFragment.adapter.notifyDataSetChanged();
                }
            }
            if (EqMessagingService.overlays != null) {
                if (EqMessagingService.overlays.size() == 0) {
                    EqMessagingService.resyncNeeded = true;
                    RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
                }
            } else {
                EqMessagingService.resyncNeeded = true;
                RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
            }
        }

        // Zones are read from storage once and then kept in the static array.
        if (ListZoneActivity.myZonesArray == null) {
            ListZoneActivity.myZonesArray = ListZoneActivity.LoadZoneArrayFromSD(getApplicationContext());
        }

        super.onStart();

        appContext = this;
        mainScreenDestroyed = false;
        AppConfig.isShowMarkers = false;

        AppConfig.isShowLegend = false;

        initLocale();
        AppConfig.isNetworkError = false;

        if (!isAlertsRunning) {
            loadSettings(appContext);
            Log.d("loadTrack", "Loaded onStart");
        }

        // When the key has never been stored, the disclaimer status defaults to "NOT checked".
        disclaimerStatus = prefs.getString("skipMessageDisclaimer", "NOT checked");

        // Log lifecycle event
        EqUtils.logEvent(appContext, "onStart");

        // Restart the refresh timers
        refreshTimer.cancel();
        // Only refreshTimer is restarted here. connectionRetryTimer is just stopped.
        refreshTimer.start();
        connectionRetryTimer.cancel();
        isAlertsRunning = false;

        // Load earthquake data
        loadEarthquakeData();
        // Hide the search menu item
        if (optionsMenu != null) {
            filterMenuItem = optionsMenu.findItem(ViewIds.menuSearch);
            if (filterMenuItem != null)
                filterMenuItem.setVisible(false);
        }

        // Fragment cleanup runs only when neither alert flag is set.
        if (!AppConfig.isAlertEnabled && !isAlertsEnabled) {
            final FragmentManager fragmentManager = getSupportFragmentManager();

            if (!isFirstLoad) {
                clearFragmentStack(fragmentManager);
                AppConfig.isAutoRefresh = false;
                int backStackCount = fragmentManager.getBackStackEntryCount(); // gets the count of the back stack

                if (backStackCount > 0) {
                    // Pop everything in the stack
                    for (; backStackCount > 0; backStackCount = fragmentManager.getBackStackEntryCount()) {
                        fragmentManager.popBackStackImmediate(); // pops the last transaction from the stack
                    }

                    // Once stacked screens have been popped, the list view's menu items come back
                    // and the current selection is highlighted again.
                    if (!isAlertsEnabled) {
                        AppConfig.isAlertEnabled = false;
                        persistPreferences(appContext);

                        if (refreshMenuItem != null) {
                            refreshMenuItem.setVisible(true);
                        }

                        if (AppConfig.isConnected) {
                            if (mapMenuItem != null) {
                                mapMenuItem.setVisible(true);
                                mapMenuItem.setTitle(getString(StringIds.mapToggleTitle));
                            }
                        }

                        if (optionsMenu != null) {
                            MenuItem menuItem = optionsMenu.findItem(ViewIds.menuFilters);
                            menuItem.setVisible(true);
                        }
                        highlightOverlay(AppConfig.eventCount, EqMessagingService.overlays);
                        refreshListFragment();
                    }
                }
                isFirstLoad = false;

            } else {
                // On the very first load the list view is reset and the alert settings are opened.
                // isFirstLoad is cleared on both paths, so this happens once.
                resetToListView(true, true);
                openAlertSettings();
            }
            isFirstLoad = false;
        }


        if (googleMap != null) {

            if (isAlertsEnabled) {
                if (AppConfig.isNotified) {
                    if (mapActivity != null) {

                        if (mapActivity.filterMagIcon != null) {
                            if (AppConfig.isShareEnabled) {
                                mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                mapActivity.statusIcon.setVisibility(View.VISIBLE);
                            } else {
                                mapActivity.filterMagIcon.setVisibility(View.GONE);
                                mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                mapActivity.statusIcon.setVisibility(View.GONE);
                                mapActivity.statusText.setVisibility(View.GONE);
                            }
                            mapActivity.updateStatusIcon(appContext);
                        }
                        if (mapActivity.animatedIcon != null) {
                            if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                setupMapPanels(mapActivity, appContext);
                            } else {
                                mapActivity.animatedIcon.setVisibility(View.GONE);
                                mapActivity.animatedIcon.clearAnimation();
                            }
                        }
                    }
                }
            } else {
                if (AppConfig.isWidgetEnabled) {
                    if (mapActivity != null && !isSplitActive()) {
                        if (mapActivity.filterMagIcon != null) {
                            if (AppConfig.isShareEnabled) {
                                mapActivity.filterMagIcon.setVisibility(View.VISIBLE);
                                mapActivity.filterTimeIcon.setVisibility(View.VISIBLE);
                                mapActivity.statusIcon.setVisibility(View.VISIBLE);
                            } else {
                                mapActivity.filterMagIcon.setVisibility(View.GONE);
                                mapActivity.filterTimeIcon.setVisibility(View.GONE);
                                mapActivity.statusIcon.setVisibility(View.GONE);
                                mapActivity.statusText.setVisibility(View.GONE);
                            }
                            mapActivity.updateStatusIcon(appContext);
                        }
                        if (mapActivity.animatedIcon != null) {
                            if (AppConfig.isHapticEnabled && isRefreshMenuItemReady(filterMenuItem)) {
                                mapActivity.animatedIcon.setVisibility(View.VISIBLE);
                                setupMapPanels(mapActivity, appContext);
                            } else {
                                mapActivity.animatedIcon.setVisibility(View.GONE);
                                mapActivity.animatedIcon.clearAnimation();
                            }
                        }
                    }
                } else {
                    if (mapActivity != null) {
                        if (mapActivity.animatedIcon != null) {
                            mapActivity.animatedIcon.setVisibility(View.GONE);
                            mapActivity.animatedIcon.clearAnimation();
                        }
                    }
                }
            }


            // Same my-location rule as in onMapReady(). The layer is opposite to the heatmap
            // setting and changes only when coarse location is granted.
            if (AppConfig.isManualLocation) {
                if (googleMap.isMyLocationEnabled()) {

                    //check permission
                    if (ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(false);
                    }
                }
            } else {
                if (!googleMap.isMyLocationEnabled()) {
                    if (ContextCompat.checkSelfPermission(
                            appContext,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            }
        }

        updateFilterStatus(appContext);

        // The flag is either added or cleared on every start, so a changed setting takes effect
        // without a restart.
        if (AppConfig.isKeepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Runs only in the non-pro, not-rated state. The marker reset further down has the same
        // guard.
        if (!AppConfig.isPro && !AppConfig.isRated) {
            checkPlayServices();
        }
        loadEarthquakeList();
        hasResumedOnce = true;

        if (!AppConfig.isPro && !AppConfig.isRated) {
            clearMarkers(googleMap, appContext);
            postToMainThread();
            refreshMapIcons();
        }

        // Check if auto-refresh is allowed
        updateAutoRefresh();

        updateLocation();


        // Update alert icon/status
        updateAlertIcon();

        // Allow future refresh operations
        autoRefreshEnabled2 = true;

        // Update analytics consent from the stored consent status
        boolean analytics = isConsentStatusGranted(this);
        setAnalyticsConsent(analytics);


        // An empty stored id means no registration yet, which starts a token request below.
        fcmToken = getRegistrationId(appContext);

        // Without a passing Play Services check, no token is requested and no purchase check runs.
        // Only the status texts report the problem.
        if (checkPlayServices()) {

            if (fcmToken.equals("")) {
                subtitleText.setText("Requesting registration id.");
                statusText.setText("Waiting...");
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("EqMain", "Fetching FCM registration token failed", task.getException());
                            // A failed request leaves the token empty, so the next start asks
                            // again.
                            fcmToken = "";
                            subtitleText.setText("Registration Failed.");
                            statusText.setText("...");
                            return;
                        }

                        // Get new FCM registration token
                        fcmToken = task.getResult();
                        Log.e("newToken if we missed", fcmToken);

                        // A null token is treated like a failure and stored as an empty string.
                        if (fcmToken != null) {
                            if (fcmToken.equals("")) {
                                subtitleText.setText("Registration Failed.");
                                statusText.setText("....");
                            } else {

                                // The purchase check runs only with a non-empty token. The cached
                                // path and the fetched path both end here.
                                checkPurchaseStatus();
                            }
                        } else {
                            fcmToken = "";
                            subtitleText.setText("Registration Failed.");
                            statusText.setText("...");
                        }
                    }
                });
            } else {
                checkPurchaseStatus();
            }
        } else {
            subtitleText.setText("Google Play Services out of date");
            statusText.setText("Please install latest version");
        }
    }

    @Override
    public void onStop() {
        Log.d("setSplit", "OnStop");
        lastSelectedPosition = -1;
        cancelZoneTask();
        stopDataTasks(true);
        cancelDataTask();
        cancelFetchTask();
        AppConfig.isNetworkError = false;
        persistPreferences(appContext);
        // Both overlay flags are cleared and their icons reset to the off state, so overlays start
        // hidden on the next start.
        AppConfig.isPlatesOverlayShown = false;
        AppConfig.isVolcanoOverlayShown = false;
        if (mapActivity != null) {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOff);
            }
            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOff);
            }
            if (mapActivity.statusIcon != null) {
                mapActivity.statusIcon.setImageResource(R.drawable.statusIconDefault);
                if (mapActivity.statusText != null) {
                    mapActivity.statusText.setVisibility(View.GONE);
                }
            }

            if (mapActivity.animatedIcon != null) {
                mapActivity.animatedIcon.setImageResource(R.drawable.animatedIconDefault);
                mapActivity.animatedIcon.clearAnimation();
            }
        }
        EqUtils.logEvent(appContext, "onStop");
        AppConfig.isShowMarkers = true;
        // connectionRetryTimer and refreshTimer must already be created by this point, since they are
        // cancelled without a null check.
        connectionRetryTimer.cancel();
        refreshTimer.cancel();
        if (alertAnnounceTimer != null) {
            alertAnnounceTimer.cancel();
        }
        autoRefreshEnabled2 = false;
        if (tickerHandler != null && tickerRunnable != null) {
            tickerHandler.removeCallbacks(tickerRunnable);
        }
        idleHandler.removeCallbacks(idleRunnable);
        userIdle = true;
        // The superclass is called last, after every timer, task and handler callback has been
        // stopped.
        super.onStop();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press restarts the idle countdown.
        restartIdleCountdown(idleDelaySeconds);
    }

    // ============================================================================================
    // SERVER COMMUNICATION
    // ============================================================================================

    public String sendRegistrationIdHttpUrlConnection() {
        String content = "ok";
        // Element 0 is the target address and element 1 the request body, so the returned array
        // must hold at least two entries.
        String[] request = getRegistrationRequest();
        String address = request[0];
        String body = request[1];
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(address).openConnection();
            // Read and connect limits are both 30000 ms, so a silent server blocks this call for
            // up to about a minute; call it off the main thread.
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);
            // An empty body selects a plain GET; any other body is sent as a POST form field named
            // "json", UTF-8 encoded.
            boolean isGet = request[1].equals("");
            if (isGet) {
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
            } else {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
                writer.write("json=" + body);
                writer.flush();
                writer.close();
                Log.v("SERVER", "WORKED POST");
            }

            if (urlConnection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Response lines are joined with no separator, so a multi-line reply comes back as
                // one line.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                // A reply of exactly "ok" and a successful empty reply give different results:
                // "ok" is returned as is, while an empty reply returns "".
                if (!stringBuilder.toString().equals("ok")) {
                    content = stringBuilder.toString();
                }
            } else {
                // Any status other than 200, like any IOException, yields an empty string, so
                // callers cannot tell a server error from a network failure.
                content = "";
            }
            Log.e("SERVER", "sendRegistrationIdToBackend: " + content);
            return content;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // The connection is released on every path, including after an early return or an
            // exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    public void resetBoundFilters(View v) {
        boundsVisible = false;
        if (AppConfig.isMapReady) {
            // Limits stop at 89.9 and 179.9, just inside the poles and the antimeridian. Which set
            // of limits is reset depends on AppConfig.isMapReady.
            AppConfig.minLatitude = -89.9;
            AppConfig.maxLatitude = 89.9;
            AppConfig.minLongitude = -179.9;
            AppConfig.mapMaxLongitude = 179.9;
        } else {
            AppConfig.southLimit = -89.9;
            AppConfig.northLimit = 89.9;
            AppConfig.westLimit = -179.9;
            AppConfig.maxLongitude = 179.9;
        }
        LatLng neBound = new LatLng(AppConfig.isMapReady ? AppConfig.maxLatitude : AppConfig.northLimit, AppConfig.isMapReady ? AppConfig.mapMaxLongitude : AppConfig.maxLongitude);
        LatLng swBound = new LatLng(AppConfig.isMapReady ? AppConfig.minLatitude : AppConfig.southLimit, AppConfig.isMapReady ? AppConfig.minLongitude : AppConfig.westLimit);
        loadEventsInBounds(new LatLngBounds(swBound, neBound));
        LatLng centerBound = new LatLng(0, 0);
        // The camera only moves when a map exists, but the bounds load above runs either way.
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    centerBound, googleMap.getMinZoomLevel()));
        }

    }

    // ============================================================================================
    // CANCELS ANY FETCH RUNNING TASK
    // ============================================================================================
    public void cancelFetchTask() {
        if (fetchTask != null) {
            // The task is interrupted and the reference dropped, so a later fetch starts a new
            // task.
            fetchTask.cancel(true);
            fetchTask = null;

        }

    }

    public void showSeismograph(View v) {
        showSeismogram("");
    }

    public void setPanelVisibility(int visibility) {
        // Map icons are hidden only for GONE; any other visibility affects the bottom bar alone.
        if (mapActivity != null && visibility == View.GONE) {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setVisibility(View.GONE);
            }

            if (mapActivity.animatedIcon != null) {
                mapActivity.animatedIcon.setVisibility(View.GONE);
                mapActivity.animatedIcon.clearAnimation();
            }

            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setVisibility(View.GONE);
            }
            if (mapActivity.statusIcon != null) {
                mapActivity.statusIcon.setVisibility(View.GONE);
            }
            if (mapActivity.statusText != null) {
                mapActivity.statusText.setVisibility(View.GONE);
            }
            if (mapActivity.loadingText != null) {
                mapActivity.loadingText.setVisibility(View.GONE);
            }
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(visibility);
        }
    }

    /**
     * When the moon toggle button is clicked.
     *
     * @param v The moon toggle button.
     */
    public void toggleMoon(View v) {
        toggleMoonMode(true);
    }

    /**
     * When the tectonic-plate toggle button is clicked.
     *
     * @param v The tectonic-plate toggle button.
     */
    public void togglePlates(View v) {
        if (mapActivity == null) return;

        logScreenView("/Draw-Hide Tectonic Plates");

        // AppConfig.isPlatesOverlayShown is the flag that tracks whether the tectonic plate overlay is
        // shown.
        boolean newState = !AppConfig.isPlatesOverlayShown;
        AppConfig.isPlatesOverlayShown = newState;

        if (newState) {
            // Enable tectonic plate overlay
            mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOn);

            // A new load starts only when no loader is held, so repeated toggles do not stack
            // overlay loads.
            if (mapActivity.platesLayer == null) {
                new LoadOverlayDataTask(R.raw.overlayKindPlates, 1).execute();
            }

            if (detailPanel != null && detailPanel.map != null) {
                detailPanel.updateLoader();
            }

            String message = getString(R.string.platesOnMessage);
            showToast(message, false);
            return;
        }

        // Disable tectonic plate overlay
        mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOff);

        if (mapActivity.platesLayer != null) {
            // The loader is cleared and nulled together, so the next enable builds a fresh one.
            mapActivity.platesLayer.removeLayerFromMap();
            mapActivity.platesLayer = null;
        }

        if (AppConfig.isAutoRefresh && detailPanel != null && detailPanel.map != null) {
            detailPanel.cancelLoader();
        }

        String message = getString(R.string.platesOffMessage);
        showToast(message, false);
    }

    /**
     * When the volcano toggle button is clicked.
     *
     * @param v The volcano toggle button.
     */
    public void toggleVolcanoes(View v) {
        if (mapActivity == null) return;

        logScreenView("/Draw-Hide Volcanoes");

        // AppConfig.isVolcanoOverlayShown is the flag that tracks whether the volcano overlay is shown.
        boolean newState = !AppConfig.isVolcanoOverlayShown;
        AppConfig.isVolcanoOverlayShown = newState;

        if (newState) {
            // Enable volcano overlay
            mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOn);

            if (mapActivity.volcanoesLayer == null) {
                new LoadOverlayDataTask(R.raw.overlayKindVolcanoes, 0).execute();
            }

            String message = getString(R.string.volcanoesOnMessage);
            showToast(message, false);
            return;
        }

        // Disable volcano overlay
        mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOff);

        if (mapActivity.volcanoesLayer != null) {
            mapActivity.volcanoesLayer.removeLayerFromMap();
            mapActivity.volcanoesLayer = null;
        }

        String message = getString(R.string.volcanoesOffMessage);
        showToast(message, false);
    }

    void loadEarthquakeData() {
        // Skipped entirely for pro or rated users.
        if (AppConfig.isPro || AppConfig.isRated) return;
        if (EqMessagingService.overlays == null) {
            EqMessagingService.initOverlayList();

            EqUtils.logEvent(appContext, "New Array");
            // A null or empty result from the "eqData" load flags a resync and persists that flag.
            // The list is refreshed only when events were actually loaded.
            EqMessagingService.overlays = EqUtils.loadOverlays(getApplicationContext(), "eqData");
            if (listFragment != null && listFragment.adapter != null)
                listFragment.adapter.notifyDataSetChanged();
            if (EqMessagingService.overlays != null) {
                if (EqMessagingService.overlays.size() == 0) {
                    EqMessagingService.resyncNeeded = true;
                    RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
                }
            } else {
                EqMessagingService.resyncNeeded = true;
                RefreshPreferences.setNeedsRefresh(getApplicationContext(), EqMessagingService.resyncNeeded);
            }
            if (EqMessagingService.overlays != null && EqMessagingService.overlays.size() > 0) {
                // While a refresh is running, the list shows EqUtils.overlays instead of the
                // overlay list.
                if (AppConfig.isRefreshing) {
                    updateQuakeList(EqUtils.overlays);
                } else {
                    updateQuakeList(EqMessagingService.overlays);
                }

            }
        } else if (listFragment != null && listFragment.adapter == null
                && !AppConfig.isRated && !AppConfig.isPro) {
            EqUtils.logEvent(appContext, "New Adapter");
            if (AppConfig.isRefreshing) {
                updateQuakeList(EqUtils.overlays);
            } else {
                updateQuakeList(EqMessagingService.overlays);
            }

        }
    }

    public void updateLocation() {
        // Nothing here runs until the "appeula" preference is true.
        boolean poloicyAccepted = prefs.getBoolean("appeula", false);
        if (!poloicyAccepted) return;
        if (AppConfig.isManualLocation) {
            if (gpsTracker == null) {
                gpsTracker = new GPSTracker(appContext);
            }
            gpsTracker.stopLocationUpdates();
            if (lastLocation != null) {
                // While the heatmap is on, the stored location is taken from
                // AppConfig.userLatitude and AppConfig.userLongitude instead of from GPS, and GPS
                // updates are stopped first.
                lastLocation.setLatitude(AppConfig.userLatitude);
                lastLocation.setLongitude(AppConfig.userLongitude);
            } else {
                lastLocation = new Location("");
                lastLocation.setLatitude(AppConfig.userLatitude);
                lastLocation.setLongitude(AppConfig.userLongitude);
            }

            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean locationPre = (ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
            if (locationPre) {
                // The permission result is written back to preferences each time, so the stored
                // flag follows the current grant state.
                prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", true).apply();
                if (googleMap != null) {
                    if (AppConfig.isManualLocation) {
                        // With the heatmap on, the map's my-location layer is turned off and the
                        // method returns here.
                        if (googleMap.isMyLocationEnabled()) {
                            googleMap.setMyLocationEnabled(false);
                        }
                        return;
                    }
                    if (!googleMap.isMyLocationEnabled())
                        googleMap.setMyLocationEnabled(true);
                }
            } else {
                prefs.edit().putBoolean("IS_LOCATION_PERMISSION_GRANTED", false).apply();
            }

        } else {
            if (gpsTracker == null) {
                gpsTracker = new GPSTracker(appContext);
            }
            if (gpsTracker != null) {
                // appContext must implement GPSTracker.LocationCallback, or this cast throws
                // ClassCastException.
                gpsTracker.setLocationCallback((GPSTracker.LocationCallback) appContext);
                gpsTrackerStartGetLocationPermission();
            }
        }
    }

    public void refreshMapIcons() {
        // Overlays are re-synced only when mapActivity exists and the alert mode matches its flag:
        // isWidgetEnabled when alerts are off, isNotified when they are on.
        if (!(mapActivity != null && ((!isAlertsEnabled && AppConfig.isWidgetEnabled) ||
                (isAlertsEnabled && AppConfig.isNotified)))) return;
        if (AppConfig.isVolcanoOverlayShown) {
            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOn);

            }
            if (mapActivity.volcanoesLayer == null) {
                new LoadOverlayDataTask(R.raw.overlayKindVolcanoes, 0).execute();
            }

        } else {
            if (mapActivity.filterTimeIcon != null) {
                mapActivity.filterTimeIcon.setImageResource(R.drawable.volcanoIconOff);
            }
            if (mapActivity.volcanoesLayer != null) {
                mapActivity.volcanoesLayer.removeLayerFromMap();
                mapActivity.volcanoesLayer = null;
            }

        }
        if (AppConfig.isPlatesOverlayShown) {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOn);
            }
            if (mapActivity.platesLayer == null) {
                new LoadOverlayDataTask(R.raw.overlayKindPlates, 1).execute();
            }
        } else {
            if (mapActivity.filterMagIcon != null) {
                mapActivity.filterMagIcon.setImageResource(R.drawable.plateIconOff);
            }
            if (mapActivity.platesLayer != null) {
                mapActivity.platesLayer.removeLayerFromMap();
                mapActivity.platesLayer = null;
            }

        }
    }

    public void initAnimations() {
        // Does nothing until the switcher exists, so call it again once the view is bound.
        if (messageSwitcher == null) return;
        blinkAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        slideOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        // Attach animations to the TextSwitcher
        messageSwitcher.setInAnimation(blinkAnimation);
        messageSwitcher.setOutAnimation(slideOutAnimation);
    }

    public void updateKpIndex() {
        // While the split view is active, the Kp bar is left untouched, not even hidden.
        if (isSplitActive()) return;
        if (AppConfig.isDrawerOpen) {
            String status = "G0 - Quiet";
            // Kp 0 to 4 stay at G0, and only 5 to 9 map to storm levels G1 to G5. Those storm
            // levels also switch the bar text to the storm colour.
            if (AppConfig.kpIndex <= 4) {
                if (AppConfig.kpIndex == 0) {
                    setSplitOverlayIcon(R.color.kpIconLevel0, 0);
                    status = "G0 - Quiet";
                } else if (AppConfig.kpIndex == 1) {
                    setSplitOverlayIcon(R.color.kpIconLevel1, 0);
                    status = "G0 - Quiet";
                } else if (AppConfig.kpIndex == 2) {
                    setSplitOverlayIcon(R.color.kpIconLevel2, 0);
                    status = "G0 - Quiet";
                } else if (AppConfig.kpIndex == 3) {
                    setSplitOverlayIcon(R.color.kpIconLevel3, 0);
                    status = "G0 - Unsettled";
                } else if (AppConfig.kpIndex == 4) {
                    setSplitOverlayIcon(R.color.kpIconLevel4, 0);
                    status = "G0 - Active";
                }

            } else if (AppConfig.kpIndex <= 9) {
                kpProgressBar.setTextColor(ResourcesCompat.getColor(getResources(), R.color.stormTextColor, null));
                if (AppConfig.kpIndex == 5) {
                    setSplitOverlayIcon(R.color.kpIconLevel5, 0);
                    status = "G1 - Minor storm";
                } else if (AppConfig.kpIndex == 6) {
                    setSplitOverlayIcon(R.color.kpIconLevel6, 0);
                    status = "G2 - Moderate storm";
                } else if (AppConfig.kpIndex == 7) {
                    setSplitOverlayIcon(R.color.kpIconLevel7, 0);
                    status = "G3 - Strong storm";
                } else if (AppConfig.kpIndex == 8) {
                    setSplitOverlayIcon(R.color.kpIconLevel8, 0);
                    status = "G4 - Severe storm";
                } else if (AppConfig.kpIndex == 9) {
                    setSplitOverlayIcon(R.color.kpIconLevel9, 0);
                    status = "G5 - Extreme storm";
                }
            }
            String st = "Kp index: " + AppConfig.kpIndex + " - " + status;
            kpProgressBar.setLabel(st, false);
            kpProgressBar.invalidate();
            Rect bounds = kpProgressBar.getProgressDrawable().getBounds();
            kpProgressBar.getProgressDrawable().setBounds(bounds);
            // Progress is Kp times 11, so Kp 5 gives 55 and Kp 9 gives 99. A value above 9 still
            // scales, so 10 gives 110, but it keeps the default "G0 - Quiet" text and no icon is
            // set.
            kpProgressBar.setProgress(AppConfig.kpIndex * 11);
            kpProgressBar.setVisibility(View.VISIBLE);

        } else {
            kpProgressBar.setVisibility(View.GONE);
        }
    }


    public void setInfoWindowAdapter() {
        if (markersManager == null) return;
        // No adapter is attached until the "MARKER_COLLECTION_EQS" collection exists, so call this
        // again after markers are created.
        if (markersManager.getCollection("MARKER_COLLECTION_EQS") == null) {
            return;
        }
        ((MarkerManager.Collection) markersManager.getCollection("MARKER_COLLECTION_EQS")).setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // This view is inflated once and reused for every marker's info window.
            private final View infoWindowView = getLayoutInflater().inflate(R.layout.infoWindowLayout, null);

            @Override
            public View getInfoContents(Marker marker) {
                // Returning null here is harmless, because getInfoWindow always returns a view,
                // which replaces the whole default window.
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                // Update TextView with marker title
                String title = marker.getTitle();
                TextView titleView = (TextView) infoWindowView.findViewById(R.id.infoTitle);
                if (titleView != null && title != null) {
                    SpannableString spannableTitle = new SpannableString(title);
                    titleView.setText(spannableTitle);
                }

                // Convert and update snippet to a custom format
                String snippet = marker.getSnippet();
                // If the snippet cannot be parsed as a UTC date, the snippet view is left alone.
                // Because one inflated view serves every marker, it then keeps the text from the
                // last marker shown.
                Date parsedDate = parseUtcDate(snippet);
                if (parsedDate != null) {
                    if (appContext == null) return infoWindowView;
                    // Times are shown to the minute, and events older than one week fall back to
                    // an absolute date instead of a relative phrase.
                    String relativeTimeString = DateUtils.getRelativeDateTimeString(appContext,
                            parsedDate.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.WEEK_IN_MILLIS,
                            0).toString();
                    snippet = "<b>" + relativeTimeString + "</b>";
                    TextView snippetView = (TextView) infoWindowView.findViewById(R.id.infoSnippet);
                    if (snippetView != null && snippet != null) {
                        snippetView.setText(Html.fromHtml(snippet), TextView.BufferType.SPANNABLE);
                    }
                }
                return infoWindowView;
            }
        });
    }
    /**
     * Static fields are shared by every instance of this activity and survive its recreation.
     */


    public void updateKpIndexImage() {
        if (AppConfig.isMoonEnabled) {
            int moonPhaseDay = EqUtils.getMoonPhase(appContext, new Date(), false, "32").imageRes;
            // A moon phase index of 0 leaves the logo and alert layout unchanged.
            if (logoImage != null && moonPhaseDay != 0) {
                MoonDetails moonDetails = new MoonDetails(appContext, new Date(),
                        AppConfig.userLatitude,
                        AppConfig.userLongitude);
                setIconWithGlow(moonDetails, logoImage, moonPhaseDay, 240, 196, 32);
                logoImage.setVisibility(View.VISIBLE);

                // The alert layout is hidden while split mode is active.
                if (isSplitActive()) {
                    alertLayout.setVisibility(View.GONE);
                } else {
                    alertLayout.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // With the feature off, the alert layout is hidden only when zoom is also disabled.
            // The logo is always hidden.
            if (!AppConfig.isZoomEnabled) {
                alertLayout.setVisibility(View.GONE);
            }

            if (logoImage != null) {
                logoImage.setVisibility(View.GONE);
            }
        }
    }


    public abstract boolean isDataReady();

    public abstract void onDataUpdated();

    protected abstract String[] getQuakesRequest();

    protected abstract String[] getRegistrationRequest();

    protected abstract int getLayoutResId();

    protected abstract Intent buildZonesIntent();

    protected abstract void refreshDisplay();

    public abstract void showAlert(String msgTitle, String msg);

    protected abstract void onLocationUpdated();

    protected abstract void hideLoadingView();

    protected abstract void logScreenView(String listFragment);
    private ImageView mFabShare;

    /**
     * Fetches the KP value as text. Any failure returns an empty string, which hides the KP bar.
     */
    private class FetchEarthquakesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            String uri = "http://api.quakeapp.example/earthquake/readkp.php";
            String kpFromTwc = "";
            // OkHttp on API 21+, HttpURLConnection below
            if (Build.VERSION.SDK_INT >= 21) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(uri).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        kpFromTwc = Objects.requireNonNull(response.body()).string();
                    }
                    response.close();
                } catch (IOException ie) {
                    // an empty result hides the KP bar
                }
            } else {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uri);
                    conn = (HttpURLConnection) url.openConnection();

                    // Read and connect each wait up to 30000 ms.
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(30000);
                    conn.setRequestMethod("GET");

                    conn.connect();

                    final int response = conn.getResponseCode();

                    // The body is read only on HTTP 200. Lines are joined without separators.
                    if (response == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                        kpFromTwc = sb.toString();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            // An empty string here means no usable value. A non-200 response or an IO failure both
            // end up here unchanged.
            return kpFromTwc;
        }


        @Override
        protected void onPostExecute(Object kpResponse) {
            super.onPostExecute(kpResponse);
            String kpText = (String) kpResponse;
            int kpVal = 0;
            // kpIndex changes only when the text parses as an integer. Empty or non-numeric
            // text leaves it unchanged and hides the KP bar.
            if (kpText != null && !kpText.equals("")) {
                try {
                    AppConfig.kpIndex = Integer.parseInt(kpText);
                    kpVal = 1;
                } catch (NumberFormatException ex) {
                    kpVal = 0;
                }
            }
            if (kpVal != 0) {
                // The parsed value is kept under "lastKP" in this preferences file before the
                // display is updated.
                SharedPreferences.Editor editor = getSharedPreferences("PREFERENCES_KEY_KPINDEX_READ_INTERVAL", MODE_PRIVATE).edit();
                editor.putInt("lastKP", AppConfig.kpIndex);
                editor.apply();
                updateKpIndex();
                Log.e(CheckSeismogramReadyJobService.logTag, "Read KP: SUCCESS: " + AppConfig.kpIndex);
            } else {
                kpProgressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Static, so it holds no implicit reference to the activity. The context is weakly held, but
     * mapsActivity is held strongly for the task's lifetime.
     */
    static class CheckSeismogramStatusTask extends AsyncTask<Object, Object, Object> {
        private WeakReference<Context> contextRef;
        EqMapsActivity mapsActivity;

        CheckSeismogramStatusTask(EqMapsActivity mapsActivity, Context context) {
            this.mapsActivity = mapsActivity;
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            long idLong = 0;
            try {
                // params[0] must be a boxed Long. A missing argument or any other type throws here
                // and the task returns "error" without a request.
                idLong = (long) params[0];
            } catch (Exception ex) {
                return "error";
            }

            // The status URL is built from the numeric id, e.g. id 42 gives
            // ".../seismo_img/42/status".
            String uri = "http://api.quakeapp.example/earthquake/seismo_img/" + idLong + "/status";
            String seismogramStatus = "";
            // HttpURLConnection below API 21, OkHttp otherwise
            if (Build.VERSION.SDK_INT < 21) {


                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uri);
                    conn = (HttpURLConnection) url.openConnection();

                    // Only the connect wait is limited here, to 10000 ms.
                    conn.setConnectTimeout(10000);

                    // An HTTP not-found response surfaces here as FileNotFoundException, which
                    // maps to "notfound" below.
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

                    // Only the first line of the body is used. An empty body gives null, which
                    // onPostExecute treats as "notfound".
                    seismogramStatus = r.readLine();
                    r.close();
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (FileNotFoundException e) {
                    Log.d(CheckSeismogramReadyJobService.logTag, e.toString());
                    Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: read http: notfound");
                    return "notfound";
                } catch (Exception e) {
                    Log.d(CheckSeismogramReadyJobService.logTag, e.toString());
                    Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: read http: error");
                    return "error";
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            } else {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(uri).build();
                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        seismogramStatus = Objects.requireNonNull(response.body()).string();
                    } else {
                        // Any non-2xx response maps to "notfound", the same result the
                        // HttpURLConnection path gives for a missing resource.
                        seismogramStatus = "notfound";
                    }
                    response.close();
                } catch (IOException ie) {
                    seismogramStatus = "error";
                }
            }
            Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: read http:" + seismogramStatus);
            return seismogramStatus;
        }

        @Override
        protected void onPostExecute(Object jsonResponse) {
            // A null result is handled like a missing seismogram.
            if (jsonResponse == null) {
                jsonResponse = "notfound";
            }
            // Only the text before the first hyphen selects the icon, e.g. "done-42" becomes
            // "done". An empty string splits to a single empty element, so response[0] always
            // exists.
            String[] response = ((String) jsonResponse).split("\\-");
            String responseCode = response[0];
            if (mapsActivity != null) {
                View animationImg = mapsActivity.animatedIcon;
                if (animationImg != null) {
                    // Stops any pending animation first, so only the pending-status cases below
                    // restart it.
                    animationImg.clearAnimation();
                    switch (responseCode) {
                        case "done":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.DONE_ICON);
                            break;
                        case "error":
                        case "nodata":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.ERROR_ICON);
                            break;
                        case "tryagain5minutes":
                        case "working":
                        case "requesting":
                        case "postponed":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.PENDING_ICON);
                            Animation animation = AnimationUtils.loadAnimation(contextRef.get(), R.anim.blink);

                            mapsActivity.animatedIcon.startAnimation(animation);
                            break;
                        case "notfound":
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.PENDING_ICON);
                            break;
                        default:
                            mapsActivity.animatedIcon.setImageResource(DrawableIds.DONE_ICON);

                    }
                }
            }
            Log.i(CheckSeismogramReadyJobService.logTag, "EqMain: OnPost-final checkSeismo:" + responseCode);
        }


    }

    private class GpsResultCallback implements Callback<Boolean> {

        @Override
        public void onCancelled() {
        }

        @Override
        public void onResult(Boolean hasGps) {

            // Without an application context, no UI or flag is touched.
            if (appContext == null) {
                return;
            }

            // hasGps is unboxed here, so it must not be null.
            if (!hasGps) {
                AppConfig.isPro = false;
                autoPlayEnabled = false;
                isCheckingConnection = false;

                EqUtils.showMessage(appContext, getString(StringIds.GPS_ERROR_MESSAGE));
                statusText.setText(getString(StringIds.STATUS_OFFLINE));
                subtitleText.setText(getString(StringIds.SUBTITLE_OFFLINE));
                statusIcon.setImageResource(DrawableIds.STATUS_ICON);
                showConfirmDialog(getString(StringIds.GPS_DIALOG_TITLE),
                        getString(StringIds.GPS_DIALOG_MESSAGE_PART)
                                + getString(StringIds.GPS_DIALOG_MESSAGE_SUFFIX), true);

            } else {
                // Both branches clear isCheckingConnection. Only this branch turns isPro and
                // autoPlayEnabled back on.
                isCheckingConnection = false;
                AppConfig.isPro = true;

                statusText.setText(getString(StringIds.STATUS_ONLINE));
                subtitleText.setText(getString(StringIds.SUBTITLE_ONLINE));
                statusIcon.setImageResource(DrawableIds.STATUS_ICON);
                updateLocation();
                autoPlayEnabled = true;
                EqUtils.showMessage(appContext, getString(StringIds.GPS_ENABLED_MESSAGE));
            }
        }

        @Override
        public void onStarted() {

        }
    }

    /**
     * Builds one map overlay in the background. dataKind is passed through to KmlLayer, and
     * dataMode chooses which loader slot on mapActivity receives it.
     */
    private class LoadOverlayDataTask extends AsyncTask<String, Void, KmlLayer> {
        private final int dataKind;
        private final int dataMode;

        LoadOverlayDataTask(int kind, int mode) {
            dataKind = kind;
            dataMode = mode;
        }

        @Override
        protected KmlLayer doInBackground(String... params) {

            try {
                // Mode 1 fills platesLayer and mode 0 fills volcanoesLayer, and the result is stored on
                // mapActivity before it is returned. Any other mode, including 2, returns null.
                switch (dataMode) {
                    case 1:
                        mapActivity.platesLayer = new KmlLayer(googleMap, dataKind, appContext, markersManager, null, null, null, null);
                        return mapActivity.platesLayer;
                    case 0:
                        mapActivity.volcanoesLayer = new KmlLayer(googleMap, dataKind, appContext, markersManager, null, null, null, null);
                        return mapActivity.volcanoesLayer;


                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(KmlLayer bE) {
            // A NullPointerException from binding or dismissing is swallowed here.
            try {
                bindResultListener(bE);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

            } catch (NullPointerException ne) {

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // One dialog is created and then reused by later tasks.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(appContext);
                loadingDialog.setCancelable(true);
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            if (loadingDialog != null) {
                switch (dataMode) {

                    case 1:
                        // The previous loader of the same kind is released before a new one is
                        // built, so at most one of each is held.
                        if (mapActivity.platesLayer != null) {
                            mapActivity.platesLayer.removeLayerFromMap();
                            mapActivity.platesLayer = null;
                        }
                        loadingDialog.setMessage("Loading Tectonic Plates...");
                        break;
                    case 0:
                        loadingDialog.setMessage("Loading Volcanoes...");
                        if (mapActivity.volcanoesLayer != null) {
                            mapActivity.volcanoesLayer.removeLayerFromMap();
                            mapActivity.volcanoesLayer = null;
                        }
                        break;
                    // Mode 2 shows a message but releases no loader.
                    case 2:
                        loadingDialog.setMessage("Loading Tectonic Plates...");
                        break;
                }
                loadingDialog.show();
            }
        }
    }

    /**
     * Updates moon fields on the shared overlay list in the background and asks the main thread to
     * redraw after each change.
     */
    private class EarthquakeListLoadTask extends AsyncTask<Object, Object, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            // An empty list returns before the semaphore is acquired, so no release is needed on
            // this path.
            if (EqMessagingService.overlays.size() ==0){
                return null;
            }
            // The semaphore is held for the whole pass. It is released on cancellation, at the
            // end, and after a ConcurrentModificationException, which falls through to the release
            // below.
            EqMessagingService.acquireSemaphore();
            try {
                for (MyOverlay myItem : EqMessagingService.overlays) {
                    if (isCancelled()) {
                        EqMessagingService.releaseSemaphore();
                        return null;
                    }
                    if (AppConfig.isMoonEnabled) {
                        double[] parsed = MoonPositionCalculator.calculate(appContext, myItem.eqDataStruct);
                        // Fields are written, and progress published, only when the first value is
                        // exactly 1.0. Any other result leaves the item as it was.
                        if (Double.compare(parsed[0],1.0) ==0) {
                            myItem.eqDataStruct.isMoon = (int) parsed[0];
                            myItem.eqDataStruct.moonElevation = parsed[1];
                            // Fires once per updated item. Each call reaches onProgressUpdate on
                            // the main thread.
                            publishProgress();
                    }
                    }
                }
            }catch (ConcurrentModificationException ex) {
                // the list changed while iterating; stop quietly
            }
            EqMessagingService.releaseSemaphore();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The same condition guards stopping the spinner in onPostExecute, so the spinner is
            // stopped only under the conditions that started it.
            if ((isAlertsEnabled == true || AppConfig.isAlertEnabled == false) && listFragment != null && listFragment.swipeRefresh != null && !listFragment.swipeRefresh.isRefreshing()) {
                listFragment.swipeRefresh.setRefreshing(true);
            }
        }

        @Override
        protected void onPostExecute(Void obj) {
            super.onPostExecute(obj);
            if ((isAlertsEnabled == true || AppConfig.isAlertEnabled == false) && listFragment != null && listFragment.swipeRefresh != null && listFragment.swipeRefresh.isRefreshing()) {
                listFragment.swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            postToMainThread( );
        }
    }
    static boolean pendingStart = false;
    protected TextToSpeech textToSpeech;

    private class LoadResultCallback implements Callback<Boolean> {

        @Override
        public void onCancelled() {
            // Skip the state reset when appContext is an Activity that is already finishing. Any
            // other kind of context still runs it.
            if (!(appContext instanceof Activity) || !((Activity) appContext).isFinishing()) {
                isLoadingInProgress = false;
                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {
                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
                AppConfig.isRated = false;
                isLoadingEvents = false;

                AppConfig.isElevationShown = true;
            }
        }

        @Override
        public void onStarted() {
            showRefreshing();
        }

        @Override
        public void onResult(Boolean failed) {
            isLoadingInProgress = false;

            if (!(appContext instanceof Activity) || !((Activity) appContext).isFinishing()) {
                // The shared overlay list is read and changed below, so the semaphore is held
                // until the release after the count label update.
                EqMessagingService.acquireSemaphore();

                refreshMapMarkers();
                clearMarkers(googleMap, appContext);
                postToMainThread();

                refreshMapIcons();

                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {

                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }

                if (failed) {
                    if (AppConfig.isBillingChecked) {
                        showMessageDialog("Error", getString(StringIds.loadError));

                    } else {

                        if (EqMessagingService.overlays != null) {
                            // Older devices cope with fewer markers
                            int maxMarkers = 10000;
                            if (android.os.Build.VERSION.SDK_INT <= 20) {
                                maxMarkers = 1500;
                            }
                            // The too-many-events dialog is shown only while the location is not
                            // ready.
                            if (EqMessagingService.overlays.size() > maxMarkers && !AppConfig.isLocationReady) {
                                showSingleEventDialog(getString(StringIds.tooManyEventsTitle), getString(StringIds.tooManyEventsMessage));
                            }
                        }

                        {
                            updateStatusViews(true);
                            bottomPanel.setVisibility(View.GONE);
                            if (AppConfig.isAlertEnabled) {
                                if (dataHelper != null) {
                                    dataHelper.startLoading();
                                }
                            }
                        }
                    }
                } else {
                    if (eventsLoaded) {
                        resetDataState();
                    } else {
                        bottomPanel.setVisibility(View.VISIBLE);
                        updateStatusViews(false);
                    }
                }

                if (EqMessagingService.overlays != null) {
                    if (EqMessagingService.overlays.size() == 0) {
                        // -1 marks "no selected event" when the list is empty.
                        AppConfig.eventCount = -1;
                        updateSelectedMarker();
                    } else {

                        if (!AppConfig.isRefreshing) {
                            // Wrap a stale selection back to the first event so highlightOverlay
                            // never gets an index past the end. For example, eventCount 12 with 12
                            // overlays becomes 0.
                            if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
                                AppConfig.eventCount = 0;
                            }

                            highlightOverlay(AppConfig.eventCount, EqMessagingService.overlays);
                        }

                        // Bounds check before get(). When refreshing, line 180 is skipped, so
                        // eventCount may still be out of range here.
                        if (EqMessagingService.overlays.size() > 0 && AppConfig.eventCount >= 0
                                && (AppConfig.eventCount < EqMessagingService.overlays.size())) {
                            EqMessagingService.overlays.get(AppConfig.eventCount).isSelected = true;
                        }

                        loadListEarthquakes();

                        // With moonPhaseMapStatus 0, the camera target is the moon's position.
                        // Otherwise a null target is passed.
                        if (AppConfig.moonPhaseMapStatus == 0) {
                            final LatLng target = EqUtils.drawMoonPosition(googleMap, appContext, AppConfig.moonIconSize);
                            moveCameraToSelected(true, target);

                        } else {
                            moveCameraToSelected(true, null);
                        }

                    }
                }

                // When refreshing, MapEarthquakeLoadTask posts to the main thread itself after
                // sorting.
                if (!AppConfig.isRefreshing) {
                    postToMainThread();
                }

                refreshAlertViews();

                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {

                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }

                if (EqMessagingService.overlays != null) {
                    if (EqMessagingService.overlays.size() > 0) {

                        // During a refresh the list shows EqUtils.overlays instead of the
                        // service's full overlay list.
                        if (AppConfig.isRefreshing) {

                            updateQuakeList(EqUtils.overlays);
                        } else {
                            updateQuakeList(EqMessagingService.overlays);
                        }

                    }
                }

                AppConfig.isPro = false;
                AppConfig.isRated = false;
                isLoadingEvents = false;

                {
                    if (EqMessagingService.overlays != null) {
                        if (EqMessagingService.overlays.size() == 0) {
                            updateEarthquakeCountLabel();
                        }
                    }
                }

                // Released before handleIntent so that work started from there can take the
                // semaphore.
                EqMessagingService.releaseSemaphore();

                handleIntent();
                updateKpIndexImage();
                // Cancel and then start restarts the countdown from its full duration rather than
                // leaving two countdowns running.
                if (refreshTimer != null) {
                    refreshTimer.cancel();

                }
                if (refreshTimer != null) {
                    refreshTimer.start();
                }
                readKpIndex();

            }
        }

    }

    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            isLoading = true;

            String message;
            // Without a token there is nothing to register. The token becomes empty and the result
            // is the fixed "notok".
            if (fcmToken == null) {
                fcmToken = "";
                message = "notok";
            } else {
                message = sendRegistrationToServer();
            }
            // A null reply is treated like an empty one, so the checks below never see null.
            if (message == null) {
                message = "";
            }
            // Only the exact, case-sensitive reply "ok" stores the registration. An empty reply is
            // replaced by the localized failure text, and any other reply is returned unchanged.
            if (message.equals("ok")) {

                storeRegistrationId(appContext, fcmToken, true);

            } else {
                if (message.equals("")) {
                    message = getString(StringIds.registrationFailed);
                }
            }

            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the background work, so the status update can touch
            // views.
            isLoading = false;

            updateStatus(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Also set here on the UI thread, so isLoading is already true before the background
            // work starts.
            isLoading = true;
            if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                if (listFragment != null) {

                    SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                    if (swipeRefresh != null) {
                        if (!swipeRefresh.isRefreshing()) {
                            listFragment.swipeRefresh.setRefreshing(true);
                        }
                    }
                }
            }
        }

    }

    private class MapEarthquakeLoadTask extends AsyncTask {
        final LatLngBounds bounds;

        MapEarthquakeLoadTask(LatLngBounds bounds) {
            this.bounds = bounds;

        }

        /**
         * Only sets the shared flag. The task itself is not cancelled through AsyncTask.
         */
        void requestStop() {
            isCancelled = true;

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            if (EqMessagingService.overlays != null) {
                EqMessagingService.acquireSemaphore();
                if (EqMessagingService.overlays.size() > 0) {
                    // A boolean is passed by value, so drawOverlays gets the flag as it was at the
                    // moment of this call.
                    drawOverlays(EqMessagingService.overlays, bounds, isCancelled);

                }
                EqMessagingService.releaseSemaphore();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Unlike the other handlers, this one acts only when appContext is an Activity that is
            // not finishing.
            if (appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
                hasResumedOnce = true;
                if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                    if (listFragment != null) {

                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The overlay lists are read and re-sorted below, so the whole method runs under the
            // semaphore.
            EqMessagingService.acquireSemaphore();
            if (!isCancelled) {
                refreshMarkers();

                boolean shouldUpdateStatus = isAlertsEnabled || !AppConfig.isAlertEnabled;

                // Show the wave only for a selection inside the list, where 0 <= eventCount <=
                // size - 1.
                if (AppConfig.eventCount >= 0 && EqMessagingService.overlays.size() > 0 && AppConfig.eventCount <= EqMessagingService.overlays.size() - 1) {
                    if (detailPanel != null) {
                        detailPanel.showWaveFor(EqMessagingService.overlays.get(AppConfig.eventCount).eqDataStruct);
                    }
                }

                if (shouldUpdateStatus) {
                    if (listFragment != null) {
                        SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                        if (swipeRefresh != null) {
                            if (swipeRefresh.isRefreshing()) {
                                listFragment.swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                }
            }

            // Marks the map pass as done whether or not it was stopped. onPreExecute cleared this
            // flag.
            hasResumedOnce = true;

            if (AppConfig.isRefreshing) {
                if (listFragment != null) {
                    updateQuakeList(EqUtils.overlays);
                }
            }

            if (AppConfig.isRefreshing) {
                // Sort first, because updateSelectedOverlay maps eventCount to a position in the
                // sorted refresh list.
                EqMessagingService.sortOverlays(AppConfig.sortType, AppConfig.sortDirection, EqUtils.overlays);
                postToMainThread();
                AppConfig.loadCount = updateSelectedOverlay(AppConfig.eventCount);
                // -1 means the selected event was not found in the sorted list, so nothing is
                // marked.
                if (AppConfig.loadCount >= 0) {
                    EqUtils.overlays.get(AppConfig.loadCount).isSelected = true;
                }
            }

            if (AppConfig.isRefreshing) {

                // Fall back to the first event when the old selection was not found but the list
                // has entries.
                if (AppConfig.loadCount == -1 && EqUtils.overlays.size() > 0) {
                    AppConfig.loadCount = 0;
                }

                postToMainThread();

                highlightOverlay(AppConfig.loadCount, EqUtils.overlays);

                loadListEarthquakes();

            }

            EqMessagingService.releaseSemaphore();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hasResumedOnce = false;

            if (isAlertsEnabled || !AppConfig.isAlertEnabled) {
                if (listFragment != null) {
                    SwipeRefreshLayout swipeRefresh = listFragment.swipeRefresh;
                    if (swipeRefresh != null) {
                        if (!swipeRefresh.isRefreshing()) {
                            listFragment.swipeRefresh.setRefreshing(true);
                        }
                    }
                }
            }

            // While refreshing, the list is detached from its adapter before the new overlays
            // arrive. A null pointer raised on the way is ignored.
            if (AppConfig.isRefreshing && listFragment != null) {
                try {
                    listFragment.setListAdapter(null);
                    if (listFragment.adapter != null) {
                        listFragment.adapter.notifyDataSetChanged();
                    }
                } catch (NullPointerException ignored) {
                }
            }
            // Cleared last, on the UI thread, so a stop requested for an earlier task does not
            // suppress this one. Because the flag is shared, this also clears any stop still
            // pending for an older task.
            isCancelled = false;
        }
    }

    private int findOverlayIndex(long quakeId) {
        if (EqMessagingService.overlays == null) return -1;
        return EqMessagingService.indexOfId(EqMessagingService.overlays, quakeId, false);
    }

    /**
     * Maps a row of the visible-only list (EqUtils.overlays) to its index in
     * EqMessagingService.overlays, or -1.
     */
    private int findOverlayIndex(int listPosition) {
        if (EqUtils.overlays == null || listPosition < 0 || listPosition >= EqUtils.overlays.size()) return -1;
        return findOverlayIndex(EqUtils.overlays.get(listPosition).eqDataStruct.id);
    }

    private void loadEventsInBounds(LatLngBounds bounds) {
        // The area the events are loaded for is the one applyBoundaries stores ("Search area").
        boundsNorthLat = bounds.northeast.latitude;
        boundsNorthLng = bounds.northeast.longitude;
        boundsSouthLat = bounds.southwest.latitude;
        boundsSouthLng = bounds.southwest.longitude;
        refreshMapMarkers();
        (geoTask = new MapEarthquakeLoadTask(bounds)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Plays the alert tone of the alert type (0-7 pick the eight alert sounds in order) when sound
     * is set, and speaks the text when voice is set.
     */
    private void notifyUser(String text, int alertType, boolean voice, boolean sound) {
        if (appContext == null) return;
        if (sound) {
            String[] tones = {AppConfig.markerUriOne, AppConfig.markerUriTwo, AppConfig.markerUriThree, AppConfig.markerUriFour,
                    AppConfig.markerUriFive, AppConfig.markerUriSix, AppConfig.markerUriSeven, AppConfig.markerUriEight};
            String tone = tones[Math.max(0, Math.min(tones.length - 1, alertType))];
            if (tone != null && !tone.equals("")) {
                android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(appContext, Uri.parse(tone));
                if (ringtone != null) ringtone.play();
            }
        }
        if (voice && text != null && !text.equals("")) {
            speakIfEnabled(text);
        }
    }

    /**
     * Opens the map in bounds mode: the user moves the map and sets or cancels the bounds with the
     * buttons of detailsLayout.
     */
    private void showMap() {
        AppConfig.isFiltered = true;
        showMapFragment();
        updateAutoRefresh();
    }

    private void showDisclaimer() {
        showSkippableDialog(getString(StringIds.disclaimerTitle), getString(StringIds.tunnelDisclaimer), "skipMessageDisclaimer", null);
    }

    private void showTtsInstallDialog(String title, String msg) {
        showSkippableDialog(title, msg, "skipMessage", () -> {
            Intent installIntent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            if (installIntent.resolveActivity(getPackageManager()) != null) startActivity(installIntent);
        });
    }

    /**
     * A message with a "don't show again" box that stores "checked" under skipKey in the default
     * preferences; onOk, when given, runs on the positive button.
     */
    private void showSkippableDialog(String title, String msg, String skipKey, Runnable onOk) {
        if (appContext == null) return;
        AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
        checkBox.setText(getString(StringIds.dontShowAgain));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                        .putString(skipKey, isChecked ? "checked" : "NOT checked").apply());
        createAlertDialogBuilder(appContext)
                .setTitle(title)
                .setMessage(msg)
                .setView(checkBox)
                .setPositiveButton("OK", (dialog, which) -> {
                    if (onOk != null) onOk.run();
                })
                .show();
    }

    private void updateConnectionViews() {
        refreshMarkers();
    }

    /**
     * Sorts the list again by the chosen sort type and direction and keeps the selected event
     * selected.
     */
    private void refreshSelectedOverlay() {
        if (EqMessagingService.overlays == null) return;
        EqMessagingService.acquireSemaphore();
        long selectedId = -1;
        if (AppConfig.eventCount >= 0 && AppConfig.eventCount < EqMessagingService.overlays.size()) {
            selectedId = EqMessagingService.overlays.get(AppConfig.eventCount).eqDataStruct.id;
        }
        EqMessagingService.sortOverlays(AppConfig.sortType, AppConfig.sortDirection, EqMessagingService.overlays);
        if (selectedId != -1) AppConfig.eventCount = findOverlayIndex(selectedId);
        reloadOverlayList();
        EqMessagingService.releaseSemaphore();
    }

    /**
     * Handles what a notification opened the activity with: a seismogram address, or the event
     * message, which is spoken once text-to-speech is ready.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent == null) return;
        String url = intent.getStringExtra("webViewSeismograph.URL.app");
        if (url != null && !url.equals("")) {
            intent.removeExtra("webViewSeismograph.URL.app");
            showSeismogram(url);
        }
        String message = intent.getStringExtra("message");
        if (message == null || message.equals("")) return;
        intent.removeExtra("message");
        if (dialogShown) {
            processEventUpdate(message, false, true);
        } else {
            pendingSpeech = message;
            handlingMessage = true;
        }
    }

    private boolean isRefreshMenuItemReady(MenuItem item) {
        return item != null && item.isEnabled();
    }

    private void showInitialEvent() {
        moveCameraToSelected(true, null);
    }

    private static void putDoubleValue(SharedPreferences.Editor editor, String key, double value) {
        editor.putLong(key, Double.doubleToLongBits(value));
    }

    /**
     * Asks whether to list the earthquakes of the chosen year; yes sets the custom date range to
     * that year and loads it.
     */
    private void showDateRangeDialog(String msg, String title, int year) {
        if (appContext == null) return;
        createAlertDialogBuilder(appContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", (dialog, which) -> {
                    AppConfig.searchQuery = year + "-01-01T00:00:00Z";
                    AppConfig.sortOrder = year + "-12-31T23:59:59Z";
                    AppConfig.isMapReady = true;
                    persistPreferences(appContext);
                    RefreshPreferences.setNeedsRefresh(appContext, true);
                    loadLatestQuakes();
                })
                .setNegativeButton(getString(StringIds.cancelLabel), null)
                .show();
    }

    /**
     * Shows the text of an asset file; html renders it as HTML (links and formatting).
     */
    private void showAlertDialog(Activity activity, String title, String assetName, boolean html) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(assetName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line).append('\n');
        } catch (IOException e) {
            Log.e("EqMain", "Cannot read asset " + assetName, e);
            return;
        }
        createAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(html ? Html.fromHtml(text.toString()) : text.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    private interface Action {
        void perform();
    }
}
