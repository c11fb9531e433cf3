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
import com.dornetix.cda.callback.TempFileCloseListener;

import java.io.File;

/**
 * Serves attachment bytes as a read-only descriptor for sending by email. Each open writes the
 * content to a temp file named name.extension. The descriptor is built with TempFileCloseListener
 * for that name.
 */
public class EmailAttachmentContentProvider extends ContentProvider {
    public static String AUTHORITY = "com.dornetix.cda.email";
    private UriMatcher uriMatcher;
    private Handler handler;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*/*", 1);
        // The Handler is bound to the thread running onCreate. The close listener is called
        // through it.
        handler = new Handler();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        if(uriMatcher.match(uri) != 1) {
            Log.v("CDALOG", "Unsupported uri: '" + uri + "'.");
            return null;
        }

        // Try to open file
        try {
            // Returns null when no database is open, e.g. after logout.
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
            // The order matters: try the id as an attachment first, then as a version id. A
            // version's toAtid gives the parent, which supplies the name, the extension and the
            // permission check.
            currentAttachment = AttachmentDataSource.getAttachmentById(emailPath, false);
            if(currentAttachment == null)
            {
                currentVersion = AttachmentVersionDataSource.getAttachmentVersionById(emailPath, true);
                if(currentVersion != null)
                    currentAttachment = AttachmentDataSource.getAttachmentById(currentVersion.toAtid, false);
            }

            if(currentAttachment == null) {
                Log.e("CDALOG", "Error, requested attachment is null or application has been logged out");
                return null;
            }

            // The CanSendViaEmail check always uses the parent attachment's atid, even when a
            // version's bytes are served.
            if (!(CapabilityDataSource.canUserPerformActionOnAttachment(currentAttachment.atid, "CanSendViaEmail")))
            {
                Log.e("CDALOG", "Error, user cannot send attachment");
                return null;
            }


            // Read file content
            if (currentVersion == null)
                currentAttachment.dataContent = LocalFileManager.readAttachmentFile(currentAttachment.atid);
            // Example: name "report" and extension "pdf" give "report.pdf". The same name is
            // passed to the close listener.
            String tmpFileName = currentAttachment.name + "." + currentAttachment.extension;
            // The version's own dataContent is written when a version matched. Otherwise the
            // attachment file read just above is written.
            LocalFileManager.writeTempFromUri(tmpFileName, currentVersion == null ? currentAttachment.dataContent : currentVersion.dataContent);
            // Write the file with same name like file to be emailed in temp folder
            String tempFileLocation = LocalFileManager.getTempPath() + File.separator + tmpFileName;
            File file = new File(tempFileLocation);
            // The descriptor is read-only whatever mode the caller asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY, handler,
                    new TempFileCloseListener(tmpFileName));
        }
        catch(Exception e) {
            // Any failure is logged and turned into a null descriptor, so callers see a failed
            // open rather than an exception.
            Log.e("CDALOG", "Error sending requested file: " +  e.getMessage());
            return null;
        }
    }

    // Define default methods
    @Override
    public String getType(Uri uri) {
        // Always a generic binary type; the real file type is not checked.
        return "application/octet-stream";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writes and queries are not supported; these only return the ContentProvider defaults.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
