/*
 * Produces a moon-style grade from four bundled images and blends it with the source frame by an
 * adjustable strength. The base class loads the images and builds the program from the shader
 * string. initUniformLocation looks up the uniform named by the companion constant, adjust stores
 * the strength, and uploadUniforms sends it each draw after the base uniforms.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * One sampler for each path, inputImageTexture2 to 5, is read by the shader; this list must stay
 * in the order those samplers expect.
 */
class WeiboMoonRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/106/moon.png",
                "file:///android_asset/filter/publicTexture/background_a.png",
                "file:///android_asset/filter/publicTexture/blendmap.png",
                "file:///android_asset/filter/localFilter/106/moon_adjust.png")), IAdjustable {

    companion object {
        /**
         * Must equal the uniform name written literally in the shader. If it differs, the location
         * comes back -1 and the strength upload has no effect.
         */
        private const val u_mix = "u_mix"
    }

    private var uniformLocation: Int = 0
    /**
     * Blend weight of the graded color, 1.0 at start for the full grade and 0.0 for the plain
     * frame.
     */
    private var progress = 1.0f

    override fun initUniformLocation() {
        super.initUniformLocation()
        uniformLocation = GLES20.glGetUniformLocation(programId, u_mix)
    }


    override fun uploadUniforms() {
        super.uploadUniforms()
        GLES20.glUniform1f(uniformLocation, progress)
    }


    /**
     * Stores the strength for the next uploadUniforms; no GL state is touched here.
     */
    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }


    /**
     * Two graded colors are built from the source scaled by 0.98. The first comes from the image
     * on inputImageTexture4, indexed with the inputImageTexture3 sample on x and the color on y,
     * then sent through inputImageTexture2 along its middle row after a second 0.98 scale. The
     * second sends the scaled color straight through inputImageTexture5. The two are averaged, and
     * that average is mixed with the unscaled source by u_mix.
     */
    override fun getFragmentShader() = """
                precision mediump float;
                varying vec2 textureCoordinate;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;
                uniform sampler2D inputImageTexture3;
                uniform sampler2D inputImageTexture4;
                uniform sampler2D inputImageTexture5;
                uniform float u_mix;
                float ratio = 0.98;
                void main (){
                     vec4 color = texture2D(inputImageTexture,textureCoordinate);
                     color*=ratio;
                     vec4 mapColor;
                     vec4 overlayerColor= texture2D(inputImageTexture3,textureCoordinate);
                     mapColor.r = texture2D(inputImageTexture4, vec2(overlayerColor.r, color.r)).r;
                     mapColor.g = texture2D(inputImageTexture4, vec2(overlayerColor.g, color.g)).g;
                     mapColor.b = texture2D(inputImageTexture4, vec2(overlayerColor.b, color.b)).b;
                     mapColor.r = texture2D(inputImageTexture2, vec2(mapColor.r*ratio, 0.5)).r;
                     mapColor.g = texture2D(inputImageTexture2, vec2(mapColor.g*ratio, 0.5)).g;
                     mapColor.b = texture2D(inputImageTexture2, vec2(mapColor.b*ratio, 0.5)).b;
                     mapColor.a = 1.0;
                     vec4 secondMappedColor;
                     secondMappedColor.r = texture2D(inputImageTexture5, vec2(color.r, 0.5)).r;
                     secondMappedColor.g = texture2D(inputImageTexture5, vec2(color.g, 0.5)).g;
                     secondMappedColor.b = texture2D(inputImageTexture5, vec2(color.b, 0.5)).b;
                     secondMappedColor.a = 1.0;
                     gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate),
                     vec4(mix(mapColor.rgb, secondMappedColor.rgb,0.5),mapColor.a),u_mix);
                }
                """


}
