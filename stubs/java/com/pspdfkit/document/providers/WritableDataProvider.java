// Stand-in for the PSPDFKit SDK (not served here): a source of PDF bytes that a saved document is
// written back to, whole, between startWrite and finishWrite.
package com.pspdfkit.document.providers;

public interface WritableDataProvider extends DataProvider {
    enum WriteMode { REWRITE_FILE }

    boolean canWrite();

    boolean startWrite(WriteMode writeMode);

    boolean write(byte[] data);

    boolean finishWrite();
}
