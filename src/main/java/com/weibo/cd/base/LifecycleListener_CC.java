package com.weibo.cd.base;

import android.content.Intent;

/**
 * Static no-op counterparts of the default methods, taking the listener as first argument.
 */
public final class LifecycleListener_CC {
    public static void $default$onActivityDestroyed(LifecycleListener lifecycleListener) {
    }

    public static void $default$onActivityResult(LifecycleListener lifecycleListener, int requestCode, int resultCode, Intent data) {
    }
}
