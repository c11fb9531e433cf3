/*
 * Stores attachment metadata in the "Attachment" table of the shared SQLCipher database held in
 * CDADataSource.database, and works with AttachmentVersionDataSource, CapabilityDataSource and
 * LocalFileManager so that versions, capabilities and file content stay consistent with each row.
 * Read methods query the metadata columns, turn each row into an Attachment with
 * AttachmentTable.cursorToAttachment, and often load its versions with one extra query per row.
 * Single-row writes go through insertAttachment and updateAttachment. insertOrUpdateAttachment
 * picks between them by looking up the ATID, and the list variants wrap one of them in a single
 * transaction. Dates are written as "yyyy-MM-dd HH:mm:ss" strings, so the string comparisons and
 * orderings in the queries follow time order.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import net.sqlcipher.Cursor;
import android.util.Log;

import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Tables.AttachmentTable;
import com.dornetix.cda.Utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;

/**
 * Holds only static methods over the shared database handle. Most public methods return an empty
 * list, false, 0 or DB_ERROR when that handle is null instead of throwing, so callers can run
 * before the database is opened.
 */
public class AttachmentDataSource {
    /**
     * Returned only by deleteOldAttachments when there is no database, so callers can tell that
     * case from a run that deleted 0 rows.
     */
    private final static int DB_ERROR = -1;

