package com.dornetix.cda.Utils;

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Models.Capability;

import java.util.List;

/**
 * Upload permissions: "CanUploadMeetingAttachments" for attachments of meetings and meeting
 * points (the simple, small-layout explorer), "CanUploadDocuments" for the documents area.
 */
public class CapabilityChecks {

    private static final String UPLOAD_MEETING_ATTACHMENTS = "CanUploadMeetingAttachments";
    private static final String UPLOAD_DOCUMENTS = "CanUploadDocuments";

    public static boolean isAttachmentUploadAllowed(List<Capability> capabilities, boolean simpleAttachment) {
        if (capabilities == null)
            return false;
        String name = simpleAttachment ? UPLOAD_MEETING_ATTACHMENTS : UPLOAD_DOCUMENTS;
        for (Capability c : capabilities) {
            if (name.equals(c.name))
                return true;
        }
        return false;
    }

    /**
     * Company-level capability of cpid, read from the local store.
     */
    public static boolean hasMeetingAttachmentCapability(String cpid) {
        return cpid != null && CapabilityDataSource.canUserPerformAction(UPLOAD_MEETING_ATTACHMENTS, cpid);
    }
}
