package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Sweet(context: Context) : Filter() {

    /**
     * Type 23 matches the icon filter_icon_0023. The render draws the tianmei lookup table.
     */
    init {
        name = "甜心"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0023)
        // The index is the same as SoftLight's, so only type 23 tells the two apart; NaturalFilter
        // wraps this.
        index = -22114
        type = 23
        render = LookupRender(context, R.drawable.tianmei)
    }
}
