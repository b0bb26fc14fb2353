/*
 * Runs the camera screen's music button and a looping MediaPlayer from the shared SelectionData,
 * where selectedItem is the chosen music and itemId the path that is played. A tap opens the music
 * chooser, or offers change or cancel once music is chosen; cancelling clears both fields,
 * releases the player and restores the empty cover. A CutMusicEvent fills both fields, redraws the
 * cover and reloads the player. start, pause, seekTo and setSpeed do nothing until load has
 * created a player, and stop releases it.
 */
package com.weibo.xvideo.camera.module.common.segment

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.support.v4.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.view.MarqueeView
import com.weibo.cd.base.view.dialog.ListBottomSheetDialog
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.music.MusicChooseActivity

class MusicSegment(mActivity: BaseActivity, data: SelectionData) : BaseSegment<SelectionData>(mActivity, data), MusicPlayerBridge, MusicLayoutProtocol {
    /**
     * Views are looked up in the constructor, so the activity's layout must already be set when
     * this segment is built.
     */
    private val musicButton: RelativeLayout = mActivity.findViewById(R.id.music_btn)
    private val musicCover: ImageView = mActivity.findViewById(R.id.music_cover)
    private val musicCoverMask: ImageView = mActivity.findViewById(R.id.music_cover_mask)

    /**
     * Null until load finds a path, and again after stop; every playback call uses ?. so it is
     * ignored while null.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Optional; when unset, updateMusicCover changes only the cover views.
     */
    private var propBridge: PropBridge? = null

    init {
        mActivity.findViewById<MarqueeView>(R.id.music_name).setContent(mActivity.getString(R.string.text_music), false)
        musicButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // With music selected the tap shows a two-item sheet; with none the
                        // chooser opens directly.
                        if (data.selectedItem != null) {
                            ListBottomSheetDialog(mActivity)
                                    .setItems(*arrayOf(mActivity.getString(R.string.change_music), mActivity.getString(R.string.cancel_music)))
                                    .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                            // 0: change music, 1: cancel music
                                            when (position) {
                                                0 -> {
                                                    val intent = Intent(mActivity, MusicChooseActivity::class.java)
                                                    intent.putExtra("key_is_from_camera", true)
                                                    mActivity.startActivity(intent)
                                                }
                                                1 -> {
                                                    // Both fields are cleared, so getMusicPath,
                                                    // getMusicId and getMusicInfo then return null, and
                                                    // stop releases the player before the cover reverts
                                                    // to the empty icon.
                                                    data.selectedItem = null
                                                    data.itemId = null
                                                    stop()
                                                    updateMusicCover()
                                                }
                                            }
                                        }
                                    })
                                    .show()
                        } else {
                            val intent = Intent(mActivity, MusicChooseActivity::class.java)
                            intent.putExtra("key_is_from_camera", true)
                            mActivity.startActivity(intent)
                        }
                    }
                }
        )
    }

    fun setPropBridge(bridge: PropBridge) {
        propBridge = bridge
    }

    override fun showMusicBtn() {
        if (data.selectedItem != null) {
            musicCover.visibility = View.VISIBLE
        }
        musicButton.visibility = View.VISIBLE
    }

    override fun hideMusicBtn() {
        musicCover.visibility = View.GONE
        musicButton.visibility = View.GONE
    }

    /**
     * Turns prop background playback off while music is selected and back on when none is, then
     * shows the circle-cropped cover with its frame or hides it behind the empty-music icon.
     */
    private fun updateMusicCover() {
        if (data.selectedItem != null) {
            propBridge?.setPlayBackgroundEnable(false)
            musicCover.visibility = View.VISIBLE
            Glide.with(activity as FragmentActivity).load(data.selectedItem!!.coverUrl).apply(RequestOptions.circleCropTransform()).into(musicCover)
            musicCoverMask.setImageResource(R.drawable.shoot_button_music_cover_frame)
        } else {
            propBridge?.setPlayBackgroundEnable(true)
            musicCover.visibility = View.GONE
            musicCoverMask.setImageResource(R.drawable.selector_edit_music)
        }
    }

    fun refreshMusic() {
        updateMusicCover()
    }

    /**
     * An existing player is reset, which returns it to the idle state setDataSource needs.
     * prepareAsync returns before preparation finishes, and no listener here starts playback. Any
     * setup error is only printed, leaving the player created but unprepared. An empty or null
     * path releases the player instead.
     */
    override fun load() {
        val path = data.itemId
        if (!TextUtils.isEmpty(path)) {
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer()
                } else {
                    mediaPlayer!!.reset()
                }
                mediaPlayer!!.setDataSource(activity, Uri.parse(path))
                // Plays at 40% volume on both channels and loops until paused or stopped.
                mediaPlayer!!.setVolume(0.4F, 0.4F)
                mediaPlayer!!.isLooping = true
                mediaPlayer!!.prepareAsync()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            stop()
        }
    }

    /**
     * Events not marked as coming from the camera are ignored; the fields are set first because
     * updateMusicCover and load both read them.
     */
    fun onMusicEvent(event: CutMusicEvent) {
        if (event.isFromCamera()) {
            data.itemId = event.getCutMusicPath()
            data.selectedItem = event.getMusic()
            updateMusicCover()
            load()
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
     * Only pauses, so the player stays allocated and a later start resumes from the same position.
     */
    override fun onPause() {
        super.onPause()
        mediaPlayer?.pause()
    }

    /**
     * Release frees the native player; nulling the field turns later calls into no-ops and makes
     * load build a fresh instance.
     */
    override fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun seekTo(progress: Int) {
        mediaPlayer?.seekTo(progress)
    }

    override fun getMusicPath() = data.itemId

    override fun getMusicCover() = if (data.selectedItem == null) null else data.selectedItem!!.coverUrl

    /**
     * Gives the id as text only when one is present, e.g. id 42 gives "42".
     */
    override fun getMusicId() = if (data.selectedItem?.id == null) null else data.selectedItem!!.id.toString()

    override fun setSpeed(speed: Float) {
        // As in the recording: a part shot at speed 2 plays the music at 0.5.
        mediaPlayer?.let { it.playbackParams = it.playbackParams.setSpeed(1f / speed) }
    }

    /**
     * Null when no music is selected; otherwise pairs the music with the played path, which may be
     * null if only the item was set.
     */
    override fun getMusicInfo(): VideoDraftSound? = data.selectedItem?.let {
        VideoDraftSound().apply { music = it; musicCutPath = data.itemId }
    }
}
