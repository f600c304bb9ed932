// Stand-in for AChartEngine's org.achartengine.chart.BarChart (AChartEngine is served by no
// registry). Only the bar type that ChartFactory.getBarChartView takes.
package org.achartengine.chart;

public class BarChart {

    /** STACKED: every series is drawn from the axis at the same x; earlier series lie behind. */
    public enum Type {
        /**
         * AChartEngine also defines DEFAULT.
         */
        STACKED
    }
}
