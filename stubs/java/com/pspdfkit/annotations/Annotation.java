// Stand-in for the PSPDFKit SDK (not served here): an annotation is a plain holder of its fields,
// kept in memory by the document's AnnotationProvider. Rects are in PDF points (origin bottom left).
package com.pspdfkit.annotations;

import android.graphics.RectF;

public abstract class Annotation {
    private final int pageIndex;
    private String name;
    private RectF boundingBox = new RectF();
    private int color;
    private int borderColor;
    private float borderWidth = 1f;
    private String contents;
    AnnotationProvider provider;
    boolean changed;

    protected Annotation(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public abstract AnnotationType getType();

    public int getPageIndex() {
        return pageIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    public RectF getBoundingBox() {
        return new RectF(boundingBox);
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox = new RectF(boundingBox);
        changed();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        changed();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        changed();
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
        changed();
    }

    /** A change to an annotation on a page is an unsaved change of its document. */
    protected void changed() {
        if (provider != null) {
            changed = true;
            provider.modified = true;
        }
    }

    /** The smallest PDF rect (top above bottom) holding all the given points, as x,y pairs. */
    static RectF bounds(float... xy) {
        RectF r = new RectF(xy[0], xy[1], xy[0], xy[1]);
        for (int i = 0; i + 1 < xy.length; i += 2) {
            r.left = Math.min(r.left, xy[i]);
            r.right = Math.max(r.right, xy[i]);
            r.top = Math.max(r.top, xy[i + 1]);
            r.bottom = Math.min(r.bottom, xy[i + 1]);
        }
        return r;
    }
}
