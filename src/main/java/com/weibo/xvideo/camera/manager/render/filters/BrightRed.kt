/*
 * Fills in a Filter preset in init, rendering through a LookupRender on R.drawable.lianghong.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class BrightRed(context: Context) : Filter() {

    init {
        name = "清爽"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0018)
        index = -7563317
        // Type 18 matches its icon number, filter_icon_0018, as in every filter here.
        type = 18
        render = LookupRender(context, R.drawable.lianghong)
    }
}
