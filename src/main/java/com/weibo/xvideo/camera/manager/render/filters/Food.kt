/*
 * Defines a Filter preset that needs no Context, since its FoodRender is built without one.
 */
package com.weibo.xvideo.camera.manager.render.filters

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.FoodRender

class Food : Filter() {

    init {
        name = "美食"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0010)
        index = -477871
        // Type 10 matches icon filter_icon_0010.
        type = 10
        render = FoodRender()
    }
}
