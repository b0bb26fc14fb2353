/*
 * Recolors each frame through a color lookup table read from one bundled image, then blends that
 * with the unfiltered frame by an adjustable strength. The base class loads the image and builds
 * the program from the shader string. initUniformLocation then caches where the strength uniform
 * sits, adjust records a new strength, and uploadUniforms sends it on each draw.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

class WeiboDeliciousRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/203/food.png")), IAdjustable {

    private var uniformLocation: Int = 0
    private val uniformName = "u_mix"
    /**
     * Weight of the looked-up color in the final mix. 0.0 keeps the source frame, the start value
     * 1.0 shows only the lookup, and 0.5 averages both.
     */
    private var progress = 1.0f

    /**
     * The lookup image is read as 8 columns by 4 rows of tiles, one tile per blue level out of 32.
     * Blue times 31 picks the two nearest tiles. Red and green pick a point inside each tile,
     * inset by half a texel, and the two samples are blended by the fraction. For example, blue
     * 0.5 gives 15.5: tile 15 sits at column 7, row 1, tile 16 at column 0, row 2, and they are
     * mixed evenly.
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
        // Only stores the value; the shader sees it at the next uploadUniforms.
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }

}
