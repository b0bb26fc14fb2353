/*
 * Adapts the platform MediaPlayer to MediaPlayerInterface by forwarding each call to one owned
 * player. Calls therefore follow that player's state rules, such as prepareAsync before start and
 * no use after release. Listener setters wrap the caller's listener in a lambda that passes this
 * adapter instead of the raw MediaPlayer, so callers only see the interface type. A null listener
 * clears the platform listener.
 */
package com.weibo.cd.base.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

/**
 * MediaPlayerInterface over android.media.MediaPlayer; listeners are handed this wrapper.
 */
public class DefaultMediaPlayer implements MediaPlayerInterface {

    /**
     * The single platform player that every method delegates to; it lives as long as this adapter.
     */
    private final MediaPlayer player = new MediaPlayer();

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void reset() {
        player.reset();
    }

    @Override
    public void release() {
        // Frees the native player, so any later call on this adapter reaches a released
        // MediaPlayer and the adapter cannot be reused.
        player.release();
    }

    @Override
    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        return player.isLooping();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setSurface(surface);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * Needs API 23 (PlaybackParams); older systems keep normal speed.
     */
    @Override
    public void setSpeed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reads the current PlaybackParams and changes only the speed, so other playback
            // settings carry over.
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // The lambda ignores mp and passes this adapter, so the listener sees the same object its
        // caller holds.
        player.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // The listener's boolean result goes back to MediaPlayer, which calls the completion
        // listener after an error when the result is false.
        player.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // what and extra pass through unchanged, so the platform's MEDIA_INFO_ codes apply.
        player.setOnInfoListener(listener == null ? null : (mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener == null ? null
                : (mp, width, height) -> listener.onVideoSizeChanged(this, width, height));
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener == null ? null : mp -> listener.onSeekComplete(this));
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        // percent is forwarded as the platform gives it, meaning the buffered share of the stream
        // from 0 to 100.
        player.setOnBufferingUpdateListener(listener == null ? null
                : (mp, percent) -> listener.onBufferingUpdate(this, percent));
    }
}