    //Check if there is a favorite attachment in searching
    public static boolean areFavouriteAttachmentsPresent(String idCompany, String searchText) {
        // With no database there is nothing to find, so the answer is simply "no favourites".
        if (CDADataSource.database == null) {
            return false;
        }
        Cursor cursor;
        // Picks one of four queries. The company filter applies only when idCompany is non-null
        // and non-empty, and the text filter only when searchText is non-empty.
        // getFavouriteAttachments uses the same four filters, so this check agrees with the list
        // it guards.
        if (idCompany != null && !idCompany.isEmpty()) {
            if (searchText != null && !searchText.isEmpty()) {
                // Wrapping the text in % makes LIKE match it anywhere in NAME or DESCR, e.g.
                // "plan" becomes "%plan%" and matches "Yearly plan review". Any % or _ typed by
                // the user also act as LIKE wildcards.
                String searchTxt = "%" + searchText + "%";
                cursor = CDADataSource.database.query("Attachment", new String[]{"ATID"},
                        "ISSTAR =? AND CPID =? AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{"1", idCompany, searchTxt, searchTxt}, null, null, null);
            } else {
                cursor = CDADataSource.database.query("Attachment", new String[]{"ATID"},
                        "ISSTAR =? AND CPID =? ",
                        new String[]{"1", idCompany}, null, null, null);
            }
        } else {
            //Search attachments in every company
            if (searchText != null && !searchText.isEmpty()) {
                String searchTxt = "%" + searchText + "%";
                cursor = CDADataSource.database.query("Attachment", new String[]{"ATID"},
                        "ISSTAR =? AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{"1", searchTxt, searchTxt}, null, null, null);
            } else {
                cursor = CDADataSource.database.query("Attachment", new String[]{"ATID"},
                        "ISSTAR =? ",
                        new String[]{"1"}, null, null, null);
            }
        }
        // Only the row count matters here; the finally block closes the cursor even if getCount
        // throws.
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    //Clean field for unsigned attachment
    public static boolean cleanUnsignedAttachment() {
        if (CDADataSource.database == null) {
            return false;
        }

        ContentValues updatedValues = new ContentValues();
        // Every row whose TYPESIGNATURE is 1 is rewritten to 2. The method returns true whether or
        // not any row changed, unlike updateUnsignedAttachment, which reports whether its single
        // row was found.
        updatedValues.put("TYPESIGNATURE", 2);
        CDADataSource.database.update("Attachment", updatedValues,
                "TYPESIGNATURE=?", new String[] { String.valueOf(1) });
        return true;
    }

    //Clear flag for last document
    public static int clearLastDocumentStatus() {
        if (CDADataSource.database == null) {
            return 0;
        }

        ContentValues cv = new ContentValues();
        cv.put("PRINCIPALLASTDOCUMENT", false);
        // No where clause, so the flag is cleared on every row. The return value is the number of
        // rows updated, or 0 when there is no database.
        return CDADataSource.database.update("Attachment", cv, null, null);
    }

    //Count of attachment unSigned
    public static int countUnsignedAttachments() {
        if (CDADataSource.database == null) {
            return 0;
        } else {
            int countAttachment = 0;
            // A COUNT aggregate always yields exactly one row, even when nothing matches (then the
            // count is 0). The loop below therefore reads that single row once and breaks.
            String selectQuery = "SELECT COUNT(ATID) AS AttachmentNumber";
            selectQuery += " FROM Attachment";
            selectQuery += " WHERE NEEDSIGNATURE = 1";
            selectQuery += " AND TYPESIGNATURE = 1";

            try (Cursor c = CDADataSource.database.rawQuery(selectQuery, null)) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // The column is looked up by the alias given in the SELECT; renaming the alias
                    // without changing this line would break the read.
                    countAttachment = c.getInt(c.getColumnIndex("AttachmentNumber"));
                    break;
                }
            }

            return countAttachment;

        }
    }

    //Delete all attachments
    public static boolean deleteAllAttachment() {
        if (CDADataSource.database == null) {
            return false;
        }
        // Order of cleanup: local attachment files first, then every table row, then every version
        // row. The method reports true without checking how many rows were removed.
        LocalFileManager.clearAttachmentsDir();
        CDADataSource.database.delete("Attachment", null, new String[]{});
        AttachmentVersionDataSource.deleteAllAttachmentVersion();
        return true;
    }

    //Delete attachment by id
    public static boolean deleteAttachment(String idAtt) {
        if (CDADataSource.database == null) {
            return false;
        }

        // Versions are removed before the row because their list is found by this ATID. The result
        // reflects only the final row delete, so an unknown id returns false even though the
        // version and file cleanup calls were still made.
        AttachmentVersionDataSource.deleteAttachmentVersionList(AttachmentVersionDataSource.getAllVersionsOfAttachmentId(idAtt));
        LocalFileManager.deleteAttachment(idAtt);
        return CDADataSource.database.delete("Attachment", "ATID = ?", new String[]{idAtt}) != 0;
    }

    //Delete list of attachments
    public static int deleteAttachmentList(List<Attachment> attList) {
        if (attList == null || attList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        SQLiteDatabase db = CDADataSource.database;
        int res = 0;

        // All row deletes commit together. If an exception escapes before
        // setTransactionSuccessful, endTransaction rolls back the database changes. Files removed
        // by LocalFileManager inside deleteAttachment are deleted immediately and are outside the
        // transaction.
        db.beginTransaction();
        try {
            for (int j = 0; j < attList.size(); j++) {
                // res counts only the attachments whose table row was actually removed, so an
                // entry with an unknown atid is not counted.
                if (deleteAttachment(attList.get(j).atid)) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return res;
    }

    //Delete all attachments not served offline and not opened in the last 90 days
    public static int deleteOldAttachments() {
        if (CDADataSource.database == null) {
            return DB_ERROR;
        }

        // The same pattern used when writing dates, so the formatted cutoff compares correctly
        // against stored values.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        Calendar cal = Calendar.getInstance();
        // Calendar.add handles month and year boundaries, so the cutoff is exactly 90 days before
        // the current moment, including the time of day.
        cal.add(Calendar.DAY_OF_MONTH, -90); //90 Days ago
        Date xdaysAgo = cal.getTime();

        List<Attachment> delList = new ArrayList<>();

        // Only attachments not kept offline (SERVEOFFLINE 0) and last opened before the cutoff are
        // picked. Comparing with < works on the formatted strings because the fixed-width
        // year-first format sorts like time. Rows with a NULL LASTOPENDATE never match, because a
        // comparison with NULL is not true, so attachments never opened are kept.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS,
                "SERVEOFFLINE =? AND LASTOPENDATE < ? ",
                new String[]{"0", sdf.format(xdaysAgo)}, null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                delList.add(attachment);
                cursor.moveToNext();
            }
        }

        // Deleting through deleteAttachmentList removes versions, local files and rows in one
        // transaction. The result is the number of rows deleted, which can be 0.
        return AttachmentDataSource.deleteAttachmentList(delList);
    }

    //Return list of all attachment
    public static List<Attachment> getAllAttachment() {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        // Reads the metadata columns only and orders by NAME. Each row then costs one more query
        // for its versions.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT, null, null,
                null, null, "NAME")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);

                attList.add(attachment);
                cursor.moveToNext();
            }
        }

        return attList;
    }

    //Return list of all attachment of company
    public static List<Attachment> getAllAttachmentByCompanyId(String idCPID) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        // The company id is passed as a bound argument, so any value is matched literally.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "CPID =? ",
                new String[]{idCPID}, null, null, "NAME")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);

                attList.add(attachment);
                cursor.moveToNext();
            }
        }

        return attList;
    }

    //Return list of attachment to synch
    public static List<Attachment> getAllAttachmentNotSynch() {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        // ISSYNC = 1 marks an attachment as still to be synchronised; setAttachmentSynch sets it
        // back to 0, which drops it from this list.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "ISSYNC =? ",
                new String[]{"1"}, null, null, "NAME")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);

                attList.add(attachment);
                cursor.moveToNext();
            }
        }

        return attList;
    }

    //Read whole content of attachment from DB
    private static byte[] getAttachmentBlob(String idAtt) {
        // Stays null when no row has this ATID or when reading throws; callers treat null as "no
        // content".
        byte[] content = null;

        try (Cursor c = CDADataSource.database.query("Attachment",
                new String[]{"DATACONTENT"}, "ATID =? ", new String[]{idAtt}, null, null, null)) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                // The whole blob is loaded into memory in one read. getAttachmentContent calls
                // this only for files under 1,000,000 bytes.
                content = c.getBlob(c.getColumnIndex("DATACONTENT"));
            }
        } catch (Exception e) {
            Log.e("CDALOG", "ERROR EXTRACTING CONTENT FROM DB");
        }

        return content;
    }

    //Read a chunk of attachment content starting at given position
    private static byte[] getAttachmentBlobChunk(String idAtt, int chunkNumber, int chunk_size) {
        ByteArrayOutputStream bos;
        byte[] bytesArray = null;
        try {
            bos = new ByteArrayOutputStream();
            // SQLite substr on a BLOB counts bytes, and its start is 1-based. chunkNumber is used
            // as that 1-based byte offset and chunk_size as the length. Both ints are concatenated
            // into the SQL text, while the ATID is bound.
            String selectQuery = "SELECT substr(DATACONTENT , " + chunkNumber + " , " + chunk_size + ")";
            selectQuery += " FROM Attachment";
            selectQuery += " WHERE ATID =?";

            try (Cursor c = CDADataSource.database.rawQuery(selectQuery, new String[]{idAtt})) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Near the end of the blob substr returns fewer than chunk_size bytes, and
                    // past the end it returns an empty blob. The caller uses both cases to stop.
                    bos.write(c.getBlob(0));
                    bytesArray = bos.toByteArray();
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "ERROR EXTRACTING CONTENT CHUNK FROM DB");
        }
        // null on no matching row or any exception, which getAttachmentContent treats as a failed
        // read.
        return bytesArray;
    }

    //Return attachment by its id with or without content
    public static Attachment getAttachmentById(String attachmentId, boolean withContent) {
        // Also checks isOpen, so a closed handle yields null instead of an exception from query.
        if (CDADataSource.database == null || !CDADataSource.database.isOpen()) {
            return null;
        }
        Attachment att = null;
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "ATID=?", new String[]{attachmentId},
                null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                att = AttachmentTable.cursorToAttachment(cursor);
                att.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(att.atid);
            }
        }
        // Content comes from LocalFileManager files and not from the DATACONTENT column, which
        // insertAttachment and updateAttachment always write as NULL.
        if (withContent && att != null) {
            //Get File from Local File Manager
            att.dataContent = LocalFileManager.readAttachmentContent(att.atid, att.extension);
            //Get version content from local File Manager
            if (att.attachmentVersions != null) {
                for (int i = 0; i < att.attachmentVersions.size(); i++) {
                    AttachmentVersion version = att.attachmentVersions.get(i);
                    // Each version's bytes are read by its own avid, independently of the
                    // attachment file.
                    version.dataContent = LocalFileManager.readVersion(version.avid);
                }
            }
        }
        return att;
    }

    //Return list of attachments of a sync whose last sync date is before the given date
    public static List<Attachment> getAttachmentCleanupList(String syncId, Date date) {
        List<Attachment> list = new ArrayList<>();
        if (CDADataSource.database == null) {
            return list;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        // Returns rows of the given sync whose LASTSYNCDATE string is strictly earlier than the
        // formatted date. Rows with a NULL LASTSYNCDATE are not returned. Versions are not loaded
        // here.
        try (Cursor cursor = CDADataSource.database.query("Attachment",
                AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "SYNCID =? AND LASTSYNCDATE < ? ",
                new String[]{syncId, format.format(date)}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                list.add(attachment);
                cursor.moveToNext();
            }
        }
        return list;
    }

    //Return array of bytes of attachment content
    public static byte[] getAttachmentContent(Attachment att) {
        if (att == null) {
            return null;
        }

        byte[] content = null;

        // No download date or a non-positive size means there is nothing to read, so null is
        // returned without touching the database.
        if (att.localDownloadDate == null || att.fileSize <= 0) {
            return content;
        }

        // Below 1,000,000 bytes a single whole-blob read is used; from that size on, content is
        // assembled from chunks.
        if (att.fileSize < 1000000) {
            return AttachmentDataSource.getAttachmentBlob(att.atid);
        } else {
            //Large content is read in chunks of 1 Mb
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // chunkNumber holds the number of bytes read so far. For fileSize 2,500,000 the
                // reads start at offsets 1, 1,000,001 and 2,000,001 and return 1,000,000,
                // 1,000,000 and 500,000 bytes. After the third read chunkNumber reaches 2,500,000
                // and the loop ends.
                for (int chunkNumber = 0; chunkNumber < att.fileSize; ) {
                    // Adding 1 converts the 0-based count of bytes read into the 1-based start
                    // that SQLite substr expects.
                    byte[] chunk = AttachmentDataSource.getAttachmentBlobChunk(att.atid, chunkNumber + 1, 1000000);
                    // A failed, missing or empty chunk means the content cannot be read in full,
                    // so null is returned.
                    if (chunk == null || chunk.length == 0) {
                        return null;
                    }
                    bos.write(chunk);
                    // The offset advances by the bytes actually returned, so a short final chunk
                    // still ends the loop at fileSize.
                    chunkNumber += chunk.length;
                }
                return bos.toByteArray();
            } catch (Exception e) {
                Log.e("CDALOG", "ERROR EXTRACTING CONTENT FROM DB");
            } catch (OutOfMemoryError ooe) {
                Log.e("CDALOG", "OUT OF MEMORY ERROR EXTRACTING CONTENT FROM DB");
            }
        }
        return null;
    }

    //Return all attachment by signature type
    public static List<Attachment> getAttachmentToSign(Integer typeSignature) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }
        // A null typeSignature selects rows with TYPESIGNATURE 1 or 2; any other value selects
        // only that exact value. Both variants are ordered by NAME.
        try (Cursor cursor = typeSignature != null ? CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "TYPESIGNATURE =? ",
                new String[]{String.valueOf(typeSignature)}, null, null, "NAME") : CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "TYPESIGNATURE =? OR TYPESIGNATURE =? ",
                new String[]{String.valueOf(1), String.valueOf(2)}, null, null, "NAME")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);
                attList.add(attachment);
                cursor.moveToNext();
            }
        }
        return attList;
    }

    //Return attachments inside a folder
    public static List<Attachment> getAttachmentsInfolderWithId(String folderId, String searchText) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        // Declared outside the try so the finally block can close it whichever query was used, and
        // skip closing when query itself threw.
        Cursor cursor = null;
        try {
            if (searchText != null && !searchText.isEmpty()) {
                String searchTxt = "%" + searchText + "%";
                // Results are ordered by PRIORITY and then NAME, both ascending.
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "FOLDERID =? AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{folderId, searchTxt, searchTxt}, null, null, "PRIORITY ASC, NAME ASC");
            } else {
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "FOLDERID =? ",
                        new String[]{folderId}, null, null, "PRIORITY ASC, NAME ASC");
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                // Unlike getAllAttachment, this listing also loads each attachment's capabilities,
                // costing two extra queries per row.
                attachment.capabilities = CapabilityDataSource.getCapabilityByAtid(attachment.atid);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);
                attList.add(attachment);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // Any failure discards the rows gathered so far, so the caller gets an empty list and
            // never a partial one.
            attList = new ArrayList<>();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return attList;
    }

    //Return attachments of a meeting
    public static List<Attachment> getAttachmentsOfMeeting(String meetingId, String searchText) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        // Stays "" when there is no folder for the meeting. The FOLDERID = ? test then matches
        // only rows whose folder id is an empty string, while FOLDERID IS NULL still matches rows
        // with no folder.
        String meetingFolderId = "";
        try {
            // If the lookup returns null, reading fid throws a NullPointerException, which the
            // catch below absorbs.
            meetingFolderId = AttachmentFolderDataSource.getMeetingAttachmentFolder(meetingId).fid;
        } catch (Exception e) {
            //No folder for the meeting: empty folder id is used
        }

        Cursor cursor = null;
        try {
            if (searchText != null && !searchText.isEmpty()) {
                String searchTxt = "%" + searchText + "%";
                // Keeps attachments of the meeting that sit either in the meeting's own folder or
                // in no folder, and applies the optional NAME/DESCR text match.
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "MEETINGID =? AND ( FOLDERID =? OR FOLDERID IS NULL ) AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{meetingId, meetingFolderId, searchTxt, searchTxt}, null, null, "PRIORITY ASC, NAME ASC");
            } else {
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "MEETINGID =? AND ( FOLDERID =? OR FOLDERID IS NULL ) ",
                        new String[]{meetingId, meetingFolderId}, null, null, "PRIORITY ASC, NAME ASC");
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                //Exclude meeting point attachments, drafts and final reports
                if ((attachment.meetingPointId == null || attachment.meetingPointId.isEmpty()) && !attachment.isDraft && !attachment.isFinal) {
                    attachment.capabilities = CapabilityDataSource.getCapabilityByAtid(attachment.atid);
                    attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);
                    attList.add(attachment);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // On failure the error is logged and the rows collected before it are still returned.
            Log.e("CDALOG", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return attList;
    }

    //Return attachments of a meeting point
    public static List<Attachment> getAttachmentsOfMeetingPoint(String meetingPointId, String searchText) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        String meetingPointFolderId = "";
        try {
            // Same fallback as for meetings: a missing folder leaves the id as "", so only rows
            // with an empty or NULL FOLDERID match.
            meetingPointFolderId = AttachmentFolderDataSource.getMeetingPointAttachmentFolder(meetingPointId).fid;
        } catch (Exception e) {
            //No folder for the meeting point: empty folder id is used
        }

        Cursor cursor = null;
        try {
            if (searchText != null && !searchText.isEmpty()) {
                String searchTxt = "%" + searchText + "%";
                // Selects by meeting point and folder with the optional text match. Unlike the
                // meeting variant, drafts and final reports are not filtered out here.
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "MEETINGPOINTID =? AND ( FOLDERID =? OR FOLDERID IS NULL ) AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{meetingPointId, meetingPointFolderId, searchTxt, searchTxt}, null, null, "PRIORITY ASC, NAME ASC");
            } else {
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "MEETINGPOINTID =? AND ( FOLDERID =? OR FOLDERID IS NULL ) ",
                        new String[]{meetingPointId, meetingPointFolderId}, null, null, "PRIORITY ASC, NAME ASC");
            }

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.capabilities = CapabilityDataSource.getCapabilityByAtid(attachment.atid);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);
                attList.add(attachment);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("CDALOG", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return attList;
    }

    //Return all attachments with personal version
    public static List<Attachment> getAttachmentsWithPersonalVersions(String idCompany, String searchText) {
        List<Attachment> res = new ArrayList<>();
        if (CDADataSource.database == null) {
            return res;
        }

        List<String> selectionArgs = new ArrayList<>();
        // The query is built clause by clause, and selectionArgs gets values in the same order as
        // the ? placeholders are appended. Reordering one without the other would bind values to
        // the wrong clause.
        String selectQuery = "SELECT * FROM Attachment WHERE HAS_PERSONAL_VERSIONS = 1 ";
        // The company clause is added only when StringUtils.isValid accepts idCompany; otherwise
        // attachments of all companies are returned.
        if (StringUtils.isValid(idCompany)) {
            selectQuery = "SELECT * FROM Attachment WHERE HAS_PERSONAL_VERSIONS = 1 ";
            selectQuery += " AND CPID = ?";
            selectionArgs.add(idCompany);
        }
        if (searchText != null && !searchText.isEmpty()) {
            String searchTxt = "%" + searchText + "%";
            selectQuery += " AND ( NAME LIKE ? OR DESCR LIKE ? ) ";
            selectionArgs.add(searchTxt);
            selectionArgs.add(searchTxt);
        }

        // The collected args become the bind array; with neither filter it is empty and the query
        // has no placeholders.
        try (Cursor cursor = CDADataSource.database.rawQuery(selectQuery, selectionArgs.toArray(new String[0]))) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment att = AttachmentTable.cursorToAttachment(cursor);
                att.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(att.atid);
                res.add(att);
                cursor.moveToNext();
            }
        }

        return res;
    }

    //Return all favorite attachment
    public static List<Attachment> getFavouriteAttachments(String idCompany, String searchText) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        Cursor cursor;
        // Same four filter combinations as areFavouriteAttachmentsPresent, here returning full
        // metadata ordered by PRIORITY then NAME.
        if (idCompany != null && !idCompany.isEmpty()) {
            if (searchText != null && !searchText.isEmpty()) {
                String searchTxt = "%" + searchText + "%";
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "ISSTAR =? AND CPID =? AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{"1", idCompany, searchTxt, searchTxt}, null, null, "PRIORITY ASC, NAME ASC");
            } else {
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "ISSTAR =? AND CPID =? ",
                        new String[]{"1", idCompany}, null, null, "PRIORITY ASC, NAME ASC");
            }
        } else {
            //Search attachments in every company
            if (searchText != null && !searchText.isEmpty()) {
                String searchTxt = "%" + searchText + "%";
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "ISSTAR =? AND ( NAME LIKE ? OR DESCR LIKE ? ) ",
                        new String[]{"1", searchTxt, searchTxt}, null, null, "PRIORITY ASC, NAME ASC");
            } else {
                cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                        "ISSTAR =? ",
                        new String[]{"1"}, null, null, "PRIORITY ASC, NAME ASC");
            }
        }
        // The cursor is opened in one of four branches above, so it is closed in a single finally
        // block here.
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);

                attList.add(attachment);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return attList;
    }

    //Return draft of meeting report if exists
    public static Attachment getMeetingDraftReport(String meetingId, boolean withContent) {
        Attachment att = null;
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return att;
        }

        // Only the first matching row is used if more than one draft exists for the meeting. A
        // null or empty meetingId was already rejected above.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "MEETINGID =? AND ISDRAFT =? ",
                new String[]{meetingId, "1"}, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                att = AttachmentTable.cursorToAttachment(cursor);
                att.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(att.atid);
            }
        }
        // With withContent set, the attachment and its versions are filled from local files,
        // exactly as in getAttachmentById.
        if (withContent && att != null) {
            //Get File from Local File Manager
            att.dataContent = LocalFileManager.readAttachmentContent(att.atid, att.extension);
            //Get version content from local File Manager
            if (att.attachmentVersions != null) {
                for (int i = 0; i < att.attachmentVersions.size(); i++) {
                    AttachmentVersion version = att.attachmentVersions.get(i);
                    version.dataContent = LocalFileManager.readVersion(version.avid);
                }
            }
        }
        return att;
    }

    //Return final of meeting report if exists
    public static Attachment getMeetingFinalReport(String meetingId, boolean withContent) {
        Attachment att = null;
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return att;
        }

        // Same lookup as getMeetingDraftReport but on ISFINAL, again taking only the first
        // matching row.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "MEETINGID =? AND ISFINAL =? ",
                new String[]{meetingId, "1"}, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                att = AttachmentTable.cursorToAttachment(cursor);
                att.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(att.atid);
            }
        }
        if (withContent && att != null) {
            //Get File from Local File Manager
            att.dataContent = LocalFileManager.readAttachmentContent(att.atid, att.extension);
            //Get version content from local File Manager
            if (att.attachmentVersions != null) {
                for (int i = 0; i < att.attachmentVersions.size(); i++) {
                    AttachmentVersion version = att.attachmentVersions.get(i);
                    version.dataContent = LocalFileManager.readVersion(version.avid);
                }
            }
        }
        return att;
    }

    //Return general attachment of a meeting excluding drafts and final reports assigned to meeting
    public static List<Attachment> getMeetingGeneralAttachment(String meetingId) {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }
        // Rows count as general when their meeting point is NULL or an empty string, and they are
        // neither draft nor final. Versions are not loaded.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "MEETINGID=? AND (MEETINGPOINTID IS NULL OR MEETINGPOINTID = '') AND ISDRAFT = 0 AND ISFINAL = 0",
                new String[]{meetingId}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment att = AttachmentTable.cursorToAttachment(cursor);
                attList.add(att);
                cursor.moveToNext();
            }
        }
        return attList;
    }

    //Return count of general attachment of a meeting excluding drafts and final reports assigned to meeting
    public static int getMeetingGeneralAttachmentCount(String meetingId) {
        if (CDADataSource.database == null) {
            return 0;
        }
        int res = 0;

        // The count is taken from the cursor's row count, so all matching metadata rows are
        // fetched just to be counted; an exception yields 0.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "MEETINGID=? AND (MEETINGPOINTID IS NULL OR MEETINGPOINTID = '') AND ISDRAFT = 0 AND ISFINAL = 0",
                new String[]{meetingId}, null, null, null)) {
            res = cursor.getCount();
        } catch (Exception e) {
            //On error count is 0
        }

        return res;
    }

    //Other draft reports of a meeting are not read: an empty list is returned
    public static List<Attachment> getMeetingOtherDraftReport(String meetingId) {
        List<Attachment> attList = new ArrayList<Attachment>();
        if (CDADataSource.database == null) {
            return attList;
        }
        return attList;
    }

    //Other final reports of a meeting are not read: an empty list is returned
    public static List<Attachment> getMeetingOtherFinalReport(String meetingId) {
        List<Attachment> attList = new ArrayList<Attachment>();
        if (CDADataSource.database == null) {
            return attList;
        }
        return attList;
    }

    //Return all attachment of a meeting point
    public static List<Attachment> getMeetingPointAllAttachment(String meetingPointId) {
        List<Attachment> attList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return attList;
        }

        // Returns every attachment linked to the meeting point, with no draft/final filter and no
        // versions. A failure is logged and the rows read so far are returned.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "MEETINGPOINTID =? ",
                new String[]{meetingPointId}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment att = AttachmentTable.cursorToAttachment(cursor);
                attList.add(att);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("CDALOG", e.getMessage());
        }
        return attList;
    }

    //Return count of attachment of a meeting point
    public static int getMeetingPointAttachmentCount(String meetingPointId) {
        if (CDADataSource.database == null) {
            return 0;
        }
        int res = 0;

        // Same selection as getMeetingPointAllAttachment, with only the row count kept; an
        // exception yields 0.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "MEETINGPOINTID =? ",
                new String[]{meetingPointId}, null, null, null)) {
            res = cursor.getCount();
        } catch (Exception e) {
            //On error count is 0
        }
        return res;
    }

    //Return attachments marked as principalLastDocument, of a company if given
    public static List<Attachment> getPrincipalLastAttachments(Company cp) {
        List<Attachment> attList = new ArrayList<>();
        // Also checks isOpen, so a closed handle returns an empty list instead of failing in
        // query.
        if (CDADataSource.database == null || !CDADataSource.database.isOpen()) {
            return attList;
        }

        Cursor cursor;
        // The company filter applies only when a company with a non-empty CPID is given; otherwise
        // flagged attachments of every company are returned.
        if (cp != null && cp.CPID != null && !cp.CPID.isEmpty()) {
            // LASTOPENDATE DESC puts the most recently opened first, since the stored strings sort
            // in time order. SQLite sorts NULL lowest, so never-opened rows come last.
            cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                    "PRINCIPALLASTDOCUMENT =? AND CPID =? ",
                    new String[]{"1", cp.CPID}, null, null, "LASTOPENDATE DESC");

        } else {
            cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                    "PRINCIPALLASTDOCUMENT =? ",
                    new String[]{"1"}, null, null, "LASTOPENDATE DESC");
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attachment.attachmentVersions = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);
                attList.add(attachment);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return attList;
    }

    //Return all attachments marked as favorite changed
    public static List<Attachment> getStarChangedAttachments() {
        List<Attachment> attList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return attList;
        }

        // Lists rows whose favourite state changed; resetStarChangedAttachments clears the flag on
        // all rows. Versions are not loaded.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "ISSTARCHANGED =? ",
                new String[]{"1"}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Attachment attachment = AttachmentTable.cursorToAttachment(cursor);
                attList.add(attachment);
                cursor.moveToNext();
            }
        }
        return attList;
    }

    //Insert one attachment
    public static boolean insertAttachment(Attachment att) {
        // All date columns are written with this pattern, which deleteOldAttachments,
        // getAttachmentCleanupList and getPrincipalLastAttachments rely on for string comparisons.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        boolean res = false;
        if (att == null || CDADataSource.database == null) {
            return res;
        }

        ContentValues cv = new ContentValues();
        cv.put("ATID", att.atid);
        cv.put("HATID", att.hatid);
        cv.put("AVAILABILITY", att.availability);
        cv.put("CPID", att.cpid);
        if (att.creationDate != null) {
            cv.put("CREATIONDATE", sdf.format(att.creationDate));
        } else {
            // A missing date is stored as SQL NULL, so date comparisons in the queries never match
            // that row.
            cv.putNull("CREATIONDATE");
        }
        cv.put("CREATORID", att.creatorID);
        cv.put("CREATORNAME", att.creatorName);
        cv.put("DESCR", att.descr);
        if (att.expirationDate != null) {
            cv.put("EXPIRATIONDATE", sdf.format(att.expirationDate));
        } else {
            cv.putNull("EXPIRATIONDATE");
        }
        cv.put("EXTENSION", att.extension);
        if (att.lastSyncDate != null) {
            cv.put("LASTSYNCDATE", sdf.format(att.lastSyncDate));
        } else {
            cv.putNull("LASTSYNCDATE");
        }
        if (att.localDownloadDate != null) {
            cv.put("LOCALDOWNLOADDATE", sdf.format(att.localDownloadDate));
        } else {
            cv.putNull("LOCALDOWNLOADDATE");
        }
        if (att.lastOpenDate != null) {
            cv.put("LASTOPENDATE", sdf.format(att.lastOpenDate));
        } else {
            cv.putNull("LASTOPENDATE");
        }
        if (att.modifiedDate != null) {
            cv.put("MODIFIEDDATE", sdf.format(att.modifiedDate));
        } else {
            cv.putNull("MODIFIEDDATE");
        }
        cv.put("MODIFIEDNAME", att.modifiedName);
        cv.put("NAME", att.name);
        cv.put("STATUS", att.status);
        if (att.validFrom != null) {
            cv.put("VALIDFROM", sdf.format(att.validFrom));
        } else {
            cv.putNull("VALIDFROM");
        }
        cv.put("VALIDITYHOURAFTERMEETING", att.validityHourAfterMeeting);
        cv.put("VALIDITYHOURBEFOREMEETING", att.validityHourBeforeMeeting);
        cv.put("VALIDITYTYPE", att.validityType);
        if (att.validTo != null) {
            cv.put("VALIDTO", sdf.format(att.validTo));
        } else {
            cv.putNull("VALIDTO");
        }
        cv.put("SYNCID", att.syncID);
        cv.put("ISSTAR", att.isStar);
        cv.put("ISSTARCHANGED", att.isStarChanged);
        if (att.starChangedDate != null) {
            // STARCHANGEDDATE is stored as given, and an empty string instead of NULL when absent,
            // matching what resetStarChangedAttachments writes.
            cv.put("STARCHANGEDDATE", att.starChangedDate);
        } else {
            cv.put("STARCHANGEDDATE", "");
        }
        cv.put("ATTACHMENTTYPE", att.attachmentType);
        cv.put("SERVEOFFLINE", att.serveOffline);
        // Only a true flag is written; when false the column is left out of the insert, so the
        // table's default applies.
        if (att.principalLastDocument) {
            cv.put("PRINCIPALLASTDOCUMENT", true);
        }
        //Meeting
        cv.put("ISDRAFT", att.isDraft);
        cv.put("ISFINAL", att.isFinal);
        cv.put("ISSYNC", att.isSynch);

        if (att.folderId != null) {
            cv.put("FOLDERID", att.folderId);
        } else {
            cv.putNull("FOLDERID");
        }
        if (att.meetingId != null) {
            cv.put("MEETINGID", att.meetingId);
        } else {
            cv.putNull("MEETINGID");
        }
        if (att.meetingPointId != null) {
            cv.put("MEETINGPOINTID", att.meetingPointId);
        } else {
            cv.putNull("MEETINGPOINTID");
        }
        if (att.changeMotivation != null) {
            cv.put("CHANGEMOTIVATION", att.changeMotivation);
        }
        if (att.versionLabel != null) {
            cv.put("VERSIONLABEL", att.versionLabel);
        }

        cv.put("PRIORITY", att.priority);

        //Signature data
        cv.put("NEEDSIGNATURE", att.needSignature);
        // Negative signature types are stored as 0, e.g. -1 becomes 0, so the signature queries
        // never see a negative value.
        cv.put("TYPESIGNATURE", Math.max(att.typeSignature, 0));

        cv.put("FORSTREAMING", att.forStreaming);
        cv.put("READY_FOR_STREAMING", att.readyForStreaming);

        cv.put("DURATION", att.duration);

        //Tags
        if (att.tags != null && att.tags.size() > 0) {
            // Tags are stored as a JSON array string; with no tags the column is left out of the
            // insert.
            JSONArray jsonArray = new JSONArray(att.tags);
            cv.put("TAGS", jsonArray.toString());
        }

        //Last played position
        if (att.lastPosition >= 0) {
            cv.put("LAST_POSITION", att.lastPosition);
        }
        cv.put("LASTPAGESEEN", att.lastPageSeen);
        cv.put("HAS_PERSONAL_VERSIONS", att.hasPersonalVersions);

        cv.put("ISNEWFEED", att.isNewFeed);

        //File size
        cv.put("FILESIZE", att.fileSize);
        // The content column is always written as NULL; file bytes are kept through
        // LocalFileManager instead.
        cv.putNull("DATACONTENT");

        // SQLiteDatabase.insert returns -1 on failure; only a successful row insert lets
        // capabilities and versions be written below.
        if (CDADataSource.database.insert("Attachment", null, cv) != -1) {
            res = true;
        }
        //Insert Capabilities
        if (res) {
            // Existing capabilities for this ATID are deleted even when the new list is empty, so
            // stale rows from an earlier attachment with the same id do not survive.
            CapabilityDataSource.deleteCapabilityByAtid(att.atid);
            if (att.capabilities != null && att.capabilities.size() > 0) {
                CapabilityDataSource.insertCapabilityList(att.capabilities);
            }
        }
        //Insert versions
        if (res) {
            if (att.attachmentVersions != null && att.attachmentVersions.size() > 0) {
                // Versions are inserted or updated one by one through AttachmentVersionDataSource.
                AttachmentVersionDataSource.insertOrUpdateAttachmentVersionList(att.attachmentVersions);
            }
        }
        return res;
    }

    //Insert list of attachments
    public static int insertAttachmentList(List<Attachment> attList) {
        if (attList == null || attList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        SQLiteDatabase db = CDADataSource.database;
        int res = 0;
        // All inserts commit as one unit. res counts only the inserts that reported success, so a
        // failed insert lowers the count without aborting the others.
        db.beginTransaction();
        try {
            for (int j = 0; j < attList.size(); j++) {
                if (insertAttachment(attList.get(j))) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return res;

    }

    //Find an attachment and decide to insert or update it
    public static boolean insertOrUpdateAttachment(Attachment att, final boolean updateBasicValue) {
        boolean res = true;
        if (att == null || CDADataSource.database == null) {
            return false;
        }
        boolean doUpdate = false;
        // Existence is decided by any row with this ATID; the metadata columns are read only to
        // get a row count.
        try (Cursor cursor = CDADataSource.database.query("Attachment", AttachmentTable.ALL_COLUMNS_NOCONTENT,
                "ATID=?", new String[]{String.valueOf(att.atid)},
                null, null, null)) {
            if (cursor.getCount() > 0) {
                doUpdate = true;
            }
        }
        // updateBasicValue matters only on the update path; insertAttachment always writes every
        // column.
        if (doUpdate) {
            res = AttachmentDataSource.updateAttachment(att, updateBasicValue);
        } else {
            res = AttachmentDataSource.insertAttachment(att);
        }
        return res;
    }

    //Insert or update an attachment list
    public static int insertOrUpdateAttachmentList(List<Attachment> attList, boolean updateBasicValue) {
        if (attList == null || attList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        SQLiteDatabase db = CDADataSource.database;
        int res = 0;
        // Each insert or update, with its capability and version writes, commits together; res
        // counts the entries reported as successful.
        db.beginTransaction();
        try {
            for (int j = 0; j < attList.size(); j++) {
                if (insertOrUpdateAttachment(attList.get(j), updateBasicValue)) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return res;
    }

    //Mark attachment as not downloaded locally
    public static boolean markAsNotAvailable(Attachment att) {
        if (att == null || CDADataSource.database == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        // Clearing the download date makes getAttachmentContent return null for this attachment.
        // updateAttachment never clears this column, so this method is the way to do it.
        cv.putNull("LOCALDOWNLOADDATE");

        return CDADataSource.database.update("Attachment", cv, "ATID=?",
                new String[]{String.valueOf(att.atid)}) != 0;
    }

    //Reset flag has personal version for all attachments or for company attachments
    public static boolean resetAllFlagHasPersonalVersions(String idCompany) {
        if (CDADataSource.database == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("HAS_PERSONAL_VERSIONS", 0);
        if (StringUtils.isValid(idCompany)) {
            // Returns false when no row matched, e.g. an unknown company or no attachments, as
            // well as when the database is missing.
            return CDADataSource.database.update("Attachment", cv, "CPID=?", new String[]{idCompany}) != 0;
        } else {
            return CDADataSource.database.update("Attachment", cv, null, null) != 0;
        }
    }

    //Clear flag for all attachments marked star changed
    public static boolean resetStarChangedAttachments() {
        if (CDADataSource.database == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        // Clears the flag and writes an empty date on every row, the same empty value
        // insertAttachment uses; returns false if the table has no rows.
        cv.put("ISSTARCHANGED", false);
        cv.put("STARCHANGEDDATE", "");

        return CDADataSource.database.update("Attachment", cv, null, null) != 0;
    }

    //Mark attachment as synchronized
    public static boolean setAttachmentSynch(String atid) {
        if (atid == null || atid.isEmpty() || CDADataSource.database == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        // ISSYNC 0 removes the attachment from getAllAttachmentNotSynch. The result is false when
        // no row has this ATID.
        cv.put("ISSYNC", 0);

        return CDADataSource.database.update("Attachment", cv, "ATID=?",
                new String[]{atid}) != 0;
    }

    //Update an attachment
    public static boolean updateAttachment(Attachment att, final boolean updateBasicValue) {
        // With updateBasicValue false, empty or missing values for CREATORID, DESCR, ISDRAFT,
        // ISFINAL, FOLDERID, MEETINGID, MEETINGPOINTID and PRIORITY are not written, so the stored
        // values stay. With it true they overwrite, e.g. a null folderId clears FOLDERID.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        boolean res = false;
        if (att == null || CDADataSource.database == null) {
            return res;
        }

        ContentValues cv = new ContentValues();
        cv.put("AVAILABILITY", att.availability);
        cv.put("CPID", att.cpid);
        if (att.creationDate != null) {
            cv.put("CREATIONDATE", sdf.format(att.creationDate));
        } else {
            cv.putNull("CREATIONDATE");
        }
        // && binds tighter than ||, so this reads as (non-empty creatorID) or updateBasicValue. An
        // empty id is written only when updateBasicValue is set.
        if (att.creatorID != null && !att.creatorID.isEmpty() || updateBasicValue) {
            cv.put("CREATORID", att.creatorID);
        }
        cv.put("CREATORNAME", att.creatorName);
        // A non-empty description is always written. An empty or null one overwrites the stored
        // text only with updateBasicValue, e.g. descr "" with updateBasicValue false keeps the old
        // description.
        if (att.descr != null && !att.descr.isEmpty()) {
            cv.put("DESCR", att.descr);
        } else {
            if (updateBasicValue) {
                cv.put("DESCR", att.descr);
            }
        }
        if (att.expirationDate != null) {
            cv.put("EXPIRATIONDATE", sdf.format(att.expirationDate));
        } else {
            cv.putNull("EXPIRATIONDATE");
        }
        cv.put("EXTENSION", att.extension);
        if (att.lastSyncDate != null) {
            cv.put("LASTSYNCDATE", sdf.format(att.lastSyncDate));
        } else {
            cv.putNull("LASTSYNCDATE");
        }
        // Only a present download date is written, so an update never marks an attachment as not
        // downloaded; markAsNotAvailable does that.
        if (att.localDownloadDate != null) {
            cv.put("LOCALDOWNLOADDATE", sdf.format(att.localDownloadDate));
        }
        if (att.lastOpenDate != null) {
            cv.put("LASTOPENDATE", sdf.format(att.lastOpenDate));
        } else {
            cv.putNull("LASTOPENDATE");
        }
        if (att.modifiedDate != null) {
            cv.put("MODIFIEDDATE", sdf.format(att.modifiedDate));
        } else {
            cv.putNull("MODIFIEDDATE");
        }
        cv.put("MODIFIEDNAME", att.modifiedName);
        cv.put("NAME", att.name);
        cv.put("STATUS", att.status);
        if (att.validFrom != null) {
            cv.put("VALIDFROM", sdf.format(att.validFrom));
        } else {
            cv.putNull("VALIDFROM");
        }
        cv.put("VALIDITYHOURAFTERMEETING", att.validityHourAfterMeeting);
        cv.put("VALIDITYHOURBEFOREMEETING", att.validityHourBeforeMeeting);
        cv.put("VALIDITYTYPE", att.validityType);
        if (att.validTo != null) {
            cv.put("VALIDTO", sdf.format(att.validTo));
        } else {
            cv.putNull("VALIDTO");
        }
        cv.put("SYNCID", att.syncID);
        cv.put("ISSTAR", att.isStar);
        cv.put("ISSTARCHANGED", att.isStarChanged);
        if (att.starChangedDate != null) {
            cv.put("STARCHANGEDDATE", att.starChangedDate);
        } else {
            cv.put("STARCHANGEDDATE", "");
        }
        cv.put("ATTACHMENTTYPE", att.attachmentType);
        cv.put("SERVEOFFLINE", att.serveOffline);

        // As on insert, only a true flag is written; a false flag leaves the stored value, which
        // clearLastDocumentStatus resets for all rows.
        if (att.principalLastDocument) {
            cv.put("PRINCIPALLASTDOCUMENT", true);
        }
        //Meeting
        if (att.isDraft) {
            // A true draft flag is always written. False is written only with updateBasicValue, so
            // a partial update cannot unmark a stored draft; ISFINAL below follows the same rule.
            cv.put("ISDRAFT", true);
        } else if (updateBasicValue) {
            cv.put("ISDRAFT", false);
        }
        if (att.isFinal) {
            cv.put("ISFINAL", true);
        } else if (updateBasicValue) {
            cv.put("ISFINAL", false);
        }

        // Folder, meeting and meeting point ids are written when present. When null they are
        // cleared only with updateBasicValue, so a partial update keeps existing links.
        if (att.folderId != null) {
            cv.put("FOLDERID", att.folderId);
        } else {
            if (updateBasicValue) {
                cv.putNull("FOLDERID");
            }
        }
        if (att.meetingId != null) {
            cv.put("MEETINGID", att.meetingId);
        } else {
            if (updateBasicValue) {
                cv.putNull("MEETINGID");
            }
        }

        if (att.meetingPointId != null) {
            cv.put("MEETINGPOINTID", att.meetingPointId);
        } else {
            if (updateBasicValue) {
                cv.putNull("MEETINGPOINTID");
            }
        }
        //Update priority
        int priority = att.priority;
        // Priority is written when it is non-zero, or always when updateBasicValue is set. A
        // priority of 0 is stored only when updateBasicValue is set.
        if (priority != 0 || updateBasicValue) {
            cv.put("PRIORITY", priority);
        }
        //Change motivation
        if (att.changeMotivation != null) {
            cv.put("CHANGEMOTIVATION", att.changeMotivation);
        }
        //Version Label
        if (att.versionLabel != null) {
            cv.put("VERSIONLABEL", att.versionLabel);
        }
        //Update overview content
        String overviewContent = att.overviewContent;
        // Overview text is written only when non-empty, so an empty value never erases a stored
        // overview.
        if (overviewContent != null && !overviewContent.isEmpty()) {
            cv.put("OVERVIEW", att.overviewContent);
        }
        //Signature data
        cv.put("NEEDSIGNATURE", att.needSignature);
        cv.put("TYPESIGNATURE", Math.max(att.typeSignature, 0));
        cv.put("FORSTREAMING", att.forStreaming);
        cv.put("READY_FOR_STREAMING", att.readyForStreaming);
        //Duration
        cv.put("DURATION", att.duration);
        //Last played position
        if (att.lastPosition >= 0) {
            cv.put("LAST_POSITION", att.lastPosition);
        }
        cv.put("LASTPAGESEEN", att.lastPageSeen);
        //Tags
        if (att.tags != null && att.tags.size() > 0) {
            JSONArray jsonArray = new JSONArray(att.tags);
            cv.put("TAGS", jsonArray.toString());
        }
        //Update has personal versions flag
        cv.put("HAS_PERSONAL_VERSIONS", att.hasPersonalVersions);
        //Update newfeed flag
        cv.put("ISNEWFEED", att.isNewFeed);
        //Update file size
        cv.put("FILESIZE", att.fileSize);
        //Update content reference (null)
        cv.putNull("DATACONTENT");

        // The update matches by ATID; 0 rows changed means no such attachment, and then
        // capabilities and versions are left alone.
        if (CDADataSource.database.update("Attachment", cv, "ATID=?",
                new String[]{String.valueOf(att.atid)}) != 0) {
            res = true;
        }

        //Insert Capabilities
        if (res) {
            // Unlike insertAttachment, existing capabilities are replaced only when a non-empty
            // list is given, so an update without capabilities keeps the stored ones.
            if (att.capabilities != null && att.capabilities.size() > 0) {
                CapabilityDataSource.deleteCapabilityByAtid(att.atid);
                CapabilityDataSource.insertCapabilityList(att.capabilities);
            }
        }

        //Insert versions
        if (res) {
            if (att.attachmentVersions != null && att.attachmentVersions.size() > 0) {
                AttachmentVersionDataSource.insertOrUpdateAttachmentVersionList(att.attachmentVersions);
            }
        }
        return res;
    }

    //Update state (is_star) of an attachment
    public static boolean updateAttachmentFavouriteState(Attachment att) {
        boolean res = false;
        if (CDADataSource.database == null) {
            return res;
        }
        ContentValues cv = new ContentValues();
        // Only the three favourite columns are written, leaving the rest of the row untouched;
        // STARCHANGEDDATE is written as given.
        cv.put("ISSTAR", att.isStar);
        cv.put("ISSTARCHANGED", att.isStarChanged);
        cv.put("STARCHANGEDDATE", att.starChangedDate);
        if (CDADataSource.database.update("Attachment", cv, "ATID=?",
                new String[]{String.valueOf(att.atid)}) != 0) {
            res = true;
        }
        return res;
    }

    //Update list of attachments
    public static int updateAttachmentList(List<Attachment> attList, boolean updateBasicValue) {
        if (attList == null || attList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        SQLiteDatabase db = CDADataSource.database;
        int res = 0;
        // All updates commit together; res counts the attachments whose row was found and updated.
        db.beginTransaction();
        try {
            for (int j = 0; j < attList.size(); j++) {
                if (updateAttachment(attList.get(j), updateBasicValue)) {
                    res++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return res;
    }

    //Update last time opened of attachment
    public static boolean updateLastOpenDate(String atid) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (!StringUtils.isValid(atid) || CDADataSource.database == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        // Get current date time
        Date now = new Date();
        // The current time is written in the shared format, which deleteOldAttachments compares
        // against its 90-day cutoff and getPrincipalLastAttachments sorts by.
        cv.put("LASTOPENDATE", sdf.format(now));

        return CDADataSource.database.update("Attachment", cv, "ATID=?", new String[]{atid}) != 0;
    }

    //Update last played position of video except in case of 0 value
    public static boolean updateLastPosition(String atid, int lastPosition) {
        // Zero and negative positions are rejected, so a stored playback position is never reset
        // to 0 through this method.
        if (!StringUtils.isValid(atid) || CDADataSource.database == null || lastPosition <= 0) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("LAST_POSITION", lastPosition);
        return CDADataSource.database.update("Attachment", cv, "ATID=?", new String[]{atid}) != 0;
    }

    //Update signature field of an unsigned attachment
    public static boolean updateUnsignedAttachment(String attachmentId) {
        if (attachmentId == null || attachmentId.isEmpty() || CDADataSource.database == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        // Moves a single attachment from TYPESIGNATURE 1 to 2, which drops it from
        // countUnsignedAttachments; false means no row has this ATID.
        cv.put("TYPESIGNATURE", 2);

        return CDADataSource.database.update("Attachment", cv, "ATID=?",
                new String[]{attachmentId}) != 0;
    }
}
