/*
 * The class only supplies a fragment shader. MixRender loads vignette1.png as inputImageTexture2
 * and passes its progress as u_mix, so adjust(0) shows the untouched source.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import com.weibo.xvideo.camera.manager.render.renders.common.MixRender

/**
 * Description:经典LOMO滤镜. Raised saturation and contrast, an S-curve per channel and a
 * multiplied vignette (inputImageTexture2), blended over the source by u_mix.
 */
class LomoRender(context: Context) : MixRender(context, "file:///android_asset/filter/publicTexture/vignette1.png") {

    /**
     * A mix factor of 1.25 pushes each channel 25% further from grey: with grey 0.5, a channel at
     * 0.8 becomes 0.875. The clamp has to come before the c*c*(3-2c) curve, because the curve
     * keeps values inside 0..1 only for input in that range. With the clamp, 0.875 curves to 0.957
     * and 0.25 curves to 0.156.
     */
    override fun getFragmentShader(): String = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D inputImageTexture2; //vignette
            uniform float u_mix;
            const vec3 luminance = vec3(0.2125, 0.7154, 0.0721);
            void main()
            {
                vec4 source = texture2D(inputImageTexture, textureCoordinate);
                float grey = dot(source.rgb, luminance);
                vec3 color = mix(vec3(grey), source.rgb, 1.25);
                color = clamp(color, 0.0, 1.0);
                color = color * color * (3.0 - 2.0 * color);
                color *= texture2D(inputImageTexture2, textureCoordinate).rgb;
                gl_FragColor = mix(source, vec4(color, source.a), u_mix);
            }"""
}
