/*
 * Lets callers read the current effect and voice (either may be null), apply an effect with its
 * material pack or cancel it, toggle background play, and pass in a render pipeline.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.camera.manager.render.effect.Effect

interface PropBridge {

    fun getProp(): Effect?

    fun getVoice(): Effect.Voice?

    fun useProp(effect: Effect, materialPack: MaterialPack)

    fun cancelProp()

    fun setPlayBackgroundEnable(enable: Boolean)

    fun setRenderPipeline(pipeline: RenderPipeline)
}
