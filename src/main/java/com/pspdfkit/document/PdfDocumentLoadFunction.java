/*
 * Stateless RxJava mapping step: it casts its input to an internal PDF document, passes it to the
 * loader's access$3200 method and emits the same object onward.
 */
package com.pspdfkit.document;

import com.pspdfkit.internal.InternalPdfDocument;

import io.reactivex.functions.Function;

public final class PdfDocumentLoadFunction implements Function {
    public static final PdfDocumentLoadFunction INSTANCE = new PdfDocumentLoadFunction();

    private PdfDocumentLoadFunction() {
    }

    @Override
    public final Object apply(Object documentObj) throws Exception {
        // Any input that is not an InternalPdfDocument throws ClassCastException here, which fails
        // the stream.
        InternalPdfDocument pdfDocument = (InternalPdfDocument) documentObj;
        PdfDocumentLoader.access$3200(pdfDocument);
        return pdfDocument;
    }
}
