/*
 * Configures a Filter preset with a LookupRender built from R.drawable.xiangtian.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Fragrant(context: Context) : Filter() {

    init {
        name = "香甜"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0027)
        // Barbecue, Food, Fresh and Literature share this index; type is what sets them apart.
        index = -477871
        type = 27
        render = LookupRender(context, R.drawable.xiangtian)
    }
}
