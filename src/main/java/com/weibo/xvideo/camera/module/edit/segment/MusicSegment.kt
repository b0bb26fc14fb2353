/*
 * Drives the edit screen's background-music control: a button that opens a music chooser or offers
 * to change or clear the current track, a cover view that shows the chosen music, and a looping
 * player for the cut audio file. The EditData passed in holds the shared state: isMusicLocked,
 * music and musicPath decide both what the views show and whether load plays anything. Playback
 * starts from onCreate through load, which builds or reuses an ExoMediaPlayerAdapter and starts it
 * once prepared. stop releases the player and drops it, so the next load builds a fresh one. A new
 * choice arrives through onMusicChanged, which stores the path and music but only refreshes the
 * views.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.dialog.ListBottomSheetDialog
import com.weibo.xvideo.base.module.draft.Music
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.media.ExoMediaPlayerAdapter
import com.weibo.xvideo.camera.event.CutMusicEvent
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.music.MusicChooseActivity

class MusicSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data), MusicPlayerBridge {

    private val musicButton: RelativeLayout = activity.findViewById(R.id.music_btn)
    private val musicCoverImage: ImageView = activity.findViewById(R.id.music_cover)
    private val musicCoverMask: ImageView = activity.findViewById(R.id.music_cover_mask)
    private val musicName: TextView = activity.findViewById(R.id.music_name)
    /**
     * Created lazily in load and set back to null in stop, so null means there is no player and
     * start, pause and onPause then do nothing.
     */
    private var mediaPlayer: ExoMediaPlayerAdapter? = null

    init {

        musicButton.setOnClickListener {
            // While the music is locked, taps are ignored entirely.
            if (!data.isMusicLocked) {
                if (data.music != null) {
                    // With music already chosen, a bottom sheet offers change (position 0) or
                    // remove (position 1); without music the chooser opens directly.
                    ListBottomSheetDialog(activity)
                            .setItems(activity.getString(R.string.change_music), activity.getString(R.string.cancel_music))
                            .setOnItemClickListener { parent, view, position, id ->
                                when (position) {
                                    0 -> {
                                        val intent = Intent(activity, MusicChooseActivity::class.java)
                                        // Passes false for key_is_from_camera; onMusicChanged in
                                        // turn ignores events whose isFromCamera is true.
                                        intent.putExtra("key_is_from_camera", false)
                                        activity.startActivity(intent)
                                    }
                                    1 -> {
                                        // Both fields are cleared and the player is released, so a
                                        // later load sees an empty path and calls stop instead of
                                        // playing.
                                        data.music = null
                                        data.musicPath = null
                                        stop()
                                        updateMusicViews()
                                    }
                                }
                            }
                            .show()
                } else {
                    val intent = Intent(activity, MusicChooseActivity::class.java)
                    intent.putExtra("key_is_from_camera", false)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Picks one of four looks. When locked, cover_placeholder hides the cover and shows a disabled
     * music icon, while any other cover is loaded under a disabled frame; in both locked cases the
     * name text is dimmed. When unlocked, existing music shows its image in the normal frame, and
     * no music hides the cover and shows the selector icon.
     */
    private fun updateMusicViews() {
        if (data.isMusicLocked) {
            if (data.lockedMusicCover == "cover_placeholder") {
                musicCoverImage.visibility = View.GONE
                musicCoverMask.setImageResource(R.drawable.shoot_button_music_disabled)
            } else {
                musicCoverImage.visibility = View.VISIBLE
                Glide.with(activity)
                        .load(data.lockedMusicCover)
                        .apply(com.bumptech.glide.request.c.b())
                        .into(musicCoverImage)
                musicCoverMask.setImageResource(R.drawable.shoot_button_music_cover_disabled)
            }
            musicName.setTextColor(0x99ffffff.toInt())
        } else {
            if (data.music != null) {
                musicCoverImage.visibility = View.VISIBLE
                Glide.with(activity)
                        .load(data.music!!.image)
                        .apply(com.bumptech.glide.request.c.b())
                        .into(musicCoverImage)
                musicCoverMask.setImageResource(R.drawable.shoot_button_music_cover_frame)
            } else {
                musicCoverImage.visibility = View.GONE
                musicCoverMask.setImageResource(R.drawable.selector_edit_music)
            }
        }
    }

    fun refreshView() {
        updateMusicViews()
    }

    /**
     * Handles an unlocked, non-empty path in three ways. With no player yet, it builds one and
     * prepares it asynchronously. If the URI matches the current source, it just starts again. For
     * a different URI, it resets the player and prepares it again. Both prepare paths play at 0.4
     * volume, looping, and start from the prepared listener.
     */
    override fun load() {
        // no playback while the music can't be edited
        if (data.isMusicLocked) {
            return
        }
        val cutMusicPath = data.musicPath
        if (!TextUtils.isEmpty(cutMusicPath)) {
            val musicUri = Uri.parse(cutMusicPath)
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = ExoMediaPlayerAdapter(activity)
                    val mp = mediaPlayer!!
                    mp.setDataSource(activity, musicUri)
                    mp.setVolume(0.4f, 0.4f)
                    mp.setLooping(true)
                    mp.setOnPreparedListener { start() }
                    mp.prepareAsync()
                } else {
                    val mp = mediaPlayer!!
                    // Android Uri equality compares the string form, so the same path string
                    // counts as the same source.
                    if (musicUri == mp.dataSource) {
                        start()
                    } else {
                        mp.reset()
                        mp.setDataSource(activity, musicUri)
                        mp.setVolume(0.4f, 0.4f)
                        mp.setLooping(true)
                        mp.setOnPreparedListener { start() }
                        mp.prepareAsync()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // An empty or null path means no music, so any existing player is released.
            stop()
        }
    }

    override fun start() {
        mediaPlayer?.start()
    }

    override fun pause() {
        mediaPlayer?.pause()
    }

    override fun onCreate() {
        super.onCreate()
        load()
    }

    /**
     * Only pauses, keeping the player and its source, unlike stop.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer?.pause()
    }

    override fun seekTo(progress: Int) {
        mediaPlayer?.seekTo(0)
    }

    /**
     * Releases the player and sets it to null, so the next load must build and prepare a new one.
     */
    override fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override val musicId: String?
        get() = null

    override val musicPath: String?
        get() = null

    override val musicCover: String?
        get() = null

    /**
     * Stores the cut audio path and a copy of the event's music, then refreshes the views;
     * playback is not reloaded here.
     */
    fun onMusicChanged(event: CutMusicEvent) {
        if (!event.isFromCamera) {
            data.musicPath = event.cutMusicPath
            val music = Music(event.music.musicId, event.music.name, event.music.image, event.music.tag, event.music.playUrl,
                    event.music.artists, event.music.duration, event.music.startTime)
            data.music = music
            updateMusicViews()
        }
    }
}
