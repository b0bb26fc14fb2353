/*
 * Adapts an ExoMediaPlayer to the IMediaPlayer interface and passes almost every call straight to
 * the wrapped player. It adds two things of its own. A seeking flag lets only one seek run at a
 * time. Listener adapters hand callers this wrapper rather than the inner player. The flag is set
 * by seekTo and cleared by the seek-complete callback or by start, stop, pause, reset and release.
 */
package com.weibo.xvideo.camera.manager.media

import android.content.Context
import android.net.Uri
import android.view.Surface

import com.weibo.cd.base.media.MediaPlayerInterface
import com.weibo.cd.base.media.exo.ExoMediaPlayer
import com.weibo.lib.render.video.player.IMediaPlayer

class ExoMediaPlayerWrapper(context: Context): IMediaPlayer {

    private val player = ExoMediaPlayer(context)
    /**
     * Holds the last Uri given to setDataSource and can only be changed there; reset leaves it
     * untouched.
     */
    var dataSource: Uri? = null
        private set
    /**
     * True from an accepted seekTo until the seek completes or a playback state call clears it.
     */
    private var seeking = false

    init {
        // Registered at construction; apart from the state calls, this is the only path that ends
        // a pending seek.
        player.setOnSeekCompleteListener(object : MediaPlayerInterface.OnSeekCompleteListener {
            override fun onSeekComplete(mpi: MediaPlayerInterface?) {
                seeking = false
            }

        })
    }

    override fun setSurface(surface: Surface) {
        player.setSurface(surface)
    }

    override fun setDataSource(context: Context, uri: Uri) {
        dataSource = uri
        player.setDataSource(context, uri)
    }

    override fun prepareAsync() {
        player.prepareAsync()
    }

    override fun start() {
        seeking = false
        player.start()
    }

    override fun stop() {
        seeking = false
        player.stop()
    }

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

    /**
     * Calls that arrive while a seek is pending are dropped, not queued: seekTo(1000) then
     * seekTo(2000) before completion seeks only to 1000.
     */
    override fun seekTo(position: Int) {
        if(!seeking) {
            seeking = true
            player.seekTo(position)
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

    override fun setVolume(left: Float, right: Float) {
        player.setVolume(left, right)
    }

    /**
     * Not part of IMediaPlayer, so callers need the concrete wrapper type to change or read the
     * speed.
     */
    fun setSpeed(speed: Float) {
        player.setSpeed(speed)
    }

    fun getPlaybackSpeed(): Float = player.getPlaybackSpeed()

    override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener) {
        // Each adapter replaces the inner player's listener and reports this wrapper as the
        // source, so callers never receive the ExoMediaPlayer.
        player.setOnPreparedListener(object : MediaPlayerInterface.OnPreparedListener {
            override fun onPrepared(mpi: MediaPlayerInterface?) {
                listener.onPrepared(this@ExoMediaPlayerWrapper)
            }

        })
    }

    override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener) {
        player.setOnCompletionListener(object : MediaPlayerInterface.OnCompletionListener {
            override fun onCompletion(mpi: MediaPlayerInterface?) {
                listener.onCompletion(this@ExoMediaPlayerWrapper)
            }

        })
    }

    override fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener) {
        player.setOnErrorListener(object : MediaPlayerInterface.OnErrorListener {
            override fun onError(mpi: MediaPlayerInterface?, what: Int, extra: Int): Boolean {
                return listener.onError(this@ExoMediaPlayerWrapper, what, extra)
            }

        })
    }

    override fun setLooping(looping: Boolean) {
        player.setLooping(looping)
    }

    override fun isLooping(): Boolean {
        return player.isLooping
    }
}
