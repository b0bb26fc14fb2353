package com.weibo.xvideo.camera.module.music

import android.net.Uri
import android.os.Bundle
import android.widget.SeekBar
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.DateUtils
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.ToastUtils
import com.weibo.ffmpeg.cmd.FfmpegCommand
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.extend.uiThread
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper

/**
 * Cuts the music (key_music): the seek bar picks where the music_duration seconds that are used
 * start; "use" cuts them out of the music (ffmpeg) and hands the cut file on as a [CutMusicEvent]
 * (key_is_from_camera).
 */
class MusicPlayActivity : BaseActivity() {

    lateinit var music: Music
    private var player: ExoMediaPlayerWrapper? = null
    private var startMs = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_play)
        // key_music is required; the cast throws when it is missing.
        music = intent.getSerializableExtra("key_music") as Music
        val fromCamera = intent.getBooleanExtra("key_is_from_camera", false)
        val maxDuration = intent.getIntExtra("music_duration", 15)
        // startTime holds milliseconds as text. Null or unparseable text gives 0.
        startMs = (music.startTime?.toIntOrNull() ?: 0)
        val startText = findViewById<TextView>(R.id.start_time)
        findViewById<TextView>(R.id.song_name).text = music.name
        startText.text = DateUtils.formatDuration(startMs)
        val seekBar = findViewById<SeekBar>(R.id.cut_seek_bar)
        // the cut can start no later than maxDuration seconds before the end
        seekBar.max = Math.max(0, music.duration - maxDuration) * 1000
        // SeekBar clamps a stored start beyond max.
        seekBar.progress = startMs
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                startMs = progress
                startText.text = DateUtils.formatDuration(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {
                // Playback moves to the new start only when the finger lifts, not on every change.
                player?.seekTo(startMs)
                player?.start()
            }
        })
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
        findViewById<android.view.View>(R.id.use).setOnClickListener {
            // The start is kept on the music so it travels in the event.
            music.startTime = startMs.toString()
            val input = music.finalPath ?: music.filePath
            // nanoTime keeps names apart, and the input's extension is kept: "song.mp3" becomes
            // "cut_<nanos>.mp3".
            val cut = Storage.getDirectory(3) + "cut_" + System.nanoTime() + "." + input.substringAfterLast(".")
            doAsync {
                // ffmpeg runs off the main thread. The start goes in seconds (45000 ms gives 45.0)
                // and the length is maxDuration seconds.
                val code = FfmpegCommand.getInstance(applicationContext).trimAudio(input, cut, startMs / 1000f, maxDuration.toFloat())
                uiThread {
                    // Only 0 counts as success. Otherwise a toast shows and the screen stays open.
                    if (code == 0) {
                        EventBusHelper.post(CutMusicEvent(music, cut, fromCamera))
                        finish()
                    } else {
                        ToastUtils.show(R.string.error_failed)
                    }
                }
            }
        }
        // A local finalPath is preferred over the url. With neither, no player is made and nothing
        // plays.
        val path = music.finalPath ?: music.url
        if (path != null) {
            val p = ExoMediaPlayerWrapper(this)
            player = p
            p.setDataSource(this, Uri.parse(path))
            p.setLooping(true)
            p.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
                override fun onPrepared(player: IMediaPlayer) {
                    // Playback begins at the chosen start, not at 0.
                    player.seekTo(startMs)
                    player.start()
                }
            })
            p.prepareAsync()
        }
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }
}
