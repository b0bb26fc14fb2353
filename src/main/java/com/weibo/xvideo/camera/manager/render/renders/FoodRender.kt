package com.weibo.xvideo.camera.manager.render.renders

import com.weibo.xvideo.camera.manager.render.renders.common.MixRender

/**
 * Description:美食滤镜. Needs no texture: a warm colour matrix, more saturation and a little
 * contrast, blended over the source by u_mix (0 source, 1 full effect).
 */
class FoodRender : MixRender() {

    /**
     * The mat3 is column-major, so red becomes 1.08r + 0.02g and blue 0.92b. A mix factor of 1.3
     * extrapolates past the colour, raising saturation, and the clamp keeps the result in range.
     */
    override fun getFragmentShader(): String = """
            precision mediump float;
            varying vec2 textureCoordinate;
            uniform sampler2D inputImageTexture;
            uniform float u_mix;
            const vec3 luminance = vec3(0.2125, 0.7154, 0.0721);
            const mat3 warm = mat3(1.08, 0.02, 0.0, 0.02, 1.02, 0.0, 0.0, 0.0, 0.92);
            void main()
            {
                vec4 source = texture2D(inputImageTexture, textureCoordinate);
                vec3 color = warm * source.rgb;
                float grey = dot(color, luminance);
                color = mix(vec3(grey), color, 1.3);
                color = (color - 0.5) * 1.1 + 0.5;
                gl_FragColor = mix(source, vec4(clamp(color, 0.0, 1.0), source.a), u_mix);
            }"""
}
