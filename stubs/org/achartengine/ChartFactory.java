// Stand-in for AChartEngine's org.achartengine.ChartFactory (served by no registry): makes the
// chart views. The view reads the dataset and renderer each time it draws, so they may be
// filled after the view is made.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        // No check here; the library throws IllegalArgumentException when dataset or renderer is
        // null or their series counts differ.
        return new GraphicalView(context, dataset, renderer, null);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        return new GraphicalView(context, dataset, renderer, type);
    }
}
