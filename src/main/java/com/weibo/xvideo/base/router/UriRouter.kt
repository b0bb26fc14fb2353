package com.weibo.xvideo.base.router

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.NumberUtil

/**
 * 处理 xvideo 类型的 URI
 */
object UriRouter {

    fun isXvideoUri(uri: Uri?) = uri?.scheme == "xvideo"

    fun isXvideoScheme(url: String?) = url != null && url.startsWith("xvideo")

    fun route(url: String?, context: Context): Boolean {
        if (!isXvideoScheme(url)) {
            return false
        }
        val uri = Uri.parse(url)
        when (uri.host) {
            "status" -> {
                val lid = uri.getQueryParameter("lid")
                if (!TextUtils.isEmpty(lid)) {
                    if ("1" == uri.getQueryParameter("push")) {
                        ARouter.getInstance().build("/content/main")
                                .withLong("key_lid", NumberUtil.parseLong(lid))
                                .navigation(context)
                    } else {
                        ARouter.getInstance().build("/content/video")
                                .withLong("key_lid", NumberUtil.parseLong(lid))
                                .withBoolean("key_is_push", "1" == uri.getQueryParameter("push"))
                                .navigation(context)
                    }
                    return true
                }
            }
            "profile" -> {
                val uid = uri.getQueryParameter("uid")
                if (!TextUtils.isEmpty(uid)) {
                    ARouter.getInstance()
                            .build("/content/user")
                            .withString("key_uid", uid)
                            .navigation(context)
                    return true
                }
            }
            "h5" -> {
                val url0 = uri.getQueryParameter("address")
                val title = uri.getQueryParameter("title")
                if (!TextUtils.isEmpty(url0)) {
                    ARouter.getInstance()
                            .build("/content/web")
                            .withString("key_title", title)
                            .withString("key_url", url0)
                            .navigation(context)
                    return true
                }
            }
            "topic" -> {
                val tid = uri.getQueryParameter("tid")
                if (!TextUtils.isEmpty(tid)) {
                    ARouter.getInstance()
                            .build("/content/topic")
                            .withString("key_tid", tid)
                            .navigation(context)
                    return true
                }
            }
            "notice" -> {
                ARouter.getInstance()
                        .build("/content/message")
                        .navigation(context)
                return true
            }
            "startapp" -> {
                val app = BaseApplication.gContext
                if (!app.hasActivities()) {
                    ARouter.getInstance().build("/app/splash").navigation(context)
                }
                return true
            }
        }
        return false
    }
}
