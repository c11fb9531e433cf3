package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.AttrIds;

import d.i.a.a;
import d.i.a.b_2;
import d.i.a.e.c_2;

/**
 *
 * Loading indicator view
 *
 */

public class CDALoadingIndicatorView extends a {

    public CDALoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Style comes from index 1 and color from index 0 of AttrIds.attrsButton. Only style 201
        // picks c_2; any other value, including the default 200, picks d.i.a.e.a.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrsButton, 0, 0);
        // Get style & color flg
        int type = typedArray.getInt(1, 200);
        // A color of 0, also the default, falls back to ThemeStorage's accent color.
        int color = typedArray.getInt(0, 0);
        typedArray.recycle();
        // Apply
        applyIndicator((type == 201 ? new c_2() : new d.i.a.e.a()),
                (color == 0? ThemeStorage.getAccentColor(): color));
    }

    /**
     * Apply LoadingIndicator
     * @param indicator
     * @param color
     */
    private void applyIndicator(b_2 indicator, int color) {
        setIndicator(indicator);
        setIndicatorColor(color);
        h();
    }
}
