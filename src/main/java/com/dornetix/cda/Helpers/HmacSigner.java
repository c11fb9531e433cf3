/*
 * Signs a string with HMAC-SHA256 and returns the digest as Base64.
 */
package com.dornetix.cda.Helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
    public static String sign(String data, String secret)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Key and data are both encoded as UTF-16LE, two bytes per character, so "ab" becomes four
        // bytes; a verifier must encode the same way.
        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_16LE), 0, secret.getBytes(StandardCharsets.UTF_16LE).length, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keySpec);
        mac.update(data.getBytes(StandardCharsets.UTF_16LE));
        byte[] rawHmac = mac.doFinal();

        // NO_WRAP keeps the 32-byte digest on one line of 44 characters with no newline.
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }
}
