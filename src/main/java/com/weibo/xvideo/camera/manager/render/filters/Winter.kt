package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Winter(context: Context) : Filter() {

    /**
     * Type 6 matches the icon filter_icon_0006. The render draws the dongri lookup table.
     */
    init {
        name = "冬日"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0006)
        index = -7563317
        // WinterFilter copies type 6 into startTime; each instance builds its own LookupRender
        // from the given context.
        type = 6
        render = LookupRender(context, R.drawable.dongri)
    }
}
