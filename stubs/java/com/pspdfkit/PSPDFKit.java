// Stand-in for the PSPDFKit SDK (not served here). No licence can be had here, so initialisation
// refuses every key, as for an invalid licence, and the SDK never counts as initialised.
package com.pspdfkit;

import android.content.Context;

public final class PSPDFKit {
    private PSPDFKit() {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static void initialize(Context context, String licenseKey) {
        throw new IllegalArgumentException("Invalid license key: it does not unlock this SDK");
    }

    /** The stand-in keeps no rendered pages or files between documents, so there is nothing to clear. */
    public static void clearCaches(Context context, boolean deleteFiles) {
    }
}
