/*
 * Maps each frame's colors through a lookup table read from one bundled image and mixes the result
 * with the source frame by an adjustable weight. The base class loads the image and builds the
 * program from the shader string; initUniformLocation finds the weight uniform after linking.
 * adjust sets the weight, and uploadUniforms sends it on each draw.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

class WeiboGraceRender(context: Context) : MultiBitmapInputRender(context,
        arrayOf("file:///android_asset/filter/localFilter/202/f2.png")), IAdjustable {

    private var uniformLocation: Int = 0
    private val uniformName = "u_mix"
    /**
     * Final mix weight; it starts at 1.0, so the lookup output is shown in full until adjust
     * changes it.
     */
    private var progress = 1.0f

    /**
     * The table is read as an 8 by 4 grid of tiles, one tile per step of blue scaled by 31. At the
     * edges, blue 0.0 gives tile 0 and blue 1.0 gives 31.0, so floor and ceil agree on tile 31 at
     * column 7, row 3 and fract is 0. Red 1.0 there reaches x = 0.875 + 0.5/256 + (0.125 - 1/256),
     * about 0.998, which is the centre of the tile's last texel.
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
        // Only records the weight; it reaches the shader through uploadUniforms.
        this.progress = progress
    }

    override fun getProgress(): Float{
        return progress
    }

}
