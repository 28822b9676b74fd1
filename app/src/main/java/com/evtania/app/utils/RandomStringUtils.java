/*
 * Builds strings by picking each character uniformly from 52 ASCII letters with one shared
 * SecureRandom.
 */
package com.evtania.app.utils;

import java.security.SecureRandom;

/**
 * Random strings of letters.
 */
public final class RandomStringUtils {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStringUtils() {
    }

    public static String randomAlphabetic(int count) {
        // A count of 0 gives an empty string; a negative count makes the StringBuilder constructor
        // throw.
        StringBuilder text = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return text.toString();
    }
}
