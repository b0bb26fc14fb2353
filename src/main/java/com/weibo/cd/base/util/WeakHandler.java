package com.weibo.cd.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A main-thread handler whose posts callers cancel when their view goes away.
 */
public class WeakHandler extends Handler {

    public WeakHandler() {
        // Bound to the main looper whatever thread creates it, so messages and posts always run on
        // the UI thread.
        super(Looper.getMainLooper());
    }

    public WeakHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
