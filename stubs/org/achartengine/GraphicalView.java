// Stand-in for AChartEngine's org.achartengine.GraphicalView (AChartEngine is served by no
// registry): a View that draws the dataset with its renderer as lines with points or as
// overlapping (STACKED) bars, with the renderer's titles, text labels, annotations, grid and
// legend. A drag pans, a pinch or the +/-/1:1 buttons zoom (as the renderer allows, with its pan
// limits), and a tap records the series point under it and, when clicks are enabled, calls the
// view's OnClickListener.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GraphicalView extends View {
    /** Share of one x unit that a bar covers. */
    private static final float BAR_SHARE = 0.7f;
    private static final float BUTTON_ZOOM = 1.5f;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final BarChart.Type barType; // null: line chart
    private final List<ZoomListener> buttonZoomListeners = new ArrayList<>();
    private final List<ZoomListener> pinchZoomListeners = new ArrayList<>();
    private final List<PanListener> panListeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plot = new RectF();
    private final RectF[] buttons = {new RectF(), new RectF(), new RectF()}; // in, out, reset
    private final ScaleGestureDetector scaleDetector;
    private final float density;
    private final int touchSlop;
    /** The range drawn last: minX, maxX, minY, maxY. */
    private double[] range = {0, 1, 0, 1};
    /** The renderer's own range before the first zoom or pan, brought back by a zoom reset. */
    private double[] rangeBeforeZoom;
    private SeriesSelection selection;
    private float downX, downY, lastX, lastY;
    private boolean dragging, multiTouch;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset,
                  XYMultipleSeriesRenderer renderer, BarChart.Type barType) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.barType = barType;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoom(detector.getScaleFactor(), pinchZoomListeners);
                        return true;
                    }
                });
    }

    /** listener hears the zooms of the buttons (onButtons) and/or of a pinch (onPinch). */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onButtons) buttonZoomListeners.add(listener);
        if (onPinch) pinchZoomListeners.add(listener);
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** The series point under the last tap, or null when there was none. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return selection;
    }

    public void repaint() {
        postInvalidate();
    }

    private int pairCount() {
        return Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
    }

    private void computeRange() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int s = 0; s < pairCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            if (series.getItemCount() == 0) continue;
            minX = Math.min(minX, series.getMinX());
            maxX = Math.max(maxX, series.getMaxX());
            minY = Math.min(minY, series.getMinY());
            maxY = Math.max(maxY, series.getMaxY());
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        if (barType != null || minX == maxX) {
            minX -= 0.5;
            maxX += 0.5;
        }
        if (barType != null) minY = Math.min(minY, 0);
        // room above the highest point for its annotation
        maxY += (maxY - minY) * 0.1;
        double[] r = {minX, maxX, minY, maxY};
        double[] set = {renderer.getXAxisMin(), renderer.getXAxisMax(),
                renderer.getYAxisMin(), renderer.getYAxisMax()};
        for (int i = 0; i < 4; i++) {
            if (!Double.isNaN(set[i])) r[i] = set[i];
        }
        if (r[1] <= r[0]) r[1] = r[0] + 1;
        if (r[3] <= r[2]) r[3] = r[2] + 1;
        range = r;
    }

    private boolean hasXTitle() {
        return renderer.getXTitle() != null && !renderer.getXTitle().trim().isEmpty();
    }

    private void layoutPlot() {
        int[] m = renderer.getMargins();
        float legend = pairCount() > 0 ? renderer.getLegendTextSize() * 1.6f : 0;
        float xTitle = hasXTitle() ? renderer.getAxisTitleTextSize() * 1.4f : 0;
        plot.set(m[1], m[0], getWidth() - m[3], getHeight() - m[2] - xTitle - legend);
        float size = 32 * density;
        for (int i = 0; i < 3; i++) {
            float right = plot.right - (2 - i) * size;
            buttons[i].set(right - size, plot.bottom - size, right, plot.bottom);
        }
    }

    private float toX(double x) {
        return (float) (plot.left + (x - range[0]) * plot.width() / (range[1] - range[0]));
    }

    private float toY(double y) {
        return (float) (plot.bottom - (y - range[2]) * plot.height() / (range[3] - range[2]));
    }

    private static String format(double v) {
        if (Math.abs(v - Math.rint(v)) < 1e-9) return String.valueOf((long) Math.rint(v));
        return String.format(Locale.US, "%.2f", v);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        computeRange();
        layoutPlot();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawColor(renderer.getMarginsColor());
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        drawAxes(canvas);

        canvas.save();
        canvas.clipRect(plot);
        for (int s = 0; s < pairCount(); s++) {
            drawSeries(canvas, dataset.getSeriesAt(s), renderer.getSeriesRendererAt(s));
        }
        for (int s = 0; s < pairCount(); s++) {
            drawAnnotations(canvas, dataset.getSeriesAt(s), renderer.getSeriesRendererAt(s));
        }
        canvas.restore();

        drawTitlesAndLegend(canvas);
        if (renderer.isZoomButtonsVisible()
                && (renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) {
            drawButtons(canvas);
        }
    }

    private void drawAxes(Canvas canvas) {
        paint.setStrokeWidth(1);
        paint.setTextSize(renderer.getLabelsTextSize());
        float labelY = plot.bottom + renderer.getLabelsTextSize() * 1.2f;
        // the renderer's text labels, then the numeric labels it asks for
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            drawXLabel(canvas, label.getKey(), label.getValue(), labelY);
        }
        // Labels fall at exact equal fractions of the range, shown with up to two decimals, where
        // the library rounds its label steps to round numbers; for example x from 0 to 7 with 3
        // labels gives 0, 2.33, 4.67 and 7 here.
        int xLabels = renderer.getXLabels();
        for (int i = 0; xLabels > 0 && i <= xLabels; i++) {
            double x = range[0] + i * (range[1] - range[0]) / xLabels;
            drawXLabel(canvas, x, format(x), labelY);
        }
        int yLabels = renderer.getYLabels();
        paint.setTextAlign(renderer.getYLabelsAlign());
        float labelX = renderer.getYLabelsAlign() == Paint.Align.RIGHT ? plot.left - 4
                : renderer.getYLabelsAlign() == Paint.Align.LEFT ? 0 : plot.left / 2;
        for (int i = 0; yLabels > 0 && i <= yLabels; i++) {
            double y = range[2] + i * (range[3] - range[2]) / yLabels;
            float py = toY(y);
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(plot.left, py, plot.right, py, paint);
            }
            paint.setColor(renderer.getYLabelsColor());
            canvas.drawText(format(y), labelX, py + renderer.getLabelsTextSize() / 3, paint);
        }
        paint.setColor(renderer.getLabelsColor());
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
    }

    private void drawXLabel(Canvas canvas, double x, String text, float labelY) {
        if (x < range[0] || x > range[1]) return;
        float px = toX(x);
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            canvas.drawLine(px, plot.top, px, plot.bottom, paint);
        }
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(renderer.getXLabelsAlign());
        canvas.save();
        canvas.rotate(-renderer.getXLabelsAngle(), px, labelY);
        canvas.drawText(text, px, labelY, paint);
        canvas.restore();
    }

    private void drawSeries(Canvas canvas, XYSeries series, XYSeriesRenderer r) {
        int n = series.getItemCount();
        paint.setColor(r.getColor());
        if (barType != null) {
            float half = (float) (BAR_SHARE / 2 * plot.width() / (range[1] - range[0]));
            float base = toY(Math.max(range[2], 0));
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                float px = toX(series.getX(i));
                float py = toY(series.getY(i));
                canvas.drawRect(px - half, Math.min(py, base), px + half, Math.max(py, base), paint);
            }
            return;
        }
        // the points in the visible range, and with bounding points the next one on each side
        int first = 0, last = n - 1;
        while (first < n && series.getX(first) < range[0]) first++;
        while (last >= 0 && series.getX(last) > range[1]) last--;
        if (r.isDisplayBoundingPoints()) {
            first = Math.max(0, first - 1);
            last = Math.min(n - 1, last + 1);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.getLineWidth());
        for (int i = first; i < last; i++) {
            canvas.drawLine(toX(series.getX(i)), toY(series.getY(i)),
                    toX(series.getX(i + 1)), toY(series.getY(i + 1)), paint);
        }
        if (r.getPointStyle() == PointStyle.POINT) {
            paint.setStyle(Paint.Style.FILL);
            float radius = Math.max(r.getPointStrokeWidth(), r.getLineWidth()) * 1.5f;
            for (int i = first; i <= last; i++) {
                canvas.drawCircle(toX(series.getX(i)), toY(series.getY(i)), radius, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawAnnotations(Canvas canvas, XYSeries series, XYSeriesRenderer r) {
        paint.setColor(r.getAnnotationsColor());
        paint.setTextSize(r.getAnnotationsTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < series.getAnnotationCount(); i++) {
            canvas.drawText(series.getAnnotationAt(i), toX(series.getAnnotationX(i)),
                    toY(series.getAnnotationY(i)) - 4, paint);
        }
    }

    private void drawTitlesAndLegend(Canvas canvas) {
        int[] m = renderer.getMargins();
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f,
                m[0] / 2f + renderer.getChartTitleTextSize() / 3, paint);
        paint.setTextSize(renderer.getAxisTitleTextSize());
        float below = plot.bottom + m[2];
        if (hasXTitle()) {
            below += renderer.getAxisTitleTextSize() * 1.4f;
            canvas.drawText(renderer.getXTitle().trim(), plot.centerX(),
                    below - renderer.getAxisTitleTextSize() * 0.3f, paint);
        }
        if (renderer.getYTitle() != null && !renderer.getYTitle().isEmpty()) {
            canvas.save();
            canvas.rotate(-90, renderer.getAxisTitleTextSize(), plot.centerY());
            canvas.drawText(renderer.getYTitle(), renderer.getAxisTitleTextSize(),
                    plot.centerY(), paint);
            canvas.restore();
        }
        // The legend is always drawn here when any series is paired, while the library leaves it
        // out when the renderer's showLegend is off.
        float size = renderer.getLegendTextSize();
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = plot.left;
        float y = below + size * 1.2f;
        for (int s = 0; s < pairCount(); s++) {
            paint.setColor(renderer.getSeriesRendererAt(s).getColor());
            canvas.drawRect(x, y - size * 0.8f, x + size * 0.8f, y, paint);
            String title = dataset.getSeriesAt(s).getTitle();
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(title, x + size, y, paint);
            x += size * 2 + paint.measureText(title);
        }
    }

    private void drawButtons(Canvas canvas) {
        String[] texts = {"+", "-", "1:1"};
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * density);
        for (int i = 0; i < 3; i++) {
            RectF b = buttons[i];
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCCFFFFFF);
            canvas.drawRect(b.left + 2, b.top + 2, b.right - 2, b.bottom - 2, paint);
            paint.setColor(0xFF333333);
            canvas.drawText(texts[i], b.centerX(), b.centerY() + 5 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (renderer.isZoomXEnabled() || renderer.isZoomYEnabled()) {
            scaleDetector.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the geometry of the data as it is now, drawn or not
                computeRange();
                layoutPlot();
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                dragging = false;
                multiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch) break;
                if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    pan(e.getX() - lastX, e.getY() - lastY);
                }
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging && !multiTouch) {
                    tap(e.getX(), e.getY());
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        if (renderer.isZoomButtonsVisible()
                && (renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) {
            if (buttons[0].contains(x, y)) {
                zoom(BUTTON_ZOOM, buttonZoomListeners);
                return;
            } else if (buttons[1].contains(x, y)) {
                zoom(1 / BUTTON_ZOOM, buttonZoomListeners);
                return;
            } else if (buttons[2].contains(x, y)) {
                resetZoom();
                return;
            }
        }
        selection = findPoint(x, y);
        if (renderer.isClickEnabled()) {
            performClick();
        }
    }

    private SeriesSelection findPoint(float x, float y) {
        if (!plot.contains(x, y)) return null;
        if (barType != null) {
            float half = (float) (BAR_SHARE / 2 * plot.width() / (range[1] - range[0]));
            float base = toY(Math.max(range[2], 0));
            // the last series is drawn in front, so it is looked at first
            for (int s = pairCount() - 1; s >= 0; s--) {
                XYSeries series = dataset.getSeriesAt(s);
                for (int i = 0; i < series.getItemCount(); i++) {
                    float px = toX(series.getX(i));
                    float py = toY(series.getY(i));
                    if (Math.abs(x - px) <= half && y >= Math.min(py, base) && y <= Math.max(py, base)) {
                        return new SeriesSelection(i);
                    }
                }
            }
            return null;
        }
        // Any point within 24 dp of the tap counts and the nearest wins, a tie going to the later
        // series, since the test is <=; the library uses the renderer's selectable buffer instead.
        double best = 24 * density;
        SeriesSelection found = null;
        for (int s = 0; s < pairCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double d = Math.hypot(x - toX(series.getX(i)), y - toY(series.getY(i)));
                if (d <= best) {
                    best = d;
                    found = new SeriesSelection(i);
                }
            }
        }
        return found;
    }

    private void keepRangeForReset() {
        if (rangeBeforeZoom == null) {
            rangeBeforeZoom = new double[]{renderer.getXAxisMin(), renderer.getXAxisMax(),
                    renderer.getYAxisMin(), renderer.getYAxisMax()};
        }
    }

    private void apply(double[] r, boolean x, boolean y) {
        if (x) {
            renderer.setXAxisMin(r[0]);
            renderer.setXAxisMax(r[1]);
        }
        if (y) {
            renderer.setYAxisMin(r[2]);
            renderer.setYAxisMax(r[3]);
        }
        range = r;
    }

    private void pan(float dx, float dy) {
        boolean x = renderer.isPanXEnabled(), y = renderer.isPanYEnabled();
        if ((!x && !y) || plot.width() <= 0 || plot.height() <= 0) return;
        keepRangeForReset();
        double[] r = range.clone();
        if (x) {
            double d = -dx * (r[1] - r[0]) / plot.width();
            r[0] += d;
            r[1] += d;
        }
        if (y) {
            double d = dy * (r[3] - r[2]) / plot.height();
            r[2] += d;
            r[3] += d;
        }
        // Only the centre of the range is held inside the limits here, so an edge can pass a limit
        // by up to half the span: with x limits 0 to 10 and a span of 4 dragged far right, the
        // centre stops at 10 and the range shows 8 to 12. The library's pan limits bound the
        // visible edges instead.
        double[] limits = renderer.getPanLimits();
        if (limits != null) {
            for (int axis = 0; axis < 4; axis += 2) {
                double centre = (r[axis] + r[axis + 1]) / 2;
                double shift = centre < limits[axis] ? limits[axis] - centre
                        : centre > limits[axis + 1] ? limits[axis + 1] - centre : 0;
                r[axis] += shift;
                r[axis + 1] += shift;
            }
        }
        apply(r, x, y);
        for (PanListener listener : panListeners) {
            listener.panApplied();
        }
        invalidate();
    }

    /** factor above 1 zooms in around the centre of the visible range. */
    private void zoom(float factor, List<ZoomListener> listeners) {
        boolean x = renderer.isZoomXEnabled(), y = renderer.isZoomYEnabled();
        if (!x && !y) return;
        keepRangeForReset();
        double[] r = range.clone();
        for (int axis = 0; axis < 4; axis += 2) {
            if ((axis == 0 && !x) || (axis == 2 && !y)) continue;
            double centre = (r[axis] + r[axis + 1]) / 2;
            double half = (r[axis + 1] - r[axis]) / 2 / factor;
            r[axis] = centre - half;
            r[axis + 1] = centre + half;
        }
        apply(r, x, y);
        ZoomEvent event = new ZoomEvent(factor > 1, factor);
        for (ZoomListener listener : listeners) {
            listener.zoomApplied(event);
        }
        invalidate();
    }

    /**
     * The reset gives back the axis settings the renderer had before the first zoom or pan, so
     * ones that were NaN leave the range to the data again; the library's reset instead fits the
     * range to all the data.
     */
    private void resetZoom() {
        if (rangeBeforeZoom != null) {
            renderer.setXAxisMin(rangeBeforeZoom[0]);
            renderer.setXAxisMax(rangeBeforeZoom[1]);
            renderer.setYAxisMin(rangeBeforeZoom[2]);
            renderer.setYAxisMax(rangeBeforeZoom[3]);
            rangeBeforeZoom = null;
        }
        for (ZoomListener listener : buttonZoomListeners) {
            listener.zoomReset();
        }
        invalidate();
    }
}
