package com.weibo.lib.media.combine;

import android.content.Context;

/**
 * MediaCombiner under the name the framed recorder uses: combine() mixes an audio track into a
 * video.
 */
public class Combiner extends MediaCombiner {

    /**
     * Returns whatever mixAudioIntoVideo returns; the video path comes first, then the audio path.
     */
    public static String combine(String videoSource, String audioSource, Context context) {
        return mixAudioIntoVideo(videoSource, audioSource, context);
    }
}
