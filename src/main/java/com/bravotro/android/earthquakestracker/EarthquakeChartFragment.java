/*
 * Shows earthquake statistics from the local database as an AChartEngine line chart or stacked bar
 * chart. There are three views: energy per period, event counts with totals and averages, or
 * counts split into magnitude bands from 2 up to 9 and above, grouped by day, week, month or year.
 * startLoading runs LoadTask, which refreshes the database bins on a worker thread and then, on
 * the UI thread, clears the chart, rebuilds the renderer and view with buildChart and fills the
 * series with updateChartData, holding EqMessagingService's semaphore in both steps. The three
 * spinners change the static graphType, groupBy and graphForm, save them to preferences and repeat
 * the same clear, build and update sequence. Zoom and pan call refreshLabels, which re-spaces the
 * x labels and value annotations for the visible range.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.bravotro.android.earthquakestracker.utils.AppConfig;
import com.bravotro.android.earthquakestracker.utils.EarthquakeDatabase;
import com.bravotro.android.earthquakestracker.utils.EnergyBin;
import com.bravotro.android.earthquakestracker.utils.EqUtils;
import com.bravotro.android.earthquakestracker.utils.MagnitudeBin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * The host activity is expected to implement OnPointSelectedListener, since onAttach casts it to
 * that type. Much of the chart state is static, so chart type, grouping, form, unit scaling and
 * the loading flag outlive any single instance of this fragment.
 */
public class EarthquakeChartFragment extends Fragment {

    /**
     * Called from the chart click handler with the year of a tapped bar, not a point index, and
     * only while the magnitude view is grouped by year.
     */
    interface OnPointSelectedListener {
        /**
         * pos receives the year field of the MagnitudeBin under the tapped point.
         */
        void onPointSelected(int pos);
    }

    /**
     * Base text size in scale-independent units. toScaledPixels converts it for axis labels,
     * titles, legend, annotations and chart values.
     */
    public static int textSize = 11;
    /**
     * Created lazily by several methods whenever it is null, and closed in onDestroyView.
     */
    private EarthquakeDatabase database;
    private ProgressBar progressBar;
    /**
     * Captured from the container in onCreateView. toScaledPixels, buildChart and every title
     * lookup read it, so those calls depend on onCreateView having run with a non-null container.
     */
    private Context context;

    /**
     * The same dataset object lives for the whole fragment. Rebuilds only remove and re-add
     * series, so the chart view created in buildChart keeps pointing at live data.
     */
    private final XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    /**
     * Replaced with a fresh instance on every buildChart call, so settings made in
     * updateChartData, such as label angle or pan limits, last only until the next rebuild.
     */
    private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
    private LinearLayout chartContainer;

    /**
     * countSeries is reused across views: in the energy view it carries the scaled energy per bin,
     * and in the count view it carries event counts. energySeries holds per-bin totals, and
     * averageSeries holds the per-event average multiplied by four.
     */
    private XYSeries energySeries = null;
    private XYSeries countSeries = null;
    private XYSeries averageSeries = null;
    private XYSeriesRenderer energyRenderer = null;
    private XYSeriesRenderer countRenderer = null;
    private XYSeriesRenderer averageRenderer = null;

    /**
     * One series per magnitude band, titled in buildChart from "[2-3)" up to ">=9". A band's
     * series is added to the dataset only when its maxCount field is non-zero.
     */
    private XYSeries magnitude2Series = null;
    private XYSeries magnitude3Series = null;
    private XYSeries magnitude4Series = null;
    private XYSeries magnitude5Series = null;
    private XYSeries magnitude6Series = null;
    private XYSeries magnitude7Series = null;
    private XYSeries magnitude8Series = null;
    private XYSeries magnitude9Series = null;
    private XYSeriesRenderer magnitude2Renderer = null;
    private XYSeriesRenderer magnitude3Renderer = null;
    private XYSeriesRenderer magnitude4Renderer = null;
    private XYSeriesRenderer magnitude5Renderer = null;
    private XYSeriesRenderer magnitude6Renderer = null;
    private XYSeriesRenderer magnitude7Renderer = null;
    private XYSeriesRenderer magnitude8Renderer = null;
    private XYSeriesRenderer magnitude9Renderer = null;
    /**
     * Largest count of each band across all current magnitude bins, recomputed in updateChartData.
     * A zero value means the band is omitted from the dataset, from the stacking offsets and from
     * the annotations in refreshLabels.
     */
    private int maxCount2 = 0;
    private int maxCount3 = 0;
    private int maxCount4 = 0;
    private int maxCount5 = 0;
    private int maxCount6 = 0;
    private int maxCount7 = 0;
    private int maxCount8 = 0;
    private int maxCount9 = 0;

    /**
     * Chart type codes stored under the preference key GRAPH_TYPE_SELECTED. Their numeric order
     * differs from the type spinner's positions, which onViewCreated maps explicitly.
     */
    private static final int GRAPH_COUNT = 0;
    private static final int GRAPH_ENERGY = 1;
    private static final int GRAPH_MAGNITUDE = 2;

    /**
     * Form codes: line charts offset each band by its maximum, while bar charts use AChartEngine's
     * stacked type.
     */
    private static final int GRAPH_FORM_LINE = 0;
    private static final int GRAPH_FORM_BAR = 1;

    /**
     * Grouping codes. Their values equal the group spinner positions used in buildChart and
     * onViewCreated, and they pick which bin field (day, week, month or year) becomes the x label.
     */
    private static final int GRAPH_BY_DAY = 0;
    private static final int GRAPH_BY_WEEK = 1;
    private static final int GRAPH_BY_MONTH = 2;
    private static final int GRAPH_BY_YEAR = 3;

    /**
     * Recreated by every buildChart call. The previous instance is removed from chartContainer
     * first, so only one chart view is attached at a time.
     */
    GraphicalView chartView = null;
    /**
     * Starts as the energy view, but loadPreferences falls back to the magnitude view when no
     * preference has been saved yet.
     */
    private static int graphType = GRAPH_ENERGY;
    private static int graphForm;
    public static int groupBy;

    /**
     * Replaced wholesale by the database results in updateChartData. refreshLabels also reads them
     * to rebuild labels after zoom or pan.
     */
    private ArrayList<EnergyBin> energyBins = null;
    private ArrayList<MagnitudeBin> magnitudeBins = null;
    /**
     * Only the most recent task is kept; cancelLoading cancels it and drops the reference before a
     * new one starts.
     */
    private LoadTask loadTask = null;
    /**
     * True from onPreExecute until onPostExecute or cancellation. While set, startLoading,
     * updateChartData, refreshLabels and addEarthquake all return at once, so none of them touches
     * the bins mid-load.
     */
    private static boolean loading = false;
    /**
     * Set in updateChartData from the largest energy value. unitScale divides every raw energy
     * value before plotting and annotation, for example 1e6 for megajoules.
     */
    private static String unitLabel = "";
    private static double unitScale = 1.0;
    private OnPointSelectedListener listener;
    /**
     * Set by LoadTask before each load so that the following buildChart picks groupBy from the
     * time span of the loaded overlays. buildChart clears it after one use.
     */
    private static boolean initialLoadPending = false;
    private Spinner groupSpinner;

    /**
     * Spinners report their initial selection through onItemSelected. These flags swallow the
     * first callback of each spinner; because they are static and only ever set to false, that
     * happens once per class load.
     */
    private static boolean skipGroupSelection = true;
    private static boolean skipTypeSelection = true;
    private static boolean skipFormSelection = true;

    /**
     * Removes all series renderers and all series, leaving the shared dataset empty for the next
     * buildChart and updateChartData pass.
     */
    private void clearChart() {
        if (renderer != null)
            renderer.removeAllRenderers();

        if (dataset != null) {
            clearSeries();

            int size = dataset.getSeriesCount();
            // Removing index 0 a fixed number of times empties the dataset even though the
            // remaining series shift down after each removal.
            for (int i = 0; i < size; i++)
                dataset.removeSeries(0);
        }
    }

