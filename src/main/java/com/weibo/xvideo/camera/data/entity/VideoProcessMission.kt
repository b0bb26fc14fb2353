/*
 * Mutable state for one processing task: a sequence stack and FBO renders as input, output path
 * and watermarks, plus progress, completion and task id.
 */
package com.weibo.xvideo.camera.data.entity

import com.weibo.lib.glcore.FBORender
import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper

import java.util.Stack

class VideoProcessMission {
    var sequenceStack: Stack<VideoSequenceHelper.Sequence>? = null
    var renderList: List<FBORender>? = null
    var outputPath: String? = null
    /**
     * Starts true, so a new mission is enabled unless switched off.
     */
    var enabled: Boolean = true
    var watermarks: List<Watermark>? = null
    var progress: Int = 0
    var completed: Boolean = false
    var taskId: String? = null
}
