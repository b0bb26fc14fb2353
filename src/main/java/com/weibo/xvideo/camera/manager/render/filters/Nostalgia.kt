/*
 * Configures a Filter preset with a LookupRender built from R.drawable.huaijiu.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Nostalgia(context: Context) : Filter() {

    init {
        name = "怀旧"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0009)
        // Shared with Lomo; type 9, matching filter_icon_0009, is what stays distinct.
        index = -8074039
        type = 9
        render = LookupRender(context, R.drawable.huaijiu)
    }
}
