// Stand-in for the PSPDFKit SDK (not served here): one place where TextSearch found the text.
package com.pspdfkit.document.search;

import android.graphics.RectF;

import java.util.List;

public class SearchResult {
    public final int pageIndex;
    /** The rects of the found characters, in PDF points. */
    public final List<RectF> rects;

    public SearchResult(int pageIndex, List<RectF> rects) {
        this.pageIndex = pageIndex;
        this.rects = rects;
    }
}
