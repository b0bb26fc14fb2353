/*
 * The class only supplies a fragment shader. MixRender loads japan.png from the filter's local
 * folder as inputImageTexture2 and passes its progress as u_mix, which sets how much of the curved
 * colour replaces the source.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import com.weibo.xvideo.camera.manager.render.renders.common.MixRender

/**
 * Description:微博日系滤镜 (id 131). The per-channel curve japan.png (inputImageTexture2, read
 * at (value, 0.5)) on a slightly desaturated source, blended over the source by u_mix.
 */
class WeiboJapanRender(context: Context) : MixRender(context, "file:///android_asset/filter/localFilter/131/japan.png") {

    /**
     * Each channel value becomes the x coordinate of a lookup in the curve image, and the same
     * channel is read back. The 0.85 mix keeps 85% of each channel's distance from grey, and the
     * 0.98 scale moves every lookup left. A white pixel therefore reads the curve at x 0.98, not
     * at 1.0.
     */
    override fun getFragmentShader(): String = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D inputImageTexture2; //curve
            uniform float u_mix;
            const vec3 luminance = vec3(0.2125, 0.7154, 0.0721);
            float ratio = 0.98;
            void main()
            {
                vec4 source = texture2D(inputImageTexture, textureCoordinate);
                vec3 color = mix(vec3(dot(source.rgb, luminance)), source.rgb, 0.85) * ratio;
                color.r = texture2D(inputImageTexture2, vec2(color.r, 0.5)).r;
                color.g = texture2D(inputImageTexture2, vec2(color.g, 0.5)).g;
                color.b = texture2D(inputImageTexture2, vec2(color.b, 0.5)).b;
                gl_FragColor = mix(source, vec4(color, source.a), u_mix);
            }"""
}
