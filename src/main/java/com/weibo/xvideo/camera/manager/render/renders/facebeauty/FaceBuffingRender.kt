/*
 * The render is self-contained: it needs no image texture, only the input frame. onInit finds the
 * two uniforms once the program is linked, and onDraw sends the texel size from the current render
 * size together with the progress set through adjust.
 */
package com.weibo.xvideo.camera.manager.render.renders.facebeauty

import android.opengl.GLES20
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.render.extra.IAdjustable

/**
 * 磨皮算子: averages each pixel with its neighbours on two rings, weighting the neighbours by how
 * close their colour is, so skin evens out while edges stay; u_mix blends the smoothed colour with
 * the source (0 source, 1 fully smoothed).
 */
class FaceBuffingRender : FilterRender(), IAdjustable {

    /**
     * Uniform handles, valid only after onInit has run on the GL thread.
     */
    private var mixLocation = 0
    private var texelLocation = 0
    /**
     * Starts at 0, unlike MixRender's 1, so the render shows the unchanged source until adjust
     * raises it.
     */
    private var progress = 0f

    companion object {
        /**
         * Each pixel takes 16 samples, 8 directions 45 degrees (0.785398 rad) apart on rings of 2
         * and 4 texels. A sample's weight falls linearly with its colour distance from the centre:
         * distance 0 gives 1, 0.05 gives 0.5, and 0.1 or more gives 0, so colours across an edge
         * are left out. The centre always counts with weight 1, so weightSum is never zero.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            varying highp vec2 textureCoordinate;

            uniform sampler2D inputImageTexture;
            uniform lowp float u_mix;
            uniform highp vec2 texelSize;

            const float distanceNormalization = 0.1;

            void main()
            {
                vec4 centre = texture2D(inputImageTexture, textureCoordinate);
                vec3 sum = centre.rgb;
                float weightSum = 1.0;
                for (int ring = 1; ring <= 2; ring++) {
                    vec2 step = texelSize * float(ring * 2);
                    for (int i = 0; i < 8; i++) {
                        float angle = float(i) * 0.785398;
                        vec2 offset = vec2(cos(angle), sin(angle)) * step;
                        vec3 sample = texture2D(inputImageTexture, textureCoordinate + offset).rgb;
                        float weight = max(0.0, 1.0 - distance(sample, centre.rgb) / distanceNormalization);
                        sum += sample * weight;
                        weightSum += weight;
                    }
                }
                vec3 smoothColor = sum / weightSum;
                gl_FragColor = vec4(mix(centre.rgb, smoothColor, u_mix), centre.a);
            }
            """
    }

    /**
     * Locations can be looked up only after super.onInit has built programHandle.
     */
    override fun onInit() {
        super.onInit()
        mixLocation = GLES20.glGetUniformLocation(programHandle, "u_mix")
        texelLocation = GLES20.glGetUniformLocation(programHandle, "texelSize")
    }

    override fun onDraw() {
        super.onDraw()
        // One texel is 1/size in texture coordinates, so 720 pixels wide gives 1/720. Math.max
        // keeps a zero width or height from dividing by zero.
        GLES20.glUniform2f(texelLocation, 1f / Math.max(1, width), 1f / Math.max(1, height))
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun getFragmentShader() = FRAGMENT_SHADER

    /**
     * Stored only; the value reaches the shader on the next onDraw.
     */
    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress() = progress
}
