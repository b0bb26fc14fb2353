/*
 * Central push handler, used as a lazy singleton. init makes it the callback of the Sina, MIUI and
 * EMUI receivers and starts the Sina push channel. A registration token is bound to the server
 * according to its vendor. An arriving message gets push=1 added to its scheme and an icon loaded
 * with Glide, then is posted as a notification whose PendingIntent broadcasts to
 * PushClickReceiver. That receiver later calls handleUri to report the open. The two counters are
 * shared by every message, so each notification and PendingIntent gets a fresh id. Every event is
 * logged to ActionTracker under the "push" key.
 */
package com.weibo.xvideo.base.module.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestOptions
import com.sina.push.PushManager
import com.sina.push.utils.PreferenceUtil
import com.sina.push.utils.PushUtil
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.cd.base.glide.RequestListenerImplDefaults
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.data.config.AppConfig
import com.weibo.xvideo.base.router.UriRouter
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.push.payload.PushMessage
import com.weibo.xvideo.base.module.push.payload.PushToken
import com.weibo.xvideo.base.module.push.emui.EmuiPushReceiver
import com.weibo.xvideo.base.module.push.miui.MiuiPushReceiver
import com.weibo.xvideo.base.module.push.sina.SinaPushReceiver
import com.weibo.xvideo.base.util.CommonUtils

class PushHelper private constructor() : Callback {

    /**
     * Incremented on each createClickIntent call. PendingIntent matching ignores extras, so
     * reusing one code with FLAG_CANCEL_CURRENT would cancel an earlier notification's intent.
     * This counter lives only in memory and restarts at 1000 with the process.
     */
    private var requestCode = 1000
    /**
     * Each posted notification takes the next id, so notifications stack instead of replacing one
     * another.
     */
    private var notificationId = 100

    companion object {

        const val TAG = "PushHelper"

        const val KEY_PUSH_SCHEME = "key_push_scheme"
        const val KEY_PLATFORM = "key_platform"
        private const val KEY_PUSH = "push"

        val sInstance: PushHelper by lazy { PushHelper() }
    }

    /**
     * The receivers reach this helper only after init has assigned it as their callback.
     */
    fun init(context: Context) {
        SinaPushReceiver.callback = this
        MiuiPushReceiver.callback = this
        EmuiPushReceiver.callback = this
        // The app id is read as an int from the manifest meta-data "sinapush_appid". It is passed
        // as both of the first two channel arguments.
        val appid = PushUtil.MetaDataReader.getMetaInt(context, "sinapush_appid").toString()
        PushManager.getInstance(context.applicationContext)
                .initPushChannel(appid, appid, "100", "100")
    }

    /**
     * An empty regId is logged as failure "102". Otherwise MIUI and EMUI ids are bound with codes
     * "105" and "106". Any other target is treated as a Sina client id and sent together with the
     * stored aid.
     */
    override fun onRegister(context: Context, token: PushToken) {
        Logger.logWarn(TAG, "onRegister:" + token)
        if (!TextUtils.isEmpty(token.regId)) {
            val target = token.target
            when (target) {
                Target.MIUI -> PushRegister.bindExtraInfo(token.regId, "105")
                Target.EMUI -> PushRegister.bindExtraInfo(token.regId, "106")
                else -> {
                    val preferenceUtil = PreferenceUtil.getInstance(context)
                    val aid = preferenceUtil.aid
                    PushRegister.updateClientId(token.regId, aid)
                    Logger.logInfo(TAG, "gdid: ${token.regId}, aid:$aid")
                }
            }
            ActionTracker.onEvent(KEY_PUSH, "101")
        } else {
            ActionTracker.onEvent(KEY_PUSH, "102")
        }
    }

    /**
     * showPushMessage appends push=1 to msg.scheme first, so the arrival report parses the tagged
     * scheme. The host, which picks the event, is unchanged by this.
     */
    override fun onMessageArrive(context: Context, msg: PushMessage) {
        Logger.logWarn(TAG, "onReceive:" + msg)
        showPushMessage(context, msg)
        msg.scheme?.let { reportArrival(Uri.parse(it)) }
    }

    /** Opens the tapped scheme the way a tap on this app's own notification does. */
    override fun onMessageClick(context: Context, msg: PushMessage) {
        // A message with no scheme is ignored. Otherwise the tap goes through the same
        // PushClickReceiver broadcast as this app's own notifications.
        msg.scheme?.let { createClickIntent(context, it, msg.target.toString())?.send() }
    }

