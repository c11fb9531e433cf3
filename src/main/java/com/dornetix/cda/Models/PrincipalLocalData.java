/*
 * Converts offline-login records to and from the bytes of a UTF-8 JSON array. Each field is
 * written and read under its own name as the key. toJSON and fromJSON handle one record, and the
 * two static list methods loop over them. Any exception in a list method is logged and turned into
 * a null result.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline-login record of one user on one server. OfflineLoginManager keeps the records of a
 * server as a JSON array, encrypted, in "<serverGuid>/serverLocalData.txt".
 */
public class PrincipalLocalData {
    public String pid = "";
    public String serverGuid = "";
    public String userName = "";
    public String pwd = "";
    public String hashedPwd = "";
    public String pin = "";
    public String databasePwd = "";
    public String firebaseToken = "";
    public String lastSyncDate = "";
    public String lastOpenPath = "";
    /**
     * May be null. It is then left out of the JSON and comes back as null. Otherwise it is stored
     * as epoch milliseconds.
     */
    public Date ExpirationDate;
    public boolean isDeviceShared;
    public boolean canLoginOffline;
    public boolean canSavePassword;
    public boolean useExternalToken;
    public boolean enablePinForMobileOffline;
    public boolean disablePINOffline;
    public boolean hasRegisteredFingerprint;
    /**
     * Defaults to true both here and in fromJSON when the key is missing. Every other flag
     * defaults to false.
     */
    public boolean askForFingerprintRegistration = true;

    /**
     * Keystore alias of the user's biometric key: serverGuid followed directly by pid.
     */
    public String getKeyAlias() {
        // No separator is added: serverGuid "AB" with pid "12" gives "AB12".
        return String.format("%s%s", serverGuid, pid);
    }

    public String getLastSyncDate() {
        return lastSyncDate;
    }

    public String getLastOpenPath() {
        return lastOpenPath;
    }

    /**
     * Only ExpirationDate is conditional. Every other field is always written, so a read-back
     * record equals the saved one.
     */
    private JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        json.put("pid", pid);
        json.put("serverGuid", serverGuid);
        json.put("userName", userName);
        json.put("pwd", pwd);
        json.put("hashedPwd", hashedPwd);
        json.put("pin", pin);
        json.put("databasePwd", databasePwd);
        json.put("firebaseToken", firebaseToken);
        json.put("lastSyncDate", lastSyncDate);
        json.put("lastOpenPath", lastOpenPath);
        // Leaving the key out when the date is null is what makes fromJSON's has() check restore
        // null.
        if (ExpirationDate != null)
            json.put("ExpirationDate", ExpirationDate.getTime());
        json.put("isDeviceShared", isDeviceShared);
        json.put("canLoginOffline", canLoginOffline);
        json.put("canSavePassword", canSavePassword);
        json.put("useExternalToken", useExternalToken);
        json.put("enablePinForMobileOffline", enablePinForMobileOffline);
        json.put("disablePINOffline", disablePINOffline);
        json.put("hasRegisteredFingerprint", hasRegisteredFingerprint);
        json.put("askForFingerprintRegistration", askForFingerprintRegistration);
        return json;
    }

    /**
     * A missing string key becomes "", matching the field initializers. A missing flag becomes
     * false, except askForFingerprintRegistration.
     */
    private static PrincipalLocalData fromJSON(JSONObject item) {
        PrincipalLocalData d = new PrincipalLocalData();
        d.pid = item.optString("pid", "");
        d.serverGuid = item.optString("serverGuid", "");
        d.userName = item.optString("userName", "");
        d.pwd = item.optString("pwd", "");
        d.hashedPwd = item.optString("hashedPwd", "");
        d.pin = item.optString("pin", "");
        d.databasePwd = item.optString("databasePwd", "");
        d.firebaseToken = item.optString("firebaseToken", "");
        d.lastSyncDate = item.optString("lastSyncDate", "");
        d.lastOpenPath = item.optString("lastOpenPath", "");
        // has() is also true for a JSON null or a non-numeric value. optLong then gives its
        // default 0, which is the epoch rather than null.
        d.ExpirationDate = item.has("ExpirationDate") ? new Date(item.optLong("ExpirationDate")) : null;
        d.isDeviceShared = item.optBoolean("isDeviceShared");
        d.canLoginOffline = item.optBoolean("canLoginOffline");
        d.canSavePassword = item.optBoolean("canSavePassword");
        d.useExternalToken = item.optBoolean("useExternalToken");
        d.enablePinForMobileOffline = item.optBoolean("enablePinForMobileOffline");
        d.disablePINOffline = item.optBoolean("disablePINOffline");
        d.hasRegisteredFingerprint = item.optBoolean("hasRegisteredFingerprint");
        d.askForFingerprintRegistration = item.optBoolean("askForFingerprintRegistration", true);
        return d;
    }

    /**
     * Reads the decrypted file content (UTF-8 JSON array). Null or unreadable input gives null.
     */
    public static List<PrincipalLocalData> extractPrincipalOfflineLoginData(byte[] data) {
        if (data == null)
            return null;
        try {
            // A JSON array that does not parse throws here and ends in the catch, so the caller
            // gets null.
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            // An empty array gives an empty list, not null, so "no users stored" can be told apart
            // from a read failure.
            List<PrincipalLocalData> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an element is not an object. One bad element therefore
                // makes the whole call return null instead of a partial list.
                result.add(fromJSON(array.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing offline login data");
            return null;
        }
    }

    /**
     * Inverse of extractPrincipalOfflineLoginData; the caller encrypts the result. Null on error.
     */
    public static byte[] storePrincipalOfflineLoginData(List<PrincipalLocalData> list) {
        try {
            JSONArray array = new JSONArray();
            // A null list throws NullPointerException in this loop. The catch turns that into a
            // null result.
            for (PrincipalLocalData d : list) {
                array.put(d.toJSON());
            }
            // The charset must match the UTF-8 decoding in extractPrincipalOfflineLoginData for
            // names and paths to survive a round trip.
            return array.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("CDALOG", "Error serializing offline login data");
            return null;
        }
    }
}
