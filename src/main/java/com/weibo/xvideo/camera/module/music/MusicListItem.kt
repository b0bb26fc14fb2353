/*
 * Renders one music row: cover, song name, singers, duration, a play/pause control and a "use"
 * button that slides in and out from the right edge. bindView must run first, because it assigns
 * the lateinit views that every other method touches. bind stores the item and reads the shared
 * MusicListPlayController to pick the icon state and the button position, then installs click
 * listeners. Play taps go to the controller with a load listener that switches icons. Use taps go
 * through loadMusic, which posts a CutMusicEvent at once for cached audio or downloads it first.
 */
package com.weibo.xvideo.camera.module.music

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.c
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.download.Downloader
import com.weibo.cd.base.util.DateUtils
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ShadowImageView
import com.weibo.cd.base.view.loading.MaterialProgressBar
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.event.CutMusicEvent
import com.weibo.xvideo.camera.model.ItemInfo

/**
 * activity supplies the Glide scope, progress dialog, strings and page id, controller holds the
 * playback state shared across rows, and fromCamera is copied into every CutMusicEvent this row
 * posts.
 */
class MusicListItem(private val activity: BaseActivity, private val controller: MusicListPlayController, private val fromCamera: Boolean) : Item {
    private lateinit var coverImage: ShadowImageView
    private lateinit var coverMask: ImageView
    private val downloader = Downloader(BaseApplication.instance) // 音乐下载管理器
    private lateinit var loadingView: MaterialProgressBar
    private lateinit var playButton: ImageView
    private lateinit var songName: TextView
    private lateinit var singerName: TextView
    private lateinit var duration: TextView
    private lateinit var useButton: ImageView
    /**
     * Per-row guard so repeated use taps are ignored while a load runs; it is cleared on every
     * path, and for downloads only when the callback fires.
     */
    private var downloading = false

    /**
     * Last item given to bind, possibly null, and returned by getMusic.
     */
    private var music: ItemInfo? = null

    init {
        // Configured once here, before loadMusic can start any download with this instance.
        downloader.setCallbackOnMainThread(true)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_music
    }

    /**
     * Calling bind or any show method before this throws UninitializedPropertyAccessException,
     * since these views are lateinit.
     */
    override fun bindView(view: View, adapter: IAdapter) {
        coverImage = view.findViewById(R.id.cover)
        coverMask = view.findViewById(R.id.cover_mask)
        playButton = view.findViewById(R.id.play)
        loadingView = view.findViewById(R.id.loading)
        songName = view.findViewById(R.id.song_name)
        singerName = view.findViewById(R.id.singer_name)
        duration = view.findViewById(R.id.duration)
        useButton = view.findViewById(R.id.use)
    }

    fun getMusic(): ItemInfo? {
        return music
    }

    /**
     * Each show method sets the spinner, play button and mask together so the row is in one
     * consistent state; only the pause state shows the mask.
     */
    fun showLoading() {
        loadingView.visibility = View.VISIBLE
        playButton.visibility = View.INVISIBLE
        coverMask.visibility = View.GONE
    }

    fun showPlayIcon() {
        loadingView.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        playButton.setImageResource(R.drawable.music_cover_icon_play)
        coverMask.visibility = View.GONE
    }

    fun showPauseIcon() {
        loadingView.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        playButton.setImageResource(R.drawable.music_cover_icon_pause)
        coverMask.visibility = View.VISIBLE
    }

