/*
 * Sets up the type 203 filter entry with its name, drawable icon and index, and builds a
 * WeiboDeliciousRender from the given context. MintFilter wraps this entry as preset id 203.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboDeliciousRender

class WeiboDelicious(context: Context) : Filter() {

    /**
     * Type 203 matches the icon filter_icon_0203; the render is WeiboDeliciousRender.
     */
    init {
        name = "美味"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0203)
        index = -477871
        type = 203
        render = WeiboDeliciousRender(context)
    }
}
