package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Portrait(context: Context) : Filter() {

    /**
     * Type 11 matches the icon filter_icon_0011. The render draws the renxiang lookup table.
     */
    init {
        name = "人像"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0011)
        // Shares index -22114 with Romantic, so index cannot tell the two apart; type 11 does.
        index = -22114
        type = 11
        render = LookupRender(context, R.drawable.renxiang)
    }
}
