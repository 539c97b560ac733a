/*
 * Builds a string of the requested length from 62 letters and digits, drawing each character
 * separately from one shared SecureRandom.
 */
package com.elvabex.dali.core.oauth.util;

import java.security.SecureRandom;

/**
 * Random strings for tokens, secrets and verifiers.
 */
public class StringUtil {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A length of 0 gives an empty string; a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String getSecureRandomString(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return text.toString();
    }
}
