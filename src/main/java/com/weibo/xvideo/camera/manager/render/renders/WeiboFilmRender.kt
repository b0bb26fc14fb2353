/*
 * Builds a film-style grade from five bundled images and blends it with the untouched frame by an
 * adjustable strength. The base class loads the images and builds the program from the shader
 * string. initUniformLocation has to run after linking so the strength uniform can be found by
 * name in programId. From then on, adjust only changes a field that uploadUniforms sends with each
 * draw.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * One sampler beyond inputImageTexture is read for each path, inputImageTexture2 to 6, so this
 * list and the shader's sampler numbers must stay in step.
 */
class WeiboFilmRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/112/film.png",
                "file:///android_asset/filter/publicTexture/vignette1.png",
                "file:///android_asset/filter/publicTexture/vignette2.png",
                "file:///android_asset/filter/publicTexture/overlay.png",
                "file:///android_asset/filter/publicTexture/multiply.png")), IAdjustable {


    /**
     * Cached location of u_mix, filled by initUniformLocation and reused by every upload.
     */
    private var uniformLocation: Int = 0
    private val uniformName = "u_mix"
    /**
     * Mix weight of the graded color; 1.0 at start means the full grade, 0.0 the plain frame.
     */
    private var progress = 1.0f

    /**
     * The source and both vignette samples are scaled by 0.98. The overlay image is indexed with
     * the first vignette channel on x and the source channel on y, and its result replaces the
     * color. The multiply image is indexed the same way with the second vignette and blended in at
     * 30 percent. Each channel then passes through the curve image along its middle row. The
     * row-vector product with saturate gives new red = 1.10371 r - 0.09141 g - 0.0123 b before the
     * final mix with the unscaled source.
     */
    override fun getFragmentShader(): String = """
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
                 uniform float $uniformName;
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

                     gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate),vec4(color, 1.0), $uniformName);
                 }
                """

    override fun initUniformLocation() {
        super.initUniformLocation()
        uniformLocation = GLES20.glGetUniformLocation(programId, uniformName)
    }

    override fun uploadUniforms() {
        super.uploadUniforms()
        // Runs after the base class uploads its own uniforms, so the strength is set for this
        // draw.
        GLES20.glUniform1f(uniformLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Stored value is sent on the next draw; getProgress returns it unchanged.
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }

}
