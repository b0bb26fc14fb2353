/*
 * Keeps one preferences wrapper per (file name, mode) pair and reads values straight from
 * SharedPreferences. Each put is wrapped in a small task that is handed to TaskExecutor, so the
 * commit happens whenever that executor runs the task, not inside the put call.
 */
package com.sina.push.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.sina.push.executor.TaskExecutor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PushPrefs {

    private String prefName;
    private Context appContext;
    private SharedPreferences prefs;
    /**
     * Keyed by name plus mode, so the same file opened with two modes gets two wrappers; the true
     * flag selects access order, and 5 is only the initial capacity.
     */
    private static final Map<Pair<String, Integer>, PushPrefs> instances = Collections.synchronizedMap(new LinkedHashMap<Pair<String, Integer>, PushPrefs>(5, 0.75f, true));

    /**
     * Being static synchronized makes the lookup and insert one step, so two threads asking for
     * the same pair share one instance; only the first caller's context is used.
     */
    public static synchronized PushPrefs getInstance(Context context, String PrefName,int mode) {
        PushPrefs instance = instances.get(Pair.of(PrefName, mode));
        if (instance == null) {
            instance = new PushPrefs(context, PrefName, mode);
            instances.put(Pair.of(PrefName, mode),instance);
        }
        return instance;
    }

    private PushPrefs(Context context, String PrefName, int mode) {
        // Activities and services are replaced by their application context because the instance
        // lives on in a static map; any other context is kept as passed.
        appContext = context instanceof Activity || context instanceof Service ? context.getApplicationContext() : context;
        prefName = PrefName;
        prefs = appContext.getSharedPreferences(PrefName, mode);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public void putString(String key, String value) {
        TaskExecutor.getInstance().execute(new PutStringTask(this, key, value));
    }

    public void putInt(String key, int value) {
        TaskExecutor.getInstance().execute(new PutIntTask(this, key, value));
    }

    public void putLong(String key, long value) {
        TaskExecutor.getInstance().execute(new PutLongTask(this, key, value));
    }

    public void putBoolean(String key, boolean value) {
        TaskExecutor.getInstance().execute(new PutBooleanTask(this, key, value));
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
