/*
 * Sets up the type 189 filter entry. Each construction builds a fresh WeiboFadingRender from the
 * given context, so two instances do not share one render.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboFadingRender

class WeiboFading(context: Context) : Filter() {

    /**
     * Type 189 matches the icon filter_icon_0189; the render is WeiboFadingRender.
     */
    init {
        name = "褪色"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0189)
        // Same index value as Retro, Treasure and WeiboLomo.
        index = -8074039
        type = 189
        render = WeiboFadingRender(context)
    }
}
