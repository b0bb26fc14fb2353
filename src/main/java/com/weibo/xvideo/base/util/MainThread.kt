/*
 * Exposes the main looper's thread and a handler posting onto it.
 */
package com.weibo.xvideo.base.util

import android.os.Handler
import android.os.Looper

internal object MainThread {

    val mainHandler = Handler(Looper.getMainLooper())

    val mainThread: Thread = Looper.getMainLooper().thread
}
