/*
 * Shows the earthquake list in a RecyclerView inside a pull-to-refresh layout and passes item taps
 * and refresh gestures to the hosting activity. The activity must implement both nested callback
 * interfaces; onAttach casts it to them and onDetach clears them. onCreateView inflates the layout
 * and builds the layout manager. onViewCreated then loads the shared static list in
 * EqMessagingService from storage if it is still null, flags a resync when the list is missing or
 * empty, and hands the list to setEarthquakeList, which wraps it in a new adapter. curChoice
 * survives recreation through the saved-state bundle.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;
import com.bravotro.android.earthquakestracker.utils.RefreshPreferences;

import java.util.List;

public class EqRecycleListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String logTag = "EqRecycleListFragment";
    /**
     * True only when the activity's layout contains the details pane and it is visible; set in
     * onActivityCreated.
     */
    private boolean hasDetailPane;
    /**
     * Selected position, restored from and saved under the "curChoice" bundle key; defaults to 0.
     */
    private int curChoice = 0;
    /**
     * Host activity acting as the item-tap callback; null before onAttach and after onDetach.
     */
    private ItemClickListener itemClickListener;
    /**
     * Current adapter; each setEarthquakeList call replaces it, and it stays null until the first
     * call.
     */
    EarthquakeListAdapter adapter = null;
    private RefreshListener refreshListener;
    public RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    private RecyclerView.LayoutManager layoutManager;

    @Override
    public void onRefresh() {
        // Called by SwipeRefreshLayout on a pull gesture; the reload itself is left to the host
        // activity set in onAttach.
        Log.i(logTag, "onRefresh called from SwipeRefreshLayout");
        refreshListener.onRefreshRequested();
    }

    public void setEarthquakeList(List<MyOverlay> overlays) {
        // A fresh adapter is built around the given list on every call, installed on the view and
        // only then stored in the field.
        EarthquakeListAdapter eqAdapter = new EarthquakeListAdapter(getActivity(), LayoutIds.listItem, overlays);
        setListAdapter(eqAdapter);
        this.adapter = eqAdapter;
        adapter.notifyDataSetChanged();
    }

    public boolean isFragmentAlive() {
        // Combines three lifecycle checks: the fragment is added, not detached, and not being
        // removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Routes item taps to the host callback, then installs the adapter if the view exists; a null
     * adapter is still passed to setAdapter, which leaves the list empty.
     */
    public void setListAdapter(EarthquakeListAdapter adapter) {

        if (adapter != null) {

            adapter.setItemClickListener(new EarthquakeListAdapter.ItemActionListener() {
                @Override
                public void onItemClick(int pos, View view) {
                    Log.d("eqListFragment", "onItemClick position: " + pos);
                    // Taps after onDetach are ignored because the listener is cleared there.
                    if(itemClickListener!=null) itemClickListener.onEarthquakeSelected(pos);
                }

                @Override
                public void onItemLongClick(int pos, View view) {
                    Log.d("eqListFragment", "onItemLongClick pos = " + pos);
                }
            });

        }

        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            // Clearing the pool drops view holders created for the previous adapter so they are
            // not reused with the new one.
            recyclerView.getRecycledViewPool().clear();
        }
    }

    /**
     * Implemented by the host activity to receive the position of a tapped list item.
     */
    interface ItemClickListener {
        void onEarthquakeSelected(int position);
    }

    /**
     * Implemented by the host activity to carry out the reload triggered by a swipe.
     */
    interface RefreshListener {
        void onRefreshRequested();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The details pane is looked up in the activity's layout, not the fragment's, so this
        // tells single-pane from two-pane layouts.
        View detailsFrame = getActivity().findViewById(ResourceIds.detailsPane);
        hasDetailPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            curChoice = savedInstanceState.getInt("curChoice", 0);
        }

        // Reinstalls an adapter created earlier, for example by setEarthquakeList during
        // onViewCreated, which runs before this callback.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        // For a context that is not an Activity, activity stays null; casting null succeeds, so
        // both listeners are then stored as null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        try {
            // A host that lacks the interface fails at once with a ClassCastException naming the
            // missing interface.
            itemClickListener = (ItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try {
            refreshListener = (RefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSwipeRefresh");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflates the list layout, registers this fragment for swipe refresh and gives the
        // RecyclerView a vertical LinearLayoutManager.
        View rootView = inflater.inflate(LayoutIds.eqListFragment, container, false);
        swipeRefresh = rootView.findViewById(ResourceIds.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = rootView.findViewById(ResourceIds.eqRecyclerView);
        // The item count changes as data arrives, so fixed-size optimisation is turned off.
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                // Predictive item animations are disabled for this list.
                return false;
            }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // An IndexOutOfBoundsException during layout is logged and swallowed, and the
                // recycled pool is cleared so stale holders are not reused on the next pass.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("TAG", "meet a IOOBE in RecyclerView");
                    if (recyclerView != null) {
                        recyclerView.getRecycledViewPool().clear();
                    }
                }
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity references so later taps are skipped instead of reaching a host that
        // is no longer attached.
        itemClickListener = null;
        refreshListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", curChoice);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // recyclerView is normally set in onCreateView; this branch repeats the same setup only
        // when it is not.
        if (recyclerView == null) {
            recyclerView = view.findViewById(ResourceIds.eqRecyclerView);
            recyclerView.setHasFixedSize(false);
            layoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean supportsPredictiveItemAnimations() {
                    return false;
                }

                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e("TAG", "meet a IOOBE in RecyclerView");
                        if (recyclerView != null) {
                            recyclerView.getRecycledViewPool().clear();
                        }
                    }
                }
            };
            recyclerView.setLayoutManager(layoutManager);
        }
        // Load the stored earthquake list when none is held in memory
        if (EqMessagingService.overlays == null) {
            // The shared list is reset and reloaded from the "eqData" store while the service's
            // semaphore is held.
            EqMessagingService.acquireSemaphore();
            EqMessagingService.initOverlayList();
            EqMessagingService.overlays = EqUtils.loadOverlays(getActivity().getApplicationContext(), "eqData");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            EqMessagingService.releaseSemaphore();
        }
        List<MyOverlay> list = EqMessagingService.overlays;
        if (list != null) {
            // An empty list is still shown, but a resync is flagged both in the static field and
            // in RefreshPreferences.
            if (list.size() == 0) {
                EqMessagingService.resyncNeeded = true;
                RefreshPreferences.setNeedsRefresh(getActivity().getApplicationContext(), EqMessagingService.resyncNeeded);
            }
            setEarthquakeList(EqMessagingService.overlays);
        } else {
            // When nothing could be loaded, no adapter is installed and the same resync flag is
            // raised.
            EqMessagingService.resyncNeeded = true;
            RefreshPreferences.setNeedsRefresh(getActivity().getApplicationContext(), EqMessagingService.resyncNeeded);
        }

        // Colours the refresh spinner cycles through.
        swipeRefresh.setColorSchemeResources(ColorIds.swipeColor1, ColorIds.swipeColor2, ColorIds.swipeColor3,
                ColorIds.swipeColor4);

        // Allows long presses on the list to open a context menu.
        registerForContextMenu(recyclerView);

    }

    /**
     * Older Activity-based attach callback that performs the same casts as onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            itemClickListener = (ItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        try {
            refreshListener = (RefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSwipeRefresh");
        }
    }
}
