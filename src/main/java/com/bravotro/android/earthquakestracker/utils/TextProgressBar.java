/*
 * Draws a centred text label on top of a standard horizontal ProgressBar. setLabel and
 * setTextColor change the label and the shared Paint and request a redraw; onDraw lets the bar
 * draw itself first and then paints the label over it.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that draws a label over itself (the magnitude, depth and Kp bars).
 * An overflowing value (past the bar's range) shows its label in bold.
 */
public class TextProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label = "";

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        // Both short constructors fall back to the platform's horizontal bar style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textPaint.setColor(Color.BLACK);
        // Scaled pixels follow the user's font size: with scaledDensity 2 the text is 24 px high.
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setLabel(String text, boolean overflow) {
        // null becomes "", so onDraw can measure and draw without a null check.
        label = text == null ? "" : text;
        textPaint.setTypeface(overflow ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        invalidate();
    }

    public String getLabel() {
        return label;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // Centres the text bounds: on a 200 px bar, 40 px of text starts at x 80; on a 30 px tall
        // bar, 10 px high text gets its baseline at y 20.
        float x = (getWidth() - textBounds.width()) / 2f;
        float y = (getHeight() + textBounds.height()) / 2f;
        canvas.drawText(label, x, y, textPaint);
    }
}
