/*
 * The class only supplies a fragment shader. MixRender loads vignette2.png as inputImageTexture2
 * and writes its progress into u_mix on each draw, so the strength set through adjust reaches this
 * shader unchanged.
 */
package com.weibo.xvideo.camera.manager.render.renders

import android.content.Context
import com.weibo.xvideo.camera.manager.render.renders.common.MixRender

/**
 * Description:黑白电影滤镜. Grey with a strong contrast, darkened at the edges by the vignette
 * (inputImageTexture2), blended over the source by u_mix.
 */
class FilmRender(context: Context) : MixRender(context, "file:///android_asset/filter/publicTexture/vignette2.png") {

    /**
     * Contrast is stretched by 1.35 around mid-grey and then clamped. Pure red gives grey 0.299,
     * which becomes (0.299 - 0.5) * 1.35 + 0.5 = 0.229, while grey 0.9 gives 1.04 and is clamped
     * to 1.0. Only the vignette's red channel darkens the result, and the source alpha is kept.
     */
    override fun getFragmentShader(): String = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform sampler2D inputImageTexture2; //vignette
            uniform float u_mix;
            const vec3 luminance = vec3(0.299, 0.587, 0.114);
            void main()
            {
                vec4 source = texture2D(inputImageTexture, textureCoordinate);
                float grey = dot(source.rgb, luminance);
                grey = clamp((grey - 0.5) * 1.35 + 0.5, 0.0, 1.0);
                float vignette = texture2D(inputImageTexture2, textureCoordinate).r;
                vec3 color = vec3(grey * vignette);
                gl_FragColor = mix(source, vec4(color, source.a), u_mix);
            }"""
}
