/*
 * Sets up the type 201 filter entry around a new WeiboWhiteRender, the class aliased as
 * LightWhiteGlFilter for id 201. DeliciousFilter wraps this entry as preset id 201.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboWhiteRender

class WeiboWhite(context: Context) : Filter() {

    /**
     * Type 201 matches the icon filter_icon_0201; the render is WeiboWhiteRender.
     */
    init {
        name = "白皙"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0201)
        index = -22114
        type = 201
        render = WeiboWhiteRender(context)
    }
}
