package com.bravotro.android.earthquakestracker;

import static com.bravotro.android.earthquakestracker.EqMessagingService.acquireSemaphore;
import static com.bravotro.android.earthquakestracker.EqMessagingService.overlays;
import static com.bravotro.android.earthquakestracker.EqMessagingService.releaseSemaphore;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.formatDate;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getDay;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getMonth;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getMonthAbbrev;
import static com.bravotro.android.earthquakestracker.utils.DateFormatter.getYear;
import static com.bravotro.android.earthquakestracker.utils.EqUtils.overlayList;
import static com.bravotro.android.earthquakestracker.utils.EqUtils.resetOverlays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import cache.CacheLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.Marker;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import markers.MarkersManager;
import moon.MoonSample;
import preferences.AppPreferences;
import settings.SettingsStore;

	/**
	 * Main screen base class, holding state as statics so that services, fragments and later
	 * instances of the activity share one copy.
	 */
	public abstract class EqMainActivity extends AppCompatActivity implements EqRecycleListFragment.ItemClickListener, TextToSpeech.OnInitListener,
			OnMapReadyCallback, EqRecycleListFragment.ItemSelectionListener, AlertSoundManager.ListChangeListener,
			GPSTracker.LocationUpdateListener, MapActions.MapActionListener, CacheLoader.CacheCallback, OnMapsSdkInitializedCallback {

		public static SharedPreferences prefs;
		public static boolean isAlertsEnabled = false;
		public static Locale currentLocale;
		public static Location lastLocation;
		public static String dateRangeText;
		public static MarkersManager markersManager;
		public static boolean autoRefreshEnabled = true;
		/**
		 * -1 means no list row has been chosen yet.
		 */
		public static int lastSelectedPosition = -1;
		private static int lastStatusCode = 0;

		final Runnable delayedTask;
		// Alert/notification controls
		LinearLayout alertLayout;
		SettingsStore settingsStore;
		/**
		 * Static so that only one consent dialog can be open across all instances. openSettings
		 * sets it, and the dialog's cancel and dismiss listeners clear it.
		 */
		static boolean consentDialogShowing = false;
		private final Handler uiHandler;
		protected static Context appContext;
		private Spinner sortSpinner;
		private TextSwitcher messageSwitcher;
		private boolean mapLoaded = false;
		// Message processing flag
		private boolean isProcessingMessages = false;
		private static String cachedTitle = null;

		// Map/UI state
		private GoogleMap googleMap;
		private BroadcastReceiver networkReceiver;

		/**
		 * Builds the ticker text from the event count and the date span of the loaded events.
		 * While a refresh runs it reads overlayList, otherwise EqMessagingService.overlays. With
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
				if (overlayList.size() > 0) {
					hasData = true;

					// Sort key 0 with direction 1 is treated as the default order: newest event at
					// index 0, oldest at the end. In that order the two ends can be read directly.
					if (AppConfig.retryCount == 0 && AppConfig.refreshIndex == 1) {
						oldestDate = overlayList.get(overlayList.size() - 1).eqDataStruct.time;
						newestDate = overlayList.get(0).eqDataStruct.time;
					} else {

						// Read the date range in the default order, then restore the chosen order.
						// The main thread is notified after each sort.
						EqMessagingService.sortOverlays(0, 1, overlayList);
						postToMainThread();
						oldestDate = overlayList.get(overlayList.size() - 1).eqDataStruct.time;
						newestDate = overlayList.get(0).eqDataStruct.time;
						EqMessagingService.sortOverlays(AppConfig.retryCount, AppConfig.refreshIndex, overlayList);
						postToMainThread();

					}
					size = overlayList.size();
				}
			} else {
				if (EqMessagingService.overlays.size() > 0) {
					hasData = true;
					if (AppConfig.retryCount == 0 && AppConfig.refreshIndex == 1) {
						oldestDate = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
						newestDate = EqMessagingService.overlays.get(0).eqDataStruct.time;
					} else {
						// Read the date range in the default order, then restore the chosen order
						EqMessagingService.sortOverlays(0, 1, EqMessagingService.overlays);
						oldestDate = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
						newestDate = EqMessagingService.overlays.get(0).eqDataStruct.time;
						EqMessagingService.sortOverlays(AppConfig.retryCount, AppConfig.refreshIndex, EqMessagingService.overlays);
						postToMainThread();
					}
					size = EqMessagingService.overlays.size();
				}
			}

			if (hasData) {
				String oldestDateString = formatDate(oldestDate, AppConfig.dateFormatPattern);
				String newestDateString = formatDate(newestDate, AppConfig.dateFormatPattern);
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
							uiHandler.removeCallbacks(delayedTask);
							updateTicker(labelMessage);
						} else if (AppConfig.magnitudeLabels.length > 1) {
							// Rotate through the extra labels
							uiHandler.removeCallbacks(delayedTask);
							uiHandler.postDelayed(delayedTask, 7000);
							updateTicker(labelMessage);
						} else {
							uiHandler.removeCallbacks(delayedTask);
							messageSwitcher.setVisibility(View.GONE);
						}
					} else {
						uiHandler.removeCallbacks(delayedTask);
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
		 * Takes every event marker off the map and empties overlayList. The overlays list keeps
		 * its entries and only has their map state reset. A null `from` also discards
		 * markersManager, so it has to be built again before reuse.
		 */
		public void clearMarkers(GoogleMap googleMap, Context from) {

			resetOverlays();
			try {
				if (overlayList != null) {
					// Entries are removed through the iterator while the list lock is held.
					// Removing them through the list inside this loop would throw
					// ConcurrentModificationException.
					synchronized (overlayList) {
						ListIterator<MyOverlay> it = overlayList.listIterator();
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

						overlayList.clear();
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
					((MarkersManager.MarkerCollection) markersManager.getCollection("MARKER_COLLECTION_EQS")).clear();
				if (markersManager.getCollection("MARKER_COLLECTION_MOON") != null)
					((MarkersManager.MarkerCollection) markersManager.getCollection("MARKER_COLLECTION_MOON")).clear();
				if (markersManager.getCollection("MARKER_COLLECTION_MYLOCATION") != null)
					((MarkersManager.MarkerCollection) markersManager.getCollection("MARKER_COLLECTION_MYLOCATION")).clear();
				if (markersManager != null && from == null){
					markersManager = null;
					Log.e("MarkersManager", "Clear Collections Reset");
				}else
					Log.e("MarkersManager", "Clear Collections");
			}

		}
		protected static boolean autoPlayEnabled = false;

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
					EqUtils.showMoonOverlay(googleMap, appContext, AppConfig.resultLimit);
				} else {
					EqUtils.hideMoonOverlay();
				}

				moveCameraToSelected(true, null);

			} else {
				logScreenView("Dialog Enable Moon");
				if (AppConfig.selectedEventIndex == -1) {
					AppConfig.selectedEventIndex = 0;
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
				if (AppConfig.isVibrateEnabled) {
					Date eventDate = parseUtcDate(message);
					if (eventDate != null) {
						MoonSample sample = EqUtils.createMoonSample(appContext, eventDate, true, "32");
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
			SharedPreferences sharedPref = AppPreferences.getPreferences(appContext);
			// isAutoScroll is the in-memory copy of the voice setting, and it is written under the
			// voice-enabled key.
			AppConfig.isAutoScroll = false;
			sharedPref.edit().putBoolean(getResources().getString(StringIds.stringVoiceEnabledKey), AppConfig.isAutoScroll).apply();
			Toast.makeText(appContext, "Voice disabled", Toast.LENGTH_SHORT).show();


		}
	}
