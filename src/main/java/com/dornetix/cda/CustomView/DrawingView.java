/*
 * Freehand drawing pad that records the current stroke in a Path and, when the finger lifts,
 * paints it into an off-screen ARGB_8888 bitmap through a Canvas. onDraw shows the bitmap with the
 * unfinished stroke on top. Pen and eraser modes each rebuild the stroke Paint, and the eraser
 * wipes pixels to transparent. Every handled touch, clear(true) and each resize after the first
 * notify the optional listener.
 */
package com.dornetix.cda.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing Pad View with eraser feature
 *
 */

public class DrawingView extends View {

    // Pen
    private Path path;
    /**
     * Replaced by initPen and initEraser; switching modes also drops the stroke in progress,
     * because path is replaced too.
     */
    private Paint strokePaint;
    /**
     * Wraps bitmap and must be recreated whenever bitmap is replaced, which clear, setBitmap and
     * onSizeChanged each do.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    private Paint bitmapPaint;

    private OnImageModifiedListener listener;
    private int penColor = Color.BLACK;
    private int eraserColor = 0xFFFFFF;
    /**
     * Stored doubled; getPenWidth halves it back.
     */
    private int penWidth = 2;
    private int eraserWidth = 40;

    public DrawingView(Context context) {
        super(context);
        initPen();

        // Software layer (hardware acceleration disabled)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Fire & notify changes induced onto the drawing pad
     */
    private void notifyModified() {
        if (listener != null) {
            listener.onImageModified();
        }
    }

    /**
     * Clear the bitmap
     * @param notify
     */
    public void clear(boolean notify) {

        // The view must already have a size, since a zero width or height makes createBitmap
        // throw.
        bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);
        invalidate();
        if (notify) {
            notifyModified();
        }
    }

    /**
     * Set bitmap values to the canvas
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {

        if (bitmap == null) {
            return;
        }

        // A mutable copy is taken, so strokes never change the caller's bitmap, and the pad takes
        // the source's size rather than the view's.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        canvas = new Canvas(this.bitmap);
        invalidate();
    }

    /**
     * Get current canvas bitmap
     * @return
     */
    public Bitmap getBitmap() {
        // Returns the live backing bitmap, which later strokes keep changing.
        return bitmap;
    }

    /**
     * Initialize pen values
     */
    public void initPen() {
        // Resets the path, so any unfinished stroke is dropped. setPenColor and setPenWidth go
        // through here, so they also switch back from eraser to pen.
        path = new Path();
        strokePaint = new Paint();
        strokePaint.setColor(penColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(penWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Initialize eraser values
     */
    public void initEraser() {
        path = new Path();
        strokePaint = new Paint();
        strokePaint.setColor(eraserColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(eraserWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // With CLEAR, the paint color has no effect and covered pixels become fully transparent.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Get color of current pen
     * @return
     */
    public int getPenColor() {
        return this.penColor;
    }

    /**
     * Get size of current pen
     * @return
     */
    public int getPenWidth() {
        return penWidth / 2;
    }

    /**
     * Draw each input point onto the canvas
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The committed bitmap is drawn first and the unfinished path on top, so the stroke shows
        // live before it is committed.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Action for drawing pad view resized
     * @param width
     * @param height
     * @param oldWidth
     * @param oldHeight
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // First time initialization
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            // Later resizes keep the existing bitmap at its original size and only notify the
            // listener.
            notifyModified();
        }

        canvas = new Canvas(bitmap);
    }

    /**
     * Handle Touch Event (MotionEvent)
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Coordinates are truncated to whole pixels.
        int x = (int)event.getX();
        int y = (int)event.getY();

        // The action is not masked, so pointer and cancel actions fall to default and are not
        // consumed.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // On lift the stroke is committed to the bitmap and the path emptied, so
                // afterwards it appears only through the bitmap.
                canvas.drawPath(path, strokePaint);
                path.reset();
                break;

            default:
                return false;
        }

        // The listener fires on every down, move and up, not only when a stroke ends.
        notifyModified();
        invalidate();
        return true;
    }

    public void setOnImageModifiedListener(OnImageModifiedListener listener) {
        this.listener = listener;
    }

    public void setPenColor(int value) {
        penColor = value;
        initPen();
    }

    public void setPenWidth(int value) {
        // For example, 3 is stored as 6, giving a 6 px stroke, and getPenWidth returns 3.
        penWidth = value * 2;
        initPen();
    }

    /**
     * Callback invoked through notifyModified.
     */
    public interface OnImageModifiedListener {
        void onImageModified();
    }
}
