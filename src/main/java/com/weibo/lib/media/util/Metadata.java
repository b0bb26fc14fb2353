/*
 * Plain holder of media properties with public mutable fields and no checks; unset fields stay 0
 * or null.
 */
package com.weibo.lib.media.util;

/**
 * 媒体的元数据
 */
public class Metadata {
    /**
     *  音视频的媒体mimetype
     */
    public String mimeType;
    public int width;
    public int height;
    public long duration;
    /**
     * 旋转角度
     */
    public int rotation;
    /**
     * 轨道总数
     */
    public int trackCount;
    /**
     * 比特率
     */
    public int bitrate;

    /**
     * Prints trackCount under the key tracks.
     */
    @Override
    public String toString() {
        return "Metadata{" +
                "mimeType='" + mimeType + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                ", rotation=" + rotation +
                ", tracks=" + trackCount +
                ", bitrate=" + bitrate +
                '}';
    }
}
