/*
 * Contract for showing a text input, optionally prefilled with existing content.
 */
package com.weibo.xvideo.camera.module.edit.segment.protocol

interface WeiboTextInputProtocol {

    fun show(content: String?)
}
