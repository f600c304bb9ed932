// Stand-in for AChartEngine's org.achartengine.tools.ZoomListener (served by no registry).
package org.achartengine.tools;

public interface ZoomListener {
    /** Called after a zoom changed the visible range. */
    void zoomApplied(ZoomEvent e);

    /** Called after the zoom was reset to the whole data range. */
    void zoomReset();
}
