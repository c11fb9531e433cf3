package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Tables.PrincipalTable;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Principal table methods
 */
public class PrincipalDataSource  {

    /**
     * Value the insert calls return when the row could not be written; any other return is a row
     * id.
     */
    private static final int DB_ERROR = -1;

    // region Public Methods - Delete methods

    /**
     * Delete the Principal with id = principalId from db table Principal
     * @param principalId Principal id to be deleted
     * @return true if the Principal is deleted from db
     */
    public static boolean deletePrincipal(String principalId) {
        // Stays 0 when no database is open, so the method then reports false.
        long deleted = 0;
        if (CDADataSource.database != null) {
            // String.valueOf on a null id gives the text "null", so a null id matches only a PID
            // stored as that literal text.
            deleted = CDADataSource.database.delete("Principal", "PID"
                    + " = ?", new String[]{String.valueOf(principalId)});
        }

        // True when at least one row had this PID, not only when exactly one did.
        return deleted != 0;
    }

    /**
     * Delete all records from db table Principal
     * @return  true if all principal are deleted from db
     */
    public static boolean deleteAllPrincipal() {
        // A null where-clause removes every row. The result is true whenever a database is open,
        // even if the table was already empty.
        if (CDADataSource.database != null)
            CDADataSource.database.delete("Principal", null, new String[0]);
        else {
            return false;
        }

        return true;
    }

    /**
     * Delete the list of Principal
     * @param principalList The list of Principal to be deleted
     * @return The number of deleted Principal
     */
    public static int deletePrincipalList(List<Principal> principalList) {
        int values = 0;

        // A null or empty list, or no open database, returns 0 without opening a transaction.
        if ((principalList != null) && (principalList.size() != 0) && (CDADataSource.database != null))  {
            // All deletes share one transaction. An exception in any of them skips
            // setTransactionSuccessful, so endTransaction rolls back the whole batch. An id that
            // simply matches no row is only left uncounted and rolls nothing back.
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < principalList.size(); i++) {

                    if (deletePrincipal(principalList.get(i).pid)) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }

        return values;
    }

    // endregion

    // region Public Methods - Get methods

