// Stand-in for the PSPDFKit SDK (not served here): the viewer's settings, kept in SharedPreferences.
package com.pspdfkit.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PSPDFKitPreferences {
    private final SharedPreferences preferences;

    private PSPDFKitPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PSPDFKitPreferences get(Context context) {
        return new PSPDFKitPreferences(context.getSharedPreferences("pspdfkit_preferences", Context.MODE_PRIVATE));
    }

    /** The name written as the author of the annotations this user creates. */
    public void setAnnotationCreator(String name) {
        preferences.edit().putString("annotation_creator", name).apply();
    }
}
