/*
 * Stateless RxJava mapping step: it casts its input to an internal image document, passes it to
 * the loader's access$3200 method and emits the same object onward.
 */
package com.pspdfkit.document;

import com.pspdfkit.internal.InternalImageDocument;

import io.reactivex.functions.Function;

public final class ImageDocumentLoadFunction implements Function {
    public static final ImageDocumentLoadFunction INSTANCE = new ImageDocumentLoadFunction();

    private ImageDocumentLoadFunction() {
    }

    @Override
    public final Object apply(Object documentObj) throws Exception {
        // Any input that is not an InternalImageDocument throws ClassCastException here, which
        // fails the stream.
        InternalImageDocument imageDocument = (InternalImageDocument) documentObj;
        ImageDocumentLoader.access$3200(imageDocument);
        return imageDocument;
    }
}
