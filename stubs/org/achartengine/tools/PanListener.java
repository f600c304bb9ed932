// Stand-in for AChartEngine's org.achartengine.tools.PanListener (served by no registry).
package org.achartengine.tools;

public interface PanListener {
    /** Called after a drag moved the visible range. */
    void panApplied();
}
