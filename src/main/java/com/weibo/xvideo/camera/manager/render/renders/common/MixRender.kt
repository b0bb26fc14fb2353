package com.weibo.xvideo.camera.manager.render.renders.common

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * Base of the built-in filters whose level is the shader's u_mix: 0 shows the source, 1 (the
 * start) the full effect. The image at path, if any, is inputImageTexture2.
 */
abstract class MixRender : MultiBitmapInputRender, IAdjustable {

    constructor() : super()

    constructor(context: Context, path: String) : super(context, path)

    private var mixLocation = 0
    /**
     * Starts at 1, so a new filter shows its full effect.
     */
    private var progress = 1f

    override fun onInit() {
        super.onInit()
        // If a shader lacks u_mix, the location is -1 and GL ignores the upload.
        mixLocation = GLES20.glGetUniformLocation(programHandle, "u_mix")
    }

    override fun onDraw() {
        super.onDraw()
        // Not clamped: a value outside 0..1 makes the shader's mix extrapolate past the source or
        // the effect.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }
}
