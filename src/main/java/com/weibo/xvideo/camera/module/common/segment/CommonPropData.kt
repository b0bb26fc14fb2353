/*
 * Holds shared state for prop segments: a render pipeline that must be assigned before it is read,
 * plus an optional prop, voice effect, time and effect renderer.
 */
package com.weibo.xvideo.camera.module.common.segment

import com.weibo.cd.base.segment.IData
import com.weibo.lib.glcore.RenderPipeline
import com.weibo.xvideo.base.data.entity.Prop
import com.weibo.xvideo.camera.manager.render.effect.Effect
import com.weibo.xvideo.camera.manager.render.effect.EffectRender

open class CommonPropData : IData {
    lateinit var pipeline: RenderPipeline
    var prop: Prop? = null
    var voice: Effect.Voice? = null
    var timeMillis: Long? = null
    var effectRender: EffectRender? = null
}
