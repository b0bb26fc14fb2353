/*
 * Pairs an upload state code with the PublishEvent it belongs to. Two events are equal only when
 * the state matches and the PublishEvents are equal.
 */
package com.weibo.xvideo.base.module.publish

class UploadEvent(val state: Int, val event: PublishEvent) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UploadEvent) return false

        if (state != other.state) return false
        if (event != other.event) return false

        return true
    }

    override fun hashCode(): Int {
        var result = state
        result = 31 * result + event.hashCode()
        return result
    }

    override fun toString(): String {
        return "UploadEvent(state=$state, event=$event)"
    }

    companion object {
        /**
         * PublishResultHandler acts on 2 (success) and 3 (retry dialog) and ignores other values.
         */
        val started = 1
        val succeeded = 2
        val failed = 3
        private const val STATE_CANCELLED = 4
    }
}
