/*
 * Sets up the type 102 filter entry: its name, drawable icon, index and a WeiboAmberRender made
 * from the given context. FragranceFilter wraps this entry as preset id 102.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboAmberRender

class WeiboAmber(context: Context) : Filter() {

    /**
     * Type 102 matches the icon filter_icon_0102; the render is WeiboAmberRender.
     */
    init {
        name = "琥珀"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0102)
        index = -477871
        type = 102
        render = WeiboAmberRender(context)
    }
}
