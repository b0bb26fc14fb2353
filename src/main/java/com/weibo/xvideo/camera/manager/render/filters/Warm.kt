package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Warm(context: Context) : Filter() {

    /**
     * Type 8 matches the icon filter_icon_0008. The render draws the nuanyang lookup table.
     */
    init {
        name = "暖阳"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0008)
        index = -477871
        // WarmFilter copies type 8 into startTime; the index matches Summer's, so it cannot tell
        // the two apart.
        type = 8
        render = LookupRender(context, R.drawable.nuanyang)
    }
}
