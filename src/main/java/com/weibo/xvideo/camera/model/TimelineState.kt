package com.weibo.xvideo.camera.model

import com.weibo.lib.glcore.GlFilter
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import java.util.Stack

/**
 * Lists and history start null and must be assigned before use; history is a Stack of
 * time-effect sequences.
 */
class TimelineState {
    var enabled: Boolean = true
    var label: String? = null
    var locked: Boolean = false
    var name: String? = null
    var layers: List<GlFilter>? = null
    var items: MutableList<TimedEffect>? = null
    var history: Stack<VideoSequenceHelper.Sequence>? = null
}
