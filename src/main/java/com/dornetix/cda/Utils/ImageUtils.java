/*
 * Static helpers for Android bitmaps and drawables: tinting, scaling, PNG and Base64 conversion,
 * rounded-corner masking, saving to the gallery and EXIF-based rotation. Base64 decoding passes
 * its bytes on to decodeByteArrayToBitmap, and scaleBitmapToFit works out a size and hands it to
 * scaleBitmap. getExifOrientation yields the code that applyExifOrientation turns into a rotation.
 * Most methods return null for null input, and failures while decoding or reading EXIF are logged
 * under the "CDALOG" tag and turned into a fallback value.
 */
package com.dornetix.cda.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    /**
     * A mutated copy of the drawable, so other users of the resource keep their colour.
     */
    public static Drawable getTintedDrawable(Context context, int resId, int color) {
        // ContextCompat returns null when the resource cannot be resolved to a drawable, so
        // callers must expect null here too.
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null)
            return null;
        // Drawables loaded from one resource share their constant state, so without mutate() the
        // filter would also recolour every other place showing this icon.
        drawable = drawable.mutate();
        // SRC_IN keeps the drawable's own alpha and replaces its colours with the given colour, so
        // the icon's shape stays and only its colour changes.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null)
            return null;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Keeps the aspect ratio: the result fits inside maxWidth x maxHeight.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, float maxWidth, float maxHeight) {
        if (bitmap == null)
            return null;
        // The smaller of the two ratios is used so that neither side goes past its limit; for
        // example 400x200 into 100x100 gives min(0.25, 0.5) = 0.25 and a 100x50 result.
        float ratio = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        // Math.max(1, ...) keeps each side at least one pixel, because createScaledBitmap rejects
        // a width or height of zero, which rounding a very thin image could otherwise produce.
        return scaleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)));
    }

    /**
     * PNG bytes as Base64 text without line breaks.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; the encoded image keeps
        // its alpha channel.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        if (base64 == null || base64.isEmpty())
            return null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed text; that is caught
            // below and turned into null. BitmapFactory also returns null for bytes that are not
            // an image.
            return decodeByteArrayToBitmap(Base64.decode(base64, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("CDALOG", "Error decoding base64 image");
            return null;
        }
    }

    public static Bitmap decodeByteArrayToBitmap(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Draws the bitmap into a width x height bitmap with corners of the given radius in pixels;
     * each square* flag keeps that corner square.
     */
    public static Bitmap createRoundedCornerBitmap(Context context, Bitmap bitmap, int radius, int width, int height,
                                                   boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {
        // The output always has the requested size; the source is stretched to it when the bitmap
        // is drawn at the end.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF000000);
        // The opaque black round rect is only a mask: its alpha decides which pixels of the source
        // survive once the SRC_IN mode is set below.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // Each square flag paints a radius x radius block over that corner, filling in the rounded
        // part of the mask so the corner stays sharp.
        if (squareTL)
            canvas.drawRect(0, 0, radius, radius, paint);
        if (squareTR)
            canvas.drawRect(width - radius, 0, width, radius, paint);
        if (squareBL)
            canvas.drawRect(0, height - radius, radius, height, paint);
        if (squareBR)
            canvas.drawRect(width - radius, height - radius, width, height, paint);
        // The transfer mode must be set after the mask is drawn: SRC_IN then keeps source pixels
        // only where the mask is opaque and clears the rest.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), paint);
        return output;
    }

    /**
     * Inserts the bitmap in the gallery and returns its content URI, or null.
     */
    public static Uri saveBitmapToMediaStore(Activity activity, Bitmap bitmap) {
        // insertImage returns null when the insert fails, which is why the result is checked
        // before parsing it; the image is stored under the title "profile_picture".
        String url = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "profile_picture", null);
        return url != null ? Uri.parse(url) : null;
    }

    /**
     * The ExifInterface orientation of the image file, ORIENTATION_NORMAL when unknown.
     */
    public static int getExifOrientation(String filePath) {
        try {
            // Any exception, such as an unreadable file, falls back to ORIENTATION_NORMAL, which
            // applyExifOrientation leaves unrotated.
            return new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.e("CDALOG", "Error reading exif orientation");
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
        int degrees;
        // Only the three pure rotations are handled; the mirrored codes and every other value
        // return the bitmap unchanged, even when it is null.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        if (bitmap == null)
            return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotated copy takes the rotated bounds, so for 90 or 270 degrees the width and height
        // swap; the last argument turns on filtering.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The overlay drawn over a copy of the base, both from the top left corner.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay) {
        // The copy takes the base's size and config, or ARGB_8888 when the base reports no config;
        // any part of the overlay outside the base's size is cut off.
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig() != null ? base.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(overlay, 0, 0, null);
        return result;
    }
}
