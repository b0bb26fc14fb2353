/*
 * Callbacks that BaseActivity sends to its registered listeners; both default to doing nothing.
 */
package com.weibo.cd.base;

import android.content.Intent;

public interface LifecycleListener {
    /**
     * Activity被销毁时调用
     */
    default void onActivityDestroyed() {
    }

    /**
     * Activity收到返回结果时调用
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
