/*
 * Recolors each frame with a color lookup table read from one bundled image and blends the result
 * with the original frame by an adjustable amount. The base class loads the image and builds the
 * program from the shader string. initUniformLocation looks up the amount uniform after linking,
 * adjust stores a new amount, and uploadUniforms sends it with every draw.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

class WeiboMintRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/204/mint.png")), IAdjustable {

    private var uniformLocation: Int = 0
    private val uniformName = "u_mix"
    /**
     * Amount of the looked-up color in the output, starting at 1.0. For example, 0.25 yields a
     * quarter lookup and three quarters source.
     */
    private var progress = 1.0f

    /**
     * Blue times 31 picks two neighbouring tiles in an 8 by 4 grid, and red and green place the
     * sample inside each tile, half a texel in from its edges. For example, blue 0.25 gives 7.75:
     * tile 7 is at column 7, row 0 and tile 8 wraps to column 0, row 1. The result takes 25
     * percent of the first sample and 75 percent of the second. Red 0.0 samples x = 0.5/256, the
     * centre of a tile's first texel.
     */
    override fun getFragmentShader() = """
                precision lowp float;
                 varying mediump vec2 textureCoordinate;
                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture2;

                 mediump float width = 256.0;
                 mediump float height = 128.0;

                 mediump float blockW = 0.125;
                 mediump float blockH = 0.25;
                 uniform float $uniformName;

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
                    gl_FragColor = mix(sourceImageColor,clut(sourceImageColor, inputImageTexture2), $uniformName);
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

    override fun adjust(progress: Float) {
        // Only the field changes; the shader picks it up at the next uploadUniforms.
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }

}
