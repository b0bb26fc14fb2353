/*
 * The class only supplies a fragment shader. MixRender loads overlay.png as inputImageTexture2 and
 * feeds u_mix from its progress, so the grey strength can be adjusted.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import com.weibo.xvideo.camera.manager.render.renders.common.MixRender

/**
 * Description:微博黑白滤镜 (ids 205 and 211). Grey, then the soft-light overlay
 * (inputImageTexture2) at 30%, blended over the source by u_mix.
 */
class WeiboBWRender(context: Context) : MixRender(context, "file:///android_asset/filter/publicTexture/overlay.png") {

    /**
     * The soft value is an overlay blend of grey with the texture's red channel, and an overlay of
     * 0.5 leaves grey unchanged. For example, grey 0.2 with overlay 1.0 gives 2 * 0.2 * 1.0 = 0.4,
     * and mixing that in at 0.3 gives 0.2 + 0.3 * 0.2 = 0.26.
     */
    override fun getFragmentShader(): String = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D inputImageTexture2; //overlay
            uniform float u_mix;
            const vec3 luminance = vec3(0.299, 0.587, 0.114);
            void main()
            {
                vec4 source = texture2D(inputImageTexture, textureCoordinate);
                float grey = dot(source.rgb, luminance);
                float overlay = texture2D(inputImageTexture2, textureCoordinate).r;
                float soft = grey < 0.5 ? 2.0 * grey * overlay : 1.0 - 2.0 * (1.0 - grey) * (1.0 - overlay);
                vec3 color = vec3(mix(grey, soft, 0.3));
                gl_FragColor = mix(source, vec4(color, source.a), u_mix);
            }"""
}