    private fun showPushMessage(context: Context, msg: PushMessage) {
        val scheme = msg.scheme
        if (scheme != null) {
            if (!scheme.contains("push=1")) {
                if (!scheme.contains("?")) {
                    msg.scheme += '?'
                }
                if (!msg.scheme!!.endsWith("?")) {
                    msg.scheme += "&"
                }
                msg.scheme += "push=1"
            }
        }
        val content = "Title:${msg.title}\nContent:${msg.description}\nImage:${msg.image}\nScheme:${msg.scheme}"
        Logger.logInfo(TAG, content + "\nTarget:${msg.target}")
        // Only schemes UriRouter accepts as xvideo schemes become notifications. Others are still
        // logged and still reach the debug dialog.
        if (UriRouter.isXvideoScheme(msg.scheme)) {
            val pendingIntent =
                    createClickIntent(context, msg.scheme!!, msg.target.toString())
            if (pendingIntent != null) {
                // With no image URL the launcher icon is used. Otherwise the image is scaled
                // fit-center into a 48dp square.
                val glideRequest = if (TextUtils.isEmpty(msg.image)) {
                    Glide.with(context).asBitmap().load(R.mipmap.ic_launcher)
                } else {
                    Glide.with(context).asBitmap()
                            .load(msg.image)
                            .apply(RequestOptions().fitCenter().override(DensityUtils.dpToPx(48f)))
                }
                // A failed load still posts the notification, just without a large icon. In both
                // paths the click event ("104", or "107" for host notice) is sent when the
                // notification is posted.
                glideRequest.listener(object : RequestListenerImpl<Bitmap> {
                    override fun onFailed(e: GlideException?) {
                        postNotification(msg.title, msg.description, null, pendingIntent, notificationId++)
                        reportClick(Uri.parse(msg.scheme))
                    }

                    override fun onComplete(resource: Bitmap?, target: com.bumptech.glide.request.target.Target<Bitmap>?) {
                        postNotification(msg.title, msg.description, resource, pendingIntent, notificationId++)
                        reportClick(Uri.parse(msg.scheme))
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?, isFirstResource: Boolean) =
                            RequestListenerImplDefaults.defaultOnLoadFailed(this, e, model, target, isFirstResource)

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: com.bumptech.glide.request.target.Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean) =
                            RequestListenerImplDefaults.defaultOnResourceReady(this, resource, model, target, dataSource, isFirstResource)

                }).submit()
            }
        }
        // In push debug builds the same content text is shown in a non-cancelable dialog over the
        // top activity, or in a toast when no activity exists.
        if (AppConfig.isPushDebug) {
            val activity = BaseApplication.gContext.topActivity
            if (activity != null) {
                MessageDialog.builder(activity)
                        .setTitle("收到推送")
                        .setMessage(content)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok)
                        .create()
                        .showWithSystemWindow()
            } else {
                ToastUtils.show(content, 0, 1)
            }
        }
    }

    /**
     * The platform is stored under KEY_PLATFORM. PushClickReceiver reads only the scheme extra.
     */
    private fun createClickIntent(context: Context, scheme: String, platform: String): PendingIntent? {
        val intent = Intent(context, PushClickReceiver::class.java)
        intent.action = PushClickReceiver.clickAction
        intent.putExtra(KEY_PLATFORM, platform)
        intent.putExtra(KEY_PUSH_SCHEME, scheme)
        return PendingIntent.getBroadcast(context, requestCode++, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    /**
     * A null uri reports nothing. Host "notice" maps to "107" and any other host to "104".
     */
    private fun reportClick(uri: Uri?) {
        uri?.run {
            if (host == "notice") {
                ActionTracker.onEvent(KEY_PUSH, "107")
            } else {
                ActionTracker.onEvent(KEY_PUSH, "104")
            }
        }
    }

    /**
     * Arrival events use the same host split: "106" for notice and "103" otherwise.
     */
    private fun reportArrival(uri: Uri?) {
        uri?.run {
            if (host == "notice") {
                ActionTracker.onEvent(KEY_PUSH, "106")
            } else {
                ActionTracker.onEvent(KEY_PUSH, "103")
            }
        }
    }

    /**
     * An empty title falls back to the app name. The notification is posted on channel "1000", and
     * BigTextStyle lets long content expand. The large icon and the tap intent are set only when
     * they are non-null.
     */
    private fun postNotification(title: String?, content: String?, bitmap: Bitmap?, intent: PendingIntent?, id: Int) {
        val mDefaultContentTitle = CommonUtils.getString(R.string.app_name)
        val tempTitle = if (TextUtils.isEmpty(title)) mDefaultContentTitle else title
        val builder = NotificationCompat.Builder(BaseApplication.gContext, "1000")
                .setContentTitle(tempTitle)
                .setTicker(mDefaultContentTitle)
                .setSmallIcon(R.drawable.queue_icon_weibo)
                .setVisibility(1)
                .setWhen(System.currentTimeMillis())
                .setDefaults(1)
                .setPriority(1)
                .setAutoCancel(true)
        if (!TextUtils.isEmpty(content)) {
            builder.setContentText(content)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(content))
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap)
        }
        if (intent != null) {
            builder.setContentIntent(intent)
        }
        NotificationManagerCompat.from(BaseApplication.gContext).notify(id, builder.build())
    }

    /**
     * Null or non-xvideo uris are ignored. The "id" query parameter is the push id and may be
     * null. Status links also attach their "lid" as the item id, with source "push". Host notice
     * logs "108"; any other host logs "105" with push_id.
     */
    fun handleUri(uri: Uri?) {
        if (uri == null || !UriRouter.isXvideoUri(uri)) {
            return
        }
        val pushId = uri.getQueryParameter("id")
        val actionParam = ActionParam()
        actionParam.type = "push_open"
        actionParam.param = pushId
        val itemInfo = ItemInfo()
        if (uri.host == "status") {
            itemInfo.id = uri.getQueryParameter("lid")
            itemInfo.source = "push"
        }
        ActionReporter.report(actionParam, itemInfo)
        if (uri.host == "notice") {
            ActionTracker.onEvent(KEY_PUSH, "108")
        } else {
            ActionTracker.onEvent(KEY_PUSH, "105", mapOf("push_id" to pushId))
        }
    }
}
