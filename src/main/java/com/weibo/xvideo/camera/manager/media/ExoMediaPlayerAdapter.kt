/*
 * Adapts an ExoMediaPlayer to the IMediaPlayer interface by forwarding each call to one wrapped
 * instance. Listener callbacks are re-wrapped so they receive this adapter instead of the inner
 * player. A seeking flag is set in seekTo and cleared by the seek-complete listener registered in
 * init, and also by start, stop, pause, reset and release. Together these allow only one
 * outstanding seek at a time.
 */
package com.weibo.xvideo.camera.manager.media

import android.content.Context
import android.net.Uri
import android.view.Surface
import com.weibo.cd.base.media.MediaPlayerInterface
import com.weibo.cd.base.media.exo.ExoMediaPlayer
import com.weibo.lib.render.video.player.IMediaPlayer
import java.io.IOException

class ExoMediaPlayerAdapter(context: Context) : IMediaPlayer {

    /**
     * Owned by this adapter for its whole life. Every IMediaPlayer call ends up here.
     */
    private val player = ExoMediaPlayer(context)

    /**
     * Example: seekTo(1000) followed by seekTo(2000) before completion arrives means the second
     * call is ignored and playback lands at 1000.
     */
    private var seeking = false

    /**
     * Assigned before forwarding, so it keeps the new uri even when the inner setDataSource
     * throws.
     */
    var dataSource: Uri? = null
        private set

    @Throws(IOException::class, IllegalArgumentException::class, SecurityException::class, IllegalStateException::class)
    override fun setDataSource(context: Context, uri: Uri) {
        dataSource = uri
        player.setDataSource(context, uri)
    }

    @Throws(IllegalStateException::class)
    override fun prepareAsync() {
        player.prepareAsync()
    }

    @Throws(IllegalStateException::class)
    override fun start() {
        // Clearing the flag on each lifecycle call stops a seek whose completion never arrives
        // from blocking later seeks.
        seeking = false
        player.start()
    }

    @Throws(IllegalStateException::class)
    override fun stop() {
        seeking = false
        player.stop()
    }

    @Throws(IllegalStateException::class)
    override fun pause() {
        seeking = false
        player.pause()
    }

    override fun reset() {
        seeking = false
        player.reset()
    }

    override fun getVideoWidth(): Int {
        return player.videoWidth
    }

    override fun getVideoHeight(): Int {
        return player.videoHeight
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    // A seek request is dropped while a previous seek has not completed yet.
    @Throws(IllegalStateException::class)
    override fun seekTo(msec: Int) {
        if (!seeking) {
            seeking = true
            player.seekTo(msec)
        }
    }

    override fun getCurrentPosition(): Int {
        return player.currentPosition
    }

    override fun getDuration(): Int {
        return player.duration
    }

    override fun release() {
        seeking = false
        player.release()
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        player.setVolume(leftVolume, rightVolume)
    }

    override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener) {
        player.setOnPreparedListener(object : MediaPlayerInterface.OnPreparedListener {
            override fun onPrepared(mpi: MediaPlayerInterface) {
                // Passes this adapter rather than mpi, so listeners see the object they registered
                // on.
                listener.onPrepared(this@ExoMediaPlayerAdapter)
            }
        })
    }

    override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener) {
        player.setOnCompletionListener(object : MediaPlayerInterface.OnCompletionListener {
            override fun onCompletion(mpi: MediaPlayerInterface) {
                listener.onCompletion(this@ExoMediaPlayerAdapter)
            }
        })
    }

    override fun setLooping(looping: Boolean) {
        player.isLooping = looping
    }

    override fun isLooping(): Boolean {
        return player.isLooping
    }

    override fun setSurface(surface: Surface) {
        player.setSurface(surface)
    }

    /**
     * Playback speed is not part of IMediaPlayer, so callers need the concrete adapter type.
     */
    fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    fun getPlaybackSpeed(): Float {
        return player.getPlaybackSpeed()
    }

    init {
        // This runs after player is created, because initializers run in declaration order. It is
        // the only path that clears the flag when a seek finishes.
        player.setOnSeekCompleteListener(object : MediaPlayerInterface.OnSeekCompleteListener {
            override fun onSeekComplete(mpi: MediaPlayerInterface) {
                seeking = false
            }
        })
    }
}
