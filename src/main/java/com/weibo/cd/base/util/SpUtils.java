/*
 * Static wrappers over the default SharedPreferences of BaseApplication.gContext. Each getter
 * reads with a default: an empty string, 0, 0L, false or an empty set. Each setter opens an
 * editor, writes one key and commits with apply. The preferences are looked up on every call, so
 * gContext must be set before the first use.
 */
package com.weibo.cd.base.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weibo.cd.base.BaseApplication;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Key-value settings in the app's default shared preferences.
 */
public class SpUtils {

    /**
     * Protected, so outside code does not create instances, while subclasses can still exist.
     */
    protected SpUtils() {
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.gContext);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static long getLong(String key) {
        // Unlike the other getters, this one has no overload that takes a caller default; a
        // missing key reads as 0L.
        return preferences().getLong(key, 0L);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    /**
     * A copy, so callers may change it and store it back.
     */
    public static Set<String> getStringSet(String key) {
        // With the empty default, a missing key yields an empty, modifiable HashSet rather than
        // null.
        return new HashSet<>(preferences().getStringSet(key, Collections.<String>emptySet()));
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background. A
        // following get sees the new value, but a failed disk write is not reported to the caller.
        preferences().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Stores a copy of the set (a set read back from the preferences must not be stored as is).
     */
    public static void putStringSet(String key, Set<String> values) {
        preferences().edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    public static void remove(String key) {
        // Removing a key makes the getters fall back to their defaults again.
        preferences().edit().remove(key).apply();
    }
}
