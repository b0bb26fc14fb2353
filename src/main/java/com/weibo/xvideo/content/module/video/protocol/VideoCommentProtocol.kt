/*
 * Single-method contract that callers use to ask an implementer to show itself.
 */
package com.weibo.xvideo.content.module.video.protocol

interface VideoCommentProtocol {
    fun show()
}
