// Stand-in for the PSPDFKit SDK (not served here): whether annotation replies can be read and written.
package com.pspdfkit.configuration.annotations;

public enum AnnotationReplyFeatures {
    ENABLED, READ_ONLY, DISABLED
}
