/*
 * Maps every frame through a color lookup table held in one 256x128 image of 32 red-by-green
 * slices, with a strength that can be changed at run time. Blue selects the two nearest slices and
 * sets their blend weight, while red and green select the point within each slice. The strength is
 * stored by adjust and uploaded by onPreDraw to the location that onInit found.
 */
package com.weibo.xvideo.camera.manager.render.filter

import android.content.Context
import android.opengl.GLES20
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter

/**
 * The one path matches the shader's single extra sampler, inputImageTexture2.
 */
class MintFilter(context: Context) : MultiTextureFilter(
    context, arrayOf("file:///android_asset/filter/localFilter/204/mint.png")
), IAdjustable {

    /**
     * Spliced into the shader text, so renaming it renames the GLSL uniform too.
     */
    private val mixUniformName = "u_mix"
    private var mixLocation = 0

    // Blend factor between the source image and the filtered result
    private var progress = 1f

    override fun getFragmentShader(): String {
        // For blue 0.25, blueColor is 7.75: floor 7 gives row 0, column 7, ceil 8 wraps to row 1,
        // column 0, and fract gives the second read a 0.75 weight. Each slice spans blockW by
        // blockH, which is 32 by 32 texels, and the half-texel inset keeps filtered reads from
        // crossing slice edges.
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
        // Needs program from super.onInit. A lookup that fails returns -1, and uploads to it are
        // ignored by GL.
        mixLocation = GLES20.glGetUniformLocation(program, mixUniformName)
    }

    override fun onPreDraw() {
        super.onPreDraw()
        // Applies the stored strength on every draw; until then, a new adjust value has no effect.
        GLES20.glUniform1f(mixLocation, progress)
    }

    override fun adjust(progress: Float) {
        // Not clamped. 0 keeps the source, 1 gives the full table color, and values outside 0..1
        // extrapolate in the shader's mix.
        this.progress = progress
    }

    override fun getProgress(): Float {
        return progress
    }
}
