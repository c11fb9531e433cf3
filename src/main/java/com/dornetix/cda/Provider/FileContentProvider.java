package com.dornetix.cda.Provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.CDADataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Utils.FileUtils;
import com.dornetix.cda.callback.TempFileCloseListener;

import java.io.File;

public class FileContentProvider extends ContentProvider {
    /**
     * This must equal the authority given to addURI below, or no URI will match and openFile
     * returns null.
     */
    public static String AUTHORITY = "com.dornetix.cda3.file";
    private UriMatcher uriMatcher;
    private Handler handler;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*/*", 1);
        // A Handler with no argument binds to the looper of the thread running onCreate; the close
        // listener passed to ParcelFileDescriptor.open is run through it.
        handler = new Handler();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // The extension is the text after the last dot in the second segment, so "report.pdf"
            // gives "pdf". With no dot, lastIndexOf returns -1 and the whole name is passed on. A
            // missing segment throws and falls to the catch block.
            return FileUtils.getMimeType(uri.getPathSegments().get(1)
                    .substring(uri.getPathSegments().get(1).lastIndexOf(".") + 1));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // A URI of the wrong shape is logged at verbose level only and yields no descriptor.
        if(uriMatcher.match(uri) != 1) {
            Log.v("CDALOG", "Unsupported uri: '" + uri + "'.");
            return null;
        }

        // Try to open file
        try {
            // With no shared database reference, nothing can be looked up, so null is returned
            // without a log entry.
            if(CDADataSource.database == null)
                return null;
            //If file is part of Attachments Versions, get directly from them
            Attachment currentAttachment = null;
            AttachmentVersion currentVersion = null;


            //In order to recognize also previous version of attachments:
            // 1- Try to get an existing Attachment with the ATID = emailPath (Get Attachment)
            // 2- If result is null, try to get Attachment Version with the AtvID = emailPath (Get AttachmentVersion)
            // 3- If AttachmentVersion exists, search for the Attachment Parent in order to obtain extension and name
            String emailPath = uri.getPathSegments().get(0);
            // The first segment is tried as an attachment id first; only if that finds nothing is
            // it treated as a version id.
            currentAttachment = AttachmentDataSource.getAttachmentById(emailPath, false);
            if(currentAttachment == null)
            {
                // A version carries its own bytes but takes its name and extension from the parent
                // attachment found through toAtid.
                currentVersion = AttachmentVersionDataSource.getAttachmentVersionById(emailPath, true);
                if(currentVersion != null)
                    currentAttachment = AttachmentDataSource.getAttachmentById(currentVersion.toAtid, false);
            }

            // This covers both an unknown id and a version whose parent attachment cannot be
            // found.
            if(currentAttachment == null) {
                Log.e("CDALOG", "Error, requested attachment is null or application has been logged out");
                return null;
            }

            // The permission is checked on the parent attachment's atid, even when a version's
            // bytes are being served.
            if (!(CapabilityDataSource.canUserPerformActionOnAttachment(currentAttachment.atid, "CanShareDocuments")))
            {
                Log.e("CDALOG", "Error, user cannot send attachment");
                return null;
            }


            // Read file content
            if (currentVersion == null)
                currentAttachment.dataContent = LocalFileManager.readAttachmentContent(currentAttachment.atid, currentAttachment.extension);
            // For example, name "Minutes" with extension "docx" gives "Minutes.docx". A version
            // reuses its parent's name, so different versions of one attachment write to the same
            // temp file name.
            String tmpFileName = currentAttachment.name + "." + currentAttachment.extension;
            // The version's bytes are written when a version was resolved; otherwise the
            // attachment content read just above is written.
            LocalFileManager.writeTempFromUri(tmpFileName, currentVersion == null ? currentAttachment.dataContent : currentVersion.dataContent);
            // Write the file with same name like file to be shared in temp folder
            String tempFileLocation = LocalFileManager.getTempPath() + File.separator + tmpFileName;
            File file = new File(tempFileLocation);
            // The file is opened read-only whatever mode the caller asked for, and the listener
            // receives the temp file name when the descriptor closes.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY, handler,
                    new TempFileCloseListener(tmpFileName));
        }
        catch(Exception e) {
            // Any exception is logged with its message and turned into a null result, so the
            // requesting app sees the file as unavailable.
            Log.e("CDALOG", "Error sending requested file: " +  e.getMessage());
            return null;
        }
    }

    // Define default methods
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update report zero affected rows, and insert returns no URI, so this provider
        // can't be written to.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries return no cursor; the only supported access is openFile, with getType.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
