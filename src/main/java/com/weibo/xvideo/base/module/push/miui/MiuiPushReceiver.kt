/*
 * Receives Xiaomi push SDK callbacks and turns them into PushMessage or PushToken objects tagged
 * Target.MIUI. Pass-through messages, notification clicks and register results are converted only
 * while the companion's callback is set, then posted to the main looper inside a small Runnable
 * that calls that callback. Notification arrivals and other command results are only logged. The
 * scheme always comes from a PushNotice action parsed out of the message content.
 */
package com.weibo.xvideo.base.module.push.miui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.weibo.cd.base.util.LogUtil
import com.weibo.cd.base.util.ListUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.module.push.Callback
import com.weibo.xvideo.base.module.push.Target
import com.weibo.xvideo.base.module.push.payload.PushMessage
import com.weibo.xvideo.base.module.push.payload.PushNotice
import com.weibo.xvideo.base.module.push.payload.PushToken
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.net.URLDecoder

class MiuiPushReceiver : PushMessageReceiver() {

    /**
     * Posting through this handler runs every callback on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage?) {
        try {
            // A null message throws here and is caught and logged below.
            val content = message!!.content
            if (!TextUtils.isEmpty(content)) {
                // Content is URL-decoded before JSON parsing, so it must arrive as URL-encoded
                // PushNotice JSON.
                val decoded = URLDecoder.decode(content, "UTF-8")
                val payload = JsonUtil.fromJson(decoded, PushNotice::class.java)
                // A notice without an action is dropped, since the scheme comes from that action.
                if (callback != null && payload != null && payload.action != null) {
                    val pushMessage = PushMessage()
                    pushMessage.title = payload.title
                    pushMessage.description = payload.content
                    pushMessage.scheme = payload.action!!.scheme
                    pushMessage.target = Target.MIUI
                    mainHandler.post(MiuiMessageRunnable(context, pushMessage))
                }
            }
        } catch (e: Exception) {
            LogUtil.error("PushHelper", e)
        }
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage?) {
        if (callback != null) {
            val pushMessage = PushMessage()
            // Title and description come from the SDK message itself, not from the parsed content.
            pushMessage.title = message!!.title
            pushMessage.description = message.description
            pushMessage.target = Target.MIUI
            if (!TextUtils.isEmpty(message.content)) {
                // Unlike the pass-through path, content here is parsed as JSON directly, without
                // URL decoding.
                val payload = JsonUtil.fromJson(message.content, PushNotice::class.java)
                if (payload != null && payload.action != null) {
                    pushMessage.scheme = payload.action!!.scheme
                }
            }
            // Posted even without a scheme, so the click still reaches the callback with title and
            // description.
            mainHandler.post(MiuiClickRunnable(context, pushMessage))
        }
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage?) {
        LogUtil.debug("PushHelper", "onNotificationMessageArrived:" + JsonUtil.toJson(message))
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {
        LogUtil.debug("PushHelper", "onCommandResult:" + JsonUtil.toJson(message))
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage?) {
        LogUtil.debug("PushHelper", "onReceiveRegisterResult:" + JsonUtil.toJson(message))
        // The whole message is logged before any check.
        val command = message!!.command
        val arguments = message.commandArguments
        // The first command argument carries the registration id
        val regId = if (ListUtil.isNotEmpty(arguments)) arguments[0] else null
        // Only "register" results are passed on; other commands stop after logging.
        if ("register" == command) {
            if (callback != null) {
                val registration = PushToken()
                registration.target = Target.MIUI
                // Result code and reason are passed through, so the callback can tell a failed
                // registration from a successful one; regId is set in either case.
                registration.code = message.resultCode
                registration.msg = message.reason
                registration.regId = regId
                mainHandler.post(MiuiRegisterRunnable(context, registration))
            }
        }
    }

    /**
     * Shared by all receiver instances and by the Miui runnables, which read it as
     * MiuiPushReceiver.callback.
     */
    companion object MiuiCallbackHolder {
        var callback: Callback? = null
    }
}
