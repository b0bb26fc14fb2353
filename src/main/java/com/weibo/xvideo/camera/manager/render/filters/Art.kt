package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Art(context: Context) : Filter() {

    /**
     * Type 12 matches the icon filter_icon_0012. The render draws the yishu lookup table.
     */
    init {
        name = "艺术"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0012)
        index = -7820326
        // findEffect returns the first filter with a given type, so another filter with type 12
        // would hide one of the two.
        type = 12
        // Each Art makes its own LookupRender, so two instances never share a render.
        render = LookupRender(context, R.drawable.yishu)
    }
}
