// Stand-in for AChartEngine's org.achartengine.renderer.XYSeriesRenderer (served by no
// registry): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private float lineWidth = 1;
    private int color = Color.BLUE;
    private float annotationsTextSize = 10;
    private float chartValuesTextSize = 10;
    private int annotationsColor = Color.BLACK;
    private boolean displayBoundingPoints = true;
    /**
     * Null until set; AChartEngine starts with PointStyle.POINT.
     */
    private PointStyle pointStyle = null;
    private float pointStrokeWidth = 1;

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setAnnotationsTextSize(float size) {
        annotationsTextSize = size;
    }

    public float getAnnotationsTextSize() {
        return annotationsTextSize;
    }

    /** Size of the point values, which this stand-in never shows (no call turns them on). */
    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public void setAnnotationsColor(int color) {
        annotationsColor = color;
    }

    public int getAnnotationsColor() {
        return annotationsColor;
    }

    /** Whether the nearest point outside the visible x range on each side is drawn too. */
    public void setDisplayBoundingPoints(boolean display) {
        displayBoundingPoints = display;
    }

    public boolean isDisplayBoundingPoints() {
        return displayBoundingPoints;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStrokeWidth(float width) {
        pointStrokeWidth = width;
    }

    public float getPointStrokeWidth() {
        return pointStrokeWidth;
    }
}
