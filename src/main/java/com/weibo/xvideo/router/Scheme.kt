/*
 * Turns app-scheme links into ARouter navigations, dispatching on the URI host and passing
 * selected query parameters as route extras. handleScheme returns true when it treats a link as
 * handled, and false for other schemes, unknown hosts, or a host whose required parameter is
 * missing or empty. The two isXvideoScheme overloads differ: the string form checks only a prefix,
 * while the Uri form compares the parsed scheme exactly.
 */
package com.weibo.xvideo.router

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.NumberUtil
import com.weibo.xvideo.api.CameraService

object Scheme {

    fun isXvideoScheme(url: String?): Boolean {
        return url?.startsWith("xvideo") ?: false
    }

    fun isXvideoScheme(uri: Uri?): Boolean {
        return uri?.scheme == "xvideo"
    }

    fun handleScheme(url: String?, context: Context): Boolean {
        // Only the prefix check guards parsing; the when below then decides by host alone.
        if (isXvideoScheme(url)) {
            val uri = Uri.parse(url)
            when (uri.host) {
                "profile" -> {
                    // An absent or empty uid skips navigation and leaves the when, ending at the
                    // final return false.
                    val uid = uri.getQueryParameter("uid")
                    if (!TextUtils.isEmpty(uid)) {
                        ARouter.getInstance().build("/content/user")
                                .withString("key_uid", uid)
                                .navigation(context)
                        return true
                    }
                }
                "status" -> {
                    val lid = uri.getQueryParameter("lid")
                    if (!TextUtils.isEmpty(lid)) {
                        // push=1 opens the main route on tab 0 carrying the lid, instead of the
                        // video route.
                        if ("1" == uri.getQueryParameter("push")) {
                            ARouter.getInstance().build("/content/main")
                                    .withLong("key_lid", NumberUtil.parseLong(lid))
                                    .withInt("key_tab_index", 0)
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
                "h5" -> {
                    val address = uri.getQueryParameter("address")
                    val title = uri.getQueryParameter("title")
                    // Only address is required; title may be null and is passed through as it is.
                    if (!TextUtils.isEmpty(address)) {
                        ARouter.getInstance().build("/content/web")
                                .withString("key_url", address)
                                .withString("key_title", title)
                                .navigation(context)
                        return true
                    }
                }
                "notice" -> {
                    val service = CameraService.instance.service
                    // Navigation to tab 3 happens only when a camera service exists and is not on
                    // the camera page, yet the link counts as handled either way, so the caller
                    // sees true even when nothing opened.
                    if (service != null && !service.inCameraPage()) {
                        ARouter.getInstance().build("/content/main")
                                .withInt("key_tab_index", 3)
                                .navigation(context)
                    }
                    return true
                }
                "topic" -> {
                    val tid = uri.getQueryParameter("tid")
                    if (!TextUtils.isEmpty(tid)) {
                        ARouter.getInstance().build("/content/topic")
                                .withString("key_tid", tid)
                                .navigation(context)
                        return true
                    }
                }
                "startapp" -> {
                    // The splash route opens only when the application is not already started;
                    // true is returned in both cases.
                    if (!BaseApplication.gContext.isStarted()) {
                        ARouter.getInstance().build("/app/splash")
                                .navigation(context)
                    }
                    return true
                }
                "challenge" -> {
                    // The query key is cha_id while the route extra is key_cid.
                    val cid = uri.getQueryParameter("cha_id")
                    if (!TextUtils.isEmpty(cid)) {
                        ARouter.getInstance().build("/content/challenge")
                                .withString("key_cid", cid)
                                .navigation(context)
                        return true
                    }
                }
                else -> return false
            }
        }
        // Reached by non-matching schemes and by profile, status, h5, topic and challenge links
        // whose required parameter is empty.
        return false
    }
}
