/*
 * Builds slash-separated display paths for folders and attachments by looking each record up in
 * its data source and walking folder parents until it reaches a folder tied to a meeting, whose
 * subject then heads the path. Any lookup that finds nothing yields an empty string.
 */
package com.dornetix.cda.Utils;

import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Meeting;

public class PathUtils
{
    /**
     * Recurses once per parent level, and a folder with neither meeting nor parent yields "".
     * Example: Root (meeting "Board") gives "Board", and its child Docs gives "Board/Docs".
     */
    public static String getFolderPath(String id)
    {
        String folderPath = "";
        AttachmentFolder folder = AttachmentFolderDataSource.getAttachmentFolderById(id);

        if (folder != null)
        {
            if (folder.MID != null && !folder.MID.isEmpty())
            {
                folderPath = getMeetingName(folder.MID) + (folder.name.equals("Root") ? "" : "/" + folder.name);
            }
            else if (folder.parentId != null && !folder.parentId.isEmpty())
            {
                folderPath = getFolderPath(folder.parentId) + "/" + folder.name;
            }
        }

        return folderPath;
    }

    public static String getAttachmentPath(String id)
    {
        String path = "";
        Attachment a = AttachmentDataSource.getAttachmentById(id, false);

        if (a!= null)
        {
            // Folder placement wins over meeting placement; e.g. report.pdf in Docs gives
            // "Board/Docs/report.pdf".
            if (a.folderId != null && !a.folderId.isEmpty())
            {
                path = getFolderPath(a.folderId) + "/" + a.name + "." + a.extension;
            }
            else if (a.meetingId != null && !a.meetingId.isEmpty())
            {
                path = getMeetingName(a.meetingId) + "/" + a.name + "." + a.extension;
            }
        }

        return path;
    }

    public static String getMeetingName(String id)
    {
        String meetingName = "";
        Meeting m = MeetingDataSource.getMeetingById(id);

        if  (m != null) meetingName = m.subject;

        return meetingName;
    }
}
