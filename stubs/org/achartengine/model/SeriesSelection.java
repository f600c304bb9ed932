// Stand-in for AChartEngine's org.achartengine.model.SeriesSelection (served by no registry):
// the series point under the last touch of a chart view.
package org.achartengine.model;

public class SeriesSelection {
    private final int pointIndex;

    /**
     * AChartEngine's constructor also takes series index, x and value.
     */
    public SeriesSelection(int pointIndex) {
        this.pointIndex = pointIndex;
    }

    /** The point's index within its series. */
    public int getPointIndex() {
        return pointIndex;
    }
}
