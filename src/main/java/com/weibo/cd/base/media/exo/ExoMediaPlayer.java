/*
 * Adapts an ExoPlayer instance to the MediaPlayer-style MediaPlayerInterface. prepareAsync, seekTo
 * and stop set or clear the preparing and seeking flags. One player listener turns ExoPlayer's
 * state changes, errors, size changes and first frame into MediaPlayer callbacks, using those
 * flags to decide what a READY means. The video size is cached from size events, and each callback
 * is a plain field that may be null.
 */
package com.weibo.cd.base.media.exo;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;
import com.weibo.cd.base.media.MediaPlayerInterface;

/**
 * MediaPlayerInterface over ExoPlayer. ExoPlayer's states are mapped to MediaPlayer's callbacks:
 * the first READY after prepareAsync is "prepared", READY after a seek is "seek complete", ENDED is
 * "completion", and buffering while playing is reported as MEDIA_INFO_BUFFERING_START/END.
 * It has to be used on the thread that created it (a Looper thread, normally the main thread).
 */
public class ExoMediaPlayer implements MediaPlayerInterface {

    private final SimpleExoPlayer player;
    private MediaItem mediaItem;
    /**
     * Set by prepareAsync and cleared at the first READY, on error or by stop; it decides whether
     * a READY means prepared.
     */
    private boolean preparing;
    /**
     * Set by seekTo and cleared at the next READY, on error or by stop.
     */
    private boolean seeking;
    /**
     * True between a reported BUFFERING_START and its BUFFERING_END, so an end is only sent after
     * a start.
     */
    private boolean buffering;
    /**
     * Zero until the first size event, and again after reset.
     */
    private int videoWidth;
    private int videoHeight;

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnVideoSizeChangedListener videoSizeListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnBufferingUpdateListener bufferingListener;

    public ExoMediaPlayer(Context context) {
        player = new SimpleExoPlayer.Builder(context).build();
        // The camera's sample players are made and set up on a worker thread (the player of a
        // thread without a looper runs on the main one): allowed, as in the older ExoPlayer.
        player.setThrowsWhenUsingWrongThread(false);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                onStateChanged(state);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Clearing the flags keeps a later READY from firing a stale prepared or
                // seek-complete callback. The error is reported as MEDIA_ERROR_UNKNOWN with
                // ExoPlayer's error type as the extra.
                preparing = false;
                seeking = false;
                if (errorListener != null) {
                    errorListener.onError(ExoMediaPlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, error.type);
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                videoWidth = size.width;
                videoHeight = size.height;
                if (videoSizeListener != null) {
                    videoSizeListener.onVideoSizeChanged(ExoMediaPlayer.this, size.width, size.height);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                info(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                if (bufferingListener != null) {
                    // Fires when loading starts or stops, with the buffered percentage at that
                    // moment, not as a continuous stream.
                    bufferingListener.onBufferingUpdate(ExoMediaPlayer.this, player.getBufferedPercentage());
                }
            }
        });
    }

    private void onStateChanged(int state) {
        if (state == Player.STATE_BUFFERING) {
            // Buffering is only reported once playback is requested and preparation is done, so
            // the buffering right after prepareAsync stays silent.
            if (!preparing && player.getPlayWhenReady()) {
                buffering = true;
                info(MediaPlayer.MEDIA_INFO_BUFFERING_START);
            }
        } else if (state == Player.STATE_READY) {
            // Order on one READY: buffering end, then prepared, then seek complete; a seek made
            // during preparation gets both of the last two.
            if (buffering) {
                buffering = false;
                info(MediaPlayer.MEDIA_INFO_BUFFERING_END);
            }
            if (preparing) {
                preparing = false;
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
            }
            if (seeking) {
                seeking = false;
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(this);
                }
            }
        } else if (state == Player.STATE_ENDED) {
            // The buffering flag is reset without sending a BUFFERING_END.
            buffering = false;
            if (completionListener != null) {
                completionListener.onCompletion(this);
            }
        }
    }

    private void info(int what) {
        if (infoListener != null) {
            // The extra is always 0.
            infoListener.onInfo(this, what, 0);
        }
    }

    @Override
    public void setDataSource(String path) {
        // Only records the item; the player receives it in prepareAsync.
        mediaItem = MediaItem.fromUri(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        mediaItem = MediaItem.fromUri(uri);
    }

    @Override
    public void prepareAsync() {
        if (mediaItem == null) {
            throw new IllegalStateException("prepareAsync called before setDataSource");
        }
        // preparing is set before prepare so that the first READY counts as prepared.
        preparing = true;
        player.setMediaItem(mediaItem);
        player.prepare();
    }

    @Override
    public void start() {
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            // Starting after completion plays from the beginning. This seek does not set seeking,
            // so no seek-complete callback follows.
            player.seekTo(0);
        }
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        preparing = false;
        seeking = false;
        player.setPlayWhenReady(false);
        // Both flags are cleared first, so the READY after a later prepareAsync is judged afresh.
        player.stop();
    }

    @Override
    public void reset() {
        stop();
        player.clearMediaItems();
        // With mediaItem null, prepareAsync throws until a new data source is set.
        mediaItem = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public void release() {
        // The ExoPlayer cannot be used after release, so neither can this wrapper.
        player.release();
    }

    @Override
    public void seekTo(int msec) {
        seeking = true;
        player.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        // Milliseconds, cast to int from ExoPlayer's long position.
        return (int) player.getCurrentPosition();
    }

    /**
     * -1 while the duration is not known, as MediaPlayer.
     */
    @Override
    public int getDuration() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * True once started until paused, stopped or ended, also while buffering, as MediaPlayer.
     */
    @Override
    public boolean isPlaying() {
        int state = player.getPlaybackState();
        return player.getPlayWhenReady() && (state == Player.STATE_READY || state == Player.STATE_BUFFERING);
    }

    @Override
    public void setLooping(boolean looping) {
        // REPEAT_MODE_ONE replays the current item when it ends.
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public boolean isLooping() {
        return player.getRepeatMode() == Player.REPEAT_MODE_ONE;
    }

    /**
     * ExoPlayer has one volume: the mean of the two is used.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Example: left 0.2 and right 0.6 give 0.4.
        player.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public void setSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    /**
     * Like MediaPlayer given a Surface rather than a SurfaceHolder, this has no effect.
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setSpeed(float speed) {
        setPlaybackSpeed(speed);
    }

    public void setPlaybackSpeed(float speed) {
        // Only the speed is given, so the other playback parameters take PlaybackParameters'
        // defaults.
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    public float getPlaybackSpeed() {
        return player.getPlaybackParameters().speed;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // A listener may be set to null at any time; each callback is checked for null before it
        // is called.
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }
}
