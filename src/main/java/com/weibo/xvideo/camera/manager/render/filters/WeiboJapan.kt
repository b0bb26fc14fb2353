/*
 * Sets up the type 131 filter entry: name, icon and index, around a new WeiboJapanRender.
 * JapaneseGlFilter aliases that same render class for filter id 131.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboJapanRender

class WeiboJapan(context: Context) : Filter() {

    /**
     * Type 131 matches the icon filter_icon_0131; the render is WeiboJapanRender.
     */
    init {
        name = "日系"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0131)
        index = -22114
        type = 131
        render = WeiboJapanRender(context)
    }
}
