// Stand-in for the PSPDFKit SDK (not served here): a shape filling the given rect.
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class SquareAnnotation extends Annotation {
    public SquareAnnotation(int pageIndex, RectF rect) {
        super(pageIndex);
        setBoundingBox(rect);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.SQUARE;
    }
}
