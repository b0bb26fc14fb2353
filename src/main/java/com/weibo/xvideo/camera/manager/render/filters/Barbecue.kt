/*
 * Sets up a Filter preset whose render is a LookupRender over R.drawable.shaokao.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Barbecue(context: Context) : Filter() {

    init {
        name = "烧烤"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0026)
        // Shared with Food, Fragrant, Fresh and Literature, so index does not single out this
        // filter.
        index = -477871
        type = 26
        render = LookupRender(context, R.drawable.shaokao)
    }
}
