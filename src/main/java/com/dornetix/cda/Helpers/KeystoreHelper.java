/*
 * Manages the keys behind local encryption. An RSA pair in the Android Keystore, under the fixed
 * alias used by rsaEncrypt and rsaDecrypt, wraps the other secrets. These are a random 256-bit AES
 * key and an initialisation vector kept Base64-encoded in default SharedPreferences, and a
 * per-user database password kept in PrincipalLocalData. getLocalSecretKey, getDbPassword and
 * getCipherIv create a missing value on first use and then unwrap it, so the RSA pair must exist
 * first, through createKeys. Key creation and cipher setup split by Android version, with
 * MarshmallowKeystore taking M and later.
 */
package com.dornetix.cda.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Utils.StringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeystoreHelper {
    /**
     * Pre-M path. It makes the RSA pair under alias with a self-signed certificate valid for 30
     * years from now. It then makes a random AES-256 key, wraps it with rsaEncrypt and saves it
     * under "key_local_security". The read-back only logs; true is returned whenever no exception
     * is thrown.
     */
    private static boolean createLegacyKeys(Context cntxt, String alias) {
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 30);
        try {
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(cntxt)
                    .setAlias(alias)
                    .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, cntxt.getPackageName())))
                    .setSerialNumber(BigInteger.valueOf(45677))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setEncryptionRequired()
                    .build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            kpg.generateKeyPair();

            // Generate a key to use for encryption
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);

            SecretKey key = keyGen.generateKey();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
            SharedPreferences.Editor edit = prefs.edit();
            // rsaEncrypt wraps with the pair under its own fixed alias, the same pair rsaDecrypt
            // later reads.
            edit.putString("key_local_security",
                    Base64.encodeToString(rsaEncrypt(key.getEncoded()), android.util.Base64.DEFAULT));
            edit.apply();
            String localKey = prefs.getString("key_local_security", "");
            if (StringUtils.isBlank(localKey))
                Log.e("CDALOG", "Error local key has not been saved!");
            else
                Log.e("CDALOG", "Local key saved, lenght: " + (localKey.length() / 2));

            Log.e("CDALOG", "symmetric key encrypted");

            return true;
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            Log.e("CDALOG", String.format("NoSuchProviderException: %s", e.getMessage()));
            return false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e("CDALOG", String.format("NoSuchAlgorithmException: %s", e.getMessage()));
            return false;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            Log.e("CDALOG", String.format("InvalidAlgorithmParameterException: %s", e.getMessage()));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDALOG", e.getMessage());
            return false;
        }
    }

    /**
     * Picks the creation path by Android version; both paths return false on failure.
     */
    public static boolean createKeys(Context cntxt, String alias) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return MarshmallowKeystore.createRsaKeyPair(cntxt, alias);
        }

        return createLegacyKeys(cntxt, alias);
    }

    /**
     * Makes a random 32-byte key, wraps it with the app RSA key and puts the Base64 text in
     * localData.databasePwd. Nothing here saves localData.
     */
    public static boolean generateDbPassword(Context cntxt, PrincipalLocalData localData) {
        try {
            // Generate a key to use for encryption
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);

            localData.databasePwd = Base64.encodeToString(rsaEncrypt(keyGen.generateKey().getEncoded()),
                    Base64.DEFAULT);
            Log.e("CDALOG", "db key encrypted");

            return true;
        } catch (Exception e) {
            Log.e("CDALOG", "error generating db key failed");

            return false;
        }
    }

    /**
     * Below Android M no key is created and false is returned.
     */
    public static boolean createUserAuthKey(String keyAlias, boolean needsBiometrics) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = MarshmallowKeystore.createAesKeyWithAuth(keyAlias, needsBiometrics);

        }
        return result;
    }

    /**
     * Reverses rsaEncrypt. Returns null when the pair or the input is missing, or when decryption
     * fails, as it does for data wrapped by a pair that has since been replaced.
     */
    public static byte[] rsaDecrypt(byte[] value) {
        KeyPair kp = getKeyPair("CDA_App_Alias");
        if (kp == null || kp.getPrivate() == null || value == null)
            return null;
        try {
            Cipher output;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // These OAEP parameters must match rsaEncrypt exactly, with SHA-256 as the main
                // digest and SHA-1 for MGF1. Changing one side leaves stored values undecryptable.
                OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256",
                        "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
                output = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                output.init(Cipher.DECRYPT_MODE, kp.getPrivate(), oaepParams);
            } else {
                // Pre-M keys use PKCS#1 v1.5 padding through the named provider, so values wrapped
                // on one path cannot be read on the other.
                output = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                        "AndroidOpenSSL");
                output.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            }

            return output.doFinal(value);
        } catch (Exception e) {
            Log.e("CDALOG", String.format("Error decypting: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * True whenever loading and deleting raise no exception.
     */
    public static boolean deleteKey(String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            keyStore.deleteEntry(keyAlias);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The ciphertext is as long as the RSA modulus, whatever the input length. Null on a missing
     * pair, null input or any failure.
     */
    public static byte[] rsaEncrypt(byte[] value) {
        KeyPair kp = getKeyPair("CDA_App_Alias");
        if (kp == null || kp.getPublic() == null || value == null)
            return null;
        try {
            Cipher input;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256",
                        "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT);
                input = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                input.init(Cipher.ENCRYPT_MODE, kp.getPublic(), oaepParams);
            } else {
                input = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                        "AndroidOpenSSL");
                input.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            }

            return input.doFinal(value);
        } catch (Exception e) {
            Log.e("CDALOG", String.format("Error encypting: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Returns the app AES key. A blank preference is regenerated first, which also wipes local
     * file storage. If unwrapping still fails, getFallbackSecretKey regenerates once more, and
     * null comes back only if that fails too or an exception escapes.
     */
    public static SecretKey getLocalSecretKey(Context cntxt) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
            String localKey = prefs.getString("key_local_security", "");
            if (StringUtils.isBlank(localKey))
                localKey = KeystoreHelper.generateLocalKey(cntxt);

            byte[] aesKey = rsaDecrypt(Base64.decode(localKey, Base64.DEFAULT));
            if (aesKey != null) {
                return new SecretKeySpec(aesKey, 0, aesKey.length, "AES");
            }

            return getFallbackSecretKey(cntxt);
        } catch (Exception e) {
            Log.e("CDALOG", "Error extracting key");
            return null;
        }
    }

    /**
     * Reads the entry with no password, taking the private key from the entry and the public key
     * from its certificate. An unreadable alias is logged and gives null.
     */
    public static KeyPair getKeyPair(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Retrieve the keys
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            Certificate jks = keyStore.getCertificate(alias);
            PublicKey publicKey = jks.getPublicKey();

            return new KeyPair(publicKey, privateKey);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDALOG", e.getMessage());
            return null;
        }
    }

    /**
     * On first use a new password is created and wrapped. The result is the raw 32 unwrapped
     * bytes, or null if unwrapping fails.
     */
    public static byte[] getDbPassword(Context cntxt, PrincipalLocalData localData) {
        try {
            if (localData.databasePwd == null || localData.databasePwd.isEmpty()) {
                KeystoreHelper.generateDbPassword(cntxt, localData);
            }

            return rsaDecrypt(Base64.decode(localData.databasePwd, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("CDALOG", "error extracting db key failed");

            return null;
        }
    }

    /**
     * The IV is stored wrapped like the keys, and a blank preference runs generateCipherIv first.
     * Gives the unwrapped bytes, or null on failure.
     */
    public static byte[] getCipherIv(Context cntxt) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
            String iv = prefs.getString("key_cipher_iv", "");
            if (StringUtils.isBlank(iv))
                iv = KeystoreHelper.generateCipherIv(cntxt);

            return rsaDecrypt(Base64.decode(iv, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("CDALOG", "Error extracting initialization vector");
            return null;
        }
    }

    /**
     * Below Android M the cipher is left uninitialised and false is returned.
     */
    public static boolean initCipherWithKeystore(Cipher input, String keyAlias) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return MarshmallowKeystore.initCipherFromKeystore(input, keyAlias);
        }

        return result;
    }

    /**
     * Any entry type counts, secret or private.
     */
    public static boolean hasKeystoreEntry(String alias) {
        try {
            KeyStore keyStore =
                    KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.Entry entry = keyStore.getEntry(alias, null);

            return entry != null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDALOG", e.getMessage());
            return false;
        }
    }

    /**
     * True only for asymmetric private-key entries; an AES secret entry under the same alias gives
     * false.
     */
    public static boolean isPrivateKeyEntry(String alias) {
        try {
            KeyStore keyStore =
                    KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyStore.Entry entry = keyStore.getEntry(alias, null);

            return entry instanceof KeyStore.PrivateKeyEntry;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CDALOG", e.getMessage());
            return false;
        }
    }

    /**
     * Always regenerates the local key, wiping local file storage, before reading it back. Data
     * encrypted under the old AES key cannot be decrypted with the new one. Null if the new key
     * cannot be unwrapped.
     */
    public static SecretKey getFallbackSecretKey(Context cntxt) {
        generateLocalKey(cntxt);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
            String localKey = prefs.getString("key_local_security", "");

            byte[] aesKey = rsaDecrypt(Base64.decode(localKey, Base64.DEFAULT));
            if (aesKey != null) {
                return new SecretKeySpec(aesKey, 0, aesKey.length, "AES");
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error extracting key");
        }

        return null;
    }

    /**
     * Replaces the stored AES key after deleting local file storage; a failure in that deletion is
     * only logged and key creation goes on. Returns the new Base64 text, or an empty string on any
     * exception.
     */
    public static String generateLocalKey(Context cntxt) {
        try {
            LocalFileManager.deleteAllStorage(cntxt);
        } catch (Exception ex) {
            Log.e("CDALOG", "ERROR DELETING OFFLINE FILES");
        }

        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey key = keyGen.generateKey();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("key_local_security",
                    Base64.encodeToString(rsaEncrypt(key.getEncoded()), Base64.DEFAULT));
            edit.apply();

            // apply() updates the in-memory preferences at once, so this read sees the new value
            // before it reaches disk.
            return prefs.getString("key_local_security", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Derives the IV from the package name. A name longer than 7 characters is cut to the
     * characters at indices 3 to 6, so "abcdefghij" gives "defg", and a shorter name is used
     * whole. The UTF-8 bytes are RSA-wrapped and stored under "key_cipher_iv"; an empty string
     * comes back on any failure.
     */
    public static String generateCipherIv(Context cntxt) {
        try {
            String id = cntxt.getPackageName();
            if (id.length() > 7)
                id = id.substring(3, 7);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("key_cipher_iv",
                    Base64.encodeToString(rsaEncrypt(id.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT));
            edit.apply();

            return prefs.getString("key_cipher_iv", "");
        } catch (Exception e) {
            return "";
        }
    }
}
