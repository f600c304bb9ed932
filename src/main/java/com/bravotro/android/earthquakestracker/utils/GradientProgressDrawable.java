/*
 * Draws the filled part of a ProgressBar: the level decides how far the bar reaches, and draw
 * paints a rounded rectangle up to that point with a left-to-right gradient. Colour setters and
 * level changes call invalidateSelf so the bar repaints; alpha and colour filter go to the one
 * shared Paint.
 */
package com.bravotro.android.earthquakestracker.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The progress drawable of the magnitude, depth and Kp bars: the filled part (the drawable's
 * level, 0-10000, as ProgressBar sets it) is a rounded bar shaded from the start colour to the
 * end colour.
 */
public class GradientProgressDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels for both corner axes, fixed at construction.
     */
    private final float cornerRadius;
    private int startColor;
    private int endColor;

    public GradientProgressDrawable(int startColor, int endColor, int cornerRadius) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.cornerRadius = cornerRadius;
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidateSelf();
    }

    public void setEndColor(int color) {
        endColor = color;
        invalidateSelf();
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returning true tells Drawable that the look has changed.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Example: bounds 200 pixels wide at level 2500 give a fill 50 pixels wide; level 0 draws
        // nothing.
        float right = bounds.left + bounds.width() * getLevel() / 10000f;
        if (right <= bounds.left) {
            return;
        }
        // The gradient spans the full bounds, not only the filled part, so each point keeps its
        // colour as the bar grows; a half-full bar ends at the middle colour.
        paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(bounds.left, bounds.top, right, bounds.bottom), cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
