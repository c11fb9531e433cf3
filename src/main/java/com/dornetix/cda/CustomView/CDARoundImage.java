/*
 * Image view that draws its bitmap scaled to the view size with rounded corners, using a radius
 * read from the first attribute of AttrIds.attrsTint (default 10 px). onDraw does not call the
 * superclass, so the image matrix and scale type play no part in what is shown.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.AttrIds;

/**
 *
 * Rounded Corner Image View
 *
 */

public class CDARoundImage extends AppCompatImageView {

    private int cornerRadius = 10;

    public CDARoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadCornerRadius(attrs);
    }

    /**
     * Load CornerRadius from AttrsSet
     * @param attrs
     */
    private void loadCornerRadius(AttributeSet attrs) {

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AttrIds.attrsTint);
            // The dimension is converted to pixels and truncated. If attributes are present but
            // this one is absent, it yields 0, which passes the check and replaces the default of
            // 10.
            int cornerRadiusValue = (int) a.getDimension(0, 0);
            if (cornerRadiusValue >= 0) {
                cornerRadius = cornerRadiusValue;
            }
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn while the view is not VISIBLE or has no drawable.
        if(this.getVisibility() == View.VISIBLE) {

            Drawable drawable = this.getDrawable();
            if (drawable == null) {
                return;
            }

            int nativeWidth = this.getWidth();
            int nativeHeight = this.getHeight();
            // The drawable must be a BitmapDrawable for this cast to succeed.
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            bitmap = ImageUtils.scaleBitmap(bitmap, nativeWidth, nativeHeight);

            // A mutable ARGB_8888 copy of the scaled bitmap is made on every draw before it is
            // rounded.
            Bitmap roundBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            roundBitmap = ImageUtils.createRoundedCornerBitmap(getContext(), roundBitmap, cornerRadius, nativeWidth, nativeHeight, false, false, false, false);

            canvas.drawBitmap(roundBitmap, 0, 0, null);
        }
    }
}
