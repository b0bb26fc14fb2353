/*
 * Hands a received token to the receiver's callback, read at run time, so a null callback drops
 * it.
 */
package com.weibo.xvideo.base.module.push.emui

import android.content.Context
import com.weibo.xvideo.base.module.push.payload.PushToken

class EmuiRegisterRunnable(private val context: Context, private val registration: PushToken) : Runnable {

    override fun run() {
        EmuiPushReceiver.callback?.onRegister(context, registration)
    }
}
