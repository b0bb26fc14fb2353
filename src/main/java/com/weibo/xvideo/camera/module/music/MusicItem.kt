package com.weibo.xvideo.camera.module.music

import android.animation.ValueAnimator
import android.app.Application
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.DateUtils
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.loading.MaterialProgressBar
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.event.CutMusicEvent

/**
 * Binds one Music entry to a list row: it loads the cover and text, mirrors the shared
 * MusicListPlayController's state in the play/pause/loading views, and slides a "use" button in or
 * out. Tapping "use" posts a CutMusicEvent, downloading the audio first when no cache exists.
 */
class MusicItem : Item<Music> {

    private val activity: BaseActivity
    private val playController: MusicListPlayController
    /**
     * Passed unchanged into every CutMusicEvent this item posts.
     */
    private val fromCamera: Boolean

    /**
     * These views are assigned only in bindView, so bindView must run before any show*, animate*
     * or bindMusic call, or the lateinit access throws.
     */
    private lateinit var coverImage: ImageView
    private lateinit var coverMaskImage: ImageView
    private lateinit var playButton: ImageView
    private lateinit var playLabel: TextView
    private lateinit var loadingView: MaterialProgressBar

    private lateinit var songNameText: TextView
    private lateinit var singerNameText: TextView
    private lateinit var durationText: TextView
    private lateinit var useButton: ImageView
    private lateinit var downloader: ObjectDownloader
    /**
     * Guard for playOrDownload: true while a cache check or download is in progress, so repeated
     * taps on "use" are ignored until the download callback or an early branch resets it.
     */
    private var downloading: Boolean = false

    /**
     * Last value given to bindMusic, possibly null; getMusic returns it so callers can tell which
     * entry this row currently shows.
     */
    private var music: Music? = null

    constructor(mActivity: BaseActivity, mPlayController: MusicListPlayController, mIsFromCamera: Boolean) {
        this.activity = mActivity
        this.playController = mPlayController
        this.fromCamera = mIsFromCamera
        // Creating the downloader here guarantees it exists before any "use" click can reach
        // playOrDownload.
        initDownloader()
    }

    override fun bindData(data: Music?, position: Int) {
        bindMusic(data, position)
    }

    fun getMusic(): Music? {
        return music
    }

    private fun initDownloader() {
        // The cast throws ClassCastException if gContext is not an Application instance.
        downloader = ObjectDownloader(BaseApplication.gContext as Application)
    }

