/*
 * Defines the News table in an SQLCipher database, turns one of its rows into a News object, and
 * creates or migrates the table. The column constants feed the create statement, the ALL_COLUMNS
 * projection and the by-name lookups in cursorToNews. A column added here must therefore line up
 * in all three and get a step in onUpgrade.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.News;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class NewsTable {
    // Database table
    public static final String TABLE_NEWS = "News";
    public static final String COLUMN_INID = "INID";
    public static final String COLUMN_SHORTDESCR = "shortDescr";
    public static final String COLUMN_LONGDESCR = "longDescr";
    public static final String COLUMN_INFOTYPE = "infoType";
    public static final String COLUMN_VALIDITYTYPE = "validityType";
    public static final String COLUMN_VALIDITYDATE = "validityDate";
    public static final String COLUMN_EXPIRATIONDATE = "expirationDate";
    public static final String COLUMN_CREATEDON = "createdOn";
    public static final String COLUMN_MODIFIEDON = "modifiedOn";
    public static final String COLUMN_ISMODAL = "isModal";
    public static final String COLUMN_ISREAD = "isRead";
    public static final String COLUMN_MODIFIED = "modified";
    public static final String COLUMN_ISNEWFEED = "isNewFeed";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NEWS
            + "("
            + COLUMN_INID + " text primary key, "
            + COLUMN_SHORTDESCR + " text, "
            + COLUMN_LONGDESCR + " text, "
            + COLUMN_INFOTYPE + " integer, "
            + COLUMN_VALIDITYTYPE + " integer, "
            + COLUMN_VALIDITYDATE + " text, "
            + COLUMN_EXPIRATIONDATE + " text, "
            + COLUMN_CREATEDON + " text, "
            + COLUMN_MODIFIEDON + " text, "
            + COLUMN_ISMODAL + " integer default 0, "
            + COLUMN_ISREAD + " integer default 0, "
            + COLUMN_MODIFIED + " integer default 0, "
            + COLUMN_ISNEWFEED + " integer default 0 "
            + ");";

    /**
     * Projection covering every column cursorToNews reads. That method finds each column by name,
     * so the order here does not affect the mapping.
     */
    public static final String[] ALL_COLUMNS = new String[]{
            COLUMN_INID,
            COLUMN_SHORTDESCR,
            COLUMN_LONGDESCR,
            COLUMN_INFOTYPE,
            COLUMN_VALIDITYTYPE,
            COLUMN_VALIDITYDATE,
            COLUMN_EXPIRATIONDATE,
            COLUMN_CREATEDON,
            COLUMN_MODIFIEDON,
            COLUMN_ISMODAL,
            COLUMN_ISREAD,
            COLUMN_MODIFIED,
            COLUMN_ISNEWFEED
    };

    /**
     * Reads the row the cursor currently points at, so the caller must have moved the cursor onto
     * a row first. A new formatter is built on each call, so no formatter state is shared between
     * calls.
     */
    public static News cursorToNews(Cursor cursor) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        News news = new News();
        news.INID = cursor.getString(cursor.getColumnIndex(COLUMN_INID));
        news.shortDescr = cursor.getString(cursor.getColumnIndex(COLUMN_SHORTDESCR));
        news.longDescr = cursor.getString(cursor.getColumnIndex(COLUMN_LONGDESCR));
        news.infoType = cursor.getInt(cursor.getColumnIndex(COLUMN_INFOTYPE));
        news.validityType = cursor.getInt(cursor.getColumnIndex(COLUMN_VALIDITYTYPE));
        // A stored value that does not match yyyy-MM-dd HH:mm:ss, such as an empty string, makes
        // parse throw. The catch then leaves only this date null instead of failing the whole row,
        // and the same holds for the next three dates.
        try {
            news.validityDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_VALIDITYDATE)));
        } catch (Exception ex) {
            news.validityDate = null;
        }
        try {
            news.expirationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_EXPIRATIONDATE)));
        } catch (Exception ex) {
            news.expirationDate = null;
        }
        try {
            news.createdOn = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDON)));
        } catch (Exception ex) {
            news.createdOn = null;
        }
        try {
            news.modifiedOn = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDON)));
        } catch (Exception ex) {
            news.modifiedOn = null;
        }
        // Any non-zero value reads as true: 0 gives false, while 1 or 2 give true. The flag
        // columns default to 0, so a row inserted without them reads as false.
        news.isRead = cursor.getInt(cursor.getColumnIndex(COLUMN_ISREAD)) == 0 ? false : true;
        news.isModal = cursor.getInt(cursor.getColumnIndex(COLUMN_ISMODAL)) == 0 ? false : true;
        news.modified = cursor.getInt(cursor.getColumnIndex(COLUMN_MODIFIED)) == 0 ? false : true;
        news.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) == 0 ? false : true;

        return news;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Below version 17 the table is dropped and rebuilt, which loses every row.
        // DATABASE_CREATE already includes isNewFeed, so the else keeps the ADD COLUMN from
        // running on a table that has it.
        if(oldVersion < 17) {
            Log.w(NewsTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
            onCreate(database);
        } else {
            // Example: an old version of 40 skips the rebuild and only gains isNewFeed with
            // default 0, while version 65 or above changes nothing.
            if(oldVersion < 65) {
                database.execSQL("ALTER TABLE " + TABLE_NEWS + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }
}
