/*
 * Keeps the app's settings and runtime flags as public static, non-final fields, so any code can
 * read or assign them directly without an instance, and every reader sees the last value written
 * in the process. The initializers are only starting values: limits, intervals, thresholds,
 * display switches and strings. Java runs static initializers in declaration order when the class
 * is first used, and the marker URIs below depend on that order. Nothing here saves values, so a
 * new process starts again from these initializers.
 */
package com.bravotro.android.earthquakestracker.utils;

import com.bravotro.android.earthquakestracker.DrawableIds2;

public class AppConfig {

	/**
	 * Stays 0.1 degree inside the ±180 longitude range. eastLimit and mapMaxLongitude hold the
	 * same 179.9 as separate fields, so changing one leaves the others as they are.
	 */
	public static double maxLongitude = 179.9;
	public static boolean isLoading = false;
	public static double defaultMagnitude = 2.0;
	public static boolean isFirstRun = false;
	public static double magnitudeStep = 2.0;
	public static boolean isAutoRefresh = true;
	public static int tabIndex = 0;
	public static boolean isNotified = false;
	/**
	 * 5_000 is 5,000 ms, or five seconds; the underscore only groups digits.
	 */
	public static int requestTimeoutMs = 5_000;
	public static boolean isFiltered = false;
	/**
	 * In date-format pattern letters case matters: MM is month and mm is minutes. HH in the time
	 * pattern is the 24-hour hour, so 3 pm prints as 15.
	 */
	public static String dateFormatPattern = "dd-MM-yyyy";
	public static long lastFetchTime = 0L;
	public static String timeFormatPattern = "HH:mm:ss";
	public static long lastSyncTime = 0L;
	/**
	 * Together with northLimit, westLimit and eastLimit, this starts the bounds at the whole map
	 * less 0.1 degree at each edge: latitude -89.9 to 89.9 and longitude -179.9 to 179.9.
	 */
	public static double southLimit = -89.9;
	public static boolean isSyncing = false;
	public static double northLimit = 89.9;
	public static double westLimit = -179.9;
	public static double eastLimit = 179.9;
	public static double currentLatitude = 0.0;
	public static int currentPage = 0;
	public static int listLimit = 5000;
	/**
	 * These start as empty strings rather than null, so they can be compared or appended to
	 * without a null check until something assigns null.
	 */
	public static String searchQuery = "";
	public static String sortOrder = "";
	/**
	 * A float keeps about seven significant digits, fewer than the double currentLatitude. A
	 * longitude near 179 therefore keeps only about four decimal places.
	 */
	public static float userLongitude = 0.0f;
	public static float userLatitude = 0.0f;
	public static boolean isGpsEnabled = true;
	public static boolean isNotificationEnabled = true;
	/**
	 * 500,000 bytes is about 488 KiB (500000 / 1024 ≈ 488.3).
	 */
	public static long maxCacheBytes = 500_000L;
	public static double alertRadiusKm = 2.0;
	public static double nearbyRadiusKm = 6.0;
	/**
	 * 24 * 60 * 60 is computed as an int (86,400) before the 1000L multiplier makes the product
	 * long, giving 86,400,000 ms. refreshIntervalMillis holds the same value but makes every
	 * factor long.
	 */
	public static long oneDayMillis = 24 * 60 * 60 * 1000L;
	public static long refreshIntervalMillis = 24L * 60L * 60L * 1000L;
	public static boolean isCacheEnabled = true;
	public static int registeredVersionCode = 0;
	public static boolean isShowMarkers = true;
	public static boolean isShowLegend = true;
	public static double minRadius = 2.0;
	/**
	 * Has no initializer, so it stays null until assigned, unlike magnitudeLabels, which starts as
	 * an empty array. Loops over this field need a null check.
	 */
	public static String[] sourceList;
	public static double maxRadius = 3.0;
	public static String countryCode = "";
	public static double boundsPadding = 2.0;
	public static String languageCode = "";
	public static double alertThreshold = 3.0;
	public static int zoomIndex = 0;
	public static double scaleFactor = 2.0;
	public static boolean isSoundEnabled = true;
	public static double maxMagnitude = 4.0;
	public static boolean isMoonEnabled = true;
	public static boolean isDarkTheme = true;
	public static int eventCount = 0;
	public static boolean isAlertEnabled = false;
	public static int selectedIndex = 0;
	public static boolean isRotateEnabled = true;
	public static int spinnerPosition = 0;
	public static boolean isPro = false;
	public static boolean isSplashShown = false;
	public static int displayMode = 1;
	public static boolean isFirstLaunch = false;
	public static int kpIndex = 0;
	public static boolean isDebug = false;
	public static boolean isGridEnabled = true;
	public static boolean isWifiOnly = false;
	public static boolean isNightMode = true;
	public static int loadCount = 0;
	public static int sortMode = 1;
	/**
	 * The number of miles in one kilometre, so 100 km × 0.621371 = 62.1371 miles.
	 */
	public static double milesPerKm = 0.621371;
	public static String unitSystem = "metric";
	public static int timeRangeIndex = 0;
	public static String filterOperator = "and";
	public static String appPackage = "";
	public static String alertFilterOperator = "and";
	public static boolean isManualLocation = false;
	/**
	 * Separate from listLimit (5000) and maxListItems (1000). Nothing here ties these limits
	 * together, so each must be changed on its own.
	 */
	public static int maxResults = 1000;
	public static int sourceType = 1;
	public static int maxListItems = 1000;
	public static boolean isLocationReady = true;
	public static boolean isTiltEnabled = false;
	public static boolean isMarkerVisible = false;
	public static boolean isTrafficShown = false;
	public static double minLatitude = -89.9;
	public static boolean isVisible = true;
	public static double maxLatitude = 89.9;
	public static boolean isCompassShown = false;
	public static double minLongitude = -179.9;
	public static boolean isBillingChecked = false;

