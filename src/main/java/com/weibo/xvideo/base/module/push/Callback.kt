package com.weibo.xvideo.base.module.push

import android.content.Context
import com.weibo.xvideo.base.module.push.payload.PushMessage
import com.weibo.xvideo.base.module.push.payload.PushToken

/**
 * Receives push registration and incoming messages; PushHelper is the implementation registered
 * with SinaPushReceiver.
 */
interface Callback {
    fun onRegister(context: Context, token: PushToken)
    fun onMessageArrive(context: Context, msg: PushMessage)
    /** A notification the vendor push SDK (MIUI, EMUI) showed itself was tapped. */
    fun onMessageClick(context: Context, msg: PushMessage)
}
