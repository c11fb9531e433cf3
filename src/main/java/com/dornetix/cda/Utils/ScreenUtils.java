/*
 * Reads screen metrics for layout code: display density for dp-to-pixel conversion, and the
 * default display's size from the window manager for width, height and orientation. Width, height
 * and orientation all go through getDisplaySize, which returns null when the context is null.
 */
package com.dornetix.cda.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {

    public static int dpToPx(final Context context, final int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

    public static int getScreenHeight(Context context){
        int screenHeight;
        // A null context makes getDisplaySize return null, and this line then throws.
        Point size = getDisplaySize(context);
        screenHeight = size.y;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getRotation();
        return screenHeight;
    }

    public static int getScreenWidth(Context context){
        int screenWidth;
        Point size = getDisplaySize(context);
        screenWidth = size.x;
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getRotation();
        return screenWidth;
    }
    public static int getOrientation(Context context){
        Point size = getDisplaySize(context);
        // A square display, where x equals y, counts as landscape.
        int orientation = (size.x < size.y ?
                Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
        return orientation;
    }
    public static Point getDisplaySize(Context context) {
        if (context != null) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            return size;
        }
        return null;
    }



}
