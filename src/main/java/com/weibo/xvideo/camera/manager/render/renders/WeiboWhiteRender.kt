/*
 * Applies a colour lookup table loaded from a bundled PNG to the camera image, then blends the
 * result with the original by an adjustable amount. The base class supplies the image as
 * inputImageTexture and the table as inputImageTexture2. This class adds only the u_mix uniform:
 * its location is read once in onInit, after super.onInit, from programHandle, and its value is
 * uploaded from progress on every onDraw. A call to adjust therefore takes effect on the next
 * frame.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * Description:微博白皮书滤镜
 */
class WeiboWhiteRender(
    context: Context
) : MultiBitmapInputRender(context, "file:///android_asset/filter/localFilter/201/hb1.png"), IAdjustable {

    companion object

    private var mixLocation = 0
    /**
     * Blend weight sent to u_mix: 1 shows only the looked-up colour, 0 shows only the source, and
     * values in between mix linearly. It starts at 1, and adjust stores any value without
     * clamping.
     */
    private var progress = 1f

    override fun onInit() {
        super.onInit()
        mixLocation = GLES20.glGetUniformLocation(programHandle, "u_mix")
    }

    override fun onDraw() {
        super.onDraw()
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }

    /**
     * The table is 256x128 texels cut into 8 by 4 blocks, one block per blue level from 0 to 31,
     * with red running across each block and green running down it. The half-texel offsets keep
     * samples away from block edges. Blue picks two neighbouring blocks, which are blended by its
     * fraction: blue 0.5 gives 15.5, so block 15 at column 7, row 1 and block 16 at column 0, row
     * 2 are mixed half and half.
     */
    override fun getFragmentShader(): String = """
                precision lowp float;
                varying mediump vec2 textureCoordinate;
                uniform sampler2D inputImageTexture;
                uniform sampler2D inputImageTexture2;

                 mediump float width = 256.0;
                 mediump float height = 128.0;

                 mediump float blockW = 0.125;
                 mediump float blockH = 0.25;
                 uniform float u_mix;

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
                     gl_FragColor = mix(sourceImageColor,clut(sourceImageColor, inputImageTexture2), u_mix);
                 }
                """
}
