// Stand-in for AChartEngine's org.achartengine.chart.PointStyle (served by no registry).
package org.achartengine.chart;

/** POINT: a small dot is drawn at every data point of a line series. */
public enum PointStyle {
    /**
     * AChartEngine has more styles.
     */
    POINT
}
