package com.weibo.xvideo.camera.manager.render.renders

import android.opengl.GLES20
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.RenderPipeline

/**
 * Two sources side by side (the framed camera: the camera left, the sample video right): each
 * source heads its own pipeline (renderPipelines[i], set by `EZFilter.inputMulti`, where more
 * renders can be added) and this render, the input of the pipeline that draws to the view and the
 * recorder, joins the results of pipeline 0 and pipeline 1. Each half has the size of pipeline 0's
 * result and shows the middle of its source at that aspect. Nothing is joined before [start]
 * (the sample is prepared).
 */
class HorizontalMultiInput : FBORender() {

    val renderPipelines: MutableList<RenderPipeline> = mutableListOf()
    /**
     * start may run on another thread than drawFrame; volatile lets the next frame see it.
     */
    @Volatile
    private var started = false
    /**
     * The full texture (x, y, w, h) is used until the first joined frame sets real crops.
     */
    private val crops = Array(2) { floatArrayOf(0f, 0f, 1f, 1f) }
    private var rightTextureId = 0
    private var rightLocation = 0
    private val cropLocations = IntArray(2)

    fun start() {
        started = true
    }

    override fun getFragmentShader() = """
                precision mediump float;
                varying vec2 textureCoordinate;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform vec4 leftCrop;
                uniform vec4 rightCrop;

                void main() {
                    if (textureCoordinate.x < 0.5) {
                        vec2 c = vec2(textureCoordinate.x * 2.0, textureCoordinate.y);
                        gl_FragColor = texture2D(inputImageTexture, leftCrop.xy + c * leftCrop.zw);
                    } else {
                        vec2 c = vec2(textureCoordinate.x * 2.0 - 1.0, textureCoordinate.y);
                        gl_FragColor = texture2D(inputImageTexture2, rightCrop.xy + c * rightCrop.zw);
                    }
                }
                """

    /**
     * Each source draws through its pipeline first; once started, their last textures are joined.
     */
    override fun drawFrame() {
        renderPipelines.forEach { it.onDrawFrame(null) }
        // Pipelines draw every frame; only the join waits for start and for both sources.
        if (!started || renderPipelines.size < 2) {
            return
        }
        val left = renderPipelines[0].lastRender
        val right = renderPipelines[1].lastRender
        inputTextureId = left.textureOut
        rightTextureId = right.textureOut
        // Each half is the left result's size: a 720x1280 left gives a 1440x1280 output.
        setRenderSize(left.width * 2, left.height)
        // The left result is the same size as its half, so the ratio is 1 and the crop is the full
        // texture.
        crops[0] = crop(left.width, left.height, left.width, left.height)
        crops[1] = crop(right.width, right.height, left.width, left.height)
        super.drawFrame()
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        rightLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2")
        cropLocations[0] = GLES20.glGetUniformLocation(programHandle, "leftCrop")
        cropLocations[1] = GLES20.glGetUniformLocation(programHandle, "rightCrop")
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // Unit 0 carries inputImageTexture from super, so the right source needs unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rightTextureId)
        GLES20.glUniform1i(rightLocation, 1)
        crops.forEachIndexed { i, c -> GLES20.glUniform4f(cropLocations[i], c[0], c[1], c[2], c[3]) }
    }

    /** A new GL context: the sources' renders start again too. */
    override fun reInitialize() {
        super.reInitialize()
        // This render recreates and destroys the pipelines along with its own GL state.
        renderPipelines.forEach { it.onSurfaceCreated(null, null) }
    }

    override fun destroy() {
        super.destroy()
        renderPipelines.forEach { it.onSurfaceDestroyed() }
    }

    companion object {
        /**
         * The part of a width x height source a halfWidth x halfHeight half shows, as texture
         * offset and scale (x, y, w, h): the middle of the source at the half's aspect.
         */
        @JvmStatic
        fun crop(width: Int, height: Int, halfWidth: Int, halfHeight: Int): FloatArray {
            // A zero size would divide by zero, so the full texture is shown instead.
            if (width <= 0 || height <= 0 || halfWidth <= 0 || halfHeight <= 0) {
                return floatArrayOf(0f, 0f, 1f, 1f)
            }
            // Example: a 1920x1080 source in a 720x1280 half gives ratio 0.316, crop x 0.342,
            // width 0.316, full height.
            val ratio = (1f * halfWidth / halfHeight) / (1f * width / height)
            return if (ratio < 1f) {
                floatArrayOf((1f - ratio) / 2, 0f, ratio, 1f)
            } else {
                // When the half is wider than the source, the crop is full width and 1/ratio high,
                // centred vertically.
                floatArrayOf(0f, (1f - 1f / ratio) / 2, 1f, 1f / ratio)
            }
        }
    }
}
