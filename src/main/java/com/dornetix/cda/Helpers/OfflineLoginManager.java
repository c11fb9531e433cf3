/*
 * Stores and queries offline login records for each server in an encrypted file named
 * serverLocalData.txt inside a folder named by the server GUID. Every read follows the same path:
 * read the file bytes, decrypt them with AES/GCM using the key and IV given to the constructor,
 * parse them into a list of PrincipalLocalData, then scan the list for a record by user name or
 * pid, ignoring case. Writes run the other way: serialize the list, encrypt it with the same key
 * and IV, delete the old file and write the new bytes. Query methods log any exception and turn it
 * into false or null.
 */
package com.dornetix.cda.Helpers;

import android.content.Context;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class OfflineLoginManager {

    /**
     * Used by both encryptOfflineData and decryptOfflineData, so a file can only be read back with
     * the same key and IV it was written with; GCM rejects data whose authentication tag does not
     * verify.
     */
    private SecretKey secretKey;
    private byte[] iv;

    public OfflineLoginManager(SecretKey key, byte[] iv) {

        secretKey = key;
        this.iv = iv;
    }

    /**
     * Returns the HMAC from HmacSigner with salt as the key, or null after logging if signing
     * throws, so the public hash methods below return null instead of throwing.
     */
    private String hashWithSalt(String value, String salt) {
        try {
            return HmacSigner.sign(value, salt);
        } catch (Exception e) {
            Log.e("CDALOG", "Error hashing password: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks only that the file is present; it neither decrypts nor parses it, so a file written
     * with a different key still counts. A null or empty GUID gives false.
     */
    public boolean offlineDataExists(Context ctx, String serverGuid) {
        if (serverGuid != null && !serverGuid.isEmpty()) {
            //Check if files exist
            return FileUtils.fileExists(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
        }
        return false;
    }

    /**
     * True when some record with this user name allows offline login on a device that is not
     * shared. Every record whose name matches also writes its useExternalToken into the app state,
     * even when the method returns false, so the last matching record decides needsRemoteLogout.
     */
    public boolean checkOfflineLogin(Context ctx, String serverGuid, String username) {

        if (username == null || username.isEmpty()) {
            return false;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return false;
        }

        //First read the server local data
        try {
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            // decryptOfflineData returns null when the key or input is null or when the tag fails
            // to verify; parsing then works on that null.
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        //Set state
                        App.getInstance().state.needsRemoteLogout = data.useExternalToken;

                        // Only these two flags decide the result; the state update above runs for
                        // every name match regardless of them.
                        if (data.canLoginOffline && !data.isDeviceShared) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR GET OFFLINE PWD:" + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * True when a record with this user name passes BiometricAuthHelper.isAssociated and holds a
     * non-empty hashedPwd. hasStoredPasswordChecked below runs the same scan with
     * FingerprintAuthHandler.hasKeyEntry as the check instead.
     */
    public boolean hasStoredPassword(Context ctx, String serverGuid, String username) {

        if (username == null || username.isEmpty()) {
            return false;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return false;
        }

        //First read the server local data
        try {
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        if (BiometricAuthHelper.isAssociated(data)) {
                            if (data.hashedPwd != null && !data.hashedPwd.isEmpty()) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR GET OFFLINE PWD:" + e.getMessage());
            return false;
        }
    }

    /**
     * Any read, decrypt or parse failure is logged and reported as false, the same answer as
     * having no matching record.
     */
    public boolean hasStoredPasswordChecked(Context ctx, String serverGuid, String username) {

        if (username == null || username.isEmpty()) {
            return false;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return false;
        }

        //First read the server local data
        try {
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        if (FingerprintAuthHandler.hasKeyEntry(data)) {
                            if (data.hashedPwd != null && !data.hashedPwd.isEmpty()) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR GET OFFLINE PWD:" + e.getMessage());
            return false;
        }
    }

    /**
     * Accepts either the plain password or a hash that has already been computed, chosen by
     * providedIsHashedPwd. A plain password is signed with the key pid + "_" + the fixed suffix,
     * so for pid 42 the key starts with "42_". The result must equal the record's hashedPwd
     * exactly, case included. Only records that allow offline login on a non-shared device are
     * compared.
     */
    public boolean verifyOfflinePassword(Context ctx, String serverGuid, String username, String pwd, boolean providedIsHashedPwd) {
        if (username == null || username.isEmpty()) {
            return false;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return false;
        }
        if (pwd == null || pwd.isEmpty()) {
            return false;
        }

        //First read the server local data
        try {
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        if (data.canLoginOffline && !data.isDeviceShared) {
                            String checkHashedPwd = pwd;
                            if (!providedIsHashedPwd) {
                                // This key has to be built exactly as the login hash in
                                // LoginActivity.attemptLogin, whose result is the stored hashedPwd.
                                String uniquePidKey = String.format("%s%s%s", data.pid, "_", "WERBVEFORVQgQ0RBIEFwcGxpY2");
                                // HmacSigner.sign is called directly here rather than through
                                // hashWithSalt, so a signing failure reaches the catch below and
                                // the method returns false.
                                checkHashedPwd = HmacSigner.sign(pwd, uniquePidKey);
                            }
                            if (data.hashedPwd.equals(checkHashedPwd)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR GET OFFLINE PWD:" + e.getMessage());
            return false;
        }
    }

    /**
     * Decrypts the whole file in one doFinal call. Returns null when no key was given, when the
     * input is null, or when the cipher throws. With GCM that includes a tag that fails to verify
     * because the key, IV or bytes differ from those used by encryptOfflineData.
     */
    public byte[] decryptOfflineData(byte[] encryptedDataBytes) {

        if (secretKey != null && encryptedDataBytes != null) {
            try {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
                return cipher.doFinal(encryptedDataBytes);
            } catch (Exception e) {
                Log.e("CDALOG", "Decryption error:" + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Delegates to LocalFileManager.deleteAllStorage and turns any exception into false.
     */
    public boolean deleteAllDatabases(Context ctx) {
        try {
            return LocalFileManager.deleteAllStorage(ctx);
        } catch (Exception e) {
            //Failed to delete database
            Log.e("CDALOG", "ERROR DELETING DATABASE");
            return false;
        }
    }

    /**
     * Removes the database of each stored record, then the server file and the user files. The
     * first database delete that throws returns false and leaves the files in place.
     */
    public boolean deleteOfflineUser(Context ctx, String serverGuid) {

        try {
            List<String> reportedDbs = new ArrayList<>();
            //Get the pids
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    reportedDbs.add(String.format("%s_%s", serverGuid, data.pid));
                    try {
                        // Database names follow prefix_serverGuid_pid, the same pattern
                        // removeOfflineRecord uses, so both methods reach the same database for a
                        // record.
                        ctx.deleteDatabase(String.format("%s_%s_%s", AppDatabaseHelper.getDatabasePrefix(), serverGuid, data.pid));

                    } catch (Exception e) {
                        //Failed to delete database
                        Log.e("CDALOG", "ERROR DELETING USER DATABASE");
                        return false;
                    }
                }
            }

            //Delete the server local data file
            String fileName = LocalFileManager.getBaseDir(ctx) + "/" + String.format("%s/%s", serverGuid, "serverLocalData.txt");


            // The file is deleted by its full path under LocalFileManager.getBaseDir. The boolean
            // from delete is ignored, and the method returns true once deleteUserFiles completes.
            File f = new File(fileName);
            if (f.exists()) {
                f.delete();
            }
            LocalFileManager.deleteUserFiles(ctx, serverGuid);

            return true;

        } catch (Exception e) {
            //Failed to delete user from offline storage
            Log.e("CDALOG", "ERROR DELETING USER FROM OFFLINE FILE ACCESS");
            return false;
        }
    }

    /**
     * Removes one record in order: its user data, its database, then its entry in the server file.
     * A throwing database delete returns false before the file is touched. The file is written
     * back only if records remain, so removing the last record leaves no file and
     * offlineDataExists then reports false for that server.
     */
    public boolean removeOfflineRecord(Context ctx, PrincipalLocalData record) {

        LocalFileManager.deleteUserData(ctx, record);

        try {
            ctx.deleteDatabase(String.format("%s_%s_%s", AppDatabaseHelper.getDatabasePrefix(), record.serverGuid, record.pid));

        } catch (Exception e) {
            //Failed to delete database
            Log.e("CDALOG", "ERROR DELETING USER DATABASE");
            return false;
        }

        try {
            List<PrincipalLocalData> localDataList = null;
            //Get the pids
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", record.serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                // find it first
                int i = -1;
                for (int a = 0; a < localDataList.size(); a++) {
                    // Matches by pid ignoring case and removes only the first match. A pid that is
                    // not found leaves the list unchanged, and the file is still rewritten.
                    if (localDataList.get(a).pid.equalsIgnoreCase(record.pid)) {
                        i = a;
                        break;
                    }
                }
                if (i >= 0) {
                    localDataList.remove(i);
                }
            }

            //Delete the server local data file
            String fileName = LocalFileManager.getBaseDir(ctx) + "/" + String.format("%s/%s", record.serverGuid, "serverLocalData.txt");
            File f = new File(fileName);
            if (f.exists()) {
                f.delete();
            }

            //Save back if still has records
            if (localDataList != null && localDataList.size() > 0) {
                //Create the file
                byte[] encryptedFileData = encryptOfflineData(PrincipalLocalData.storePrincipalOfflineLoginData(localDataList));

                //Write back
                FileUtils.writeFileBytes(ctx, String.format("%s/%s", record.serverGuid, "serverLocalData.txt"), encryptedFileData);
            }

            return true;

        } catch (Exception e) {
            //Failed to delete user from offline storage
            Log.e("CDALOG", "ERROR DELETING USER FROM OFFLINE FILE ACCESS");
            return false;
        }
    }

    /**
     * Counterpart of decryptOfflineData, using the same key and IV; Java's GCM appends the
     * authentication tag to the output. Returns null for a missing key, null input or a cipher
     * error.
     */
    public byte[] encryptOfflineData(byte[] fileBytes) {

        if (secretKey != null && fileBytes != null) {
            try {
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
                return cipher.doFinal(fileBytes);
            } catch (Exception e) {
                Log.e("CDALOG", "Encryption error:" + e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns a new two-element array {pwd, hashedPwd} from the first record with this user name
     * whose flags allow saving the password on a non-shared device. Null covers bad arguments, no
     * such record and any read failure alike.
     */
    public String[] getSavedCredentials(Context ctx, String serverGuid, String username) {
        if (username == null || username.isEmpty()) {
            return null;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return null;
        }

        //First read the server local data
        try {
            String[] userLoginCredentials = new String[2];
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        if (data.canSavePassword && !data.isDeviceShared) {
                            userLoginCredentials[0] = data.pwd;
                            userLoginCredentials[1] = data.hashedPwd;
                            return userLoginCredentials;
                        }
                    }
                }
            }
            return null;

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR GET OFFLINE PWD:" + e.getMessage());
            return null;
        }
    }

    /**
     * Signs with a fixed key that is not tied to any user or server. Returns null if signing
     * throws.
     */
    public String hashPassword(String passwordToHash) {
        return hashWithSalt(passwordToHash, "PASSWORD_SALT_PLACEHOLDER");
    }

    /**
     * Keys the hash by pid. For pid 42 the key is "42_" followed by the fixed suffix, so the same
     * password gives a different hash for each pid.
     */
    public String hashPasswordForPid(String pid, String passwordToHash) {
        String uniquePidKey = String.format("%s%s%s", pid, "_", "PID_SALT_PLACEHOLDER");
        return hashWithSalt(passwordToHash, uniquePidKey);
    }

    /**
     * Same scheme as hashPasswordForPid, keyed by the server GUID. For GUID abc the key begins
     * with "abc_".
     */
    public String hashPasswordForServer(String serverGuid, String passwordToHash) {
        String uniquePidKey = String.format("%s%s%s", serverGuid, "_", "SERVER_SALT_PLACEHOLDER");
        return hashWithSalt(passwordToHash, uniquePidKey);
    }

    /**
     * Returns the first record whose user name matches ignoring case, or null. Null also covers a
     * read or decrypt failure, which callers cannot tell apart from a missing user.
     */
    public PrincipalLocalData loadOfflineUser(Context ctx, String serverGuid, String username) {

        if (username == null || username.isEmpty()) {
            return null;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return null;
        }

        //First read the server local data
        try {
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        return data;
                    }
                }
            }
            return null;

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR LOAD LOCAL DATA:" + e.getMessage());
            return null;
        }
    }

    /**
     * Inserts or replaces a record by pid, ignoring case. A replaced record is removed and the new
     * one appended, so it moves to the end of the list. When parsing yields no list, the file is
     * written with this record alone. Returns the result of writeFileBytes, or false on any
     * exception.
     */
    public boolean saveOfflineUser(Context ctx, PrincipalLocalData loginData) {
        if (loginData == null) {
            return false;
        }

        try {
            List<PrincipalLocalData> localDataList = null;
            //Get the pids
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", loginData.serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                // find it first
                int i = -1;
                for (int a = 0; a < localDataList.size(); a++) {
                    if (localDataList.get(a).pid.equalsIgnoreCase(loginData.pid)) {
                        i = a;
                        break;
                    }
                }
                if (i >= 0) {
                    localDataList.remove(i);
                }
                localDataList.add(loginData);
            } else {
                localDataList = new ArrayList<>();
                localDataList.add(loginData);
            }

            //Delete the server local data file
            String fileName = LocalFileManager.getBaseDir(ctx) + "/" + String.format("%s/%s", loginData.serverGuid, "serverLocalData.txt");
            // The old file is deleted before the new bytes are written, so an exception between
            // the two steps leaves the server with no file.
            File f = new File(fileName);
            if (f.exists()) {
                f.delete();
            }

            //Create the file
            byte[] encryptedFileData = encryptOfflineData(PrincipalLocalData.storePrincipalOfflineLoginData(localDataList));

            //Write back
            boolean writeSuccess = FileUtils.writeFileBytes(ctx, String.format("%s/%s", loginData.serverGuid, "serverLocalData.txt"), encryptedFileData);
            if (writeSuccess) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            //Failed to write offline files
            Log.e("CDALOG", "ERROR UPDATING LOGIN INFORMATION!!!");
            return false;
        }
    }

    /**
     * Like loadOfflineUser, but only reports whether a record with this user name exists and
     * checks none of the login flags.
     */
    public boolean hasOfflineUser(Context ctx, String serverGuid, String username) {

        if (username == null || username.isEmpty()) {
            return false;
        }
        if (serverGuid == null || serverGuid.isEmpty()) {
            return false;
        }

        //First read the server local data
        try {
            byte[] serverLocalDataBytes = FileUtils.readFileBytes(ctx, String.format("%s/%s", serverGuid, "serverLocalData.txt"));
            serverLocalDataBytes = decryptOfflineData(serverLocalDataBytes);
            List<PrincipalLocalData> localDataList = PrincipalLocalData.extractPrincipalOfflineLoginData(serverLocalDataBytes);
            if (localDataList != null) {
                for (int i = 0; i < localDataList.size(); i++) {
                    PrincipalLocalData data = localDataList.get(i);
                    if (data.userName.equalsIgnoreCase(username)) {
                        return true;
                    }
                }
            }
            return false;

        } catch (Exception e) {
            //Failed to load offline data
            Log.e("CDALOG", "ERROR GET OFFLINE PWD:" + e.getMessage());
            return false;
        }
    }

}
