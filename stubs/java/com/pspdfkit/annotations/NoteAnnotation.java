// Stand-in for the PSPDFKit SDK (not served here): a note shown as an icon at its rect.
package com.pspdfkit.annotations;

import android.graphics.RectF;

public class NoteAnnotation extends Annotation {
    final String iconName;

    public NoteAnnotation(int pageIndex, RectF rect, String contents, String iconName) {
        super(pageIndex);
        this.iconName = iconName;
        setBoundingBox(rect);
        setContents(contents);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.NOTE;
    }
}
