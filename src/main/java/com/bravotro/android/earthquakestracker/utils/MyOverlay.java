/*
 * Wraps one earthquake record for display on a Google map. It builds MarkerOptions with an icon
 * chosen by magnitude band, marker style and selection state, and fades the marker by the quake's
 * age. It adds the marker to a MarkerManager collection and, from a configured magnitude up, draws
 * a circle around it. addMarkerToMapMU first clears any earlier marker and circle, then has
 * createMyOverlay build options through updateMyOverlay. showInfoSelected and the hide methods
 * swap the live marker between selected and normal icons and track this in isShown, which
 * updateMyOverlay reads. Map objects are transient, so a deserialized instance has none until
 * addMarkerToMapMU runs again.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.collections.MarkerManager;
import com.bravotro.android.earthquakestracker.EqDataStruct;
import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.EqMapsActivity;
import com.bravotro.android.earthquakestracker.DrawableIds;
import com.bravotro.android.earthquakestracker.StringIds;

import java.io.Serializable;

public class MyOverlay implements Serializable {

	/**
	 * Set by addMarkerToMapMU even when its context is null; showInfoSelected writes the summary
	 * into this activity's loadingText when both exist.
	 */
	transient EqMapsActivity mapsActivity;
	/**
	 * Holds a new EqDataStruct built from the constructor argument, not the argument itself; later
	 * changes arrive through updateEqDataStruct, which updates this object in place.
	 */
	public final EqDataStruct eqDataStruct;
	/**
	 * Filled by updateMyOverlay and set back to null whenever removeMarkerFromMapMU removes a
	 * marker, so the next createMyOverlay builds fresh options.
	 */
	public transient MarkerOptions markerOptions = null;
	public transient Marker marker;
	public boolean removeFromMap = true;
	public boolean isOnMap = false;

	/**
	 * Set only when the magnitude passes the circle threshold; removeMarkerFromMapMU removes the
	 * circle from the map but keeps the reference.
	 */
	transient Circle mapCircle;

	/**
	 * HTML summary used as the marker snippet; it stays empty until updateMyOverlay runs with
	 * requiresUpdateOfDetails true, which showInfoSelected does.
	 */
	private String details = "";
	/**
	 * Bold relative time on its own, shown under the title in the activity's loadingText.
	 */
	private String detailsDate = "";
	/**
	 * True after showInfoSelected passes its alert and refresh check, and cleared by both hide
	 * methods; updateMyOverlay uses it to pick the selected icons.
	 */
	private boolean isShown = false;
	public boolean isSelected = false;

	public MyOverlay(EqDataStruct eqDataStruct) {
		this.eqDataStruct = new EqDataStruct(eqDataStruct);
		removeFromMap = true;
	}

	/**
	 * A null markerManager returns before anything changes, and a null context returns after
	 * storing the activity. Removing first keeps repeated calls from stacking markers or circles.
	 */
	public void addMarkerToMapMU(Context context, GoogleMap map,
			EqMapsActivity activity, MarkerManager markerManager) {
		if (markerManager == null)
			return;

		this.mapsActivity = activity;

		if (context == null)
			return;

		removeMarkerFromMapMU(markerManager);
		// removeMarkerFromMapMU has just cleared markerOptions if a marker existed, so this
		// rebuilds them with the current fade and icon. A null map leaves markerOptions null and
		// nothing is added.
		createMyOverlay(context, map);
		if (markerOptions != null) {
			// Uses the same collection name that removeMarkerFromMapMU removes from.
			marker = markerManager.getCollection("MARKER_COLLECTION_EQS")
					.addMarker(markerOptions);

			// A circle is drawn only when AppConfig.circleMinMagnitude is neither -1 nor 0 and the
			// magnitude reaches it.
			if (AppConfig.circleMinMagnitude != -1 &&
					AppConfig.circleMinMagnitude != 0 && eqDataStruct.mag >= AppConfig.circleMinMagnitude) {
				// Stroke colour follows the icon bands (up to 4.9, above 4.9 to 6.9, above 6.9),
				// with one shade for the normal and terrain map types and another for every other
				// type.
				int strokeColor = Color.GREEN;
				// The radius in metres grows exponentially with magnitude. For 5.0, exp(5.0/0.999)
				// ≈ 149.158; times 1000 and truncated to long, that gives 149157 m.
				long radius = (long) (Math.exp(eqDataStruct.mag / 0.999) * 1000.0);
				if (eqDataStruct.mag <= 4.9) {
					if (!AppConfig.mapTypeName.equals(context
							.getString(StringIds.mapTypeNormal))
							&& !AppConfig.mapTypeName.equals(context
									.getString(StringIds.mapTypeTerrain))) {
						strokeColor = Color.parseColor("#00e676");
					} else {
						strokeColor = Color.parseColor("#388e3c");
					}
				} else if (eqDataStruct.mag > 4.9 && eqDataStruct.mag <= 6.9) {
					if (!AppConfig.mapTypeName.equals(context
							.getString(StringIds.mapTypeNormal))
							&& !AppConfig.mapTypeName.equals(context
									.getString(StringIds.mapTypeTerrain))) {
						strokeColor = Color.parseColor("#ffff00");
					} else {
						strokeColor = Color.parseColor("#f9a825");
					}
				} else if (eqDataStruct.mag > 6.9) {
					if (!AppConfig.mapTypeName.equals(context
							.getString(StringIds.mapTypeNormal))
							&& !AppConfig.mapTypeName.equals(context
									.getString(StringIds.mapTypeTerrain))) {
						strokeColor = Color.parseColor("#ef5350");
					} else {
						strokeColor = Color.parseColor("#d50000");
					}
				}

				// The circle goes straight onto the map, not into the MarkerManager collection, so
				// only the mapCircle.remove() in removeMarkerFromMapMU takes it off.
				mapCircle = map.addCircle(new CircleOptions()
						.strokeWidth(1)
						.center(new LatLng(eqDataStruct.lat, eqDataStruct.lon))
						.strokeColor(strokeColor).radius(radius));
			}
		}

	}

	/**
	 * Builds options only when none exist, so existing options keep their icon and fade until
	 * removeMarkerFromMapMU clears them. It passes false, so the details text is left as it is.
	 */
	public void createMyOverlay(Context context, GoogleMap map) {
		if (map == null)
			return;
		if (context == null)
			return;
		// Create marker options
		if (markerOptions == null) {
			updateMyOverlay(context, map, false);
		}
	}

	/**
	 * Restores the normal icon for the magnitude band on both markerOptions and the live marker,
	 * and closes the info window. Here the dot style is detected by comparing with the literal
	 * "markerDot" rather than the StringIds.markerStyleDot resource used in the other methods.
	 */
	public void hideInfoSelected() {
		if (marker == null)
			return;

		BitmapDescriptor icon = null;
		if (eqDataStruct.mag <= 4.9) {
			if (AppConfig.markerStyleName.equals("markerDot")) {
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotLow);
			}
			else
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerPinLow);
		} else if (eqDataStruct.mag > 4.9 && eqDataStruct.mag <= 6.9) {
			if (AppConfig.markerStyleName.equals("markerDot"))
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotMedium);
			else
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerPinMedium);
		} else if (eqDataStruct.mag > 6.9) {
			if (AppConfig.markerStyleName.equals("markerDot"))
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotHigh);
			else
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerPinHigh);
		}
		// An IllegalArgumentException from these calls is swallowed; isShown is cleared either
		// way.
		try {
			markerOptions.icon(icon);
			marker.setIcon(icon);
			marker.setTitle(eqDataStruct.mag + " " + eqDataStruct.magtype + "-"
					+ eqDataStruct.flynn_region);
			marker.setSnippet(details);
			marker.hideInfoWindow();
		} catch (IllegalArgumentException e) {
		}
		isShown = false;
	}

	/**
	 * Always uses the dot icons with a centred anchor and an empty snippet, whatever the
	 * configured marker style. markerOptions is used without a null check, so it must still be set
	 * whenever marker is.
	 */
	public void hideInfoSelectedTunnelMap() {
		if (marker == null)
			return;

		BitmapDescriptor icon = null;
		if (eqDataStruct.mag <= 4.9) {
			icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotLow);
		} else if (eqDataStruct.mag > 4.9 && eqDataStruct.mag <= 6.9) {
			icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotMedium);
		} else if (eqDataStruct.mag > 6.9) {
			icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotHigh);
		}

		markerOptions.anchor(0.5f, 0.5f);
		markerOptions.icon(icon);
		marker.setIcon(icon);
		marker.setTitle(eqDataStruct.mag + " " + eqDataStruct.magtype + "-"
				+ eqDataStruct.flynn_region);
		marker.setSnippet("");
		marker.hideInfoWindow();
		isShown = false;
	}

	/**
	 * The marker is removed only when both it and markerManager are non-null, and markerOptions is
	 * dropped with it so it gets rebuilt. The circle is removed independently of that check.
	 */
	public void removeMarkerFromMapMU(MarkerManager markerManager) {
		if (marker != null && markerManager != null) {
			markerManager.getCollection("MARKER_COLLECTION_EQS").remove(
					marker);
			marker = null;
			if (markerOptions != null)
				markerOptions = null;
		}

		if (mapCircle != null)
			mapCircle.remove();

	}

	/**
	 * Returns early without a live marker or context. It rebuilds the options and details text
	 * first, then puts the selected icon, title and snippet on the marker.
	 */
	public void showInfoSelected(Context context, GoogleMap map) {
		if (marker == null)
			return;
		if (context == null)
			return;
		BitmapDescriptor icon = null;

		// This runs before isShown is set below, so on a first selection markerOptions get the
		// unselected icon; the selected icon goes straight onto the marker afterwards.
		updateMyOverlay(context, map, true);

		if (eqDataStruct.mag <= 4.9) {
			if (AppConfig.markerStyleName.equals(context
					.getString(StringIds.markerStyleDot))) {
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotLowSelected);
			} else
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerPinLowSelected);

		} else if (eqDataStruct.mag > 4.9 && eqDataStruct.mag <= 6.9) {
			if (AppConfig.markerStyleName.equals(context
					.getString(StringIds.markerStyleDot))) {
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotMediumSelected);
			} else
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerPinMediumSelected);
		} else if (eqDataStruct.mag > 6.9) {
			if (AppConfig.markerStyleName.equals(context
					.getString(StringIds.markerStyleDot))) {
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerDotHighSelected);
			} else
				icon = BitmapDescriptorFactory.fromResource(DrawableIds.markerPinHighSelected);
		}

		marker.setIcon(icon);

		String title = eqDataStruct.mag + " " + eqDataStruct.magtype + "-"
				+ eqDataStruct.flynn_region;
		marker.setTitle(title);
		marker.setSnippet(details);
		// The condition reduces to: alerts enabled, or no refresh running and revision 0.
		// Otherwise the marker keeps its new icon, but no info is shown and isShown is not set.
		if ((!EqMainActivity.isAlertsEnabled &&
				!AppConfig.isRefreshing && AppConfig.revision == 0)
				|| EqMainActivity.isAlertsEnabled) {
			if (AppConfig.isElevationShown) {
				try {
					// When not focusable, the summary goes into the activity's loadingText as a
					// bold title and italic relative time, and the info window is hidden; without
					// an activity or loadingText the info window is shown instead. When focusable,
					// loadingText is hidden and the info window is shown.
					if (!AppConfig.isFocusable) {
						if (mapsActivity != null) {
							if (mapsActivity.loadingText != null) {
								Spanned spanned = Html.fromHtml("<b>" + title
										+ "</b><br><i>" + detailsDate + "</i>");
								mapsActivity.loadingText.setText(spanned,
										TextView.BufferType.SPANNABLE);
								mapsActivity.loadingText
										.setVisibility(View.VISIBLE);
								marker.hideInfoWindow();
							} else
								marker.showInfoWindow();
						} else
							marker.showInfoWindow();
					} else {
						if (mapsActivity != null) {
							if (mapsActivity.loadingText != null) {
								mapsActivity.loadingText
										.setVisibility(View.GONE);
							}
						}
						marker.showInfoWindow();
					}
				} catch (OutOfMemoryError e) {
					System.gc();
				}
			}
			isShown = true;
		}
	}

	/**
	 * Hands src to update on the held record; the marker shows the new values only after
	 * updateMyOverlay or addMarkerToMapMU runs again.
	 */
	void updateEqDataStruct(EqDataStruct src) {
		eqDataStruct.update(src);
	}

	/**
	 * Fills markerOptions (creating them if needed) with fade, icon, anchor and position. When
	 * requiresUpdateOfDetails is true it also rebuilds details and detailsDate. The live marker is
	 * not touched, and a null map or context returns with no change.
	 */
	public void updateMyOverlay(Context context, GoogleMap map,
			boolean requiresUpdateOfDetails) {
		if (map == null)
			return;
		if (context == null)
			return;

		double lat = eqDataStruct.lat;
		double lon = eqDataStruct.lon;
		// Position of the marker at the earthquake's Latitude/Longitude
		LatLng point = new LatLng(eqDataStruct.lat, eqDataStruct.lon);
		if (markerOptions == null)
			markerOptions = new MarkerOptions();

		// Updates the transparency of the marker
		long diffInMilli = System.currentTimeMillis()
				- eqDataStruct.time.getTime();
		// Integer division drops partial minutes: 119999 ms counts as 1 minute.
		long diffInMinutes = diffInMilli / (60 * 1000);
		// Alpha falls by AppConfig.fadePerMinute per minute of age. With 0.001, a 120-minute-old
		// quake gets 0.88. The result is not clamped here.
		markerOptions.alpha(1f - diffInMinutes * AppConfig.fadePerMinute);

		// Chooses the right icon matching the current magnitude of earthquake
		if (eqDataStruct.mag <= 4.9) {
			if (isShown) {
				if (AppConfig.markerStyleName.equals(context
						.getString(StringIds.markerStyleDot))) {
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerDotLowSelected));
				} else
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerPinLowSelected));
			} else {
				if (AppConfig.markerStyleName.equals(context
						.getString(StringIds.markerStyleDot))) {
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerDotLow));
				} else
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerPinLow));
			}
		} else if (eqDataStruct.mag > 4.9 && eqDataStruct.mag <= 6.9) {
			if (isShown) {
				if (AppConfig.markerStyleName.equals(context
						.getString(StringIds.markerStyleDot))) {
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerDotMediumSelected));
				} else

					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerPinMediumSelected));
			} else {
				if (AppConfig.markerStyleName.equals(context
						.getString(StringIds.markerStyleDot))) {
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerDotMedium));
				} else

					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerPinMedium));
			}
		} else if (eqDataStruct.mag > 6.9) {
			if (isShown) {
				if (AppConfig.markerStyleName.equals(context
						.getString(StringIds.markerStyleDot))) {
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerDotHighSelected));
				} else
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerPinHighSelected));
			} else {
				if (AppConfig.markerStyleName.equals(context
						.getString(StringIds.markerStyleDot))) {
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerDotHigh));
				} else
					markerOptions.icon(BitmapDescriptorFactory
							.fromResource(DrawableIds.markerPinHigh));
			}
		}

		// Dots are anchored at their centre and pins at bottom centre, so the pin tip sits on the
		// epicentre.
		if (AppConfig.markerStyleName.equals(context
				.getString(StringIds.markerStyleDot)))
			markerOptions.anchor(0.5f, 0.5f);
		else
			markerOptions.anchor(0.5f, 1.0f);

		markerOptions.position(point);
		if (requiresUpdateOfDetails) {
			// details is rebuilt from scratch, so repeated selections never append the text twice.
			details = "";

			// A relative phrase with minute resolution; times more than a week old switch to an
			// absolute date.
			CharSequence relativeDate = DateUtils.getRelativeDateTimeString(
					context, eqDataStruct.time.getTime(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
			details += "<b>" + relativeDate + "</b><br />";
			detailsDate = "<b>" + relativeDate + "</b>";
			details += "UTC: <b>"
					+ DateFormatter.format(eqDataStruct.time,
							AppConfig.dateFormatPattern + " "
									+ AppConfig.timeFormatPattern) + "</b><br />";

			// Magnitudes
			details += (context.getString(StringIds.magnitudeLabel))
					+ eqDataStruct.mag + " " + eqDataStruct.magtype
					+ "</b><br />";

			// Depth
			if (AppConfig.unitSystem.equals("metric")) {
				details += (context.getString(StringIds.depthLabel))
						+ eqDataStruct.depth + " km</b><br />";
			} else {
				// Converts km to miles: a 10 km depth gives 6.2137 before EqUtils.round(..., 1).
				double depthInMiles = EqUtils.round(
						eqDataStruct.depth * 0.62137, 1);
				details += (context.getString(StringIds.depthLabel))
						+ EqUtils.formatNumber(depthInMiles) + " mi</b><br />";
			}

			// Latitude and longitude if neither of them is 0
			if (eqDataStruct.lon != 0 && eqDataStruct.lat != 0) {
				// Uses the lat and lon read at the top of the method; element 0 is the latitude
				// text and element 1 the longitude text.
				String[] latLng = EqUtils.formatCoordinates(lat, lon);
				details += (context.getString(StringIds.latitudeLabel)) + latLng[0] + "</b><br />";
				details += (context.getString(StringIds.longitudeLabel)) + latLng[1] + "</b><br />";
				// Distance is reported as unknown when both user coordinates are exactly 0.0.
				if (AppConfig.userLatitude == 0.0f && AppConfig.userLongitude == 0.0f) {
					details += (context.getString(StringIds.distanceUnknown));
				} else {
					// The same getDistance value is labelled km or mi according to unitSystem; no
					// conversion happens here.
					int mDistance = EqUtils.getDistance(eqDataStruct);
					if (AppConfig.unitSystem.equals("metric")) {
						details += (context.getString(StringIds.distanceLabel))
								+ mDistance + " km</b> "
								+ context.getString(StringIds.distanceSuffix) + "<br />";
					} else {
						details += (context.getString(StringIds.distanceLabel))
								+ mDistance + " mi</b> "
								+ context.getString(StringIds.distanceSuffix) + "<br />";
					}
				}
			}

			// Intensity is derived from magnitude alone, without depth or distance.
			long value = EqUtils.magnitudeToIntensity((float) eqDataStruct.mag);
			details += (context.getString(StringIds.intensityLabel)) + ": <b>"
					+ EqUtils.intensityToString(value) + "</b><br />";
			// Notes or tips
			if (!AppConfig.isAutoRefresh) {
				// Notes are built only when auto refresh is off. notes1 explains the magnitude
				// type and stays empty for any magtype not listed; a null magtype would make the
				// string switch throw NullPointerException.
				String notes1 = "";
				switch (eqDataStruct.magtype) {
				case "mb":
					notes1 = "<br /><b>Body wave magnitude Mb:</b>" + "<br />"
							+ context.getString(StringIds.bodyWaveMagnitudeInfo);
					break;
				case "md":
					notes1 = "<br /><b>Earthquake Duration Magnitude Md:</b>" + "<br />"
							+ context.getString(StringIds.durationMagnitudeInfo);
					break;
				case "ml":
					notes1 = "<br /><b>Richter magnitude (Local Magnitude ML):</b>" + "<br />"
							+ context.getString(StringIds.localMagnitudeInfo);
					break;
				case "ms":
					notes1 = "<br /><b>Surface wave magnitude (Ms):</b>" + "<br />"
							+ context.getString(StringIds.surfaceWaveMagnitudeInfo);
					break;
				case "mw":
				case "m":
					notes1 = "<br /><b>Moment magnitude M or Mw:</b>" + "<br />"
							+ context.getString(StringIds.momentMagnitudeInfo);
					break;
				}

				// notes2 flags a depth of exactly 10, 5 or 33 km; Double.compare needs an exact
				// match, so 10.1 adds nothing.
				String notes2 = "";
				// Notes
				if (Double.compare(eqDataStruct.depth, 10.0) == 0) {
					notes2 = "<br /><b>* " + context.getString(StringIds.depthNotePrefix)
							+ " 10 km:</b> "
							+ context.getString(StringIds.fixedDepthNote) + ".";
				} else if (Double.compare(eqDataStruct.depth, 5.0) == 0) {
					notes2 = "<br /><b>* " + context.getString(StringIds.depthNotePrefix)
							+ " 5 km:</b> "
							+ context.getString(StringIds.fixedDepthNote) + ".";
				} else if (Double.compare(eqDataStruct.depth, 33.0) == 0) {
					notes2 = "<br /><b>* " + context.getString(StringIds.depthNotePrefix)
							+ " 33 km:</b> "
							+ context.getString(StringIds.fixedDepthNote) + ".";
				}
				// notes3 reports a magnitude revision when magIni is non-zero and differs from
				// mag, with the larger value in bold. For example, magIni 4.5 and mag 4.8 give the
				// increased text with 4.8 in bold.
				String notes3 = "";
				if (Double.compare(eqDataStruct.magIni, 0.0) != 0
						&& Double.compare(eqDataStruct.magIni, eqDataStruct.mag) != 0) {
					if (Double.compare(eqDataStruct.magIni, eqDataStruct.mag) < 0) {
						notes3 = "<br /><b>*</b> "
								+ context.getString(StringIds.magnitudeIncreasedPrefix)
								+ " "
								+ eqDataStruct.magIni
								+ " "
								+ context.getString(StringIds.magnitudeIncreasedInfix)
								+ " <b>"
								+ eqDataStruct.mag + "</b>";
					} else if (Double.compare(eqDataStruct.magIni,
							eqDataStruct.mag) > 0) {
						notes3 = "<br /><b>*</b> "
								+ context.getString(StringIds.magnitudeDecreasedPrefix)
								+ " "
								+ eqDataStruct.mag
								+ " "
								+ context.getString(StringIds.magnitudeDecreasedInfix)
								+ " <b>"
								+ eqDataStruct.magIni + "</b>";
					}
				}

				// notes3 is appended only inside this block, so a revision alone is not shown when
				// the magtype is unlisted and the depth is not one of the fixed values.
				if (!notes1.equals("") || !notes2.equals("")) {
					details += "<br />";
					if (!notes1.equals("")) {
						details += "<b>*</b> "
								+ context.getString(StringIds.magnitudeTypeLabel)
								+ ": <b>" + eqDataStruct.magtype + "</b>";
						details += notes1;
					}
					details += notes2;
					details += notes3;
				}

				// Warning for antipode earthquake
				if (eqDataStruct.antipodePairIndex == 1) {
					// The antipode warning takes precedence. Otherwise a note is added while
					// connected for quakes of magnitude 5 or more that are at most 7200000 ms (two
					// hours) old.
					details += (context.getString(StringIds.antipodeWarning));
				} else if (AppConfig.isConnected &&
						Double.compare(eqDataStruct.mag, 5) >= 0 &&
						diffInMilli <= 7200000L) {
					details += (context
							.getString(StringIds.recentStrongQuakeNote));
				}
			}

		}
	}
}
