// Stand-in for the PSPDFKit SDK (not served here): the kinds of annotation the app creates and sends.
package com.pspdfkit.annotations;

public enum AnnotationType {
    NOTE, INK, HIGHLIGHT, STRIKEOUT, UNDERLINE, SQUIGGLY, LINE, FREETEXT, CIRCLE, SQUARE
}
