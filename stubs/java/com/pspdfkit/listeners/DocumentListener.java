// Stand-in for the PSPDFKit SDK (not served here): what a PdfFragment tells about its document.
package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;

public interface DocumentListener {
    void onDocumentLoaded(PdfDocument document);

    void onDocumentLoadFailed(Throwable exception);

    void onPageChanged(PdfDocument document, int pageIndex);

    void onDocumentZoomed(PdfDocument document, int pageIndex, float scaleFactor);

    /** pagePosition is in PDF points; annotation is the one under it, or null. True consumes the click. */
    boolean onPageClick(PdfDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation clickedAnnotation);

    /** A click no page listener consumed. True consumes it. */
    boolean onDocumentClick();
}
