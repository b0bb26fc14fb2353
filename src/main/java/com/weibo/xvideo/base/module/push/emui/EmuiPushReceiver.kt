/*
 * Receives Huawei push SDK broadcasts and turns them into PushToken or PushMessage objects tagged
 * Target.EMUI. Each event is parsed on the receiver's thread and then posted to the main looper in
 * a small Runnable that calls the callback held in the companion object. While that callback is
 * null, tokens and pass-through messages are not converted, but notification clicks are still
 * parsed and posted. Parse errors are logged and swallowed.
 */
package com.weibo.xvideo.base.module.push.emui

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.huawei.hms.support.api.push.PushReceiver
import com.weibo.cd.base.util.LogUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.module.push.Callback
import com.weibo.xvideo.base.module.push.Target
import com.weibo.xvideo.base.module.push.payload.PushMessage
import com.weibo.xvideo.base.module.push.payload.PushNotice
import com.weibo.xvideo.base.module.push.payload.PushToken
import org.json.JSONArray
import java.net.URLDecoder
import java.nio.charset.Charset

/**
 * 华为推送广播接收器
 */
class EmuiPushReceiver : PushReceiver() {

    /**
     * Posting through this handler runs every callback on the main thread, whatever thread the SDK
     * delivers on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onToken(context: Context, token: String, extras: Bundle?) {
        // The token is stored in the companion even when no callback is set.
        pushToken = token
        if (EmuiCallbackHolder.callback != null) {
            val registration = PushToken()
            registration.regId = token
            registration.target = Target.EMUI
            mainHandler.post(EmuiRegisterRunnable(context, registration))
        }
    }

    override fun onPushState(context: Context?, pushState: Boolean) {
        LogUtil.debug("PushHelper", "Push connect:" + pushState)
    }

    override fun onPushMsg(context: Context, msg: ByteArray, bundle: Bundle): Boolean {
        try {
            val charset = Charset.forName("UTF-8")
            // The bytes are read as UTF-8, then URL-decoded, so the payload must arrive as
            // URL-encoded PushNotice JSON.
            val content = String(msg, charset)
            if (!TextUtils.isEmpty(content)) {
                val decoded = URLDecoder.decode(content, "UTF-8")
                val payload = JsonUtil.fromJson(decoded, PushNotice::class.java)
                // A message is built only with a callback and a notice that has an action, since
                // the scheme comes from that action; anything else is dropped silently.
                if (EmuiCallbackHolder.callback != null && payload != null && payload.action != null) {
                    val message = PushMessage()
                    message.title = payload.title
                    message.description = payload.content
                    message.scheme = payload.action!!.scheme
                    message.target = Target.EMUI
                    mainHandler.post(EmuiMessageRunnable(context, message))
                }
            }
        } catch (e: Exception) {
            LogUtil.error("PushHelper", e)
        }
        // Returns false on every path, including after an exception.
        return false
    }

    override fun onEvent(context: Context, event: Event?, extras: Bundle?) {
        if (Event.NOTIFICATION_OPENED == event || Event.NOTIFICATION_CLICK_BTN == event) {
            // A missing pushNotifyId yields 0, which skips the cancel below.
            val notifyId = extras!!.getInt("pushNotifyId", 0)
            val s = extras.getString("pushMsg")
            if (!TextUtils.isEmpty(s)) {
                try {
                    val message = PushMessage()
                    message.target = Target.EMUI
                    // The payload is an array of single-key objects: title, content or xvideo
                    val array = JSONArray(s)
                    for (i in 0..array.length() - 1) {
                        val obj = array.getJSONObject(i)
                        // Keys are tested in the order title, content, xvideo, so an object
                        // holding both title and content sets only title. For
                        // [{"title":"A"},{"content":"B"},{"xvideo":{"scheme":"s"}}] the message
                        // gets title A, description B and scheme s.
                        when {
                            obj.has("title") -> message.title = obj.optString("title")
                            obj.has("content") -> message.description = obj.optString("content")
                            obj.has("xvideo") -> {
                                val xvideo = obj.optJSONObject("xvideo")
                                if (xvideo != null) {
                                    message.scheme = xvideo.optString("scheme")
                                }
                            }
                        }
                    }
                    // Posted even if no key matched, leaving a message with only its target set.
                    mainHandler.post(EmuiClickRunnable(context, message))
                } catch (e: Exception) {
                    LogUtil.error("PushHelper", e)
                }
            }
            // The notification is cancelled whether or not parsing succeeded.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notifyId != 0) {
                manager.cancel(notifyId)
            }
        }
    }

    /**
     * Shared by all receiver instances and by the Emui runnables, which read it as
     * EmuiPushReceiver.callback.
     */
    companion object EmuiCallbackHolder {
        var callback: Callback? = null

        private var pushToken: String? = null
    }
}
