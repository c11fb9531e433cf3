/*
 * Static data-access helpers that read and write folder rows in the AttachmentFolder table of the
 * shared SQLCipher database held in CDADataSource.database. Folders form a tree through PARENTID,
 * and each folder also owns attachment rows managed by AttachmentDataSource. Reads map rows
 * through AttachmentFolderTable.cursorToAttachmentFolder; the meeting and meeting-point lookups
 * also fill in one level of child folders and attachments. Deletes cascade down the tree before a
 * folder's own row is removed. Writes go through insertOrUpdateAttachmentFolder, which inserts or
 * updates depending on whether the FID exists; both paths recurse into the folder's children, and
 * an update also removes stored children that the given object no longer holds.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Capability;
import com.dornetix.cda.Tables.AttachmentFolderTable;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AttachmentFolderDataSource {
    private static final int DB_ERROR = -1;

    /**
     * With a null where clause, delete removes every row of the table, whatever the parent or
     * owner; nothing happens while the database reference is null.
     */
    static void deleteAllAttachmentFolder() {
        SQLiteDatabase sQLiteDatabase = CDADataSource.database;
        if (sQLiteDatabase != null) {
            sQLiteDatabase.delete("AttachmentFolder", null, new String[0]);
        }
    }

    /**
     * Children are deleted before the folder itself. The subfolder lookup uses includeMedia false,
     * so only rows with MEDIADIR = 0 are removed along the way and media subfolders keep their
     * rows. Each subfolder goes back through this method, so the delete recurses to any depth.
     * Returns true only when the folder's own row was removed.
     */
    static boolean deleteAttachmentFolder(String str) {
        if (CDADataSource.database == null) {
            return false;
        }
        List<AttachmentFolder> foldersInFolderWithId = getFoldersInFolderWithId(str, false);
        if (foldersInFolderWithId != null) {
            deleteAttachmentFolderList(foldersInFolderWithId);
        }
        List<Attachment> attachmentsInfolderWithId = AttachmentDataSource.getAttachmentsInfolderWithId(str, "");
        if (attachmentsInfolderWithId != null) {
            AttachmentDataSource.deleteAttachmentList(attachmentsInfolderWithId);
        }
        if (CDADataSource.database.delete("AttachmentFolder", "FID = ?", new String[]{String.valueOf(str)}) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts only the listed folders whose own row was deleted, not the nested rows removed by the
     * cascade. Example: two folders with three subfolders each, both deleted, gives 2.
     */
    public static int deleteAttachmentFolderList(List<AttachmentFolder> list) {
        if (list == null || list.size() == 0 || CDADataSource.database == null) {
            return 0;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < list.size(); i3++) {
            if (deleteAttachmentFolder(list.get(i3).fid)) {
                i2++;
            }
        }
        return i2;
    }

    /**
     * Fills only one level. The children get no folders or attachments of their own, and media
     * subfolders are left out because the flag is false.
     */
    private static void fillAttachmentFolder(AttachmentFolder attachmentFolder) {
        if (attachmentFolder != null) {
            attachmentFolder.attachmentFolders = getFoldersInFolderWithId(attachmentFolder.fid, false);
            attachmentFolder.attachments = AttachmentDataSource.getAttachmentsInfolderWithId(attachmentFolder.fid, "");
        }
    }

    /**
     * Searches the folder's name, then its non-media subfolders recursively, then its attachments,
     * and stops at the first hit. Name matching is a case-insensitive substring test, so a folder
     * named "Board Minutes" matches the query "minutes". The attachment match itself is done by
     * AttachmentDataSource using the query string.
     */
    public static boolean folderContainsQuery(String str, String str2) {
        AttachmentFolder attachmentFolderById = getAttachmentFolderById(str);
        // The negated condition is true only when the folder exists, has a non-null name and that
        // name contains the query. The query must be non-null once a named folder is found,
        // because toLowerCase is called on it.
        if (!(attachmentFolderById == null || attachmentFolderById.name == null || !attachmentFolderById.name.toLowerCase().contains(str2.toLowerCase()))) {
            return true;
        }
        List<AttachmentFolder> foldersInFolderWithId = getFoldersInFolderWithId(str, false);
        if (foldersInFolderWithId != null && foldersInFolderWithId.size() > 0) {
            for (int i = 0; i < foldersInFolderWithId.size(); i++) {
                if (folderContainsQuery(foldersInFolderWithId.get(i).fid, str2)) {
                    return true;
                }
            }
        }
        List<Attachment> attachmentsInfolderWithId = AttachmentDataSource.getAttachmentsInfolderWithId(str, str2);
        if (attachmentsInfolderWithId == null || attachmentsInfolderWithId.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns every folder row sorted by NAME, or an empty list when there is no database.
     */
    public static List<AttachmentFolder> getAllAttachmentFolder() {
        ArrayList<AttachmentFolder> arrayList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return arrayList;
        }
        Cursor query = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, null, null, null, null, "NAME");
        try {
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and the list stays empty.
            query.moveToFirst();
            while (!query.isAfterLast()) {
                arrayList.add(AttachmentFolderTable.cursorToAttachmentFolder(query));
                query.moveToNext();
            }
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    /**
     * Same read as getAllAttachmentFolder, limited to rows whose CPID equals the given value.
     */
    static List<AttachmentFolder> getAllAttachmentFolderByCompanyId(String str) {
        ArrayList<AttachmentFolder> arrayList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return arrayList;
        }
        Cursor query = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "CPID =? ", new String[]{str}, null, null, "NAME");
        try {
            query.moveToFirst();
            while (!query.isAfterLast()) {
                arrayList.add(AttachmentFolderTable.cursorToAttachmentFolder(query));
                query.moveToNext();
            }
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    /**
     * Unlike most lookups here, this also checks that the database is open. Returns the first row
     * with the given FID, or null when there is none.
     */
    public static AttachmentFolder getAttachmentFolderById(String str) {
        SQLiteDatabase sQLiteDatabase = CDADataSource.database;
        if (sQLiteDatabase == null || !sQLiteDatabase.isOpen()) {
            return null;
        }
        AttachmentFolder attachmentFolder = null;
        Cursor query = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "FID=?", new String[]{String.valueOf(str)}, null, null, null);
        try {
            if (query.getCount() > 0) {
                query.moveToFirst();
                attachmentFolder = AttachmentFolderTable.cursorToAttachmentFolder(query);
            }
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return attachmentFolder;
    }

    /**
     * Selects folders of one sync run whose last sync is older than the cutoff. LASTSYNCDATE is
     * stored as text in the same yyyy-MM-dd HH:mm:ss pattern used by insert and update, and that
     * fixed-width, largest-unit-first layout makes the text comparison follow time order. Rows
     * with a NULL LASTSYNCDATE give a NULL comparison in SQL and are never returned.
     */
    static List<AttachmentFolder> getAttachmentFolderCleanupList(String str, Date date) {
        ArrayList<AttachmentFolder> arrayList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return arrayList;
        }
        Cursor query = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "SYNCID =? AND LASTSYNCDATE < ? ", new String[]{str, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date)}, null, null, null);
        try {
            query.moveToFirst();
            while (!query.isAfterLast()) {
                arrayList.add(AttachmentFolderTable.cursorToAttachmentFolder(query));
                query.moveToNext();
            }
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return arrayList;
    }

    /**
     * The flag chooses the media filter. With false, only rows with MEDIADIR = 0 are returned.
     * With true, only MEDIADIR = 1 rows are returned when the parent exists and has a blank
     * parentId; otherwise no media filter is added and both kinds come back. Results are sorted by
     * NAME.
     */
    public static List<AttachmentFolder> getFoldersInFolderWithId(String str, boolean z) {
        ArrayList<AttachmentFolder> arrayList = new ArrayList<>();
        if (CDADataSource.database == null) {
            return arrayList;
        }
        Cursor cursor = null;
        try {
            // FID <> ? leaves out a row that names itself as its own parent. Meeting root folders
            // can be stored that way (see getMeetingAttachmentFolder), and without this check such
            // a folder would list itself and the recursive delete and search would never end.
            String str2 = "PARENTID = ? AND FID <> ? ";
            if (!z) {
                str2 = str2 + "AND MEDIADIR = 0";
            } else {
                // Only media subfolders of a root folder are restricted to media directories
                AttachmentFolder attachmentFolderById = getAttachmentFolderById(str);
                if (attachmentFolderById != null && StringUtils.isBlank(attachmentFolderById.parentId)) {
                    str2 = str2 + "AND MEDIADIR = 1";
                }
            }
            String str3 = str2;
            // Both placeholders take the same id: once as the parent to match and once as the FID
            // to exclude.
            cursor = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, str3, new String[]{str, str}, null, null, "NAME");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                arrayList.add(AttachmentFolderTable.cursorToAttachmentFolder(cursor));
                cursor.moveToNext();
            }
            if (cursor == null) {
                return arrayList;
            }
            cursor.close();
            return arrayList;
        } catch (Exception unused) {
            ArrayList<AttachmentFolder> arrayList2 = new ArrayList<>();
            if (cursor == null) {
                return arrayList2;
            }
            cursor.close();
            return arrayList2;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    /**
     * A meeting's root folder is the row whose FID equals the meeting id, whose MID is that same
     * id, whose MPID is NULL and whose PARENTID is either the same id or NULL. The id is bound to
     * all three placeholders. A match is filled with one level of children.
     */
    public static AttachmentFolder getMeetingAttachmentFolder(String str) {
        SQLiteDatabase sQLiteDatabase = CDADataSource.database;
        if (sQLiteDatabase == null) {
            return null;
        }
        AttachmentFolder attachmentFolder = null;
        Cursor query = sQLiteDatabase.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "MID =? AND FID =? AND MPID IS NULL AND ( PARENTID =? OR PARENTID IS NULL ) ", new String[]{str, str, str}, null, null, "NAME");
        try {
            if (query.getCount() > 0) {
                query.moveToFirst();
                attachmentFolder = AttachmentFolderTable.cursorToAttachmentFolder(query);
                if (attachmentFolder != null) {
                    fillAttachmentFolder(attachmentFolder);
                }
            }
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return attachmentFolder;
    }

    /**
     * Same pattern as getMeetingAttachmentFolder, but keyed on MPID = FID = the given id, with no
     * MID condition.
     */
    public static AttachmentFolder getMeetingPointAttachmentFolder(String str) {
        SQLiteDatabase sQLiteDatabase = CDADataSource.database;
        if (sQLiteDatabase == null) {
            return null;
        }
        AttachmentFolder attachmentFolder = null;
        Cursor query = sQLiteDatabase.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "MPID =? AND FID =? AND ( PARENTID =? OR PARENTID IS NULL ) ", new String[]{str, str, str}, null, null, "NAME");
        try {
            if (query.getCount() > 0) {
                query.moveToFirst();
                attachmentFolder = AttachmentFolderTable.cursorToAttachmentFolder(query);
                if (attachmentFolder != null) {
                    fillAttachmentFolder(attachmentFolder);
                }
            }
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return attachmentFolder;
    }

    /**
     * Uses two queries: first the folder itself, then the row whose FID equals its parentId.
     * Returns null for an invalid id, a closed database, a missing folder, or a folder without a
     * valid parentId.
     */
    public static AttachmentFolder getParentAttachmentFolderById(String str) {
        SQLiteDatabase sQLiteDatabase = CDADataSource.database;
        if (sQLiteDatabase != null && sQLiteDatabase.isOpen() && StringUtils.isValid(str)) {
            AttachmentFolder attachmentFolderById = getAttachmentFolderById(str);
            if (attachmentFolderById == null || !StringUtils.isValid(attachmentFolderById.parentId)) {
                return null;
            }
            AttachmentFolder attachmentFolder = null;
            Cursor query = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "FID =? ", new String[]{attachmentFolderById.parentId}, null, null, "NAME");
            try {
                if (query.getCount() > 0) {
                    query.moveToFirst();
                    attachmentFolder = AttachmentFolderTable.cursorToAttachmentFolder(query);
                }
            } catch (Throwable th) {
                if (query != null) {
                    try {
                        query.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            if (query != null) {
                query.close();
            }
            return attachmentFolder;
        }
        return null;
    }

    /**
     * Maps each field to its column. Null optional fields become SQL NULL, except DESCR, which
     * becomes an empty string. The date pattern must match the one getAttachmentFolderCleanupList
     * compares against. Boolean values go into the table as 1 or 0, which the MEDIADIR = 0 and
     * MEDIADIR = 1 filters depend on.
     */
    private static boolean insertAttachmentFolder(AttachmentFolder attachmentFolder) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        boolean z = false;
        if (attachmentFolder == null || CDADataSource.database == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("FID", attachmentFolder.fid);
        if (attachmentFolder.cpid != null) {
            contentValues.put("CPID", attachmentFolder.cpid);
        } else {
            contentValues.putNull("CPID");
        }
        contentValues.put("FOLDERTYPE", Integer.valueOf(attachmentFolder.folderType));
        if (attachmentFolder.lastSyncDate != null) {
            contentValues.put("LASTSYNCDATE", simpleDateFormat.format(attachmentFolder.lastSyncDate));
        } else {
            contentValues.putNull("LASTSYNCDATE");
        }
        contentValues.put("NAME", attachmentFolder.name);
        if (attachmentFolder.descr != null) {
            contentValues.put("DESCR", attachmentFolder.descr);
        } else {
            contentValues.put("DESCR", "");
        }
        contentValues.put("SYNCID", attachmentFolder.syncID);
        if (attachmentFolder.parentId != null) {
            contentValues.put("PARENTID", attachmentFolder.parentId);
        } else {
            contentValues.putNull("PARENTID");
        }
        if (attachmentFolder.MID != null) {
            contentValues.put("MID", attachmentFolder.MID);
        } else {
            contentValues.putNull("MID");
        }
        if (attachmentFolder.MPID != null) {
            contentValues.put("MPID", attachmentFolder.MPID);
        } else {
            contentValues.putNull("MPID");
        }
        contentValues.put("MEDIADIR", Boolean.valueOf(attachmentFolder.isMediaDir));
        contentValues.put("ISNEWFEED", Boolean.valueOf(attachmentFolder.isNewFeed));
        if (attachmentFolder.capabilities != null) {
            contentValues.put("CAPABILITIES", Capability.convertToString(attachmentFolder.capabilities));
        } else {
            contentValues.putNull("CAPABILITIES");
        }
        // insert returns the new row id, or -1 when the row could not be written.
        if (CDADataSource.database.insert("AttachmentFolder", null, contentValues) != -1) {
            z = true;
        }
        if (z) {
            // Children are written only after the parent row exists. Subfolders go through the
            // upsert path, so a child already in the table is updated instead of inserted again.
            if (attachmentFolder.attachmentFolders != null && attachmentFolder.attachmentFolders.size() > 0) {
                insertOrUpdateAttachmentFolderList(attachmentFolder.attachmentFolders);
            }
            if (attachmentFolder.attachments != null && attachmentFolder.attachments.size() > 0) {
                AttachmentDataSource.insertOrUpdateAttachmentList(attachmentFolder.attachments, true);
            }
        }
        return z;
    }

    /**
     * Calls insert directly, with no existence check and no transaction. The result counts the
     * folders whose own insert succeeded, not their nested rows.
     */
    public static int insertAttachmentFolderList(List<AttachmentFolder> list) {
        if (list == null || list.size() == 0 || CDADataSource.database == null) {
            return 0;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < list.size(); i3++) {
            if (insertAttachmentFolder(list.get(i3))) {
                i2++;
            }
        }
        return i2;
    }

    /**
     * Decides between update and insert by counting rows with the folder's FID. A count of 1 or
     * more leads to updateAttachmentFolder; 0 leads to insertAttachmentFolder.
     */
    static boolean insertOrUpdateAttachmentFolder(AttachmentFolder attachmentFolder) {
        if (attachmentFolder == null || CDADataSource.database == null) {
            return false;
        }
        int i = 0;
        Cursor query = CDADataSource.database.query("AttachmentFolder", AttachmentFolderTable.ALL_COLUMNS, "FID=?", new String[]{String.valueOf(attachmentFolder.fid)}, null, null, null);
        try {
            i = query.getCount();
        } catch (Throwable th) {
            if (query != null) {
                try {
                    query.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (query != null) {
            query.close();
        }
        return i > 0 ? updateAttachmentFolder(attachmentFolder) : insertAttachmentFolder(attachmentFolder);
    }

    /**
     * Runs every upsert in one transaction. setTransactionSuccessful is reached only when no
     * exception is thrown, so an exception rolls back the whole batch. A false result from a
     * single upsert is ignored and does not roll anything back.
     */
    public static void insertOrUpdateAttachmentFolderList(List<AttachmentFolder> list) {
        if (list == null || list.size() == 0 || CDADataSource.database == null) {
            return;
        }
        SQLiteDatabase sQLiteDatabase = CDADataSource.database;
        sQLiteDatabase.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                insertOrUpdateAttachmentFolder(list.get(i));
            }
            sQLiteDatabase.setTransactionSuccessful();
        } finally {
            sQLiteDatabase.endTransaction();
        }
    }

    /**
     * Writes the same columns as insertAttachmentFolder except FID, which selects the row. The
     * children are handled only when the update matched a row, so a folder missing from the table
     * is neither inserted nor given children here.
     */
    private static boolean updateAttachmentFolder(AttachmentFolder attachmentFolder) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        boolean z = false;
        if (attachmentFolder == null || CDADataSource.database == null) {
            return false;
        }
        ContentValues contentValues = new ContentValues();
        if (attachmentFolder.cpid != null) {
            contentValues.put("CPID", attachmentFolder.cpid);
        } else {
            contentValues.putNull("CPID");
        }
        contentValues.put("FOLDERTYPE", Integer.valueOf(attachmentFolder.folderType));
        if (attachmentFolder.lastSyncDate != null) {
            contentValues.put("LASTSYNCDATE", simpleDateFormat.format(attachmentFolder.lastSyncDate));
        } else {
            contentValues.putNull("LASTSYNCDATE");
        }
        contentValues.put("NAME", attachmentFolder.name);
        if (attachmentFolder.descr != null) {
            contentValues.put("DESCR", attachmentFolder.descr);
        } else {
            contentValues.put("DESCR", "");
        }
        contentValues.put("SYNCID", attachmentFolder.syncID);
        if (attachmentFolder.parentId != null) {
            contentValues.put("PARENTID", attachmentFolder.parentId);
        } else {
            contentValues.putNull("PARENTID");
        }
        if (attachmentFolder.MID != null) {
            contentValues.put("MID", attachmentFolder.MID);
        } else {
            contentValues.putNull("MID");
        }
        if (attachmentFolder.MPID != null) {
            contentValues.put("MPID", attachmentFolder.MPID);
        } else {
            contentValues.putNull("MPID");
        }
        contentValues.put("MEDIADIR", Boolean.valueOf(attachmentFolder.isMediaDir));
        contentValues.put("ISNEWFEED", Boolean.valueOf(attachmentFolder.isNewFeed));
        if (attachmentFolder.capabilities != null) {
            contentValues.put("CAPABILITIES", Capability.convertToString(attachmentFolder.capabilities));
        } else {
            contentValues.putNull("CAPABILITIES");
        }
        if (CDADataSource.database.update("AttachmentFolder", contentValues, "FID=?", new String[]{String.valueOf(attachmentFolder.fid)}) != 0) {
            z = true;
        }
        if (z) {
            if (attachmentFolder.attachmentFolders != null && attachmentFolder.attachmentFolders.size() > 0) {
                insertOrUpdateAttachmentFolderList(attachmentFolder.attachmentFolders);
            }
            // Remove stored subfolders and attachments that are no longer part of the folder
            List<AttachmentFolder> foldersInFolderWithId = getFoldersInFolderWithId(attachmentFolder.fid, false);
            // Stored subfolders are read after the upsert, so the children just written are found
            // in the given list and kept. When the object's attachmentFolders is null, no
            // subfolder is removed; when it is an empty list, every stored non-media subfolder is
            // deleted. Membership depends on AttachmentFolder's equals.
            for (int i = 0; i < foldersInFolderWithId.size(); i++) {
                AttachmentFolder attachmentFolder2 = foldersInFolderWithId.get(i);
                if (attachmentFolder.attachmentFolders != null && !attachmentFolder.attachmentFolders.contains(attachmentFolder2)) {
                    deleteAttachmentFolder(attachmentFolder2.fid);
                }
            }
            // Attachments follow the same order as subfolders: upsert the given list first, then
            // delete each stored attachment missing from it.
            if (attachmentFolder.attachments != null && attachmentFolder.attachments.size() > 0) {
                AttachmentDataSource.insertOrUpdateAttachmentList(attachmentFolder.attachments, true);
            }
            List<Attachment> attachmentsInfolderWithId = AttachmentDataSource.getAttachmentsInfolderWithId(attachmentFolder.fid, null);
            for (int i2 = 0; i2 < attachmentsInfolderWithId.size(); i2++) {
                Attachment attachment = attachmentsInfolderWithId.get(i2);
                // A null attachments list keeps every stored attachment, while an empty list
                // deletes all of them. Deletion goes by the attachment's atid through
                // AttachmentDataSource.
                if (attachmentFolder.attachments != null && !attachmentFolder.attachments.contains(attachment)) {
                    AttachmentDataSource.deleteAttachment(attachment.atid);
                }
            }
        }
        return z;
    }

    /**
     * Updates each folder on its own, with no transaction. The result counts the folders whose
     * update matched a row. Folders not yet in the table are skipped, not inserted.
     */
    public static int updateAttachmentFolderList(List<AttachmentFolder> list) {
        if (list == null || list.size() == 0 || CDADataSource.database == null) {
            return 0;
        }
        int i2 = 0;
        for (int i3 = 0; i3 < list.size(); i3++) {
            if (updateAttachmentFolder(list.get(i3))) {
                i2++;
            }
        }
        return i2;
    }
}
