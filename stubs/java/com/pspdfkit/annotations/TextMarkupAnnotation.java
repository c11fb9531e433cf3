// Stand-in for the PSPDFKit SDK (not served here): a markup over text, given as the rects it covers.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public abstract class TextMarkupAnnotation extends Annotation {
    private final List<RectF> rects = new ArrayList<>();

    protected TextMarkupAnnotation(int pageIndex, List<RectF> rects) {
        super(pageIndex);
        float[] xy = new float[rects.size() * 4];
        for (int i = 0; i < rects.size(); i++) {
            RectF r = rects.get(i);
            this.rects.add(new RectF(r));
            xy[i * 4] = r.left;
            xy[i * 4 + 1] = r.top;
            xy[i * 4 + 2] = r.right;
            xy[i * 4 + 3] = r.bottom;
        }
        if (xy.length > 0)
            setBoundingBox(bounds(xy));
    }

    public List<RectF> getRects() {
        List<RectF> copy = new ArrayList<>();
        for (RectF r : rects)
            copy.add(new RectF(r));
        return copy;
    }
}
