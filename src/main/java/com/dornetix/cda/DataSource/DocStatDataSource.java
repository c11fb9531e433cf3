/*
 * Stores DocStat records in the DocStat table of the shared CDADataSource.database: atid, pid,
 * pageStats, openDate and the mails, prints and downloads counters. Update, upsert, delete and
 * lookup find rows by the _id column, matched against DocStat.id. The single-row writers build the
 * same ContentValues, with openDate formatted as text in LocaleManager.locale. Each List method
 * repeats one single-row call inside one transaction and returns how many calls succeeded. A null
 * database makes every method return false, 0, null or an empty list.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.DocStat;
import com.dornetix.cda.Tables.DocStatTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class DocStatDataSource
{

    /**
     * insert returns -1 on failure; any other value is the new row id.
     */
    private static final int DB_ERROR = -1;

    public static boolean insertDocStat(DocStat docStat)
    {
        // openDate is written as zero-padded text in LocaleManager.locale; updateDocStat uses the
        // same pattern, so both paths store the same form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        boolean retValue = false;

        if (docStat != null && CDADataSource.database != null)
        {
            // insert does not set _id, so the stored row's _id is assigned by the table rather
            // than taken from docStat.id.
            ContentValues values = new ContentValues();
            values.put("atid", docStat.atid);
            values.put("pid", docStat.pid);
            // pageStats and openDate become SQL NULL when absent, while the counters are stored as
            // they are.
            if (docStat.pageStats != null)
                values.put("pageStats", docStat.pageStats);
            else
                values.putNull("pageStats");

            if (docStat.openDate != null)
                values.put("openDate", simpleDateFormat.format(docStat.openDate));
            else
                values.putNull("openDate");

            values.put("mails", docStat.mails);
            values.put("prints", docStat.prints);
            values.put("downloads", docStat.downloads);

            if (CDADataSource.database.insert("DocStat", null, values) != DB_ERROR)
            {
                retValue = true;
            }

        }
        return retValue;
    }

    /**
     * Batch insert in one transaction; returns the number of items inserted, counting null items
     * as failures.
     */
    public static int insertDocStatList(List<DocStat> docStatList)
    {
        if (docStatList == null || docStatList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < docStatList.size(); i++)
            {
                if (insertDocStat(docStatList.get(i)))
                    retValue++;
            }

            // Skipped if an insert throws, in which case endTransaction rolls back the whole
            // batch.
            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Chooses update when a row whose _id equals docStat.id exists, and insert otherwise,
     * returning that call's result.
     */
    public static boolean insertOrUpdateDocStat(DocStat docStat)
    {
        if (docStat == null || CDADataSource.database == null)
            return false;

        //checks if record already exists
        try (Cursor cursorExistingVersion = CDADataSource.database.query("DocStat", DocStatTable.ALL_COLUMNS,
                "_id=?",
                new String[]{String.valueOf(docStat.id)}, null, null, null);)
        {
            int numRows = cursorExistingVersion.getCount();

            if (numRows > 0)
                return updateDocStat(docStat);
            else
                return insertDocStat(docStat);

        }

    }

    /**
     * Upserts each item in one transaction and counts successes of either kind.
     */
    public static int insertOrUpdateDocStatList(List<DocStat> docStatList)
    {
        if (docStatList == null || docStatList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < docStatList.size(); i++)
            {
                if (insertOrUpdateDocStat(docStatList.get(i)))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Rewrites every column except _id on the row whose _id equals docStat.id; returns true only
     * when a row matched.
     */
    public static boolean updateDocStat(DocStat docStat)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        boolean retValue = false;

        if (docStat != null && CDADataSource.database != null)
        {
            ContentValues values = new ContentValues();
            values.put("atid", docStat.atid);
            values.put("pid", docStat.pid);
            if (docStat.pageStats != null)
                values.put("pageStats", docStat.pageStats);
            else
                values.putNull("pageStats");

            if (docStat.openDate != null)
                values.put("openDate", simpleDateFormat.format(docStat.openDate));
            else
                values.putNull("openDate");

            values.put("mails", docStat.mails);
            values.put("prints", docStat.prints);
            values.put("downloads", docStat.downloads);

            // 0 affected rows means no row has this id, and nothing is inserted in that case.
            if (CDADataSource.database.update("DocStat", values, "_id=?", new String[]{String.valueOf(docStat.id)}) != 0)
            {
                retValue = true;
            }

        }
        return retValue;
    }

    /**
     * Batch update under one transaction; items with no matching _id count as failures.
     */
    public static int updateDocStatList(List<DocStat> docStatList)
    {
        if (docStatList == null || docStatList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < docStatList.size(); i++)
            {
                if (updateDocStat(docStatList.get(i)))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Deletes by _id; returns true when a row was removed.
     */
    public static boolean deleteDocStat(long id)
    {
        if (CDADataSource.database == null)
            return false;

        if (CDADataSource.database.delete("DocStat", "_id = ?", new String[]{String.valueOf(id)}) != 0)
        {
            return true;
        }

        return false;
    }

    /**
     * A null list element throws when its id is read, which skips setTransactionSuccessful and
     * rolls back deletions already made in this batch.
     */
    public static int deleteDocStatList(List<DocStat> docStatList)
    {
        if (docStatList == null || docStatList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < docStatList.size(); i++)
            {
                if (deleteDocStat(docStatList.get(i).id))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Deletes all rows in the table
     *
     * @return true if the database is available
     */
    public static boolean deleteAllDocStat()
    {
        if (CDADataSource.database == null)
            return false;

        // A null where clause matches every row; the deleted count is discarded.
        CDADataSource.database.delete("DocStat", null, new String[0]);

        return true;
    }

    /**
     * Returns the row with this _id, or null when it is absent or there is no database; only the
     * first row is mapped.
     */
    public static DocStat getDocStatById(long id)
    {
        DocStat docStat = null;

        if (CDADataSource.database == null)
            return null;

        Cursor cursor = CDADataSource.database.query("DocStat", DocStatTable.ALL_COLUMNS, "_id=?", new
                String[]{String.valueOf(id)}, null, null, null);

        try (cursor)
        {

            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                docStat = DocStatTable.cursorToDocStat(cursor);
            }
        }
        return docStat;
    }

    /**
     * Loads every row in no set order and adds mapper results without a null check; a missing
     * database gives an empty list.
     */
    public static List<DocStat> getAllDocStat()
    {
        List<DocStat> docStatList = new ArrayList<>();

        if (CDADataSource.database == null)
            return docStatList;

        Cursor cursor = CDADataSource.database.query("DocStat", DocStatTable.ALL_COLUMNS, null, null, null, null, null);

        try (cursor)
        {
            // An empty table leaves isAfterLast true after moveToFirst, so the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                DocStat docStat = DocStatTable.cursorToDocStat(cursor);
                docStatList.add(docStat);
                cursor.moveToNext();
            }
        }
        return docStatList;
    }
}
