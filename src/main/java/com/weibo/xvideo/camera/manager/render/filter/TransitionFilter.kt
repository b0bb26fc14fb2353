package com.weibo.xvideo.camera.manager.render.filter

import com.weibo.lib.glcore.GlFilter
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender

/**
 * The filter switch under the names the GlFilter callers use: setFilters and transition are
 * SwitchRender.setRenders, sourceFilter its currentRender.
 */
class TransitionFilter : SwitchRender() {

    val sourceFilter: GlFilter?
        get() = currentRender

    /**
     * The same call as transition; both return whatever setRenders returns.
     */
    fun setFilters(first: GlFilter?, second: GlFilter?): List<GlFilter>? = setRenders(first, second)

    fun transition(first: GlFilter?, second: GlFilter?): List<GlFilter>? = setRenders(first, second)
}
