/*
 * Recolours each pixel through a lookup image, given by resource id, laid out as a 12 by 12 grid
 * of blocks, then blends the result with the original by an adjustable amount while keeping the
 * source alpha. The lookup image arrives as inputImageTexture2 from the base class. The u_mix
 * location is read once in onInit, and its value is set from progress in every onDraw, so adjust
 * takes effect on the next frame.
 */
package com.weibo.xvideo.camera.manager.render.renders.common

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender

/**
 * Description:lookup滤镜
 */
class LookupRender(context: Context, val resourceId: Int): MultiBitmapInputRender(context, resourceId), IAdjustable {

    companion object

    private var mixLocation = 0
    /**
     * Blend weight for u_mix; it starts at full effect, and adjust stores any value without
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
     * The image is 1728 texels per side and holds 144 blocks of 144 texels each, one block per
     * blue level, with red running across each block and green running down it; bb is a half-texel
     * inset. Blue 0.5 becomes 71.5, so block 71 at column 11, row 5 and block 72 at column 0, row
     * 6 are sampled and mixed half and half. The source alpha is kept before the result is blended
     * by u_mix.
     */
    override fun getFragmentShader(): String = """
            precision highp float;

             varying highp vec2 textureCoordinate;

             uniform sampler2D inputImageTexture;
             uniform sampler2D inputImageTexture2;

             uniform mediump float u_mix;

             // lookup.jpg 会丢失一些精度，格子边界的值可能会跳到下一个格子，需要用minLimit和maxLimit限制一下
             const highp float minLimit = 0.01;
             const highp float maxLimit = 0.99;

             const highp float size = 12.0;
             const highp float aa = 1.0 / size;
             const highp float bb = 0.5 / 1728.0;

             void main()
             {
                 highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);

                 highp float blueColor = clamp(textureColor.b, minLimit, maxLimit) * (size * size - 1.0);

                 highp vec2 quad1;
                 quad1.y = floor(floor(blueColor) * aa);
                 quad1.x = floor(blueColor) - (quad1.y * size);

                 highp vec2 quad2;
                 quad2.y = floor(ceil(blueColor) * aa);
                 quad2.x = ceil(blueColor) - (quad2.y * size);

                 highp vec2 texPos1;
                 texPos1.x = (quad1.x * aa) + bb + ((aa - bb * 2.0) * clamp(textureColor.r, minLimit, maxLimit));
                 texPos1.y = (quad1.y * aa) + bb + ((aa - bb * 2.0) * clamp(textureColor.g, minLimit, maxLimit));

                 highp vec2 texPos2;
                 texPos2.x = (quad2.x * aa) + bb + ((aa - bb * 2.0) * clamp(textureColor.r, minLimit, maxLimit));
                 texPos2.y = (quad2.y * aa) + bb + ((aa - bb * 2.0) * clamp(textureColor.g, minLimit, maxLimit));


                 highp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);
                 highp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);

                 highp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));
                 highp vec4 fragColor = vec4(newColor.rgb, textureColor.w);
                 gl_FragColor = mix(textureColor, fragColor, u_mix);
             }"""
}
