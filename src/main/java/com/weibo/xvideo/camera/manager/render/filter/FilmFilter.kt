/*
 * Grades each frame with a fixed color look, using five auxiliary textures and a strength that can
 * be changed at run time. The shader runs two blend lookups keyed by screen-position textures,
 * then a tone curve and a color matrix in sequence, and finally blends with the source by u_mix.
 * The strength goes from adjust into the progress field and reaches GL only in onPreDraw, which
 * needs the location that onInit finds first.
 */
package com.weibo.xvideo.camera.manager.render.filter

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter

/**
 * Five paths for the samplers inputImageTexture2 to inputImageTexture6, matched in count and
 * order. The shader's own notes label them curve, vig1, vig2, overlay and multiply.
 */
class FilmFilter(context: Context) : MultiTextureFilter(
    context, arrayOf(
        "file:///android_asset/filter/localFilter/112/film.png",
        "file:///android_asset/filter/publicTexture/vignette1.png",
        "file:///android_asset/filter/publicTexture/vignette2.png",
        "file:///android_asset/filter/publicTexture/overlay.png",
        "file:///android_asset/filter/publicTexture/multiply.png"
    )
), IAdjustable {

    /**
     * Used as the uniform's name in the shader source, so renaming it changes both the GLSL and
     * the lookup.
     */
    private val mixUniformName = "u_mix"
    /**
     * GL uniform location, 0 until onInit runs.
     */
    private var mixLocation = 0

    // Blend factor between the source image and the filtered result
    private var progress = 1f

    /**
     * Pipeline: scale by 0.98, then an overlay lookup using vig1, then a multiply lookup using
     * vig2 blended in at 30%, then a per-channel curve at y = 0.5, then color * saturate. The
     * final mix with u_mix uses the unscaled source, so progress 0 reproduces the input exactly.
     * Later steps read the previous step's output, so reordering the stages changes the look.
     */
    override fun getFragmentShader(): String {
        // Both blend lookups are indexed as (x = screen texture value, y = current color). The
        // screen textures are scaled by 0.98 as well, so a white texel reads x = 0.98. Each
        // saturate column sums to 1, for example 1.10371 - 0.09141 - 0.0123, so a grey of 0.4
        // stays 0.4, while pure red (1, 0, 0) becomes about (1.104, -0.046, -0.046).
        return """
                precision mediump float;
                varying vec2 textureCoordinate;

                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2; //curve
                uniform sampler2D inputImageTexture3; //vig1
                uniform sampler2D inputImageTexture4; //vig2
                uniform sampler2D inputImageTexture5; //overlay
                uniform sampler2D inputImageTexture6; //multiply

                const mat3 saturate = mat3(
                                            1.10371,
                                            -0.0914099999999999,
                                            -0.0123,
                                            -0.04629,
                                            1.05859,
                                            -0.0123,
                                            -0.04629,
                                            -0.0914099999999999,
                                            1.1377);
                 float ratio = 0.98;
                 uniform float $mixUniformName;
                 void main()
                 {
                     vec3 color = texture2D(inputImageTexture, textureCoordinate).rgb;
                     vec3 vig1 = texture2D(inputImageTexture3, textureCoordinate).rgb;
                     vec3 vig2 = texture2D(inputImageTexture4, textureCoordinate).rgb;
                     color*=ratio;
                     vig1*=ratio;
                     vig2*=ratio;

                     vec3 result;

                     result.r = texture2D(inputImageTexture5, vec2(vig1.r, color.r)).r;
                     result.g = texture2D(inputImageTexture5, vec2(vig1.g, color.g)).g;
                     result.b = texture2D(inputImageTexture5, vec2(vig1.b, color.b)).b;
                     color = result;

                     result.r = texture2D(inputImageTexture6, vec2(vig2.r, color.r)).r;
                     result.g = texture2D(inputImageTexture6, vec2(vig2.g, color.g)).g;
                     result.b = texture2D(inputImageTexture6, vec2(vig2.b, color.b)).b;
                     color = mix(color,result,0.3);

                     vec2 lookup;
                     lookup.y = 0.5;
                     lookup.x = color.r;
                     color.r = texture2D(inputImageTexture2, lookup).r;
                     lookup.x = color.g;
                     color.g = texture2D(inputImageTexture2, lookup).g;
                     lookup.x = color.b;
                     color.b = texture2D(inputImageTexture2, lookup).b;

                     color = color * saturate;

                     gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate),vec4(color, 1.0), $mixUniformName);
                 }
                """
    }

    override fun onInit() {
        super.onInit()
        // Needs the program from the base init. A missing uniform gives -1, GL then ignores the
        // upload in onPreDraw, and u_mix stays at 0, so only the source shows.
        mixLocation = GLES20.glGetUniformLocation(program, mixUniformName)
    }

    override fun onPreDraw() {
        super.onPreDraw()
        // Sent before every draw, after the base class's own pre-draw step.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Only stores the value, without clamping. With progress 0.3, each output pixel is 70%
        // source and 30% graded color.
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }
}
