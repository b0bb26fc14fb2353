/*
 * Handles taps on this app's push notifications. A broadcast with the click action has its scheme
 * extra reported through PushHelper.handleUri and is then routed with UriRouter. When the app has
 * no activities and the scheme is not a startapp scheme, it first navigates to the main screen and
 * routes the scheme once that screen is reached. Broadcasts with any other action are ignored.
 */
package com.weibo.xvideo.base.module.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.Logger
import com.weibo.xvideo.base.router.UriRouter

class PushClickReceiver : BroadcastReceiver() {

    companion object {

        /**
         * Built from the package name, so it is unique to this app. PushHelper.createClickIntent
         * sets this same action on every click intent.
         */
        val clickAction: String = "${BaseApplication.gContext.packageName}.push.NotificationClick"

    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (clickAction == action) {
            val scheme = intent.getStringExtra(PushHelper.KEY_PUSH_SCHEME)
            Logger.logInfo(PushHelper.TAG, "Notify onClick:" + scheme)
            val uri = Uri.parse(scheme)
            PushHelper.sInstance.handleUri(uri)
            // This is the cold-start case. A startapp scheme is routed directly, because opening
            // it is enough to bring up the app.
            if (!BaseApplication.gContext.hasActivities()) {
                if (!scheme.contains("xvideo://startapp")) {
                    // Routing runs once the main screen has started (both routes pass ARouter's
                    // interceptors on its pool), so the target opens above it.
                    ARouter.getInstance().build("/content/main").navigation(context, object : NavCallback() {
                        override fun onArrival(postcard: Postcard) {
                            UriRouter.route(scheme, context)
                        }
                    })
                    return
                }
            }
            UriRouter.route(scheme, context)
        }
    }

}
