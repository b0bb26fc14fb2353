package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Texture(context: Context) : Filter() {

    /**
     * Type 7 matches the icon filter_icon_0007. The render draws the zhidi lookup table.
     */
    init {
        name = "质感"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0007)
        index = -7563317
        // TextureFilter copies type 7 into startTime, the id drafts and the server list match;
        // Winter shares the index.
        type = 7
        render = LookupRender(context, R.drawable.zhidi)
    }
}
