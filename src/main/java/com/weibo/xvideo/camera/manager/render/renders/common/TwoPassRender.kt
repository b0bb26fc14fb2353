package com.weibo.xvideo.camera.manager.render.renders.common

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender

/**
 * Draws the first pass into an offscreen texture, then draws the second pass from that texture.
 */
abstract class TwoPassRender : FilterRender() {

    /**
     * 1 while drawing into the offscreen texture, 2 while drawing the second pass through
     * super.draw.
     */
    private var passIndex = 0
    private var framebufferIds: IntArray? = null
    private var textureIds: IntArray? = null
    private var renderbufferIds: IntArray? = null

    protected fun getPassIndex(): Int {
        return passIndex
    }

    override fun destroy() {
        super.destroy()
        framebufferIds?.let {
            GLES20.glDeleteFramebuffers(1, it, 0)
            framebufferIds = null
        }
        textureIds?.let {
            GLES20.glDeleteTextures(1, it, 0)
            textureIds = null
        }
        renderbufferIds?.let {
            GLES20.glDeleteRenderbuffers(1, it, 0)
            renderbufferIds = null
        }
    }

    override fun draw() {
        passIndex = 1
        // Buffers are created lazily on the first draw with a known size, and again when the size
        // changes; with a zero size or no input yet the frame is skipped.
        if (getWidth() == 0 || getHeight() == 0 || inputTextureId == 0) {
            return
        }
        if (framebufferIds == null || sizeChanged) {
            recreateBuffers()
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds!![0])
        GLES20.glViewport(0, 0, getWidth(), getHeight())
        GLES20.glUseProgram(programHandle)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        passShaderValues()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // The second pass reads the first pass result instead of the original input.
        inputTextureId = textureIds!![0]
        // Binding this render's own framebuffer again lets super.draw draw the result into it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
        passIndex = 2
        super.draw()
    }

    private fun recreateBuffers() {
        framebufferIds?.let {
            GLES20.glDeleteFramebuffers(1, it, 0)
            framebufferIds = null
        }
        textureIds?.let {
            GLES20.glDeleteTextures(1, it, 0)
            textureIds = null
        }
        renderbufferIds?.let {
            GLES20.glDeleteRenderbuffers(1, it, 0)
            renderbufferIds = null
        }
        framebufferIds = IntArray(1)
        textureIds = IntArray(1)
        renderbufferIds = IntArray(1)

        GLES20.glGenFramebuffers(1, framebufferIds, 0)
        GLES20.glGenRenderbuffers(1, renderbufferIds, 0)
        GLES20.glGenTextures(1, textureIds, 0)

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds!![0])

        // Create the texture to render to
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds!![0])
        // Storage is RGBA 8888, so the intermediate result keeps alpha and full colour
        // precision.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getWidth(), getHeight(),
            0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
        )
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // Linear filtering with clamped edges so the second pass can sample between texels without
        // wrapping.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, textureIds!![0], 0
        )

        // Create and attach render buffer for depth buffer
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferIds!![0])
        // A depth attachment sized like the colour texture, cleared together with colour at the
        // start of the first pass.
        GLES20.glRenderbufferStorage(
            GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
            getWidth(), getHeight()
        )
        GLES20.glFramebufferRenderbuffer(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
            GLES20.GL_RENDERBUFFER, renderbufferIds!![0]
        )
    }
}
