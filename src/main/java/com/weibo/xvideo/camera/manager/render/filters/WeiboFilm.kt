/*
 * Sets up the type 112 filter entry: name, drawable icon and index, plus a WeiboFilmRender built
 * in init from the given context.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboFilmRender

class WeiboFilm(context: Context) : Filter() {

    /**
     * Type 112 matches the icon filter_icon_0112; the render is WeiboFilmRender.
     */
    init {
        name = "胶片"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0112)
        // Shares this index value with Art and WeiboBW.
        index = -7820326
        type = 112
        render = WeiboFilmRender(context)
    }
}
