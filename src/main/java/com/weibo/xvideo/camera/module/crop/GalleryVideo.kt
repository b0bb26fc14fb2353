/*
 * Holds one video found on the device: its path, modification time, duration in milliseconds and
 * pixel size. Instances sort newest first by modification time, and formatDuration turns the
 * duration into minutes and seconds for display. Equality and hashing use all five fields.
 */
package com.weibo.xvideo.camera.module.crop

class GalleryVideo(private var filePath: String,
                   private var modifyTime: Long,
                   private var duration: Long,
                   private var videoWidth: Int,
                   private var videoHeight: Int
) : Comparable<GalleryVideo> {

    fun getFilePath(): String {
        return filePath
    }

    override fun compareTo(other: GalleryVideo): Int {
        return compareModifyTime(other)
    }

    /**
     * Rounds to whole seconds, and a remainder of exactly 500 rounds down. For example, 65_600 ms
     * gives 65 s plus a 600 ms remainder, so 66 s and "1:06". Minutes are never folded into hours,
     * so 3_725_000 ms shows as "62:05".
     */
    fun formatDuration(): String {
        if (duration <= -1L) {
            return "0"
        }
        var videoLength = duration / 1000
        if (duration % 1000 > 500L) {
            videoLength += 1
        }
        var minutes = videoLength / 60
        val seconds = videoLength % 60
        if (seconds < 10L) {
            return "$minutes:0$seconds"
        }
        return "$minutes:$seconds"
    }

    // 修改时间从新到旧
    fun compareModifyTime(other: GalleryVideo): Int {
        // The sign is reversed from natural order so ascending sorts put newer files first. For
        // example, this at 100 and other at 200 returns 1, which places this after other.
        val res: Int = when {
            other.modifyTime > modifyTime -> {
                1
            }
            other.modifyTime < modifyTime -> {
                -1
            }
            else -> 0
        }
        return res
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GalleryVideo) return false

        if (filePath != other.filePath) return false
        if (modifyTime != other.modifyTime) return false
        if (duration != other.duration) return false
        if (videoWidth != other.videoWidth) return false
        if (videoHeight != other.videoHeight) return false

        return true
    }

    override fun hashCode(): Int {
        var result = filePath.hashCode()
        // Each Long is folded to an Int by xor-ing its high and low halves, so hashes stay
        // consistent with equals over the same five fields.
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
