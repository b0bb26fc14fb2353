/*
 * Sets up the type 204 filter entry: name, drawable icon and index, with a WeiboMintRender built
 * from the given context when the entry is constructed.
 */
package com.weibo.xvideo.camera.manager.render.filters

import android.content.Context

import com.weibo.cd.base.glide.GlideUri
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.manager.render.renders.WeiboMintRender

class WeiboMint(context: Context) : Filter() {

    /**
     * Type 204 matches the icon filter_icon_0204; the render is WeiboMintRender.
     */
    init {
        name = "薄荷"
        path = GlideUri.DRAWABLE.wrap(R.drawable.filter_icon_0204)
        // Same index value as Texture, WeiboMoon and Winter.
        index = -7563317
        type = 204
        render = WeiboMintRender(context)
    }
}
