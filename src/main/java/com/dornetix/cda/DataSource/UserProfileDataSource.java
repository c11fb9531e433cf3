/*
 * Keeps a user profile in the UserProfile table, keyed by PID, through the shared
 * CDADataSource.database handle. Each method returns false or null when that handle or its
 * argument is null. insertOrUpdateUserProfile is the saving entry point: it looks for a row with
 * the profile's PID and then calls updateUserProfile or insertUserProfile, which write the same
 * column set. It can then also save the principal picture through PrincipalPictureDataSource.
 * getUserProfile reads back a single profile.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.util.Log;

import com.dornetix.cda.Models.UserProfile;
import com.dornetix.cda.Tables.UserProfileTable;

import net.sqlcipher.Cursor;

public class UserProfileDataSource {
    /**
     * Value the database insert call returns on failure. insertUserProfile compares against it.
     */
    public final static int DB_ERROR = -1;

    /**
     * Returns true only if at least one row with this PID was removed. A null ppid becomes the
     * text "null" through String.valueOf.
     */
    public static boolean deleteUserProfile(String ppid) {
        if (CDADataSource.database == null) {
            return false;
        }
        //Deleting the row with the given PID
        int result = CDADataSource.database.delete("UserProfile", "PID = ?", new String[] { String.valueOf(ppid) });

        return result != 0;
    }

    public static UserProfile getUserProfile() {
        if (CDADataSource.database == null) {
            return null;
        }

        UserProfile userProfile = null;

        // No selection is given, so the profile returned is whatever row the cursor yields first.
        // An empty table returns null.
        try
        (
                Cursor cursor = CDADataSource.database.query("UserProfile",
                        UserProfileTable.ALL_COLUMNS, null,
                        null, null, null, null)
        ) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                userProfile = UserProfileTable.cursorToUserProfile(cursor);
            }
        }
        return userProfile;
    }

    public static boolean insertOrUpdateUserProfile(UserProfile userProfile, boolean updatePrincipalPicture) {
        if (CDADataSource.database == null || userProfile == null) {
            return false;
        }
        boolean r = false;

        // If the query or the save throws, the error is logged and r stays false, but the picture
        // step below still runs.
        try
        (
                Cursor cursor = CDADataSource.database.query("UserProfile",
                        UserProfileTable.ALL_COLUMNS, "PID=?",
                        new String[] { userProfile.PID }, null, null, null)
        ) {
            // I check if the search provided results
            int count = cursor.getCount();

            if (count > 0) {
                // If the row exists, I update it
                r = updateUserProfile(userProfile);
            } else {
                // If the row does not exist, I insert the new one
                r = insertUserProfile(userProfile);
            }
        }
        catch (Exception ex) {
            Log.e("CDALOG", ex.getMessage());
        }

        // When the picture is written, the result is true only if both the profile and the
        // picture were saved. A null PPID skips the picture and keeps the profile result.
        if (updatePrincipalPicture) {
            if (userProfile.principalPicture.PPID != null) {
                // The picture call stands left of the && so it runs even when the profile save
                // failed. In that case the result is false anyway.
                r = PrincipalPictureDataSource.insertOrUpdatePrincipalPicture(userProfile.principalPicture) && r;
            }
        }
        return r;
    }

    /**
     * Both insertUserProfile and updateUserProfile fill the same columns, so a new column has to
     * be added in both places.
     */
    public static boolean insertUserProfile(UserProfile userProfile) {
        if (CDADataSource.database == null || userProfile == null) {
            return false;
        }

        //I create a set of values
        ContentValues values = new ContentValues();
        values.put("PID", userProfile.PID);
        values.put("OpenDocLinkInAnotherWindow", userProfile.openDocLinkInAnotherWindow);
        values.put("ReuseSameWindowToOpenDocs", userProfile.reuseSameWindowToOpenDocs);
        values.put("CultureInfo", userProfile.cultureInfo);
        values.put("TimeZone", userProfile.timeZone);
        values.put("CountryCode", userProfile.countryCode);
        values.put("ClientCanEditSecondaryData", userProfile.clientCanEditSecondaryData);
        values.put("ClientCanChangePhoto", userProfile.clientCanChangePhoto);

        // Oggetti
        values.put("OtherEmails", UserProfileTable.getStringForColumnSecondaryInfo(userProfile.otherEmails));
        // The three lists are stored as text produced by
        // UserProfileTable.getStringForColumnSecondaryInfo, since each column holds a single
        // value.
        values.put("OtherPECs", UserProfileTable.getStringForColumnSecondaryInfo(userProfile.otherPECs));
        values.put("OtherPhones", UserProfileTable.getStringForColumnSecondaryInfo(userProfile.otherPhones));

        // Procedo con l'inserimento della riga

        return CDADataSource.database.insert("UserProfile", null, values) != DB_ERROR;
    }

    /**
     * The PID is both written and used as the row filter. An update therefore matches only an
     * existing row with that PID and never changes a row's PID.
     */
    public static boolean updateUserProfile(UserProfile userProfile) {
        if (CDADataSource.database == null || userProfile == null) {
            return false;
        }

        // Inizio a creare un set di valori
        ContentValues values = new ContentValues();
        values.put("PID", userProfile.PID);
        values.put("OpenDocLinkInAnotherWindow", userProfile.openDocLinkInAnotherWindow);
        values.put("ReuseSameWindowToOpenDocs", userProfile.reuseSameWindowToOpenDocs);
        values.put("CultureInfo", userProfile.cultureInfo);
        values.put("TimeZone", userProfile.timeZone);
        values.put("CountryCode", userProfile.countryCode);
        values.put("ClientCanEditSecondaryData", userProfile.clientCanEditSecondaryData);
        values.put("ClientCanChangePhoto", userProfile.clientCanChangePhoto);

        // Oggetti
        values.put("OtherEmails", UserProfileTable.getStringForColumnSecondaryInfo(userProfile.otherEmails));
        values.put("OtherPECs", UserProfileTable.getStringForColumnSecondaryInfo(userProfile.otherPECs));
        values.put("OtherPhones", UserProfileTable.getStringForColumnSecondaryInfo(userProfile.otherPhones));

        // Proceed with updating the row with the profile's PID
        int result = CDADataSource.database.update("UserProfile", values, "PID=?", new String[] { userProfile.PID });

        // The result is false when no row has this PID, because update then reports 0 changed
        // rows.
        return result != 0;
    }
}
