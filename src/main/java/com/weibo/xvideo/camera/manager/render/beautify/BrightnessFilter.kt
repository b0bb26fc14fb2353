/*
 * Brightens each pixel in a GL filter by adding u_mix × 0.1 to its red, green and blue channels
 * while keeping alpha. adjust() stores the level and onDraw() uploads it on every draw, using the
 * uniform location that onInit() looked up.
 */
package com.weibo.xvideo.camera.manager.render.beautify

import android.opengl.GLES20
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.render.extra.IAdjustable

class BrightnessFilter : GlFilter(), IAdjustable {

    private var progress: Float = 0f
    private var mixLocation = 0

    override fun onInit() {
        super.onInit()
        mixLocation = GLES20.glGetUniformLocation(program, "u_mix")
    }

    override fun onDraw() {
        super.onDraw()
        // Sent on every draw, so a new adjust() value shows on the next frame. For example,
        // progress 1 adds 0.1 per channel, and the default 0 leaves colours unchanged.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun getProgress() = progress

    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getFragmentShader() = """
            varying highp vec2 textureCoordinate;

             uniform sampler2D inputImageTexture;
             uniform lowp float u_mix;

             void main()
             {
                 lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
                 gl_FragColor = vec4((textureColor.rgb + vec3(u_mix*0.1)), textureColor.a);
             }
             """

    companion object
}