	// Resource URIs built from appPackage at class initialization
	public static String markerUriOne = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.firstResource;
	/**
	 * Each marker URI string is concatenated only once, during class initialization. appPackage is
	 * declared above these fields, so its "" initializer has already run. Assigning appPackage
	 * later does not rebuild these strings.
	 */
	public static String markerUriTwo = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.secondResource;
	public static String markerUriThree = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.thirdResource;
	public static String markerUriFour = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.fourthResource;
	public static String markerUriFive = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.fifthResource;
	public static String markerUriSix = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.sixthResource;
	public static String markerUriSeven = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.seventhResource;
	public static String markerUriEight = "android.resource://" + AppConfig.appPackage + "/" + DrawableIds2.eighthResource;

	public static boolean isLocationAllowed = false;
	public static boolean useShortSpeech = false;
	/**
	 * markerStyleName and markerIconName start with the same text but are independent fields.
	 */
	public static String mapTypeName = "satellite";
	public static String markerStyleName = "markerClassic";
	public static String markerIconName = "markerClassic";
	public static boolean isPlatesOverlayShown = false;
	/**
	 * This is an int, unlike the double magnitude fields, so it can hold 4 or 5 but not 4.5.
	 */
	public static int circleMinMagnitude = 4;
	public static boolean isOffline = false;
	public static boolean isVolcanoOverlayShown = false;
	public static boolean isFocusable = true;
	public static boolean isZoomControlsShown = true;
	/**
	 * licenseType starts as "free" and isPro as false, but nothing here keeps the two in step.
	 */
	public static String licenseType = "free";
	public static boolean isElevationShown = false;
	public static boolean isDirty = false;
	public static boolean isScaleBarShown = true;
	public static boolean isSaveRequested = false;
	public static boolean isPlatesShown = true;
	public static boolean isInitialized = false;
	public static boolean isRated = false;
	public static boolean isLegendExpanded = true;
	public static boolean isListShown = true;
	public static boolean isSearchActive = false;
	public static boolean isSortDescending = false;
	/**
	 * This is the only int field here that starts negative. Most others start at 0 or 1, so -1
	 * stays distinct from them.
	 */
	public static int moonPhaseMapStatus = -1;
	public static boolean isAdLoaded = false;
	public static boolean isAdShown = false;
	public static boolean isPurchasePending = false;
	public static boolean isRefreshPending = false;
	public static boolean isMapReady = false;
	public static boolean isListReady = false;
	public static boolean isServiceRunning = false;
	public static boolean isPermissionRequested = false;
	public static boolean isAnimationEnabled = true;
	public static boolean isFaultsShown = false;
	public static boolean isMagnitudeShown = true;
	public static boolean isDepthShown = true;
	public static boolean isTsunamiOnly = false;
	public static boolean isTimeShown = true;
	public static boolean isDistanceShown = true;
	public static boolean isFeltOnly = false;
	public static double smoothingFactor = 0.2;
	public static boolean isSmoothingEnabled = true;
	public static boolean isMeasuring = false;
	public static double markerScale = 5.0;
	public static boolean isSettingsChanged = false;
	public static boolean isWidgetUpdate = false;
	public static boolean isCountryShown = true;
	public static long rangeMinutes = 0L;
	public static float fadePerMinute = 0.0f;
	public static double referenceWidth = 340.0;
	public static double referenceHeight = 245.0;
	public static double depthScaleKm = 97.6;
	public static double centerScore = 37.0;
	public static double mediumScale = 5.5;
	public static double halfFactor = 0.5;
	/**
	 * The six tiers decrease strictly from 7780.30 at tier 1 to 277.99 at tier 6. An edit that
	 * must keep that order has to check all six values.
	 */
	public static double gridWidthTier1 = 7780.30;
	public static double gridWidthTier2 = 7308.361;
	public static double gridWidthTier3 = 5629.0;
	public static double gridWidthTier4 = 3757.12;
	public static double gridWidthTier5 = 1240.26;
	public static double gridWidthTier6 = 277.99;
	public static boolean isLocationPermissionGranted = false;
	public static float soundVolume = 90.0f;
	public static float voiceVolume = 90.0f;
	public static int revision = 0;
	public static double zoomFactor = 4.0;
	/**
	 * The value is stored as text, not a number, so arithmetic on it needs Integer.parseInt first.
	 */
	public static String moonIconSize = "48";

