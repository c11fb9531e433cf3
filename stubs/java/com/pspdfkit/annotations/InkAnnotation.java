// Stand-in for the PSPDFKit SDK (not served here): free-hand lines; the line width is the border width.
package com.pspdfkit.annotations;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class InkAnnotation extends Annotation {
    private final List<List<PointF>> lines = new ArrayList<>();

    public InkAnnotation(int pageIndex) {
        super(pageIndex);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.INK;
    }

    public float getLineWidth() {
        return getBorderWidth();
    }

    public void setLineWidth(float lineWidth) {
        setBorderWidth(lineWidth);
    }

    public List<List<PointF>> getLines() {
        List<List<PointF>> copy = new ArrayList<>();
        for (List<PointF> line : lines) {
            List<PointF> points = new ArrayList<>();
            for (PointF p : line)
                points.add(new PointF(p.x, p.y));
            copy.add(points);
        }
        return copy;
    }

    /** Replaces the lines; the bounding box becomes the one of all their points. */
    public void setLines(List<List<PointF>> lines) {
        this.lines.clear();
        List<Float> xy = new ArrayList<>();
        for (List<PointF> line : lines) {
            List<PointF> points = new ArrayList<>();
            for (PointF p : line) {
                points.add(new PointF(p.x, p.y));
                xy.add(p.x);
                xy.add(p.y);
            }
            this.lines.add(points);
        }
        if (!xy.isEmpty()) {
            float[] a = new float[xy.size()];
            for (int i = 0; i < a.length; i++)
                a[i] = xy.get(i);
            setBoundingBox(bounds(a));
        }
        changed();
    }
}