    /**
     * 使用按钮滑出动效
     */
    fun slideOutUseButton() {
        // Animates rightMargin from 12 dp to -60 dp over 200 ms, converting each frame by density;
        // at density 3 that is 36 px down to -180 px, pushing the button past the right edge.
        val slideAnimator = ValueAnimator.ofInt(12, -60)
        slideAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
            layoutParams.rightMargin = Math.round(value * useButton.context.resources.displayMetrics.density)
            useButton.requestLayout()
        }
        slideAnimator.duration = 200
        slideAnimator.start()
        // The shadow switches at the start of the slide, not when it ends.
        coverImage.setShowShadow(false)
    }

    /**
     * Mirror of slideOutUseButton, ending at the 12 dp shown position with the shadow on.
     */
    private fun slideInUseButton() {
        val slideAnimator = ValueAnimator.ofInt(-60, 12)
        slideAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
            layoutParams.rightMargin = Math.round(value * useButton.context.resources.displayMetrics.density)
            useButton.requestLayout()
        }
        slideAnimator.duration = 200
        slideAnimator.start()
        coverImage.setShowShadow(true)
    }

    /**
     * A null item only clears the stored item; the views keep whatever the previous bind left.
     */
    fun bind(music: ItemInfo?, position: Int) {
        this.music = music
        if (music != null) {
            Glide.with(activity)
                    .load(music.coverUrl)
                    .apply(c.a(R.drawable.music_cover_default))
                    .into(coverImage)
            coverImage.setShowShadow(false)

            // Only the controller's current item reflects playback: state 2 shows the spinner,
            // state 3 shows pause or play by isPlaying, and any other state shows play.
            if (controller.isCurrentMusic(music)) {
                when (controller.getPlayState()) {
                    2 -> {
                        showLoading()
                    }
                    3 -> {
                        if (controller.isPlaying()) {
                            showPauseIcon()
                        } else {
                            showPlayIcon()
                        }
                    }
                    4 -> {
                        showPlayIcon()
                    }
                    else -> {
                        showPlayIcon()
                    }
                }
                // Set without animation, using the same endpoints as the animators: 12 dp for the
                // current row, -60 dp for all others.
                val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
                layoutParams.rightMargin = Math.round(12f * useButton.context.resources.displayMetrics.density)
                useButton.requestLayout()
            } else {
                showPlayIcon()
                val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
                layoutParams.rightMargin = Math.round(-60f * useButton.context.resources.displayMetrics.density)
                useButton.requestLayout()
            }

            // The listener captures this bind's item, so a reused row gets a fresh listener on
            // each bind.
            playButton.setOnClickListener {
                if (controller.isCurrentMusic(music) && controller.isPlaying()) { // 当前播放列表中的音乐正在播放，则暂停
                    controller.pause()
                    showPlayIcon()
                } else {
                    // Slides in only when switching to a new item; resuming the current one leaves
                    // the button where it is.
                    if (!controller.isCurrentMusic(music)) {
                        slideInUseButton()
                    }
                    showLoading()
                    controller.play(music, this, object : MusicListPlayController.OnMusicLoadListener {
                        override fun onMusicLoadSuccess() { // 当播放后，显示暂停图标
                            showPauseIcon()
                        }

                        override fun onMusicLoadFail() {
                            // 播放失败，显示播放图标
                            showPlayIcon()
                        }
                    })
                }
            }

            useButton.setOnClickListener {
                loadMusic(music)
            }

            // Each singer is followed by a space, so ["A", "B"] gives "A B "; a null or empty list
            // gives empty text.
            val stringBuilder = StringBuilder()
            val songMakerList = music.singers
            if (songMakerList != null && !songMakerList.isEmpty()) {
                for (name in songMakerList) {
                    stringBuilder.append(name).append(" ")
                }
            }
            singerName.text = stringBuilder.toString()
            songName.text = music.name
            // Scaled by 1000 before formatting, so 95 becomes 95000.
            duration.text = DateUtils.formatDuration(music.duration * 1000)
        }
    }

    private fun loadMusic(music: ItemInfo) {
        if (downloading) {
            return
        }
        downloading = true
        // Cached audio skips the network and posts the event with the existing filePath right
        // away.
        if (music.haveCache()) {
            downloading = false
            val event = CutMusicEvent(music, music.filePath, fromCamera)
            EventBusUtils.post(event)
        } else if (NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
            activity.showProgressDialog(activity.getString(R.string.music_downloading))
            // For any status the dialog closes and the guard clears; status 2 posts the event,
            // status 3 shows a toast, and other statuses do nothing more.
            downloader.download(music) { _, status ->
                activity.dismissProgressDialog()
                downloading = false
                when (status) {
                    2 -> {
                        EventBusUtils.post(CutMusicEvent(music, music.filePath, fromCamera))
                    }
                    3 -> {
                        ToastUtils.show(R.string.music_download_failed)
                    }
                }
            }
        } else {
            downloading = false
            ToastUtils.show(R.string.music_download_failed)
        }
        // The tracking event fires on the cached, download and offline paths, but not when the
        // early return skipped a repeated tap.
        val pageId = activity.getPageId()
        ActionTracker.onEvent(pageId, "220")
    }

    /**
     * Any non-null data that is not an ItemInfo throws ClassCastException here.
     */
    override fun bindData(data: Any?, position: Int) {
        bind(data as ItemInfo?, position)
    }
}
