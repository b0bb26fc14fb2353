/*
 * Uploads u_TexelWidth and u_TexelHeight to the locations found in onInit. onDraw chooses their
 * values from the pass number, which TwoPassRender.draw sets to 1 before the offscreen pass and to
 * 2 before the final pass.
 */
package com.weibo.xvideo.camera.manager.render.renders.common

import android.opengl.GLES20

/**
 * Sets the texel size per pass: horizontal in the first pass, vertical in the second.
 */
abstract class TwoPassMultiPixelRender : TwoPassRender() {
    companion object {
        const val KERNEL_TEXEL_WIDTH = "u_TexelWidth"
        const val KERNEL_TEXEL_HEIGHT = "u_TexelHeight"
    }

    private var texelWidth = 0f
    private var texelHeight = 0f
    private var texelWidthLocation = 0
    private var texelHeightLocation = 0

    override fun updateTexelSize() {
        super.updateTexelSize()
        texelWidth = 1f / getWidth()
        texelHeight = 1f / getHeight()
    }

    override fun onInit() {
        super.onInit()
        texelWidthLocation = GLES20.glGetUniformLocation(programHandle, KERNEL_TEXEL_WIDTH)
        texelHeightLocation = GLES20.glGetUniformLocation(programHandle, KERNEL_TEXEL_HEIGHT)
    }

    override fun onDraw() {
        // For a 720x1280 output, pass 1 sends (0.00139, 0) and pass 2 sends (0, 0.00078). These
        // values overwrite the ones from updateTexelSize on every draw.
        if (getPassIndex() == 1) {
            texelWidth = 1f / getWidth()
            texelHeight = 0f
        } else {
            texelWidth = 0f
            texelHeight = 1f / getHeight()
        }
        super.onDraw()
        GLES20.glUniform1f(texelWidthLocation, texelWidth)
        GLES20.glUniform1f(texelHeightLocation, texelHeight)
    }
}
