package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.bravotro.android.earthquakestracker.utils.AlertStruct;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.GPSTracker;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.zones.ListZoneActivity;
import java.util.ArrayList;
import java.util.List;

import helpers.PermissionHelper;
import okhttp3.MediaType;
import startup.StartupStatus;

public abstract class EqMainActivity extends AppCompatActivity
		implements EqRecycleListFragment.ItemClickListener,
		TextToSpeech.OnInitListener, OnMapReadyCallback,
		EqRecycleListFragment.RefreshListener, SettingsDialog.SettingsChangeListener,
		GPSTracker.LocationUpdateListener,
		EarthquakeChartFragment.OnPointSelectedListener,
		PermissionHelper.CacheCallback,
		OnMapsSdkInitializedCallback {

	protected static boolean alertsMuted;
	protected static boolean autoPlayEnabled;
	private static String cachedText = "";
	public static boolean isAlertsEnabled;

	protected static Context appContext;

	public static final MediaType MEDIA_TYPE_TEXT = MediaType.d("text/plain; charset=utf-8");

	private ConstraintLayout topLayout;
	private ConstraintLayout listLayout;
	private AlertManager alertManager;
	private long firstAlertQuakeId;
	private long magnitudeAlertId;

	public EqRecycleListFragment listFragment;

	private EarthquakeChartFragment dataHelper;
	private ArrayList<EqDataStruct> earthquakeList;
	private ArrayList<EqDataStruct> eqList;
	private int firstVisibleIndex;
	private int firstAlertIndex;
	private int lastSelectedEventIndex;
	private int secondAlertIndex;

	/**
	 * Shows or hides the zone and magnitude alert bars and their buttons
	 * according to the alerts that are not dismissed.
	 */
	private void refreshAlertViews() {

		// The indices are reset before the layout checks, so they read -1 even when the method
		// returns early because a layout is missing.
		firstVisibleIndex = -1;
		firstAlertIndex = -1;
		lastSelectedEventIndex = -1;
		secondAlertIndex = -1;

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

			this.earthquakeList = new ArrayList<>();
			// Build earthquakeList
			for (AlertStruct alert : AlertManager.alerts) {
				if (alert.isDismissed || alert.alertType != 0) continue;
				this.earthquakeList.add(alert.eqDataStruct);
			}

			if (earthquakeList.size() > 0) {
				// The bar is shown when alerts are enabled, or otherwise only when split mode is
				// not active.
				if (isAlertsEnabled) {
					topLayout.setVisibility(View.VISIBLE);
				} else if (!isSplitActive()) {
					topLayout.setVisibility(View.VISIBLE);
				}

				isZeroValid = true;

				// Ensure firstAlertQuakeId is initialized
				if (firstAlertQuakeId > -1) {
					// The zone alert is found again by quake id rather than by position, so the
					// same quake stays shown after the list is rebuilt. For example, id 42 at
					// position 3 moves to position 2 after an earlier alert is dismissed. If the
					// id is gone, the first alert is used.
					firstAlertIndex = indexOfEarthquake(firstAlertQuakeId, earthquakeList);
					if (firstAlertIndex < 0) {
						firstAlertIndex = 0;
						firstAlertQuakeId = earthquakeList.get(firstAlertIndex).id;
					}
				} else {
					firstAlertIndex = 0;
					firstAlertQuakeId = earthquakeList.get(firstAlertIndex).id;
				}

				// This runs while the zone next button is still hidden from above, so detail text
				// is written here only when typeZeroCount is 1.
				updateAlertDetail(0);

				if (this.alertManager.typeZeroCount > 1) {
					// Buttons setup
					if (firstAlertIndex == 0) {
						btn1.setVisibility(View.VISIBLE);
						btn2.setVisibility(View.GONE);
						btn3.setVisibility(View.GONE);
						btn.setVisibility(View.GONE);
						textView.setText(earthquakeList.size() + " " + getString(StringIds.alertsLabel));
					} else {
						btn1.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						updateNavButtons(0);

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

			this.firstAlertQuakeId = -1;
			stopSecondTimer();
		}

		if (this.alertManager.typeOneCount > 0) {
			this.eqList = new ArrayList<>();
			// Build eqList
			for (AlertStruct alert : AlertManager.alerts) {
				if (alert.isDismissed || alert.alertType != 1)
					continue;
				eqList.add(alert.eqDataStruct);
			}

			if (eqList.size() > 0) {
				if (isAlertsEnabled) {
					listLayout.setVisibility(View.VISIBLE);
				} else if (!isSplitActive()) {
					listLayout.setVisibility(View.VISIBLE);
				}
				isOneValid = true;

				if (this.magnitudeAlertId > -1) {
					// This is the same id-based lookup as for zone alerts, falling back to the
					// first magnitude alert when the id is no longer listed.
					secondAlertIndex = indexOfEarthquake(magnitudeAlertId, eqList);
					if (secondAlertIndex < 0) {
						secondAlertIndex = 0;
						magnitudeAlertId = eqList.get(secondAlertIndex).id;
					}
				} else {
					secondAlertIndex = 0;
					magnitudeAlertId = eqList.get(secondAlertIndex).id;
				}

				updateAlertDetail(1);

				if (this.alertManager.typeOneCount > 1) {
					if (secondAlertIndex == 0) {
						magBtn1.setVisibility(View.VISIBLE);
						magBtn2.setVisibility(View.GONE);
						magBtn3.setVisibility(View.GONE);
						magBtn.setVisibility(View.GONE);
						magTextView.setText(eqList.size() + " " + getString(StringIds.alertsLabel));
					} else {
						magBtn1.setVisibility(View.GONE);
						magBtn.setVisibility(View.VISIBLE);
						updateNavButtons(1);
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

	private static void clearDetailFlag(StartupStatus activity) {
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
		if (alertType == 0) {
			TextView textView = (TextView) findViewById(ResourceIds.zoneAlertText);
			if (firstAlertIndex > earthquakeList.size() - 1) {
				textView.setText(getString(StringIds.noAlertLabel));
			} else {
				boolean canShow = false;
				if (this.alertManager.typeZeroCount == 1
						|| this.findViewById(ResourceIds.zoneNextButton).getVisibility() == View.VISIBLE) {
					canShow = true;
				}

				if (canShow) {
					EqDataStruct earthquake = earthquakeList.get(firstAlertIndex);
					// The time shows at minute resolution as relative text for up to a week, after
					// which an absolute date is shown.
					CharSequence dateString = DateUtils.getRelativeDateTimeString(appContext,
							earthquake.time.getTime(),
							DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);

					textView.setText(
							earthquake.mag + " " + earthquake.magtype + "-" + earthquake.flynn_region + "-" + dateString);
				}
			}
		} else if (alertType == 1) {
			TextView textView = (TextView) findViewById(ResourceIds.magAlertText);
			if (secondAlertIndex > eqList.size() - 1) {
				textView.setText(getString(StringIds.noAlertLabel));
			} else {

				boolean canShow = false;
				if (this.alertManager.typeOneCount == 1
						|| this.findViewById(ResourceIds.magNextButton).getVisibility() == View.VISIBLE) {
					canShow = true;
				}

				if (canShow) {
					EqDataStruct earthquake = eqList.get(secondAlertIndex);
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
		if (alertType == 0) {
			Button btn = (Button) findViewById(ResourceIds.zoneNextButton);
			btn.setVisibility(View.GONE);
			btn = (Button) findViewById(ResourceIds.zonePrevButton);
			btn.setVisibility(View.GONE);
			if (alertManager.typeZeroCount > 1) {
				btn = (Button) findViewById(ResourceIds.zoneNextButton);
				btn.setVisibility(View.VISIBLE);
				btn = (Button) findViewById(ResourceIds.zonePrevButton);
				btn.setVisibility(View.VISIBLE);

				if (firstAlertIndex == 0) {
					btn = (Button) findViewById(ResourceIds.zonePrevButton);
					btn.setEnabled(false);
					btn = (Button) findViewById(ResourceIds.zoneNextButton);
					btn.setEnabled(true);
				} else {
					if (firstAlertIndex >= earthquakeList.size() - 1) {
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


		} else if (alertType == 1) {
			Button btn = (Button) findViewById(ResourceIds.magNextButton);
			btn.setVisibility(View.GONE);
			btn = (Button) findViewById(ResourceIds.magPrevButton);
			btn.setVisibility(View.GONE);
			if (alertManager.typeOneCount > 1) {
				btn = (Button) findViewById(ResourceIds.magNextButton);
				btn.setVisibility(View.VISIBLE);
				btn = (Button) findViewById(ResourceIds.magPrevButton);
				btn.setVisibility(View.VISIBLE);
				if (secondAlertIndex == 0) {
					btn = (Button) findViewById(ResourceIds.magPrevButton);
					btn.setEnabled(false);
					btn = (Button) findViewById(ResourceIds.magNextButton);
					btn.setEnabled(true);
				} else {
					if (secondAlertIndex >= eqList.size() - 1) {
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


}
