/*
 * Contract for a top bar that can be shown and hidden.
 */
package com.weibo.xvideo.camera.module.edit.segment.protocol

interface TopBarLayoutProtocol {

    fun hide()

    fun show()
}
