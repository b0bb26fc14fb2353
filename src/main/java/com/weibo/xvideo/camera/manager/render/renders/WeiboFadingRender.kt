/*
 * Gives each frame a faded look through three bundled images and blends the result with the
 * original frame by an adjustable strength. The base class loads the images and builds the program
 * from the shader string. initUniformLocation caches the strength uniform's location once
 * programId exists, adjust records a strength, and uploadUniforms pushes it after the base
 * uniforms on every draw.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * The shader declares one extra sampler for each path here, inputImageTexture2 to 4, so adding,
 * removing or reordering paths changes what each lookup reads.
 */
class WeiboFadingRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/189/fading.png",
                "file:///android_asset/filter/publicTexture/vignette4.png",
                "file:///android_asset/filter/publicTexture/overlay.png")), IAdjustable {

    private var uniformLocation: Int = 0
    private val uniformName = "u_mix"
    /**
     * Strength in the final mix; the start value 1.0 shows only the filtered color. mix does not
     * clamp, so values outside 0..1 extrapolate past either end.
     */
    private var progress = 1.0f

    /**
     * Per pixel, the source is scaled by 0.98 and indexes the overlay image together with the
     * vignette sample at the same point: the source channel goes on x and the vignette channel on
     * y. The result is multiplied as a row vector by saturate, so new red is 0.72344 r + 0.24376 g
     * + 0.0328 b. Each channel then goes through the curve image along its middle row, and alpha
     * is forced to 1.
     */
    override fun getFragmentShader():String = """
                precision mediump float;
                varying vec2 textureCoordinate;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;// curve
                uniform sampler2D inputImageTexture3;// vignette3
                uniform sampler2D inputImageTexture4;// overlaymap
                const mat3 saturate = mat3(
                                            0.72344,
                                            0.24376,
                                            0.0328,
                                            0.12344,
                                            0.84376,
                                            0.0328,
                                            0.12344,
                                            0.24376,
                                            0.6328);

                float ratio = 0.98;
                uniform float $uniformName;
                void main()
                {
                   vec4 color = texture2D(inputImageTexture, textureCoordinate);
                   color *= ratio;
                   vec3 mapedColor;
                   vec4 secondMappedColor;
                   vec4 overlayer;
                   overlayer = texture2D(inputImageTexture3, textureCoordinate);

                   mapedColor.r = texture2D(inputImageTexture4, vec2(color.r, overlayer.r)).r;
                   mapedColor.g = texture2D(inputImageTexture4, vec2(color.g, overlayer.g)).g;
                   mapedColor.b = texture2D(inputImageTexture4, vec2(color.b, overlayer.b)).b;

                   mapedColor =  mapedColor *saturate;

                   secondMappedColor.r = texture2D(inputImageTexture2, vec2(mapedColor.r, 0.5)).r;
                   secondMappedColor.g = texture2D(inputImageTexture2, vec2(mapedColor.g, 0.5)).g;
                   secondMappedColor.b = texture2D(inputImageTexture2, vec2(mapedColor.b, 0.5)).b;
                   secondMappedColor.a = 1.0;

                   gl_FragColor = mix(texture2D(inputImageTexture,textureCoordinate),secondMappedColor,$uniformName);
                }
                """


    override fun initUniformLocation() {
        super.initUniformLocation()
        uniformLocation = GLES20.glGetUniformLocation(programId, uniformName)
    }

    override fun uploadUniforms() {
        super.uploadUniforms()
        GLES20.glUniform1f(uniformLocation, progress)
    }

    /**
     * Takes effect at the next uploadUniforms; nothing is sent to the GPU here.
     */
    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }

}
