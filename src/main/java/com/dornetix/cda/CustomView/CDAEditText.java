/*
 * EditText that reads a font file name from the first attribute of AttrIds.attrsIcon and, when one
 * is present, applies the typeface loaded from the "fonts/" asset folder.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dornetix.cda.AttrIds;

/**
 *
 * EditText view (with font specification)
 *
 */

public class CDAEditText extends EditText {
    public CDAEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(attrs);
    }

    /**
     * Apply font from AttrSet
     * @param attrs
     */
    private void applyFont(AttributeSet attrs) {

        if (attrs != null) {
            // Without a value at index 0, getString returns null and the default typeface is kept.
            TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrsIcon);
            final String customFont = a.getString(0);
            if (customFont != null) {
                Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
                setTypeface(iconTypeface);
            }
            // Recycling returns the TypedArray after reading, so it must not be used after this
            // line.
            a.recycle();
        }
    }
}
