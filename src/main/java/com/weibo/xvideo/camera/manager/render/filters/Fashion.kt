/*
 * Sets name, icon filter_icon_0003, index, type and a LookupRender on R.drawable.shishang for one
 * Filter preset.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Fashion(context: Context) : Filter() {

    init {
        name = "时尚"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0003)
        index = -7563317
        type = 3
        // The render is built here, at construction, with the given context.
        render = LookupRender(context, R.drawable.shishang)
    }
}