	public static boolean isRefreshing = false;
	public static boolean isConnected = false;
	public static boolean isBackPressed = false;
	public static boolean isSearchOpen = false;
	/** Proximity alert: "and"/"or" between its magnitude and depth (pref keyPlatformName). */
	public static String platformName = "and";
	/** Proximity alert depth; 1000 means no depth. */
	public static int animationDuration = 1000;
	/** World-wide alert: "and"/"or" between its magnitude and depth (pref keyPlatformCode). */
	public static String platformCode = "and";
	/** World-wide alert depth; 1000 means no depth. */
	public static int animationDelay = 1000;
	/** Server-side filters in auto mode (world-wide bounds, depth 0-5000). */
	public static boolean isCalibrated = false;
	/**
	 * All three flags start false. At launch neither screen counts as visible and the app is not
	 * marked as in the background. None of the three is derived from the others.
	 */
	public static boolean mainActivityVisible = false;
	public static boolean mapActivityVisible = false;
	public static boolean appInBackground = false;
	/** Voice alerts on (pref voiceKey); the voice settings screen enables its options from it. */
	public static boolean isVoiceEnabled = true;
	/** Set when the location picker's Save closed it, cleared by its Cancel. */
	public static boolean locationSettingsSaved = false;
	// Push alerts and downloads
	/** notification mode, read by the push service after posting */
	public static int notifyMode = 0;
	/** clear EqUtils.overlayFlag after each list download */
	public static boolean resetOnLoad = false;
	/** set by every push message; nothing reads it (no purchase check rests on it) */
	public static boolean isPurchased = false;

	// Main screen state and settings
	public static String[] magnitudeLabels = new String[0];
	/**
	 * This field is independent of unitSystem ("metric"); nothing here keeps the two in step.
	 */
	public static int unitIndex = 1;
	public static double mapMaxLongitude = 179.9;
	/**
	 * It starts equal to maxMagnitude (4.0) but is a separate field.
	 */
	public static double mapMagnitude = 4.0;
	public static int liveMode = 1;
	/** Sort type of the list: 0 time, 1 magnitude, 2 depth, 3 distance, 4 antipode, 5 moon. */
	public static int sortType = 0;
	/** Sort direction: 0 ascending, 1 descending. */
	public static int sortDirection = 1;
	public static boolean isWidgetEnabled = false;
	public static boolean isShareEnabled = true;
	public static boolean isSnapToGrid = true;
	public static boolean isHapticEnabled = true;
	public static boolean isVoiceMuted = false;
	public static boolean isTtsEnabled = true;
	public static boolean isZoomEnabled = true;
	public static boolean isDrawerOpen = true;
	public static boolean isUpdateAvailable = false;
	public static boolean isSmoothScroll = true;
	public static boolean isAnimated = true;
	public static boolean isExitPrompted = false;
	public static boolean isPaused = false;
	public static boolean isAdsEnabled = true;
	public static boolean isListView = false;
	public static int alertType = 0;
	public static int markerAction = 0;
	public static int alertMode = 0;
	/**
	 * Both speech-summary switches start on, one for the background case and one for the
	 * foreground case, and each is set on its own.
	 */
	public static boolean speechSummaryInBackground = true;
	public static boolean speechSummaryInForeground = true;
	public static boolean isSpeechPaused = false;
	public static boolean isLoggingEnabled = false;
	public static boolean isNetworkError = false;
	public static boolean isErrorShown = false;
	public static boolean shareActive = false;
	public static boolean analyticsConsent = false;
	public static boolean hasPlayServices = false;
	public static boolean isReportSent = false;
	public static boolean isKeepScreenOn = false;
	public static boolean detailFlag = false;
	public static boolean skipMoonEventTimeDialog = false;
	public static int startPositionMode = 0;
	public static boolean isSplitExpanded = false;
	/**
	 * It starts at 0 like registeredVersionCode, so the two fields are equal until one of them is
	 * assigned.
	 */
	public static int appVersionCode = 0;
	public static boolean isRetryNeeded = false;
	public static boolean isFilterApplied = false;
}
