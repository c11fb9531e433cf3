/*
 * Stores communication records in the communication table through the shared
 * CDADataSource.database and reads them back as Communication lists. Each query cursor goes to
 * getCommunicationsList, which turns its rows into models and closes it. Saving is an upsert keyed
 * on ItemID: insertOrUpdateCommunication looks up the ItemID and then inserts or updates the
 * summary columns. Body and name details are written in a separate step, and only onto a row that
 * already exists. deleteOldComunications removes rows older than a cutoff date.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dornetix.cda.Models.Communication;
import com.dornetix.cda.Tables.CommunicationTable;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.DateUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class CommunicationDataSource {
    /**
     * Compared with the value returned by insert and update to decide the boolean results.
     */
    private  static final int DB_ERROR = -1;

    /**
     * get all communications list from db (no pagination)
     */
    public static List<Communication> getAllComunications(){

        // The cursor goes straight to getCommunicationsList, which reads it fully and then closes
        // it.
        List<Communication> resultList = getCommunicationsList(CDADataSource.database.query(CommunicationTable.CommunicationTable,
                CommunicationTable.ALL_COLUMNS, null, null, null, null, null));
        return resultList;
    }


    /**
     * get all communications list from db (no pagination) between the two given dates
     */
    public static List<Communication> getAllComunicationsBetweenDates(Date dateFrom,
                                                                      Date dateTo    ){
        // Stays null rather than empty when either date is missing or the database is absent or
        // closed, so callers must handle null separately from an empty list.
        List<Communication> resultList = null;
        SQLiteDatabase database = CDADataSource.database;
        if(dateTo != null  && dateFrom != null && database!=null && database.isOpen()) {
            // Both bounds use the same formatter that insertCommunication and updateCommunication
            // use to store CreationDate.
            String ISOdateFrom = DateUtils.formatIsoWithOffset(dateFrom);
            String ISOdateTo = DateUtils.formatIsoWithOffset(dateTo);

            // Wrapping both sides in SQLite's Datetime() compares normalised timestamps, not raw
            // text, and both bounds are inclusive.
            resultList = getCommunicationsList(CDADataSource.database.query(CommunicationTable.CommunicationTable,
                    CommunicationTable.ALL_COLUMNS, "Datetime(CreationDate) >= Datetime(?) AND Datetime(CreationDate) <= Datetime(?)",
                    new String [] {ISOdateFrom, ISOdateTo} ,null,null,null));
        }

        return resultList;
    }

    private static Cursor  getCommunication(String  itemId){
        // The caller owns the returned cursor and must close it, as insertOrUpdateCommunication
        // and updateCommunicationDetail do.
        Cursor cursor = CDADataSource.database.query(CommunicationTable.CommunicationTable,
                CommunicationTable.ALL_COLUMNS, "ItemID = ? ",
                new String[]{itemId},null,null,null);

        return cursor;
    }

    private static List<Communication>  getCommunicationsList(Cursor cursor)
    {
        List<Communication> resultList = new ArrayList<>();

        if(cursor != null && cursor.getCount()>0){

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                resultList.add(CommunicationTable.cursorToCommunication(cursor));
                cursor.moveToNext();
            }

        }
        // The cursor is closed here even when it has no rows, so callers must not use it after
        // this call.
        if(cursor != null) {
            cursor.close();
        }
        return resultList;
    }



    private  static boolean insertCommunication(Communication comm)
    {
        SQLiteDatabase database = CDADataSource.database;
        if(database == null || !database.isOpen() || comm == null) {
            return false;
        }
        android.util.Log.i ( CommunicationDataSource.class.getSimpleName(), String.format("insert new communication: %s", comm.ItemID) );
        ContentValues values = new ContentValues();
        values.put("ItemID", comm.ItemID);
        // CreationDate is stored as ISO text with an offset, the format that the date-range and
        // cleanup queries compare against.
        values.put("CreationDate", DateUtils.formatIsoWithOffset(comm.CreationDate));
        values.put("MessageType", comm.MessageType);
        values.put("TargetPID", comm.TargetPID);
        values.put("TargetTitle", comm.TargetTitle);
        values.put("TargetFullName", comm.TargetFullName);
        values.put("Status", comm.Status);
        values.put("TargetDestination", comm.TargetDestination);
        values.put("CommunicationType", comm.CommunicationType);
        values.put("MID_Subject",comm.MID_Subject);
        values.put("ISNEWFEED", comm.isNewFeed);

        long rowId = CDADataSource.database.insert(CommunicationTable.CommunicationTable, null, values);
        return rowId != DB_ERROR;
    }

    private  static boolean insertDetailCommunication(Communication comm)
    {
        SQLiteDatabase database = CDADataSource.database;
        if(database == null || !database.isOpen() || comm == null) {
            return false;
        }
        android.util.Log.i ( CommunicationDataSource.class.getSimpleName(), String.format("insert detail communication: %s", comm.CommunicationName) );
        ContentValues values = new ContentValues();
        values.put("CommunicationBody", comm.MessageBody);
        values.put("CommunicationName", comm.CommunicationName);
        // This updates rather than inserts: only the body and name columns of the row matched by
        // ItemID change, and update returns an affected-row count that is then compared with
        // DB_ERROR.
        long rowId = CDADataSource.database.update(CommunicationTable.CommunicationTable, values, "ItemID = ?",
                new String[] { comm.ItemID });
        return rowId != DB_ERROR;
    }

    private static boolean  insertOrUpdateCommunication(Communication comm  )
    {
        boolean res = false;
        SQLiteDatabase database = CDADataSource.database;
        if(comm == null || database==null || !database.isOpen()) {
            return res;
        }

        Cursor c = getCommunication(comm.ItemID);
        int count = c.getCount();

        // A count of zero means a new ItemID and an insert; any other count, duplicates included,
        // goes to updateCommunication, which rewrites every row with that ItemID.
        if(count == 0 )
        {
            res =  insertCommunication(comm);
        }
        else
        {
            res =  updateCommunication(comm);
        }
        // Closed only after the branch has run, since the count was already read.
        c.close();
        return res;
    }

    /**
     * insert or update the communications
     */
    public static boolean insertOrUpdateCommunications(List<Communication> comms) {

        // A null or empty list returns false, so an empty batch does not report success.
        if( comms == null || comms.size() == 0) {
            return false;
        }

        boolean result = true;
        for(Communication comm : comms)
        {
            // The non-short-circuit &= still processes every item after a failure; three items
            // where the second fails are all attempted, and the result is false.
            result &= insertOrUpdateCommunication(comm );
        }
        return result;
    }
    /**
     * update the communication
     */
    private static boolean updateCommunication(Communication comm ) {
        SQLiteDatabase database = CDADataSource.database;
        if(database == null || ! database.isOpen() || comm == null )
        {
            return false;
        }
        android.util.Log.i ( CommunicationDataSource.class.getSimpleName(), String.format("update communication: %s", comm.ItemID) );
        ContentValues values = new ContentValues();
        // Writes the same columns as insertCommunication and leaves CommunicationBody and
        // CommunicationName alone, so details saved earlier survive this summary update.
        values.put("ItemID", comm.ItemID);
        values.put("CreationDate", DateUtils.formatIsoWithOffset(comm.CreationDate));
        values.put("MessageType", comm.MessageType);
        values.put("TargetPID", comm.TargetPID);
        values.put("TargetTitle", comm.TargetTitle);
        values.put("TargetFullName", comm.TargetFullName);
        values.put("Status", comm.Status);
        values.put("TargetDestination", comm.TargetDestination);
        values.put("CommunicationType", comm.CommunicationType);
        values.put("MID_Subject", comm.MID_Subject);
        values.put("ISNEWFEED", comm.isNewFeed);


        long id = CDADataSource.database.update(CommunicationTable.CommunicationTable, values, "ItemID = ?",
                new String[] { comm.ItemID });

        return id != DB_ERROR;

    }

    /**
     * update the communication detail
     */

    public static boolean updateCommunicationDetail(Communication comm ) {
        SQLiteDatabase database = CDADataSource.database;
        if(database == null || !database.isOpen()  )
        {
            return false;
        }
        Cursor cursor = getCommunication(comm.ItemID);
        int c = cursor.getCount();
        cursor.close();


        // Details are written only when exactly one row has this ItemID; zero rows or duplicates
        // return false without writing.
        return c==1 ? insertDetailCommunication(comm) :false;

    }
    /**
     * delete old communications history , maximum would be 30 days
     */
    public static void deleteOldComunications() {
        SQLiteDatabase database = CDADataSource.database;
        if(database == null || !database.isOpen())
        {
            return ;
        }
        // The cutoff comes from DateUtils2.addToCurrentDate with -30 as its first argument.
        Date maxAllowedDate = DateUtils2.addToCurrentDate(-30, 0,0);

        // Unlike the date-range query, the stored CreationDate is compared as raw text with the
        // Datetime-normalised cutoff, and the deleted-row count is discarded.
        CDADataSource.database.delete(CommunicationTable.CommunicationTable, //table name
                "CreationDate < Datetime(?) ",  // selections
                new String[] {DateUtils.formatIsoWithOffset(maxAllowedDate) });//selections args
    }
}
