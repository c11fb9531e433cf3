/*
 * Reads and writes rows of the Note table through the shared CDADataSource.database handle,
 * turning cursor rows into Note objects with NoteTable.cursorToNote and turning Note objects into
 * ContentValues field by field. Each method first checks that the shared handle is non-null and
 * returns false, zero, null or an empty list when it is not. The list methods wrap the single-row
 * methods in one transaction and return how many rows succeeded. Dates are stored as "yyyy-MM-dd
 * HH:mm:ss" text formatted with LocaleManager.locale, and the cleanup query compares them as text.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Tables.NoteTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class NoteDataSource {

    /**
     * Value that SQLiteDatabase.insert returns when a row cannot be inserted; insertNote compares
     * against it.
     */
    private static final int DB_ERROR = -1;

    /**
     * Removes every Note row, since a null where clause matches all rows. Returns true whenever
     * the database handle exists, even if the table was already empty, and does not touch the
     * local note files the way deleteNote does.
     */
    public static boolean deleteAllNote(){

        if (null == CDADataSource.database)
            return false;

        CDADataSource.database.delete("Note", null, new String[]{});
        return true;
    }

    /**
     * Deletes the note's local files through LocalFileManager first, then its row, and returns
     * true only if at least one row matched noteID. The file step runs even when no row matches,
     * and because it happens outside the database a rolled-back transaction does not bring the
     * files back.
     */
    public static boolean deleteNote(String noteID){

        if (null == CDADataSource.database)
            return false;

        LocalFileManager.deleteNote(noteID);

        return (0 != CDADataSource.database.delete("Note", "noteID = ?", new String[]{String.valueOf(noteID)}));
    }

    /**
     * Deletes each note by id inside one transaction and returns how many rows were actually
     * removed; for three notes where one id has no row, the result is 2. A null or empty list
     * returns 0 without opening a transaction.
     */
    public static int deleteNoteList(List<Note> dataList){
        int count = 0;

        if (null == dataList)
            return count;

        if (dataList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < dataList.size(); ++i) {
                if (NoteDataSource.deleteNote(dataList.get(i).noteID))
                    ++count;
            }
            // Reached only if the loop throws nothing, so endTransaction in the finally block
            // commits on success and rolls back every row deletion otherwise.
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    /**
     * Returns only the notes whose status is 0, filtered in Java after reading every row rather
     * than in the query, so its cost grows with the whole table.
     */
    public static List<Note> getAllDeletedNote(){

        List<Note> companyList = new ArrayList<>();

        if (null == CDADataSource.database)
            return companyList;

        Cursor cursor = CDADataSource.database.query("Note", NoteTable.ALL_COLUMNS, null, null, null,null, null);

        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and the empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note item = NoteTable.cursorToNote(cursor);
                if (item.status==0)
                    companyList.add(item);
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return companyList;
    }

    /**
     * Returns every Note row in the table's natural order, with no status or sync filter.
     */
    public static List<Note> getAllNote(){

        List<Note> companyList = new ArrayList<>();

        if (null == CDADataSource.database)
            return companyList;

        Cursor cursor = CDADataSource.database.query("Note", NoteTable.ALL_COLUMNS, null, null, null,null, null);


        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note item = NoteTable.cursorToNote(cursor);
                companyList.add(item);
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return companyList;
    }

    public static List<Note> getAllNotesNotSynched(){

        List<Note> companyList = new ArrayList<>();

        if (null == CDADataSource.database)
            return companyList;

        // Selects notes whose isSync is 0, ordered by noteType, then ascending priority, then
        // newest creationDate first; the attachment and meeting point queries use the same
        // ordering.
        Cursor cursor = CDADataSource.database.query("Note", NoteTable.ALL_COLUMNS, "isSync =? ", new String[]{String.valueOf(0)}, null, null, "noteType ASC, priority ASC, creationDate DESC");


        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note item = NoteTable.cursorToNote(cursor);
                companyList.add(item);
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return companyList;
    }

    /**
     * Looks up one note by noteID and returns the first matching row, or null when no row matches
     * or the database is not open.
     */
    public static Note getNoteById(String noteID){

        if (null == CDADataSource.database)
            return null;

        Note retVal=null;
        Cursor cursor = CDADataSource.database.query("Note", NoteTable.ALL_COLUMNS, "noteID=?", new String[]{noteID}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                retVal = NoteTable.cursorToNote(cursor);
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return retVal;
    }

    /**
     * Returns already synced notes (isSync 1) with status 1 for the given syncId whose stored
     * lastSyncDate is earlier than lastSyncDate. Rows with a NULL lastSyncDate never match,
     * because an SQL comparison with NULL is not true.
     */
    public static List<Note> getNoteCleanupList(String syncId, Date lastSyncDate){

        List<Note> theList = new ArrayList<>();

        if (null == CDADataSource.database)
            return theList;

        // Must use the same pattern as insertNote, because the query compares the stored dates as
        // text; with fixed-width fields running from year down to second, a later time sorts after
        // an earlier one when the digits are written alike.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        Cursor cursor = CDADataSource.database.query("Note", NoteTable.ALL_COLUMNS, "syncId =? AND isSync =? AND status =? AND lastSyncDate < ? ", new String[]{String.valueOf(syncId), "1", "1", df.format(lastSyncDate)}, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note item = NoteTable.cursorToNote(cursor);
                theList.add(item);
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return theList;
    }

    /**
     * Returns the notes whose atid column equals theAttachId, in the same order as
     * getAllNotesNotSynched; rows with status 0 are dropped unless includeDeleted is true.
     */
    public static List<Note> getNotesOfAttachment(String theAttachId, boolean includeDeleted){

        List<Note> list = new ArrayList<>();

        if (null == CDADataSource.database)
            return list;

        Cursor cursor = CDADataSource.database.query("Note",
                NoteTable.ALL_COLUMNS, "atid=?", new String[]{String.valueOf(theAttachId)}, null, null,
                "noteType ASC, priority ASC, creationDate DESC");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = NoteTable.cursorToNote(cursor);
                // With includeDeleted false, a note with status 0 is skipped and a note with any
                // other status, negative values included, is kept.
                if ( (includeDeleted) || (note.status != 0)){
                    list.add(note);
                }
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return list;
    }

    /**
     * Works like getNotesOfAttachment but matches the mpid column against theMPId.
     */
    public static List<Note> getNotesOfMeetingPoint(String theMPId, boolean includeDeleted){

        List<Note> list = new ArrayList<>();

        if (null == CDADataSource.database)
            return list;

        Cursor cursor = CDADataSource.database.query("Note",
                NoteTable.ALL_COLUMNS, "mpid=?", new String[]{String.valueOf(theMPId)}, null, null,
                "noteType ASC, priority ASC, creationDate DESC");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Note note = NoteTable.cursorToNote(cursor);
                if ( (includeDeleted) || (note.status != 0)){
                    list.add(note);
                }
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return list;
    }

    /**
     * Builds a full row from theNote, noteID included, and inserts it. Returns false for a null
     * note, a closed database, or an insert that reports -1 because SQLite rejected the row.
     */
    public static boolean insertNote(Note theNote){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        boolean result = false;

        if ( (null == theNote) || (null == CDADataSource.database))
            return result;

        ContentValues values = new ContentValues();

        values.put("noteID", theNote.noteID);
        values.put("pid", theNote.pid);
        values.put("ppid", theNote.ppid);
        values.put("mid", theNote.mid);

        values.put("mpid", theNote.mpid);
        values.put("atid", theNote.atid);
        values.put("hatid", theNote.hatid);
        values.put("status", theNote.status);

        // Nullable text fields get an explicit NULL, so the ContentValues always names every
        // column.
        if (theNote.description != null)
            values.put("description", theNote.description);
        else
            values.putNull("description");

        if (theNote.firstName != null)
            values.put("firstName", theNote.firstName);
        else
            values.putNull("firstName");

        if (theNote.lastName != null)
            values.put("lastName", theNote.lastName);
        else
            values.putNull("lastName");

        values.put("audioSize", theNote.audioSize);
        values.put("priority", theNote.priority);
        values.put("noteType", theNote.noteType);

        if (theNote.versionLabel != null)
            values.put("versionLabel", theNote.versionLabel);
        else
            values.putNull("versionLabel");

        // Dates are stored as formatted text in the shared pattern, and a null date becomes NULL.
        if (theNote.creationDate != null)
            values.put("creationDate", df.format(theNote.creationDate));
        else
            values.putNull("creationDate");

        if (theNote.modifiedDate != null)
            values.put("modifiedDate", df.format(theNote.modifiedDate));
        else
            values.putNull("modifiedDate");

        if (theNote.creatorName != null)
            values.put("creatorName", theNote.creatorName);
        else
            values.putNull("creatorName");

        if (theNote.hCreationDate != null)
            values.put("hCreationDate", df.format(theNote.hCreationDate));
        else
            values.putNull("hCreationDate");

        values.put("hasImages", theNote.hasImages);
        values.put("isPublic", theNote.isPublic);

        if (theNote.lastSyncDate != null)
            values.put("lastSyncDate", df.format(theNote.lastSyncDate));
        else
            values.putNull("lastSyncDate");

        values.put("isSync", theNote.isSync);
        values.put("modifiedId", theNote.modifiedId);

        if (theNote.modifiedName != null)
            values.put("modifiedName", theNote.modifiedName);
        else
            values.putNull("modifiedName");

        values.put("isNewFeed", theNote.isNewFeed);

        // insert returns the new row id, or -1 on failure, so any other value counts as success.
        result = (DB_ERROR != CDADataSource.database.insert("Note", null, values));
        return result;
    }
    /**
     * Inserts each note in one transaction and counts the inserts that did not return -1; a failed
     * row does not stop the rest, and only an exception rolls back the whole batch.
     */
    public static int insertNoteList(List<Note> inputList){
        int count = 0;
        if (null == inputList)
            return count;

        if (inputList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < inputList.size(); ++i) {
                if (NoteDataSource.insertNote(inputList.get(i)))
                    ++count;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }
    /**
     * Updates when a row with the note's noteID already exists and inserts otherwise, so a note
     * whose id is already stored is overwritten in place. The count query and the write are
     * separate statements; insertOrUpdateNoteList runs them inside its transaction.
     */
    public static boolean insertOrUpdateNote(Note inputData){

        if ( (null == inputData) || (null == CDADataSource.database))
            return false;

        int numberOfRows = 0;

        Cursor cursor = CDADataSource.database.query("Note", NoteTable.ALL_COLUMNS, "noteID=?", new String[]{String.valueOf(inputData.noteID)}, null, null, null);

        try {
            // Only the row count is needed, and the cursor is closed before the write begins.
            numberOfRows = cursor.getCount();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return (numberOfRows > 0) ? updateNote(inputData) : insertNote(inputData);
    }

    /**
     * Runs insertOrUpdateNote for each note inside one transaction and returns how many writes
     * reported success.
     */
    public static int insertOrUpdateNoteList(List<Note> inputList){
        int count = 0;
        if (null == inputList)
            return count;

        if (inputList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < inputList.size(); ++i) {
                if (NoteDataSource.insertOrUpdateNote(inputList.get(i)))
                    ++count;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    /**
     * Overwrites every column except noteID in the row that matches inputData.noteID. Returns
     * false when no row has that id, so it never creates a row.
     */
    public static boolean updateNote(Note inputData){

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        boolean result = false;

        if ( (null == inputData) || (null == CDADataSource.database))
            return result;

        ContentValues values = new ContentValues();

        values.put("pid", inputData.pid);
        values.put("ppid", inputData.ppid);
        values.put("mid", inputData.mid);
        values.put("mpid", inputData.mpid);

        values.put("atid", inputData.atid);
        values.put("hatid", inputData.hatid);
        values.put("status", inputData.status);

        if (inputData.description != null)
            values.put("description", inputData.description);
        else
            values.putNull("description");

        if (inputData.firstName != null)
            values.put("firstName", inputData.firstName);
        else
            values.putNull("firstName");

        if (inputData.lastName != null)
            values.put("lastName", inputData.lastName);
        else
            values.putNull("lastName");

        values.put("audioSize", inputData.audioSize);
        values.put("priority", inputData.priority);
        values.put("noteType", inputData.noteType);

        if (inputData.versionLabel != null)
            values.put("versionLabel", inputData.versionLabel);
        else
            values.putNull("versionLabel");

        if (inputData.creationDate != null)
            values.put("creationDate", df.format(inputData.creationDate));
        else
            values.putNull("creationDate");

        if (inputData.modifiedDate != null)
            values.put("modifiedDate", df.format(inputData.modifiedDate));
        else
            values.putNull("modifiedDate");

        if (inputData.creatorName != null)
            values.put("creatorName", inputData.creatorName);
        else
            values.putNull("creatorName");

        if (inputData.hCreationDate != null)
            values.put("hCreationDate", df.format(inputData.hCreationDate));
        else
            values.putNull("hCreationDate");

        values.put("hasImages", inputData.hasImages);
        values.put("isPublic", inputData.isPublic);

        // A missing sync date keeps the stored one
        if (inputData.lastSyncDate != null)
            values.put("lastSyncDate", df.format(inputData.lastSyncDate));

        values.put("isSync", inputData.isSync);
        values.put("modifiedId", inputData.modifiedId);

        if (inputData.modifiedName != null)
            values.put("modifiedName", inputData.modifiedName);
        else
            values.putNull("modifiedName");

        values.put("isNewFeed", inputData.isNewFeed);

        // update returns the number of changed rows, so 0 means the id was not found.
        result = (0 != CDADataSource.database.update("Note", values, "noteID=?", new String[]{String.valueOf(inputData.noteID)}));
        return result;
    }
    /**
     * Updates each note in one transaction and returns how many matched an existing row; a note
     * with an unknown id counts as a failure and is not inserted.
     */
    public static int updateNoteList(List<Note> inputList){
        int count = 0;
        if (null == inputList)
            return count;

        if (inputList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < inputList.size(); ++i) {
                if (NoteDataSource.updateNote(inputList.get(i)))
                    ++count;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

}
