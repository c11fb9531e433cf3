/*
 * Tracks one file opened into the app from outside. setPathExternalFile records its path, name and
 * extension from a content Uri, the read methods fetch its bytes, and clearAll deletes the temp
 * copy and resets the state. The boolean flags describe where the file stands in that cycle, and
 * openFromExternalFile(false) and setPathExternalFile are the two places that reset them together.
 */
package com.dornetix.cda.Models;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Modello di supporto per collezionare i dati riguardanti un file caricato nell'app.
 */
public class ImportExternalFile {

    private boolean isOpenFromExternalFile = false;
    private boolean isSavedInTmpFolder = false;
    private boolean showOnlyOnes = false;
    private String fileName = null;
    private String pathExternalFile = null;
    private String extension;
    public ArrayList<Principal> visibilityUsersItem;
    /**
     * Set true when the external-file state is cleared through openFromExternalFile(false), and
     * false when a new path is set.
     */
    private boolean fileUpload = false;

    /////////////////////////////////////////////
    ////////////// GETTERS&SETTERS //////////////
    /////////////////////////////////////////////

    public String getExtensionFile() {
        // Cuts at the last dot and keeps it: "report.v2.pdf" gives ".pdf". A name with no dot
        // gives an empty string.
        int dot = this.fileName.lastIndexOf(".");
        return dot >= 0 ? this.fileName.substring(dot) : "";
    }

    /**
     * Returns the stored extension without its leading dot, so ".pdf" becomes "pdf"; a null
     * extension stays null.
     */
    public String getExtension() {
        if (this.extension != null && this.extension.startsWith("."))
            return this.extension.substring(1);
        else
            return this.extension;
    }

    public boolean isOpenFromExternalFile() {
        return isOpenFromExternalFile;
    }

    public void openFromExternalFile(boolean isOpenFromExternalFile) {
        this.isOpenFromExternalFile = isOpenFromExternalFile;
        // Turning the flag off forgets the file's path and name and sets fileUpload to true;
        // clearAll reaches this only after a successful delete.
        if (!this.isOpenFromExternalFile) {
            this.isSavedInTmpFolder = false;
            this.pathExternalFile = null;
            this.fileName = null;
            this.fileUpload = true;
        }
    }

    public boolean isSavedInTmpFolder() {
        return isSavedInTmpFolder;
    }

    public void savedInTmpFolder(boolean savedInTmpFolder) {
        isSavedInTmpFolder = savedInTmpFolder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Uri getUriPathFile() {
        // Builds a file Uri from the stored path string; with no path set, new File(null) throws a
        // NullPointerException.
        return Uri.fromFile(new File(pathExternalFile));
    }

    public void setPathExternalFile(Context getCtx, Uri pathExternalFile) {
        if (pathExternalFile == null)
            return;

        // pathExternalFile holds the display name from FileUtils. On API 28 and later fileName
        // comes from the Uri itself, and on older releases it is derived from that display name.
        this.pathExternalFile = FileUtils.getUriDisplayName(getCtx, pathExternalFile);
        this.fileName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                FileUtils.getFileName(getCtx, pathExternalFile):
                FileUtils.getFileNameFromUrl(this.pathExternalFile);
        // Must run after fileName is set, since getExtensionFile reads fileName.
        this.extension = this.getExtensionFile();

        // A new path resets every flag so that state from a previous file does not carry over.
        this.isOpenFromExternalFile = true;
        this.isSavedInTmpFolder = false;
        this.showOnlyOnes = false;
        this.fileUpload = false;
    }

    public boolean isShowOnlyOnes() {
        return showOnlyOnes;
    }

    public void setShowOnlyOnes(boolean showOnlyOnes) {
        this.showOnlyOnes = showOnlyOnes;
    }

    public boolean isFileUpload() {
        return fileUpload;
    }

    ////////////////////////////////////////
    ///////////// OTHER STUFF /////////////
    ////////////////////////////////////////

    public void clearAll() {
        // The state is reset only when the delete succeeds; on failure, the name and path are
        // kept, so a later call can try again.
        if (!LocalFileManager.deleteTempFile(this.fileName)) {
            Log.e("CDALOG", String.format("Errore delete file %s", this.fileName));
        } else {
            Log.d("CDALOG", String.format("%s file uploadato correttamente", this.fileName));
            this.openFromExternalFile(false);
        }
    }

    public byte[] readByteFromCachedFile(Context ctx, String codeFileAction) {
        byte[] fileBytes = null;

        // Opens the stored path through the content resolver; try-with-resources closes the
        // stream, and any failure returns null.
        try (InputStream is = ctx.getContentResolver().openInputStream(this.getUriPathFile())) {
            fileBytes = new byte[is.available()];
            is.read(fileBytes);
        } catch (FileNotFoundException fnfe) {
            Log.e(this.getClass().getSimpleName(), "File not found while reading " + codeFileAction + ": " + fnfe.getMessage());
        } catch (IOException ioe) {
            Log.e(this.getClass().getSimpleName(), "IOException while reading " + codeFileAction + ": " + ioe.getMessage());
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception while reading " + codeFileAction + ": " + e.getMessage());
            e.printStackTrace();
        }

        return fileBytes;
    }

    public byte[] readByteFromExternalFile(InputStream in) {
        byte[] fileBytes = null;

        ByteArrayOutputStream buffer = null;
        try {
            buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];
            // Copies the stream in 1024-byte chunks until read returns -1, so a stream of any
            // length is read in full; on error the result is null. The caller's stream is not
            // closed here.
            while ((nRead = in.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            fileBytes = new byte[buffer.size()];
            fileBytes = buffer.toByteArray();

        } catch (Exception ex) {
            Log.e("CDALOG", String.format("Error reading file bytes: %s", ex.getMessage()));
        } finally {
            // Only the internal buffer is closed here, and a close error is logged rather than
            // thrown.
            if (buffer != null)
                try {
                    buffer.close();
                } catch (IOException e) {
                    Log.e("CDALOG", String.format("Error close bytes buffer: %s", e.getMessage()));
                }
        }
        return fileBytes;
    }

}
