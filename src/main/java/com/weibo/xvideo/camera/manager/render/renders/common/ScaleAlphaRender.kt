/*
 * Draws its input texture through a zoomed and shifted sampling window and writes a fixed output
 * alpha. The setters only store values. onDraw uploads scale, offset and alpha to the uniforms
 * located in onInit, so changes show on the next draw.
 */
package com.weibo.xvideo.camera.manager.render.renders.common

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender

/**
 * Description:缩放alpha滤镜
 */
open class ScaleAlphaRender : FilterRender() {

    companion object

    private var scaleLocation = 0
    private var offsetLocation = 0
    private var alphaLocation = 0
    private var scale = 1f
    /**
     * Added to the scaled texture coordinate and starts at (0, 0). setOffset keeps the caller's
     * array rather than a copy, so later writes to that array reach the next draw.
     */
    private var offset = FloatArray(2)
    private var alpha = 1f

    override fun onInit() {
        super.onInit()
        scaleLocation = GLES20.glGetUniformLocation(programHandle, "scale")
        offsetLocation = GLES20.glGetUniformLocation(programHandle, "offset")
        alphaLocation = GLES20.glGetUniformLocation(programHandle, "alpha")
    }

    override fun onDraw() {
        super.onDraw()
        GLES20.glUniform1f(scaleLocation, scale)
        GLES20.glUniform2fv(offsetLocation, 1, offset, 0)
        GLES20.glUniform1f(alphaLocation, alpha)
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun setOffset(offset: FloatArray) {
        this.offset = offset
    }

    fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    /**
     * Texture coordinates are scaled first and then shifted: scale 0.5 with offset (0.25, 0.25)
     * samples only the centre half of the input, enlarging it twice.
     */
    override fun getVertexShader(): String = """
            attribute vec4 position;
             attribute vec4 inputTextureCoordinate;

             uniform float scale;
             uniform vec2 offset;

             varying vec2 textureCoordinate;

             void main()
             {
                 gl_Position = position;
                 textureCoordinate = inputTextureCoordinate.xy * scale + offset;
             }"""

    /**
     * The alpha read from the texture is discarded and replaced by the uniform, so the output can
     * be faded regardless of the input's transparency.
     */
    override fun getFragmentShader(): String = """
            precision lowp float;
             varying highp vec2 textureCoordinate;
             uniform sampler2D inputImageTexture;
             uniform float alpha;

             void main()
            {

                vec4 outputColor = texture2D(inputImageTexture, textureCoordinate);
                outputColor.a = alpha;
                gl_FragColor = outputColor;
            }
            """

}
