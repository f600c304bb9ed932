/*
 * Draws a selected quake on a Google map: a red marker at the point opposite it on the globe, plus
 * markers and red lines to related quakes from EqMessagingService.overlays. The marker's HTML
 * snippet holds wave-timing text, and a blue circle is added for magnitude 5.0 and up. onMapReady
 * sets the map type, builds the MARKER_TUNNEL_EQ collection, loads or drops the KML layer, clamps
 * AppConfig.eventCount and calls showWaveFor. Each WaveMarkerTask clears the map on the UI thread,
 * fills the shared EqUtils.nearbyOverlays on a worker thread, then draws on the UI thread.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.DateFormatter;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.kml.KmlLayer;

/**
 * Map fragment that shows the selected quake's antipodal marker, the related nearby quakes with
 * lines to them, and, in fullscreen only, the plates KML layer.
 */
public class EqMapFragment extends SupportMapFragment implements
		OnMapReadyCallback {
	/**
	 * Set in onMapReady; most methods and both tasks return early while it is null, because they
	 * can run before the map exists.
	 */
	public GoogleMap map;
	/**
	 * The view built by SupportMapFragment in onCreateView, handed back by the getView override.
	 */
	private View rootView;
	/**
	 * Current KML layer, or null when none is shown. MapLoadTask assigns it on a worker thread,
	 * and the UI thread clears it in cancelLoader, updateLoader and MapLoadTask.onPreExecute.
	 */
	KmlLayer loader = null;
	/**
	 * Owns the MARKER_TUNNEL_EQ collection. It is null between removeWaveMarker and addWaveMarker,
	 * and WaveMarkerTask.onPostExecute draws nothing while it is null.
	 */
	MarkerManager markers = null;
	/**
	 * The last WaveMarkerTask started by showWaveFor. It is cancelled and replaced on each call,
	 * so a newer selection stops the older task from drawing.
	 */
	private WaveMarkerTask waveTask = null;

	public EqMapFragment() {
	}

	/**
	 * Attaches a finished layer with a feature click listener that discards the feature. A null
	 * layer from a failed load is skipped.
	 */
	private void bindLoader(KmlLayer l) {
		if (l != null) {
			l.setOnFeatureClickListener(EqMapFragment::ignoreResult);
			l.addLayerToMap();
		}
	}

	/**
	 * Compares AppConfig.mapTypeName with the localized names in string resources and picks a map
	 * type. Any name that matches none of them gets hybrid, the same as the hybrid entry. Does
	 * nothing without a map.
	 */
	private void applyMapType() {

		if (map == null)
			return;
		if (AppConfig.mapTypeName.equals(getResources().getString(
				R.string.mapTypeNormal))) {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if (AppConfig.mapTypeName.equals(getResources().getString(
				R.string.mapTypeTerrain))) {
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if (AppConfig.mapTypeName.equals(getResources().getString(
				R.string.mapTypeSatellite))) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if (AppConfig.mapTypeName.equals(getResources().getString(
				R.string.mapTypeHybrid))) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}
	}

	/**
	 * Feature click listener for the KML layer; the clicked feature is discarded.
	 */
	private static void ignoreResult(Feature result) {
	}

	/**
	 * Animates to the point opposite the selected quake at zoom 5 when toZoom is set, else zoom 1.
	 * It returns without moving when the map is null, isNotified or isAutoRefresh is false, or
	 * eventCount is not a valid index into overlays.
	 */
	private void moveCameraToSelected(boolean toZoom) {
		if (null == this.map) {
			return;
		}
		if (!AppConfig.isNotified) {
			return;
		}
		if (AppConfig.eventCount < 0) {
			return;
		}

		MyOverlay myOverlay = null;
		if (null != this.map && EqMessagingService.overlays.size() > 0) {
			if (EqMessagingService.overlays.size() > 0) {
				if ((AppConfig.eventCount >= 0)
						&& (AppConfig.eventCount < EqMessagingService.overlays.size())) {
					myOverlay = EqMessagingService.overlays.get(AppConfig.eventCount);
				}
			}
		}
		if (null == myOverlay) {
			return;
		}
		if (!AppConfig.isAutoRefresh) {
			return;
		}
		if (null != this.map) {
			// center on the opposite side of the globe
			double newLon = myOverlay.eqDataStruct.lon;
			// Negates the latitude and shifts the longitude 180 degrees toward the other
			// hemisphere. For example, 35, 140 becomes -35, -40, and -20, -70 becomes 20, 110. A
			// longitude of exactly 0 takes the else branch and becomes 180.
			if (myOverlay.eqDataStruct.lon > 0) {
				newLon -= 180;
			} else {
				newLon += 180;
			}
			LatLng selectedEqLatLon = new LatLng(
					myOverlay.eqDataStruct.lat * -1, newLon);
			if (toZoom) {
				this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						selectedEqLatLon, 5f));
			} else {
				this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(
						selectedEqLatLon, 1f));
			}
		}
	}

	/**
	 * Returns the view kept by onCreateView; null before that has run.
	 */
	@Override
	public View getView() {
		return rootView;
	}

	/**
	 * Keeps the KML layer in line with AppConfig.isPlatesOverlayShown. When the flag is off, the
	 * layer is removed and forgotten. When it is on and no layer is held, a load starts.
	 */
	void updateLoader() {
		if (!AppConfig.isPlatesOverlayShown) {
			if (this.loader != null) {
				this.loader.removeLayerFromMap();
				this.loader = null;
			}
		} else {
			if (this.loader == null) {
				// RawIds.MAP_KIND is passed to the KmlLayer constructor as the resource to parse.
				new MapLoadTask(RawIds.MAP_KIND, 2).execute();
			}
		}
	}

	/**
	 * Clears the collection's markers and drops the manager, so addWaveMarker must run before
	 * WaveMarkerTask can draw again. Lines and circles are not touched here; callers clear the map
	 * for those.
	 */
	void removeWaveMarker() {
		if (this.markers != null) {
			if (this.markers.getCollection("MARKER_TUNNEL_EQ") != null) {
				this.markers.getCollection("MARKER_TUNNEL_EQ")
						.clear();
			}
		}
		this.markers = null;
	}

	/**
	 * Builds a fresh MarkerManager on the current map with the one collection WaveMarkerTask draws
	 * into, and sets its info window and tap handling. Neither map nor getActivity() is checked
	 * here, so both must be present.
	 */
	void addWaveMarker() {
		this.markers = new MarkerManager(this.map);
		this.markers.newCollection("MARKER_TUNNEL_EQ");
		MarkerManager.Collection col = this.markers
				.getCollection("MARKER_TUNNEL_EQ");
		// One info view is inflated per adapter and refilled for every marker shown.
		col.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			private final View infoView = inflater.inflate(
					LayoutIds.markerInfoWindow, null);

			@Override
			public View getInfoContents(Marker arg0) {
				// Never consulted, because getInfoWindow always returns a view, which replaces the
				// whole window.
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				
				// The title is set as plain text. The snippet is parsed as HTML, so the <br/>, <b>
				// and <i> tags built by WaveMarkerTask render as formatting.
				String txt = marker.getTitle();
				TextView titleView = (TextView) this.infoView
						.findViewById(ViewIds.infoTitle);
				if (titleView != null&&txt!=null) {
					titleView.setText(new SpannableString(txt));
				}
				txt = marker.getSnippet();
				TextView snippetView = (TextView) this.infoView
						.findViewById(ViewIds.infoSnippet);
				if (snippetView != null&&txt!=null) {
					snippetView.setText(Html.fromHtml(txt),TextView.BufferType.SPANNABLE);
				}
				return this.infoView;
			}
		});
		// Tapping an info window opens a title-less dialog with a newly inflated copy of the same
		// layout, filled the same way as getInfoWindow.
		col.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				if (marker == null) {
					return;
				}
				// display large markerInfoWindowView
				final Dialog mDialog = new Dialog(getActivity());
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				View v = LayoutInflater.from(getActivity()).inflate(
						LayoutIds.markerInfoWindow, null);
				mDialog.setContentView(v);
				String txt = marker.getTitle();
				TextView titleView = (TextView) v.findViewById(ViewIds.infoTitle);
				if (titleView != null&&txt!=null) {
					titleView.setText(new SpannableString(txt));
				}
				txt = marker.getSnippet();
				TextView snippetView = (TextView) v.findViewById(ViewIds.infoSnippet);
				if (	snippetView!=null&&txt!=null) {
					snippetView.setText(Html.fromHtml(txt),TextView.BufferType.SPANNABLE);
				}
				mDialog.show();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Removes the KML layer from the map and forgets it; does nothing when no layer is held.
	 */
	public void cancelLoader() {
		if (this.loader != null) {
			this.loader.removeLayerFromMap();
			this.loader = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps SupportMapFragment's own map view so the getView override returns it.
		this.rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		return rootView;
	}

	/**
	 * Builds the KmlLayer off the UI thread and attaches it to the map on the UI thread.
	 */
	private class MapLoadTask extends AsyncTask<String, Void, KmlLayer> {

		private final int variant;
		/**
		 * Raw resource id handed to KmlLayer.
		 */
		private final int kind;

		public MapLoadTask( int kind, int variant) {
			this.kind = kind;
			this.variant = variant;
		}

		/**
		 * Parses the KML off the UI thread and assigns loader directly, so loader is set before
		 * onPostExecute attaches it. Parse, I/O and null-pointer errors are printed and yield
		 * null, which bindLoader skips.
		 */
		@Override
		protected KmlLayer doInBackground(String... url) {
			
			try {
				if (EqMapFragment.this.map != null) {
					EqMapFragment.this.loader = new KmlLayer(
							EqMapFragment.this.map, this.kind,
							EqMapFragment.this.getContext(),
							EqMapFragment.this.markers, null, null, null, null);
					return EqMapFragment.this.loader;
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

		/**
		 * Runs on the UI thread, where the layer is added to the map; a NullPointerException here
		 * is swallowed silently.
		 */
		@Override
		protected void onPostExecute(KmlLayer layer) {
			try {
				EqMapFragment.this.bindLoader(layer);
			} catch (NullPointerException e) {
			}
		}

		/**
		 * Takes any previous layer off the map before parsing starts, so two layers are never
		 * drawn together.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if ((EqMapFragment.this.map != null)) {
				if (EqMapFragment.this.loader != null) {
					EqMapFragment.this.loader.removeLayerFromMap();
					EqMapFragment.this.loader = null;
				}
			}
		}
	}

	/**
	 * Removes the KML layer and the wave markers before the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		this.cancelLoader();
		this.removeWaveMarker();
		super.onDestroy();
	}

	/**
	 * Runs once the map exists. It applies the map type, creates the marker collection and syncs
	 * the KML layer, then picks and draws the selected quake.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		if (this.map != null){
			this.applyMapType();
			this.addWaveMarker();
			this.updateLoader();
			// Pulls an out-of-range index back to the last overlay. For example, eventCount 7 with
			// 5 overlays becomes 4. With no overlays it becomes -1, which the checks below treat
			// as no selection.
			if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
				AppConfig.eventCount = EqMessagingService.overlays.size() - 1;
			}
			if (null != this.map && EqMessagingService.overlays.size() > 0) {
				if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
					AppConfig.eventCount = 0;
				}
				if (EqMessagingService.overlays.size() > 0) {
					// check if the event still exists in the overlays and replace
					// with position 0
					if (AppConfig.eventCount >= EqMessagingService.overlays.size()) {
						AppConfig.eventCount = 0;
					}
				}
			}
			MyOverlay selectedMyOverlay = null;
			// Selects an overlay only for an index inside the list. Otherwise only the empty
			// marker collection and the KML layer are set up.
			if (AppConfig.eventCount >= 0) {
				if (EqMessagingService.overlays.size() > 0) {
					if ((AppConfig.eventCount >= 0)
							&& (AppConfig.eventCount < EqMessagingService.overlays.size())) {
						selectedMyOverlay = EqMessagingService.overlays.get(AppConfig.eventCount);
					}
				}
			}
			if (selectedMyOverlay != null) {
				showWaveFor(selectedMyOverlay.eqDataStruct);
			}
		}
	}

	/**
	 * Cancels any earlier task and clears its drawings, then runs a new task on the thread pool
	 * rather than AsyncTask's serial default. Without a map, nothing new starts.
	 */
	public void showWaveFor(EqDataStruct dataStruct) {
		this.cancelWaveTask();
		if (this.map == null)
			return;
		this.waveTask = new WaveMarkerTask(dataStruct);
		this.waveTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sets the task's own bail flag and also cancels the AsyncTask, so neither filtering nor
	 * onPostExecute draws. Only when a task existed and the map is ready are markers, lines,
	 * circles and nearbyOverlays wiped; removeWaveMarker leaves markers null until the next
	 * onPreExecute.
	 */
	public void cancelWaveTask() {
		if (this.waveTask != null) {
			this.waveTask.cancel();
			this.waveTask.cancel(true);
			this.waveTask = null;
			if (this.map == null)
				return;
			this.removeWaveMarker();
			this.map.clear();
			// nearbyOverlays is also filled by WaveMarkerTask on a worker thread, so it is cleared
			// under the same lock.
			synchronized (EqUtils.nearbyOverlays) {
				EqUtils.nearbyOverlays.clear();
			}
		}
	}

	/**
	 * Draws one quake's opposite-point marker and its related quakes. It is started only through
	 * showWaveFor and stopped through cancelWaveTask.
	 */
	private class WaveMarkerTask extends AsyncTask<Object, Void, Object> {

		/**
		 * The selected quake; its lat, lon, mag, time, magtype and flynn_region feed every stage.
		 */
		final EqDataStruct quake;
		/**
		 * Opposite-point position computed in the constructor, used for the marker, the lines, the
		 * circle and the distances.
		 */
		double markerLat = 0.0;
		double markerLon = 0.0;
		/**
		 * Stop flag set by cancel(). It is checked before filtering, on each overlay, and before
		 * drawing; onPreExecute also sets it when there is no map.
		 */
		boolean bail;

		WaveMarkerTask(EqDataStruct quake) {
			super();
			this.quake = quake;
			this.bail = false;
			// marker sits on the opposite side of the globe
			this.markerLat = quake.lat * -1;
			// The latitude is negated and the longitude moved by 179.9 toward the other side. For
			// example, lat 35, lon 140 gives -35, -39.9, and lon -70 gives 109.9. A longitude of
			// exactly 0 takes the else branch and gives 179.9.
			if (quake.lon > 0) {
				this.markerLon = quake.lon - 179.9;
			} else {
				this.markerLon = quake.lon + 179.9;
			}

		}

		void cancel() {
			this.bail = true;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// A task cancelled before it starts returns here without taking the semaphore.
			if (this.bail) {
				return null;
			}
			// collect the overlays related to the selected quake
			EqMessagingService.acquireSemaphore();
			synchronized (EqUtils.nearbyOverlays) {
				for (MyOverlay each : EqMessagingService.overlays) {
					if (this.bail) {
						break;
					}
					if (each == null) {
						continue;
					}
					// Overlays below magnitude 2.0 are skipped. Double.compare ranks NaN above
					// every number, so a NaN magnitude passes this test and the >= tests below.
					if (Double
							.compare(each.eqDataStruct.mag, 2.0) < 0) {
						continue;
					}
					if (EqUtils.isInTunnelRange(this.quake,
							each.eqDataStruct)) {
						// An overlay later than the selected quake is kept only when the selected
						// quake is 5.0 or more. For example, a 5.2 quake keeps its later 3.0
						// shocks in range, but a 4.8 quake keeps none.
						if (quake.time.getTime()
								- each.eqDataStruct.time.getTime() < 0) {
							if (Double.compare(quake.mag,
									5.0) >= 0) {
								EqUtils.nearbyOverlays.add(each);
							}
						} else {
							// An earlier or same-time overlay must itself be 5.0 or more, and the
							// selected quake at least 2.0. For example, a 6.1 shock an hour before
							// a selected 3.0 is kept.
							if (Double
									.compare(each.eqDataStruct.mag,
											5.0) >= 0
									&& Double.compare(
											quake.mag, 2.0) >= 0) {
								EqUtils.nearbyOverlays.add(each);
							}
						}
					}
				}

			}
			EqMessagingService.releaseSemaphore();
			return null;
		}

		/**
		 * Not called after AsyncTask.cancel. Each early return skips the camera move at the end,
		 * which runs only when bail is set or drawing completes.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (!this.bail) {
				if (EqMapFragment.this.map == null) {
					return;
				}
				if (EqMapFragment.this.markers == null) {
					return;
				}
				if (EqMapFragment.this.markers
						.getCollection("MARKER_TUNNEL_EQ") == null) {
					return;
				}
				if (this.quake == null) {
					return;
				}
				// Phase windows are offsets from the quake time in ms. Direct runs 20 to 25 min
				// and first reflection 25 min to 2500000 ms (about 41.7 min). Second reflection
				// runs 2500000 to 3500000 ms, interference 3500000 to 3900000 ms (65 min), and
				// amplification 65 to 110 min.
				long epoch = this.quake.time.getTime();
				long now = System.currentTimeMillis();
				long tmax_direct_begin = epoch + 20 * 60 * 1000;
				long tmax_direct_end = tmax_direct_begin + 5 * 60 * 1000;

				long tmax_reflexion_1_begin = epoch + 25 * 60 * 1000;
				long tmax_reflexion_1_end = tmax_reflexion_1_begin + 10 * 100000;

				long tmax_reflexion_2_begin = epoch + 2500000;
				long tmax_reflexion_2_end = tmax_reflexion_2_begin + 10 * 100000;
				long tmax_interf_begin = epoch + 3500000;
				long tmax_interf_end = tmax_interf_begin + 1 * 400000;
				long tmax_amp_begin = epoch + 65 * 60 * 1000;
				long tmax_amp_end = tmax_amp_begin + 45 * 60 * 1000;
				MarkerOptions oMS = new MarkerOptions();
				// Hue 0 gives the red default marker for the opposite point.
				oMS.icon(BitmapDescriptorFactory.defaultMarker(0));
				String tempStringCommented = "", fullSnippet = "";
				// The first two entries are joined with " : " as a placeholder snippet, replaced
				// later by setSnippet.
				String[] dec = EqUtils.formatCoordinates(this.markerLat, this.markerLon);

				LatLng antipodePosition = new LatLng(this.markerLat, this.markerLon);
				oMS.position(antipodePosition);
				Marker tunnelEqMarker = null;
				// A NullPointerException, for instance getActivity() returning null, is printed;
				// the null check below then ends drawing.
				try {
					tunnelEqMarker = EqMapFragment.this.markers
							.getCollection("MARKER_TUNNEL_EQ").addMarker(oMS
                                    .snippet(dec[0] + " : " + dec[1])
                                    .title("@ "+ getActivity().getString(R.string.magnitudeLabel)+" " + this.quake.mag + " "+this.quake.magtype+"-"+ this.quake.flynn_region+" - "+DateFormatter.format(this.quake.time, AppConfig.dateFormatPattern + " "
                                            + AppConfig.timeFormatPattern))
							);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				if (tunnelEqMarker == null) {
					return;
				}

					// The watch section is added only for magnitude 5.0 or more while now is at or
					// before the amplification end, 110 min after the quake.
					tempStringCommented = "<p>";
					if ( (Double.compare(this.quake.mag, 5.0) >= 0)
							&& (now <= tmax_amp_end)) {// watch mode until the amplification window ends
						long timeLeftWatchModeMs = tmax_amp_end - now;
						// Integer division truncates; for example, 5430000 ms left shows 90
						// minutes.
						int timeLeftWatchModeMn = (int) (timeLeftWatchModeMs / (60 * 1000));
                        tempStringCommented = "<p><br/>"
                                + "Watch mode("
                                + " expires in "
                                + timeLeftWatchModeMn
                                + " minute(s)"
                                + "):";
						// Each phase reads ETA up to its start, Ongoing inside its window, and
						// Passed after. The ETA uses getRelativeTimeSpanString with minute
						// resolution, giving text such as "in 5 minutes".
						if (now <= tmax_direct_begin) {
							tempStringCommented += "<br/>Direct wave ETA: "
                                    + DateUtils.getRelativeTimeSpanString(tmax_direct_begin, now, DateUtils.MINUTE_IN_MILLIS);
						}
						else if (   (now > tmax_direct_begin )
								&& (now <= tmax_direct_end)   ) {
							tempStringCommented += "<br/>Direct wave: Ongoing";
						}
						else {
							tempStringCommented += "<br/>Direct wave: Passed";
						}
						if (now <= tmax_reflexion_1_begin) {
							tempStringCommented += "<br/>First Reflection waves ETA: "
                                    + DateUtils.getRelativeTimeSpanString(tmax_reflexion_1_begin, now, DateUtils.MINUTE_IN_MILLIS);
						}
						else if (   (now > tmax_reflexion_1_begin  )
								&& (now <= tmax_reflexion_1_end) ) {
							tempStringCommented += "<br/>First Reflection waves: Ongoing";
						}
						else {
							tempStringCommented += "<br/>First Reflection waves: Passed";
						}
						if (now <= tmax_reflexion_2_begin) {
							tempStringCommented += "<br/>Second Reflection waves ETA: "
                                    + DateUtils.getRelativeTimeSpanString(tmax_reflexion_2_begin, now, DateUtils.MINUTE_IN_MILLIS);
						}
						else if (   (now > tmax_reflexion_1_begin  )
								&& (now <= tmax_reflexion_2_end) ) {
							tempStringCommented += "<br/>Second Reflection waves: Ongoing";
						}
						else {
							tempStringCommented += "<br/>Second Reflection waves: Passed";
						}
						if (now <= tmax_interf_begin) {
							tempStringCommented += "<br/>Interference ETA: "
                                    + DateUtils.getRelativeTimeSpanString(tmax_interf_begin, now, DateUtils.MINUTE_IN_MILLIS);
						}
						else if (   (now > tmax_interf_begin  )
								&& (now <= tmax_interf_end) ) {
							tempStringCommented += "<br/>Interference: Ongoing";
						}
						else {
							tempStringCommented += "<br/>Interference: Passed";
						}
						if (now <= tmax_amp_begin) {
							tempStringCommented += "<br/>Max. Amplification window ETA: "
                                    + DateUtils.getRelativeTimeSpanString(tmax_amp_begin, now, DateUtils.MINUTE_IN_MILLIS);
						}
						else if (   (now > tmax_amp_begin )
                                    && (now <= tmax_amp_end)  ) {
							tempStringCommented += "<br/>Max. Amplification window: Ongoing";
                        }
						else {
							tempStringCommented += "<br/>Max. Amplification window: Passed";
						}
					}

					// Collects one HTML entry per nearby quake, appended after the watch text.
					StringBuilder nearbyQuakes2 = new StringBuilder();
					String labelNearbyQuakes = "";
					if (EqUtils.nearbyOverlays.size() == 0) {
						labelNearbyQuakes = "";
					} else {
						labelNearbyQuakes = "<br/>" + getActivity().getString(R.string.labelAlsoNearby);
					}

					LatLng myEqLatLon = new LatLng(markerLat, markerLon);

					// Ends up holding the before or after text of the last quake in the loop,
					// which is the one label in the heading. For example, an earlier quake
					// followed by a later one gives after.
					String label = "";
					synchronized (EqUtils.nearbyOverlays) {
						for (MyOverlay j : EqUtils.nearbyOverlays) {
							MarkerOptions oM = new MarkerOptions();
							// Bands are <= 4.9 low, above 4.9 up to 6.9 mid, and above 6.9 high;
							// for example, 5.0 is mid and 7.0 is high. A NaN magnitude matches no
							// band and keeps the default icon.
							if (j.eqDataStruct.mag <= 4.9) {
								if (AppConfig.markerStyleName.equals(getActivity().getString(R.string.markerStyleDefault))) {
									oM.icon(BitmapDescriptorFactory
											.fromResource(DrawableIds.markerLowA));
								} else {
									oM.icon(BitmapDescriptorFactory
											.fromResource(DrawableIds.markerLowB));
								}
							} else if (j.eqDataStruct.mag > 4.9
									&& j.eqDataStruct.mag <= 6.9) {
								if (AppConfig.markerStyleName.equals(getActivity().getString(R.string.markerStyleDefault))) {
									oM.icon(BitmapDescriptorFactory
											.fromResource(DrawableIds.markerMidA));
								} else {
									oM.icon(BitmapDescriptorFactory
											.fromResource(DrawableIds.markerMidB));
								}

							} else if (j.eqDataStruct.mag > 6.9) {
								if (AppConfig.markerStyleName.equals(getActivity().getString(R.string.markerStyleDefault))) {
									oM.icon(BitmapDescriptorFactory
											.fromResource(DrawableIds.markerHighA));
								} else {
									oM.icon(BitmapDescriptorFactory
											.fromResource(DrawableIds.markerHighB));
								}
							}

							// Default-style icons are centered on the point; the other style
							// anchors at bottom center.
							if (AppConfig.markerStyleName.equals(getActivity().getString(R.string.markerStyleDefault))) {
								oM.anchor(0.5f, 0.5f);
							} else {
								oM.anchor(0.5f, 1f);
							}

							LatLng latLon = new LatLng(j.eqDataStruct.lat,
                                    j.eqDataStruct.lon);
							oM.position(latLon);
							// Later than the selected quake reads as after; an equal time counts
							// as before.
							if ((j.eqDataStruct.time.getTime()
									- this.quake.time.getTime()) > 0) {
								label = getActivity().getString(R.string.labelAfter);
							}

							else {
								label = getActivity().getString(R.string.labelBefore);
							}
							LatLng quakeLoc = new LatLng(
									j.eqDataStruct.lat,
									j.eqDataStruct.lon);
							// Distance is measured from the opposite-point marker, not from the
							// selected quake's own position.
							final int distance = EqUtils
									.distanceKm(myEqLatLon, quakeLoc);
							if (AppConfig.unitSystem.equals("metric")) {
								nearbyQuakes2.append(
										"<br /><b>* ").append(j.eqDataStruct.mag)
										.append(" ")
										.append(j.eqDataStruct.magtype)
										.append("-").append(j.eqDataStruct.flynn_region)
										.append("</b> @ ").append(distance)
										.append(" km");
							} else {
								// Any unitSystem other than "metric" shows miles: km times
								// AppConfig.milesPerKm, rounded to 0 places. For example, a factor
								// of 0.6214 turns 1000 km into 621.
								final int distance_mi = (int) EqUtils
										.round(distance * AppConfig.milesPerKm, 0);
								nearbyQuakes2.append("<br /><b>* ").append(j.eqDataStruct.mag)
										.append(" ").append(j.eqDataStruct.magtype)
										.append("-").append(j.eqDataStruct.flynn_region)
										.append("</b> @ ").append(distance_mi)
										.append(" mi");
							}

							// Earlier or same-time quakes get a relative phrase measured from the
							// selected quake's time. Later ones get only a line break, followed by
							// the window text below.
							if (j.eqDataStruct.time.getTime() <= this.quake.time
									.getTime()) {
								String timeAgo = DateUtils.getRelativeTimeSpanString(j.eqDataStruct.time.getTime(), this.quake.time.getTime(), 0).toString();
								nearbyQuakes2.append("<br />").append(timeAgo);
							} else {
								nearbyQuakes2.append("<br />");
							}
							// Milliseconds from the selected quake to this one; positive only for
							// later quakes.
							long distance_secs = (j.eqDataStruct.time.getTime() - this.quake.time
									.getTime());
							if (distance_secs > 0) {
								// The buckets use the same limits as the watch windows, and a
								// value exactly on a limit, such as 25 min, lands in the earlier
								// bucket. For example, 30 min reads First Reflection, in 30
								// minutes. Beyond 110 min only the minutes are shown.
								if ((distance_secs >= (20 * 60 * 1000))
										&& (distance_secs <= (25 * 60 * 1000))) {
									int distance_secs_int = (int) (distance_secs / (60 * 1000));
									nearbyQuakes2
											.append(" ( in Direct Wave time window - in ")
											.append(distance_secs_int)
											.append(" minutes)");

								} else if ((distance_secs >= (25 * 60 * 1000))
										&& (distance_secs <= 2500000)) {
									int distance_secs_int = (int) (distance_secs / (60 * 1000));
									nearbyQuakes2
											.append(" ( in First Reflection Wave time window - in ")
											.append(distance_secs_int)
											.append(" minutes)");
								} else if ((distance_secs >= 2500000)
										&& (distance_secs <= 3500000)) {
									int distance_secs_int = (int) (distance_secs / (60 * 1000));
									nearbyQuakes2
											.append(" ( in Second Reflection Wave time window  - in ")
											.append(distance_secs_int)
											.append(" minutes)");

								} else if ((distance_secs >= 3500000)
										&& (distance_secs <= (65 * 60 * 1000))) {
									int distance_secs_int = (int) (distance_secs / (60 * 1000));
									nearbyQuakes2
											.append(" ( in Interference time window - in ")
											.append(distance_secs_int)
											.append(" minutes)");
								} else if ((distance_secs >= (65 * 60 * 1000))
										&& (distance_secs <= (110 * 60 * 1000))) {
									int distance_secs_int = (int) (distance_secs / (60 * 1000));
									nearbyQuakes2
											.append(" ( in Max. Amplification time window - in ")
											.append(distance_secs_int)
											.append(" minutes)");
								} else {
									int distance_secs_int = (int) (distance_secs / (60 * 1000));
									nearbyQuakes2.append(" ( in ")
											.append(distance_secs_int)
											.append(" minutes)");
								}
							}
							// marker for the nearby quake
							dec = EqUtils.formatCoordinates(
									j.eqDataStruct.lat,
									j.eqDataStruct.lon);
							// Nearby marker: the title is magnitude, type and region, and the
							// snippet is the local date and time followed by coordinates.
							EqMapFragment.this.markers
									.getCollection("MARKER_TUNNEL_EQ").addMarker(oM
									.snippet(DateFormatter.format(j.eqDataStruct.time,
											AppConfig.dateFormatPattern
													+ " "
													+ AppConfig.timeFormatPattern) + "<br/>" + dec[0] + " : " + dec[1])
									.title(j.eqDataStruct.mag + " " + j.eqDataStruct.magtype + "-"
											+ j.eqDataStruct.flynn_region));

							// line from the tunnel marker to the nearby quake
							PolylineOptions line = new PolylineOptions().add(
									antipodePosition, latLon).width(2).color(Color.RED);
							EqMapFragment.this.map.addPolyline(line);

						}
					}

					// Blue circle of 3500000 m, i.e. 3500 km, around the opposite point, drawn
					// only for magnitude 5.0 and up.
					if (   Double.compare(this.quake.mag, 5.0) >= 0) {
						CircleOptions oCircle = new CircleOptions().strokeWidth(1)
								.center(myEqLatLon).strokeColor(Color.BLUE)
								.radius(3500000);// radius in meters
						EqMapFragment.this.map
								.addCircle(oCircle);
					}

					// The nearby heading and its before or after label appear only when at least
					// one quake was collected.
					if (!labelNearbyQuakes.equals("")) {
						tempStringCommented += labelNearbyQuakes + "</b>( <i>" + label + "</i>):";
					}
					fullSnippet = tempStringCommented + nearbyQuakes2;

					fullSnippet += "</p>";
					// Swaps in the full snippet and opens the window, so the adapter's
					// getInfoWindow renders the HTML.
					tunnelEqMarker.setSnippet(fullSnippet);
					tunnelEqMarker.showInfoWindow();

				// Adds back the KML layer that onPreExecute removed, since its map.clear() also
				// wiped the layer's drawings.
				if (EqMapFragment.this.loader != null) {
					try {
						EqMapFragment.this.loader.addLayerToMap();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			EqMapFragment.this.moveCameraToSelected(false);
		}

		/**
		 * Runs on the UI thread before filtering. It empties nearbyOverlays, takes the KML layer
		 * off, clears every marker, line and circle, and rebuilds the collection. With no map or
		 * on a NullPointerException it sets bail, so later stages skip their work.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// remove all overlays
			synchronized (EqUtils.nearbyOverlays) {
				EqUtils.nearbyOverlays.clear();
			}
			try {
				if (EqMapFragment.this.map != null) {
					if (EqMapFragment.this.loader != null) {
						EqMapFragment.this.loader.removeLayerFromMap();
					}

					EqMapFragment.this.removeWaveMarker();
					// loader stays non-null after its removal above, which lets onPostExecute add
					// the layer back.
					EqMapFragment.this.map.clear();
					// re-add the wave layer
					EqMapFragment.this.addWaveMarker();
				} else {
					this.cancel();
				}
			} catch (NullPointerException e) {
				this.cancel();
			}
		}
	}
}
