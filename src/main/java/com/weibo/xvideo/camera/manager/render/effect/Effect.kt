package com.weibo.xvideo.camera.manager.render.effect

import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import java.io.Serializable

/**
 * A prop's effect as its JSON names it (read with Gson's lower-case-with-underscores policy): count
 * variants, each a chain of filters (a filter with index -1 is in every variant), an optional
 * sound and voice change. EffectReader turns the relative paths into absolute ones.
 */
class Effect : Serializable {

    /**
     * Stays 1 when the JSON gives no count.
     */
    var count = 1

    var filter: List<Filter>? = null

    var audio: String? = null

    var voice: Voice? = null

    /**
     * type 0 skin smoothing, 1 big eyes, 2 slim face, 3 whitening (strength 0..100), 4 sticker
     * (component, face_count, frames in src), 5 a shader over textures.
     */
    class Filter : Serializable {
        var type = 0
        var fshader: String? = null
        var vshader: String? = null
        var textures: List<String>? = null
        var strength = 0
        var component: List<Sticker.Component>? = null
        var face_count = 0
        var src: String? = null
        /**
         * When the JSON gives no index, the filter is in every variant.
         */
        var index = -1
        /**
         * Not read from the JSON; EffectReader fills it, with components in order.
         */
        var componentResourceMap: MutableMap<Sticker.Component, List<String>>? = null
    }

    class Voice : Serializable {
        var tempo = 0f
        var pitch = 0f
    }
}
