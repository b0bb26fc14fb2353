package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Romantic(context: Context) : Filter() {

    /**
     * Type 28 matches the icon filter_icon_0028. The render draws the langman lookup table.
     */
    init {
        name = "浪漫"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0028)
        // Shares index -22114 with Portrait, so index cannot tell the two apart; type 28 does.
        index = -22114
        type = 28
        render = LookupRender(context, R.drawable.langman)
    }
}
