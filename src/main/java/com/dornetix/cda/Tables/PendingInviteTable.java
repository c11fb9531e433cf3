/*
 * Defines the PendingInvites table in an SQLCipher database and maps one cursor row to a
 * PendingInvite. The constants, the create statement, ALL_COLUMNS and cursorToPendingInvite all
 * refer to the same stored column strings, so they must stay in step. onUpgrade has only a rebuild
 * step, with no column-by-column migration.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.PendingInvite;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PendingInviteTable {
    // Database table
    public static final String TABLE_PENDING_INVITE = "PendingInvites";
    /**
     * Each constant's value differs from its own name; for example, COLUMN_MID holds "type" and
     * COLUMN_MEETINGDATE holds "createdOn". SQL and cursor lookups use only the values, so callers
     * should refer to columns through these constants.
     */
    public static final String COLUMN_INVITEID = "conversationID";
    public static final String COLUMN_MID = "type";
    public static final String COLUMN_MEETINGTITLE = "state";
    public static final String COLUMN_MEETINGDESCR = "topic";
    public static final String COLUMN_COMPANYNAME = "path";
    public static final String COLUMN_CATEGORY = "cpid";
    public static final String COLUMN_MEETINGSTATUS = "targetTableName";
    public static final String COLUMN_INVITETYPE = "targetTableKeyName";
    public static final String COLUMN_ENABLEINVITEMAYBEOPTION = "targetTableKeyValue";
    public static final String COLUMN_MEETINGDATE = "createdOn";
    public static final String COLUMN_INVITEDATE = "createdBy";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PENDING_INVITE
            + "("
            + COLUMN_INVITEID + " text primary key, "
            + COLUMN_MID + " text, "
            + COLUMN_MEETINGTITLE + " text, "
            + COLUMN_MEETINGDESCR + " text, "
            + COLUMN_COMPANYNAME + " text, "
            + COLUMN_CATEGORY + " text, "
            + COLUMN_MEETINGSTATUS + " integer default 0, "
            + COLUMN_INVITETYPE + " text, "
            + COLUMN_ENABLEINVITEMAYBEOPTION + " integer default 0, "
            + COLUMN_MEETINGDATE + " text, "
            + COLUMN_INVITEDATE + " text "
            + ");";

    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_INVITEID,
            COLUMN_MID,
            COLUMN_MEETINGTITLE,
            COLUMN_MEETINGDESCR,
            COLUMN_COMPANYNAME,
            COLUMN_CATEGORY,
            COLUMN_MEETINGSTATUS,
            COLUMN_INVITETYPE,
            COLUMN_ENABLEINVITEMAYBEOPTION,
            COLUMN_MEETINGDATE,
            COLUMN_INVITEDATE
    };

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Unlike the
     * other tables, which use LocaleManager.locale, this formatter always uses Locale.ITALY.
     */
    public static PendingInvite cursorToPendingInvite(Cursor cursor) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        PendingInvite pendingInvite = new PendingInvite();
        pendingInvite.inviteId = cursor.getString(cursor.getColumnIndex(COLUMN_INVITEID));
        pendingInvite.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
        pendingInvite.meetingTitle = cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGTITLE));
        pendingInvite.meetingDescr = cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGDESCR));
        pendingInvite.companyName = cursor.getString(cursor.getColumnIndex(COLUMN_COMPANYNAME));
        pendingInvite.category = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY));
        pendingInvite.meetingStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_MEETINGSTATUS));
        pendingInvite.inviteType = cursor.getString(cursor.getColumnIndex(COLUMN_INVITETYPE));
        // A value that cannot be parsed with yyyy-MM-dd HH:mm:ss, such as an empty string, makes
        // parse throw, and only meetingDate becomes null. inviteDate below is handled the same
        // way.
        try {
            pendingInvite.meetingDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGDATE)));
        } catch(Exception ex) {
            pendingInvite.meetingDate = null;
        }
        try {
            pendingInvite.inviteDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_INVITEDATE)));
        } catch(Exception ex) {
            pendingInvite.inviteDate = null;
        }
        // 0 gives false and any other value gives true. The column defaults to 0, so the option is
        // off unless it was stored as non-zero.
        pendingInvite.enableInviteMaybeOption = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLEINVITEMAYBEOPTION)) == 0 ? false : true;

        return pendingInvite;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any database older than version 59 loses all pending invites when the table is dropped
        // and rebuilt. From 59 onward nothing changes, so a future column needs its own step here.
        if(oldVersion < 59) {
            Log.w(PendingInviteTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_INVITE);
            onCreate(database);
        }
    }
}
