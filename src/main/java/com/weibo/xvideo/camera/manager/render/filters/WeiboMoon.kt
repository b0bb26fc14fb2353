/*
 * Sets up the type 106 filter entry around a new WeiboMoonRender, the class MoonlightGlFilter
 * aliases for id 106. NoirFilter wraps this entry as preset id 106.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboMoonRender

class WeiboMoon(context: Context) : Filter() {

    /**
     * Type 106 matches the icon filter_icon_0106; the render is WeiboMoonRender.
     */
    init {
        name = "月光"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0106)
        index = -7563317
        type = 106
        render = WeiboMoonRender(context)
    }
}
