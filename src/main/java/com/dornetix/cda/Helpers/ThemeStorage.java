/*
 * Keeps the active server's theme as static state: setTheme points the theme folder at a
 * per-server subfolder of the app's files directory and derives primary and accent colours from
 * the server's hex colour. storeContent, hasContentFile and getContentPath then resolve numbered
 * content types to image files inside that folder, so setTheme must be called first or they report
 * nothing or build paths from null.
 */
package com.dornetix.cda.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.Constants;
import com.dornetix.cda.Utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ThemeStorage {

    /* Theme data downloaded for a server is stored in a folder named after the server's guid.
    * */

    private static final String LOG_KEY = "CDALOG";

    private static File themeDir = null;
    private static String themeDirPath = null;
    private static String themeColorHex = null;
    /**
     * Defaults stay in effect until setTheme or setErrorColor replaces them.
     */
    private static int primaryColor = Color.parseColor("#ff007aff");
    private static int accentColor = Color.parseColor("#FFA2C5F5");
    private static String errorColorHex = null;
    private static int errorColor = Color.parseColor("#C02020");

    /**
     * Works on the value component of an HSV triple (index 2): adds percentage minus one, then
     * clamps to 0..1, so 1.2 turns 0.5 into 0.7 and leaves 1.0 at 1.0.
     */
    private static float[] adjustLightness(float[] hsl, float percentage) {
        if (hsl == null) return null;

        hsl[2] = (float) (hsl[2] + (percentage - 1.0));
        hsl[2] = Math.max(Math.min(hsl[2], 1f), 0f);

        return hsl;
    }

    public static boolean hasContentFile(int CONTENT_TYPE) {
        boolean found = false;

        // An unknown content type maps to a null name and so counts as missing.
        if (themeDir != null && themeDirPath != null && !themeDirPath.isEmpty() && StringUtils.isValid(getContentFileName(CONTENT_TYPE))) {
            File file = new File(themeDirPath, getContentFileName(CONTENT_TYPE));
            if (file.exists()) {
                found = true;
            }
        }

        return found;
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static String getContentPath(int CONTENT_TYPE) {
        // Does no checks; before setTheme, or for an unknown type, the null parts are formatted as
        // the text null.
        String path = String.format("%s/%s", themeDirPath, getContentFileName(CONTENT_TYPE));
        return path;
    }

    public static String getThemeRootPath(Context context) {
        return String.format("%s/%s", context.getFilesDir().getAbsolutePath(), Constants.FolderNames.themesFolder);
    }

    public static int getAccentColor() {
        return accentColor;
    }

    public static int getErrorColor() {
        return errorColor;
    }

    /**
     * Switches the folder before parsing the colour, so a malformed hex that makes parseColor
     * throw leaves the new folder set but the old colours in place.
     */
    public static void setTheme(Context context, ServerInfo serverInfo) {
        //setup theme folder
        themeDirPath = String.format("%s/%s", getThemeRootPath(context), serverInfo.guid);
        themeDir = new File(themeDirPath);

        //check if directory exists at filepath specified... if not create it.
        if (!themeDir.exists()) {
            if (themeDir.mkdirs()) {
                Log.d(LOG_KEY, "theme folder created");
            } else {
                Log.e(LOG_KEY, "error creating theme folder");
            }
        } else if (themeDir.exists()) {
            Log.d(LOG_KEY, "theme folder exists");
        }

        themeColorHex = serverInfo.themeColor;
        if (themeColorHex == null || themeColorHex.isEmpty()) {
            themeColorHex = "#ff007aff";
        }

        // Accepts the hex with or without a leading hash.
        if (themeColorHex.startsWith("#")) {
            primaryColor = Color.parseColor(themeColorHex);
        } else {
            primaryColor = Color.parseColor("#" + themeColorHex);
        }

        float[] hsl = new float[3];
        int red = Color.red(primaryColor);
        int green = Color.green(primaryColor);
        int blue = Color.blue(primaryColor);
        // The array receives hue, saturation and value, not lightness. For the default colour (0,
        // 122, 255) value is already 1.0, so the +0.2 clamps away and the accent equals the
        // primary.
        Color.RGBToHSV(red, green, blue, hsl);
        //Return a color-int from hue, saturation, and value values.
        int accentcolor = Color.HSVToColor(adjustLightness(hsl, 1.2f));
        accentColor = accentcolor;
        String hex = String.format("#%06X", (0xFFFFFF & accentcolor));
    }

    /**
     * Same fallback and optional-hash handling as the theme colour, with its own default.
     */
    public static void setErrorColor(String colorError) {
        errorColorHex = colorError;
        if (errorColorHex == null || errorColorHex.isEmpty()) {
            errorColorHex = "#C02020";
        }

        if (errorColorHex.startsWith("#")) {
            errorColor = Color.parseColor(errorColorHex);
        } else {
            errorColor = Color.parseColor("#" + errorColorHex);
        }
    }

    public static boolean storeContent(int CONTENT_TYPE, byte[] content) {
        FileOutputStream fOut = null;
        boolean result = false;

        if (themeDir == null || themeDirPath == null || themeDirPath.isEmpty()) {
            return false;
        } else {
            File file = new File(themeDirPath, getContentFileName(CONTENT_TYPE));
            // Any earlier file for this type is removed before writing, so a failed write leaves
            // no old copy behind.
            if (file.exists()) {
                file.delete();
            }

            try {
                fOut = new FileOutputStream(file);
                fOut.write(content);
                fOut.flush();
                fOut.close();
                // Only reached after write, flush and close all succeed; any exception leaves the
                // result false.
                result = true;
            } catch (Exception e) {
                Log.e(LOG_KEY, "Error storing content of file:" + getContentFileName(CONTENT_TYPE));
                e.printStackTrace();

                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (Exception ex) {
                    Log.e(LOG_KEY, "Error closing stream:" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Types 1 to 4 map to fixed image names in the theme folder; every other value gives null.
     */
    private static String getContentFileName(int CONTENT_TYPE) {
        switch (CONTENT_TYPE) {
            case 2:
                return "logo1.png";
            case 3:
                return "logo2.png";
            case 1:
                return "background.png";
            case 4:
                return "logoc.png";
        }

        return null;
    }

}
