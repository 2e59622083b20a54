package com.netease.httpdns.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The storage format of the cache: AES with the SDK's own key, as Base64 text. Null stays null,
 * and text that does not decrypt reads as null.
 */
public class AESUtil {

    /**
     * Changing this key makes every cached value decrypt to null.
     */
    private static final byte[] KEY = "na.httpdns.cache".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            // NO_WRAP keeps the text on one line; decrypt must use the same flag.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // Each call makes a new Cipher, so callers share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
