/*
 * Defines the Note table in an SQLCipher database, maps one cursor row to a Note, and builds or
 * migrates the table across schema versions. The column constants are shared by the create
 * statement, the ALL_COLUMNS projection, cursorToNote's by-name lookups and the ALTER statements
 * in onUpgrade. A new column needs an entry in each place, plus its own version step in onUpgrade
 * for databases that already exist.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Note;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class NoteTable {
    // Database table
    public static final String TABLE_NOTE = "Note";
    public static final String COLUMN_NOTEID = "noteID";
    public static final String COLUMN_PID = "pid";
    public static final String COLUMN_PPID = "ppid";
    public static final String COLUMN_MID = "mid";
    public static final String COLUMN_MPID = "mpid";
    public static final String COLUMN_ATID = "atid";
    public static final String COLUMN_HATID = "hatid";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FIRSTNAME = "firstName";
    public static final String COLUMN_LASTNAME = "lastName";
    public static final String COLUMN_AUDIOSIZE = "audioSize";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_NOTETYPE = "noteType";
    public static final String COLUMN_VERSIONLABEL = "versionLabel";
    public static final String COLUMN_CREATIONDATE = "creationDate";
    public static final String COLUMN_MODIFIEDDATE = "modifiedDate";
    public static final String COLUMN_CREATORNAME = "creatorName";
    public static final String COLUMN_HCREATIONDATE = "hCreationDate";
    public static final String COLUMN_HASIMAGES = "hasImages";
    public static final String COLUMN_ISPUBLIC = "isPublic";
    public static final String COLUMN_LASTSYNCDATE = "lastSyncDate";
    public static final String COLUMN_SYNCID = "syncId";
    public static final String COLUMN_ISSYNC = "isSync";
    public static final String COLUMN_MODIFIEDID = "modifiedId";
    public static final String COLUMN_MODIFIEDNAME = "modifiedName";
    public static final String COLUMN_ARRAYOFPAGES = "arrayOfPages";
    public static final String COLUMN_AUDIOFILE = "audioFile";
    public static final String COLUMN_ISNEWFEED = "isNewFeed";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NOTE
            + "("
            + COLUMN_NOTEID + " text primary key, "
            + COLUMN_PID + " text, "
            + COLUMN_PPID + " text, "
            + COLUMN_MID + " text, "
            + COLUMN_MPID + " text, "
            + COLUMN_HATID + " text, "
            + COLUMN_ATID + " text, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_FIRSTNAME + " text, "
            + COLUMN_LASTNAME + " text, "
            + COLUMN_AUDIOSIZE + " integer, "
            + COLUMN_PRIORITY + " text, "
            + COLUMN_NOTETYPE + " integer, "
            + COLUMN_VERSIONLABEL + " text, "
            + COLUMN_CREATIONDATE + " text, "
            + COLUMN_MODIFIEDDATE + " text, "
            + COLUMN_CREATORNAME + " text, "
            + COLUMN_HCREATIONDATE + " text, "
            + COLUMN_HASIMAGES + " integer default 0, "
            + COLUMN_ISPUBLIC + " integer default 0, "
            + COLUMN_LASTSYNCDATE + " text, "
            + COLUMN_SYNCID + " text, "
            + COLUMN_ISSYNC + " integer default 0, "
            + COLUMN_MODIFIEDID + " text, "
            + COLUMN_MODIFIEDNAME + " text, "
            + COLUMN_ARRAYOFPAGES + " blob, "
            + COLUMN_AUDIOFILE + " blob, "
            + COLUMN_ISNEWFEED + " integer default 0 "
            + ");";

    /**
     * Projection listing every column cursorToNote reads. It orders atid before hatid while
     * DATABASE_CREATE has the reverse, which is harmless because every read looks the column up by
     * name.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_NOTEID,
            COLUMN_PID,
            COLUMN_PPID,
            COLUMN_MID,
            COLUMN_MPID,
            COLUMN_ATID,
            COLUMN_HATID,
            COLUMN_STATUS,
            COLUMN_DESCRIPTION,
            COLUMN_FIRSTNAME,
            COLUMN_LASTNAME,
            COLUMN_AUDIOSIZE,
            COLUMN_PRIORITY,
            COLUMN_NOTETYPE,
            COLUMN_VERSIONLABEL,
            COLUMN_CREATIONDATE,
            COLUMN_MODIFIEDDATE,
            COLUMN_CREATORNAME,
            COLUMN_HCREATIONDATE,
            COLUMN_HASIMAGES,
            COLUMN_ISPUBLIC,
            COLUMN_LASTSYNCDATE,
            COLUMN_SYNCID,
            COLUMN_ISSYNC,
            COLUMN_MODIFIEDID,
            COLUMN_MODIFIEDNAME,
            COLUMN_ARRAYOFPAGES,
            COLUMN_AUDIOFILE,
            COLUMN_ISNEWFEED
    };

    /**
     * Copies the cursor's current row into a new Note, so the cursor must already sit on a row.
     * Identifier and name columns are copied as strings, numeric columns as ints, and flags become
     * booleans. Dates are parsed with a formatter built per call, using LocaleManager.locale, and
     * the page array and audio file come back as raw bytes.
     */
    public static Note cursorToNote(Cursor cursor) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        Note note = new Note();
        note.noteID = cursor.getString(cursor.getColumnIndex(COLUMN_NOTEID));
        note.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
        note.ppid = cursor.getString(cursor.getColumnIndex(COLUMN_PPID));
        note.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
        note.mpid = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
        note.atid = cursor.getString(cursor.getColumnIndex(COLUMN_ATID));
        note.hatid = cursor.getString(cursor.getColumnIndex(COLUMN_HATID));
        note.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        note.description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
        note.firstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRSTNAME));
        note.lastName = cursor.getString(cursor.getColumnIndex(COLUMN_LASTNAME));
        note.audioSize = cursor.getInt(cursor.getColumnIndex(COLUMN_AUDIOSIZE));
        // Read as an int. onUpgrade re-creates this column as INTEGER DEFAULT 0 for databases
        // older than version 8.
        note.priority = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY));
        note.noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTETYPE));
        note.versionLabel = cursor.getString(cursor.getColumnIndex(COLUMN_VERSIONLABEL));
        // When the stored text cannot be parsed with the yyyy-MM-dd HH:mm:ss pattern, for example
        // an empty string, parse throws and only this field becomes null. The other date blocks
        // below follow the same rule.
        try {
            note.creationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATIONDATE)));
        } catch(Exception ex) {
            note.creationDate = null;
        }
        try {
            note.modifiedDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDDATE)));
        } catch(Exception ex) {
            note.modifiedDate = null;
        }
        note.creatorName = cursor.getString(cursor.getColumnIndex(COLUMN_CREATORNAME));
        try {
            note.hCreationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_HCREATIONDATE)));
        } catch(Exception ex) {
            note.hCreationDate = null;
        }
        // Stored 0 reads as false, and any other value, such as 1 or 5, reads as true. Rows that
        // never set these flags read false through the column default of 0.
        note.hasImages = cursor.getInt(cursor.getColumnIndex(COLUMN_HASIMAGES)) == 0 ? false : true;
        note.isPublic = cursor.getInt(cursor.getColumnIndex(COLUMN_ISPUBLIC)) == 0 ? false : true;
        try {
            note.lastSyncDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTSYNCDATE)));
        } catch(Exception ex) {
            note.lastSyncDate = null;
        }
        note.syncId = cursor.getString(cursor.getColumnIndex(COLUMN_SYNCID));
        note.isSync = cursor.getInt(cursor.getColumnIndex(COLUMN_ISSYNC)) == 0 ? false : true;
        note.modifiedId = cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDID));
        note.modifiedName = cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDNAME));
        // Both blobs are returned exactly as stored, with no decoding here. Their meaning is left
        // to the Note's users.
        note.arrayOfPages = cursor.getBlob(cursor.getColumnIndex(COLUMN_ARRAYOFPAGES));
        note.audioFile = cursor.getBlob(cursor.getColumnIndex(COLUMN_AUDIOFILE));
        note.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) == 0 ? false : true;

        return note;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Databases below version 5 are dropped and rebuilt from DATABASE_CREATE, losing all
        // notes. That schema already has every later column, so the else skips the incremental
        // steps that would otherwise re-add existing columns.
        if(oldVersion < 5) {
            Log.w(NoteTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTE);
            onCreate(database);
        } else {
            // Dropping and re-adding priority discards its previous values, so every existing note
            // ends up with priority 0.
            if(oldVersion < 8) {
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " DROP COLUMN " + COLUMN_PRIORITY);
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_PRIORITY + " INTEGER DEFAULT 0");
            }
            // The steps are separate ifs rather than else-ifs, so an old database passes through
            // every later step in order. Example: oldVersion 40 runs this block, then the 56 and
            // 65 steps, but not the 8 step, while oldVersion 60 runs only the 65 step.
            if(oldVersion < 44) {
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_ATID + " text ");
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_PPID + " text ");
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_VERSIONLABEL + " text ");
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_CREATORNAME + " text ");
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_HCREATIONDATE + " text ");
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_ISPUBLIC + " INTEGER DEFAULT 0 ");
            }
            // Adds hatid for databases from version 44 through 55, which already received the
            // other columns above.
            if(oldVersion < 56) {
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_HATID + " text ");
            }
            // Every path into this branch that is below 65 ends here, so any migrated Note table
            // gains isNewFeed with default 0.
            if(oldVersion < 65) {
                database.execSQL("ALTER TABLE " + TABLE_NOTE + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }
}
