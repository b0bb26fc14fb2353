package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class SoftLight(context: Context) : Filter() {

    /**
     * Type 21 matches the icon filter_icon_0021. The render draws the rouguang lookup table.
     */
    init {
        name = "柔光"
        // Sweet, WeiboGrace, WeiboJapan and WeiboWhite share this index, so only type 21
        // identifies the filter, as VintageFilter's startTime.
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0021)
        index = -22114
        type = 21
        render = LookupRender(context, R.drawable.rouguang)
    }
}
