// Stand-in for the PSPDFKit SDK (not served here): scrolling of a PdfFragment's document view.
package com.pspdfkit.listeners.scrolling;

import com.pspdfkit.ui.PdfFragment;

public interface DocumentScrollListener {
    void onScrollStateChanged(PdfFragment fragment, ScrollState state);

    /** Offsets, scroll ranges and extents in view pixels. */
    void onDocumentScrolled(PdfFragment fragment, int currX, int currY, int maxX, int maxY, int extendX, int extendY);
}
