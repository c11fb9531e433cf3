/*
 * Defines the SQLCipher table of tags tied to meeting points and turns its rows into
 * MeetingPointTag objects. onCreate builds the table from DATABASE_CREATE, and onUpgrade rebuilds
 * it for databases older than version 14. cursorToMeetingPointTag maps one cursor row by column
 * name, so a query that projects ALL_COLUMNS supplies every column it reads.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.MeetingPointTag;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingPointTagTable {
    public static final String TABLE_MEETINGPOINTTAG = "MeetingPointTag";
    public static final String COLUMN_MPTAGID = "MPTAGID";
    public static final String COLUMN_MPID = "MPID";
    public static final String COLUMN_CPID = "CPID";
    public static final String COLUMN_CATID = "CATID";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_ISACTIVE = "ISACTIVE";
    public static final String COLUMN_ORDER = "TAGORDER";
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";
    public static final String[] ALL_COLUMNS = { COLUMN_MPTAGID, COLUMN_MPID, COLUMN_CPID, COLUMN_CATID,
            COLUMN_NAME, COLUMN_ISACTIVE, COLUMN_ORDER, COLUMN_ISNEWFEED };

    /**
     * No primary key is declared, so the table accepts repeated MPTAGID values; the three integer
     * columns get 0 when an insert omits them.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MEETINGPOINTTAG + "(" + COLUMN_MPTAGID + " text, " + COLUMN_MPID +" text, " + COLUMN_CPID + " text, " + COLUMN_CATID + " text, "
            + COLUMN_NAME + " text, " + COLUMN_ISACTIVE + " integer default 0, "
            + COLUMN_ORDER + " integer default 0, " + COLUMN_ISNEWFEED + " integer default 0 );";

    public static MeetingPointTag cursorToMeetingPointTag(Cursor cursor) {
        MeetingPointTag meetingPointTag = new MeetingPointTag();
        meetingPointTag.mptagid = cursor.getString(cursor.getColumnIndex(COLUMN_MPTAGID));
        meetingPointTag.mpid = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
        meetingPointTag.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
        meetingPointTag.catid = cursor.getString(cursor.getColumnIndex(COLUMN_CATID));
        meetingPointTag.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        // Any nonzero integer counts as true, so 0 maps to false and both 1 and 2 map to true.
        meetingPointTag.isActive = cursor.getInt(cursor.getColumnIndex(COLUMN_ISACTIVE))!=0;
        meetingPointTag.order = cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER));
        meetingPointTag.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED))!=0;
        return meetingPointTag;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion) {
        // Only databases below version 14 are touched: the table is dropped with all its rows and
        // rebuilt in the current layout, while version 14 and above leave it as it is.
        if (oldVersion< 14) {
            Log.w(MeetingPointTagTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETINGPOINTTAG);
            onCreate(database);
        }
    }
}
