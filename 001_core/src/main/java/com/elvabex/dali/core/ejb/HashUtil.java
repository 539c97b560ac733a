/*
 * Turns a string into the lowercase hex of its SHA-256 digest over the UTF-8 bytes, always 64
 * characters long; a null text throws NullPointerException.
 */
package com.elvabex.dali.core.ejb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The password hash that UserBean stores and compares: SHA-256 in hex.
 */
public class HashUtil {

    public static String getHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // "%02x" pads each byte to two digits, so byte 5 gives "05" and byte -1 gives
                // "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
