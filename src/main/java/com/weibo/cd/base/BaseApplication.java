/*
 * Application that publishes itself through two static fields as soon as its base context is
 * attached, and keeps BaseActivity instances in creation order. When memory runs low or the UI is
 * hidden, it clears Glide's memory cache, in the main process only.
 */
package com.weibo.cd.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.weibo.cd.base.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {
    public static BaseApplication instance;
    /**
     * The same application, under the name most callers use.
     */
    public static BaseApplication gContext;

    /**
     * Plain list ordered oldest to newest; BaseActivity adds and removes itself.
     */
    private final ArrayList<BaseActivity> activities = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
        gContext = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (AppUtil.isMainProcess()) {
            Glide.get(this).clearMemory();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_UI_HIDDEN, sent when the app's UI leaves the screen, clears the image
        // cache; other levels do nothing here.
        if (AppUtil.isMainProcess() && level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
    }

    public boolean hasActivities() {
        return activities.size() > 0;
    }

    /**
     * The app counts as started while any of its screens is alive.
     */
    public boolean isStarted() {
        return hasActivities();
    }

    public List<BaseActivity> getActivityStack() {
        // Returns the live list itself, so a caller's changes affect this registry.
        return activities;
    }

    public BaseActivity getActiveActivity() {
        return getTopActivity();
    }

    public void addActivity(BaseActivity activity) {
        activities.add(activity);
    }

    public void removeActivity(BaseActivity activity) {
        activities.remove(activity);
    }

    public BaseActivity getTopActivity() {
        BaseActivity activity;
        int size = activities.size() - 1;

        // Walks from newest to oldest and returns the first screen that is neither finishing nor
        // destroyed, or null if there is none.
        for (int i = size; i >= 0; i--) {
            activity = activities.get(i);
            if (!activity.isFinishing() && !activity.isDestroy()) {
                return activity;
            }
        }

        return null;
    }

    public void finishAllActivities() {
        int size = activities.size() - 1;

        // Backward iteration keeps removal by index from shifting unvisited entries; screens
        // already finishing stay listed until their onDestroy removes them.
        for (int i = size; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activities.remove(i);
                activity.finish();
            }
        }
    }
}
