package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.SysConfig;
import com.dornetix.cda.Tables.SysConfigTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
* This class contains SysConfig model management methods
*/
public class SysConfigDataSource {

    /**
     * Matches the -1 that SQLiteDatabase.insert returns when the row could not be written; any
     * other value is the new row id.
     */
    private final static int DB_ERROR = -1;

    /**
     * Procedure for deleting all configurations from local database
     *
     * @return True for the operation completed successfully; False if an error occurred
     */
    public static boolean deleteAllSysConfig() {
        if (CDADataSource.database == null) {
            return false;
        }
        // A null where clause removes every row, so true comes back even when the table was
        // already empty. True only says the database was open.
        CDADataSource.database.delete("SysConfig", null, new String[] {  });
        return true;
    }

    /**
     * Delete the specified configuration
     * @param sysItemName Name of the config item to delete
     * @return True for the operation completed successfully; False if an error occurred
     */
    public static boolean deleteSysConfig(String sysItemName) {
        if (CDADataSource.database == null) {
            return false;
        }

        //Deleting a row with the sysItemName config
        int result = CDADataSource.database.delete("SysConfig", "SYS_NAME = ?", new String[] { String.valueOf(sysItemName) });

        // delete returns the number of rows removed, so false also means no row had that name. A
        // null name becomes the text "null" through String.valueOf and only matches a row stored
        // under that literal name.
        return result != 0;
    }

