/*
 * Receives broadcasts from the Sina push service and turns each one into a call on the shared
 * Callback, choosing the case by the integer action extra. A gdid broadcast becomes a PushToken
 * that carries the regId. A data broadcast is parsed from its extra JSON into a PushNotice and
 * then into a PushMessage. A failed channel switch becomes a PushToken that carries the error code
 * and reason. Every callback call is posted to the main looper through mainHandler, and events
 * that arrive while callback is null are silently dropped.
 */
package com.weibo.xvideo.base.module.push.sina

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.sina.push.model.ActionResult
import com.sina.push.response.PushDataPacket
import com.sina.push.service.message.GdidServiceMsg
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.module.push.Callback
import com.weibo.xvideo.base.module.push.Target
import com.weibo.xvideo.base.module.push.payload.PushMessage
import com.weibo.xvideo.base.module.push.payload.PushNotice
import com.weibo.xvideo.base.module.push.payload.PushToken

import org.json.JSONObject

class SinaPushReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Shared by all receiver instances. Each call site uses a safe call, so a null value makes
         * every event below a no-op.
         */
        var callback: Callback? = null
    }

    /**
     * Queues every callback call on the main looper, so the callback runs after onReceive has
     * returned rather than inside it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent) {
        // A missing action extra yields -1, which matches no branch, so the broadcast is ignored.
        when (intent.getIntExtra("action", -1)) {
            // gdid delivered by the push service
            10003 -> {
                val bundle = intent.getBundleExtra("KEY_MSG_GDID")
                val gdidServiceMsg = GdidServiceMsg()
                gdidServiceMsg.parserFromBundle(bundle)
                val token = PushToken()
                token.regId = gdidServiceMsg.gdid
                token.target = Target.NONE
                mainHandler.post{callback?.onRegister(context, token)}
            }
            // push data arrived
            10001 -> {
                val packet: PushDataPacket? = intent.getParcelableExtra("KEY_MSG_MPS_PUSH_DATA")
                packet?.also {
                    try {
                        val json = JSONObject(packet.srcJson)
                        val extra = json.optString("extra", null)
                        Logger.logError("PushHelper", extra)
                        // Because also is inline, this return exits onReceive itself. A missing or
                        // empty extra therefore produces no message at all.
                        if (TextUtils.isEmpty(extra))
                            return
                        val notice = JsonUtil.fromJson<PushNotice>(extra, PushNotice::class.java)
                        // A notice without the xvideo action object is dropped, even if it has a
                        // title and content.
                        if (notice != null && notice.action != null) {
                            val message = PushMessage()
                            message.title = notice.title
                            message.description = notice.content
                            message.scheme = notice.action?.scheme
                            message.image = notice.action?.image
                            message.target = Target.NONE
                            mainHandler.post{callback?.onMessageArrive(context, message)}
                        }
                    } catch (e: Exception) {
                        // Malformed srcJson or extra JSON is only logged, and no callback fires.
                        Logger.logWarn("PushHelper", e)
                    }
                }
            }
            // result of switching the push channel
            10008 -> {
                val result: ActionResult = intent.getParcelableExtra("KEY_MSG_ACTION_SWITCH_CHANNEL")
                // Only result code 1 counts as an opened channel. Any other code is reported to
                // the callback as a registration failure through onRegister.
                if (result.resultCode == 1) {
                    Logger.logInfo("PushHelper", "mps open channel success, ready to receive push msg.")
                } else {
                    Logger.logWarn("PushHelper", "mps can not receive push msg now.")
                    // This check only skips building the token. The posted lambda still reads
                    // callback again when it runs, so it can still be null by then.
                    if (callback != null) {
                        val token = PushToken()
                        token.code = result.resultCode.toLong()
                        token.msg = result.reason
                        token.target = Target.NONE
                        mainHandler.post{callback?.onRegister(context, token)}
                    }
                }
            }
        }
    }
}
