// Stand-in for the PSPDFKit SDK (not served here): what the viewer may share with other apps.
package com.pspdfkit.configuration.sharing;

import java.util.EnumSet;

public enum ShareFeatures {
    DOCUMENT_SHARING;

    public static EnumSet<ShareFeatures> none() {
        return EnumSet.noneOf(ShareFeatures.class);
    }
}
