package com.dornetix.cda.callback;

import android.os.ParcelFileDescriptor;

import com.dornetix.cda.Helpers.LocalFileManager;

import java.io.IOException;

/**
 * <p>
 * Close listener for a file descriptor.
 * When the document is closed it deletes the temporary file.
 * </p>
 *
 */
public class TempFileCloseListener implements ParcelFileDescriptor.OnCloseListener {
    private String path;

    public TempFileCloseListener(String path) {
        this.path = path;
    }

    @Override
    public void onClose(IOException e) {
        // A null or empty path deletes nothing. The close error e is not consulted, so cleanup
        // runs whether the close failed or not.
        if (path != null && !path.isEmpty()) {
            if (!LocalFileManager.deleteTempFile(path)) {
                // something went wrong, empty the full dir
                LocalFileManager.clearTempDir();
            }
        }
    }
}
