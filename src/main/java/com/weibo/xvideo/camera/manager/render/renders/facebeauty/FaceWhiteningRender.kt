/*
 * Brightens the image by adding the same amount to the red, green and blue channels, leaving alpha
 * unchanged. onDraw uploads progress as u_mix every frame.
 */
package com.weibo.xvideo.camera.manager.render.renders.facebeauty

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.IAdjustable

/**
 * 美白算子
 * */
class FaceWhiteningRender : FilterRender(), IAdjustable {

    private var mixLocation = 0
    /**
     * A value of 0 leaves colors unchanged. Each channel gains progress * 0.1, so 1.0 adds 0.1,
     * about 26 of 255.
     */
    private var progress = 0f

    companion object {
        private const val FRAGMENT_SHADER = """
            varying highp vec2 textureCoordinate;

             uniform sampler2D inputImageTexture;
             uniform lowp float u_mix;

             void main()
             {
                 lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
                 gl_FragColor = vec4((textureColor.rgb + vec3(u_mix*0.1)), textureColor.a);
             }
             """
    }

    override fun onInit() {
        super.onInit()
        mixLocation = GLES20.glGetUniformLocation(program, "u_mix")
    }

    override fun onDraw() {
        super.onDraw()
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun getFragmentShader() = FRAGMENT_SHADER

    /**
     * Stored without clamping, so a negative value darkens the image.
     */
    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress() = progress
}
