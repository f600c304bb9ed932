package com.bravotro.android.earthquakestracker;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.GradientProgressDrawable;
import com.bravotro.android.earthquakestracker.utils.InternetChecker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;
import com.bravotro.android.earthquakestracker.utils.TextProgressBar;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;

/**
 * Abstract base for the main screen; a subclass supplies the layout through getLayoutResId. Many
 * fields are static, so their values are shared by every instance in the process and outlive a
 * re-created activity.
 */
public abstract class EqMainActivity extends AppCompatActivity implements
        EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener,
        OnMapReadyCallback, EqRecycleListFragment.RefreshListener,
        AlertSoundManager.SettingsChangeListener, GPSTracker.LocationCallback,
        EarthquakeChartFragment.OnPointSelectedListener, f5.b_2.a_2, OnMapsSdkInitializedCallback {
    //layouts & views
    ImageView logoImage = null;
    private TextSwitcher messageSwitcher;
    private ConstraintLayout topLayout;
    private ConstraintLayout listLayout;
    LinearLayout alertLayout;
    LinearLayout bottomPanel2;
    private ConstraintLayout mapPanel;
    private ConstraintLayout detailsLayout;
    /**
     * appContext and instance are both overwritten in onCreate, so they always point at the most
     * recently created activity.
     */
    protected static Context appContext;
    public static EqMainActivity instance;
    static boolean isLoading;
    static boolean isCheckingConnection = false;
    static boolean consentDialogShowing = false;
    static boolean pendingReload = false;
    private boolean isBackPressed;
    private boolean isCancelRequested;

    //static flags
    protected static boolean isConnected;

    public static boolean isAlertsEnabled;
    protected static boolean autoPlayEnabled;

    protected static boolean alertsMuted;

    /**
     * This default is replaced from resources in onCreate, before the data receiver is registered
     * with it.
     */
    public static String RECEIVE_JSON_ACTION = "com.bravotro.android.earthquakestracker.RECEIVE_JSON";
    private static int lastStatusCode;

    private final Handler uiHandler;
    private final Handler uiHandler2;
    private final Handler uiHandler3;
    final Runnable refreshRunnable;
    Handler pollHandler;
    private EarthquakeListLoadTask loadTask;
    LocalBroadcastManager settingsStore;
    private BroadcastReceiver networkReceiver;
    private final BroadcastReceiver connectivityReceiver;


    private ImageView statusIcon;
    private ImageView iconImage;
    private TextView statusText;
    private TextView subtitleText;
    private LinearLayout bottomPanel;
    private Button actionButton;
    private LinearLayout filterPanel;
    private TextView boundsText;
    private Spinner sortSpinner;

    private GoogleMap googleMap;
    protected AlertSoundManager speechHelper;
    private FrameLayout mapContainer2;
    private LinearLayout sidePanel;

    private l3.i_2 adLoader;
    private l3.i_2 dataStore;
    Animation animation;

    // alert/detail box
    private static String disclaimerStatus = "";
    TextProgressBar magnitudeBar;
    GradientProgressDrawable bottomPanel3;
    TextProgressBar progressBar;
    GradientProgressDrawable depthHelper;
    TextProgressBar kpProgressBar;
    GradientProgressDrawable dismissController;

    public EqRecycleListFragment listFragment;
    public EqMapsActivity mapsActivity;
    private InternetChecker internetChecker;
    private CountDownTimer refreshTimer;
    private CountDownTimer refreshTimer2;
    private CountDownTimer alertTimer;
    private CountDownTimer retryTimer;
    private CountDownTimer autoRefreshTimer;

    private AlertManager alertManager;
    private DetailPanel detailPanel;

    private ArrayList<EqDataStruct> earthquakeList;
    private ArrayList<EqDataStruct> eqList;
    private boolean earthquakeListPending;
    private boolean eqListPending;
    private int firstAlertIndex;
    private int alertCount;
    private int secondAlertIndex;

    private boolean isAlertsRunning;
    private ArrayList<String> pendingIds;
    private boolean configChanged;
    private String currentMagnitude;
    private MenuItem refreshItem;
    private MenuItem soundItem;
    private MenuItem autoRefreshItem;
    int scrollPosition;
    int scrollOffset;
    private boolean dialogShown;
    private boolean handlingMessage;
    private String lastMessage;
    private long lastUpdateTime;
    private long lastRefreshTime;
    private boolean isPaused;
    private boolean isStarted;
    private int lastIndex;
    private int lastCount;
    int loadAttempts;

    /**
     * -1 means no list position is selected; onCreate resets it to -1.
     */
    public static int lastSelectedPosition = -1;
    public static boolean autoRefreshEnabled = true;
    private static boolean isFirstLaunch = true;
    public static Location lastLocation;
    public static SharedPreferences prefs;
    private static TextView statusTextView;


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

            // The semaphore is held for the whole load; refreshTimer2 sees zero permits and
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
        settingsStore.registerReceiver(networkReceiver, filter);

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
        bottomPanel3 = new GradientProgressDrawable(0xCCFF5722, 0x779E9E9E, 4);

        magnitudeBar.setProgressDrawable(bottomPanel3);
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

        mapContainer2 = findViewById(ResourceIds.mapContainer);

        isConnected = false;
        autoPlayEnabled = false;
        alertsMuted = false;
        isCheckingConnection = false;

        AppConfig.packageName = appContext.getPackageName();

        // Settings are loaded before the keep-screen-on flag below, which reads
        // AppConfig.keepScreenOn.
        loadSettings(EqMainActivity.appContext);
        Log.d("loadTrack", "Loaded onCreate");

        loadPreferences2(EqMainActivity.appContext);
        if (AppConfig.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        mapContainer2.setVisibility(View.GONE);

        iconImage = findViewById(ResourceIds.iconImage);


        final int statusCode;
        setupFragments(savedInstanceState);


        final Integer startColor = getResources().getColor(ColorIds.topPulseStart);
        final Integer endColor = getResources().getColor(ColorIds.topPulseEnd);

        adLoader = l3.i_2.A(new l3.b_2(), startColor, endColor);

        adLoader.C(2000L);
        adLoader.G(2);
        adLoader.F(-1);

        adLoader.q(new l3.i_2.g_2() {
            @Override
            public void a(l3.i_2 animator) {
                topLayout.setBackgroundColor((Integer) animator.x());
            }

        });

        final Integer startColor2 = getResources().getColor(ColorIds.listPulseStart);
        final Integer endColor2 = getResources().getColor(ColorIds.listPulseEnd);

        dataStore = l3.i_2.A(new l3.b_2(), startColor2, endColor2);

        dataStore.C(2100L);
        dataStore.G(2);
        dataStore.F(-1);
        dataStore.q(new l3.i_2.g_2() {
            @Override
            public void a(l3.i_2 animator) {
                listLayout.setBackgroundColor((Integer) animator.x());
            }

        });

        // lastStatusCode is a static counter bumped on every onCreate. Only the first creation in
        // the process registers connectivityReceiver, so re-created activities do not register it
        // again.
        statusCode = ++lastStatusCode;
        if (statusCode == 1) {
            // register the display message receiver only once
            registerReceiver(connectivityReceiver, new IntentFilter("com.bravotro.android.earthquakestracker.DISPLAY_MESSAGE"));
        }
        isAlertsRunning = true;
        EqUtils.log(appContext, "onCreate");

        // Auto refresh is always off right after creation, whatever it was before.
        autoRefreshEnabled = false;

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

        if (AppConfig.isVibrateEnabled) {
            pendingIds.add(getString(StringIds.extraSortOption));
        }

        ArrayAdapter<String> mAdapterTypes = new ArrayAdapter<>(appContext, android.R.layout.simple_spinner_item, pendingIds);
        mAdapterTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(mAdapterTypes);

        // retryCount stores the sort mode as 0 to 5. The labels must match the spinner entries
        // exactly; any other value leaves selectedValue empty, and getPosition then returns -1.
        String selectedValue = "";
        int index = AppConfig.retryCount;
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
                            AppConfig.retryCount = 0;
                            currentMagnitude = "Time";
                            break;
                        case "Magnitude":
                            // sort by highest magnitude
                            AppConfig.retryCount = 1;

                            currentMagnitude = "Magnitude";
                            break;
                        case "Depth":
                            // sort by depth in
                            AppConfig.retryCount = 2;

                            currentMagnitude = "Depth";
                            break;
                        case "Distance":
                            // A position of exactly 0,0 is taken to mean no fix. The spinner goes
                            // back to the previous label and retryCount is left unchanged.
                            if (AppConfig.currentLatitude == 0 && AppConfig.currentLongitude == 0) { // avoid default position near ghana
                                showToast(getString(StringIds.noLocationMessage), false);
                                showAlertDialog(getString(StringIds.noLocationTitle), getString(StringIds.noLocationDetails));
                                sortSpinner.setSelection(mAdapterTypes.getPosition(currentMagnitude));
                            } else {
                                // sort by distance
                                AppConfig.retryCount = 3;
                            }
                            break;
                        case "Antipode":
                            // sort antipodean

                            currentMagnitude = "Antipode";
                            AppConfig.retryCount = 4;
                            break;
                        case "Moon":
                            //sort by moon position

                            currentMagnitude = "Moon";
                            AppConfig.retryCount = 5;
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
                    if (EqUtils.cachedOverlays == null){
                        EqUtils.resetOverlays();
                    } else {
                        EqUtils.cachedOverlays.clear();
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
        speechHelper.addSettingsListener(this);
        alertManager = new AlertManager(appContext);
        EqMainActivity.persistPreferences(EqMainActivity.appContext); // store current states

        // This is a 15 s one-shot timer. Ticks do nothing; onFinish retries the connection and
        // cancels the timer once the check succeeds.
        refreshTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                EqUtils.log(appContext, "Retry connection");
                if (checkConnection(false)) {
                    refreshTimer.cancel();
                }
            }
        };

        // This 60 s cycle restarts itself at the end of every path. Its body runs only when
        // neither isRated nor isPro is set.
        refreshTimer2 = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                if (!AppConfig.isRated) {
                    if (!AppConfig.isPro) {
                        // Zero permits means a load or refresh still holds the semaphore. This
                        // cycle is skipped and the 60 s wait starts again.
                        if (EqMessagingService.getAvailablePermits() == 0) {   // do not refresh until current refresh is done
                            if (refreshTimer2 != null) {
                                refreshTimer2.cancel();
                            }
                            if (refreshTimer2 != null) {
                                refreshTimer2.start();
                            }
                            return;
                        }
                        // This acquire is released at the end of the block, after markers and
                        // alert details are refreshed.
                        EqMessagingService.acquireSemaphore();  // wait to complete
                        readKpIndex();
                        updateProgressBars(alertManager.getProgressValues());
                        updateEarthquakeCountLabel();  // set total number of quakes

                        if (isAlertsEnabled) {
                            if (AppConfig.isBillingChecked) {
                                EqUtils.redrawMarkers(googleMap, appContext, AppConfig.resultLimit);
                            }
                        } else {
                            if (AppConfig.isWidgetEnabled) {
                                EqUtils.redrawMarkers(googleMap, appContext, AppConfig.resultLimit);
                            }
                        }

                        // An alert index of -1 means that slot has no alert to update.
                        if (firstAlertIndex > -1) {
                            {
                                updateAlertDetail(0);
                            }
                        }
                        if (!(secondAlertIndex > -1)) {
                        } else {
                            updateAlertDetail(1);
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
                                                        detailPanel.showQuake(data);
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
                if (refreshTimer2 != null) {
                    refreshTimer2.cancel();
                }
                if (refreshTimer2 != null) {
                    refreshTimer2.start();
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
        retryTimer = new CountDownTimer(200, 500) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                if (null == listFragment) {

                } else {
                    if (null == listFragment.adapter) {

                    } else {
                        updateSelectedMarker();
                    }
                }
            }
        };

        // The toggle is a field of this timer object, so it keeps its value when onFinish restarts
        // the timer. Consecutive ticks therefore keep alternating between eqList and
        // earthquakeList.
        autoRefreshTimer = new CountDownTimer(50000, 24000) {//50000 allows two ticks per cycle

            // alternates between the two alert lists on each tick
            boolean toggle = false;

            public void onTick(long l) {
                if (toggle) {
                    // Type 4 announcements cover eqList and depend on isTiltEnabled; type 3 below
                    // covers earthquakeList and depends on isLocationAllowed.
                    if (eqListPending) {
                        String autoPlayString = "";
                        if (AppConfig.isTiltEnabled) {
                            // If the list is empty or the flag is off, notifyUser is still called,
                            // with an empty string.
                            if (!(eqList.size() > 0)) {
                            } else {

                                // A single event is spoken as title, region, magnitude and
                                // relative time. Several events are spoken as a count only.
                                if (eqList.size() == 1) {
                                    EqDataStruct eqData = eqList.get(0);
                                    long eventTime = eqData.time.getTime();  // get marker time
                                    // Relative time is given to the minute, and events older than
                                    // a week switch to a date.
                                    CharSequence dateStr2 = DateUtils.getRelativeDateTimeString(appContext, eventTime,
                                            DateUtils.MINUTE_IN_MILLIS, //minResolution - 1 minute
                                            DateUtils.WEEK_IN_MILLIS, // transitionResolution
                                            0);
                                    // Compass abbreviations in the region name are spelled out, so
                                    // text-to-speech reads them as words.
                                    String flynnRegion = expandCompassDirections(eqList.get(0).flynn_region);
                                    autoPlayString = getString(StringIds.alertTitle) + ". " + flynnRegion + ". " + getString(StringIds.magnitudeWord) + " " + eqList.get(0).mag + ",  " + dateStr2.toString();
                                } else {
                                    autoPlayString = getString(StringIds.alertTitle) + ". " + eqList.size() + " " + getString(StringIds.earthquakesWord);
                                }
                            }
                        } else {
                            autoPlayString = "";
                        }
                        notifyUser(autoPlayString, 4, true, true);
                    }
                } else {
                    if (earthquakeListPending) {
                        String autoPlayString = "";
                        if (AppConfig.isLocationAllowed) {
                            if (!(earthquakeList.size() > 0)) {
                            } else {
                                if (earthquakeList.size() == 1) {
                                    EqDataStruct eqData = earthquakeList.get(0);
                                    long eventTime = eqData.time.getTime();  // get marker time
                                    CharSequence dateStr2 = DateUtils.getRelativeDateTimeString(appContext,
                                            eventTime,
                                            DateUtils.MINUTE_IN_MILLIS, //minResolution - 1 minute
                                            DateUtils.WEEK_IN_MILLIS, // transitionResolution
                                            0);
                                    String flynnRegion = expandCompassDirections(earthquakeList.get(0).flynn_region);
                                    autoPlayString = getString(StringIds.localAlertTitle) + ". " + flynnRegion + ". " + getString(StringIds.localMagnitudeWord) + " " + earthquakeList.get(0).mag + ",  " + dateStr2.toString();
                                } else {
                                    autoPlayString = getString(StringIds.localAlertTitle) + ". " + earthquakeList.size() + " " + getString(StringIds.earthquakesWord);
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
                autoRefreshTimer.start(); //restart alerts
            }
        };

        // No list item is selected when the screen is created.
        lastSelectedPosition = -1;
        createNotificationChannels();

    }

}
