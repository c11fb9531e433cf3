/*
 * Defines the SQLite table of communication items and maps a cursor row to a Communication. Each
 * item has a creation date, message and communication types, a status, a target person and
 * destination, and a feed flag. The table is created under the class's simple name, which equals
 * the CommunicationTable string used by the DROP and ALTER statements. After copying the columns,
 * the reader passes the filled object to Communication.setPriority. onUpgrade rebuilds schemas
 * older than version 40 and otherwise adds the columns introduced at versions 42 and 65.
 */
package com.dornetix.cda.Tables;

import android.database.Cursor;
import android.util.Log;

import com.dornetix.cda.Models.Communication;
import com.dornetix.cda.Utils.DateUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class CommunicationTable {

    /**
     * The constant and the class share the name CommunicationTable. Inside this class the bare
     * name means this String, while CommunicationTable.class means the class.
     */
    public static final String CommunicationTable = "CommunicationTable";

    public static final String COLUMN_ITEM_ID = "ItemID";
    public static final String COLUMN_CREATION_DATE = "CreationDate";
    public static final String COLUMN_MESSAGE_TYPE = "MessageType";
    public static final String COLUMN_TARGET_PID = "TargetPID";
    public static final String COLUMN_TARGET_TITLE = "TargetTitle";
    public static final String COLUMN_TARGET_FULL_NAME = "TargetFullName";
    public static final String COLUMN_STATUS = "Status";
    public static final String COLUMN_TARGET_DESTINATION = "TargetDestination";
    public static final String COLUMN_COMMUNICATION_TYPE = "CommunicationType";
    public static final String COLUMN_MID_SUBJECT = "MID_Subject";
    public static final String COLUMN_COMMUNICATION_NAME = "CommunicationName";
    public static final String COLUMN_COMMUNICATION_BODY = "CommunicationBody";
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";

    public static final String[] ALL_COLUMNS = {COLUMN_ITEM_ID, COLUMN_CREATION_DATE, COLUMN_MESSAGE_TYPE,
            COLUMN_TARGET_PID, COLUMN_TARGET_TITLE, COLUMN_TARGET_FULL_NAME, COLUMN_STATUS,
            COLUMN_TARGET_DESTINATION, COLUMN_COMMUNICATION_TYPE, COLUMN_MID_SUBJECT,
            COLUMN_COMMUNICATION_NAME, COLUMN_COMMUNICATION_BODY, COLUMN_ISNEWFEED};

    private static final String CREATE_TABLE = "create table " + CommunicationTable.class.getSimpleName()
            + "(" + COLUMN_ITEM_ID + " text primaty key, "
            + COLUMN_CREATION_DATE + " text, "
            + COLUMN_MESSAGE_TYPE + " integer, "
            + COLUMN_TARGET_PID + " text, "
            + COLUMN_TARGET_TITLE + " text, "
            + COLUMN_TARGET_FULL_NAME + " text, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_TARGET_DESTINATION + " text, "
            + COLUMN_COMMUNICATION_TYPE + " text, "
            + COLUMN_MID_SUBJECT + " text, "
            + COLUMN_COMMUNICATION_NAME + " text, "
            + COLUMN_COMMUNICATION_BODY + " text, "
            + COLUMN_ISNEWFEED + " integer default 0 );";

    /**
     * Returns null for a null cursor. Otherwise it reads the current row, which the caller must
     * already have positioned.
     */
    public static Communication cursorToCommunication(Cursor cursor) {
        if (null == cursor) {
            return null;
        }

        Communication communication = new Communication();
        communication.ItemID = cursor.getString(cursor.getColumnIndex(COLUMN_ITEM_ID));
        // This date is parsed with DateUtils.parseIsoDate, not the fixed yyyy-MM-dd HH:mm:ss
        // formatter the other tables use. The stored text must match what that helper parses.
        communication.CreationDate = DateUtils.parseIsoDate(cursor.getString(
                cursor.getColumnIndex(COLUMN_CREATION_DATE)));
        communication.MessageType = cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGE_TYPE));
        communication.TargetPID = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_PID));
        communication.TargetTitle = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_TITLE));
        communication.TargetFullName = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_FULL_NAME));
        communication.Status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        communication.TargetDestination = cursor.getString(cursor.getColumnIndex(COLUMN_TARGET_DESTINATION));
        communication.CommunicationType = cursor.getInt(cursor.getColumnIndex(COLUMN_COMMUNICATION_TYPE));
        communication.MID_Subject = cursor.getString(cursor.getColumnIndex(COLUMN_MID_SUBJECT));
        // Only exactly 1 gives true, and the column default of 0 makes rows inserted without it
        // false.
        communication.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) == 1;

        // Runs only after every column has been copied, so it receives the fully filled object.
        Communication.setPriority(communication);

        return communication;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * The else branch keeps the ALTER steps off a freshly recreated table, which already has every
     * column. With oldVersion 41 both ALTER blocks run, with 50 only the ISNEWFEED one, and with
     * 65 or later nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 40) {
            Log.w(CommunicationTable.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + CommunicationTable);
            onCreate(database);
        } else {
            if (oldVersion < 42) {
                database.execSQL("ALTER TABLE " + CommunicationTable
                        + " ADD COLUMN " + COLUMN_COMMUNICATION_NAME + " text ");
                database.execSQL("ALTER TABLE " + CommunicationTable
                        + " ADD COLUMN " + COLUMN_COMMUNICATION_BODY + " text ");
            }
            if (oldVersion < 65) {
                database.execSQL("ALTER TABLE " + CommunicationTable
                        + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }
}
