package com.weibo.xvideo.camera.manager.render.sticker

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A prop's sticker: its parts and, for each part, the paths of its animation frames in order.
 * StickerRender reads the parts as [Component] ([component], [componentResourceMap]),
 * StickerRenderer as [StickerInfo] ([infos], [paths]); both come from the same "component" JSON.
 */
class Sticker : Serializable {

    var component: List<Component>? = null

    /**
     * Component has no equals or hashCode of its own, so lookups need the very same instances.
     */
    var componentResourceMap: MutableMap<Component, List<String>>? = null

    var infos: List<StickerInfo>? = null

    /**
     * Keyed by StickerInfo identity, like componentResourceMap.
     */
    var paths: MutableMap<StickerInfo, List<String>>? = null

    /**
     * How many faces get the sticker, the first ones found; 0 for all.
     */
    var faceCount = 0

    /**
     * One part as the prop JSON names it (read with Gson's lower-case-with-underscores policy).
     * type 0 sits on two face points, 1 on the screen, 2 warps over the face mesh.
     */
    class Component : Serializable {
        /**
         * Here the field names are the JSON keys, so renaming a field stops its key from being
         * read.
         */
        var type = 0
        // screen margins in sticker pixels (times scale): top is from the top edge
        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
        // the size the frames are drawn at; the face anchors are given at this width
        var width = 0
        var height = 0
        var scale = 1f
        // which face (in detection order) the part sits on; -1 any
        var face_index = -1
        // the two anchors: a point of the sticker and the face landmark it sits on
        var faces: List<FacePoint>? = null
        // face actions that show it (bit mask); 1 always
        var trigger = 1
        // trigger rule, TriggerActionFactory's codes 1..8; 0 none
        var action = 0
        // 1 fill width, 2 fill height, 3 cover the screen
        var full = 0
        // screen anchor 0..8
        var anchor = 0
        // frame count and the time they take, in ms
        var length = 1
        /**
         * The time covers all length frames: 10 frames over 1000 ms show each for 100 ms.
         */
        var duration = 1000
        // 1: the trigger plays once only
        var again = 0
        // the sound played when its trigger starts
        var sound: String? = null
    }

    class FacePoint : Serializable {
        var x = 0f
        var y = 0f
        // the face landmark index
        var id = 0
    }

    /**
     * The same part under StickerRenderer's names, mapped from the same JSON keys.
     */
    class StickerInfo : Serializable {
        @SerializedName("type")
        var type = 0
        @SerializedName("width")
        var width = 0
        @SerializedName("height")
        var height = 0
        // the size of the frame images
        var sourceWidth = 0
        var sourceHeight = 0
        @SerializedName("scale")
        var scale = 1f
        @SerializedName("length")
        var frameCount = 1
        @SerializedName("duration")
        var duration = 1000
        @SerializedName("face_index")
        var faceIndex = -1
        @SerializedName("faces")
        var points: List<Point>? = null
        @SerializedName("trigger")
        var mask = 1
        /**
         * The names shift between the classes: action is read as trigger, and trigger as mask.
         */
        @SerializedName("action")
        var trigger = 0
        @SerializedName("again")
        var triggerMode = 0
        // StickerRenderer puts marginBottom where StickerRender puts top (both from the top
        // edge), so the JSON keys cross here
        @SerializedName("bottom")
        var marginTop = 0
        @SerializedName("top")
        var marginBottom = 0
        @SerializedName("left")
        var marginLeft = 0
        @SerializedName("right")
        var marginRight = 0
        @SerializedName("full")
        var fitMode = 0
        @SerializedName("anchor")
        var anchor = 0

        /**
         * The width the anchor points are given at.
         */
        val baseWidth: Int
            get() = width
    }

    class Point : Serializable {
        @SerializedName("x")
        var x = 0f
        @SerializedName("y")
        var y = 0f
        @SerializedName("id")
        var index = 0
    }
}
