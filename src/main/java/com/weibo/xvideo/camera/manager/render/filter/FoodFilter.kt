/*
 * Recolors frames through a 32-slice color lookup table packed into one 256x128 image, blended
 * with the source by a strength that can be changed at run time. Each pixel's blue value picks two
 * neighboring slices, red and green locate a point inside each slice, and the two reads are mixed
 * by the fractional part of blue. onInit must find u_mix before onPreDraw uploads the value that
 * adjust stored.
 */
package com.weibo.xvideo.camera.manager.render.filter

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter

/**
 * The single path matches the one extra sampler, inputImageTexture2, that the shader reads the
 * table from.
 */
class FoodFilter(context: Context) : MultiTextureFilter(
    context, arrayOf("file:///android_asset/filter/localFilter/203/food.png")
), IAdjustable {

    /**
     * Interpolated into the shader text, so both sides use the same uniform name.
     */
    private val mixUniformName = "u_mix"
    private var mixLocation = 0

    // Blend factor between the source image and the filtered result
    private var progress = 1f

    override fun getFragmentShader(): String {
        // At the ends of the range, blue 1.0 gives blueColor 31, so floor and ceil both give row
        // 3, column 7, fract is 0 and only one slice is read; blue 0 reads row 0, column 0. The
        // half-texel offset keeps each coordinate inside its own 32-texel slice, so filtering does
        // not blend across slice borders.
        return """
                 precision lowp float;
                 varying mediump vec2 textureCoordinate;
                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture2;

                 mediump float width = 256.0;
                 mediump float height = 128.0;

                 mediump float blockW = 0.125;
                 mediump float blockH = 0.25;
                 uniform float $mixUniformName;

                 vec4 clut(vec4 textureColor, sampler2D textureLut ) {
                     mediump float blueColor = textureColor.b * 31.0;

                     mediump vec2 quad1;
                     quad1.y = floor(floor(blueColor) / 8.0);
                     quad1.x = floor(blueColor) - (quad1.y * 8.0);

                     mediump vec2 quad2;
                     quad2.y = floor(ceil(blueColor) / 8.0);
                     quad2.x = ceil(blueColor) - (quad2.y * 8.0);

                     mediump vec2 texPos1;
                     texPos1.x = (quad1.x * blockW) + 0.5/width + ((blockW - 1.0/width) * textureColor.r);
                     texPos1.y = (quad1.y * blockH) + 0.5/height + ((blockH - 1.0/height) * textureColor.g);

                     mediump vec2 texPos2;
                     texPos2.x = (quad2.x * blockW) + 0.5/width + ((blockW - 1.0/width) * textureColor.r);
                     texPos2.y = (quad2.y * blockH) + 0.5/height + ((blockH - 1.0/height) * textureColor.g);

                     mediump vec4 newColor1 = texture2D(textureLut, texPos1);
                     mediump vec4 newColor2 = texture2D(textureLut, texPos2);

                     mediump vec4 newColor = mix(newColor1, newColor2, fract(blueColor));
                     return newColor ;
                 }

                void main()
                {
                    mediump vec4 sourceImageColor = texture2D(inputImageTexture, textureCoordinate);
                    gl_FragColor = mix(sourceImageColor,clut(sourceImageColor, inputImageTexture2), $mixUniformName);
                }
                """
    }

    override fun onInit() {
        super.onInit()
        // Requires super.onInit to have run so program can be read. An unknown name yields -1, and
        // uploads to it are ignored by GL.
        mixLocation = GLES20.glGetUniformLocation(program, mixUniformName)
    }

    override fun onPreDraw() {
        super.onPreDraw()
        // Runs before each draw, so the shader always uses the latest stored strength.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Unclamped. 0 shows the source, 1 shows the pure table output, and anything outside 0..1
        // extrapolates through mix.
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }
}
