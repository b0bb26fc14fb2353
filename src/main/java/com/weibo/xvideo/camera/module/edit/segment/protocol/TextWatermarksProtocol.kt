package com.weibo.xvideo.camera.module.edit.segment.protocol

import com.weibo.xvideo.camera.data.entity.Watermark

interface TextWatermarksProtocol {

    fun textInputResult(content: String?, color: Int)

    /**
     * Builds the watermarks (images and places) of the current stickers.
     */
    fun create(): List<Watermark>
}
