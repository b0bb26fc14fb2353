package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Retro(context: Context) : Filter() {

    /**
     * Type 4 matches the icon filter_icon_0004. The render draws the fugu lookup table.
     */
    init {
        name = "复古"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0004)
        index = -8074039
        // findEffect returns the first filter with a given type, so another filter with type 4
        // would hide one of the two.
        type = 4
        render = LookupRender(context, R.drawable.fugu)
    }
}
