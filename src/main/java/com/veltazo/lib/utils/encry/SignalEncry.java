/*
 * Symmetric encoding of strings: UTF-8 bytes, AES under a fixed built-in key, then Base64, and the
 * reverse; failures return an empty string instead of throwing.
 */
package com.veltazo.lib.utils.encry;

import android.util.Base64;

import com.veltazo.lib.utils.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of stored data (preferences, the bundled server list): AES with the app's key, as
 * Base64 text. decrypt(encrypt(s)) gives s back.
 */
public class SignalEncry {

    /**
     * 16 ASCII bytes, so the cipher runs AES-128.
     */
    private static final byte[] KEY = "veltazo.secure.k".getBytes();

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }

    /**
     * "" when the text cannot be encoded.
     */
    public static String encrypt(String plain) {
        try {
            // NO_WRAP gives one line; a null plain fails here and yields "".
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.printException(ex);
            return "";
        }
    }

    /**
     * "" when the text is not something encrypt produced.
     */
    public static String decrypt(String encoded) {
        try {
            // trim drops surrounding whitespace; a wrong key or altered text fails the padding
            // check and gives "".
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encoded.trim(), Base64.DEFAULT)), "UTF-8");
        } catch (Exception ex) {
            Log.printException(ex);
            return "";
        }
    }
}
