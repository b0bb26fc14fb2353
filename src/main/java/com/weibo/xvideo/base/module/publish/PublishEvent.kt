/*
 * Describes one publish request, carried inside UploadEvent. equals and hashCode cover the four
 * constructor values but not the mutable tag, so two events that differ only in tag compare equal.
 * A null musicId or topicId hashes as 0.
 */
package com.weibo.xvideo.base.module.publish

class PublishEvent(
        val shareContent: String = "",
        val autoShare: Boolean = false,
        val musicId: String? = null,
        val topicId: String? = null) {
    /**
     * Can be set after construction and is left out of equals, hashCode and toString.
     */
    var tag: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PublishEvent) return false

        if (shareContent != other.shareContent) return false
        if (autoShare != other.autoShare) return false
        if (musicId != other.musicId) return false
        if (topicId != other.topicId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = shareContent.hashCode()
        result = 31 * result + (if (autoShare) 1 else 0)
        result = 31 * result + (musicId?.hashCode() ?: 0)
        result = 31 * result + (topicId?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PublishEvent(shareContent=$shareContent, autoShare=$autoShare, musicId=$musicId, topicId=$topicId)"
    }
}
