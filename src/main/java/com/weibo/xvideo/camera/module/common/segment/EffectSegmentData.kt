/*
 * Holds what an effect segment shares: a render pipeline that must be set before use, plus an
 * optional timestamp, base material, voice effect and effect renderer.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.camera.manager.render.effect.Effect
import com.weibo.xvideo.camera.manager.render.effect.EffectRender

open class EffectSegmentData : IData {
    lateinit var mPipeline: RenderPipeline
    var timestamp: Long? = null
    var baseResource: MaterialPack? = null
    var effectConfig: Effect.Voice? = null
    var effectParams: EffectRender? = null
}
