// Stand-in for AChartEngine's org.achartengine.model.XYSeries (served by no registry): a titled
// list of (x, y) points with text annotations placed at (x, y).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private String title;
    private final List<double[]> points = new ArrayList<>();
    private final List<Object[]> annotations = new ArrayList<>();
    private double minX, maxX, minY, maxY;

    public XYSeries(String title) {
        this.title = title;
        clear();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public synchronized void add(double x, double y) {
        // Points keep the order they are added in, so getX(index) follows insertion; AChartEngine
        // keeps them sorted by x.
        points.add(new double[]{x, y});
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    /** Removes the points; the annotations stay. */
    public synchronized void clear() {
        points.clear();
        minX = Double.MAX_VALUE;
        maxX = -Double.MAX_VALUE;
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public synchronized void addAnnotation(String text, double x, double y) {
        annotations.add(new Object[]{text, x, y});
    }

    public synchronized int getAnnotationCount() {
        return annotations.size();
    }

    public synchronized void removeAnnotation(int index) {
        annotations.remove(index);
    }

    public synchronized String getAnnotationAt(int index) {
        return (String) annotations.get(index)[0];
    }

    public synchronized double getAnnotationX(int index) {
        return (Double) annotations.get(index)[1];
    }

    public synchronized double getAnnotationY(int index) {
        return (Double) annotations.get(index)[2];
    }

    public synchronized double getMinX() {
        return minX;
    }

    public synchronized double getMaxX() {
        return maxX;
    }

    public synchronized double getMinY() {
        return minY;
    }

    public synchronized double getMaxY() {
        return maxY;
    }
}
