/*
 * Defines the type-0 Filter preset, which takes no Context and uses a plain FilterRender instead
 * of a lookup or custom render.
 */
package com.weibo.xvideo.camera.manager.render.filters

import com.weibo.cd.base.glide.GlideUri
import com.weibo.lib.glcore.FilterRender
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter

class Original : Filter() {

    init {
        name = "原视频"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0000)
        index = -4671304
        type = 0
        render = FilterRender()
    }
}
