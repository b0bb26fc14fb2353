package com.weibo.lib.render.video;

import android.content.Context;
import android.net.Uri;

import com.weibo.lib.glcore.environment.IGLEnvironment;
import com.weibo.lib.render.video.player.IMediaPlayer;

/**
 * The input render of a video pipeline: a VideoTextureSource under the name callers use.
 */
public class VideoInput extends VideoTextureSource {

    /**
     * All arguments go unchanged to VideoTextureSource.
     */
    public VideoInput(Context context, IGLEnvironment environment, Uri uri, IMediaPlayer mediaPlayer) {
        super(context, environment, uri, mediaPlayer);
    }

    /**
     * Only calls play(); it is the name callers use to begin the input.
     */
    public void start() {
        play();
    }
}
