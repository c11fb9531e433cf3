// Stand-in for the PSPDFKit SDK (not served here): a source of PDF bytes the viewer reads from.
package com.pspdfkit.document.providers;

public interface DataProvider {
    long getSize();

    byte[] read(long size, long offset);

    String getUid();

    String getTitle();
}
