package com.weibo.xvideo.camera.manager.render.renders

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.IAdjustable

/**
 * Description:滤镜切换. Draws two filter renders side by side while the user swipes between
 * filters: left of the split the first render, right of it the second. adjust(split) moves the
 * split from 0 (all second) to 1 (all first). Each frame both renders draw the input into their
 * own framebuffers, then this render joins their textures. A missing render passes the input.
 */
open class SwitchRender : FilterRender(), IAdjustable {

    private var firstRender: FilterRender? = null
    private var secondRender: FilterRender? = null
    /**
     * Starts at 1, so only the first render shows until adjust is called.
     */
    private var split = 1f
    private var splitLocation = 0
    private var secondTextureLocation = 0
    private var secondTextureId = 0

    /**
     * The render that covers most of the frame: the first while the split is at least half way.
     */
    val currentRender: FilterRender?
        get() = if (split >= 0.5f) firstRender else secondRender

    /**
     * Sets the pair; returns the renders of the old pair that are no longer drawn (null when none),
     * so the caller can release or reuse them.
     */
    fun setRenders(first: FilterRender?, second: FilterRender?): List<FilterRender>? {
        // A render kept in either slot of the new pair is not returned. distinct stops a render
        // that held both old slots from being listed twice.
        val replaced = listOfNotNull(firstRender, secondRender).distinct()
                .filter { it !== first && it !== second }
        firstRender = first
        secondRender = second
        return if (replaced.isEmpty()) null else replaced
    }

    /**
     * Not clamped: any value at or below 0 shows only the second render, and any value above 1
     * shows only the first.
     */
    override fun adjust(progress: Float) {
        split = progress
    }

    override fun getProgress(): Float {
        return split
    }

    override fun onTextureAcceptable(textureId: Int, producer: GLRender) {
        val first = firstRender
        val second = secondRender
        val firstTexture = drawInner(first, textureId, producer)
        // When both slots hold the same render, it draws once and its texture serves both sides.
        secondTextureId = if (second === first) firstTexture else drawInner(second, textureId, producer)
        inputTextureId = firstTexture
        // The output size follows the producer, not the inner renders.
        setWidth(producer.width)
        setHeight(producer.height)
        drawFrame()
    }

    /**
     * A null slot passes the input texture straight through.
     */
    private fun drawInner(render: FilterRender?, textureId: Int, producer: GLRender): Int {
        if (render == null) {
            return textureId
        }
        render.onTextureAcceptable(textureId, producer)
        return render.textureOut
    }

    override fun onInit() {
        super.onInit()
        splitLocation = GLES20.glGetUniformLocation(programHandle, "u_split")
        secondTextureLocation = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2")
    }

    override fun onDraw() {
        super.onDraw()
        // Unit 0 holds the first texture; the second goes on unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondTextureId)
        GLES20.glUniform1i(secondTextureLocation, 1)
        GLES20.glUniform1f(splitLocation, split)
    }

    /**
     * Only the current pair is reinitialised and destroyed here. Renders handed back by setRenders
     * are left to the caller.
     */
    override fun reInitialize() {
        super.reInitialize()
        firstRender?.reInitialize()
        secondRender?.reInitialize()
    }

    override fun destroy() {
        super.destroy()
        firstRender?.destroy()
        secondRender?.destroy()
    }

    /**
     * With u_split 0.3, the first render fills the left 30% and the second the rest.
     */
    override fun getFragmentShader(): String = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D inputImageTexture2;
            uniform float u_split;
            void main()
            {
                if (textureCoordinate.x < u_split) {
                    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
                } else {
                    gl_FragColor = texture2D(inputImageTexture2, textureCoordinate);
                }
            }"""
}
