// Stand-in for the PSPDFKit SDK (not served here): marks search results on the pages of the
// PdfFragment it is added to (PdfFragment.addDrawableProvider).
package com.pspdfkit.ui.search;

import android.content.Context;
import android.graphics.RectF;

import com.pspdfkit.document.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchResultHighlighter {
    private final List<SearchResult> results = new ArrayList<>();
    private Runnable onChange;

    public SearchResultHighlighter(Context context) {
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        results.clear();
        results.addAll(searchResults);
        if (onChange != null)
            onChange.run();
    }

    /** Called by the fragment it is added to, to redraw when the results change. */
    public void setOnChange(Runnable onChange) {
        this.onChange = onChange;
    }

    /** The rects, in PDF points, of the results on this page. */
    public List<RectF> getRects(int pageIndex) {
        List<RectF> rects = new ArrayList<>();
        for (SearchResult result : results)
            if (result.pageIndex == pageIndex)
                rects.addAll(result.rects);
        return rects;
    }
}
