package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Summer(context: Context) : Filter() {

    /**
     * Type 5 matches the icon filter_icon_0005. The render draws the xiari lookup table.
     */
    init {
        name = "夏日"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0005)
        index = -477871
        // CoolFilter entries carry type 5 as startTime through PresetFilter; the index is shared
        // with Warm, so it never identifies.
        type = 5
        render = LookupRender(context, R.drawable.xiari)
    }
}
