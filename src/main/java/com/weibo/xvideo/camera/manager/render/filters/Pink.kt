/*
 * Configures a Filter preset with a LookupRender built from R.drawable.fennen and icon
 * filter_icon_0022.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Pink(context: Context) : Filter() {

    init {
        name = "文雅"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0022)
        // Same index as Beautiful, Japan and Natural; type 22 stays unique.
        index = -22114
        type = 22
        render = LookupRender(context, R.drawable.fennen)
    }
}
