/*
 * Configures a Filter preset with a LookupRender built from R.drawable.jishi and icon
 * filter_icon_0014.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Documentary(context: Context) : Filter() {

    init {
        name = "纪实"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0014)
        // Index -7563317 recurs in four other filters; type 14, matching icon 0014, differs.
        index = -7563317
        type = 14
        render = LookupRender(context, R.drawable.jishi)
    }
}
