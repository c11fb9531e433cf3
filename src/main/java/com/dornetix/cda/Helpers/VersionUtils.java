/*
 * Reads the installed app's version name and compares dotted version strings to decide whether an
 * update is required.
 */
package com.dornetix.cda.Helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class VersionUtils {

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty string, which isUpdateRequired treats as needing
            // an update.
            return "";
        }
    }

    public static boolean isUpdateRequired(String required, String current) {
        if(required == null || required.isEmpty())
            return false;

        if(current == null || current.isEmpty())
            return true;

        String[] curParts = current.split("\\.");
        String[] reqParts = required.split("\\.");
        // Only as many parts as the shorter string has are compared; extra parts are ignored.
        int length = curParts.length < reqParts.length ? curParts.length : reqParts.length;

        for(int i = 0; i < length; i++) {
            try {
                if(i < length - 1) {
                    if (Integer.parseInt(reqParts[i]) > Integer.parseInt(curParts[i]))
                        return true;
                    if (Integer.parseInt(reqParts[i]) < Integer.parseInt(curParts[i]))
                        return false;
                } else {
                    // The last compared part uses >=, so equal versions count as needing an
                    // update: "2.1" against "2.1" or "2.1.5" returns true, while "2.1" against
                    // "2.2" returns false.
                    if (Integer.parseInt(reqParts[i]) >= Integer.parseInt(curParts[i]))
                        return true;
                }
            } catch (Exception e) {
                // A part that isn't a number is logged and skipped, and comparison moves on to the
                // next part.
                Log.e("CDALOG", "Error parsing versions");
            }
        }

        return false;
    }
}
