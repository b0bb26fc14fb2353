/*
 * Plays video from a path or URI onto this view's texture through a MediaPlayerInterface, and
 * keeps its own PlaybackState alongside the player. Playback needs three things that can arrive in
 * any order: a data source (setDataSource or setDataSourceUri, which also start async
 * preparation), the prepared callback and the surface callback. play() records a request, and
 * whichever of onMediaPrepared or onSurfaceTextureAvailable comes last calls play() again to start
 * it. Player events update flags, state and video size here first, then go to the listeners set
 * from outside. While playing, a Timer reports the position to the progress listener every 50 ms
 * on the UI thread.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.weibo.cd.base.media.DefaultMediaPlayer;
import com.weibo.cd.base.media.MediaPlayerInterface;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class TextureVideoView extends ScalableTextureView implements TextureView.SurfaceTextureListener {

    /**
     * Kept by this view, not read from the player: UNINITIALIZED after a new source or reset, STOP
     * after stop() rewinds to 0, END on completion, ERROR on a failed source or player error;
     * play() resumes from PAUSE and restarts from STOP or END.
     */
    public static enum PlaybackState {
        UNINITIALIZED,
        PLAY,
        STOP,
        PAUSE,
        END,
        ERROR,
    }

    /**
     * Null until resetPlayer creates a DefaultMediaPlayer or a caller injects one, and null again
     * after release().
     */
    private MediaPlayerInterface mediaPlayer;
    /**
     * Wraps the SurfaceTexture from onSurfaceTextureAvailable; kept so a player created or reset
     * later can be attached to it, and released when the texture is destroyed.
     */
    private Surface surface;

    private float videoWidth;
    private float videoHeight;

    /**
     * playRequested is set by play() and cleared only by resetPlayer, so a later prepare or
     * surface callback can still start playback; with the other three flags it gates play().
     */
    private volatile boolean playRequested;
    private volatile boolean dataSourceSet;
    private volatile boolean prepared;
    private volatile boolean surfaceAvailable;

    private PlaybackState state;
    private Uri sourceUri;
    /**
     * Stored so a volume set before any player exists is applied once a source is set.
     */
    private float volume = 1f;

    private MediaPlayerInterface.OnVideoSizeChangedListener videoSizeListener;
    private MediaPlayerInterface.OnCompletionListener completionListener;
    private MediaPlayerInterface.OnPreparedListener preparedListener;
    private MediaPlayerInterface.OnErrorListener errorListener;
    private MediaPlayerInterface.OnInfoListener infoListener;
    private OnProgressUpdateListener progressListener;
    private Timer progressTimer;

    public TextureVideoView(Context context) {
        super(context);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        setRotation(0);
        // Registering this view as its own listener is what lets the surface callbacks below drive
        // playback.
        setSurfaceTextureListener(this);
    }

    /**
     * An injected player is reused by resetPlayer through reset() instead of a DefaultMediaPlayer
     * being created.
     */
    public void setMediaPlayer(MediaPlayerInterface mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Creates a DefaultMediaPlayer only when none was supplied or after release(). Otherwise the
     * existing instance is reused. Either way the player gets the surface if it is already there.
     */
    private void resetPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new DefaultMediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        if (surface != null) {
            mediaPlayer.setSurface(surface);
        }

        prepared = false;
        // Clearing playRequested keeps a play() made for the previous source from starting the new
        // one.
        playRequested = false;
        state = PlaybackState.UNINITIALIZED;
    }

    public void setDataSource(String path) {
        resetPlayer();
        // Parsed only to remember the source for isLocalSource; the player gets the raw path
        // string.
        sourceUri = Uri.parse(path);

        try {
            mediaPlayer.setDataSource(path);
            // Reapplies the stored volume because the player may be new or freshly reset.
            mediaPlayer.setVolume(volume, volume);

            dataSourceSet = true;

            // prepareAsync returns at once; playback can begin only after onMediaPrepared sets
            // prepared.
            prepare();
        } catch (IOException e) {
            dataSourceSet = false;
            // With dataSourceSet false, play(), pause() and stop() all return early until a new
            // source is set.
            state = PlaybackState.ERROR;
            log(e.getMessage());
        }
    }

    /**
     * Same flow as setDataSource, but the URI is stored as given and resolved by the player with
     * the given context.
     */
    public void setDataSourceUri(Context context, Uri uri) {
        resetPlayer();
        sourceUri = uri;

        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setVolume(volume, volume);

            dataSourceSet = true;

            prepare();
        } catch (IOException e) {
            dataSourceSet = false;
            state = PlaybackState.ERROR;
            log(e.getMessage());
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return this.volume;
    }

    public int getCurrentPosition() {
        // Returns 0 until prepared, and again after reset, release or an error clears the flag.
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    /**
     * Installs the handlers below on every prepare, so a reused player also routes its events
     * through this view. Exceptions are only logged: prepared stays false and state UNINITIALIZED,
     * so play() keeps waiting.
     */
    private void prepare() {
        try {
            mediaPlayer.setOnPreparedListener(this::onMediaPrepared);
            mediaPlayer.setOnVideoSizeChangedListener(this::onMediaVideoSizeChanged);
            mediaPlayer.setOnCompletionListener(this::onMediaCompletion);
            mediaPlayer.setOnInfoListener(this::onMediaInfo);
            mediaPlayer.setOnErrorListener(this::onMediaError);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | SecurityException e) {
            log(e.getMessage());
        } catch (IllegalStateException e) {
            log(e.toString());
        }
    }

    private void onMediaPrepared(MediaPlayerInterface player) {
        prepared = true;

        // Starts playback here when the surface came first and play() was already called;
        // otherwise onSurfaceTextureAvailable or a later play() will do it.
        if (surfaceAvailable && playRequested) {
            play();
        }

        if (preparedListener != null) {
            preparedListener.onPrepared(player);
        }
    }

    private void onMediaVideoSizeChanged(MediaPlayerInterface player, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        // The size is passed to setVideoSize before the outside listener hears of it.
        setVideoSize(videoWidth, videoHeight);

        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(player, width, height);
        }
    }

    private void onMediaCompletion(MediaPlayerInterface player) {
        // END makes a later play() seek to 0 and start over.
        state = PlaybackState.END;

        if (completionListener != null)
            completionListener.onCompletion(player);
    }

    private boolean onMediaInfo(MediaPlayerInterface player, int what, int extra) {
        if (infoListener != null) {
            infoListener.onInfo(player, what, extra);
        }
        // Always returns true, marking the info event handled whether or not a listener is set.
        return true;
    }

    private boolean onMediaError(MediaPlayerInterface player, int what, int extra) {
        // Clearing prepared and dataSourceSet and resetting the player makes every control method
        // return early until a new source is set; returning true marks the error handled.
        prepared = false;
        dataSourceSet = false;
        state = PlaybackState.ERROR;

        mediaPlayer.reset();

        if (errorListener != null) {
            errorListener.onError(player, what, extra);
        }

        return true;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isDataSourceSet() {
        return dataSourceSet;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the player holds a source it can play from: one is set and it has not ended in an
     * error.
     */
    public boolean isInPlaybackState() {
        return dataSourceSet && state != PlaybackState.ERROR;
    }

    /**
     * Whether the source set is on this device (a file or content URI, or a plain path) rather
     * than on the network.
     */
    public boolean isLocalSource() {
        // A plain path such as /sdcard/a.mp4 has no scheme and counts as local; an http or https
        // URI does not.
        String scheme = sourceUri == null ? null : sourceUri.getScheme();
        return sourceUri != null && (scheme == null || "file".equals(scheme) || "content".equals(scheme));
    }

    private void startProgressTimer() {
        // Cancelling any running timer first keeps repeated play() calls from leaving two timers
        // firing.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();

        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread; post moves the callback onto the
                // view's UI thread.
                post(this::dispatchProgress);
            }

            private void dispatchProgress() {
                if (progressListener != null) {
                    // getCurrentPosition gives 0 when not prepared, so a tick after an error
                    // reports 0.
                    progressListener.onProgressUpdate(mediaPlayer, getCurrentPosition());
                }
            }
        }, 0L, 50L);
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            // cancel ends the Timer's thread; the field keeps the cancelled Timer until
            // startProgressTimer replaces it.
            progressTimer.cancel();
        }
    }

    public void play() {
        if (!dataSourceSet) {
            log("play() was called but data source was not set.");
            return;
        }

        /* Remember the request so that playback starts once the video is prepared
         * and the view is available.
        */
        playRequested = true;

        // Every early return from here on leaves playRequested set, so a later callback can call
        // play() again once that gate opens.
        if (!prepared) {
            log("play() was called but video is not prepared yet, waiting.");
            return;
        }

        if (!surfaceAvailable) {
            log("play() was called but view is not available yet, waiting.");
            return;
        }

        if (state == PlaybackState.ERROR) {
            log("play() was called but video already error, waiting.");
            return;
        }

        if (state == PlaybackState.PLAY) {
            log("play() was called but video is already playing.");
            return;
        }

        // Resuming from PAUSE continues from the paused position without seeking.
        if (state == PlaybackState.PAUSE) {
            log("play() was called but video is paused, resuming.");
            state = PlaybackState.PLAY;

            mediaPlayer.start();
            startProgressTimer();
            return;
        }

        // END sits at the last frame and STOP is already at 0, so seeking to 0 restarts both from
        // the beginning.
        if (state == PlaybackState.END || state == PlaybackState.STOP) {
            log("play() was called but video already ended, starting over.");
            state = PlaybackState.PLAY;
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            startProgressTimer();
            return;
        }


        // Only UNINITIALIZED reaches here, the first start after preparation.
        state = PlaybackState.PLAY;
        mediaPlayer.start();
        startProgressTimer();
    }

    /**
     * Allowed from PLAY, END or UNINITIALIZED; each becomes PAUSE, so the next play() resumes
     * without seeking.
     */
    public void pause() {
        if (!dataSourceSet) {
            log("pause() was called but data source was not set.");
            return;
        }

        if (!prepared) {
            log("pause() was called but video is not prepared yet, waiting.");
            return;
        }

        if (state == PlaybackState.ERROR) {
            log("pause() was called but video already error.");
            return;
        }

        if (state == PlaybackState.PAUSE) {
            log("pause() was called but video already paused.");
            return;
        }

        if (state == PlaybackState.STOP) {
            log("pause() was called but video already stopped.");
            return;
        }

        state = PlaybackState.PAUSE;
        stopProgressTimer();
        mediaPlayer.pause();
    }

    /**
     * Pause plus a rewind to 0, allowed from PLAY, PAUSE, END or UNINITIALIZED; STOP makes the
     * next play() seek and start again.
     */
    public void stop() {
        if (!dataSourceSet) {
            log("stop() was called but data source was not set.");
            return;
        }

        if (!prepared) {
            log("stop() was called but video is not prepared yet, waiting.");
            return;
        }

        if (state == PlaybackState.ERROR) {
            log("pause() was called but video already error.");
            return;
        }

        if (state == PlaybackState.STOP) {
            log("stop() was called but video already stopped.");
            return;
        }

        state = PlaybackState.STOP;
        stopProgressTimer();
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    /**
     * Keeps the player object for the next setDataSource to reuse, unlike release().
     */
    public void reset() {
        prepared = false;
        dataSourceSet = false;
        state = PlaybackState.UNINITIALIZED;

        if (mediaPlayer != null) {
            stopProgressTimer();
            mediaPlayer.reset();
        }
    }

    /**
     * Drops the player, so the next setDataSource creates a DefaultMediaPlayer even if one had
     * been injected.
     */
    public void release() {
        prepared = false;
        dataSourceSet = false;
        state = PlaybackState.UNINITIALIZED;

        if (mediaPlayer != null) {
            stopProgressTimer();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setLooping(boolean looping) {
        // Has no effect when no player exists, such as before the first source or after release().
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    public void seekTo(int msec) {
        // Ignored until prepared.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    public int getDuration() {
        // 0 means unknown: before preparation, or after reset, release or an error.
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    private void log(String message) {
        Log.d("TextureVideoView", message);
    }

    public void setOnVideoSizeChangedListener(MediaPlayerInterface.OnVideoSizeChangedListener videoSizeListener) {
        this.videoSizeListener = videoSizeListener;
    }

    public void setOnCompletionListener(MediaPlayerInterface.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnPreparedListener(MediaPlayerInterface.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setOnErrorListener(MediaPlayerInterface.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOnInfoListener(MediaPlayerInterface.OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface OnProgressUpdateListener {
        /**
         * currentTime is the value from getCurrentPosition, widened to long.
         */
        void onProgressUpdate(MediaPlayerInterface mp, long currentTime);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        log("onSurfaceTextureAvailable:" + state);

        // The player may not exist yet; resetPlayer attaches this surface when it creates or
        // resets one later.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }

        surfaceAvailable = true;

        // Starts playback here when preparation finished before the surface appeared; the
        // UNINITIALIZED check keeps a surface that returns while paused, stopped or ended from
        // resuming playback by itself.
        if (dataSourceSet && playRequested && prepared) {
            log("View is available and play() was called.");
            if (state == PlaybackState.UNINITIALIZED) {
                play();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Lets the parent class redo its transform for the new view size.
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        log("onSurfaceTextureDestroyed:" + state);
        // Clearing the flag makes later play() calls wait for a new surface, and the player is
        // detached before the surface is released.
        surfaceAvailable = false;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
