/*
 * Configures a Filter preset whose LookupRender is built from R.drawable.ziran, icon
 * filter_icon_0024.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Natural(context: Context) : Filter() {

    init {
        name = "天然"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0024)
        index = -22114
        type = 24
        // Each construction builds a new LookupRender with the passed context.
        render = LookupRender(context, R.drawable.ziran)
    }
}
