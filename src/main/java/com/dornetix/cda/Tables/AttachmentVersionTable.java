/*
 * Defines the SQLite table for attachment version rows in the encrypted database and turns a
 * cursor row into an AttachmentVersion model. The column constants feed the CREATE statement, the
 * ALL_COLUMNS projection and the cursor reader, so renaming one changes all three. onCreate builds
 * the table from scratch. onUpgrade either drops and rebuilds very old schemas or adds the columns
 * that later versions introduced. The reader turns integer flags into booleans and date text into
 * Date objects, and leaves a date null when it cannot be parsed.
 */
package com.dornetix.cda.Tables;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.AttachmentVersion;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AttachmentVersionTable {

    public static final String TABLE_ATTACHMENTVERSION = "AttachmentVersion";
    public static final String COLUMN_AVID = "AVID";
    public static final String COLUMN_HATID = "HATID";
    public static final String COLUMN_HCREATIONDATE = "HCREATIONDATE";
    public static final String COLUMN_HPERSONALVERSION = "HPERSONALVERSION";
    public static final String COLUMN_TOATID = "TOATID";
    public static final String COLUMN_ISSYNC = "ISSYNC";
    public static final String COLUMN_SYNCID = "SYNCID";
    public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
    public static final String COLUMN_LASTSYNCDATE = "LASTSYNCDATE";
    public static final String COLUMN_MODIFIEDDATE = "MODIFIEDDATE";
    public static final String COLUMN_AUTHOR = "AUTHOR";
    public static final String COLUMN_NOTE = "NOTE";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_ONLYLOCAL = "ONLYLOCAL";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_ORIGINALFILENAME = "ORIGINALFILENAME";
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";

    /**
     * Lists the columns in the same order as the CREATE statement. The reader looks each column up
     * by name, so the order here does not affect it.
     */
    public static final String[] ALL_COLUMNS = {COLUMN_AVID, COLUMN_HATID, COLUMN_HCREATIONDATE,
            COLUMN_HPERSONALVERSION, COLUMN_TOATID, COLUMN_ISSYNC, COLUMN_SYNCID, COLUMN_CREATIONDATE, COLUMN_LASTSYNCDATE,
            COLUMN_MODIFIEDDATE, COLUMN_AUTHOR, COLUMN_NOTE, COLUMN_STATUS, COLUMN_ONLYLOCAL, COLUMN_NAME,
            COLUMN_ORIGINALFILENAME, COLUMN_ISNEWFEED};

    /**
     * Dates are stored as text in the yyyy-MM-dd HH:mm:ss form the reader parses. ISSYNC,
     * ONLYLOCAL and ISNEWFEED default to 0, so rows inserted without them read back as false.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_ATTACHMENTVERSION + "(" + COLUMN_AVID
            + " text primary key, " + COLUMN_HATID
            + " text, " + COLUMN_HCREATIONDATE
            + " text, " + COLUMN_HPERSONALVERSION
            + " integer, " + COLUMN_TOATID
            + " text, " + COLUMN_ISSYNC
            + " integer default 0, " + COLUMN_SYNCID
            + " text, " + COLUMN_CREATIONDATE
            + " text, " + COLUMN_LASTSYNCDATE
            + " text, " + COLUMN_MODIFIEDDATE
            + " text, " + COLUMN_AUTHOR
            + " text, " + COLUMN_NOTE
            + " text, " + COLUMN_STATUS
            + " integer, " + COLUMN_ONLYLOCAL
            + " integer default 0, " + COLUMN_NAME
            + " text, " + COLUMN_ORIGINALFILENAME
            + " text, " + COLUMN_ISNEWFEED
            + " integer default 0 " + ");";

    /**
     * Copies the current row into a new AttachmentVersion without moving or closing the cursor, so
     * the caller must have placed the cursor on a row first.
     */
    public static AttachmentVersion cursorToAttachmentVersion(Cursor cursor) {
        AttachmentVersion attachmentVersion = null;
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // rows or threads.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        attachmentVersion = new AttachmentVersion();
        attachmentVersion.avid = cursor.getString(cursor.getColumnIndex(COLUMN_AVID));
        attachmentVersion.hatid = cursor.getString(cursor.getColumnIndex(COLUMN_HATID));
        // Only the exact value 1 gives true here, while isSync and onlyLocal treat any nonzero
        // value as true. A stored 2 reads as false here but true there.
        attachmentVersion.hPersonalVersion = (cursor.getInt(cursor.getColumnIndex(COLUMN_HPERSONALVERSION)) == 1);
        attachmentVersion.toAtid = cursor.getString(cursor.getColumnIndex(COLUMN_TOATID));
        attachmentVersion.isSync = cursor.getInt(cursor.getColumnIndex(COLUMN_ISSYNC)) == 0 ? false
                : true;
        attachmentVersion.syncId = cursor.getString(cursor.getColumnIndex(COLUMN_SYNCID));

        // A null column or text in another format makes parse throw, and the catch sets the field
        // to null. Each date has its own try, so one bad value leaves the others intact.
        try {
            attachmentVersion.hCreationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_HCREATIONDATE)));
        } catch (Exception e) {
            attachmentVersion.hCreationDate = null;
        }

        try {
            attachmentVersion.creationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATIONDATE)));
        } catch (Exception e) {
            attachmentVersion.creationDate = null;
        }

        try {
            attachmentVersion.lastSyncDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTSYNCDATE)));
        } catch (Exception e) {
            attachmentVersion.lastSyncDate = null;
        }

        try {
            attachmentVersion.modifiedDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDDATE)));
        } catch (Exception e) {
            attachmentVersion.modifiedDate = null;
        }

        attachmentVersion.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
        attachmentVersion.note = cursor.getString(cursor.getColumnIndex(COLUMN_NOTE));
        attachmentVersion.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        attachmentVersion.onlyLocal = cursor.getInt(cursor.getColumnIndex(COLUMN_ONLYLOCAL)) == 0 ? false
                : true;

        if (cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) == 1) {
            attachmentVersion.isNewFeed = true;
        } else {
            attachmentVersion.isNewFeed = false;
        }

        return attachmentVersion;
    }

    /**
     * DATABASE_CREATE already holds every column, so a new install needs none of the ALTER steps.
     */
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version checks run in ascending order and build on each other, so one call brings any
     * schema up to date. With oldVersion 30 only the last block runs and adds NAME and
     * ORIGINALFILENAME. With oldVersion 6 all three ALTER blocks run.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Schemas before version 6 are rebuilt and lose every row. The return matters: the
        // recreated table already has the columns the ALTER steps would add, and SQLite rejects
        // adding a column that exists.
        if (oldVersion < 6) {
            Log.w(AttachmentVersionTable.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENTVERSION);
            onCreate(database);
            return;
        }

        if (oldVersion < 7) {
            database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTVERSION
                    + " ADD COLUMN " + COLUMN_ONLYLOCAL + " string ");
        }
        if (oldVersion < 28) {
            database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTVERSION
                    + " ADD COLUMN " + COLUMN_HATID + " text ");
            database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTVERSION
                    + " ADD COLUMN " + COLUMN_HCREATIONDATE + " text ");
            // Existing rows get 1 here, which the reader turns into true.
            database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTVERSION
                    + " ADD COLUMN " + COLUMN_HPERSONALVERSION + " integer default 1 ");
        }
        if (oldVersion < 52) {
            database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTVERSION
                    + " ADD COLUMN " + COLUMN_NAME + " text ");
            database.execSQL("ALTER TABLE " + TABLE_ATTACHMENTVERSION
                    + " ADD COLUMN " + COLUMN_ORIGINALFILENAME + " text ");
        }
    }
}
