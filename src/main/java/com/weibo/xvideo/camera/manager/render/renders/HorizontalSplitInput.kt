package com.weibo.xvideo.camera.manager.render.renders

import android.opengl.GLES20
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.glcore.RenderPipeline

/**
 * Splits one frame in two and joins the halves again side by side: each frame goes to both
 * renders (e.g. two CropRenders, one per half), each render heading its own pipeline
 * (renderPipelines[i], where more renders can be added), and this render draws the result of
 * pipeline 0 on the left and of pipeline 1 on the right, at the sum of their widths.
 */
class HorizontalSplitInput(renders: List<FBORender>) : FBORender() {

    val renderPipelines: List<RenderPipeline> = renders.map { render ->
        RenderPipeline().apply { addRootRender(render) }
    }
    /** The pipeline this render is a filter of (set by `EZFilter.withSplit`). */
    var pipeline: RenderPipeline? = null
    private var rightLocation = 0
    private var rightTextureId = 0

    /**
     * Makes [render] the input this render takes its frames from.
     */
    fun attachRender(render: FBORender) {
        pipeline?.addRootRender(render)
    }

    override fun getFragmentShader() = """
                precision mediump float;
                varying vec2 textureCoordinate;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;

                void main() {
                    if (textureCoordinate.x < 0.5) {
                        gl_FragColor = texture2D(inputImageTexture, vec2(textureCoordinate.x * 2.0, textureCoordinate.y));
                    } else {
                        gl_FragColor = texture2D(inputImageTexture2, vec2(textureCoordinate.x * 2.0 - 1.0, textureCoordinate.y));
                    }
                }
                """

    /**
     * Each pipeline draws the frame through its renders first; their last textures are this
     * render's two inputs.
     */
    override fun onTextureAcceptable(textureId: Int, producer: GLRender) {
        renderPipelines.forEach { it.input.onTextureAcceptable(textureId, producer) }
        val left = renderPipelines[0].lastRender
        val right = renderPipelines[1].lastRender
        inputTextureId = left.textureOut
        rightTextureId = right.textureOut
        width = left.width + right.width
        height = Math.max(left.height, right.height)
        drawFrame()
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        rightLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2")
    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightTextureId)
        GLES20.glUniform1i(rightLocation, 1)
    }

    /** A new GL context: the halves' renders start again too. */
    override fun reInitialize() {
        super.reInitialize()
        renderPipelines.forEach { it.onSurfaceCreated(null, null) }
    }

    override fun destroy() {
        super.destroy()
        renderPipelines.forEach { it.onSurfaceDestroyed() }
    }
}
