/*
 * Describes one video effect by a type fixed at construction, plus a settable filter, label, level
 * and reverse state.
 */
package com.weibo.xvideo.camera.data.entity

class VideoEffect {
    val type: Int
    var filter: Filter? = null
    var label: String? = null
    var level: Int = 0
    var reverse: Boolean = false
    var reverseState: Int = 1

    constructor(type: Int) {
        this.type = type
    }

    /**
     * Prints only type and the two reverse fields.
     */
    override fun toString(): String {
        return "VideoEffect(type=$type, isReverse=$reverse, reverseState=$reverseState)"
    }

    companion object
}