    /**
     * @return all Principal in Principal table
     */
    public static List<Principal> getAllPrincipal() {
        List<Principal> mPrincipals = new ArrayList<>();

        // With no database the result is an empty list, never null.
        if (CDADataSource.database == null) return mPrincipals;

        Cursor cursor = CDADataSource.database.query("Principal",
                PrincipalTable.ALL_COLUMNS, null, null, null, null, null);

        // Fetch all Principal
        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row's result is added as returned, with no null filter, unlike
                // getMeetingsParticipants.
                Principal mPrincipal = PrincipalTable.cursorToPrincipal(cursor);
                mPrincipals.add(mPrincipal);
                cursor.moveToNext();
            }
        } finally {
                // close the cursor
                cursor.close();
            }

        return mPrincipals;
    }

    /**
     * return all MeetingId's participants
     * @param meetingId filter participants by meetingId' field
     */
    public static List<Principal> getMeetingsParticipants (String meetingId) {
        List<Principal> principalList = new ArrayList<>();
        // The meeting id is bound to LIKE, so % and _ in it act as wildcards and can match several
        // meetings. The IN subquery still lists each principal once, however many links it has.
        String value =
                "SELECT * FROM Principal P " +
                        " WHERE P.PID IN ( SELECT MP.PID FROM Meeting2Principal MP " +
                        " WHERE MP.MID LIKE ? ) ";


        // A null meeting id returns an empty list without querying.
        if ((CDADataSource.database != null) && (meetingId != null)) {
            try (Cursor c = CDADataSource.database.rawQuery(value, new String[]{meetingId})){
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    Principal aPrincipal = PrincipalTable.cursorToPrincipal(c);
                    // Rows the mapper returns as null are dropped, so the list can be shorter than
                    // the row count.
                    if (aPrincipal != null) {
                        principalList.add(aPrincipal);
                    }
                    c.moveToNext();
                }
            }
        }

        return principalList;
    }

    /**
     * return the user names of all MeetingId's participants
     * @param meetingId filter participants by meetingId' field
     */
    public static List<String> getMeetingsParticipantsUserName (String meetingId) {
        List<String> UserNameList = new ArrayList<>();
        String value =
                "SELECT P.userName FROM Principal P " +
                        " WHERE P.PID IN ( SELECT MP.PID FROM Meeting2Principal MP " +
                        " WHERE MP.MID LIKE ? ) ";


        if ((CDADataSource.database != null) && (meetingId != null)) {
            try (Cursor c = CDADataSource.database.rawQuery(value, new String[]{meetingId})){
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Only userName is selected, so the index is looked up by that name. Null user
                    // names are skipped.
                    String aPrincipalUserName = c.getString(c.getColumnIndex("userName"));
                    if (aPrincipalUserName != null) {
                        UserNameList.add(aPrincipalUserName);
                    }
                    c.moveToNext();
                }
            }
        }

        return UserNameList;
    }

    /**
     * return the user names of the MeetingId's participants that have not confirmed their presence yet
     * @param meetingId filter participants by meetingId' field
     */
    public static List<String> getMeetingsParticipantsUserNameHasNoConfirmedYet (String meetingId) {
        List<String> UserNameList = new ArrayList<>();
        // A link whose PRESENCECONFIRMED is NULL does not satisfy = 0, so that participant is not
        // listed here.
        String value =
                "SELECT P.userName FROM Principal P " +
                        " WHERE P.PID IN ( SELECT MP.PID FROM Meeting2Principal MP " +
                        " WHERE MP.MID LIKE ? " +
                        " AND MP.PRESENCECONFIRMED = 0 ) ";


        if ((CDADataSource.database != null) && (meetingId != null)) {
            try (Cursor c = CDADataSource.database.rawQuery(value, new String[]{meetingId})){
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    String aPrincipalUserName = c.getString(c.getColumnIndex("userName"));
                    if (aPrincipalUserName != null) {
                        UserNameList.add(aPrincipalUserName);
                    }
                    c.moveToNext();
                }
            }
        }

        return UserNameList;
    }

    /**
     * Get the Principal with id = principalId from db table Principal
     * @param principalId Principal id to be returned
     * @return principal Principal with id = principalId
     */
    public static Principal getPrincipalById (String principalId) {
        Principal principal = null;
        // With no database the result is null, the same value as when no row has this id.
        if (CDADataSource.database == null) return principal;

        // Function to retrieve a single row by id
        try (Cursor cursor = CDADataSource.database.query("Principal",
                PrincipalTable.ALL_COLUMNS, "PID" + "=?", new String[]{principalId}, null, null, null)) {

            // Fetch one Principal
            if (cursor.getCount() > 0) {
                // If several rows share the id, only the first row read is returned.
                cursor.moveToFirst();
                principal = PrincipalTable.cursorToPrincipal(cursor);
            }
        }

        return principal;
    }

    // endregion

    // region Public Methods - Insert method

    /**
     * Insert the Principal into table Principal
     * @param principal The Principal to be inserted
     * @return true if the Principal is inserted
     */
    public static boolean insertPrincipal(Principal principal) {
        boolean result = false;

        // A new formatter per call means no instance is shared between threads. Dates become
        // 19-character zero-padded 24-hour text, so text order matches time order. They use the
        // formatter's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        if ((principal != null) && (CDADataSource.database != null)) {
            ContentValues values = new ContentValues();
            values.put("PID", principal.pid);
            values.put("PPID", principal.ppid);
            values.put("userName", principal.userName);
            values.put("lastName",  principal.firstName);
            values.put("firstName", principal.lastName);
            if (principal.phone != null) {
                values.put("phone", principal.phone);
            } else {
                values.putNull("phone");
            }
            if (principal.eMail != null) {
                values.put("eMail", principal.eMail);
            } else {
                values.putNull("eMail");
            }
            if (principal.pec != null) {
                values.put("pec", principal.pec);
            } else {
                values.putNull("pec");
            }
            values.put("aTProtectionID", principal.aTProtectionID);
            if (principal.bTDeviceID != null) {
                values.put("bTDeviceID", principal.bTDeviceID);
            } else {
                values.putNull("bTDeviceID");
            }
            values.put("twoStepCode", principal.twoStepCode);
            values.put("isEnabled", principal.isEnabled);
            if (principal.masterCode != null) {
                values.put("masterCode", principal.masterCode);
            } else {
                values.putNull("masterCode");
            }
            values.put("status", principal.status);
            if (principal.lastSyncDate != null) {
                values.put("lastSyncDate", format.format(principal.lastSyncDate));
            }
            else {
                values.putNull("lastSyncDate");
            }
            // An empty title is stored as NULL, the same as a missing one.
            if (principal.title != null && !principal.title.isEmpty()) {
                values.put("title", principal.title);
            } else {
                values.putNull("title");
            }
            if (principal.expirationDate != null) {
                values.put("expireDate", format.format(principal.expirationDate));
            } else {
                values.putNull("expireDate");
            }
            // presenceModeId and presenceNote are written only when presence is true and
            // StringUtils.isValid accepts them. Otherwise the inserted row keeps the column
            // defaults for both.
            values.put("presence", principal.presence);
            if (principal.presence) {
                if (StringUtils.isValid(principal.presenceModeId)) {
                    values.put("presenceModeId", principal.presenceModeId);
                }
                if (StringUtils.isValid(principal.presenceNote)) {
                    values.put("presenceNote", principal.presenceNote);
                }
            }
            values.put("isNewFeed", principal.isNewFeed);
            // insert reports failures such as constraint violations by returning -1 rather than
            // throwing, so they surface here as false.
            long insertId = CDADataSource.database.insert("Principal", null, values);
            result = (insertId != DB_ERROR);
        }

        return result;
    }

    /**
     * Insert the list of Principal
     * @param principalList The list of Principal to be inserted
     * @return The number of inserted Principal
     */
    public static int insertPrincipalList(List<Principal> principalList) {
        int values = 0;
        // Same null, empty and rollback rules as deletePrincipalList. A false from insertPrincipal
        // is only left uncounted.
        if ((principalList != null) && (principalList.size() != 0) && (CDADataSource.database != null))  {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < principalList.size(); i++) {
                    if (insertPrincipal(principalList.get(i))) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }
        return values;
    }

    // endregion

    // region Public Methods - Update method

    /**
     * Update the Principal with id = principal.id into table Principal
     * @param principal The Principal to be updated
     * @return true if the Principal is updated
     */
    public static boolean updatePrincipal(Principal principal) {
        int updateId = 0;

        // Same date text format as insertPrincipal, so both paths write strings that compare
        // alike.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        if ((principal != null) && (CDADataSource.database != null)) {
            // PID is not among the values, so an update never changes a row's key. The row is
            // matched by principal.pid below.
            ContentValues values = new ContentValues();
            values.put("PPID", principal.ppid);
            values.put("userName", principal.userName);
            values.put("lastName",  principal.firstName);
            values.put("firstName", principal.lastName);
            if (principal.phone != null) {
                values.put("phone", principal.phone);
            } else {
                values.putNull("phone");
            }
            if (principal.eMail != null) {
                values.put("eMail", principal.eMail);
            } else {
                values.putNull("eMail");
            }
            if (principal.pec != null) {
                values.put("pec", principal.pec);
            } else {
                values.putNull("pec");
            }
            values.put("aTProtectionID", principal.aTProtectionID);
            if (principal.bTDeviceID != null) {
                values.put("bTDeviceID", principal.bTDeviceID);
            } else {
                values.putNull("bTDeviceID");
            }
            values.put("twoStepCode", principal.twoStepCode);
            values.put("isEnabled", principal.isEnabled);
            if (principal.masterCode != null) {
                values.put("masterCode", principal.masterCode);
            } else {
                values.putNull("masterCode");
            }
            values.put("status", principal.status);
            if (principal.lastSyncDate != null) {
                values.put("lastSyncDate", format.format(principal.lastSyncDate));
            }
            else {
                values.putNull("lastSyncDate");
            }
            if (principal.title != null && !principal.title.isEmpty()) {
                values.put("title", principal.title);
            } else {
                values.putNull("title");
            }
            if (principal.expirationDate != null) {
                values.put("expireDate", format.format(principal.expirationDate));
            } else {
                values.putNull("expireDate");
            }
            values.put("presence", principal.presence);
            // With presence false, or with values StringUtils.isValid rejects, presenceModeId and
            // presenceNote are left out and the stored values stay as they were.
            if (principal.presence) {
                if (StringUtils.isValid(principal.presenceModeId)) {
                    values.put("presenceModeId", principal.presenceModeId);
                }
                if (StringUtils.isValid(principal.presenceNote)) {
                    values.put("presenceNote", principal.presenceNote);
                }
            }
            // A blank pin leaves the stored pin unchanged; only a non-blank pin overwrites it.
            if (!StringUtils.isBlank(principal.pin)) {
                values.put("pin", principal.pin);
            }
            values.put("isNewFeed", principal.isNewFeed);
            // As in deletePrincipal, a null pid becomes the text "null". When no row matches, the
            // count is 0 and the result is false.
            updateId = CDADataSource.database.update("Principal",
                    values,"PID" + "=?", new String[]{String.valueOf(principal.pid)});
        }

        return updateId != 0;
    }

    /**
     * Update the list of Principal
     * @param principalList The list of Principal to be updated
     * @return The number of updated Principal
     */
    public static int updatePrincipalList(List<Principal> principalList) {
        int values = 0;
        // Same null, empty and rollback rules as deletePrincipalList. A false from updatePrincipal
        // is only left uncounted.
        if ((principalList != null) && (principalList.size() != 0) && (CDADataSource.database != null))  {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < principalList.size(); i++) {

                    if (updatePrincipal(principalList.get(i))) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }
        return values;
    }

    // endregion

    // region Public Methods - Insert or Update methods

    /**
     * Insert or Update the Principal
     * @param principal the Principal to be inserted or updated
     * @return true if the principal is inserted or updated
     */
    public static boolean insertOrUpdatePrincipal(Principal principal) {
        boolean result = false;
        if ((principal != null) && (CDADataSource.database != null)) {
            boolean filledCursor;
            // Only the row count is read. The cursor is closed before the write, so none stays
            // open during the update or insert.
            try (Cursor cursor = CDADataSource.database.query("Principal",
                    PrincipalTable.ALL_COLUMNS, "PID"
                            + "=?", new String[]{String.valueOf(principal.pid)}, null, null, null)) {
                filledCursor = (cursor.getCount() > 0);
            }
            // The existence check and the write are separate statements. Inside
            // insertOrUpdatePrincipalList both run in the caller's transaction.
            result = (filledCursor ? updatePrincipal(principal) : insertPrincipal(principal));
        }
        return result;
    }

    /**
     * Insert or Update the list of Principal
     * @param principalList The list of Principal to be inserted or updated
     * @return The number of inserted or updated Principal
     */
    public static int insertOrUpdatePrincipalList(List<Principal> principalList) {
        int values = 0;
        // Duplicate PIDs in one list are handled in order. For two entries with the same PID, the
        // first inserts, the second sees that row and updates it, so the last entry's values win.
        if ((principalList != null) && (principalList.size() != 0) && (CDADataSource.database != null))  {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < principalList.size(); i++) {
                    if (insertOrUpdatePrincipal(principalList.get(i))) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }
        return values;
    }

    // endregion

}
