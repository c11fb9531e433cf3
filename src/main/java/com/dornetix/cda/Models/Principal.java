/*
 * Holds a user's account, profile, credential and session fields, filled either from server JSON
 * or from login data stored locally for offline use. fromJSON reads only account flags, presence
 * and profile fields, each with its own fallback. It leaves tokens, passwords, PIN, m2p and
 * lastSyncDate unset. fillFromOfflineData starts from the principal already stored through
 * PrincipalDataSource for the same pid, or from a new one if none is stored. It then overwrites
 * only the identity, password and offline-login fields from PrincipalLocalData.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.DataSource.PrincipalDataSource;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Principal {

        public boolean isEnabled;
        public String masterCode;
        public int status;
        public int aTProtectionID;
        /**
         * Filled from the JSON key CanAccessOffline, not from a key that matches its own name.
         */
        public boolean canLoginOffline;
        /**
         * fromJSON does not read this, so it keeps its false initial value unless other code sets
         * it.
         */
        public boolean enablePinForMobileOffline = false;
        public boolean disablePINOffline = false;
        public boolean canSavePassword;
        public boolean forcePasswordChange;
        public boolean passwordExpired;
        public boolean presence;
        public String presenceModeId;
        public String presenceNote;
        public String ppid;
        public String bTDeviceID;
        public String pid;
        public String userName;
        public String firstName;
        public String lastName;
        public String eMail;
        public String phone;
        public String pec;
        public String pictureBase64;
        public String title;
        public Meeting2Principal m2p;
        public int twoStepCode;
        /**
         * Neither method in this class sets the tokens or their expiry dates.
         */
        public String refreshToken;
        public String accessToken;
        public Date expirationDate;
        public Date accessTokenExpirationDate;
        public boolean isNewFeed;
        public Date lastSyncDate;
        /**
         * Of the methods here, only fillFromOfflineData sets pwd and hashedPwd; neither method
         * sets pin.
         */
        public String pwd;
        public String hashedPwd;
        public String pin;

        /**
         * A null array returns null and an empty array returns an empty list. If any element is
         * not a JSON object, the whole list is discarded and null is returned. Elements that parse
         * to null are skipped.
         */
        public static ArrayList<Principal>  fromJSON(JSONArray jsonObjects) {
            if (jsonObjects == null)
                return null;

            ArrayList<Principal> pList = new ArrayList<>();
            try {
                if (jsonObjects.length() > 0) {
                    for (int i = 0; i < jsonObjects.length(); i++) {
                        JSONObject jo = jsonObjects.getJSONObject(i);
                        Principal p = Principal.fromJSON(jo);
                        if (p != null) {
                            pList.add(p);
                        }
                    }
                }
                return pList;

            } catch (Exception e) {
                Log.e("CDALOG", "Error deserializing Principal list");
                return null;
            }
        }



        /**
         * Each key falls back on its own. Most strings fall back to "", but title falls back to
         * null, so code reading title must allow for null.
         */
        public static Principal fromJSON(JSONObject jsonObject) {

            if (jsonObject==null)
                return null;

            Principal p = new Principal();
            try {
                try {
                    p.isEnabled = jsonObject.getBoolean("IsEnabled");
                } catch (Exception e) {
                    p.isEnabled = false;
                }
                try {
                    p.masterCode = jsonObject.getString("MasterCode");
                } catch (Exception e) {
                    p.masterCode = "";
                }
                try {
                    p.status = jsonObject.getInt("Status");
                } catch (Exception e) {
                    p.status = 0;
                }
                try {
                    p.aTProtectionID = jsonObject.getInt("ATProtectionID");
                } catch (Exception e) {
                    p.aTProtectionID = 0;
                }
                try {
                    // An account without this key is treated as unable to log in offline.
                    p.canLoginOffline = jsonObject.getBoolean("CanAccessOffline");
                } catch (Exception e) {
                    p.canLoginOffline = false;
                }
                try {
                    p.canSavePassword = jsonObject.getBoolean("CanSavePassword");
                } catch (Exception e) {
                    p.canSavePassword = false;
                }
                try {
                    p.forcePasswordChange = jsonObject.getBoolean("ForcePasswordChange");
                } catch (Exception e) {
                    p.forcePasswordChange = false;
                }
                try {
                    p.passwordExpired = jsonObject.getBoolean("PasswordExpired");
                } catch (Exception e) {
                    p.passwordExpired = false;
                }
                try {
                    p.presence = jsonObject.getBoolean("Presence");
                } catch (Exception e) {
                    p.presence = false;
                }
                try {
                    p.presenceModeId = jsonObject.getString("PresenceModeId");
                } catch (Exception e) {
                    p.presenceModeId = "";
                }
                try {
                    p.presenceNote = jsonObject.getString("PresenceNote");
                } catch (Exception e) {
                    p.presenceNote = "";
                }
                try {
                    // PPID and PID are upper-cased, as the identifiers are in Note.
                    p.ppid = jsonObject.getString("PPID").toUpperCase();
                } catch (Exception e) {
                    p.ppid = "";
                }
                try {
                    p.pid = jsonObject.getString("PID").toUpperCase();
                } catch (Exception e) {
                    p.pid = "";
                }
                try {
                    p.userName = jsonObject.getString("UserName");
                } catch (Exception e) {
                    p.userName = "";
                }
                try {
                    p.firstName = jsonObject.getString("FirstName");
                } catch (Exception e) {
                    p.firstName = "";
                }
                try {
                    p.lastName = jsonObject.getString("LastName");
                } catch (Exception e) {
                    p.lastName = "";
                }
                try {
                    p.eMail = jsonObject.getString("Email");
                } catch (Exception e) {
                    p.eMail = "";
                }
                try {
                    p.phone = jsonObject.getString("Phone");
                } catch (Exception e) {
                    p.phone = "";
                }
                try {
                    p.pec = jsonObject.getString("PEC");
                } catch (Exception e) {
                    p.pec = "";
                }
                try {
                    // The only string field here whose fallback is null instead of "".
                    p.title = jsonObject.getString("Title");
                } catch (Exception e) {
                    p.title = null;
                }
                try {
                    p.disablePINOffline = jsonObject.getBoolean("DisablePINOffline");
                } catch (Exception e) {
                    p.disablePINOffline = false;
                }
                try {
                    p.isNewFeed = jsonObject.getBoolean("IsNewFeed");
                } catch (Exception e) {
                    p.isNewFeed = false;
                }

            } catch (Exception e) {
                // This error is logged at debug level under a different tag from the list-level
                // error.
                Log.d("ERROR: ", "json parser Principal");
                return null;
            }
            return p;
        }

    /**
     * Returns null for null local data. When a principal is already stored for pcd.pid, its other
     * fields, such as profile and flags, are kept and only the six fields below are overwritten.
     * When none is stored, a blank principal gets just these six fields.
     */
    public static Principal fillFromOfflineData(PrincipalLocalData pcd) {
            if (pcd==null)
                return null;

        // The lookup runs before the overwrite, so profile data stored earlier is kept alongside
        // the offline credentials.
        Principal p = PrincipalDataSource.getPrincipalById(pcd.pid);
        if (p==null)
            p = new Principal();
        p.pid = pcd.pid;
        p.userName = pcd.userName;
        p.pwd = pcd.pwd;
        p.hashedPwd = pcd.hashedPwd;
        p.canSavePassword = pcd.canSavePassword;
        p.canLoginOffline = pcd.canLoginOffline;
        return p;
    }
}
