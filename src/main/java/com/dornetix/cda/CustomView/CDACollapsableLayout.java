/*
 * Linear layout that hides or shows itself by animating its height over 500 ms. An optional
 * collapsed height from the first attribute of AttrIds.attrsToolbar caps how far the animation
 * runs. A value of zero, or one at least the measured height, means the full measured height is
 * used. Visibility doubles as the expanded state: collapse ends with GONE, expand begins with
 * VISIBLE, and toggle and isExpanded read it.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.dornetix.cda.AttrIds;

/**
 * Collapsable View with Animation
 *
 */

public class CDACollapsableLayout extends LinearLayout {

    private int collapsedHeight = 0;

    public CDACollapsableLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrsToolbar, 0, 0);
        // The pixel dimension is kept as pixels. That value is then compared with measured pixel
        // heights.
        this.collapsedHeight = (int)a.getDimension(0, 0);
        a.recycle();
    }

    /**
     * Collapse View
     * @param onEnd
     */
    public void collapse(Runnable onEnd) {

        final int initialHeight = getMeasuredHeight();
        // For example, a measured height of 300 with collapsedHeight 120 animates from 120 down to
        // 0, while collapsedHeight 0 or 400 animates from 300.
        final int height = ((this.collapsedHeight == 0 || this.collapsedHeight >= initialHeight) ? initialHeight : this.collapsedHeight);

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // On the last frame the view is set to GONE instead of being given height 0, so
                // the layout params keep the height set on the previous frame.
                if(interpolatedTime == 1){
                    setVisibility(View.GONE);
                }else{
                    // Shrinks linearly; at interpolatedTime 0.25 with height 200 the height
                    // becomes 200 - 50 = 150.
                    getLayoutParams().height = height - (int)(height*interpolatedTime);
                    requestLayout();
                }
                // onEnd runs once, on the final animation frame.
                if (onEnd != null && interpolatedTime == 1) {
                    onEnd.run();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(500);
        startAnimation(a);
    }

    /**
     * Expand View
     * @param onEnd
     */
    public void expand(Runnable onEnd) {

        // Measuring with an unspecified height makes getMeasuredHeight report the full content
        // height, even while the view is GONE or squeezed.
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(widthSpec, heightSpec);

        final int initialHeight = getMeasuredHeight();
        final int height = ((this.collapsedHeight == 0 || this.collapsedHeight >= initialHeight) ? initialHeight : this.collapsedHeight);
        // The height starts at 1 px, so the view is nearly empty when it becomes VISIBLE on the
        // next line.
        getLayoutParams().height = 1;
        setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grows linearly to the target, and the layout height then stays fixed at that
                // value rather than returning to wrap_content.
                getLayoutParams().height = (int)(height*interpolatedTime);
                requestLayout();
                if (onEnd != null && interpolatedTime == 1) {
                    onEnd.run();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(500);
        startAnimation(a);
    }

    public boolean isExpanded() {
        return getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        // toggle passes null, so no completion callback runs.
        if (getVisibility() == View.VISIBLE)
            collapse(null);
        else
            expand(null);
    }
}
