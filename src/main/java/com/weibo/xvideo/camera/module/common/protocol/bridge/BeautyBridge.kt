/*
 * Declares a single call that hands a render pipeline to the implementer.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

import com.weibo.lib.glcore.RenderPipeline

interface BeautyBridge {

    fun setRenderPipeline(pipeline: RenderPipeline)
}
