/*
 * Drives the camera screen's background-music button and a looping player for the chosen track. A
 * click opens a sheet to cut, change or cancel the current sound, or goes straight to the music
 * chooser when no sound is set. A returning CutMusicEvent goes through handleCutMusic, which
 * writes data.sound and redraws the button. Each onResume calls load, which builds or resets the
 * player from the sound's cut path, while stop releases and nulls it so the next load creates a
 * fresh one. Both the button's look and the prop bridge's background-playback flag follow whether
 * data.sound is null.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.media.MediaPlayerInterface
import com.weibo.cd.base.media.exo.ExoMediaPlayer
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.MarqueeView
import com.weibo.cd.base.view.dialog.ListBottomSheetDialog
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.base.util.getStringById
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.music.MusicChooseActivity
import com.weibo.xvideo.camera.module.music.MusicPlayActivity

import java.io.Serializable

/**
 * 背景音乐相关操作入口
 * @see MusicPlayerBridge
 * @see MusicLayoutProtocol
 */
class CommonMusicSegment(mActivity: BaseActivity, data: CommonMusicData, private val musicDuration: Int) : BaseSegment<CommonMusicData>(mActivity, data), MusicPlayerBridge, MusicLayoutProtocol {

    private val musicBtn: RelativeLayout = mActivity.findViewById(R.id.music_btn)
    private val musicName: MarqueeView = mActivity.findViewById(R.id.music_name)
    private val musicCover: ImageView = mActivity.findViewById(R.id.music_cover)
    private val musicCoverMask: ImageView = mActivity.findViewById(R.id.music_cover_mask)
    /**
     * Assigned later through setPropBridge; until then updateMusicView skips toggling background
     * playback.
     */
    private var propBridge: PropBridge? = null

    /**
     * Null until a load with a non-empty cut path and again after stop; the playback methods use
     * safe calls, so they do nothing while it is null.
     */
    private var player: MediaPlayerInterface? = null

    fun setPropBridge(bridge: PropBridge) {
        propBridge = bridge
    }

    override fun showMusicBtn() {
        // The cover appears only when a sound exists, but the button itself is shown either way.
        if (data.sound != null) musicCover.visibility = View.VISIBLE
        musicBtn.visibility = View.VISIBLE
    }

    override fun hideMusicBtn() {
        musicCover.visibility = View.GONE
        musicBtn.visibility = View.GONE
    }

