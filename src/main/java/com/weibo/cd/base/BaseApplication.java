package com.weibo.cd.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.bumptech.glide.e;
import com.weibo.cd.base.util.AppUtil;

import java.util.ArrayList;

public class BaseApplication extends Application {
    public static BaseApplication instance;

    /**
     * Kept in creation order; the last entry is the newest.
     */
    private final ArrayList<BaseActivity> activities = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set in attachBaseContext, the earliest callback, so instance exists before onCreate.
        instance = this;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Runs in the main process only.
        if (AppUtil.isMainProcess()) {
            e.a(this).f();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Reacts only to exactly TRIM_MEMORY_UI_HIDDEN, not other levels.
        if (AppUtil.isMainProcess() && level == TRIM_MEMORY_UI_HIDDEN) {
            e.a(this).f();
        }
    }

    public boolean hasActivities() {
        return activities.size() > 0;
    }

    public void addActivity(BaseActivity activity) {
        activities.add(activity);
    }

    public void removeActivity(BaseActivity activity) {
        activities.remove(activity);
    }

    /**
     * Scans newest first, skipping finishing or destroyed entries; returns null if none qualify.
     */
    public BaseActivity getTopActivity() {
        BaseActivity activity;
        int size = activities.size() - 1;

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

        // Walks backwards so removal by index never shifts entries not yet visited. Entries
        // already finishing stay until their onDestroy removes them.
        for (int i = size; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (!activity.isFinishing()) {
                activities.remove(i);
                activity.finish();
            }
        }
    }
}
