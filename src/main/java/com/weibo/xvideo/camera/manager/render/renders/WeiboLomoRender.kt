/*
 * Applies a lomo-style grade built from five bundled images and blends it with the source frame by
 * an adjustable strength. The base class loads the images and builds the program from the shader
 * string. initUniformLocation caches the strength uniform's location after linking. adjust stores
 * a new strength, which uploadUniforms sends after the base uniforms on each draw.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * Paths line up with inputImageTexture2 through inputImageTexture6 in the shader, so changing
 * their order changes which image each lookup samples.
 */
class WeiboLomoRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/107/lomo.png",
                "file:///android_asset/filter/publicTexture/vignette1.png",
                "file:///android_asset/filter/publicTexture/vignette2.png",
                "file:///android_asset/filter/publicTexture/overlay.png",
                "file:///android_asset/filter/publicTexture/multiply.png")), IAdjustable {

    private var uniformLocation: Int = 0
    private val uniformName = "u_mix"
    /**
     * Strength of the grade in the final mix, starting at 1.0. Because mix does not clamp, 0.0 to
     * 1.0 is the range that stays between source and graded color.
     */
    private var progress = 1.0f

    /**
     * The structure matches a two-pass overlay and multiply, but the weights differ: the overlay
     * result is blended in at 50 percent and the multiply result at 40 percent, each indexed with
     * a vignette channel on x and the color on y. After the curve lookup on the middle row,
     * saturate multiplies as a matrix on the left, so new red = 1.2103 r - 0.1761 g - 0.0342 b.
     * The order of matrix and vector matters, since swapping them would use the transpose.
     */
    override fun getFragmentShader() = """
                precision mediump float;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform sampler2D inputImageTexture3;
                uniform sampler2D inputImageTexture4;
                uniform sampler2D inputImageTexture5;
                uniform sampler2D inputImageTexture6;
                varying vec2 textureCoordinate;
                uniform float $uniformName;
                const mat3 saturate = mat3(1.210300, -0.089700, -0.091000, -0.176100, 1.123900, -0.177400, -0.034200, -0.034200, 1.265800);
                float ratio = 0.98;
                void main ()
                {
                     vec3 texel = texture2D(inputImageTexture, textureCoordinate).rgb;
                     vec3 vig1 = texture2D(inputImageTexture3, textureCoordinate).rgb;
                     vec3 vig2 = texture2D(inputImageTexture4, textureCoordinate).rgb;
                     texel *= ratio;
                     vig1 *= ratio;
                     vig2 *= ratio;
                     vec3 result;
                     result.r = texture2D(inputImageTexture5, vec2(vig1.r, texel.r)).r;
                     result.g = texture2D(inputImageTexture5, vec2(vig1.g, texel.g)).g;
                     result.b = texture2D(inputImageTexture5, vec2(vig1.b, texel.b)).b;
                     texel = mix(texel, result, 0.5);
                     result.r = texture2D(inputImageTexture6, vec2(vig2.r, texel.r)).r;
                     result.g = texture2D(inputImageTexture6, vec2(vig2.g, texel.g)).g;
                     result.b = texture2D(inputImageTexture6, vec2(vig2.b, texel.b)).b;
                     texel = mix(texel, result, 0.4);
                     vec2 lookup;
                     lookup.y = 0.5;
                     lookup.x = texel.r;
                     texel.r = texture2D(inputImageTexture2, lookup).r;
                     lookup.x = texel.g;
                     texel.g = texture2D(inputImageTexture2, lookup).g;
                     lookup.x = texel.b;
                     texel.b = texture2D(inputImageTexture2, lookup).b;
                     texel = saturate * texel;
                     gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate), vec4(texel, 1.0), $uniformName);
                }
            """

    override fun initUniformLocation() {
        super.initUniformLocation()
        uniformLocation = GLES20.glGetUniformLocation(programId, uniformName)
    }

    override fun uploadUniforms() {
        super.uploadUniforms()
        // Sent every draw, so a value stored by adjust shows on the next frame drawn.
        GLES20.glUniform1f(uniformLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Stores the strength; no GL call happens here.
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }

}
