/*
 * Draws a drawer arrow through the superclass and then overlays a circular badge near its lower
 * right corner, with optional centered white bold text. The constructor builds two paints. draw
 * uses them on every frame. setBadgeColor changes the circle's color and asks for a redraw only
 * when the new color differs from the current one.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import com.dornetix.cda3.R;

/**
 *
 * Badge Drawable
 *
 */

public class BadgeDrawable extends DrawerArrowDrawable {

    private boolean visible = true;
    private String text;

    private Paint backgroundPaint;
    private Paint textPaint;

    public BadgeDrawable(Context context) {
        super(context);

        backgroundPaint = new Paint() ;
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.transparent));
        backgroundPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is a fifth of the intrinsic height, so it follows the drawable's declared size
        // rather than its current bounds.
        textPaint.setTextSize(getIntrinsicHeight() * 0.2f);

    }
    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        if (!visible) {
            return;
        }

        Rect bounds = getBounds();
        // The badge center sits at 80% of the width and height, and the radius is 20% of the
        // width; for example, 100x100 bounds give center (80, 80) and radius 20.
        float xPos = bounds.width() * 0.8f;
        float yPos = bounds.height() * 0.8f;
        float radius = bounds.width() * 0.2f;

        // Draw counter background
        canvas.drawCircle(xPos, yPos, radius, backgroundPaint);

        // Draw Counter value
        if (text != null && text.length() != 0) {
            Rect textRect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textRect);
            int h = textRect.height();
            // drawText treats y as the baseline, so adding half the measured text height roughly
            // centers the glyphs vertically on the circle.
            canvas.drawText(text, xPos, yPos + h/2, textPaint);
        }
    }

    /**
     * Change Badge Color
     * @param value
     */
    public void setBadgeColor(int value)  {

        // Equal colors are skipped, so setting the same value again causes no invalidation.
        if (backgroundPaint.getColor() != value) {
            backgroundPaint.setColor(value);
            invalidateSelf();
        }
    }

}
