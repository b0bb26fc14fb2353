/*
 * Sets up the type 202 filter entry with its name, drawable icon and index. The WeiboGraceRender
 * is created here from the context, once per instance.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboGraceRender

class WeiboGrace(context: Context) : Filter() {

    /**
     * Type 202 matches the icon filter_icon_0202; the render is WeiboGraceRender.
     */
    init {
        name = "优雅"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0202)
        // Same index value as Portrait, Romantic, SoftLight and Sweet.
        index = -22114
        type = 202
        render = WeiboGraceRender(context)
    }
}
