/*
 * Runs the Google map as a fragment and drives toolbar views that live in the host activity's
 * layout, not inside the map. onCreateView caches the map's root view. getView returns it, and
 * onActivityCreated checks it before it binds the icons, sets them from AppConfig overlay flags
 * and, if Play services report success, requests the map. onMapReady then refreshes the event
 * list. AppConfig static flags carry state to the rest of the app; isWidgetEnabled is true from
 * onActivityCreated until onDestroy. onDestroy undoes the setup: it clears the host's markers,
 * hides the toolbar views and removes both KML layers.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.maps.android.data.kml.KmlLayer;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EqUtils;

import java.util.Date;

import moon.MoonSample;

public class EqMapsActivity extends SupportMapFragment implements OnMapReadyCallback {

    public TextView loadingText;
    ImageView filterMagIcon = null;
    ImageView filterTimeIcon = null;
    ImageView animatedIcon = null;
    ImageView statusIcon = null;
    TextView statusText = null;
    /**
     * Both layers are released and set to null in onDestroy.
     */
    KmlLayer platesLayer = null;
    KmlLayer volcanoesLayer = null;
    private View rootView;
    /**
     * Assigned only in onDestroy, from getActivity(), which is null once the fragment is detached.
     */
    private EqMainActivity hostActivity;
    private EqRecycleListFragment listFragment;

    /**
     * Finds the list fragment by the tag "eqListFragment" and redraws its adapter. It does nothing
     * if there is no FragmentManager, no fragment with that tag, or no adapter yet.
     */
    public void refreshList() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            listFragment = (EqRecycleListFragment) fm.findFragmentByTag("eqListFragment");
            if (listFragment != null) {
                if (listFragment.adapter != null) {
                    listFragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns early until onActivityCreated has bound both status views. If moonPhaseMapStatus is
     * 0, the icon shows the moon phase for the current time; if it is 1, it shows the phase for
     * the selected event's time. Any other value resets the status.
     */
    public void updateStatusIcon(Context c) {

        if (statusIcon == null) {
            return;
        }
        if (statusText == null) {
            return;
        }
        // This is set for both event cases. The default branch clears it, sets moonPhaseMapStatus
        // back to -1 and resets the selection.
        AppConfig.isExitPrompted = true;

        switch (AppConfig.moonPhaseMapStatus) {
            case 0: {
                MoonSample moon = EqUtils.getMoonPhase(this.getContext(), new Date(), false, "48");
                if (moon != null)
                    statusIcon.setImageResource(moon.imageRes);
                statusText.setText(c.getString(StringIds.status_now));
                // The text is only ever made visible here when sharing is enabled; otherwise it
                // keeps whatever visibility it already had.
                if (AppConfig.isShareEnabled)
                    statusText.setVisibility(View.VISIBLE);
            }
            break;
            case 1: {
                // The event is fetched by AppConfig.eventCount, not by moonPhaseMapStatus.
                EqDataStruct eq = EqMainActivity.getEqDataAt(AppConfig.eventCount);

                // A missing event or a null moon phase both fall back to the status_unknown icon,
                // so the previous image never stays on screen.
                if (eq == null) {
                    statusIcon.setImageResource(DrawableIds.status_unknown);
                } else {
                    MoonSample moon = EqUtils.getMoonPhase(this.getContext(), eq.time, false, "48");
                    if (moon != null) {
                        statusIcon.setImageResource(moon.imageRes);
                    } else {
                        statusIcon.setImageResource(DrawableIds.status_unknown);
                    }
                }
                statusText.setText(c.getString(StringIds.status_event));
                if (AppConfig.isShareEnabled)
                    statusText.setVisibility(View.VISIBLE);
            }
            break;
            default: {
                AppConfig.isExitPrompted = false;
                statusIcon.setImageResource(DrawableIds.status_idle);
                statusText.setText("");
                statusText.setVisibility(View.GONE);
                AppConfig.moonPhaseMapStatus = -1;
                EqUtils.clearMoonOverlay();
            }
        }
    }

    /**
     * Returns the view cached in onCreateView, so it is null before that call.
     */
    @Override
    public View getView() {
        return rootView;
    }

    /**
     * The toolbar views are looked up through getActivity().findViewById, so they must exist in
     * the host activity's layout; rootView only gates whether the binding happens at all.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        AppConfig.isWidgetEnabled = true;

        if (rootView != null) {
            filterMagIcon = (ImageView) getActivity().findViewById(ResourceIds.filter_mag_icon);
            filterTimeIcon = (ImageView) getActivity().findViewById(ResourceIds.filter_time_icon);
            statusIcon = (ImageView) getActivity().findViewById(ResourceIds.status_icon);
            statusText = (TextView) getActivity().findViewById(ResourceIds.status_text);
            animatedIcon = (ImageView) getActivity().findViewById(ResourceIds.animated_icon);

            loadingText = (TextView) getActivity().findViewById(ResourceIds.loading_text);
            // When isFocusable is false, the loading text stays visible until other code hides it;
            // onDestroy also hides it.
            if (AppConfig.isFocusable) {
                loadingText.setVisibility(View.GONE);
            } else {
                loadingText.setText("Loading information...\nPlease wait!");
                loadingText.setVisibility(View.VISIBLE);
            }

            if (AppConfig.isPlatesOverlayShown)
                filterMagIcon.setImageResource(DrawableIds.plate_icon_on);
            else
                filterMagIcon.setImageResource(DrawableIds.plate_icon_off);

            if (AppConfig.isVolcanoOverlayShown)
                filterTimeIcon.setImageResource(DrawableIds.volcano_icon_on);
            else
                filterTimeIcon.setImageResource(DrawableIds.volcano_icon_off);

            // The status icon is only refreshed on creation when both alerts and notifications are
            // on; otherwise it keeps the image from the layout.
            if (EqMainActivity.isAlertsEnabled && AppConfig.isNotified) {
                updateStatusIcon(this.getContext());
            }

            // Without Play services getMapAsync is never called, so onMapReady never runs and the
            // list is not refreshed from here.
            int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
            if (isAvailable == ConnectionResult.SUCCESS) {
                System.gc();
                getMapAsync(this);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, parent, savedInstanceState);

        return rootView;
    }

    /**
     * The markers are cleared and the list redrawn before the shared flags change and
     * super.onDestroy runs, while getActivity() can still return the host.
     */
    @Override
    public void onDestroy() {
        hostActivity = (EqMainActivity) getActivity();
        if (hostActivity != null) {
            hostActivity.clearMarkers(null, null);
        }
        refreshList();

        AppConfig.isWidgetEnabled = false;

        // isBackPressed is set only when search, filter and retry are all false; none of the three
        // is changed before this check.
        if (!(AppConfig.isSearchOpen || AppConfig.isFilterApplied || AppConfig.isRetryNeeded)) {
            AppConfig.isBackPressed = true;
        }
        if (!AppConfig.isSearchOpen) {
            AppConfig.isSearchOpen = false;
        }
        if (!AppConfig.isFilterApplied) {
            AppConfig.isFilterApplied = false;
        }
        if (!AppConfig.isRetryNeeded) {
            AppConfig.isRetryNeeded = false;
        }

        // The views belong to the activity, so they are hidden rather than removed, and they stay
        // hidden until a later onActivityCreated binds and shows them again.
        if (rootView != null) {
            if (filterMagIcon != null)
                filterMagIcon.setVisibility(View.GONE);
            if (filterTimeIcon != null)
                filterTimeIcon.setVisibility(View.GONE);
            if (animatedIcon != null)
                animatedIcon.setVisibility(View.GONE);
            if (statusIcon != null)
                statusIcon.setVisibility(View.GONE);
            if (statusText != null)
                statusText.setVisibility(View.GONE);
            if (animatedIcon != null)
                animatedIcon.clearAnimation();
            if (loadingText != null)
                loadingText.setVisibility(View.GONE);
        }

        // An IllegalArgumentException from either release is swallowed. If platesLayer throws, volcanoesLayer
        // is not released.
        try {
            if (platesLayer != null) {
                platesLayer.removeLayerFromMap();
                platesLayer = null;
            }

            if (volcanoesLayer != null) {
                volcanoesLayer.removeLayerFromMap();
                volcanoesLayer = null;
            }
        } catch (IllegalArgumentException e) {
            // ignored
        }


        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    /**
     * The list refresh runs between EqMessagingService.acquireSemaphore and releaseSemaphore, so
     * it waits for any other holder of that semaphore.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            EqMessagingService.acquireSemaphore();
            refreshList();
            EqMessagingService.releaseSemaphore();
        }
    }
}
