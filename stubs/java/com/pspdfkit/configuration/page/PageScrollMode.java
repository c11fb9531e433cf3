// Stand-in for the PSPDFKit SDK (not served here). The app stores the ordinal: keep the order.
package com.pspdfkit.configuration.page;

public enum PageScrollMode {
    PER_PAGE, CONTINUOUS
}
