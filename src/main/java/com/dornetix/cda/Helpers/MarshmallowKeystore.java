/*
 * Keystore work that needs Android M APIs: creating the app RSA pair with its wrapped AES key,
 * creating a user-authenticated AES key, and initialising a cipher with that key. KeystoreHelper
 * calls these only on M and later. Each method also checks the version itself and gives false
 * below M.
 */
package com.dornetix.cda.Helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class MarshmallowKeystore {
    /**
     * The pair allows encrypting, decrypting, signing and verifying, with SHA-256 or SHA-512
     * digests. OAEP is its only encryption padding, which fits the OAEP cipher that KeystoreHelper
     * uses on M and later.
     */
    public static boolean createRsaKeyPair(Context cntxt, String alias) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                                | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256,
                                KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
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
                // KeystoreHelper.rsaEncrypt wraps with the pair under its own fixed alias, so this
                // AES key is readable only through that pair. The read-back below only logs, and
                // true is returned either way.
                edit.putString("key_local_security",
                        Base64.encodeToString(KeystoreHelper.rsaEncrypt(key.getEncoded()), android.util.Base64.DEFAULT));
                edit.apply();
                String localKey = prefs.getString("key_local_security", "");
                if (localKey != null && !localKey.isEmpty())
                    Log.e("CDALOG", "Local key saved, lenght: " + String.valueOf(localKey.length() / 2));
                else
                    Log.e("CDALOG", "Error local key has not been saved!");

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

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean createAesKeyWithAuth(String keyAlias, boolean needsBiometrics) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        keyAlias,
                        KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setInvalidatedByBiometricEnrollment(needsBiometrics);
                }
                keyGenerator.init(builder.build());
                keyGenerator.generateKey();

                result = true;
            }
        } catch (Exception ex) {
            Log.e("CDALOG", ex.getMessage());
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean initCipherFromKeystore(Cipher input, String keyAlias) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyStore keyStore =
                        KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                input.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(keyAlias, null));
                return true;
            } catch (KeyPermanentlyInvalidatedException p) {
                return false;
            } catch (KeyStoreException
                    | CertificateException | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
        }

        return false;
    }
}
