package com.weibo.xvideo.camera.module.edit.segment

import com.weibo.xvideo.camera.manager.render.VideoSequenceHelper
import java.util.Stack

/**
 * The time-effect sequences of the edit as its export reads them: a stack, the one pushed last
 * popped first.
 */
class EditSequence {
    val stack = Stack<VideoSequenceHelper.Sequence>()
}
