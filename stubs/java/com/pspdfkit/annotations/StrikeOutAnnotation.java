// Stand-in for the PSPDFKit SDK (not served here).
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.List;

public class StrikeOutAnnotation extends TextMarkupAnnotation {
    public StrikeOutAnnotation(int pageIndex, List<RectF> rects) {
        super(pageIndex, rects);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.STRIKEOUT;
    }
}
