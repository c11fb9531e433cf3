/*
 * Defines the SQLite table that stores numbered audio chunks as base64 text and maps a cursor row
 * back to an AudioChunk. Each row is keyed by a text id and carries mid, mpid and srid references,
 * a chunk number, a retry count and deleted and last flags. onUpgrade rebuilds the table for
 * schemas before 47 and, for version 47 only, adds the deleted flag column.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.AudioChunk;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AudioChunkTable {

    public static final String TABLE_AUDIOCHUNK = "AudioChunk";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MID = "mid";
    public static final String COLUMN_MPID = "mpid";
    public static final String COLUMN_SRID = "srid";
    public static final String COLUMN_CHUNKNUMBER = "chunkNumber";
    public static final String COLUMN_AUDIOBASE64 = "audioBase64";
    public static final String COLUMN_RETRY = "retry";
    /**
     * The stored column name is "idDeleted", which differs from the constant's name. Any SQL or
     * cursor lookup must go through this constant.
     */
    public static final String COLUMN_ISDELETED = "idDeleted";
    public static final String COLUMN_ISLAST = "isLast";

    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_MID, COLUMN_MPID,
            COLUMN_SRID, COLUMN_CHUNKNUMBER, COLUMN_AUDIOBASE64, COLUMN_RETRY, COLUMN_ISDELETED, COLUMN_ISLAST};

    /**
     * The column order here differs from ALL_COLUMNS, with the audio text last. The reader looks
     * columns up by name, so this has no effect on it.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_AUDIOCHUNK + "(" + COLUMN_ID
            + " text primary key, " + COLUMN_MID
            + " text, " + COLUMN_MPID
            + " text, " + COLUMN_SRID
            + " text, " + COLUMN_CHUNKNUMBER
            + " integer, " + COLUMN_RETRY
            + " integer, " + COLUMN_ISDELETED
            + " integer default 0, " + COLUMN_ISLAST
            + " integer default 0, " + COLUMN_AUDIOBASE64
            + " text );";

    public static AudioChunk cursorToAudioChunk(Cursor cursor) {
        AudioChunk audioChunk = null;

        audioChunk = new AudioChunk();
        audioChunk.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        audioChunk.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
        audioChunk.mpid = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
        audioChunk.srid = cursor.getString(cursor.getColumnIndex(COLUMN_SRID));
        audioChunk.chunkNumber = cursor.getInt(cursor.getColumnIndex(COLUMN_CHUNKNUMBER));
        audioChunk.retry = cursor.getInt(cursor.getColumnIndex(COLUMN_RETRY));
        // Any nonzero value reads as true, and the column defaults of 0 make unset flags false.
        audioChunk.isDeleted = cursor.getInt(cursor.getColumnIndex(COLUMN_ISDELETED)) != 0;
        audioChunk.isLast = cursor.getInt(cursor.getColumnIndex(COLUMN_ISLAST)) != 0;
        audioChunk.audioBase64 = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIOBASE64));

        return audioChunk;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Because of the else-if, a table rebuilt for oldVersion below 47 skips the ALTER, since the
     * CREATE statement already has the deleted column. Only oldVersion 47 takes the second branch;
     * 48 or later changes nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 47) {
            Log.w(AudioChunkTable.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIOCHUNK);
            onCreate(database);
        } else if (oldVersion < 48) {
            Log.w(AudioChunk.class.getName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion + ", which will add the column IsDeleted");

            database.execSQL("ALTER TABLE " + TABLE_AUDIOCHUNK
                    + " ADD COLUMN " + COLUMN_ISDELETED + " integer default 0");
        }
    }
}
