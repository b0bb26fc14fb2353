package com.weibo.xvideo.camera.model

import com.weibo.lib.glcore.GlFilter
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import java.util.Stack

/**
 * Lists and history start null and must be assigned before use; history is a Stack of
 * time-effect sequences.
 */
class TimelineState {
    var filtersEnabled: Boolean = true
    var outputPath: String? = null
    var saveLocal: Boolean = false
    var videoPath: String? = null
    var filters: List<GlFilter>? = null
    var watermarks: MutableList<TimedEffect>? = null
    var history: Stack<VideoSequenceHelper.Sequence>? = null
}