    init {
        musicBtn.setOnClickListener {
            if (data.sound != null) {
                // The sheet's cancel action clears the sound, releases the player and puts the
                // button back in its no-music look.
                val dialog = ListBottomSheetDialog(mActivity, R.string.cancel_music) {
                    data.sound = null
                    stop()
                    updateMusicView()
                    ActionTracker.trackEvent(mActivity.pageId, "282")
                }
                dialog.setItems(mActivity.getString(R.string.cut_music), mActivity.getString(R.string.change_music))
                        .setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                            when (position) {
                                0 -> { //剪切
                                    val intent = Intent(mActivity, MusicPlayActivity::class.java)
                                    // Hands the current track, the camera flag and the duration
                                    // limit to the cut screen.
                                    intent.putExtra("key_music", data.sound!!.music as Serializable?)
                                    intent.putExtra("key_is_from_camera", true)
                                    intent.putExtra("music_duration", musicDuration)
                                    mActivity.startActivity(intent)
                                    ActionTracker.trackEvent(mActivity.pageId, "280")
                                }
                                1 -> { //更换
                                    val intent = Intent(mActivity, MusicChooseActivity::class.java)
                                    intent.putExtra("key_is_from_camera", true)
                                    intent.putExtra("music_duration", musicDuration)
                                    mActivity.startActivity(intent)
                                    ActionTracker.trackEvent(mActivity.pageId, "281")
                                }
                            }
                        })
                        .show()
            } else {
                val intent = Intent(mActivity, MusicChooseActivity::class.java)
                intent.putExtra("key_is_from_camera", true)
                intent.putExtra("music_duration", musicDuration)
                mActivity.startActivity(intent)
            }
        }
    }

    private fun updateMusicView() {
        if (data.sound != null) { // 有音乐
            propBridge?.setPlayBackgroundEnable(false)
            musicCover.visibility = View.VISIBLE
            // The cover image is circle-cropped under the disc-shaped mask set on the next line.
            Glide.with(activity as FragmentActivity).load(data.sound!!.music!!.image).apply(RequestOptions.circleCropTransform()).into(musicCover)
            musicCoverMask.setImageResource(R.drawable.posted_button_music_cd)
            // Type 1 shows the stored name as is; any other type, or a null music, goes through
            // generateMusicName.
            if (data.sound!!.music != null && data.sound!!.music!!.type == 1) {
                musicName.setContent(data.sound!!.music?.name, true)
            } else {
                musicName.setContent(data.sound!!.music?.generateMusicName(), true)
            }
            musicName.start()
        } else { // 未选歌曲、则显示无音乐图片
            propBridge?.setPlayBackgroundEnable(true)
            // The second argument is false here, unlike the true used when a track is shown.
            musicName.setContent(" " + getStringById(R.string.text_music), false)
            musicCover.visibility = View.GONE
            musicCoverMask.setImageResource(R.drawable.selector_dance_music)
        }
    }

    fun refresh() {
        updateMusicView()
    }

    override fun load() {
        val path = data.sound?.musicCutPath
        // A null or empty cut path goes to stop, so a sound without a cut file leaves no player at
        // all.
        if (!TextUtils.isEmpty(path)) {
            try {
                // The existing player is reset rather than rebuilt, so setDataSource can be called
                // on it again; this method only prepares playback and never starts it.
                if (player == null) {
                    player = ExoMediaPlayer(activity)
                } else {
                    player!!.reset()
                }
                player!!.setDataSource(activity, Uri.parse(path))
                player!!.setLooping(true)
                player!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            stop()
        }
    }

    fun handleCutMusic(event: CutMusicEvent) {
        // Events not flagged as coming from the camera are ignored.
        if (event.isFromCamera()) {
            if (data.sound == null) {
                data.sound =VideoDraftSound()
                data.sound!!.music = event.getMusic()
                data.sound!!.musicCutPath = event.getCutMusicPath()
            } else {
                data.sound!!.music = event.getMusic()
                data.sound!!.musicCutPath = event.getCutMusicPath()
            }
            // Only the view is redrawn here; the player picks up the new cut path on the next
            // load, for example in onResume.
            updateMusicView()
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released but the field is not nulled here, unlike stop.
        player?.release()
    }

    override fun start() {
        player?.start()
    }

    override fun pause() {
        player?.pause()
    }

    override fun stop() {
        musicName.stop()
        player?.stop()
        player?.release()
        player = null
    }

    override fun seekTo(progress: Int) {
        var pos = progress
        // With no player the divisor falls back to 1 and seekTo is skipped anyway; with a 10000 ms
        // track, progress 23000 wraps to 3000, while progress equal to the duration is passed
        // unchanged.
        val duration = player?.duration ?: 1
        if (pos > duration) {
            pos %= duration
        }
        player?.seekTo(pos)
    }

    override fun setSpeed(speed: Float) {
        // The player gets the reciprocal: setSpeed(2f) plays at 0.5, setSpeed(0.5f) at 2.
        player?.setSpeed(1f / speed)
    }

    override fun getMusicInfo(): VideoDraftSound? {
        return data.sound
    }

    /**
     * Null if the sound, its music or the id is missing.
     */
    override fun getMusicId() = data.sound?.music?.id?.toString()

    override fun getMusicPath() = data.sound?.musicCutPath

    override fun getMusicCover() = data.sound?.music?.image
}
