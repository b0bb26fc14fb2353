/*
 * Sets up the type 205 filter entry with its name, drawable icon, index and a new WeiboBWRender
 * for the given context. FilmFilter wraps this entry for filter ids 205 and 211.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboBWRender

class WeiboBW(context: Context) : Filter() {

    /**
     * Type 205 matches the icon filter_icon_0205; the render is WeiboBWRender.
     */
    init {
        name = "黑白"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0205)
        index = -7820326
        type = 205
        render = WeiboBWRender(context)
    }
}
