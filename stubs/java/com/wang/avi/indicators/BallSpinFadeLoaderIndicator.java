// Stand-in for AVLoadingIndicatorView (com.wang.avi:library, not served here): eight dots on a
// ring, fading around it.
package com.wang.avi.indicators;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.wang.avi.Indicator;

public class BallSpinFadeLoaderIndicator extends Indicator {

    @Override
    public void draw(Canvas canvas, Paint paint) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float dot = size / 10f;
        float ring = size / 2f - dot;
        int alpha = paint.getAlpha();
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4;
            // Alphas are fixed at 30% to 100% around the ring; the library animates each dot's
            // alpha and scale.
            paint.setAlpha(alpha * (i + 3) / 10);
            canvas.drawCircle(bounds.exactCenterX() + (float) (ring * Math.cos(angle)),
                    bounds.exactCenterY() + (float) (ring * Math.sin(angle)), dot, paint);
        }
        paint.setAlpha(alpha);
    }
}
