/*
 * Drives EqRecycleListFragment inside a minimal host activity under Robolectric. It checks that
 * the rows render three seeded quakes in the chosen formats and units, follow the order
 * EqMessagingService.sortOverlays leaves in the shared list, pass taps and long presses to the
 * host, and report a pull-to-refresh. The fragment's rows come from the static
 * EqMessagingService.overlays and are formatted from static AppConfig settings. So the fields
 * snapshot those statics when the test object is built, showList overwrites them before each test,
 * and restore writes the snapshots back afterwards. Any check that follows a view change idles the
 * main looper first so the RecyclerView can rebind.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EqRecycleListFragmentTest {

    /** Stands for the main screen: hosts the list and records what reaches it. */
    public static class Host extends AppCompatActivity
            implements EqRecycleListFragment.ItemClickListener, EqRecycleListFragment.RefreshListener {
        /**
         * Positions passed to onEarthquakeSelected, in call order; a tap on row 1 must leave
         * exactly [1].
         */
        final List<Integer> picked = new ArrayList<>();
        /**
         * Counts onRefreshRequested calls; the pull test expects exactly one.
         */
        int refreshes;
        /**
         * Item id of the last context-menu choice, compared with the share item's id after a long
         * press.
         */
        int menuItem;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout frame = new FrameLayout(this);
            // showList adds the fragment into this id, so the frame must carry it before that
            // transaction commits.
            frame.setId(ResourceIds.listFrame);
            setContentView(frame);
        }

        @Override public void onEarthquakeSelected(int position) { picked.add(position); }
        @Override public void onRefreshRequested() { refreshes++; }
        /**
         * Returning true marks the context item as handled, so the choice ends here.
         */
        @Override public boolean onContextItemSelected(MenuItem item) {
            menuItem = item.getItemId();
            return true;
        }
    }

    /**
     * Captured in field initialisers, before showList overwrites the statics; JUnit builds a new
     * instance per test method, so each test snapshots the values in place just before it ran.
     */
    private final List<MyOverlay> saved = EqMessagingService.overlays;
    private final String unit = AppConfig.unitSystem, date = AppConfig.dateFormatPattern, time = AppConfig.timeFormatPattern;
    private final int sortType = AppConfig.sortType, sortDir = AppConfig.sortDirection;
    /**
     * The service's record of the last applied sort; the sort test writes -1 into sortType, so
     * both values are restored too.
     */
    private final int sortedType = EqMessagingService.sortType, sortedDir = EqMessagingService.sortIndex;
    /**
     * subset keeps the value of AppConfig.isRefreshing and is written back into it in restore.
     */
    private final boolean connected = AppConfig.isConnected, moon = AppConfig.isMoonEnabled, subset = AppConfig.isRefreshing;
    private Host host;
    private EqRecycleListFragment list;

    /**
     * Builds one list entry with a fixed magnitude type, authority and moon elevation; the moon
     * argument goes to isMoon, where the seeds pass 1 for the row expected to show the moon mark
     * and -1 for rows without it.
     */
    private static MyOverlay quake(double mag, double depth, String region, long time, int moon) {
        EqDataStruct d = new EqDataStruct();
        d.mag = mag;
        d.magtype = "mb";
        d.depth = depth;
        d.flynn_region = region;
        d.time = new java.util.Date(time);
        d.auth = "EMSC";
        d.isMoon = moon;
        d.moonElevation = 30;
        return new MyOverlay(d);
    }

    /** A recent M5.4 under the moon, an older M3.0 and an M6.1, listed in that order. */
    @Before
    public void showList() {
        // Fixed units and date/time patterns make the expected row texts exact; the connection and
        // refresh flags put the fragment in a known state.
        AppConfig.unitSystem = "metric";
        AppConfig.dateFormatPattern = "yyyy-MM-dd";
        AppConfig.timeFormatPattern = "HH:mm";
        AppConfig.isConnected = true;
        AppConfig.isMoonEnabled = true;
        AppConfig.isRefreshing = false;
        List<MyOverlay> quakes = new ArrayList<>();
        // 600000 ms is ten minutes before now, computed at run time so this row counts as recent
        // whenever the test runs, while the other two carry fixed past times.
        quakes.add(quake(5.44, 10, "CRETE, GREECE", System.currentTimeMillis() - 600000, 1));
        quakes.add(quake(3.0, 33.3, "CENTRAL CHILE", 1709287200000L, -1));
        quakes.add(quake(6.1, 70, "FIJI REGION", 1706781600000L, -1));
        // Assigned before the fragment is added, so its first bind already sees all three entries.
        EqMessagingService.overlays = quakes;
        host = Robolectric.buildActivity(Host.class).setup().get();
        list = new EqRecycleListFragment();
        // commitNow attaches the fragment synchronously, so list.recyclerView exists when the test
        // methods start.
        host.getSupportFragmentManager().beginTransaction()
                .add(ResourceIds.listFrame, list, "eqListFragment").commitNow();
        // Gives the RecyclerView time to lay out its rows; row() depends on holders existing for
        // the asked positions.
        idle();
    }

    /**
     * Runs after every test even when an assertion fails, so the shared statics never leak into
     * other test classes.
     */
    @After
    public void restore() {
        EqMessagingService.overlays = saved;
        AppConfig.unitSystem = unit;
        AppConfig.dateFormatPattern = date;
        AppConfig.timeFormatPattern = time;
        AppConfig.sortType = sortType;
        AppConfig.sortDirection = sortDir;
        EqMessagingService.sortType = sortedType;
        EqMessagingService.sortIndex = sortedDir;
        AppConfig.isConnected = connected;
        AppConfig.isMoonEnabled = moon;
        AppConfig.isRefreshing = subset;
    }

    private static void idle() {
        // Advances the paused main looper by 500 ms, running layout passes, posted callbacks and
        // short animations due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private View row(int position) {
        // Only laid-out positions have a holder; an unbound position returns null here and the
        // call throws NullPointerException instead of failing an assertion.
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachQuakeInTheChosenFormatAndUnits() {
        assertEquals(3, list.recyclerView.getAdapter().getItemCount());
        // 5.44 shows as "5.4 mb": the magnitude is rounded to one decimal and the type follows
        // after a space.
        assertEquals("5.4 mb", text(0, ResourceIds.magText));
        assertEquals("CRETE, GREECE", text(0, ResourceIds.regionText));
        // A whole depth shows with no decimals (10 → "10km") while 33.3 keeps its one decimal.
        assertEquals("10km", text(0, ResourceIds.depthText));
        assertEquals("2024-03-01 10:00 UTC", text(1, ResourceIds.timeText));
        assertEquals("33.3km", text(1, ResourceIds.depthText));
        // Recent M5+ quake: alert mark; moon flag: moon mark. The older M3.0 has neither.
        assertEquals(View.VISIBLE, row(0).findViewById(ResourceIds.alertIcon).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(ResourceIds.moonIcon).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(ResourceIds.alertIcon).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(ResourceIds.moonIcon).getVisibility());

        // Only the static setting changes; rows pick it up when notifyDataSetChanged rebinds them.
        // 10 km × 0.621 ≈ 6.2, hence "6.2mi".
        AppConfig.unitSystem = "imperial";
        list.adapter.notifyDataSetChanged();
        idle();
        assertEquals("6.2mi", text(0, ResourceIds.depthText));
    }

    @Test
    public void rowsFollowTheChosenSort() {
        // Each pair is {AppConfig.sortType, AppConfig.sortDirection}, matched by index with the
        // expected first and last regions. For {1, 1} the expectation is magnitude, largest first:
        // FIJI at 6.1, then CHILE at 3.0 last. {1, 0} reverses that, and {2, 1} orders by depth:
        // 70 km first, 10 km last.
        int[][] choices = {{1, 1}, {1, 0}, {2, 1}};
        String[] firstRows = {"FIJI REGION", "CENTRAL CHILE", "FIJI REGION"};
        String[] lastRows = {"CENTRAL CHILE", "FIJI REGION", "CRETE, GREECE"};
        for (int i = 0; i < choices.length; i++) {
            AppConfig.sortType = choices[i][0];
            AppConfig.sortDirection = choices[i][1];
            // Reset to -1 before each round so the stored type never equals the requested one when
            // sortOverlays runs.
            EqMessagingService.sortType = -1;
            EqMessagingService.sortOverlays(AppConfig.sortType, AppConfig.sortDirection, EqMessagingService.overlays);
            list.adapter.notifyDataSetChanged(); // sortOverlays notifies only EqMainActivity's list
            idle();
            assertEquals(firstRows[i], text(0, ResourceIds.regionText));
            assertEquals(lastRows[i], text(2, ResourceIds.regionText));
        }
    }

    @Test
    public void tapSelectsAndLongPressOffersTheRowActions() {
        // performClick runs the listener synchronously, so the host already has the position
        // without idling.
        row(1).performClick();
        assertEquals(List.of(1), host.picked);

        row(2).performLongClick();
        idle();
        // The long-pressed position is kept by the adapter so the row actions know which quake
        // they apply to.
        assertEquals(2, list.adapter.getSelectedPosition());
        // The row actions appear as a list inside the latest android.app.AlertDialog, the one this
        // long press opened.
        android.widget.ListView items =
                ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, items.getCount());
        // Choosing entry 0 must reach the host's onContextItemSelected carrying the share item's
        // id.
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
        assertEquals(ResourceIds.shareMenuItem, host.menuItem);
    }

    @Test
    public void pullingTheListDownAsksTheHostToReload() throws Exception {
        // Gestures go straight to the swipe layout rather than through the activity's window.
        ViewGroup swipe = list.swipeRefresh;
        long t = SystemClock.uptimeMillis();
        // Down at y=10, moves to 60 and then 600, release at 600: a 590 px pull so the drag passes
        // the layout's trigger distance before the finger lifts.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 60, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
        idle();
        // Robolectric steps the spinner's animation but never calls the view's onAnimationEnd,
        // where SwipeRefreshLayout reports the refresh: do the platform's part.
        java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
        // View.onAnimationEnd is protected, so it is reached by reflection.
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1));
        // Exactly one refresh; a count of two would mean the listener fired twice for one pull.
        assertEquals(1, host.refreshes);
    }
}