    fun animateUseButtonOut() {
        // Slides the button out by animating rightMargin from 10 dp to -51 dp over 200 ms; with
        // density 3.0 the margin goes from 30 px to -153 px, requesting layout on each frame.
        val animator = ValueAnimator.ofInt(10, -51)
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
            layoutParams.rightMargin = Math.round(value * useButton.context.resources.displayMetrics.density)
            useButton.requestLayout()
        }
        animator.duration = 200
        animator.start()
    }

    private fun animateUseButtonIn() {
        // Reverse of animateUseButtonOut, from -51 dp back to 10 dp; called only from the play
        // click when this row was not the current music.
        val animator = ValueAnimator.ofInt(-51, 10)
        animator.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
            layoutParams.rightMargin = Math.round(value * useButton.context.resources.displayMetrics.density)
            useButton.requestLayout()
        }
        animator.duration = 200
        animator.start()
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_music
    }

    override fun bindView(root: View, adapter: IAdapter<Music>) {
        coverImage = root.findViewById(R.id.cover)
        coverMaskImage = root.findViewById(R.id.cover_mask)
        playButton = root.findViewById(R.id.play)
        playLabel = root.findViewById(R.id.play_label)
        loadingView = root.findViewById(R.id.loading)
        songNameText = root.findViewById(R.id.song_name)
        singerNameText = root.findViewById(R.id.singer_name)
        durationText = root.findViewById(R.id.duration)
        useButton = root.findViewById(R.id.use)
    }

    fun showLoading() {
        loadingView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the play button's space in the layout while the spinner
        // shows.
        playButton.visibility = View.INVISIBLE
        coverMaskImage.visibility = View.GONE
    }

    fun showPlayButton() {
        loadingView.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        playButton.setImageResource(R.drawable.music_cover_icon_play)
        playLabel.setText(R.string.music_play)
        coverMaskImage.visibility = View.GONE
    }

    fun showPauseButton() {
        loadingView.visibility = View.GONE
        playButton.visibility = View.VISIBLE
        playButton.setImageResource(R.drawable.music_cover_icon_pause)
        playLabel.setText(R.string.music_pause)
        // The cover mask is shown only in the pause (playing) state; the loading and play states
        // both hide it.
        coverMaskImage.visibility = View.VISIBLE
    }

    /**
     * With null music, only the stored reference changes; the views keep whatever the previous
     * binding showed.
     */
    fun bindMusic(music: Music?, position: Int) {
        this.music = music
        if (music != null) {
            Glide.with(activity)
                    .load(music.image)
                    .apply(RequestOptions.placeholderOf(R.drawable.music_cover_default))
                    .into(coverImage)
            if (playController.isCurrentMusic(music)) {
                // Registers this row with the controller as the one showing the current music,
                // since a list row may be rebound to different entries.
                playController.setItem(this)
                // state 2 means the music is still loading
                when (playController.getState()) {
                    2 -> showLoading()
                    // In state 3 the shown button depends on isPlaying; state 4 and any other
                    // value fall back to the play button.
                    3 -> {
                        if (playController.isPlaying()) {
                            showPauseButton()
                        } else {
                            showPlayButton()
                        }
                    }
                    4 -> showPlayButton()
                    else -> showPlayButton()
                }
                // The margin is set directly to 10 dp, with no animation, so a rebound current row
                // shows the use button already in place; other rows get -51 dp, which pushes it
                // off the edge.
                val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
                layoutParams.rightMargin = Math.round(10f * useButton.context.resources.displayMetrics.density)
                useButton.requestLayout()
            } else {
                showPlayButton()
                val layoutParams = useButton.layoutParams as RelativeLayout.LayoutParams
                layoutParams.rightMargin = Math.round(-51f * useButton.context.resources.displayMetrics.density)
                useButton.requestLayout()
            }
            playButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // A tap while this music is current and playing pauses it; every other case
                    // starts loading via playMusic.
                    if (playController.isCurrentMusic(music) && playController.isPlaying()) {
                        playController.pause()
                        showPlayButton()
                    } else {
                        // The use button slides in only when switching to a different music,
                        // because the current one already has it visible.
                        if (!playController.isCurrentMusic(music)) {
                            animateUseButtonIn()
                        }
                        showLoading()
                        // The listener swaps the spinner for the pause button on success or the
                        // play button on failure.
                        playController.playMusic(music, this@MusicItem, object : MusicListPlayController.OnMusicLoadListener {
                            override fun onMusicLoadSuccess() {
                                showPauseButton()
                            }

                            override fun onMusicLoadFail() {
                                showPlayButton()
                            }
                        })
                    }
                }
            })
            useButton.setOnClickListener { playOrDownload(music) }
            val singersBuilder = StringBuilder()
            // Each artist is followed by a space, so ["A", "B"] becomes "A B " with a trailing
            // space; a null or empty list leaves the text empty.
            music.artist?.let {
                if (!it.isEmpty()) {
                    for (artist: String in it) {
                        singersBuilder.append(artist)
                        singersBuilder.append(" ")
                    }
                }
            }
            singerNameText.text = singersBuilder.toString()
            songNameText.text = music.name
            // The stored duration is scaled by 1000 before formatting, e.g. 95 becomes 95000.
            durationText.text = DateUtils.formatDuration(music.duration * 1000)
        }
    }

    private fun playOrDownload(music: Music?) {
        if (downloading) {
            return
        }
        downloading = true
        // Requires non-null music; the assertion throws after downloading has already been set to
        // true.
        music!!
        if (music.haveCache()) {
            downloading = false
            // finalPath is preferred; filePath is used only when finalPath is null.
            EventBusHelper.post(CutMusicEvent(music, music.finalPath ?: music.filePath, fromCamera))
        } else if (NetworkUtil.isNetworkAvailable(BaseApplication.gContext)) {
            // The blocking progress dialog stays up until the download callback dismisses it.
            activity.showProgressDialog(activity.getString(R.string.music_downloading))
            downloader.download(music, object : DownObjectJob.IDownObjectFinishListener {
                override fun onDownObjectFinished(downloadable: IDownloadable?, result: Int) {
                    // The dialog and flag are reset for any result; results other than 2 or 3
                    // produce no event and no toast.
                    activity.dismissProgressDialog()
                    downloading = false
                    // 2: download finished, 3: download failed
                    if (result == 2) {
                        EventBusHelper.post(CutMusicEvent(music, music.finalPath ?: music.filePath, fromCamera))
                    } else if (result == 3) {
                        ToastUtils.show(R.string.music_download_failed)
                    }
                }
            })
        } else {
            // With no cache and no network, the flag is reset at once and the failure toast is
            // shown without trying a download.
            downloading = false
            ToastUtils.show(R.string.music_download_failed)
        }
        // Recorded once per call that passes the downloading guard, whichever branch ran; the
        // download branch records it before its callback fires.
        ActionTracker.trackEvent(activity.pageId, "220")
    }

    companion object {
    }
}
