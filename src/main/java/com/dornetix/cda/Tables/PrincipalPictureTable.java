/*
 * Defines the PrincipalPicture table in an SQLCipher database, maps one cursor row to a
 * PrincipalPicture, and creates or migrates the table. The column constants are shared by the
 * create statement, ALL_COLUMNS, the cursor mapping and the ALTER in onUpgrade.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.PrincipalPicture;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PrincipalPictureTable {
    // Database table
    public static final String TABLE_PRINCIPALPICTURE = "PrincipalPicture";
    public static final String COLUMN_PPID = "PPID";
    public static final String COLUMN_FILENAME = "FILENAME";
    public static final String COLUMN_EXTENSION = "EXTENSION";
    public static final String COLUMN_CONTENTTYPE = "CONTENTTYPE";
    public static final String COLUMN_B64IMAGE = "B64IMAGE";
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PRINCIPALPICTURE
            + "("
            + COLUMN_PPID + " text primary key, "
            + COLUMN_FILENAME + " text, "
            + COLUMN_EXTENSION + " text, "
            + COLUMN_CONTENTTYPE + " text, "
            + COLUMN_B64IMAGE + " blob, "
            + COLUMN_ISNEWFEED + " integer default 0 "
            + ");";

    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_PPID,
            COLUMN_FILENAME,
            COLUMN_EXTENSION,
            COLUMN_CONTENTTYPE,
            COLUMN_B64IMAGE,
            COLUMN_ISNEWFEED
    };

    /**
     * Returns either a fully read object or, after any exception while reading, a fresh
     * PrincipalPicture holding none of the row's values. Fields already copied before the failure
     * are thrown away with the first instance. The cursor must already be on a row.
     */
    public static PrincipalPicture cursorToPrincipalPicture(Cursor cursor) {
        PrincipalPicture principalPicture = null;
        try {
            principalPicture = new PrincipalPicture();
            principalPicture.PPID = cursor.getString(cursor.getColumnIndex(COLUMN_PPID));
            principalPicture.fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME));
            principalPicture.extension = cursor.getString(cursor.getColumnIndex(COLUMN_EXTENSION));
            principalPicture.contentType = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENTTYPE));
            // Bytes are returned as stored, with no decoding here, even though the column name
            // refers to base64.
            principalPicture.b64Image = cursor.getBlob(cursor.getColumnIndex(COLUMN_B64IMAGE));
            principalPicture.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) == 0 ? false : true;
        } catch(Exception ex) {
            principalPicture = new PrincipalPicture();
        }

        return principalPicture;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Below version 19 the table is dropped and rebuilt, which already includes ISNEWFEED.
        // Versions 19 to 64 only gain that column with default 0, and version 65 or above changes
        // nothing.
        if(oldVersion < 19) {
            Log.w(PrincipalPictureTable.class.getSimpleName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRINCIPALPICTURE);
            onCreate(database);
        } else {
            if(oldVersion < 65) {
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPALPICTURE + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }
}
