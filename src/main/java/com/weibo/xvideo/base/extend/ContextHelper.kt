/*
 * Caches the main looper's handler and thread; uiThread checks the thread and posts to the
 * handler.
 */
package com.weibo.xvideo.base.extend

import android.os.Handler
import android.os.Looper

internal object ContextHelper {
    val mainHandler = Handler(Looper.getMainLooper())
    val mainThread: Thread = Looper.getMainLooper().thread
}
