package com.dornetix.cda.Utils;

import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.pspdfkit.document.providers.WritableDataProvider;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Serves the PDF viewer the decrypted bytes of a stored attachment, or of a version when
 * isRevision is set, read through LocalFileManager on first use. A saved document is written back
 * into the current version's content (the caller sets up the version), from where it is uploaded
 * or stored.
 */
public class AttachmentDataProvider implements WritableDataProvider {

    private final String id;
    private final boolean isRevision;
    private byte[] content;
    private ByteArrayOutputStream written;

    public AttachmentDataProvider(String atid, boolean isRevision) {
        this.id = atid;
        this.isRevision = isRevision;
    }

    /**
     * A version is looked up by the given id, then by the current version (callers may pass the
     * owning attachment's id). An attachment is read under the file name AttachmentNavigator
     * uses: the bare id from server 4.6.0, else the id with its extension.
     */
    private synchronized byte[] getContent() {
        if (content == null) {
            AppState state = App.getInstance().state;
            if (isRevision) {
                content = LocalFileManager.readVersion(id);
                if (content == null && state.currentVersion != null)
                    content = LocalFileManager.readVersion(state.currentVersion.avid);
            } else {
                Attachment att = getAttachment(state);
                String ext = att == null || (!state.isSyncing && ServerVersionChecker.isVersionSupported("4.6.0")) ? null : att.extension;
                content = LocalFileManager.readAttachmentContent(id, ext);
            }
            if (content == null)
                content = new byte[0];
        }
        return content;
    }

    private Attachment getAttachment(AppState state) {
        if (state.currentAttachment != null && id != null && id.equals(state.currentAttachment.atid))
            return state.currentAttachment;
        return AttachmentDataSource.getAttachmentById(id, false);
    }

    @Override
    public long getSize() {
        return getContent().length;
    }

    @Override
    public byte[] read(long size, long offset) {
        byte[] data = getContent();
        int from = (int) Math.min(offset, data.length);
        int to = (int) Math.min(offset + size, data.length);
        return Arrays.copyOfRange(data, from, to);
    }

    @Override
    public String getUid() {
        return isRevision ? "version_" + id : id;
    }

    @Override
    public String getTitle() {
        AppState state = App.getInstance().state;
        if (isRevision)
            return state.currentVersion != null ? state.currentVersion.name : id;
        Attachment att = getAttachment(state);
        return att != null ? att.name : id;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public synchronized boolean startWrite(WriteMode writeMode) {
        written = new ByteArrayOutputStream();
        return true;
    }

    @Override
    public synchronized boolean write(byte[] data) {
        written.write(data, 0, data.length);
        return true;
    }

    @Override
    public synchronized boolean finishWrite() {
        content = written.toByteArray();
        written = null;
        AppState state = App.getInstance().state;
        if (state.currentVersion != null)
            state.currentVersion.dataContent = content;
        return true;
    }
}
