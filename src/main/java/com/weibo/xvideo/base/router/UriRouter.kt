package com.weibo.xvideo.base.router

import android.content.Context
import android.net.Uri
import com.weibo.xvideo.router.Scheme

/**
 * 处理 xvideo 类型的 URI
 */
object UriRouter {

    /**
     * Both checks hand the input, null included, to Scheme unchanged.
     */
    fun isXvideoUri(uri: Uri?) = Scheme.isXvideoScheme(uri)

    fun isXvideoScheme(url: String?) = Scheme.isXvideoScheme(url)

    /**
     * The older copy of the `xvideo://` routes; router/Scheme is the fuller one, which this hands on to.
     */
    fun route(url: String?, context: Context): Boolean = Scheme.handleScheme(url, context)
}
