// Stand-in for the PSPDFKit SDK (not served here): a straight line with its two line ends.
package com.pspdfkit.annotations;

import android.graphics.PointF;

import androidx.core.util.Pair;

public class LineAnnotation extends Annotation {
    private final PointF start;
    private final PointF end;
    private LineEndType startType = LineEndType.NONE;
    private LineEndType endType = LineEndType.NONE;

    public LineAnnotation(int pageIndex, PointF start, PointF end) {
        super(pageIndex);
        this.start = new PointF(start.x, start.y);
        this.end = new PointF(end.x, end.y);
        setBoundingBox(bounds(start.x, start.y, end.x, end.y));
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.LINE;
    }

    public Pair<PointF, PointF> getPoints() {
        return new Pair<>(new PointF(start.x, start.y), new PointF(end.x, end.y));
    }

    public Pair<LineEndType, LineEndType> getLineEnds() {
        return new Pair<>(startType, endType);
    }

    public void setLineEnds(LineEndType startType, LineEndType endType) {
        this.startType = startType;
        this.endType = endType;
        changed();
    }

    public float getLineWidth() {
        return getBorderWidth();
    }

    public void setLineWidth(float lineWidth) {
        setBorderWidth(lineWidth);
    }
}
