/*
 * Text view that applies an asset font named by the first attribute of AttrIds.attrsIcon when it
 * is built. It also offers setters that switch to bold, light or regular fonts whose file names
 * come from string resources, each loaded from the "fonts/" asset folder.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dornetix.cda.AttrIds;
import com.dornetix.cda3.R;

/**
 *
 * TextView with Font support
 *
 */

public class CDATextView extends AppCompatTextView {

    /**
     * Stored at construction so the font setters can look up their string resources.
     */
    private Context context;

    public CDATextView(Context context) {
        super(context);
        // The code-only constructor passes null attributes, so no custom font is applied until one
        // of the setters is called.
        initFont(context, null);
    }

    public CDATextView(Context context, AttributeSet attrs){
        super(context, attrs);
        initFont(context, attrs);
    }

    private void initFont(Context context, AttributeSet attrs) {

        this.context = context;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrsIcon);
            final String customFont = a.getString(0);
            if (customFont != null) {
                Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + customFont);
                setTypeface(iconTypeface);
            }
            a.recycle();
        }
    }

    // Format

    /**
     * Set Bold Font
     */
    public void setBoldFont() {
        // Each call loads a new Typeface from the assets; nothing is cached between calls.
        Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+context.getString(R.string.fontNameBold));
        setTypeface(iconTypeface);
    }

    /**
     * Set Light Font
     */
    public void setLightFont() {
        Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+context.getString(R.string.fontNameLight));
        setTypeface(iconTypeface);
    }

    /**
     * Set Regular Font
     */
    public void setRegularFont() {
        Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/"+context.getString(R.string.fontNameRegular));
        setTypeface(iconTypeface);
    }

}
