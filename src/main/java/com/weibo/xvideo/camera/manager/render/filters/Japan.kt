/*
 * Configures a Filter preset with a LookupRender over R.drawable.rixi and icon filter_icon_0002.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Japan(context: Context) : Filter() {

    init {
        name = "经典日系"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0002)
        // Also used by Beautiful, Natural and Pink, so not unique.
        index = -22114
        type = 2
        render = LookupRender(context, R.drawable.rixi)
    }
}
