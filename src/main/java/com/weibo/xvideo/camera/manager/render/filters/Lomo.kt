/*
 * Sets up a Filter preset whose render is a LomoRender built with the given context.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.LomoRender

class Lomo(context: Context) : Filter() {

    init {
        name = "经典LOMO"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0013)
        // Nostalgia shares this index value; type 13 stays unique.
        index = -8074039
        type = 13
        render = LomoRender(context)
    }
}
