/*
 * Configures a Filter preset with a LookupRender built from R.drawable.wenyi.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Literature(context: Context) : Filter() {

    init {
        name = "文艺"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0001)
        index = -477871
        // Type 1 matches icon filter_icon_0001; types here never repeat, unlike index, which
        // Barbecue also uses.
        type = 1
        render = LookupRender(context, R.drawable.wenyi)
    }
}
