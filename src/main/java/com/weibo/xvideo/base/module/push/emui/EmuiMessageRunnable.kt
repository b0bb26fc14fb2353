/*
 * Hands an arrived pass-through message to the receiver's callback, read at run time, so a null
 * callback drops it.
 */
package com.weibo.xvideo.base.module.push.emui

import android.content.Context
import com.weibo.xvideo.base.module.push.payload.PushMessage

class EmuiMessageRunnable(private val context: Context, private val message: PushMessage)
    : Runnable {

    override fun run() {
        EmuiPushReceiver.callback?.onMessageArrive(context, message)
    }
}
