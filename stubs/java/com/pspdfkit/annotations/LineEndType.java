// Stand-in for the PSPDFKit SDK (not served here). The order is the PDF specification's; the app
// sends and reads these ordinals over the wire, so it must not change.
package com.pspdfkit.annotations;

public enum LineEndType {
    NONE, SQUARE, CIRCLE, DIAMOND, OPEN_ARROW, CLOSED_ARROW, BUTT, REVERSE_OPEN_ARROW, REVERSE_CLOSED_ARROW, SLASH
}
