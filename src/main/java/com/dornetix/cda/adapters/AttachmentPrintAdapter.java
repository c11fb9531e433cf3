/*
 * Prints the current attachment or its selected version by copying its bytes into a temporary file
 * and streaming that file to the print system. The print framework calls onStart first, which
 * picks the byte source from the shared app state and writes the temp file. onLayout then reports
 * a document named after that file, and onWrite copies the file into the printer's descriptor.
 * onFinish deletes it. The fileName field carries the link between these calls, so onLayout,
 * onWrite and onFinish depend on onStart having run.
 */
package com.dornetix.cda.adapters;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.LocalFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentPrintAdapter extends PrintDocumentAdapter
{
    private App app;
    /**
     * Checked before useVersionOnly, so when both flags are true the useVersionOnly branch is
     * never taken.
     */
    private boolean useVersion;
    private boolean useVersionOnly;
    /**
     * Set only in onStart; the other callbacks use it to name, find and delete the temp file.
     */
    private String fileName;

    public AttachmentPrintAdapter(App app, boolean useVersion, boolean useVersionOnly)
    {
        this.app = app;
        this.useVersion = useVersion;
        this.useVersionOnly = useVersionOnly;
    }

    @Override
    public void onFinish()
    {
        LocalFileManager.deleteTempFile(fileName);
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata)
    {
        // Reports cancellation instead of finishing layout when the print job was cancelled before
        // layout began.
        if(cancellationSignal.isCanceled())
        {
            callback.onLayoutCancelled();
            return;
        }

        // No page count is set, and the layout is always reported as changed.
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(fileName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);

        callback.onLayoutFinished(builder.build(), true);
    }

    @Override
    public void onStart()
    {
        byte[] bytes;
        // Source order here is in-memory version bytes, then the stored version file by avid, then
        // the attachment file by atid. Each later source is used only when the earlier one is null
        // or empty.
        if(useVersion)
        {
            if (app.state.currentVersion != null && app.state.currentVersion.dataContent != null && app.state.currentVersion.dataContent.length > 0)
                bytes = app.state.currentVersion.dataContent;
            else if (app.state.currentVersion != null && app.state.currentVersion.avid != null && !app.state.currentVersion.avid.isEmpty())
                bytes = LocalFileManager.readVersion(app.state.currentVersion.avid);
            else
                bytes = LocalFileManager.readAttachmentFile(app.state.currentAttachment.atid);
        } else if(useVersionOnly)
        {
            // Unlike the useVersion branch, there is no lookup by avid here. A version without
            // in-memory bytes falls straight back to the attachment file.
            if(app.state.currentVersion != null)
            {
                if(app.state.currentVersion.dataContent != null && app.state.currentVersion.dataContent.length > 0)
                    bytes = app.state.currentVersion.dataContent;
                else
                    bytes = LocalFileManager.readAttachmentFile(app.state.currentAttachment.atid);
            }
            else
                bytes = LocalFileManager.readAttachmentFile(app.state.currentAttachment.atid);
        } else
        {
            // Neither flag set: the attachment's own in-memory bytes are preferred over reading
            // its file by atid.
            if (app.state.currentAttachment.dataContent != null && app.state.currentAttachment.dataContent.length > 0)
                bytes = app.state.currentAttachment.dataContent;
            else
                bytes = LocalFileManager.readAttachmentFile(app.state.currentAttachment.atid);
        }

        // For example, name "Agenda" and extension "pdf" give "Agenda.pdf", which is both the temp
        // file name and the printed document name.
        this.fileName = String.format("%s.%s", app.state.currentAttachment.name, app.state.currentAttachment.extension);
        LocalFileManager.writeTempFromUri(fileName, bytes);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
    {
        // Expects the file written in onStart to be found under getTempPath() with the same name.
        // If it isn't there, the FileNotFoundException branch reports the failure.
        File tempFile = new File(LocalFileManager.getTempPath(), fileName);
        InputStream input = null;
        OutputStream output = null;
        try
        {
            input = new FileInputStream(tempFile);
            output = new FileOutputStream(destination.getFileDescriptor());
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0)
            {
                output.write(buf, 0, bytesRead);
            }
            // All pages are reported as written whatever range was requested, since the whole file
            // is copied unchanged.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (FileNotFoundException ee)
        {
            Log.e("CDALOG", "Error printing onWrite file not found: " + ee.getMessage());
            callback.onWriteFailed(ee.getMessage());
        }
        catch (Exception e)
        {
            Log.e("CDALOG", "Error printing onWrite exception: " + e.getMessage());
            callback.onWriteFailed(e.getMessage());
        }
        finally
        {
            // Each stream is closed in its own try, so an error while closing the input still lets
            // the output be closed.
            if(input != null)
            {
                try
                {
                    input.close();
                } catch(Exception ee)
                {
                    ee.printStackTrace();
                    Log.e("CDALOG", "Error closing input stream");
                }
            }
            if(output != null)
            {
                try
                {
                    output.close();
                } catch(Exception ee)
                {
                    ee.printStackTrace();
                    Log.e("CDALOG", "Error closing output stream");
                }
            }
        }
    }
}
