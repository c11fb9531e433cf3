package com.dornetix.cda.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Class responsible for applying a font file given it's path
 */
public class FontApplier {
    /**
     * Tag to display in logs
     */
    private final static String TAG = "n";

    /**
     * Iterates on child elements to set selected font to each textView
     */
    public static void applyFont(Context context, final View view, String fontName) {
        // Recurses through ViewGroups, and every TextView subclass gets the font. A failure is
        // caught in the call for that view, so sibling views are still processed.
        try {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    applyFont(context, vg.getChildAt(i), fontName);
                }
            } else if (view instanceof TextView) {
                // fontName is a path inside assets. A new Typeface is loaded for every TextView.
                Typeface customFont = Typeface.createFromAsset(context.getAssets(), fontName);
                ((TextView) view).setTypeface(customFont);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Error occured when trying to apply %s font for %s view", fontName, view));
            e.printStackTrace();
        }
    }


}
