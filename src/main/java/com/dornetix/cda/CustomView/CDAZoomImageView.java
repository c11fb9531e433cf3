/*
 * Image view that pans with one finger and zooms with a two-finger pinch by editing an image
 * matrix. Each gesture starts by copying the current matrix into savedMatrix. Every move then
 * rebuilds the matrix from that copy plus one translation or scale, so changes don't compound
 * across move events. The mode field tracks which gesture is active, and every touch event ends by
 * applying the matrix.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 *
 *
 * ImageView with pinch zooming feature
 *
 */
public class CDAZoomImageView extends AppCompatImageView {

    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // touch modes
    final static int NONE = 0;
    final static int DRAG = 1;
    final static int ZOOM = 2;
    /**
     * Only DRAG and ZOOM let moves change the matrix; in NONE, moves are ignored until a new first
     * finger goes down.
     */
    int mode = NONE;

    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the zoom scale is the current spacing divided by it.
     */
    double oldDist = 1f;

    public CDAZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Handle Touch Event + zoom behavior
     *
     * @param event
     * @return boolean
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // The snapshot lets each move be applied from the state at touch-down instead of
                // on top of the last move.
                savedMatrix.set(matrix);
                startPoint.set(event.getX(),event.getY());
                Log.d("CDALOG", "mode=DRAG" );
                mode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = calculateSpacing(event);
                Log.d("CDALOG", "oldDist=" + oldDist);
                // Spacings of 10 px or less don't start a zoom, so the mode stays DRAG.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    calculateMidPoint(midPoint, event);
                    mode = ZOOM;
                    Log.d("CDALOG", "mode=ZOOM" );
                }
                break;

            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture. After one of two fingers lifts, the remaining
            // finger's moves are ignored until a fresh first touch.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                Log.d("CDALOG", "mode=NONE" );
                break;

            case MotionEvent.ACTION_MOVE:

                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // The offset is measured from the down point, so the total shift equals the
                    // finger's movement since the touch began.
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                }
                else if (mode == ZOOM) {
                    double newDist = calculateSpacing(event);
                    Log.d("CDALOG", "newDist=" + newDist);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // For example, oldDist 100 and newDist 150 give scale 1.5, centered on the
                        // midpoint taken when the pinch began.
                        float scale = (float)(newDist / oldDist);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }

        // The image matrix is applied to drawing only when the view's scale type is MATRIX.
        setImageMatrix(matrix);
        // Returning true claims every event, so the following moves are delivered to this view.
        return true;
    }

    /**
     * Calculate the space between the two user's finger
     * @param event
     * @return
     */
    private double calculateSpacing(MotionEvent event) {
        // Reads pointer indices 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the middle point between the two user's finger
     * @param point
     * @param event
     */
    private void calculateMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
}
