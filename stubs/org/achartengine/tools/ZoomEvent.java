// Stand-in for AChartEngine's org.achartengine.tools.ZoomEvent (served by no registry): what a
// zoom did, passed to ZoomListener.zoomApplied.
package org.achartengine.tools;

public class ZoomEvent {
    /**
     * AChartEngine exposes these through isZoomIn() and getZoomRate().
     */
    public final boolean zoomIn;
    public final float zoomRate;

    public ZoomEvent(boolean zoomIn, float zoomRate) {
        this.zoomIn = zoomIn;
        this.zoomRate = zoomRate;
    }
}
