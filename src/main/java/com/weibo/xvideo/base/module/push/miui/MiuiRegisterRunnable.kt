/*
 * Hands a register result to the receiver's callback, read at run time, so a null callback drops
 * it.
 */
package com.weibo.xvideo.base.module.push.miui

import android.content.Context
import com.weibo.xvideo.base.module.push.payload.PushToken

class MiuiRegisterRunnable(private val context: Context, private val registration: PushToken) : Runnable {

    override fun run() {
        MiuiPushReceiver.callback?.onRegister(context, registration)
    }
}
