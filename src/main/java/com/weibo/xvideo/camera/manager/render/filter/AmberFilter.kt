/*
 * Gives camera frames a fixed color look on the GPU, with a strength that can be changed at run
 * time. The fragment shader chains several texture lookups for each pixel, then blends the result
 * with the untouched source by the u_mix uniform. onInit has to run first so the uniform can be
 * found. adjust only stores the strength, and onPreDraw uploads it before each draw, so a new
 * strength shows from the next frame.
 */
package com.weibo.xvideo.camera.manager.render.filter

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter

/**
 * The four asset paths match, in count and order, the samplers inputImageTexture2 to
 * inputImageTexture5 declared in the shader.
 */
class AmberFilter(context: Context) : MultiTextureFilter(
    context, arrayOf(
        "file:///android_asset/filter/localFilter/102/amber.png",
        "file:///android_asset/filter/publicTexture/background_a.png",
        "file:///android_asset/filter/publicTexture/blendmap.png",
        "file:///android_asset/filter/localFilter/102/amber_adjust.png"
    )
), IAdjustable {

    /**
     * Uniform location for u_mix, 0 until onInit looks it up.
     */
    private var mixLocation = 0

    // Blend factor between the source image and the filtered result
    private var progress = 1f

    override fun getFragmentShader(): String {
        // For each channel, blendmap is read at (background_a value, source value), and that
        // result goes through the amber curve, read along the row y = 0.5. Separately, the source
        // goes through the amber_adjust curve, and the two results are averaged 50/50. The
        // filtered alpha is forced to 1, so with u_mix 0.5 a source alpha of 0 comes out as 0.5.
        return """
                varying highp vec2 textureCoordinate;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;//amber
                uniform sampler2D inputImageTexture3;//background_a
                uniform sampler2D inputImageTexture4;//blendmap
                uniform sampler2D inputImageTexture5;//amber_adjust
                uniform lowp float u_mix;

                void main()
                {
                    lowp vec4 mapedColor;
                    lowp vec4 overlayer;
                    lowp vec4 sourceImageColor = texture2D(inputImageTexture, textureCoordinate);
                    overlayer = texture2D(inputImageTexture3, textureCoordinate);
                    mapedColor.r = texture2D(inputImageTexture4, vec2(overlayer.r, sourceImageColor.r)).r;
                    mapedColor.g = texture2D(inputImageTexture4, vec2(overlayer.g, sourceImageColor.g)).g;
                    mapedColor.b = texture2D(inputImageTexture4, vec2(overlayer.b, sourceImageColor.b)).b;
                    mapedColor.r = texture2D(inputImageTexture2, vec2(mapedColor.r, 0.5)).r;
                    mapedColor.g = texture2D(inputImageTexture2, vec2(mapedColor.g, 0.5)).g;
                    mapedColor.b = texture2D(inputImageTexture2, vec2(mapedColor.b, 0.5)).b;
                    mapedColor.a = 1.0;
                    lowp vec4 secondMappedColor;
                    secondMappedColor.r = texture2D(inputImageTexture5, vec2(sourceImageColor.r,0.5)).r;
                    secondMappedColor.g = texture2D(inputImageTexture5, vec2(sourceImageColor.g,0.5)).g;
                    secondMappedColor.b = texture2D(inputImageTexture5, vec2(sourceImageColor.b,0.5)).b;
                    secondMappedColor.a = 1.0;

                    mediump vec4 fragColor = vec4(mix(mapedColor.rgb, secondMappedColor.rgb, 0.5), mapedColor.a);
                    gl_FragColor = mix(sourceImageColor, fragColor, u_mix);
                }
                """
    }

    override fun onInit() {
        super.onInit()
        // The shader text spells u_mix literally, so mixUniformName and the shader must be renamed
        // together. An unknown name gives location -1, GL ignores writes to -1, and u_mix keeps
        // its link-time value of 0, which shows only the source.
        mixLocation = GLES20.glGetUniformLocation(program, mixUniformName)
    }

    override fun onPreDraw() {
        super.onPreDraw()
        // Runs on every draw, so a value stored by adjust between frames is applied to the next
        // frame.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Not clamped. 0 gives the source, 1 gives the full look, and 0.25 gives 75% source plus
        // 25% filtered color; values outside 0..1 extrapolate through GLSL mix.
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }

    companion object {
        private val mixUniformName = "u_mix"
    }
}
