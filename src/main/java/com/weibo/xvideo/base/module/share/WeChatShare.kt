/*
 * Wraps the WeChat open SDK to send web page shares and to report whether WeChat is installed. One
 * IWXAPI is created from the application context and registered with the app ID when the object is
 * first used, so every send goes through a registered client. The two send methods build the same
 * web page message and differ only in transaction prefix and scene. compressThumbnail is run first
 * so the encoded thumbnail stays within 32 KB.
 */
package com.weibo.xvideo.base.module.share

import android.content.Intent
import android.graphics.Bitmap
import android.text.TextUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.BitmapUtils

object WeChatShare {

    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Declared before the init block, so it already exists when registerApp runs.
     */
    private val api: IWXAPI = WXAPIFactory.createWXAPI(BaseApplication.instance, WECHAT_APP_ID)

    val isInstalled: Boolean
        get() = api.isWXAppInstalled

    init {
        api.registerApp(WECHAT_APP_ID)
    }

    /**
     * Passes an incoming intent to the SDK, which reports the result to handler.
     */
    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler) {
        api.handleIntent(intent, handler)
    }

    fun sendWebpageToSession(title: String, url: String, description: String, thumbnail: Bitmap?) {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage()
        msg.title = title
        msg.description = description
        msg.mediaObject = webpage
        if (null != thumbnail) {
            // Set only when a thumbnail exists; a null bitmap sends the page without one.
            msg.thumbData = BitmapUtils.toByteArray(thumbnail, true)
        }

        val req = SendMessageToWX.Req()
        req.transaction = createTransaction("type_friend")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
    }

    fun sendWebpageToTimeline(title: String, url: String, description: String, thumbnail: Bitmap?) {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        val msg = WXMediaMessage()
        msg.title = title
        msg.description = description
        msg.mediaObject = webpage
        if (null != thumbnail) {
            msg.thumbData = BitmapUtils.toByteArray(thumbnail, true)
        }

        val req = SendMessageToWX.Req()
        req.transaction = createTransaction("type_pyq")
        req.message = msg
        req.scene = SendMessageToWX.Req.WXSceneTimeline
        api.sendReq(req)
    }

    /**
     * Produces, for example, "type_friend" followed by the current milliseconds, so requests sent
     * at different times get distinct IDs. An empty type yields the milliseconds alone.
     */
    private fun createTransaction(type: String): String {
        return if (TextUtils.isEmpty(type)) {
            System.currentTimeMillis().toString()
        } else {
            type + System.currentTimeMillis()
        }
    }

    fun compressThumbnail(origin: Bitmap?): Bitmap? {
        var bitmap = origin
        if (null != bitmap) {
            var size = bitmap.width
            // Each pass scales from origin and keeps its aspect ratio. For example, a 300 by 200
            // image has a ratio of 0.667, so the first pass gives 290 by 193 and the next gives
            // 280 by 186.
            val ratio = bitmap.height * 1.0f / size
            var data = BitmapUtils.toByteArray(bitmap, false)
            var dstWidth = size
            // shrink by 10px steps until the encoded thumbnail fits in 32 KB
            while (data.size > 32768) {
                dstWidth -= 10
                bitmap = BitmapUtils.scale(origin!!, dstWidth, (dstWidth * ratio).toInt())
                data = BitmapUtils.toByteArray(bitmap, false)
            }
            // An image that is already under the limit is returned as given, without scaling.
            return bitmap
        }
        return null
    }

}
