/*
 * Defines the SQLCipher table that stores one row per principal, keyed by PID, and converts a row
 * into a Principal model. The column constants feed three places that must stay in step:
 * ALL_COLUMNS for queries, DATABASE_CREATE for a fresh schema, and cursorToPrincipal for reading.
 * onCreate builds the table from DATABASE_CREATE. onUpgrade either rebuilds the table or adds the
 * columns introduced after the stored version, so a new column needs an entry in each of these
 * places plus a new upgrade step.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Principal;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PrincipalTable {
    public static final String TABLE_PRINCIPAL = "Principal";

    public static final String COLUMN_PID = "PID";
    public static final String COLUMN_PPID = "PPID";
    public static final String COLUMN_USERNAME = "userName";
    public static final String COLUMN_FIRSTNAME = "lastName";
    public static final String COLUMN_LASTNAME = "firstName";
    public static final String COLUMN_HASHEDPWD = "hashedPwd";
    public static final String COLUMN_ISENABLED = "isEnabled";
    public static final String COLUMN_EMAIL = "eMail";
    public static final String COLUMN_PEC = "pec";
    public static final String COLUMN_LASTSYNCDATE = "lastSyncDate";
    public static final String COLUMN_MASTERCODE = "masterCode";
    public static final String COLUMN_ATPROTECTIONID = "aTProtectionID";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_TWOSTEPCODE = "twoStepCode";
    public static final String COLUMN_BTDEVICEID = "bTDeviceID";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_EXPIRATIONDATE = "expireDate";
    public static final String COLUMN_PRESENCE = "presence";
    public static final String COLUMN_PRESENCE_MODE_ID = "presenceModeId";
    public static final String COLUMN_PRESENCE_NOTE = "presenceNote";
    public static final String COLUMN_PIN = "pin";
    public static final String COLUMN_ISNEWFEED = "isNewFeed";

    /**
     * cursorToPrincipal looks up every column by name, so queries that feed it should project all
     * of these; the order here only fixes the cursor's column order, not how the values are read.
     */
    public static final String[] ALL_COLUMNS =
            { COLUMN_PID, COLUMN_PPID, COLUMN_USERNAME, COLUMN_FIRSTNAME,
                    COLUMN_LASTNAME, COLUMN_HASHEDPWD, COLUMN_ISENABLED, COLUMN_EMAIL,
                    COLUMN_PEC, COLUMN_LASTSYNCDATE, COLUMN_STATUS, COLUMN_MASTERCODE,
                    COLUMN_ATPROTECTIONID, COLUMN_PHONE, COLUMN_TWOSTEPCODE,
                    COLUMN_BTDEVICEID, COLUMN_TITLE, COLUMN_EXPIRATIONDATE,
                    COLUMN_PRESENCE, COLUMN_PRESENCE_MODE_ID, COLUMN_PRESENCE_NOTE, COLUMN_PIN,
                    COLUMN_ISNEWFEED };

    /**
     * Full current schema, used for new installs and after a destructive upgrade. It already holds
     * every column that onUpgrade adds with ALTER TABLE, since a rebuilt table skips those steps.
     * isNewFeed defaults to 0, so rows inserted without it read back as false.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_PRINCIPAL + "("
                    + COLUMN_PID + " text primary key, "
                    + COLUMN_PPID + " text, "
                    + COLUMN_USERNAME + " text, "
                    + COLUMN_FIRSTNAME + " text, "
                    + COLUMN_LASTNAME + " text, "
                    + COLUMN_ISENABLED + " numeric, "
                    + COLUMN_HASHEDPWD + " text, "
                    + COLUMN_EMAIL + " text, "
                    + COLUMN_PEC + " text, "
                    + COLUMN_LASTSYNCDATE + " text, "
                    + COLUMN_MASTERCODE + " text, "
                    + COLUMN_ATPROTECTIONID + " integer, "
                    + COLUMN_STATUS + " integer, "
                    + COLUMN_PHONE + " text, "
                    + COLUMN_TWOSTEPCODE + " integer, "
                    + COLUMN_BTDEVICEID + " text, "
                    + COLUMN_TITLE + " text, "
                    + COLUMN_EXPIRATIONDATE + " text, "
                    + COLUMN_PRESENCE + " integer, "
                    + COLUMN_PRESENCE_MODE_ID + " text, "
                    + COLUMN_PRESENCE_NOTE + " text, "
                    + COLUMN_PIN + " text, "
                    + COLUMN_ISNEWFEED + " integer default 0 "
                    + ");";

    /**
     * Reads the row the cursor is currently on and finds each value by column name rather than by
     * position; the caller positions the cursor. Integer flags become booleans by treating any
     * non-zero value as true, so 1 or 2 give true and 0 gives false.
     */
    public static Principal cursorToPrincipal(Cursor cursor) {
        // Dates are held as text in this pattern, e.g. 2020-03-05 14:07:00; a new formatter is
        // built on every call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        Principal principal = new Principal();

        principal.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
        principal.ppid = cursor.getString(cursor.getColumnIndex(COLUMN_PPID));
        principal.userName = cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME));
        principal.firstName = cursor.getString(cursor.getColumnIndex(COLUMN_FIRSTNAME));
        principal.lastName = cursor.getString(cursor.getColumnIndex(COLUMN_LASTNAME));
        principal.hashedPwd = cursor.getString(cursor.getColumnIndex(COLUMN_HASHEDPWD));
        principal.eMail = cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL));
        int isEnabledInt = cursor.getInt(cursor.getColumnIndex(COLUMN_ISENABLED));
        principal.isEnabled = isEnabledInt != 0;
        principal.pec = cursor.getString(cursor.getColumnIndex(COLUMN_PEC));
        // A null or unparseable lastSyncDate makes parse throw, and the catch turns that into a
        // null date instead of failing the whole row.
        try {
            principal.lastSyncDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTSYNCDATE)));
        } catch (Exception ignored) {
            principal.lastSyncDate = null;
        }
        principal.aTProtectionID = cursor.getInt(cursor.getColumnIndex(COLUMN_ATPROTECTIONID));
        principal.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        principal.masterCode = cursor.getString(cursor.getColumnIndex((COLUMN_MASTERCODE)));
        principal.phone = cursor.getString(cursor.getColumnIndex((COLUMN_PHONE)));
        principal.twoStepCode = cursor.getInt(cursor.getColumnIndex((COLUMN_TWOSTEPCODE)));
        principal.bTDeviceID = cursor.getString(cursor.getColumnIndex((COLUMN_BTDEVICEID)));
        principal.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));

        // Same fallback as lastSyncDate: rows that existed before the expireDate column was added
        // hold null there and come back with a null expirationDate.
        try {
            principal.expirationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_EXPIRATIONDATE)));
        } catch (Exception ignored) {
            principal.expirationDate = null;
        }

        principal.presence = cursor.getInt(cursor.getColumnIndex(COLUMN_PRESENCE)) != 0;
        principal.presenceModeId = cursor.getString(cursor.getColumnIndex(COLUMN_PRESENCE_MODE_ID));
        principal.presenceNote = cursor.getString(cursor.getColumnIndex(COLUMN_PRESENCE_NOTE));
        principal.pin = cursor.getString(cursor.getColumnIndex(COLUMN_PIN));
        principal.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;

        return principal;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Applies schema changes for the stored version oldVersion; newVersion is only used in the log
     * message.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Below version 4 the table is dropped and rebuilt from DATABASE_CREATE, and all rows are
        // lost. The else keeps the ALTER steps off the rebuilt table, which already has those
        // columns, and adding them again would fail.
        if(oldVersion < 4) {
            Log.w(PrincipalTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRINCIPAL);
            onCreate(database);
        }else {
            // Each step is a separate if rather than else-if, so an older database gets every
            // later column in order. For example, oldVersion 45 skips the title and presence steps
            // and runs the expireDate, pin and isNewFeed steps.
            if(oldVersion < 10) {
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_TITLE + " text ");
            }
            // These three columns are added without defaults, so existing rows hold null in them.
            if(oldVersion < 41) {
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_PRESENCE + " integer ");
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_PRESENCE_MODE_ID + " text ");
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_PRESENCE_NOTE + " text ");
            }
            if(oldVersion < 49) {
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_EXPIRATIONDATE + " text ");
            }
            if(oldVersion < 55) {
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_PIN + " text ");
            }
            // The default 0 makes existing rows read back isNewFeed as false, the same as new rows
            // created from DATABASE_CREATE.
            if(oldVersion < 65) {
                database.execSQL("ALTER TABLE " + TABLE_PRINCIPAL + " ADD COLUMN "
                        + COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }
}
