/*
 * Menu button built from an inflated layout holding a label, an icon and an optional counter, and
 * configured once from five entries of AttrIds.attrsCard in the constructor. The big flag centers
 * the button container inside its RelativeLayout parent and restyles the label. setCounter has an
 * effect only when the counter flag was set, because counterView otherwise stays null. setEnabled
 * greys the background when disabling.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dornetix.cda.AttrIds;
import com.dornetix.cda3.R;

/**
 * Main Menu Button
 *
 */

public class CDAMenuButtonNavigationView  extends LinearLayout{

    private TextView counterView;

    public CDAMenuButtonNavigationView(Context context, AttributeSet attrs){
        super(context, attrs);

        // Indices 0 to 4 are read as big, icon, counter flag, all caps and label. Every flag
        // defaults to false, and a missing label later becomes empty text.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.attrsCard, 0, 0);
        String label = typedArray.getString(4);
        Drawable icon = typedArray.getDrawable(1);
        boolean showCounter = typedArray.getBoolean(2, false);
        boolean isBig = typedArray.getBoolean(0, false);
        boolean isAllCaps = typedArray.getBoolean(3, false);
        typedArray.recycle();

        // Apply Attributes and init layout
        LayoutInflater.from(context).inflate(R.layout.layout_cda_navigation_button_menu, this, true);
        CDATextView tvLabel = findViewById(R.id.tvLabelButtonMenu);

        // Set label text
        tvLabel.setText(label == null ? "" : label);
        tvLabel.setAllCaps(isAllCaps);

        // Is it the big/main button
        if (isBig) {
            // center button in its parent
            LinearLayout wrapper = findViewById(R.id.cdaNavigationButtonContainer);
            if (wrapper != null) {
                ((RelativeLayout.LayoutParams)wrapper.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // The big button uses the font_12 dimension in raw pixels and the light font, and
                // forces caps, overriding the isAllCaps value set above.
                tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_12));
                tvLabel.setLightFont();
                tvLabel.setAllCaps(true);
            }
        }

        // Set Icon image
        ImageView ivIcon = findViewById(R.id.ivIconButtonMenu);
        if (icon != null) {
            ivIcon.setImageDrawable(icon);
        } else {
            // Without an icon the image is removed from the layout (GONE), not just made
            // invisible.
            ivIcon.setVisibility(GONE);
        }

        // Is counter
        if(showCounter) {
            // Access counter value
            counterView = findViewById(R.id.tvCounterButtonMenu);

            // Apply text color
            counterView.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    public void setCounter(int value) {
        // Set counter value & display if not zero
        if (counterView != null) {
            // Zero hides the counter; any other value, negatives included, is shown as its decimal
            // text.
            counterView.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
            counterView.setText(String.valueOf(value));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Adapt background behind icon
        if (!enabled) {
            // Only disabling sets a background; setEnabled(true) leaves whatever background is
            // current.
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.CDA_BG_greyTransparent));
        }

        super.setEnabled(enabled);
    }

}
