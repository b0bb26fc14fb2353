/*
 * Sets up a Filter preset whose render is a LookupRender built from R.drawable.weimei.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender

class Beautiful(context: Context) : Filter() {

    init {
        name = "甜美"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0025)
        // Japan, Natural and Pink share this index, so it is not unique.
        index = -22114
        type = 25
        render = LookupRender(context, R.drawable.weimei)
    }
}
