/*
 * Stores and reads news records in the shared encrypted "News" table, reached through the static
 * CDADataSource.database handle; every method first checks that handle and returns an empty or
 * negative result when it is null. Writers turn each News object into ContentValues and format
 * dates as "yyyy-MM-dd HH:mm:ss" text. Readers turn rows back into News objects through
 * NewsTable.cursorToNews, mostly newest validityDate first. The list methods wrap the
 * single-record insert, update and delete calls in one transaction each. Expiry is enforced both
 * by deleting expired rows and by skipping them when reading.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.database.Cursor;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.News;
import com.dornetix.cda.Tables.NewsTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class NewsDataSource {
    /**
     * Value that insert returns when a row could not be written; insertNews compares against it to
     * report success.
     */
    private final static int DB_ERROR = -1;

    /**
     * Counts modal news not yet read. COUNT yields one row even when nothing matches, so the
     * result is 0 for an empty table, and 0 when there is no database.
     */
    public static int countUnreadModalNews() {
        if (CDADataSource.database == null) return 0;

        int rows = 0;

        try (Cursor cursor = CDADataSource.database.rawQuery("SELECT COUNT(INID) AS ModalNewsNumber FROM News WHERE isRead = 0 AND isModal = 1 ", null)){
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                rows = cursor.getInt(cursor.getColumnIndex("ModalNewsNumber"));
            }
        }

        return rows;
    }

    /**
     * Counts all news whose isRead flag is 0, whatever their modal flag; like the modal count, an
     * empty table gives 0.
     */
    public static int countUnreadNews() {
        if (CDADataSource.database == null) return 0;

        int rows = 0;

        try (Cursor cursor = CDADataSource.database.rawQuery("SELECT COUNT(INID) AS NewsNumber FROM News WHERE isRead = 0 ", null)){
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                rows = cursor.getInt(cursor.getColumnIndex("NewsNumber"));
            }
        }

        return rows;
    }

    /**
     * Deletes rows whose expiration time is already past, using the device locale's formatting of
     * the current time.
     */
    public static void deleteAllExpiredNews() {
        if (CDADataSource.database == null) return;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        String currentLocalzonedDate = df.format(new Date());

        // The comparison is on text, which matches time order because dates are written in the
        // same zero-padded year-first format; for example "2023-01-05 10:00:00" sorts before
        // "2023-01-05 10:00:01". Rows with a null expirationDate never expire.
        CDADataSource.database.delete("News", "expirationDate IS NOT NULL AND expirationDate < ?", new String[]{currentLocalzonedDate});
    }

    /**
     * Empties the table with no WHERE clause; returns true whenever a database is open, even if
     * there were no rows.
     */
    public static boolean deleteAllNews() {
        if (CDADataSource.database == null) return false;

        CDADataSource.database.delete("News", null, new String[]{});
        return true;
    }

    /**
     * True only when at least one row with this INID was removed, so an unknown id gives false.
     */
    public static boolean deleteNews(String newsId) {
        if (CDADataSource.database == null) return false;

        return CDADataSource.database.delete("News", "INID = ?", new String[]{String.valueOf(newsId)}) != 0;
    }

    /**
     * Deletes each listed item by its INID inside one transaction and returns how many were
     * actually removed. Ids that match no row are skipped, not counted. An exception from any
     * delete skips setTransactionSuccessful, so endTransaction rolls back every delete in the
     * batch.
     */
    public static int deleteNewsList(List<News> pNewsList) {
        if (pNewsList == null || pNewsList.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int i;
        int deletedElem = 0;

        CDADataSource.database.beginTransaction();

        try {
            for (i = 0; i < pNewsList.size(); i++) {
                if (NewsDataSource.deleteNews(pNewsList.get(i).INID)) {
                    deletedElem++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return deletedElem;
    }

    /**
     * Returns unread modal news, newest validityDate first. With the flag set, an item is kept
     * when it has no expiration date or expires at or after the current time; with the flag clear,
     * expired items are returned too.
     */
    public static List<News> getAllModalNewsUnread(boolean showOnlyValidNewsFlag) {
        List<News> newsList = new ArrayList<>();
        if (CDADataSource.database == null) return newsList;

        try (net.sqlcipher.Cursor cursor = CDADataSource.database.query("News",
                NewsTable.ALL_COLUMNS, "isRead =? AND isModal =? ", new String[]{String.valueOf(0), String.valueOf(1)}, null, null, "validityDate DESC ")) { // because we need the list ordered by date desc
            cursor.moveToFirst();
            // Taken once before the loop, so every row is checked against the same instant.
            Date currentDate = new Date();

            while (!cursor.isAfterLast()) {
                News news = NewsTable.cursorToNews(cursor);

                // if showOnlyValidNewsFlag is true only news not yet expired are added,
                // otherwise all unread modal news are added
                if(!showOnlyValidNewsFlag || news.expirationDate == null || news.expirationDate.compareTo(currentDate) >= 0) {
                    newsList.add(news);
                }
                cursor.moveToNext();
            }

        }

        return newsList;
    }

    /**
     * Same filtering as the unread readers, but over every row whatever its read or modal state.
     */
    public static List<News> getAllNews(boolean showOnlyValidNewsFlag) {
        List<News> newsList = new ArrayList<>();
        if (CDADataSource.database == null) return newsList;

        try (net.sqlcipher.Cursor cursor = CDADataSource.database.query("News",
                NewsTable.ALL_COLUMNS, null, null, null, null, "validityDate DESC ")) { // because we need the list ordered by date desc
            cursor.moveToFirst();
            Date currentDate = new Date();

            while (!cursor.isAfterLast()) {
                News news = NewsTable.cursorToNews(cursor);

                // if showOnlyValidNewsFlag is true only news not yet expired are added,
                // otherwise all news are added
                if(!showOnlyValidNewsFlag || news.expirationDate == null || news.expirationDate.compareTo(currentDate) >= 0) {
                    newsList.add(news);
                }
                cursor.moveToNext();
            }
        }

        return newsList;
    }

    /**
     * Returns unread news of any modal state, in validityDate order, optionally dropping items
     * already expired.
     */
    public static List<News> getAllNewsUnread(boolean pShowOnlyValidNewsFlag) {
        List<News> newsList = new ArrayList<>();
        if (CDADataSource.database == null) return newsList;

        try (net.sqlcipher.Cursor cursor = CDADataSource.database.query("News",
                NewsTable.ALL_COLUMNS, "isRead =? ", new String[]{String.valueOf(0)}, null, null, "validityDate DESC ")) { // because we need the list ordered by date desc
            cursor.moveToFirst();
            Date currentDate = new Date();

            while (!cursor.isAfterLast()) {
                News news = NewsTable.cursorToNews(cursor);

                // if pShowOnlyValidNewsFlag is true only news not yet expired are added,
                // otherwise all unread news are added
                if(!pShowOnlyValidNewsFlag || news.expirationDate == null || news.expirationDate.compareTo(currentDate) >= 0) {
                    newsList.add(news);
                }
                cursor.moveToNext();
            }
        }

        return newsList;
    }

    /**
     * Builds a query that selects rows whose infoType matches any enabled flag, with codes 0 to 5
     * in parameter order, joined by OR. For example, error and news flags alone give "WHERE
     * infoType = 1 OR infoType = 4". Rows come newest validityDate first, expired rows are always
     * dropped, and dateTo, when given, keeps only rows on or after that date.
     */
    public static List<News> getFilteredNews(boolean showNotificationAboutUpdate,
                                             boolean showNotificationAboutError,
                                             boolean showNotificationAboutAlarm,
                                             boolean showNotification,
                                             boolean showNews,
                                             boolean showFeeds,
                                             Date dateTo) {
        List<News> newsList = new ArrayList<>();

        if (CDADataSource.database == null) return newsList;

        // Create query string according to selected filters
        boolean isPreviousQueryValid = false;
        // The conditions added below are fixed numeric codes, so the text needs no bound
        // arguments.
        String query = "SELECT * FROM News WHERE ";

        if(showNotificationAboutUpdate){
            query = query + " infoType = " + String.valueOf(0) + " ";
            isPreviousQueryValid = true;
        }

        if(showNotificationAboutError){
            if(isPreviousQueryValid)
                query = query + " OR ";
            query = query + " infoType = " + String.valueOf(1) + " ";
            isPreviousQueryValid = true;
        }

        if(showNotificationAboutAlarm){
            if(isPreviousQueryValid)
                query = query + " OR ";
            query = query + " infoType = " + String.valueOf(2) + " ";
            isPreviousQueryValid = true;
        }

        if(showNotification){
            if(isPreviousQueryValid)
                query = query + " OR ";
            query = query + " infoType = " + String.valueOf(3) + " ";
            isPreviousQueryValid = true;
        }

        if(showNews){
            if(isPreviousQueryValid)
                query = query + " OR ";
            query = query + " infoType = " + String.valueOf(4) + " ";
            isPreviousQueryValid = true;
        }

        // The last branch does not set the flag, because nothing is appended after it; the check
        // below therefore also tests showFeeds.
        if(showFeeds){
            if(isPreviousQueryValid)
                query = query + " OR ";
            query = query + " infoType = " + String.valueOf(5) + " ";
        }

        // No type selected means every type.
        if(!isPreviousQueryValid && !showFeeds)
            query = "SELECT * FROM News ";

        query = query + " ORDER BY validityDate DESC ";
        try (net.sqlcipher.Cursor cursor = CDADataSource.database.rawQuery(query, null)) {
            cursor.moveToFirst();
            Date currentDate = new Date();

            while (!cursor.isAfterLast()) {
                News news = NewsTable.cursorToNews(cursor);

                // only non-expired news are taken; if dateTo is null all of them are added,
                // otherwise news with validityDate >= dateTo are added, stopping at the first
                // older one since the list is ordered by validityDate desc
                if((news.expirationDate == null || news.expirationDate.compareTo(currentDate) >= 0))
                {
                    if(dateTo == null)
                    {
                        newsList.add(news);
                    }
                    else
                    {
                        // Kept when validityDate equals dateTo or is later. The first older
                        // non-expired row ends the loop, because all later rows are older still.
                        // Expired rows are skipped before this test, so they never stop the scan.
                        if(news.validityDate.after(dateTo) || news.validityDate.compareTo(dateTo) == 0)
                        {
                            newsList.add(news);
                        }
                        else
                            break;
                    }
                }
                cursor.moveToNext();
            }
        }

        return newsList;
    }

    /**
     * Looks up a single row by INID and returns null when none matches or no database is open; if
     * several rows share the id, only the first is read.
     */
    public static News getNewsById(String newsId) {
        if (CDADataSource.database == null) return null;

        News news = null;

        try (net.sqlcipher.Cursor cursor = CDADataSource.database.query("News",
                NewsTable.ALL_COLUMNS, "INID=?", new String[]{newsId}, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                news = NewsTable.cursorToNews(cursor);
            }
        }

        return news;
    }

    /**
     * Writes one new row and returns false for a null item, a missing database or a failed insert.
     * Null dates are stored as SQL NULL so the expiry and ordering queries can treat them as
     * absent.
     */
    public static boolean insertNews(News news) {
        if (news == null) return false;
        if (CDADataSource.database == null) return false;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        long insert_id;

        ContentValues values = new ContentValues();
        values.put("INID", news.INID);
        values.put("shortDescr", news.shortDescr);
        values.put("longDescr", news.longDescr);
        values.put("infoType", news.infoType);
        values.put("validityType", news.validityType);

        if (news.validityDate != null) {
            values.put("validityDate", df.format(news.validityDate));
        } else {
            values.putNull("validityDate");
        }

        if (news.expirationDate != null) {
            values.put("expirationDate", df.format(news.expirationDate));
        } else {
            values.putNull("expirationDate");
        }

        if (news.createdOn != null) {
            values.put("createdOn", df.format(news.createdOn));
        } else {
            values.putNull("createdOn");
        }

        if (news.modifiedOn != null) {
            values.put("modifiedOn", df.format(news.modifiedOn));
        } else {
            values.putNull("modifiedOn");
        }
        values.put("isModal", news.isModal);
        // New rows always start unread and unmodified, whatever the incoming object says.
        values.put("isRead", false);
        values.put("modified", false);
        values.put("isNewFeed", news.isNewFeed);

        insert_id = CDADataSource.database.insert("News", null,
                values);

        return insert_id != DB_ERROR;
    }

    /**
     * Inserts each item inside one transaction and returns how many inserts succeeded. Null items
     * and failed rows are counted out without stopping the batch.
     */
    public static int insertNewsList(List<News> pNewsList) {
        if (pNewsList == null || pNewsList.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int i;
        int insertedElem = 0;

        CDADataSource.database.beginTransaction();
        try {
            for (i = 0; i < pNewsList.size(); i++) {
                if (NewsDataSource.insertNews(pNewsList.get(i)))
                    insertedElem++;
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return insertedElem;
    }

    /**
     * Checks by INID whether a row already exists, then updates it if present or inserts it
     * otherwise. The cursor is closed before the write is made. Returns false for a null item or a
     * missing database.
     */
    public static boolean insertOrUpdateNews(News news) {
        boolean isOperationSuccessful = false;
        if (news != null) {
            if (CDADataSource.database != null) {
                // Check if News exists in DB
                int newsCount;
                try (Cursor cursor = CDADataSource.database.query("News",
                        NewsTable.ALL_COLUMNS, "INID=?", new String[]{String.valueOf(news.INID)}, null, null, null)) {
                    newsCount = cursor.getCount();
                }

                if (newsCount > 0) {
                    isOperationSuccessful = NewsDataSource.updateNews(news);
                } else {
                    isOperationSuccessful = NewsDataSource.insertNews(news);
                }
            }
        }
        return isOperationSuccessful;
    }

    /**
     * Upserts every item inside one transaction and returns how many succeeded. When an item is
     * updated, its read state is never reset to unread, since updateNews only ever sets isRead to
     * true.
     */
    public static int insertOrUpdateNewsList(List<News> pNewsList) {
        if (pNewsList == null || pNewsList.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int i;
        int insertedElem = 0;

        CDADataSource.database.beginTransaction();

        try {
            for (i = 0; i < pNewsList.size(); i++) {
                if (NewsDataSource.insertOrUpdateNews(pNewsList.get(i)))
                    insertedElem++;
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return insertedElem;
    }

    /**
     * Sets isRead on every modal row, including rows already read.
     */
    public static void markAllModalNewsAsRead() {
        if (CDADataSource.database == null) return;

        ContentValues newValues = new ContentValues();
        newValues.put("isRead", true);
        CDADataSource.database.update("News", newValues, "isModal=?", new String[]{String.valueOf(1)});
    }

    /**
     * Marks every unread row as read; rows already read are left out of the update.
     */
    public static void markAllNewsAsRead() {
        if (CDADataSource.database == null) return;

        ContentValues newValues = new ContentValues();
        newValues.put("isRead", true);
        CDADataSource.database.update("News", newValues, "isRead=?", new String[]{String.valueOf(0)});
    }

    /**
     * Overwrites the stored fields of the row with the same INID, without changing INID itself.
     * Returns false when no row matched. Null dates become SQL NULL, as in insertNews.
     */
    public static boolean updateNews(News news) {
        if (news == null) return false;
        if (CDADataSource.database == null) return false;

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        int update_result;

        ContentValues values = new ContentValues();
        values.put("shortDescr", news.shortDescr);
        values.put("longDescr", news.longDescr);
        values.put("infoType", news.infoType);
        values.put("validityType", news.validityType);

        if (news.validityDate != null) {
            values.put("validityDate", df.format(news.validityDate));
        } else {
            values.putNull("validityDate");
        }

        if (news.expirationDate != null) {
            values.put("expirationDate", df.format(news.expirationDate));
        } else {
            values.putNull("expirationDate");
        }

        if (news.createdOn != null) {
            values.put("createdOn", df.format(news.createdOn));
        } else {
            values.putNull("createdOn");
        }

        if (news.modifiedOn != null) {
            values.put("modifiedOn", df.format(news.modifiedOn));
        } else {
            values.putNull("modifiedOn");
        }
        values.put("isModal", news.isModal);
        // isRead is written only when true, so an update can mark an item read but never reverts a
        // read item to unread.
        if (news.isRead)
            values.put("isRead", true);
        values.put("modified", news.modified);
        values.put("isNewFeed", news.isNewFeed);

        update_result = CDADataSource.database.update("News", values, "INID=?", new String[]{String.valueOf(news.INID)});
        return update_result != 0;
    }

    /**
     * Updates each item inside one transaction and returns how many matched an existing row. Items
     * with unknown ids are not counted and are not inserted.
     */
    public static int updateNewsList(List<News> pNewsList) {
        if (pNewsList == null || pNewsList.size() == 0) return 0;
        if (CDADataSource.database == null) return 0;

        int updatedElem = 0;
        int i;

        CDADataSource.database.beginTransaction();

        try {
            for (i = 0; i < pNewsList.size(); i++) {
                if (NewsDataSource.updateNews(pNewsList.get(i)))
                    updatedElem++;
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return updatedElem;
    }
}