    /**
     * Strips every value annotation from each series that exists. Removing from the last index
     * down keeps every index still valid after each removal.
     */
    private void clearAnnotations() {
        if (countSeries != null) {
            while (countSeries.getAnnotationCount() > 0) {
                countSeries.removeAnnotation(countSeries.getAnnotationCount() - 1);
            }
        }

        if (energySeries != null) {
            while (energySeries.getAnnotationCount() > 0) {
                energySeries.removeAnnotation(energySeries.getAnnotationCount() - 1);
            }
        }

        if (averageSeries != null) {
            while (averageSeries.getAnnotationCount() > 0) {
                averageSeries.removeAnnotation(averageSeries.getAnnotationCount() - 1);
            }
        }

        if (magnitude2Series != null) {
            while (magnitude2Series.getAnnotationCount() > 0) {
                magnitude2Series.removeAnnotation(magnitude2Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude3Series != null) {
            while (magnitude3Series.getAnnotationCount() > 0) {
                magnitude3Series.removeAnnotation(magnitude3Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude4Series != null) {
            while (magnitude4Series.getAnnotationCount() > 0) {
                magnitude4Series.removeAnnotation(magnitude4Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude5Series != null) {
            while (magnitude5Series.getAnnotationCount() > 0) {
                magnitude5Series.removeAnnotation(magnitude5Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude6Series != null) {
            while (magnitude6Series.getAnnotationCount() > 0) {
                magnitude6Series.removeAnnotation(magnitude6Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude7Series != null) {
            while (magnitude7Series.getAnnotationCount() > 0) {
                magnitude7Series.removeAnnotation(magnitude7Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude8Series != null) {
            while (magnitude8Series.getAnnotationCount() > 0) {
                magnitude8Series.removeAnnotation(magnitude8Series.getAnnotationCount() - 1);
            }
        }
        if (magnitude9Series != null) {
            while (magnitude9Series.getAnnotationCount() > 0) {
                magnitude9Series.removeAnnotation(magnitude9Series.getAnnotationCount() - 1);
            }
        }

    }

    /**
     * Empties points and annotations of all existing series without detaching them, so the series
     * objects can be re-added to the dataset.
     */
    private void clearSeries() {
        clearAnnotations();

        if (countSeries != null) {
            countSeries.clear();
        }

        if (energySeries != null) {
            energySeries.clear();
        }

        if (averageSeries != null) {
            averageSeries.clear();
        }

        if (magnitude2Series != null) {
            magnitude2Series.clear();
        }
        if (magnitude3Series != null) {
            magnitude3Series.clear();
        }
        if (magnitude4Series != null) {
            magnitude4Series.clear();
        }
        if (magnitude5Series != null) {
            magnitude5Series.clear();
        }
        if (magnitude6Series != null) {
            magnitude6Series.clear();
        }
        if (magnitude7Series != null) {
            magnitude7Series.clear();
        }
        if (magnitude8Series != null) {
            magnitude8Series.clear();
        }
        if (magnitude9Series != null) {
            magnitude9Series.clear();
        }
    }

    /**
     * Opens a fresh database helper bound to the hosting activity; onViewCreated calls it after
     * the first buildChart.
     */
    private void initDatabase() {
        this.database = new EarthquakeDatabase(getActivity());
    }

    /**
     * Creates a new renderer, all series and series renderers, and a new line or stacked bar view
     * for the current graphType and graphForm, then adds the view to chartContainer. It adds no
     * data; updateChartData must follow to fill the series.
     */
    private void buildChart() {
        if (renderer != null)
            renderer.removeAllRenderers();

        // A new renderer discards titles, pan limits and text labels left from the previous view.
        renderer = new XYMultipleSeriesRenderer();
        renderer.setLabelsTextSize(this.toScaledPixels(textSize));// x,y labels
        renderer.setAxisTitleTextSize(this.toScaledPixels(textSize));
        renderer.setChartTitleTextSize(this.toScaledPixels(textSize));
        renderer.setLegendTextSize(this.toScaledPixels(textSize));

        // New series objects replace the old ones on every build, so anything added to the old
        // series after clearChart ran is not shown.
        energySeries = new XYSeries(context.getString(R.string.energy_chart_title));
        countSeries = new XYSeries(context.getString(R.string.number_of_events));
        averageSeries = new XYSeries(context.getString(R.string.average_series));

        magnitude2Series = new XYSeries("[2-3)");
        magnitude3Series = new XYSeries("[3-4)");
        magnitude4Series = new XYSeries("[4-5)");
        magnitude5Series = new XYSeries("[5-6)");
        magnitude6Series = new XYSeries("[6-7)");
        magnitude7Series = new XYSeries("[7-8)");
        magnitude8Series = new XYSeries("[8-9)");
        magnitude9Series = new XYSeries(">=9");

        energyRenderer = new XYSeriesRenderer();
        // Scaled once and shared; the average line is drawn twice as wide so it stands out over
        // the totals and counts.
        final float lineWidth = this.toScaledPixels(0.5f);
        energyRenderer.setLineWidth(lineWidth);
        energyRenderer.setColor(Color.GRAY);
        applyTextSize(energyRenderer, textSize);

        countRenderer = new XYSeriesRenderer();
        countRenderer.setLineWidth(lineWidth);
        countRenderer.setColor(Color.RED);
        applyTextSize(countRenderer, textSize);

        averageRenderer = new XYSeriesRenderer();
        averageRenderer.setLineWidth(lineWidth * 2);
        averageRenderer.setColor(Color.BLACK);
        applyTextSize(averageRenderer, textSize);

        magnitude2Renderer = new XYSeriesRenderer();
        magnitude2Renderer.setLineWidth(lineWidth);
        magnitude2Renderer.setColor(Color.DKGRAY);
        applyTextSize(magnitude2Renderer, textSize);

        magnitude3Renderer = new XYSeriesRenderer();
        magnitude3Renderer.setLineWidth(lineWidth);
        magnitude3Renderer.setColor(Color.GREEN);
        applyTextSize(magnitude3Renderer, textSize);

        magnitude4Renderer = new XYSeriesRenderer();
        magnitude4Renderer.setLineWidth(lineWidth);
        magnitude4Renderer.setColor(Color.CYAN);
        applyTextSize(magnitude4Renderer, textSize);

        magnitude5Renderer = new XYSeriesRenderer();
        magnitude5Renderer.setLineWidth(lineWidth);
        magnitude5Renderer.setColor(Color.BLUE);
        applyTextSize(magnitude5Renderer, textSize);

        magnitude6Renderer = new XYSeriesRenderer();
        magnitude6Renderer.setLineWidth(lineWidth);
        magnitude6Renderer.setColor(Color.YELLOW);
        applyTextSize(magnitude6Renderer, textSize);

        magnitude7Renderer = new XYSeriesRenderer();
        magnitude7Renderer.setLineWidth(lineWidth);
        magnitude7Renderer.setColor(Color.RED);
        applyTextSize(magnitude7Renderer, textSize);

        magnitude8Renderer = new XYSeriesRenderer();
        magnitude8Renderer.setLineWidth(lineWidth);
        magnitude8Renderer.setColor(Color.MAGENTA);
        applyTextSize(magnitude8Renderer, textSize);

        magnitude9Renderer = new XYSeriesRenderer();
        magnitude9Renderer.setLineWidth(lineWidth);
        magnitude9Renderer.setColor(Color.WHITE);
        applyTextSize(magnitude9Renderer, textSize);

        // Alpha 0 makes the area around the plot fully transparent, so the fragment background
        // shows through the margins.
        renderer.setMarginsColor(Color.argb(0, 255, 0, 0));

        // The energy view zooms both axes, while count and magnitude zoom only along x. All three
        // allow horizontal panning only, which lets refreshLabels rely on the x axis range alone.
        if (graphType == GRAPH_ENERGY) {
            renderer.setZoomEnabled(true, true);
            renderer.setPanEnabled(true, false);
            renderer.setZoomButtonsVisible(true);
        } else if (graphType == GRAPH_COUNT) {
            renderer.setZoomEnabled(true, false);
            renderer.setPanEnabled(true, false);
            renderer.setZoomButtonsVisible(true);
        } else if (graphType == GRAPH_MAGNITUDE) {
            renderer.setZoomEnabled(true, false);
            renderer.setPanEnabled(true, false);
            renderer.setZoomButtonsVisible(true);
        }

        // Clicks stay off unless the grouping is by year, where the handler below can map a tapped
        // bar to its year.
        renderer.setClickEnabled(false);

        renderer.setShowGrid(true);
        renderer.setGridColor(Color.GRAY);

        renderer.setXLabels(0);// we use our own labels
        renderer.setYLabels(0);// we use our own labels

        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0, Color.BLACK);

        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.CENTER);

        renderer.setLabelsColor(Color.BLACK);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.argb(100, 50, 50, 50));

        // Falls back from the stored context to the activity's application context and then to
        // getContext. If none is available, no chart view is created and the rest of the setup is
        // skipped.
        if (dataset != null && renderer != null) {

            Context appContext = this.context;

            if (appContext == null) {
                appContext = getActivity().getApplicationContext();
            }

            if (appContext == null)
                appContext = getContext();

            if (appContext == null) {
                return;
            }

            // Detaches the previous view before replacing chartView, so repeated rebuilds do not
            // stack several charts in the container.
            if (chartView != null) {
                chartContainer.removeView(chartView);
            }

            // Both factories share the same dataset and renderer. With the stacked bar type the
            // band heights add up, which is why updateChartData feeds the bar form with cumulative
            // values.
            if (graphForm == GRAPH_FORM_LINE) {
                chartView = ChartFactory.getLineChartView(appContext, dataset,
                        renderer);
            } else if (graphForm == GRAPH_FORM_BAR) {
                // If graphForm holds neither form code, chartView keeps its previous value, which
                // has already been removed from the container.
                chartView = ChartFactory.getBarChartView(appContext, dataset,
                        renderer, BarChart.Type.STACKED);
            }

            // Any zoom changes the visible x range, so labels and annotations are recomputed for
            // the new window.
            chartView.addZoomListener(new ZoomListener() {

                public void zoomApplied(ZoomEvent arg0) {
                    refreshLabels();
                }

                public void zoomReset() {

                }
            }, true, true);

            // Panning moves the visible x range just as zooming does, so the same label refresh
            // runs.
            chartView.addPanListener(new PanListener() {

                public void panApplied() {
                    refreshLabels();
                }
            });

            // Enables point selection so getCurrentSeriesAndPoint can report the tapped point in
            // the click handler below.
            if (groupBy == GRAPH_BY_YEAR) {
                renderer.setClickEnabled(true);
            }

            // a click on a yearly magnitude bar reports the bar's year
            chartView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the magnitude view the x value of every point equals its index in
                    // magnitudeBins, because updateChartData adds points with x from 0 upward in
                    // list order; that makes the point index usable as a bin index.
                    SeriesSelection selection = chartView.getCurrentSeriesAndPoint();
                    if (selection != null && graphType == GRAPH_MAGNITUDE && groupBy == GRAPH_BY_YEAR) {
                        int year = magnitudeBins.get(selection.getPointIndex()).year;
                        if (listener != null) {
                            listener.onPointSelected(year);
                        }
                    }
                }
            });

            chartContainer.addView(chartView);

            // Runs once after each LoadTask start. It chooses a grouping that fits the date span
            // of the loaded overlays and moves the group spinner to match.
            if (initialLoadPending) {

                if (EqMessagingService.overlays.size() > 0) {
                    Date d1;
                    Date d2;
                    // With sortType 0 and sortDirection 1 the list is used in its current order.
                    // Otherwise it is re-sorted with those values, the two endpoint times are
                    // read, and the configured sort is restored.
                    if (AppConfig.sortType == 0
                            && AppConfig.sortDirection == 1) {
                        d1 = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
                        d2 = EqMessagingService.overlays.get(0).eqDataStruct.time;
                    } else {
                        EqMessagingService.sortOverlays(0,
                                1,
                                EqMessagingService.overlays);
                        d1 = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
                        d2 = EqMessagingService.overlays.get(0).eqDataStruct.time;

                        EqMessagingService.sortOverlays(AppConfig.sortType,
                                AppConfig.sortDirection,
                                EqMessagingService.overlays);

                    }

                    // d2 comes from the first element and d1 from the last, so the difference is
                    // the span covered by the overlays in milliseconds.
                    long diff = d2.getTime() - d1.getTime();
                    // The long division truncates to whole days before rounding. For example 5.5
                    // days is 475,200,000 ms, which gives 5 and selects weekly grouping; 3 days or
                    // less gives daily, up to 60 weekly, up to 730 monthly, and beyond that
                    // yearly.
                    int daysDiff = (int) Math.round(diff / (24 * 60 * 60 * 1000));
                    if (daysDiff <= 3) {
                        groupBy = 0;
                    } else if (daysDiff > 3 && daysDiff <= 60) {
                        groupBy = 1;
                    } else if (daysDiff > 60 && daysDiff <= 365 * 2) {
                        groupBy = 2;
                    } else if (daysDiff > 365 * 2) {
                        groupBy = 3;
                    }
                }
                //do this only on start.
                initialLoadPending = false;
                // Positions 0 to 3 of the group spinner match the grouping codes. Setting the
                // selection can fire the spinner listener, which saves the grouping and rebuilds
                // the chart.
                if (groupBy == 0) {
                    groupSpinner.setSelection(0);
                } else if (groupBy == 1) {
                    groupSpinner.setSelection(1);
                } else if (groupBy == 2) {
                    groupSpinner.setSelection(2);
                } else if (groupBy == 3) {
                    groupSpinner.setSelection(3);
                }
            }

            // Margins in scaled pixels, in AChartEngine's top, left, bottom, right order, leaving
            // space for the chart title, y labels and the x title.
            renderer.setMargins(new int[]{
                    (int) this.toScaledPixels(25), (int) this.toScaledPixels(30),
                    (int) this.toScaledPixels(15), (int) this.toScaledPixels(20)
            });
        }
    }

    /**
     * Reads the three chart settings under the same keys savePreferences writes. If
     * EqMainActivity.prefs is null, the current static values stay unchanged.
     */
    private void loadPreferences() {

        if (EqMainActivity.prefs != null) {
            graphType = EqMainActivity.prefs.getInt("GRAPH_TYPE_SELECTED", GRAPH_MAGNITUDE);
            groupBy = EqMainActivity.prefs.getInt("GRAPH_BY_SELECTED", GRAPH_BY_DAY);
            graphForm = EqMainActivity.prefs.getInt("GRAPH_FORM_SELECTED", GRAPH_FORM_BAR);
        }
    }

    /**
     * Runs inside LoadTask.doInBackground, on a worker thread, between semaphore acquire and
     * release; it opens the database if needed and recomputes its bins.
     */
    private void prepareData() {
        if (database == null) {
            database = new EarthquakeDatabase(getActivity());
        }
        database.refreshBins();
    }

    /**
     * Rebuilds x labels and value annotations for the currently visible x window without changing
     * any data points, so zoomed or panned views keep readable spacing. It branches on graphType
     * the same way updateChartData does.
     */
    private void refreshLabels() {

        // During a background load the bins and series are being replaced, so labels are left
        // alone.
        if (loading)
            return;

        // Both lists must have been loaded at least once; until then this method does nothing.
        if (energyBins == null || magnitudeBins == null)
            return;

        if (graphType == GRAPH_MAGNITUDE) {

            // the x might have been modified by the user using touch.
            double xMin = renderer.getXAxisMin();
            // These bounds come from the renderer, so they reflect the user's zoom and pan rather
            // than the full data range.
            double xMax = renderer.getXAxisMax();

            int intLen;
            float aLen;
            try {
                // Measures the container width less 10 pixels and the width of a sample label with
                // a default Paint. Their ratio is the number of labels that fit across the chart.
                intLen = chartContainer.getMeasuredWidth() - 10;
                Paint p = new Paint();
                String s = "2.55";
                aLen = p.measureText(s);
            } catch (Exception ex) {
                return;
            }

            // Returns when not even one label fits, for example before the container has been
            // measured and reports width 0, which also avoids dividing by zero below.
            if ((int) (intLen / aLen) == 0)
                return;

            // Visible points per label. With a 1000-pixel span, a 25-pixel sample label and a
            // visible range of 0 to 200, 40 labels fit and step is 5; a range narrower than 40
            // points gives step 0, which labels every visible point.
            int step = (int) ((xMax - xMin) / (int) (intLen / aLen));
            clearAnnotations();
            renderer.clearXTextLabels();

            // dp is the x value of the current bin, matching the x used when the point was added;
            // bi counts visible points since the last label.
            int dp = 0;// data point
            int bi = 0;
            for (MagnitudeBin bin : magnitudeBins) {
                // Only bins inside the visible window receive labels or annotations, so bi starts
                // counting at the first visible bin.
                if (dp >= xMin && dp <= xMax) {
                    int groupLabel = bin.day;// for now days.
                    if (groupBy == 0) {// days
                        groupLabel = bin.day;
                    } else if (groupBy == 1) {// week
                        groupLabel = bin.week;
                    } else if (groupBy == 2) {// month
                        groupLabel = bin.month;
                    } else if (groupBy == 3) {// year
                        groupLabel = bin.year;
                    }

                    // The first visible bin is labelled unconditionally; after that a label
                    // appears whenever bi reaches step.
                    if (bi == 0) {

                        renderer.addXTextLabel(dp, groupLabel + "");

                        // amount rebuilds the same vertical offsets used when the points were
                        // added in updateChartData, so each annotation sits at the top of its
                        // band's point.
                        int amount = 0;
                        int cnt=0;
                        if (maxCount2 != 0) {
                            cnt = bin.count2;
                            if (bin.count2 != 0)
                                magnitude2Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count2);
                            // In line form each band is lifted by the previous band's maximum plus
                            // 1. With maxCount2 = 4, count2 = 3 and count3 = 5, the band-3 label
                            // sits at 5 + 5 = 10; in bar form it sits at 3 + 5 = 8, on top of the
                            // stack.
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount2 + 1;
                            } else {
                                amount = amount + bin.count2;
                            }
                        }

                        if (maxCount3 != 0) {
                            cnt = bin.count3;
                            if (bin.count3 != 0)
                                magnitude3Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count3);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount3 + 1;
                            } else {
                                amount = amount + bin.count3;
                            }
                        }

                        if (maxCount4 != 0) {
                            cnt = bin.count4;
                            if (bin.count4 != 0)
                                magnitude4Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count4);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount4 + 1;
                            } else {
                                amount = amount + bin.count4;
                            }
                        }

                        if (maxCount5 != 0) {
                            cnt = bin.count5;
                            if (bin.count5 != 0)
                                magnitude5Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count5);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount5 + 1;
                            } else {
                                amount = amount + bin.count5;
                            }
                        }

                        if (maxCount6 != 0) {
                            cnt = bin.count6;
                            if (bin.count6 != 0)
                                magnitude6Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count6);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount6 + 1;
                            } else {
                                amount = amount + bin.count6;
                            }
                        }

                        if (maxCount7 != 0) {
                            cnt = bin.count7;
                            if (bin.count7 != 0)
                                magnitude7Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count7);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount7 + 1;
                            } else {
                                amount = amount + bin.count7;
                            }
                        }

                        if (maxCount8 != 0) {
                            cnt = bin.count8;
                            if (bin.count8 != 0)
                                magnitude8Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count8);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount8 + 1;
                            } else {
                                amount = amount + bin.count8;
                            }
                        }

                        // The highest band adds nothing further to amount because no band is
                        // stacked above it.
                        if (maxCount9 != 0) {
                            cnt = bin.count9;
                            if (bin.count9 != 0)
                                magnitude9Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count9);
                        }

                    } else if (bi == step || step == 0) {

                        // Same labelling and annotation as for the first visible bin; bi is then
                        // reset so the next label comes step points later.
                        renderer.addXTextLabel(dp, groupLabel + "");

                        int amount = 0;
                        int cnt=0;
                        if (maxCount2 != 0) {
                            cnt = bin.count2;
                            if (bin.count2 != 0)
                                magnitude2Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count2);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount2 + 1;
                            } else {
                                amount = amount + bin.count2;
                            }
                        }

                        if (maxCount3 != 0) {
                            cnt = bin.count3;
                            if (bin.count3 != 0)
                                magnitude3Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count3);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount3 + 1;
                            } else {
                                amount = amount + bin.count3;
                            }
                        }

                        if (maxCount4 != 0) {
                            cnt = bin.count4;
                            if (bin.count4 != 0)
                                magnitude4Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count4);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount4 + 1;
                            } else {
                                amount = amount + bin.count4;
                            }
                        }

                        if (maxCount5 != 0) {
                            cnt = bin.count5;
                            if (bin.count5 != 0)
                                magnitude5Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count5);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount5 + 1;
                            } else {
                                amount = amount + bin.count5;
                            }
                        }

                        if (maxCount6 != 0) {
                            cnt = bin.count6;
                            if (bin.count6 != 0)
                                magnitude6Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count6);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount6 + 1;
                            } else {
                                amount = amount + bin.count6;
                            }
                        }

                        if (maxCount7 != 0) {
                            cnt = bin.count7;
                            if (bin.count7 != 0)
                                magnitude7Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count7);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount7 + 1;
                            } else {
                                amount = amount + bin.count7;
                            }
                        }

                        if (maxCount8 != 0) {
                            cnt = bin.count8;
                            if (bin.count8 != 0)
                                magnitude8Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count8);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount8 + 1;
                            } else {
                                amount = amount + bin.count8;
                            }
                        }
                        if (maxCount9 != 0) {
                            cnt = bin.count9;
                            if (bin.count9 != 0)
                                magnitude9Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count9);
                        }

                        // Reset to 0 and then incremented below, so the next label lands exactly
                        // step visible points after this one.
                        bi = 0;
                    }

                    bi++;
                }

                dp++;

            }

            // Repaint so the new labels and annotations show without waiting for another touch.
            if (chartView != null) {
                chartView.repaint();
            }

        } else if (graphType == GRAPH_COUNT) {

            // the x might have been modified by the user using touch.
            double xMin = renderer.getXAxisMin();
            // Count view: the same width-based spacing as the magnitude branch, applied to
            // energyBins, annotating counts and averages.
            double xMax = renderer.getXAxisMax();

            int intLen;
            float aLen;
            try {
                intLen = chartContainer.getMeasuredWidth() - 10;
                Paint p = new Paint();
                String s = "2.55";
                aLen = p.measureText(s);
            } catch (Exception ex) {
                return;
            }

            if ((int) (intLen / aLen) == 0)
                return;

            int step = (int) ((xMax - xMin) / (int) (intLen / aLen));
            clearAnnotations();
            renderer.clearXTextLabels();

            int xi = 0;
            int dp = 0;
            for (EnergyBin bin : energyBins) {

                // Computed for every bin, visible or not, but used only for the annotations placed
                // below.
                double countAverage = 0;
                if (bin.count != 0) {// by count
                    countAverage = EqUtils.round(bin.total / bin.count, 1);
                }

                if (xi >= xMin && xi <= xMax) {
                    int groupLabel = bin.day;// for now days.
                    if (groupBy == 0) {// days
                        groupLabel = bin.day;
                    } else if (groupBy == 1) {// week
                        groupLabel = bin.week;
                    } else if (groupBy == 2) {// month
                        groupLabel = bin.month;
                    } else if (groupBy == 3) {// year
                        groupLabel = bin.year;
                    }

                    if (dp == 0) {

                        renderer.addXTextLabel(xi, groupLabel + "");
                        if (bin.count != 0) {
                            countSeries.addAnnotation(String.valueOf(bin.count), xi, bin.count);
                            // The annotation text shows the plain average while its y position is
                            // four times larger, matching the scaled point that updateChartData
                            // plotted.
                            averageSeries.addAnnotation(String.valueOf(countAverage),
                                    xi, countAverage * 4);
                        }

                    } else if (dp == step || step == 0) {

                        renderer.addXTextLabel(xi, groupLabel + "");
                        if (bin.count != 0) {
                            countSeries.addAnnotation(String.valueOf(bin.count), xi, bin.count);
                            averageSeries.addAnnotation(String.valueOf(countAverage),
                                    xi, countAverage * 4);
                        }
                        dp = 0;
                    }
                    dp++;
                }
                xi++;

            }

            if (chartView != null) {
                chartView.repaint();
            }

        } else if (graphType == GRAPH_ENERGY) {

            // the x might have been modified by the user using touch.
            double xMin = renderer.getXAxisMin();
            // Energy view: label spacing uses the width of "1200" as the sample label, the same
            // text updateChartData measures for this view.
            double xMax = renderer.getXAxisMax();
            double energy = 0;
            int intLen;
            try {
                // Integer division of the usable width by the sample label width; a zero result,
                // such as an unmeasured container, ends the refresh.
                intLen = (int) ((chartContainer.getMeasuredWidth() - 10) / new Paint()
                        .measureText("1200"));
                if (intLen == 0)
                    return;
            } catch (Exception ex) {
                return;
            }
            // For a visible range of 300 points and 30 fitting labels, a label goes on every 10th
            // visible bin.
            int step = (int) ((xMax - xMin) / intLen);// get the shown bins.
            renderer.clearXTextLabels();
            clearAnnotations();

            int xi = 0;
            int dp = 0;
            for (EnergyBin bin : energyBins) {
                // Divided by the same unitScale used when the points were added, so the annotation
                // matches the plotted value and the y title's unit.
                energy = EqUtils.round(bin.energy / unitScale, 1);

                if (xi >= xMin && xi <= xMax) {
                    int groupLabel = bin.day;// for now days.
                    if (groupBy == 0) {// days
                        groupLabel = bin.day;
                    } else if (groupBy == 1) {// week
                        groupLabel = bin.week;
                    } else if (groupBy == 2) {// month
                        groupLabel = bin.month;
                    } else if (groupBy == 3) {// year
                        groupLabel = bin.year;
                    }

                    if (dp == 0) {

                        renderer.addXTextLabel(xi, groupLabel + "");
                        // The energy view plots into countSeries, so its annotations go there too.
                        countSeries.addAnnotation(Double.toString(energy),
                                xi, energy);
                    } else if (dp == step || step == 0) {
                        renderer.addXTextLabel(xi, groupLabel + "");
                        countSeries.addAnnotation(Double.toString(energy),
                                xi, energy);
                        dp = 0;
                    }
                    dp++;
                }
                xi++;
            }// for

            if (chartView != null) {
                chartView.repaint();
            }
        }
    }

    /**
     * Writes the three settings with separate commits. Because of &&, a failed commit stops the
     * later writes and the method returns false; the spinner listeners ignore the result.
     */
    private boolean savePreferences() {

        return EqMainActivity.prefs.edit()
                .putInt("GRAPH_TYPE_SELECTED", graphType).commit()
                && EqMainActivity.prefs.edit().putInt("GRAPH_BY_SELECTED", groupBy)
                .commit()
                && EqMainActivity.prefs.edit().putInt("GRAPH_FORM_SELECTED", graphForm)
                .commit();
    }

    /**
     * Safe to call before onViewCreated has found the progress bar, since it returns while
     * progressBar is null.
     */
    private void setProgressVisible(boolean show) {
        if (progressBar == null)
            return;

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE lets the chart take the space the bar occupied.
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Loads bins from the database for the current graphType, fills the series and their
     * renderers, sets titles, labels, annotations and pan limits, and repaints. It expects
     * buildChart to have just created fresh series and renderers.
     */
    private void updateChartData() {

        // The background task is still replacing bins, so the chart is left as it is until
        // onPostExecute runs this method again.
        if (loading)
            return;

        if (AppConfig.isRated
                || AppConfig.isPro) {
            return;
        }

        if (renderer != null)
            renderer.removeAllRenderers();

        // Same emptying as clearChart, so series from the previous view do not remain in the
        // dataset alongside the new ones.
        if (dataset != null) {
            clearSeries();
            int size = dataset.getSeriesCount();
            for (int i = 0; i < size; i++)
                dataset.removeSeries(0);
        }

        // Suffix for chart titles, for example " +M4 ", taken from the map magnitude once the map
        // is ready and from the default magnitude before that. Thresholds of 2 or below add
        // nothing.
        String showMag = "";
        if (AppConfig.isMapReady) {
            if (AppConfig.mapMagnitude > 2) {
                showMag = " +M" + AppConfig.mapMagnitude + " ";
            }
        } else {
            if (AppConfig.defaultMagnitude > 2) {
                showMag = " +M" + AppConfig.defaultMagnitude + " ";
            }
        }

        // Year numbers are wider than day or week numbers, so labels are tilted 45 degrees in that
        // grouping.
        if (EarthquakeChartFragment.groupBy == EarthquakeChartFragment.GRAPH_BY_YEAR) {
            if (renderer != null) {
                renderer.setXLabelsAngle(45);
            }
        }

        if (graphType == GRAPH_ENERGY) {

            if (energyBins == null) {
                energyBins = new ArrayList<EnergyBin>();
            } else {
                energyBins.clear();
            }

            if (database == null) {
                database = new EarthquakeDatabase(getActivity());
            }

            // The database result replaces the list cleared just above.
            energyBins = database.getEnergyBins();

            renderer.setChartTitle(context.getString(R.string.energy_chart_title));

            // countRenderer is set to red in buildChart; the energy view recolours it blue because
            // it draws energy here, not counts.
            countRenderer.setColor(Color.BLUE);

            if (energyBins.size() > 0) {
                // The largest raw energy across all bins decides the unit used for every bin in
                // this view.
                long max = 0;
                for (EnergyBin bin : energyBins) {
                    if (max < bin.energy) {
                        max = bin.energy;
                    }
                }

                // pick the unit prefix from the largest value
                double logV = Math.log(max);
                double log1000 = Math.log(1000);
                // Number of whole thousands in the exponent. For max = 2,500,000 J the ratio of
                // logarithms is about 2.1, giving 2, a unitScale of 1e6 and the prefix 'M', so
                // values are plotted in megajoules and this bin shows 2.5.
                int powerOf1000 = (int) (logV / log1000);

                // Below 1000 J the label is Joules and unitScale keeps whatever value it already
                // had.
                if (max < 1000) {
                    unitLabel = "Joules";
                } else {
                    unitScale = Math.pow(1000, powerOf1000);
                }

                // Index powerOf1000 - 1 maps 1 to 'k', 2 to 'M' and so on up to 8 for 'Y'. Below
                // 1000 J there is no prefix.
                String prefix = max < 1000 ? "" : "kMGTPEZY".charAt(powerOf1000 - 1) + "";

                switch (prefix) {
                    case "k":
                        unitLabel = "Kilojoules";
                        break;
                    case "M":
                        unitLabel = "Megajoule";
                        break;
                    case "G":
                        unitLabel = "Gigajoule";
                        break;
                    case "T":
                        unitLabel = "Terajoule";
                        break;
                    case "P":
                        unitLabel = "Petajoule";
                        break;
                    case "E":
                        unitLabel = "Exajoule";
                        break;
                    case "Z":
                        unitLabel = "Zettajoule";
                        break;
                    case "Y":
                        unitLabel = "Yottajoule";
                        break;
                }

                // The y axis title names the unit chosen above.
                renderer.setYTitle(unitLabel);

                if (groupBy == 0) {
                    renderer.setChartTitle(context.getString(R.string.energy_by_day) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_day));
                } else if (groupBy == 1) {
                    renderer.setChartTitle(context.getString(R.string.energy_by_week) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_week));
                } else if (groupBy == 2) {
                    renderer.setChartTitle(context.getString(R.string.energy_by_month) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_month));
                } else if (groupBy == 3) {
                    renderer.setChartTitle(context.getString(R.string.energy_by_year) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_year));
                }

                // Energy is the only series in this view and it is drawn with countRenderer; the
                // dataset and renderer lists must stay in the same order, because AChartEngine
                // pairs series and renderers by index.
                dataset.addSeries(countSeries);

                renderer.addSeriesRenderer(countRenderer);
                renderer.setYAxisMin(0);

                countRenderer.setDisplayBoundingPoints(true);
                countRenderer.setPointStyle(PointStyle.POINT);
                countRenderer.setPointStrokeWidth(1f);
                countRenderer.setAnnotationsColor(Color.BLACK);

                // Re-measured here so the first drawing spaces its labels for the full data range,
                // before any zoom triggers refreshLabels.
                int intLen = 0;
                int xi = 0;

                try {
                    intLen = (int) ((chartContainer.getMeasuredWidth() - 10) / new Paint()
                            .measureText("1200"));
                    // With an unmeasured or very narrow container the method returns after the
                    // series was added but before any points are filled.
                    if (intLen == 0)
                        return;
                } catch (Exception ex) {
                    return;
                }

                // Bins per label over the whole data set. With 120 bins and 30 fitting labels,
                // every 4th bin gets a label and an annotation; fewer bins than labels gives 0,
                // which labels every bin.
                int step = energyBins.size() / intLen;

                // The legend entry carries the unit chosen above, for example "(Megajoule)".
                countSeries.setTitle(context.getString(R.string.energy_series_title) + "( " + unitLabel + ")");

                int dp = 0;
                for (EnergyBin bin : energyBins) {
                    double energy = EqUtils.round(bin.energy / unitScale, 1);
                    // Each bin's x is its position in the list, which refreshLabels depends on
                    // when it walks the same list with a counter.
                    countSeries.add(xi, energy);

                    int labelValue = bin.day;
                    if (groupBy == 0) {
                        labelValue = bin.day;
                    } else if (groupBy == 1) {
                        labelValue = bin.week;
                    } else if (groupBy == 2) {
                        labelValue = bin.month;
                    } else if (groupBy == 3) {
                        labelValue = bin.year;
                    }

                    if (dp == 0) {
                        countSeries.addAnnotation(Double.toString(energy), xi, energy);
                        renderer.addXTextLabel(xi, labelValue + "");
                    } else if (dp == step || step == 0) {

                        renderer.addXTextLabel(xi, labelValue + "");
                        countSeries.addAnnotation(Double.toString(energy), xi, energy);
                        dp = 0;
                    }
                    dp++;
                    xi++;
                }

                // Pan limits cover the data's x range and y from 0 to the largest plotted energy,
                // so the chart cannot be panned into empty space.
                renderer.setPanLimits(new double[]{
                        countSeries.getMinX(),
                        countSeries.getMaxX(),
                        0,
                        countSeries.getMaxY()
                });

                if (chartView != null) {
                    chartView.repaint();
                }

            }

        } else if (graphType == GRAPH_MAGNITUDE) {
            // Magnitude view: the bands share one y axis of event counts, stacked or offset per
            // band.
            renderer.setYTitle(context.getString(R.string.magnitude_y_title));

            if (magnitudeBins == null) {
                magnitudeBins = new ArrayList<MagnitudeBin>();
            } else {
                magnitudeBins.clear();
            }

            if (database == null) {
                database = new EarthquakeDatabase(getActivity());
            }

            magnitudeBins = database.getMagnitudeBins();

            renderer.setChartTitle(context.getString(R.string.magnitude_chart_title));

            if (magnitudeBins.size() > 0) {

                if (groupBy == 0) {
                    renderer.setChartTitle(context.getString(R.string.magnitude_by_day) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_day));
                } else if (groupBy == 1) {
                    renderer.setChartTitle(context.getString(R.string.magnitude_by_week) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_week));
                } else if (groupBy == 2) {
                    renderer.setChartTitle(context.getString(R.string.magnitude_by_month) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_month));
                } else if (groupBy == 3) {
                    renderer.setChartTitle(context.getString(R.string.magnitude_by_year) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_year));
                }

                // Recomputed from scratch on each call, because bands with a zero maximum are left
                // out of the dataset and out of every offset below.
                maxCount2 = 0;
                maxCount3 = 0;
                maxCount4 = 0;
                maxCount5 = 0;
                maxCount6 = 0;
                maxCount7 = 0;
                maxCount8 = 0;
                maxCount9 = 0;
                for (MagnitudeBin bin : magnitudeBins) {
                    if (maxCount2 < bin.count2)
                        maxCount2 = bin.count2;

                    if (maxCount3 < bin.count3)
                        maxCount3 = bin.count3;

                    if (maxCount4 < bin.count4)
                        maxCount4 = bin.count4;

                    if (maxCount5 < bin.count5)
                        maxCount5 = bin.count5;

                    if (maxCount6 < bin.count6)
                        maxCount6 = bin.count6;

                    if (maxCount7 < bin.count7)
                        maxCount7 = bin.count7;

                    if (maxCount8 < bin.count8)
                        maxCount8 = bin.count8;

                    if (maxCount9 < bin.count9)
                        maxCount9 = bin.count9;

                }

                // Display higher first.
                int yMax = 0;
                // yMax becomes the top of the whole stack: the sum of every non-empty band's
                // maximum, plus 1 per band in line form. For maxCount4 = 6 and maxCount5 = 2 it is
                // 8 for bars and 10 for lines.
                if (maxCount9 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount9 + 1;
                    } else {
                        yMax = yMax + maxCount9;
                    }

                    // Each non-empty band is added to the dataset together with its renderer,
                    // keeping the two lists index-aligned.
                    magnitude9Renderer.setDisplayBoundingPoints(true);
                    magnitude9Renderer.setPointStyle(PointStyle.POINT);
                    magnitude9Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude9Series);
                    renderer.addSeriesRenderer(magnitude9Renderer);
                }

                if (maxCount8 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount8 + 1;
                    } else {
                        yMax = yMax + maxCount8;
                    }

                    magnitude8Renderer.setDisplayBoundingPoints(true);
                    magnitude8Renderer.setPointStyle(PointStyle.POINT);
                    magnitude8Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude8Series);
                    renderer.addSeriesRenderer(magnitude8Renderer);
                }

                if (maxCount7 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount7 + 1;
                    } else {
                        yMax = yMax + maxCount7;
                    }

                    magnitude7Renderer.setDisplayBoundingPoints(true);
                    magnitude7Renderer.setPointStyle(PointStyle.POINT);
                    magnitude7Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude7Series);
                    renderer.addSeriesRenderer(magnitude7Renderer);
                }

                if (maxCount6 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount6 + 1;
                    } else {
                        yMax = yMax + maxCount6;
                    }

                    magnitude6Renderer.setDisplayBoundingPoints(true);
                    magnitude6Renderer.setPointStyle(PointStyle.POINT);
                    magnitude6Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude6Series);
                    renderer.addSeriesRenderer(magnitude6Renderer);
                }

                if (maxCount5 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount5 + 1;
                    } else {
                        yMax = yMax + maxCount5;
                    }

                    magnitude5Renderer.setDisplayBoundingPoints(true);
                    magnitude5Renderer.setPointStyle(PointStyle.POINT);
                    magnitude5Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude5Series);
                    renderer.addSeriesRenderer(magnitude5Renderer);
                }

                if (maxCount4 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount4 + 1;
                    } else {
                        yMax = yMax + maxCount4;
                    }

                    magnitude4Renderer.setDisplayBoundingPoints(true);
                    magnitude4Renderer.setPointStyle(PointStyle.POINT);
                    magnitude4Renderer.setAnnotationsColor(Color.BLACK);

                    dataset.addSeries(magnitude4Series);
                    renderer.addSeriesRenderer(magnitude4Renderer);
                }

                if (maxCount3 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount3 + 1;
                    } else {
                        yMax = yMax + maxCount3;
                    }

                    magnitude3Renderer.setDisplayBoundingPoints(true);
                    magnitude3Renderer.setPointStyle(PointStyle.POINT);
                    magnitude3Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude3Series);
                    renderer.addSeriesRenderer(magnitude3Renderer);
                }

                if (maxCount2 != 0) {
                    if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                        yMax = yMax + maxCount2 + 1;
                    } else {
                        yMax = yMax + maxCount2;
                    }

                    magnitude2Renderer.setDisplayBoundingPoints(true);
                    magnitude2Renderer.setPointStyle(PointStyle.POINT);
                    magnitude2Renderer.setAnnotationsColor(Color.BLACK);
                    dataset.addSeries(magnitude2Series);
                    renderer.addSeriesRenderer(magnitude2Renderer);
                }
                // Counts start at zero, so the y axis starts there too.
                renderer.setYAxisMin(0);

                int intLen = 0;
                float aLen = 0;
                int xi = 0;

                try {
                    intLen = chartContainer.getMeasuredWidth() - 10;
                    Paint p = new Paint();
                    String s = "2.55";
                    aLen = p.measureText(s);
                } catch (Exception ex) {
                    return;
                }

                if ((int) (intLen / aLen) == 0)
                    return;

                // Same measurement as refreshLabels; with 90 bins and 45 fitting labels a label
                // goes on every other bin.
                int step = magnitudeBins.size() / (int) (intLen / aLen);

                int dp = 0;
                for (MagnitudeBin bin : magnitudeBins) {

                    // add from bottom.
                    int amount = 0;
                    // Bands are added from the bottom (2) upward. In bar form each y is the
                    // running total, so the stacked bars show each band's own count; in line form
                    // each band is lifted by the maxima below it so lines never cross.
                    if (maxCount2 != 0) {
                        magnitude2Series.add(dp, amount + bin.count2);

                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount2 + 1;
                        } else {
                            amount = amount + bin.count2;
                        }
                    }

                    if (maxCount3 != 0) {
                        magnitude3Series.add(dp, amount + bin.count3);
                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount3 + 1;
                        } else {
                            amount = amount + bin.count3;
                        }
                    }

                    if (maxCount4 != 0) {
                        magnitude4Series.add(dp, amount + bin.count4);
                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount4 + 1;
                        } else {
                            amount = amount + bin.count4;
                        }
                    }

                    if (maxCount5 != 0) {
                        magnitude5Series.add(dp, amount + bin.count5);
                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount5 + 1;
                        } else {
                            amount = amount + bin.count5;
                        }
                    }

                    if (maxCount6 != 0) {
                        magnitude6Series.add(dp, amount + bin.count6);
                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount6 + 1;
                        } else {
                            amount = amount + bin.count6;
                        }
                    }

                    if (maxCount7 != 0) {
                        magnitude7Series.add(dp, amount + bin.count7);
                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount7 + 1;
                        } else {
                            amount = amount + bin.count7;
                        }
                    }

                    if (maxCount8 != 0) {
                        magnitude8Series.add(dp, amount + bin.count8);
                        if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                            amount = amount + maxCount8 + 1;
                        } else {
                            amount = amount + bin.count8;
                        }
                    }

                    if (maxCount9 != 0) {
                        magnitude9Series.add(dp, amount + bin.count9);
                    }

                    int groupLabel = bin.day;// for now days.
                    if (groupBy == 0) {// days
                        groupLabel = bin.day;
                    } else if (groupBy == 1) {// week
                        groupLabel = bin.week;
                    } else if (groupBy == 2) {// month
                        groupLabel = bin.month;
                    } else if (groupBy == 3) {// year
                        groupLabel = bin.year;
                    }

                    // xi counts bins since the last label; bin 0 always gets a label and
                    // annotations.
                    if (xi == 0) {
                        renderer.addXTextLabel(dp, groupLabel + "");

                        // amount is reset because the plotting pass above already advanced it; the
                        // annotations repeat the same offsets to land on each band's point.
                        amount = 0;
                        int cnt=0;
                        if (maxCount2 != 0) {
                            cnt = bin.count2;
                            if (bin.count2 != 0)
                                magnitude2Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count2);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount2 + 1;
                            } else {
                                amount = amount + bin.count2;
                            }
                        }

                        if (maxCount3 != 0) {
                            cnt = bin.count3;
                            if (bin.count3 != 0)
                                magnitude3Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count3);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount3 + 1;
                            } else {
                                amount = amount + bin.count3;
                            }
                        }

                        if (maxCount4 != 0) {
                            cnt = bin.count4;
                            if (bin.count4 != 0)
                                magnitude4Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count4);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount4 + 1;
                            } else {
                                amount = amount + bin.count4;
                            }
                        }

                        if (maxCount5 != 0) {
                            cnt = bin.count5;
                            if (bin.count5 != 0)
                                magnitude5Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count5);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount5 + 1;
                            } else {
                                amount = amount + bin.count5;
                            }
                        }

                        if (maxCount6 != 0) {
                            cnt = bin.count6;
                            if (bin.count6 != 0)
                                magnitude6Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count6);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount6 + 1;
                            } else {
                                amount = amount + bin.count6;
                            }
                        }

                        if (maxCount7 != 0) {
                            cnt = bin.count7;
                            if (bin.count7 != 0)
                                magnitude7Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count7);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount7 + 1;
                            } else {
                                amount = amount + bin.count7;
                            }
                        }

                        if (maxCount8 != 0) {
                            cnt = bin.count8;
                            if (bin.count8 != 0)
                                magnitude8Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count8);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount8 + 1;
                            } else {
                                amount = amount + bin.count8;
                            }
                        }

                        if (maxCount9 != 0) {
                            cnt = bin.count9;
                            if (bin.count9 != 0)
                                magnitude9Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count9);
                        }

                    } else if (xi == step || step == 0) {
                        renderer.addXTextLabel(dp, groupLabel + "");

                        amount = 0;
                        int cnt=0;
                        if (maxCount2 != 0) {
                            cnt = bin.count2;
                            if (bin.count2 != 0)
                                magnitude2Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count2);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount2 + 1;
                            } else {
                                amount = amount + bin.count2;
                            }
                        }

                        if (maxCount3 != 0) {
                            cnt = bin.count3;
                            if (bin.count3 != 0)
                                magnitude3Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count3);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount3 + 1;
                            } else {
                                amount = amount + bin.count3;
                            }
                        }

                        if (maxCount4 != 0) {
                            cnt = bin.count4;
                            if (bin.count4 != 0)
                                magnitude4Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count4);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount4 + 1;
                            } else {
                                amount = amount + bin.count4;
                            }
                        }

                        if (maxCount5 != 0) {
                            cnt = bin.count5;
                            if (bin.count5 != 0)
                                magnitude5Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count5);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount5 + 1;
                            } else {
                                amount = amount + bin.count5;
                            }
                        }

                        if (maxCount6 != 0) {
                            cnt = bin.count6;
                            if (bin.count6 != 0)
                                magnitude6Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count6);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount6 + 1;
                            } else {
                                amount = amount + bin.count6;
                            }
                        }

                        if (maxCount7 != 0) {
                            cnt = bin.count7;
                            if (bin.count7 != 0)
                                magnitude7Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count7);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount7 + 1;
                            } else {
                                amount = amount + bin.count7;
                            }
                        }

                        if (maxCount8 != 0) {
                            cnt = bin.count8;
                            if (bin.count8 != 0)
                                magnitude8Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count8);
                            if (EarthquakeChartFragment.graphForm == EarthquakeChartFragment.GRAPH_FORM_LINE) {
                                amount = amount + maxCount8 + 1;
                            } else {
                                amount = amount + bin.count8;
                            }
                        }
                        if (maxCount9 != 0) {
                            cnt = bin.count9;
                            if (bin.count9 != 0)
                                magnitude9Series.addAnnotation(String.valueOf(cnt), dp, amount + bin.count9);
                        }
                        // Reset so that, after the increment below, the next label comes step bins
                        // later.
                        xi = 0;
                    }


                    xi++;
                    dp++;
                }

                // The x range is the bin indices and the y range is the stack top computed
                // earlier, so panning stays over the plotted data.
                renderer.setPanLimits(new double[]{
                        0,
                        magnitudeBins.size() - 1,
                        0,
                        yMax
                });

                if (chartView != null) {
                    chartView.repaint();
                }
            }// magnitudeBins.size > 0

        } else if (graphType == GRAPH_COUNT) {

            // Count view: three series are drawn together, grey totals, a black average and red
            // event counts.
            renderer.setChartTitle(context.getString(R.string.events_chart_title));

            // Resets the grey that buildChart also sets, so the totals line stays grey here.
            energyRenderer.setColor(Color.GRAY);

            if (energyBins == null) {
                energyBins = new ArrayList<EnergyBin>();
            } else {
                energyBins.clear();
            }

            if (database == null) {
                database = new EarthquakeDatabase(getActivity());
            }

            energyBins = database.getEnergyBins();

            if (energyBins.size() > 0) {

                if (groupBy == 0) {
                    renderer.setChartTitle(context.getString(R.string.events_by_day) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_day));
                } else if (groupBy == 1) {
                    renderer.setChartTitle(context.getString(R.string.events_by_week) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_week));
                } else if (groupBy == 2) {
                    renderer.setChartTitle(context.getString(R.string.events_by_month) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_month));
                } else if (groupBy == 3) {
                    renderer.setChartTitle(context.getString(R.string.events_by_year) + ": "
                            + EqMainActivity.dateRangeText + showMag);
                    renderer.setXTitle("\n" + context.getString(R.string.axis_year));
                }

                // Series and renderers are added in matching order (totals, average, counts) so
                // AChartEngine pairs each series with the right renderer.
                dataset.addSeries(energySeries);

                renderer.addSeriesRenderer(energyRenderer);
                energyRenderer.setDisplayBoundingPoints(true);
                energyRenderer.setPointStyle(PointStyle.POINT);
                energyRenderer.setPointStrokeWidth(1f);
                energySeries.setTitle(context.getString(R.string.energy_title));

                dataset.addSeries(averageSeries);
                renderer.addSeriesRenderer(averageRenderer);
                averageRenderer.setDisplayBoundingPoints(true);
                averageRenderer.setPointStyle(PointStyle.POINT);
                averageRenderer.setPointStrokeWidth(1f);
                averageSeries.setTitle(context.getString(R.string.average_series));

                // Count annotations use the series colour red, and average annotations use black
                // like the average line.
                countRenderer.setAnnotationsColor(Color.RED);
                averageRenderer.setAnnotationsColor(Color.BLACK);

                dataset.addSeries(countSeries);

                renderer.addSeriesRenderer(countRenderer);
                countRenderer.setDisplayBoundingPoints(true);
                countRenderer.setPointStyle(PointStyle.POINT);
                countRenderer.setPointStrokeWidth(1f);

                countSeries.setTitle(context.getString(R.string.number_of_events));

                renderer.setYAxisMin(0);

                int intLen = 0;

                try {
                    // This view measures "2.55" as its sample label, matching refreshLabels' count
                    // branch.
                    intLen = (int) ((chartContainer.getMeasuredWidth() - 10) / new Paint()
                            .measureText("2.55"));
                    if (intLen == 0)
                        return;
                } catch (Exception ex) {
                    return;
                }

                // Bins per label over the whole data set; 0 when fewer bins exist than labels fit,
                // which labels every bin.
                int step = energyBins.size() / intLen;
                int dp = 0;
                int xi = 0;
                int labelValue = 0;

                for (EnergyBin bin : energyBins) {

                    if (groupBy == 0) {
                        labelValue = bin.day;
                    } else if (groupBy == 1) {
                        labelValue = bin.week;
                    } else if (groupBy == 2) {
                        labelValue = bin.month;
                    } else if (groupBy == 3) {
                        labelValue = bin.year;
                    } else {
                        labelValue = bin.day;
                    }

                    // Every bin gets a point in all three series at the same x, even when its
                    // count is 0.
                    countSeries.add(xi, bin.count);

                    energySeries.add(xi, bin.total);
                    double countAverage = 0;
                    if (bin.count != 0) {// by count
                        countAverage = EqUtils.round(bin.total / bin.count, 1);
                    }
                    // the average is drawn four times larger
                    averageSeries.add(xi, countAverage * 4);

                    if (dp == 0) {

                        renderer.addXTextLabel(xi, labelValue + "");
                        if (bin.count != 0) {
                            countSeries.addAnnotation(String.valueOf(bin.count), xi, bin.count);
                            averageSeries.addAnnotation(String.valueOf(countAverage),
                                    xi, countAverage * 4);
                        }

                    } else if (dp == step || step == 0) {

                        renderer.addXTextLabel(xi, labelValue + "");
                        if (bin.count != 0) {
                            countSeries.addAnnotation(String.valueOf(bin.count), xi, bin.count);
                            averageSeries.addAnnotation(String.valueOf(countAverage),
                                    xi, countAverage * 4);
                        }
                        dp = 0;
                    }
                    dp++;
                    xi++;
                }// for

                // Pan limits come from the totals series only, so counts or averages above the
                // largest total may lie outside the pannable range.
                renderer.setPanLimits(new double[]{
                        energySeries.getMinX(),
                        energySeries.getMaxX(),
                        energySeries.getMinY(),
                        energySeries.getMaxY()});

                if (chartView != null) {
                    chartView.repaint();
                }

            }

        }

    }// end of updateChartData

    /**
     * Applies the scaled size both to annotation text and to the chart values AChartEngine can
     * draw next to points.
     */
    public void applyTextSize(XYSeriesRenderer r, float size) {

        r.setAnnotationsTextSize(this.toScaledPixels(size));
        r.setChartValuesTextSize(this.toScaledPixels(size));
    }

    /**
     * Multiplies by the display's scaledDensity, so the result follows both the screen density and
     * the user's font scale; 11 on a display with a scaledDensity of 2 gives 22 pixels.
     */
    public float toScaledPixels(float dip) {
        Resources r = context.getResources();
        return (r.getDisplayMetrics().scaledDensity * dip);
    }

    /**
     * Moves the database refresh off the UI thread and does the chart work afterwards on the UI
     * thread. Both phases hold EqMessagingService's semaphore, so they do not overlap other
     * holders of that semaphore.
     */
    private class LoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // The release is not in a finally block, so an exception from prepareData leaves the
            // semaphore acquired.
            EqMessagingService.acquireSemaphore();
            prepareData();
            EqMessagingService.releaseSemaphore();
            return null;
        }

        @Override
        protected void onPostExecute(Void arg0) {
            super.onPostExecute(arg0);

            // Clearing loading before rebuilding matters, because updateChartData returns at once
            // while loading is true.
            EqMessagingService.acquireSemaphore();

            loading = false;

            clearChart();
            // Because onPreExecute set initialLoadPending, this build also picks the grouping from
            // the overlay date span before updateChartData reads groupBy.
            buildChart();

            updateChartData();

            setProgressVisible(false);
            EqMessagingService.releaseSemaphore();
        }

        /**
         * A cancelled task skips onPostExecute, so the flag and the progress bar are reset here
         * instead.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            loading = false;
            setProgressVisible(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks the next buildChart to recompute groupBy from the loaded overlays.
            initialLoadPending = true;
            loading = true;
            setProgressVisible(true);
        }
    }

    /**
     * Entry point for refreshing the chart from the database. While a load is running it returns
     * without starting another one.
     */
    public void startLoading() {

        if (loading) {
            return;
        }

        if (AppConfig.isRated
                || AppConfig.isPro) {
            return;
        }

        // Drops any older task reference before starting the new one; the thread pool executor
        // lets this task run alongside other AsyncTasks.
        cancelLoading();
        loadTask = new LoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Interrupts the task if it is running and forces the loading flag and progress bar off, even
     * when no task exists.
     */
    public void cancelLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;

        }
        loading = false;
        setProgressVisible(false);
    }

    /**
     * Stores one quake in the database and redraws from the stored bins. Calls that arrive during
     * a load are dropped, not queued.
     */
    public void addEarthquake(EqDataStruct quake) {
        // add to database.

        if (loading) {
            return;
        }

        if (database == null) {
            database = new EarthquakeDatabase(getActivity());
        }

        database.addEarthquake(quake);

        // update graphView.
        this.updateChartData();

    }

    /**
     * Keeps the host as the point-selection listener when the host is an Activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Activity act = null;
        if (activity instanceof Activity) {
            act = (Activity) activity;
        }

        try {
            listener = ((OnPointSelectedListener) act);
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is destroyed and recreated with its activity, so fields like chartView and
        // database are rebuilt each time, while the static chart settings carry over.
        setRetainInstance(false);
    }

    /**
     * Stores the container's context for later resource and density lookups, then inflates the
     * layout that holds chart_container, progress_bar and the three spinners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null) {
            this.context = container.getContext();
        }

        return inflater.inflate(R.layout.fragment_eqchart, container, false);

    }

    /**
     * Order matters: the task is cancelled before the database is closed, so prepareData does not
     * start after the close.
     */
    @Override
    public void onDestroyView() {
        cancelLoading();
        if (database != null) {
            database.close();
        }
        clearChart();
        setProgressVisible(false);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Redraws the existing chart on return to the foreground, without reloading data.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (chartView != null) {
            chartView.repaint();
        }
    }

    /**
     * Restores settings, chooses a grouping from the overlay date span, wires the three spinners,
     * then builds an empty chart and opens the database. Data is filled only by a later
     * startLoading.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loaded first so the spinner selections set below reflect the saved settings; the
        // date-span check that follows can still overwrite groupBy.
        loadPreferences();

        //data range.
        if (EqMessagingService.overlays.size() > 0) {
            // Same endpoint lookup as in buildChart: the list is temporarily re-sorted with
            // sortType 0 and direction 1 when the configured order differs, then restored.
            Date d1;
            Date d2;
            if (AppConfig.sortType == 0
                    && AppConfig.sortDirection == 1) {
                d1 = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
                d2 = EqMessagingService.overlays.get(0).eqDataStruct.time;
            } else {
                EqMessagingService.sortOverlays(0, 1,
                        EqMessagingService.overlays);
                d1 = EqMessagingService.overlays.get(EqMessagingService.overlays.size() - 1).eqDataStruct.time;
                d2 = EqMessagingService.overlays.get(0).eqDataStruct.time;

                EqMessagingService.sortOverlays(AppConfig.sortType,
                        AppConfig.sortDirection,
                        EqMessagingService.overlays);

            }

            long diff = d2.getTime() - d1.getTime();

            // Example: a 400-day span is more than 60 and at most 730 days, so it selects monthly
            // grouping.
            int daysDiff = (int) Math.round(diff / (24 * 60 * 60 * 1000));
            if (daysDiff <= 3) {
                groupBy = 0;
            } else if (daysDiff > 3 && daysDiff <= 60) {
                groupBy = 1;
            } else if (daysDiff > 60 && daysDiff <= 365 * 2) {
                groupBy = 2;
            } else if (daysDiff > 365 * 2) {
                groupBy = 3;
            }
        }

        // Looked up before buildChart runs at the end of this method, which adds the chart view to
        // this container.
        chartContainer = (LinearLayout) view.findViewById(R.id.chart_container);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        Resources res = getResources();

        final Spinner spinnerType = (Spinner) view.findViewById(R.id.graph_type_spinner);

        List<String> list2 = new ArrayList<String>();
        Collections.addAll(list2, res.getStringArray(R.array.graph_types));

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_spinner_item, list2);
        spinnerType.setAdapter(typeAdapter);

        // add spinner listener.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // The selection is identified by comparing its text with the localized strings, so the
            // order of entries in the graph_types array does not matter here.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Swallows the spinner's first automatic callback so that setting up the view does
                // not immediately save and rebuild.
                if (skipTypeSelection) {
                    skipTypeSelection = false;
                    return;
                }

                String selected = (String) parent.getSelectedItem();
                // Each choice saves the new type, then rebuilds from scratch: clearChart empties
                // the dataset, buildChart creates new series and renderers, and updateChartData
                // fills them.
                if (selected.equals(context.getString(R.string.graph_type_magnitude))) {

                    graphType = GRAPH_MAGNITUDE;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                } else if (selected.equals(context.getString(R.string.graph_type_count))) {
                    graphType = GRAPH_COUNT;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                } else if (selected.equals(context.getString(R.string.graph_type_energy))) {
                    graphType = GRAPH_ENERGY;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        groupSpinner = (Spinner) view.findViewById(R.id.group_spinner);

        List<String> list = new ArrayList<String>();
        Collections.addAll(list, res.getStringArray(R.array.graph_groups));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_spinner_item, list);
        groupSpinner.setAdapter(adapter);

        // add spinner listener.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Changing the grouping saves it and rebuilds with bins grouped by the new period;
            // updateChartData reads the matching bin field for labels.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipGroupSelection) {
                    skipGroupSelection = false;
                    return;
                }

                String selected = (String) parent.getSelectedItem();
                if (selected.equals(context.getString(R.string.group_day))) {

                    groupBy = GRAPH_BY_DAY;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                } else if (selected.equals(context.getString(R.string.group_week))) {
                    groupBy = GRAPH_BY_WEEK;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                } else if (selected.equals(context.getString(R.string.group_month))) {
                    groupBy = GRAPH_BY_MONTH;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                } else if (selected.equals(context.getString(R.string.group_year))) {
                    groupBy = GRAPH_BY_YEAR;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        final Spinner spinnerForm = (Spinner) view.findViewById(R.id.graph_form_spinner);

        List<String> list3 = new ArrayList<String>();
        Collections.addAll(list3, res.getStringArray(R.array.graph_forms));

        ArrayAdapter<String> formAdapter = new ArrayAdapter<String>(this.getActivity(),
                android.R.layout.simple_spinner_item, list3);
        spinnerForm.setAdapter(formAdapter);

        // graphForm - lines or bars.
        spinnerForm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Switching between line and bar form rebuilds the view, since the chart type is fixed
            // when ChartFactory creates it.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (skipFormSelection) {
                    skipFormSelection = false;
                    return;
                }

                String selected = (String) parent.getSelectedItem();
                if (selected.equals(context.getString(R.string.graph_form_line))) {

                    graphForm = GRAPH_FORM_LINE;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                } else if (selected.equals(context.getString(R.string.graph_form_bar))) {
                    graphForm = GRAPH_FORM_BAR;
                    savePreferences();

                    clearChart();
                    buildChart();

                    updateChartData();
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        // Spinner order is count, magnitude, energy, which differs from the numeric constants; an
        // unknown type selects position 0.
        if (graphType == GRAPH_COUNT) {
            spinnerType.setSelection(0);
        } else if (graphType == GRAPH_MAGNITUDE) {
            spinnerType.setSelection(1);
        } else if (graphType == GRAPH_ENERGY) {
            spinnerType.setSelection(2);
        } else {
            spinnerType.setSelection(0);
        }

        // Positions 0 to 3 correspond to day, week, month and year, matching the grouping codes.
        if (groupBy == GRAPH_BY_DAY) {
            groupSpinner.setSelection(0);
        } else if (groupBy == GRAPH_BY_WEEK) {
            groupSpinner.setSelection(1);
        } else if (groupBy == GRAPH_BY_MONTH) {
            groupSpinner.setSelection(2);
        } else if (groupBy == GRAPH_BY_YEAR) {
            groupSpinner.setSelection(3);
        }

        if (graphForm == GRAPH_FORM_LINE) {
            spinnerForm.setSelection(0);
        } else if (graphForm == GRAPH_FORM_BAR) {
            spinnerForm.setSelection(1);
        }

        // Builds the empty chart before the database exists. updateChartData and prepareData
        // create a database themselves when it is still null, so the order is not a precondition
        // for them.
        this.buildChart();

        initDatabase();

    }

    /**
     * This overload receives the Activity directly. On platform versions below 23 it also assigns
     * the host as the point-selection listener, with the same cast as the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < 23) {
            try {
                listener = ((OnPointSelectedListener) activity);
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

}
