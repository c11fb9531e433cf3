/*
 * Button that reads a font file name from the first attribute of AttrIds.attrsIcon and, when one
 * is present, applies the typeface loaded from the "fonts/" asset folder.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.dornetix.cda.AttrIds;

/**
 *
 * CDA custom button view
 *
 */
public class CDAButton extends AppCompatButton {

    public CDAButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont(attrs);
    }

    /**
     * Apply font from AttrSet
     * @param attrs
     */
    private void applyFont(AttributeSet attrs) {

        if (attrs != null) {
            // With no value for index 0, getString returns null and the default typeface stays.
            TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrsIcon);
            final String customFont = a.getString(0);
            if (customFont != null) {
                // The path is "fonts/" plus the attribute as given, so the value must be the full
                // file name inside that folder.
                Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
                setTypeface(iconTypeface);
            }
            a.recycle();
        }
    }
}
