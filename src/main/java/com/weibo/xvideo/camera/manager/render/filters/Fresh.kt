/*
 * Configures a Filter preset whose LookupRender is built from R.drawable.xinxian.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Fresh(context: Context) : Filter() {

    init {
        name = "新鲜"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0029)
        index = -477871
        // Type 29 is the largest type among these filters and matches icon filter_icon_0029.
        type = 29
        render = LookupRender(context, R.drawable.xinxian)
    }
}
