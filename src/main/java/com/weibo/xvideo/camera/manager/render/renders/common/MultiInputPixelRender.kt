/*
 * Base for multi-input pixel filters that need the size of one texel. It fills u_TexelWidth and
 * u_TexelHeight with the reciprocal of the output size. The uniform locations are read in onInit,
 * and the values are uploaded after super.onDraw on every draw.
 */
package com.weibo.xvideo.camera.manager.render.renders.common

import android.opengl.GLES20
import com.weibo.lib.render.extra.MultiInputFilterRender

/**
 * Description:ps滤镜基类
 */
abstract class MultiInputPixelRender(numOfInputs: Int): MultiInputFilterRender(numOfInputs) {

    companion object {
        const val KERNEL_TEXEL_WIDTH = "u_TexelWidth"
        const val KERNEL_TEXEL_HEIGHT = "u_TexelHeight"
    }

    private var texelWidth = 0f
    private var texelHeight = 0f

    private var texelWidthLocation = 0
    private var texelHeightLocation = 0

    protected fun setTexelWidth(width: Float) {
        this.texelWidth = width
    }

    protected fun setTexelHeight(height: Float) {
        this.texelHeight = height
    }

    /**
     * The step is recomputed from the output size, so a width of 720 gives about 0.00139. This
     * replaces any value set through setTexelWidth or setTexelHeight, and a zero size gives
     * Infinity.
     */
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
        super.onDraw()
        GLES20.glUniform1f(texelWidthLocation, texelWidth)
        GLES20.glUniform1f(texelHeightLocation, texelHeight)
    }

}
