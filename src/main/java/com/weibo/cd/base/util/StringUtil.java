/*
 * Hashes text with MD5 through Md5Utils, and builds random strings drawn from letters and digits.
 */
package com.weibo.cd.base.util;

import java.security.SecureRandom;

public final class StringUtil {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtil() {
    }

    public static String getMd5(String text) {
        return Md5Utils.md5(text);
    }

    /**
     * Letters and digits, for nonces.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly by SecureRandom from the 62 in LETTERS, and a
            // length of 0 gives an empty string.
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }
}
