/*
 * Lets callers get a texture fit view, integer dimensions, and the front-camera and flash states
 * from one implementer.
 */
package com.weibo.xvideo.camera.module.common.protocol.bridge

import com.weibo.lib.glcore.environment.TextureFitView

interface CameraBridge {

    fun getTextureFitView(): TextureFitView

    fun getWidth(): Int

    fun getHeight(): Int

    fun isCameraFront(): Boolean

    fun isFlashOn(): Boolean
}
