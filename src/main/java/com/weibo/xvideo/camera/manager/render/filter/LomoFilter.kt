/*
 * Grades frames with a strong fixed color look and a strength that can be changed at run time. The
 * shader dims the source and two screen-position textures by 0.98, partly blends in two lookups
 * keyed by those textures, then applies a tone curve and a color matrix, and finally mixes with
 * the untouched source by u_mix. onInit resolves the uniform, and onPreDraw uploads whatever
 * adjust last stored.
 */
package com.weibo.xvideo.camera.manager.render.filter

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter

/**
 * Five paths match the samplers inputImageTexture2 to inputImageTexture6 in count and order; the
 * shader reads the curve from the first one.
 */
class LomoFilter(context: Context) : MultiTextureFilter(
    context, arrayOf(
        "file:///android_asset/filter/localFilter/107/lomo.png",
        "file:///android_asset/filter/publicTexture/vignette1.png",
        "file:///android_asset/filter/publicTexture/vignette2.png",
        "file:///android_asset/filter/publicTexture/overlay.png",
        "file:///android_asset/filter/publicTexture/multiply.png"
    )
), IAdjustable {

    /**
     * Inserted into the shader source, keeping the GLSL name and the lookup in agreement.
     */
    private val mixUniformName = "u_mix"
    /**
     * Location of u_mix, 0 until onInit runs.
     */
    private var mixLocation = 0

    // Blend factor between the source image and the filtered result
    private var progress = 1f

    override fun getFragmentShader(): String {
        // The first blend lookup is mixed in at 50% and the second at 40%; each is indexed as
        // (screen texture value, current color). The matrix is on the left here, saturate * texel,
        // so each output channel is a dot product with a row of the column-major mat3, for example
        // red = 1.2103 r - 0.1761 g - 0.0342 b. Swapping the operands would use the columns
        // instead and change the colors. The blue row sums to 0.9974, so a grey (v, v, v) that
        // reaches the matrix comes out with blue at 0.9974 v.
        return """
                precision mediump float;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform sampler2D inputImageTexture3;
                uniform sampler2D inputImageTexture4;
                uniform sampler2D inputImageTexture5;
                uniform sampler2D inputImageTexture6;
                varying vec2 textureCoordinate;
                uniform float $mixUniformName;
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
                     gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate), vec4(texel, 1.0), $mixUniformName);
                }
            """
    }

    override fun onInit() {
        super.onInit()
        // Reads program after the base initialization. If the name is not found, the location is
        // -1 and GL ignores every later upload to it.
        mixLocation = GLES20.glGetUniformLocation(program, mixUniformName)
    }

    override fun onPreDraw() {
        super.onPreDraw()
        // Uploads the stored strength each frame, after the base pre-draw work.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Stored unclamped and only read in onPreDraw. With progress 0.6, the output is 40% source
        // and 60% graded color.
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }
}
