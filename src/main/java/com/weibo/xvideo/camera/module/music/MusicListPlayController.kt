package com.weibo.xvideo.camera.module.music

import android.content.Context
import android.net.Uri
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper

/**
 * Plays one music of a list at a time for the rows of the music screens. State: 0 idle,
 * 2 loading, 3 prepared, 4 failed.
 */
class MusicListPlayController(private val context: Context) {

    interface OnMusicLoadListener {
        fun onMusicLoadSuccess()

        fun onMusicLoadFail()
    }

    private var player: ExoMediaPlayerWrapper? = null
    private var music: Music? = null
    private var item: MusicItem? = null
    private var state = 0

    /**
     * A null music never matches, even when nothing is current.
     */
    fun isCurrentMusic(music: Music?): Boolean = music != null && music == this.music

    fun setItem(item: MusicItem) {
        this.item = item
    }

    fun getState(): Int = state

    fun isPlaying(): Boolean = player?.isPlaying() ?: false

    fun pause() {
        player?.pause()
    }

    fun playMusic(music: Music, item: MusicItem, listener: OnMusicLoadListener) {
        // If the same music is already prepared, it resumes without reloading and success is
        // reported at once.
        if (isCurrentMusic(music) && state == 3) {
            player?.start()
            listener.onMusicLoadSuccess()
            return
        }
        // the row of the music played before goes back to its play button, its use slides out
        if (this.item != null && this.item != item) {
            this.item?.showPlayButton()
            this.item?.animateUseButtonOut()
        }
        // This clears music and state but keeps item, which is replaced just below.
        release()
        this.music = music
        this.item = item
        // The state stays 2 until prepared (3) or error (4).
        state = 2
        val p = ExoMediaPlayerWrapper(context)
        player = p
        try {
            p.setDataSource(context, Uri.parse(music.url))
            p.setLooping(true)
            p.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
                override fun onPrepared(player: IMediaPlayer) {
                    state = 3
                    player.start()
                    listener.onMusicLoadSuccess()
                }
            })
            p.setOnErrorListener(object : IMediaPlayer.OnErrorListener {
                override fun onError(player: IMediaPlayer, what: Int, extra: Int): Boolean {
                    state = 4
                    listener.onMusicLoadFail()
                    // Returning true marks the error as handled.
                    return true
                }
            })
            p.prepareAsync()
        } catch (e: Exception) {
            // A throw from setDataSource or prepareAsync also ends in state 4 with a failure
            // report. The player stays assigned until the next release.
            state = 4
            listener.onMusicLoadFail()
        }
    }

    /**
     * This goes back to idle (0). The current row is kept.
     */
    fun release() {
        player?.release()
        player = null
        music = null
        state = 0
    }
}
