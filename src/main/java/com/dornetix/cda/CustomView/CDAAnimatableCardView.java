/*
 * Card view that exposes x and y fractions of its parent's size as animatable properties and turns
 * each one into a translation. If the parent has not been laid out yet (zero width or height), the
 * setter stores the fraction and registers a one-shot pre-draw listener. That listener reapplies
 * the fraction once layout has given real sizes.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.cardview.widget.CardView;

/**
 * Animatable View
 *
 */

public class CDAAnimatableCardView extends CardView {

    private float xFraction = 0;
    private float yFraction = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;
    private ViewTreeObserver.OnPreDrawListener yPreDrawListener = null;

    public CDAAnimatableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        return this.xFraction;
    }

    public float getYFraction() {
        return this.yFraction;
    }

    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        // The parent must be a ViewGroup. A zero parent width means layout has not happened yet,
        // so no translation can be computed.
        if (((ViewGroup)getParent()).getWidth() == 0) {
            // The null check keeps at most one pending listener, so repeated calls before layout
            // only overwrite the stored fraction.
            if (preDrawListener == null) {
                preDrawListener = this::applyXFractionOnPreDraw;
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        // The fraction places the card's scaled center, clamped at zero; for example, a 1000 px
        // parent, fraction 0.5, width 200 and scale 1 give 500 - 100 = 400.
        float translationX = Math.max(0, xFraction * ((ViewGroup)getParent()).getWidth() - getWidth() * getScaleX() / 2f);
        setTranslationX(translationX);
    }

    private boolean applyXFractionOnPreDraw() {
        // The listener is removed and the field cleared before reapplying, so setXFraction can
        // register a fresh listener if the parent is still zero-sized. Returning true lets the
        // frame draw.
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        preDrawListener = null;
        setXFraction(xFraction);
        return true;
    }

    public void setYFraction(float yFraction)  {
        this.yFraction = yFraction;

        if (((ViewGroup)getParent()).getHeight() == 0) {
            if (yPreDrawListener == null) {
                yPreDrawListener = this::applyYFractionOnPreDraw;
                getViewTreeObserver().addOnPreDrawListener(yPreDrawListener);
            }
            return;
        }

        // Uses the same center-based formula as the x axis, with heights and vertical scale.
        float translationY = Math.max(0, yFraction * ((ViewGroup)getParent()).getHeight() - getHeight() * getScaleY() / 2f);
        setTranslationY(translationY);
    }

    private boolean applyYFractionOnPreDraw() {
        ViewTreeObserver observer = getViewTreeObserver();
        observer.removeOnPreDrawListener(yPreDrawListener);
        yPreDrawListener = null;
        setYFraction(yFraction);
        return true;
    }
}
