/*
 * Gives frames a faded look with a strength that can be changed at run time. The shader dims the
 * source by 0.98 and passes each channel through a lookup keyed by a screen-position texture. It
 * then applies a color matrix and a per-channel curve, and finally blends against the undimmed
 * source by u_mix. onInit resolves that uniform, adjust stores the strength and onPreDraw uploads
 * it before every draw.
 */
package com.weibo.xvideo.camera.manager.render.filter

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter

/**
 * The three paths match the samplers inputImageTexture2 to inputImageTexture4 in count and order.
 */
class FadingFilter(context: Context) : MultiTextureFilter(
    context, arrayOf(
        "file:///android_asset/filter/localFilter/189/fading.png",
        "file:///android_asset/filter/publicTexture/vignette4.png",
        "file:///android_asset/filter/publicTexture/overlay.png"
    )
), IAdjustable {
    /**
     * Spliced into the shader source, so the GLSL name and the lookup name cannot drift apart.
     */
    private val mixUniformName = "u_mix"
    private var mixLocation = 0

    // Blend factor between the source image and the filtered result
    private var progress = 1f

    override fun getFragmentShader(): String {
        // The overlay lookup is indexed as (dimmed color, screen texture value). Each column of
        // saturate sums to 1, for example 0.72344 + 0.24376 + 0.0328, and mapedColor * saturate
        // takes the dot product of the color with each column, so a grey of 0.4 stays 0.4. The
        // curve is read along its middle row, y = 0.5. The final mix samples the source again, so
        // the 0.98 dimming only affects the filtered branch.
        return """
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
                uniform float $mixUniformName;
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

                   gl_FragColor = mix(texture2D(inputImageTexture,textureCoordinate),secondMappedColor,$mixUniformName);
                }
                """
    }

    override fun onInit() {
        super.onInit()
        // Looks up the uniform once per program; the location stays 0 before this call.
        mixLocation = GLES20.glGetUniformLocation(program, mixUniformName)
    }

    override fun onPreDraw() {
        super.onPreDraw()
        // Keeps the shader in step with the latest adjust value on every frame.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Not clamped. progress 0.5 gives an even blend of source and filtered color, and values
        // beyond 0..1 push past either end.
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }
}
