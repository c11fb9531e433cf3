// Stand-in for the PSPDFKit SDK (not served here): text written in a rect on the page.
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class FreeTextAnnotation extends Annotation {
    private int textStrokeColor;

    public FreeTextAnnotation(int pageIndex, RectF rect, String contents) {
        super(pageIndex);
        setBoundingBox(rect);
        setContents(contents);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.FREETEXT;
    }

    public int getTextStrokeColor() {
        return textStrokeColor;
    }

    public void setTextStrokeColor(int textStrokeColor) {
        this.textStrokeColor = textStrokeColor;
        changed();
    }
}
