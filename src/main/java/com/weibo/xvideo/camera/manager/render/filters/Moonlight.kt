/*
 * Configures a Filter preset with a LookupRender built from R.drawable.yueguang.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Moonlight(context: Context) : Filter() {

    init {
        name = "冷调"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0020)
        // One of five filters using this index, with BrightRed, Cartridge, Documentary and
        // Fashion.
        index = -7563317
        type = 20
        render = LookupRender(context, R.drawable.yueguang)
    }
}
