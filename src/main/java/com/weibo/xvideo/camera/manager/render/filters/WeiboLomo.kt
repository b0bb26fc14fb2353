/*
 * Sets up the type 107 filter entry with its name, drawable icon, index and a WeiboLomoRender
 * built from the given context. LomoFilter wraps this entry as filter id 107.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboLomoRender

class WeiboLomo(context: Context) : Filter() {

    /**
     * Type 107 matches the icon filter_icon_0107; the render is WeiboLomoRender.
     */
    init {
        name = "LOMO"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0107)
        index = -8074039
        type = 107
        render = WeiboLomoRender(context)
    }
}
