package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Treasure(context: Context) : Filter() {

    /**
     * Type 19 matches the icon filter_icon_0019. The render draws the zhenbao lookup table.
     */
    init {
        name = "珍宝"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0019)
        // The index equals WeiboFading's and WeiboLomo's; type 19 alone identifies this filter, as
        // ColdToneFilter's startTime via PresetFilter.
        index = -8074039
        type = 19
        render = LookupRender(context, R.drawable.zhenbao)
    }
}
