/*
 * Sets up a Filter preset that renders through FilmRender rather than a LookupRender, passing the
 * context on.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.FilmRender

class Film(context: Context) : Filter() {

    init {
        name = "黑白电影"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0016)
        // Same index as Drama.
        index = -7820326
        type = 16
        render = FilmRender(context)
    }
}
