// Stand-in for the PSPDFKit SDK (not served here): a page size in PDF points.
package com.pspdfkit.utils;

public class Size {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
