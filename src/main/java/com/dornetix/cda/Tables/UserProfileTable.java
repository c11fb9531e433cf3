/*
 * Defines the per-user profile table keyed by PID, holding display flags, locale and time zone
 * text, permission flags and three lists of extra contacts. cursorToUserProfile turns a row into a
 * UserProfile: it reads integer flags as booleans and splits the list columns with
 * getListFromColumnSecondaryInfo. getStringForColumnSecondaryInfo builds the matching stored
 * string, so the two must use the same separator. onUpgrade rebuilds the table for very old
 * databases and otherwise only adds the photo flag column.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class UserProfileTable {
    public static final String TABLE_USER_PROFILE = "UserProfile";

    public static final String COLUMN_PID = "PID";
    public static final String COLUMN_OPEN_DOC_ANOTHER_WINDOW = "OpenDocLinkInAnotherWindow";
    public static final String COLUMN_REUSE_SAME_WINDOW = "ReuseSameWindowToOpenDocs";
    public static final String COLUMN_CULTURE_INFO = "CultureInfo";
    public static final String COLUMN_TIME_ZONE = "TimeZone";
    public static final String COLUMN_CAN_EDIT_SECONDARY_DATA = "ClientCanEditSecondaryData";
    public static final String COLUMN_COUNTRY_CODE = "CountryCode";
    public static final String COLUMN_OTHER_EMAILS = "OtherEmails";
    public static final String COLUMN_OTHER_PECS = "OtherPECs";
    public static final String COLUMN_OTHER_PHONES = "OtherPhones";
    public static final String COLUMN_CAN_CHANGE_PHOTO = "ClientCanChangePhoto";

    public static final String[] ALL_COLUMNS =
            { COLUMN_PID, COLUMN_OPEN_DOC_ANOTHER_WINDOW,
              COLUMN_REUSE_SAME_WINDOW, COLUMN_CULTURE_INFO,
              COLUMN_TIME_ZONE, COLUMN_CAN_EDIT_SECONDARY_DATA,
              COLUMN_COUNTRY_CODE, COLUMN_OTHER_EMAILS,
              COLUMN_OTHER_PECS, COLUMN_OTHER_PHONES,
              COLUMN_CAN_CHANGE_PHOTO };

    /**
     * Flag columns default to 0 and list columns to an empty string, so a row inserted without
     * them reads back as false and as an empty list.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_USER_PROFILE + "("
                    + COLUMN_PID + " text primary key, "
                    + COLUMN_OPEN_DOC_ANOTHER_WINDOW + " integer default 0, "
                    + COLUMN_REUSE_SAME_WINDOW + " integer default 0, "
                    + COLUMN_CULTURE_INFO + " text, "
                    + COLUMN_TIME_ZONE + " text, "
                    + COLUMN_COUNTRY_CODE + " text, "
                    + COLUMN_CAN_EDIT_SECONDARY_DATA + " integer default 0, "
                    + COLUMN_CAN_CHANGE_PHOTO + " integer default 0, "
                    + COLUMN_OTHER_EMAILS + " text default '', "
                    + COLUMN_OTHER_PECS + " text default '', "
                    + COLUMN_OTHER_PHONES + " text default '' "
                    + ");";

    /**
     * Each value is found by name, so the cursor must be on a row and include the columns in
     * ALL_COLUMNS; any non-zero flag reads as true.
     */
    public static UserProfile cursorToUserProfile(Cursor cursor) {
        UserProfile userProfile = new UserProfile();

        userProfile.PID = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
        userProfile.openDocLinkInAnotherWindow = cursor.getInt(cursor.getColumnIndex(COLUMN_OPEN_DOC_ANOTHER_WINDOW)) != 0;
        userProfile.reuseSameWindowToOpenDocs = cursor.getInt(cursor.getColumnIndex(COLUMN_REUSE_SAME_WINDOW)) != 0;
        userProfile.cultureInfo = cursor.getString(cursor.getColumnIndex(COLUMN_CULTURE_INFO));
        userProfile.timeZone = cursor.getString(cursor.getColumnIndex(COLUMN_TIME_ZONE));
        userProfile.clientCanEditSecondaryData = cursor.getInt(cursor.getColumnIndex(COLUMN_CAN_EDIT_SECONDARY_DATA)) != 0;
        userProfile.clientCanChangePhoto = cursor.getInt(cursor.getColumnIndex(COLUMN_CAN_CHANGE_PHOTO)) != 0;
        userProfile.countryCode = cursor.getString(cursor.getColumnIndex(COLUMN_COUNTRY_CODE));
        userProfile.otherEmails = getListFromColumnSecondaryInfo(cursor.getString(cursor.getColumnIndex(COLUMN_OTHER_EMAILS)));
        userProfile.otherPECs = getListFromColumnSecondaryInfo(cursor.getString(cursor.getColumnIndex(COLUMN_OTHER_PECS)));
        userProfile.otherPhones = getListFromColumnSecondaryInfo(cursor.getString(cursor.getColumnIndex(COLUMN_OTHER_PHONES)));

        return userProfile;
    }

    /**
     * Splits a stored list on the literal separator "--", so "a--b--c" gives [a, b, c]. Null or
     * empty input gives a new empty ArrayList. Any other input gives the fixed-size list from
     * Arrays.asList, on which items cannot be added or removed.
     */
    public static List<String> getListFromColumnSecondaryInfo(String columnString) {
        List<String> result = new ArrayList<>();

        if(columnString != null && !columnString.isEmpty()) {
            // String.split drops trailing empty strings, so "a--b--" also yields [a, b].
            result = Arrays.asList(columnString.split("--"));
        }

        return  result;
    }

    /**
     * Joins the list into one string with "--" between items, the inverse of
     * getListFromColumnSecondaryInfo. For example, [a, b, c] gives "a--b--c", a single item comes
     * back unchanged, and null or empty gives "". An item that itself contains "--" is read back
     * as several items.
     */
    public static String getStringForColumnSecondaryInfo(List<String> secondaryInfoList) {
        String result = "";

        if(secondaryInfoList != null && !secondaryInfoList.isEmpty()) {
            result = secondaryInfoList.get(0);

            if(secondaryInfoList.size() > 1) {
                for(int i = 1; i < secondaryInfoList.size(); i++) {
                    result = result + String.format("--%s", secondaryInfoList.get(i));
                }
            }
        }

        return result;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Below version 20 the table is dropped and rebuilt, losing stored profiles. Versions 20 to 23
     * only gain the photo flag, whose default 0 makes existing rows read false; version 24 and
     * later are left unchanged.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if(oldVersion < 20) {
            Log.w(UserProfileTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_PROFILE);
            onCreate(database);
        } else if(oldVersion < 24) {
            database.execSQL("ALTER TABLE " + TABLE_USER_PROFILE + " ADD COLUMN "
                    + COLUMN_CAN_CHANGE_PHOTO + " integer default 0 ");
        }
    }
}
