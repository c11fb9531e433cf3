/*
 * Defines the SQLCipher table that stores attachment folders, with its column names and create
 * statement, and maps one cursor row back into an AttachmentFolder. onCreate runs the create
 * statement on a fresh database. onUpgrade either rebuilds the table or adds only the columns
 * introduced since the old schema version. cursorToAttachmentFolder looks up every column by name,
 * so the cursor must sit on a row that includes these columns, as ALL_COLUMNS provides.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Capability;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table class wrapping SQLiteDatabase
 * for {@link AttachmentFolder}
 * in database
 */
public class AttachmentFolderTable {

    /** table name **/
    public static final String TABLE_ATTACHMENTFOLDER = "AttachmentFolder";

    /** folder id column **/
    public static final String COLUMN_FID = "FID";
    /** CPID column **/
    public static final String COLUMN_CPID = "CPID";
    /** folder type column **/
    public static final String COLUMN_FOLDERTYPE = "FOLDERTYPE";
    /** last sync date column **/
    public static final String COLUMN_LASTSYNCDATE = "LASTSYNCDATE";
    /** name column **/
    public static final String COLUMN_NAME = "NAME";
    /** description column **/
    public static final String COLUMN_DESCR = "DESCR";
    /** synchronization id column **/
    public static final String COLUMN_SYNCID = "SYNCID";
    /** parent id column **/
    public static final String COLUMN_PARENTID = "PARENTID";
    /** MID column **/
    public static final String COLUMN_MID = "MID";
    /** MPID column **/
    public static final String COLUMN_MPID = "MPID";
    /** capabilities column **/
    public static final String COLUMN_CAPABILITIES = "CAPABILITIES";
    /** mediadir column **/
    public static final String COLUMN_MEDIADIR = "MEDIADIR";
    /** news feed column */
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";




    /** columns **/
    public static final String[] ALL_COLUMNS =
            new String[] { COLUMN_FID, COLUMN_CPID, COLUMN_FOLDERTYPE, COLUMN_LASTSYNCDATE,COLUMN_NAME,COLUMN_DESCR,
                    COLUMN_SYNCID, COLUMN_PARENTID, COLUMN_MID, COLUMN_MPID, COLUMN_CAPABILITIES, COLUMN_MEDIADIR, COLUMN_ISNEWFEED};

    /**
     * FID is the primary key, so only one row per folder id can be stored. CAPABILITIES comes
     * before MPID here but not in ALL_COLUMNS, which is harmless because reads look columns up by
     * name.
     */
    private static final String DATABASE_CREATE = "create table "
            + AttachmentFolderTable.TABLE_ATTACHMENTFOLDER
            + "(" + COLUMN_FID + " text primary key, "
            + COLUMN_CPID + " text, "
            + COLUMN_FOLDERTYPE + " integer, "
            + COLUMN_LASTSYNCDATE +" text, "
            + COLUMN_NAME +" text, "
            + COLUMN_DESCR +" text, "
            + COLUMN_SYNCID + " text, "
            + COLUMN_PARENTID + " text, "
            + COLUMN_MID +" text, "
            + COLUMN_CAPABILITIES +" text, "
            + COLUMN_MPID +" text, "
            + COLUMN_MEDIADIR +" integer, "
            + COLUMN_ISNEWFEED + " integer default 0 "
            + ");";

    /**
     * cursor to attachment folder
     * map from Cursor to  {@link AttachmentFolder}
     * @param cursor cursor
     * @return attachment folder {@link AttachmentFolder}
     */
    public static AttachmentFolder cursorToAttachmentFolder(Cursor cursor) {

        // A new formatter is built per call with the app's locale. Stored LASTSYNCDATE text must
        // follow this year-month-day hour:minute:second pattern to parse.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        AttachmentFolder folder = new AttachmentFolder();
        folder.fid = cursor.getString(cursor.getColumnIndex(COLUMN_FID));
        folder.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
        folder.folderType = cursor.getInt(cursor.getColumnIndex(COLUMN_FOLDERTYPE));

        // A null or malformed date makes parse throw. The folder then gets a null lastSyncDate
        // instead of the whole row failing.
        try {
            folder.lastSyncDate = dateFormat
                    .parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTSYNCDATE)));
        } catch (Exception e) {
            folder.lastSyncDate = null;
        }

        folder.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        folder.descr = cursor.getString(cursor.getColumnIndex(COLUMN_DESCR));
        folder.syncID = cursor.getString(cursor.getColumnIndex(COLUMN_SYNCID));

        // Flags are stored as integers, and any non-zero value reads as true.
        int mediadir = cursor.getInt(cursor.getColumnIndex(COLUMN_MEDIADIR));
        folder.isMediaDir = (mediadir != 0);

        int isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED));
        folder.isNewFeed = (isNewFeed != 0);

        // Columns added by later upgrades are read inside separate try blocks. A failure on one of
        // them leaves only that field null and keeps the rest of the row.
        try {
            folder.parentId = cursor.getString(cursor.getColumnIndex(COLUMN_PARENTID));
        } catch (Exception e) {
            folder.parentId = null;
        }
        try {
            folder.MID = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
        } catch (Exception e) {
            folder.MID = null;
        }
        try {
            folder.MPID = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
        } catch (Exception e) {
            folder.MPID = null;
        }
        // Capabilities are parsed from their stored text together with the folder's cpid, so cpid
        // must be read first. Any failure leaves capabilities null.
        try {
            folder.capabilities = Capability.fromString(cursor.getString(cursor.getColumnIndex(COLUMN_CAPABILITIES)), folder.cpid);
        } catch (Exception e) {
            folder.capabilities = null;
        }
        return folder;
    }

    /**
     * on create
     * @param database database
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * on upgrade
     * @param database database
     * @param oldVersion old version
     * @param newVersion new version
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {

        // Databases older than schema 4 are dropped and recreated with the full current schema,
        // losing all their rows. Newer ones keep their data and get only the columns they lack.
        if(oldVersion < 4) {
            Log.w(AttachmentFolderTable.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + AttachmentFolderTable.TABLE_ATTACHMENTFOLDER);
            onCreate(database);
        }else {
            // These are separate ifs, not else-ifs, so a database gets every step above its
            // version in turn. For example, upgrading from 20 adds CAPABILITIES (below 22),
            // MEDIADIR (below 30) and ISNEWFEED (below 65), but not MID, MPID or DESCR.
            if (oldVersion < 9) {
                //MID and MPID must be added to the database
                database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTFOLDER + " ADD COLUMN " + AttachmentFolderTable.COLUMN_MID + " text ");
                database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTFOLDER + " ADD COLUMN " + AttachmentFolderTable.COLUMN_MPID + " text ");
            }
            if (oldVersion < 17) {
                //description must be added to the database
                database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTFOLDER + " ADD COLUMN " + AttachmentFolderTable.COLUMN_DESCR + " text ");
            }
            if (oldVersion < 22) {
                //capabilities must be added to the database
                database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTFOLDER + " ADD COLUMN " + AttachmentFolderTable.COLUMN_CAPABILITIES + " text ");
            }
            if (oldVersion < 30) {
                // The default 0 makes existing rows read as not a media directory. ISNEWFEED below
                // works the same way for news feeds.
                database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTFOLDER + " ADD COLUMN " + AttachmentFolderTable.COLUMN_MEDIADIR + " integer default 0 ");
            }
            if(oldVersion < 65){
                database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTFOLDER + " ADD COLUMN " + AttachmentFolderTable.COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }

}
