/*
 * Gson maps a JSON effect description onto these Serializable classes: the top level holds a
 * count, an optional list of Filter entries, an audio string and optional VoiceParams. Gson sets
 * fields by reflection, so values declared with val still take the parsed JSON values. Any key
 * missing from the JSON keeps the initializer shown here.
 */
package com.weibo.xvideo.camera.manager.render.effect

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import java.io.Serializable

class EffectConfig : Serializable {

    /**
     * Stays 1 when the JSON has no count key.
     */
    @SerializedName("count")
    val count = 1

    /**
     * Stays null rather than empty when the key is absent, so readers must null-check before
     * iterating.
     */
    @SerializedName("filter")
    val filter: List<Filter>? = null

    @SerializedName("audio")
    var audio: String? = null

    @SerializedName("voice")
    val voice: VoiceParams? = null

    companion object {

    }

    class Filter : Serializable {

        /**
         * Compared against the TYPE_ constants below; a missing key leaves 0, which equals
         * TYPE_SKIN_SMOOTH.
         */
        @SerializedName("type")
        val type = 0

        @SerializedName("fshader")
        val fragmentShader: String? = null

        @SerializedName("vshader")
        val vertexShader: String? = null

        @SerializedName("textures")
        var textures: List<String>? = null

        @SerializedName("strength")
        val strength = 0            //滤镜强度

        /**
         * Gson builds these StickerInfo objects from the component array.
         */
        @SerializedName("component")
        val components: List<Sticker.StickerInfo>? = null

        @SerializedName("face_count")
        val faceCount = 0

        @SerializedName("src")
        var source: String? = null

        /**
         * Stays -1 when the JSON has no index key.
         */
        @SerializedName("index")
        val index = -1

        //内部维护
        var textureMap: MutableMap<Sticker.StickerInfo, List<String>>? = null

        companion object {

            const val TYPE_SKIN_SMOOTH = 0
            const val TYPE_EYE_ENLARGE = 1
            const val TYPE_FACE_SLIM = 2
            const val TYPE_BRIGHTNESS = 3
            const val TYPE_STICKER = 4
            const val TYPE_MULTI_TEXTURE = 5

            private val CODE_0 = 0
            private val CODE_1 = 1
            private val CODE_2 = 2
            private val CODE_3 = 3
            private val CODE_4 = 4
            private val CODE_5 = 5
            private val CODE_6 = 6
            private val CODE_7 = 7
            private val MODE_2 = 2
            private val MODE_3 = 3
            private val MODE_4 = 4

            private val FLAG_1 = 1
            private val FLAG_2 = 2
            private val FLAG_4 = 4
            private val FLAG_8 = 8
            private val FLAG_16 = 16
            private val FLAG_32 = 32
            private val MODE_1 = 1

            /**
             * Each codeN getter returns the private CODE_N with the same digit, so code3 yields 3.
             */
            val code0: Int
                get() = CODE_0

            val code1: Int
                get() = CODE_1

            val code2: Int
                get() = CODE_2

            val code3: Int
                get() = CODE_3

            val code4: Int
                get() = CODE_4

            val code5: Int
                get() = CODE_5

            val code6: Int
                get() = CODE_6

            val code7: Int
                get() = CODE_7
        }


    }

    class VoiceParams : Serializable {

        /**
         * Both tempo and pitch stay 0f when the keys are absent.
         */
        @SerializedName("tempo")
        val tempo: Float = 0f

        @SerializedName("pitch")
        val pitch: Float = 0f

        companion object {

        }
    }
}
