package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.AttrIds;

import com.wang.avi.AVLoadingIndicatorView;
import com.wang.avi.Indicator;
import com.wang.avi.indicators.BallPulseIndicator;
import com.wang.avi.indicators.BallSpinFadeLoaderIndicator;

/**
 *
 * Loading indicator view
 *
 */

public class CDALoadingIndicatorView extends AVLoadingIndicatorView {

    public CDALoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Style comes from index 1 and color from index 0 of AttrIds.attrsButton. Only style 201
        // picks BallSpinFadeLoaderIndicator; any other value, including the default 200, picks
        // BallPulseIndicator.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrsButton, 0, 0);
        // Get style & color flg
        int type = typedArray.getInt(1, 200);
        // A color of 0, also the default, falls back to ThemeStorage's accent color.
        int color = typedArray.getInt(0, 0);
        typedArray.recycle();
        // Apply
        applyIndicator((type == 201 ? new BallSpinFadeLoaderIndicator() : new BallPulseIndicator()),
                (color == 0? ThemeStorage.getAccentColor(): color));
    }

    /**
     * Apply LoadingIndicator
     * @param indicator
     * @param color
     */
    private void applyIndicator(Indicator indicator, int color) {
        setIndicator(indicator);
        setIndicatorColor(color);
        smoothToShow();
    }
}
