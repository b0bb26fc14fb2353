package com.weibo.cd.base.media;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

/**
 * A player shaped like android.media.MediaPlayer, so views can play through either the platform
 * player (DefaultMediaPlayer) or ExoPlayer (ExoMediaPlayer). Listeners get this interface back.
 */
public interface MediaPlayerInterface {

    void setDataSource(String path) throws IOException;

    void setDataSource(Context context, Uri uri) throws IOException;

    /**
     * Completion is reported through OnPreparedListener; start() belongs after that.
     */
    void prepareAsync();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    /**
     * Milliseconds, like the position and duration getters.
     */
    void seekTo(int msec);

    int getCurrentPosition();

    /**
     * -1 while the duration is not known.
     */
    int getDuration();

    /**
     * Width and height are 0 until the video size is known.
     */
    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    void setLooping(boolean looping);

    boolean isLooping();

    void setVolume(float leftVolume, float rightVolume);

    void setSurface(Surface surface);

    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * Playback rate, 1 is normal speed.
     */
    void setSpeed(float speed);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    interface OnPreparedListener {
        void onPrepared(MediaPlayerInterface mp);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayerInterface mp);
    }

    interface OnErrorListener {
        /**
         * what and extra are MediaPlayer codes, except that ExoMediaPlayer puts the
         * ExoPlaybackException type in extra. Return true when handled.
         */
        boolean onError(MediaPlayerInterface mp, int what, int extra);
    }

    interface OnInfoListener {
        /**
         * what is a MediaPlayer.MEDIA_INFO_ value in both implementations.
         */
        boolean onInfo(MediaPlayerInterface mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerInterface mp, int width, int height);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerInterface mp);
    }

    interface OnBufferingUpdateListener {
        /**
         * percent runs from 0 to 100.
         */
        void onBufferingUpdate(MediaPlayerInterface mp, int percent);
    }
}
