/*
 * Contract for showing text input prefilled with content and a colour value.
 */
package com.weibo.xvideo.camera.module.edit.segment.protocol

interface TextWatermarkInputProtocol {

    fun show(content: String?, color: Int)
}
