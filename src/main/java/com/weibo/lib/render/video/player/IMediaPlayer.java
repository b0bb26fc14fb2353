package com.weibo.lib.render.video.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * The MediaPlayer calls a video input makes, so that android.media.MediaPlayer (see
 * ListenableMediaPlayer) or another player can feed it. Listeners get the IMediaPlayer.
 */
public interface IMediaPlayer {

    void setSurface(Surface surface);

    void setDataSource(Context context, Uri uri) throws IOException;

    /**
     * Preparing is asynchronous, so read video size and duration after OnPreparedListener fires.
     */
    void prepareAsync();

    void start();

    void stop();

    void pause();

    void reset();

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void seekTo(int msec);

    int getCurrentPosition();

    int getDuration();

    void release();

    void setVolume(float leftVolume, float rightVolume);

    void setLooping(boolean looping);

    boolean isLooping();

    /**
     * Each listener gets the player, so one listener can serve several players.
     */
    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    /**
     * Players that report no errors need not implement it.
     */
    default void setOnErrorListener(OnErrorListener listener) {
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer player);
    }

    /**
     * Only reached on players that override setOnErrorListener. With the default, errors reach no
     * listener.
     */
    interface OnErrorListener {
        boolean onError(IMediaPlayer player, int what, int extra);
    }
}
