/*
 * Compares the server version with each version string declared in Constants.ServerVersion and
 * caches, for each string, whether the server meets it. loadServerVersions must run first: it
 * reads every declared field by reflection and passes its value to putVersionResult, which stores
 * the outcome in a static map. isVersionSupported then looks up that map by the version string
 * value, not by the field name.
 */
package com.dornetix.cda.Helpers;

import android.util.Log;

import com.dornetix.cda.Utils.Constants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ServerVersionChecker {

    /**
     * Created on the first load and never cleared, so a later load overwrites the entries for the
     * same version strings and keeps all others.
     */
    private static Map<String, Boolean> versionResults;

    /**
     * Compares dot-separated parts from the left and records whether the server version is at
     * least the compared one. For 3.2.1 against 3.10 it skips the equal 3, compares 2 with 10 and
     * stores false. When one list is a prefix of the other, the longer wins: 3.2.1 against 3.2 is
     * true and 3.2 against 3.2.1 is false, while equal versions are true. Null or empty input
     * stores nothing.
     */
    private static void putVersionResult(String currentVersionPosAbout, String versionToCompare) {
        if (currentVersionPosAbout == null || currentVersionPosAbout.isEmpty()) {
            return;
        }
        if (versionToCompare == null || versionToCompare.isEmpty()) {
            return;
        }
        String[] fullVersionParts = currentVersionPosAbout.split("\\.");
        String[] compareVersionParts = versionToCompare.split("\\.");

        //Skip the leading parts that are equal in both versions
        int selectVersionPart = 0;
        while (selectVersionPart < fullVersionParts.length && selectVersionPart < compareVersionParts.length
                && fullVersionParts[selectVersionPart].equals(compareVersionParts[selectVersionPart])) {
            selectVersionPart++;
        }

        //Check if both contain this index
        if (selectVersionPart < fullVersionParts.length && selectVersionPart < compareVersionParts.length) {
            // Parts are compared as integers, so both must parse with Integer.valueOf; this ranks
            // "10" above "2", which a string comparison would not.
            int fullVal = Integer.valueOf(fullVersionParts[selectVersionPart]);
            int compareVal = Integer.valueOf(compareVersionParts[selectVersionPart]);

            boolean value = fullVal >= compareVal;
            versionResults.put(versionToCompare, value);

        } else {
            //Supported only if the full version has at least as many parts
            boolean value = fullVersionParts.length >= compareVersionParts.length;
            versionResults.put(versionToCompare, value);
        }
    }

    public static boolean isVersionSupported(String versionField) {
        if (versionResults != null) {
            // Before loadServerVersions has created the map this returns false.
            return versionResults.get(versionField);
        } else {
            return false;
        }
    }

    public static void loadServerVersions(String fullVersionFromAboutPos) {

        if (versionResults == null) {
            versionResults = new HashMap<String, Boolean>();
        }

        Constants.ServerVersion serverVersion = new Constants.ServerVersion();
        Class<? extends Constants.ServerVersion> cls = serverVersion.getClass();
        Field[] fields = cls.getDeclaredFields();

        try {
            for (Field field : fields) {
                field.setAccessible(true);
                // Every declared field is read and cast to String, so each must hold a String
                // value.
                String version = (String) field.get(serverVersion);

                putVersionResult(fullVersionFromAboutPos, version);
            }
        } catch (IllegalAccessException e) {
            Log.e("CDALOG", "Fail to parse Server Versions");
        }

    }
}
