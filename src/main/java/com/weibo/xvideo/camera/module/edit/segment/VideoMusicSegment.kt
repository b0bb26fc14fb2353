/*
 * Shows and plays the background music chosen for the video being edited. The button shows the
 * current music's cover and name, or a default icon when none is set. Tapping it opens the music
 * picker, or a sheet to change or clear the music. The chosen music and its path live in the
 * shared VideoEditData: onCutMusicEvent writes them, updateMusicView reads them, and load() uses
 * musicPath to build, re-target or restart one looping player. When a sound is selected on the
 * data, clicks and load() do nothing. stop() releases the player and nulls it, so the next load()
 * creates a new one.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.MarqueeView
import com.weibo.cd.base.view.dialog.ListBottomSheetDialog
import com.weibo.lib.render.video.player.IMediaPlayer
import com.weibo.xvideo.base.module.draft.VideoDraftMusic
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.base.util.getStringById
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerWrapper
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.music.MusicChooseActivity

class VideoMusicSegment(
        mActivity: BaseActivity,
        mVideoEditData: VideoEditData,
        private val maxDuration: Int
) : BaseSegment<VideoEditData>(mActivity, mVideoEditData), MusicPlayerBridge {

    private val musicButton: RelativeLayout = mActivity.findViewById(R.id.music_btn)
    private val coverImage: ImageView = mActivity.findViewById(R.id.music_cover)
    private val coverMask: ImageView = mActivity.findViewById(R.id.music_cover_mask)
    private val nameView: MarqueeView = mActivity.findViewById(R.id.music_name)
    private var player: ExoMediaPlayerWrapper? = null

    init {
        musicButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View?) {
                // Clicks are ignored while a sound is selected; the button is shown dimmed in that
                // state.
                if (!data.isSoundSelected) {
                    if (data.music != null) {
                        // With music already set, a two-item sheet is shown. Position 0 opens the
                        // picker to change the music, and position 1 clears it.
                        ListBottomSheetDialog(mActivity).setItems(mActivity.getString(R.string.change_music), mActivity.getString(R.string.cancel_music))
                                .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                                    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                                        when (position) {
                                            0 -> {
                                                // 更换音乐
                                                val intent = Intent(mActivity, MusicChooseActivity::class.java)
                                                intent.putExtra("key_is_from_camera", false)
                                                // The picker receives maxDuration as the longest
                                                // music length to offer or cut.
                                                intent.putExtra("music_duration", maxDuration)
                                                mActivity.startActivity(intent)
                                            }
                                            1 -> {
                                                // 取消音乐
                                                data.music = null
                                                data.musicPath = null
                                                stop()
                                                updateMusicView()
                                            }
                                        }
                                    }
                                }).show()
                    } else {
                        val intent = Intent(mActivity, MusicChooseActivity::class.java)
                        intent.putExtra("key_is_from_camera", false)
                        intent.putExtra("music_duration", maxDuration)
                        mActivity.startActivity(intent)
                    }
                }
            }
        })
    }

    /**
     * Draws one of three states, checked in this order: sound selected (cover and text dimmed),
     * music set (full opacity), or nothing (cover hidden, default icon, marquee not started).
     */
    private fun updateMusicView() {
        if (data.isSoundSelected) {
            coverImage.visibility = View.VISIBLE
            Glide.with(mActivity)
                    .load(data.sound?.music?.image)
                    .apply(RequestOptions.circleCropTransform())
                    .into(coverImage)
            coverMask.setImageResource(R.drawable.posted_button_music_cd)
            // For type 1 the stored name is shown as is; other types build their label with
            // generateMusicName().
            if (data.sound?.music?.type == 1) {
                nameView.setContent(data.sound?.music?.name, true)
            } else {
                nameView.setContent(data.sound?.music?.generateMusicName(), true)
            }
            coverMask.alpha = 0.6f
            coverImage.alpha = 0.6f
            // Translucent white text matches the 0.6 alpha of the cover and mask.
            nameView.setTextColor(Color.parseColor("#aaffffff"))
            nameView.start()
        } else if (data.music != null) {
            coverImage.visibility = View.VISIBLE
            Glide.with(mActivity)
                    .load(data.music!!.image)
                    .apply(RequestOptions.circleCropTransform())
                    .into(coverImage)
            coverMask.setImageResource(R.drawable.posted_button_music_cd)
            nameView.setTextColor(Color.parseColor("#ffffffff"))
            nameView.setContent(data.music?.name, true)
            nameView.start()
        } else {
            coverImage.visibility = View.GONE
            coverMask.setImageResource(R.drawable.selector_edit_music)
            nameView.setTextColor(Color.parseColor("#ffffffff"))
            // The false flag, together with the missing start() call, leaves the default label
            // static rather than scrolling.
            nameView.setContent(getStringById(R.string.camera_music), false)
        }
    }

    fun refreshMusicInfo() {
        updateMusicView()
    }

    /**
     * Prepares playback from data.musicPath; no player exists while a sound is selected. An empty
     * or null path calls stop(). With no player, a new one is created. With the same URI it just
     * restarts, and with a different URI the player is reset and configured again. Any exception
     * is printed and not rethrown.
     */
    override fun load() {
        if (data.isSoundSelected) {
            return
        }
        val path = data.musicPath
        if (!TextUtils.isEmpty(path)) {
            val uri = Uri.parse(path)
            try {
                if (player == null) {
                    player = ExoMediaPlayerWrapper(mActivity)
                    player!!.setDataSource(mActivity, uri)
                    // Music plays at 0.4 volume on both channels and loops, so it keeps repeating
                    // under videos longer than the track.
                    player!!.setVolume(0.4f, 0.4f)
                    player!!.setLooping(true)
                    player!!.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
                        override fun onPrepared(player: IMediaPlayer) {
                            // Playback begins only after asynchronous preparation finishes, not
                            // right after prepareAsync().
                            start()
                        }
                    })
                    player!!.prepareAsync()
                } else {
                    // Uri equality means returning to the screen with the same path skips
                    // re-preparing the player.
                    if (uri == player!!.dataSource) {
                        // do nothing, just start to play
                        start()
                    } else {
                        // reset() clears the old data source before a new one can be set on the
                        // same player.
                        player!!.reset()
                        player!!.setDataSource(mActivity, uri)
                        player!!.setVolume(0.4f, 0.4f)
                        player!!.setLooping(true)
                        player!!.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
                            override fun onPrepared(player: IMediaPlayer) {
                                start()
                            }
                        })
                        player!!.prepareAsync()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            stop()
        }
    }

    /**
     * Events flagged as coming from the camera are ignored here. This method only updates the data
     * and the view, and the new path starts playing on the next load(), for example from onResume.
     */
    fun onCutMusicEvent(event: CutMusicEvent) {
        if (!event.isFromCamera()) {
            data.musicPath = event.getCutMusicPath()
            data.music = VideoDraftMusic(
                    event.getMusic().id, event.getMusic().name, event.getMusic().image,
                    event.getMusic().tag, event.getMusic().url, event.getMusic().artist,
                    event.getMusic().duration, event.getMusic().startTime
            )
            updateMusicView()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume calls load(), so the player is rebuilt after stop() or restarted if it still
        // exists.
        load()
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the player, so a later start() resumes it; only onDestroy and stop()
        // release it.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
    }

    override fun start() {
        player?.start()
    }

    override fun pause() {
        player?.pause()
    }

    override fun getMusicId(): String? = data.music?.id?.toString()

    override fun getMusicPath(): String? = data.musicPath

    override fun getMusicCover(): String? = data.music?.image

    override fun getMusicInfo(): VideoDraftSound? {
        return null
    }

    /**
     * The progress argument is not used; the player always seeks to the start.
     */
    override fun seekTo(progress: Int) {
        player?.seekTo(0)
    }

    /**
     * Safe to call with no player. After it runs, start(), pause() and seekTo() do nothing until
     * load() creates a new player.
     */
    override fun stop() {
        player?.stop()
        player?.release()
        player = null
    }

    override fun setSpeed(speed: Float) {
        // The reciprocal is passed on, so a speed of 2.0 gives the player a rate of 0.5.
        player?.setSpeed(1 / speed)
    }
}
