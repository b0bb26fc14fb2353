package com.weibo.xvideo.camera.module.edit.segment.protocol

import com.weibo.xvideo.camera.model.TimedEffect

interface TextWatermarksProtocol {

    fun textInputResult(content: String?, color: Int)

    /**
     * Builds the timed effects for the current watermarks.
     */
    fun create(): List<TimedEffect>
}
