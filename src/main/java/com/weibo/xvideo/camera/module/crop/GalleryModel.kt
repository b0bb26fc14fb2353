/*
 * Stores one media file's path, modification time, duration in milliseconds and size. It formats
 * the duration as minutes and seconds, sorts newest first, and counts two models equal only when
 * all five fields match.
 */
package com.weibo.xvideo.camera.module.crop

/**
 * 视频或图片数据模型
 */
class GalleryModel (
        val filePath: String,
        private val modifyTime: Long,
        private val duration: Long,
        private val videoWidth: Int,
        private val videoHeight: Int
): Comparable<GalleryModel> {

    fun getDurationText(): String {
        if (duration < 0) return "0"
        // 四舍五入取整
        var time = duration / 1000
        // Exactly 500 ms rounds down: 65500 gives "1:05", while 65501 gives "1:06".
        if (duration % 1000 > 500) time += 1
        val minute = time / 60
        val second = time % 60
        // Minutes are not capped at 59, so 3700000 ms shows as "61:40".
        return "$minute:${if (second < 10) "0$second" else second.toString()}"
    }

    // 按修改时间倒序
    override fun compareTo(other: GalleryModel) = when {
        // A newer other sorts after this one, which puts larger modifyTime values first.
        other.modifyTime > modifyTime -> 1
        other.modifyTime < modifyTime -> -1
        else -> 0
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other !is GalleryModel) false
        else filePath == other.filePath && modifyTime == other.modifyTime
                && duration == other.duration && videoWidth == other.videoWidth && videoHeight == other.videoHeight
    }

    override fun hashCode(): Int {
        var result: Int
        result = filePath.hashCode()
        // Folds each 64-bit Long into an Int the same way Long.hashCode does, keeping the hash
        // consistent with equals.
        result = 31 * result + (modifyTime xor (modifyTime ushr 32)).toInt()
        result = 31 * result + (duration xor (duration ushr 32)).toInt()
        result = 31 * result + videoWidth
        result = 31 * result + videoHeight
        return result
    }

    override fun toString(): String {
        return "GalleryModel(filePath=$filePath, modifyTime=$modifyTime, duration=$duration, videoWidth=$videoWidth, videoHeight=$videoHeight)"
    }
}
