// Stand-in for the PSPDFKit SDK (not served here). The app stores the ordinal: keep the order.
package com.pspdfkit.configuration.theming;

public enum ThemeMode {
    DEFAULT, NIGHT
}