    /**
     * Delete a list of configurations
     * @param sysItems List of configurations to delete
     * @return Number of deleted configurations
     */
    public static int deleteSysConfigList(List<SysConfig> sysItems) {
        // A null or empty list returns 0 before any transaction is opened.
        if (sysItems == null || sysItems.size() == 0) {
            return 0;
        }
        if (CDADataSource.database == null) {
            return 0;
        }

        int r = 0;

        // One transaction wraps every delete. A false from deleteSysConfig does not stop the
        // batch. Only an exception skips setTransactionSuccessful, so endTransaction rolls back
        // all the deletes and the exception propagates.
        CDADataSource.database.beginTransaction();
        try {
            // For each element, I delete the configuration
            for (int i = 0; i < sysItems.size(); i++) {
                if (deleteSysConfig(sysItems.get(i).sys_name)) {
                    r++;
                }
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return r;
    }

    /**
     * Returns every stored configuration in cursor order. The list is empty, never null, when the
     * database is missing or the table has no rows.
     */
    public static List<SysConfig> getAllSysConfig() {
        List<SysConfig> sysItems = new ArrayList<SysConfig>();
        if (CDADataSource.database == null) {
            return sysItems;
        }

        // Recupero l'elenco di tutti gli elementi
        try
        (
                Cursor cursor = CDADataSource.database.query("SysConfig",
                        SysConfigTable.ALL_COLUMNS, null, null, null, null, null)
        ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SysConfig uItem = SysConfigTable.cursorToSysConfig(cursor);
                sysItems.add(uItem);
                cursor.moveToNext();
            }
        }
        return sysItems;
    }

    /**
     * Returns the first row whose SYS_NAME equals the name, or null when nothing matches or the
     * database is missing.
     */
    public static SysConfig getSysConfigByName(String sysItemName) {
        if (CDADataSource.database == null) {
            return null;
        }

        SysConfig sysConfig = null;

        try
        (
                Cursor cursor = CDADataSource.database.query("SysConfig",
                        SysConfigTable.ALL_COLUMNS, "SYS_NAME=?",
                        new String[] { String.valueOf(sysItemName) }, null, null, null)
        ) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                sysConfig = SysConfigTable.cursorToSysConfig(cursor);
            }
        }
        return sysConfig;
    }

    /**
     * Procedure for insertion / updating a configuration to the local database
     *
     * @param sysItem Config item to insert / update
     * @return true for the operation completed successfully; false if an error occurred
     */
    public static boolean insertOrUpdateSysConfig(SysConfig sysItem) {
        if (sysItem != null && CDADataSource.database != null) {
            int count;
            // I check if the element already exists in the table
            try
            (
                    Cursor cursor = CDADataSource.database.query("SysConfig",
                            SysConfigTable.ALL_COLUMNS, "SYS_NAME=?",
                            new String[] { String.valueOf(sysItem.sys_name) }, null, null, null)
            ) {
                // I check if the search provided results
                count = cursor.getCount();
            }

            boolean result;
            // Any existing row with this name routes to update, which rewrites every row sharing
            // the name; otherwise a new row is inserted.
            if (count > 0) {
                // If the row exists, I update it
                result = updateSysConfig(sysItem);
            } else {
                // If the row does not exist, I insert the new one
                result = insertSysConfig(sysItem);
            }
            return result;
        }
        return false;
    }

    /**
     * Procedure for inserting / updating a configuration list to the local database
     *
     * @param sysItemList List of configurations to insert / update
     * @return Number of configurations successfully inserted / updated
     */
    public static int insertOrUpdateSysConfigList(List<SysConfig> sysItemList) {
        if (sysItemList == null || sysItemList.size() == 0) {
            return 0;
        }
        if (CDADataSource.database == null) {
            return 0;
        }

        int r = 0;

        // Nested calls run inside this one transaction. Items that return false are just not
        // counted, and an exception rolls back the whole batch.
        CDADataSource.database.beginTransaction();
        try {
            // For each element, I update it
            for (int i = 0; i < sysItemList.size(); i++) {
                if (insertOrUpdateSysConfig(sysItemList.get(i))) {
                    r++;
                }
            }
            // No errors occurred; Committing changes
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            // Conclusion
            CDADataSource.database.endTransaction();
        }
        return r;
    }

    /**
     * Procedure for inserting a configuration to local database
     *
     * @param sysItem Config item to insert
     * @return true for the operation completed successfully; false if an error occurred
     */
    public static boolean insertSysConfig(SysConfig sysItem) {
        if (sysItem == null || CDADataSource.database == null) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("SYS_NAME", sysItem.sys_name);
        values.put("SYS_VALUE", sysItem.sys_value);

        return CDADataSource.database.insert("SysConfig", null, values) != DB_ERROR;
    }

    /**
     * Procedure for inserting a configuration list to local database
     *
     * @param sysItemList elenco degli item da inserire
     * @return numero di item inseriti correttamente
     */
    public static int insertSysConfigList(List<SysConfig> sysItemList) {
        if (sysItemList == null || sysItemList.size() == 0) {
            return 0;
        }
        if (CDADataSource.database == null) {
            return 0;
        }

        int r = 0;

        // Same pattern: a failed insert only lowers the count, while an exception undoes every
        // insert of the batch.
        CDADataSource.database.beginTransaction();
        try {
            // For each element, I insert it
            for (int i = 0; i < sysItemList.size(); i++) {
                if (insertSysConfig(sysItemList.get(i))) {
                    r++;
                }
            }
            // No errors occurred; Committing changes
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            // Conclusion
            CDADataSource.database.endTransaction();
        }
        return r;
    }

    /**
     * Procedure for updating a configuration to local database
     *
     * @param sysItemList Config item to update
     * @return true for the operation completed successfully; false if an error occurred
     */
    public static boolean updateSysConfig(SysConfig sysItemList) {
        if (sysItemList == null || CDADataSource.database == null) {
            return false;
        }

        // I start creating a set of values
        ContentValues values = new ContentValues();
        values.put("SYS_NAME", sysItemList.sys_name);
        values.put("SYS_VALUE", sysItemList.sys_value);

        // Proceed with updating the row with the same config name
        int result = CDADataSource.database.update("SysConfig", values, "SYS_NAME=?", new String[] { String.valueOf(sysItemList.sys_name) });

        // Zero rows updated, for example when the name is absent, gives false. This method never
        // inserts.
        return result != 0;
    }

    /**
     * Procedure for updating a configuration list to local database
     *
     * @param sysItemList List of configurations to update
     * @return Number of configurations successfully updated
     */
    public static int updateSysConfigList(List<SysConfig> sysItemList) {
        if (sysItemList == null || sysItemList.size() == 0) {
            return 0;
        }
        if (CDADataSource.database == null) {
            return 0;
        }

        int r = 0;

        // Updates that match no row are not counted, and an exception rolls back the whole batch.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < sysItemList.size(); i++) {
                if (updateSysConfig(sysItemList.get(i))) {
                    r++;
                }
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return r;
    }
}
