/*
 * Tests the fragment that charts quakes as bars by year, hosted in a bare activity that records
 * each year the chart reports. Before the fragment is created, showChart fills the static
 * EqMessagingService.overlays and EqMainActivity.prefs fields. It then adds the fragment, starts
 * loading and waits until the progress bar is hidden. Taps and drags are built as MotionEvents and
 * sent to chartView. tapRightmostBar sweeps leftwards across the middle of the chart until the
 * host records a year, and returns that year.
 */
package com.bravotro.android.earthquakestracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.bravotro.android.earthquakestracker.utils.EarthquakeDatabaseTest;
import com.bravotro.android.earthquakestracker.utils.MyOverlay;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EarthquakeChartFragmentTest {

    /** Stands for the main screen: hosts the chart and keeps the years it reports. */
    public static class Host extends FragmentActivity
            implements EarthquakeChartFragment.OnPointSelectedListener {
        /**
         * Years are kept in the order onPointSelected reports them, and tapRightmostBar takes the
         * first one.
         */
        final List<Integer> years = new ArrayList<>();
        /**
         * generateViewId gives an id that cannot clash with ids from the layout resources, so the
         * fragment container is found without ambiguity.
         */
        final int frameId = View.generateViewId();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(frameId);
            setContentView(frame);
        }

        @Override
        public void onPointSelected(int year) {
            years.add(year);
        }
    }

    private Host host;
    private EarthquakeChartFragment chart;

    /** Magnitude bars by year (the stored defaults) over quakes in 2020 and 2023. */
    @Before
    public void showChart() throws Exception {
        List<MyOverlay> list = new ArrayList<>();
        list.add(EarthquakeDatabaseTest.quake(2, "2023-06-01 10:00", 6.1));
        list.add(EarthquakeDatabaseTest.quake(1, "2020-06-01 10:00", 4.5));
        EqMessagingService.overlays = list;
        host = Robolectric.buildActivity(Host.class).setup().get();
        // A preferences file that no test has written yet, so the chart uses its default settings.
        EqMainActivity.prefs = host.getSharedPreferences("chartTest", Context.MODE_PRIVATE);
        chart = new EarthquakeChartFragment();
        host.getSupportFragmentManager().beginTransaction()
                .add(host.frameId, chart, "graphic").commitNow();
        // Lets the fragment finish creating its view and run any posted callbacks before loading
        // begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        chart.startLoading();
        load();
    }

    private void load() throws InterruptedException {
        // The loop runs at most 300 rounds. The sleep gives background loading real time, and the
        // idle runs what it posts back. It stops as soon as the progress bar is no longer visible.
        for (int i = 0; i < 300 && chart.getView().findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // One more idle lets the chart redraw once loading has hidden the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The arguments are the down time, the event time, the action, the coordinates and meta
        // state 0.
        chart.chartView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps across the middle of the chart from the right until a bar answers. */
    private int tapRightmostBar() {
        View v = chart.chartView;
        // Steps 4 pixels at a time at half height. With a width of 320 the taps fall at x 319,
        // 315, 311 and so on, and the first bar hit ends the sweep.
        for (int x = v.getWidth() - 1; x > 0 && host.years.isEmpty(); x -= 4) {
            touch(MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f);
            touch(MotionEvent.ACTION_UP, x, v.getHeight() / 2f);
        }
        // Returns -1 when no bar answered, which can never equal an expected year.
        return host.years.isEmpty() ? -1 : host.years.remove(0);
    }

    @Test
    public void tapOnAYearBarTellsTheMainScreenItsYear() {
        assertEquals(2023, tapRightmostBar());
    }

    @Test
    public void anAddedQuakeJoinsTheChart() throws Exception {
        // A quake in 2024 becomes the new rightmost bar.
        chart.addEarthquake(EarthquakeDatabaseTest.quake(3, "2024-02-01 10:00", 5.0).eqDataStruct);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2024, tapRightmostBar());
    }

    @Test
    public void anEnergyChartOfMicroQuakesIsInJoules() throws Exception {
        EqMessagingService.overlays = new ArrayList<>(List.of(EarthquakeDatabaseTest.quake(4, "2024-02-01 10:00", -1.5)));
        EqMainActivity.prefs.edit().putInt("GRAPH_TYPE_SELECTED", 1).commit(); // energy
        // A new fragment is created after the preference change, so it loads with the energy
        // setting and the new single quake.
        chart = new EarthquakeChartFragment();
        host.getSupportFragmentManager().beginTransaction().replace(host.frameId, chart, "graphic").commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        chart.startLoading();
        load();
        // The renderer field is private, so reflection is used to read its y-axis title.
        Field renderer = EarthquakeChartFragment.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        assertEquals("Joules", ((XYMultipleSeriesRenderer) renderer.get(chart)).getYTitle());
    }

    @Test
    public void aDragPansTheYearsInView() {
        View v = chart.chartView;
        float y = v.getHeight() / 2f;
        // Dragging from a quarter to half of the width moves the content right by a quarter of the
        // chart.
        touch(MotionEvent.ACTION_DOWN, v.getWidth() / 4f, y);
        touch(MotionEvent.ACTION_MOVE, v.getWidth() / 2f, y);
        touch(MotionEvent.ACTION_UP, v.getWidth() / 2f, y);
        // 2023's bar has left the view on the right; 2021 and 2022 have no quakes
        assertEquals(2020, tapRightmostBar());
    }
}
