/*
 * Fills in a Filter preset whose LookupRender is built from R.drawable.heibaijiaopian.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Cartridge(context: Context) : Filter() {

    init {
        name = "黑白胶片"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0017)
        // Shared with BrightRed, Documentary, Fashion and Moonlight, so this index does not
        // identify the filter.
        index = -7563317
        type = 17
        render = LookupRender(context, R.drawable.heibaijiaopian)
    }
}
