/*
 * Hands a clicked notification message to the receiver's callback, read at run time, so a null
 * callback drops it.
 */
package com.weibo.xvideo.base.module.push.miui

import android.content.Context
import com.weibo.xvideo.base.module.push.payload.PushMessage

class MiuiClickRunnable(private val context: Context, private val message: PushMessage)
    : Runnable {

    override fun run() {
        MiuiPushReceiver.callback?.onMessageClick(context, message)
    }
}
