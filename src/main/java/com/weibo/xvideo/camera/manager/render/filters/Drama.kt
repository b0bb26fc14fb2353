/*
 * Configures a Filter preset whose render is a LookupRender built from R.drawable.xiju.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Drama(context: Context) : Filter() {

    init {
        name = "戏剧"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0015)
        // Film carries the same index, while no two filters here share a type.
        index = -7820326
        type = 15
        render = LookupRender(context, R.drawable.xiju)
    }
}
