/*
 * Drives playback of one video on a detail page: it loads a cover image, wires a TextureVideoView
 * to an ExoMediaPlayer, and decides when to start from the cache state, the network type and the
 * shared ResultCodes choice. The entry points are onCreate, onDisplayed, onUserVisibilityChanged,
 * EmptyEvent and taps, and all of them go through tryPlay. tryPlay resumes a player that is
 * already in playback state; otherwise it runs a StoryFactor through ActionRunner before
 * setupPlayer sets the data source. Progress and completion callbacks set flags that gate the
 * tracker and ActionReporter calls. onTeardown must run to release the player, unregister from
 * EventBus and drop pending callbacks.
 */
package com.weibo.xvideo.content.module.video.segment

import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.cd.base.media.MediaPlayerInterface
import com.weibo.cd.base.media.exo.ExoMediaPlayer
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.DateUtils
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ScalableTextureView
import com.weibo.cd.base.view.TextureVideoView
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.xvideo.base.manager.VideoCacheManager
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.manager.tracker.LogTracker
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.DownloadNextVideoEvent
import com.weibo.xvideo.content.event.EmptyEvent
import com.weibo.xvideo.content.event.GuideCameraEvent
import com.weibo.xvideo.content.event.GuideDoubleEvent
import com.weibo.xvideo.content.event.LockViewPagerEvent
import com.weibo.xvideo.content.event.VideoMuteEvent
import com.weibo.xvideo.content.manager.DownloadManager
import com.weibo.xvideo.content.manager.ResultCodes
import com.weibo.xvideo.content.manager.StoryFactor
import com.weibo.xvideo.content.module.video.VideoDetailData
import com.weibo.xvideo.content.module.video.protocol.VideoInteractProtocol
import com.weibo.xvideo.content.view.VideoProgressBar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * StatusVideo播放器段
 */
class VideoPlaySegment(activity: BaseActivity, fragment: BaseFragment, data: VideoDetailData) : BaseSegment<VideoDetailData>(activity, fragment, data) {
    companion object {
        /**
         * Minimum gap in milliseconds between the connectivity checks made from the loading
         * animation's update callback, measured against lastToastTime.
         */
        private const val LOAD_TOAST_INTERVAL = 1000

        /**
         * Taps closer together than this many milliseconds count as a double tap, because the
         * single-tap task is posted with this delay and cancelled by the next tap.
         */
        private const val CLICK_INTERVAL = 400
    }

    /**
     * Views are looked up once at construction; each non-null cast throws if the layout lacks the
     * id or holds another view type.
     */
    private val videoView = fragment.findViewById(R.id.video) as TextureVideoView

    private val coverView = fragment.findViewById(R.id.cover) as ImageView

    private val playButton = fragment.findViewById(R.id.play) as ImageView

    private val volumeButton = fragment.findViewById(R.id.volume) as TextView

    private val progressBar = fragment.findViewById(R.id.progressbar) as VideoProgressBar

    private val loadingView = fragment.findViewById(R.id.load_anim) as View

    /**
     * Kept so hideLoading can cancel the endlessly repeating pulse; stays null until
     * showLoadingAnimation gets past its cache check.
     */
    private var loadAnimator: ViewAnimator? = null

    /**
     * Every use goes through ?. so double taps, author and danmu updates do nothing until
     * setInteractProtocol is called.
     */
    private var interactProtocol: VideoInteractProtocol? = null

    /**
     * Counts taps since the last reset; a double tap or the single-tap task sets it back to 0.
     */
    private var clickCount = 0

    /**
     * Updated on ACTION_UP and read later by the double-tap branch.
     */
    private val touchPoint = PointF()

    /**
     * Set only in onDisplayed; until then tryPlay returns without doing anything.
     */
    private var prepared = false

    /**
     * Makes event "113" fire once per pass after 3000 ms of playback; completion clears it so each
     * loop can send it again.
     */
    private var statsReported = false

    /**
     * Set once playback passes 900 ms; hiding the page then sends one round of play reports and
     * clears it.
     */
    private var needsStatsFlush = false

    /**
     * True when tryPlay started a cached video and already posted DownloadNextVideoEvent, so
     * completion does not post it a second time.
     */
    private var autoPlayed = false

    /**
     * clear() is called before each use in tryPlay, then the factor and the setup action are added
     * and run.
     */
    private val actionManager = ActionRunner.newInstance()

    /**
     * Built on first need and reused, so repeated onDisplayed calls do not stack dialogs;
     * onTeardown cancels it.
     */
    private var playNetDialog: MessageDialog? = null

    /**
     * Starts at 0, so the first animation update performs the connectivity check at once.
     */
    private var lastToastTime = 0L

    /**
     * Holds the delayed cover hide posted by the info listener.
     */
    private val throttle = DelayHandler()

    init {
        // The cover is loaded as a Bitmap so its size can choose the scale type: a 1080x1920 image
        // gives rate 1.78 > 1.5 and CENTER_CROP, while a 1080x1080 image gives 1.0 and FIT_CENTER.
        // Zero sizes skip the division.
        Glide.with(activity as FragmentActivity)
                .asBitmap()
                .load(data.status.video?.imageUrl)
                .apply(RequestOptions().placeholder(R.drawable.bitmap2))
                .listener(object : RequestListenerImpl<Bitmap> {
                    override fun onComplete(o: Bitmap?, target: Target<Bitmap>?) {
                        if (o != null && o.width != 0 && o.height != 0) {
                            val rate = o.height.toFloat() / o.width
                            if (rate > 1.5f) {
                                //cover长宽比大于1.5，填充屏幕
                                coverView.scaleType = ImageView.ScaleType.CENTER_CROP
                            } else {
                                //cover长宽比小于等于1.5
                                coverView.scaleType = ImageView.ScaleType.FIT_CENTER
                            }
                        }
                    }
                })
                .into(coverView)
        videoView.setMediaPlayer(ExoMediaPlayer(activity))
        // Passing true keeps the play and volume buttons hidden. tryPlay then starts playback if
        // its guards allow, and the bar's max is set to the duration in milliseconds.
        videoView.setOnPreparedListener {
            hideLoading(true)
            tryPlay()
            progressBar.setMax(videoView.duration.toLong())
        }
        // An error hides the loading pulse and shows both buttons. The toast appears only when the
        // device is offline, and the cover is shown again over the failed video.
        videoView.setOnErrorListener { _: MediaPlayerInterface, _: Int, _: Int ->
            hideLoading(false)
            if (!NetworkUtils.isConnected(activity)) {
                ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            }
            coverView.visibility = View.VISIBLE
            true
        }
        videoView.setOnInfoListener { _: MediaPlayerInterface, _: Int, _: Int ->
            if (coverView.visibility == View.VISIBLE) {
                // On the first info callback the cover is hidden 200 ms later; throttle is reset
                // in onTeardown, which drops the pending hide.
                throttle.postDelayed({ coverView.visibility = View.GONE }, 200)
            }
            true
        }
        // Uses the same 1.5 threshold as the cover: a 720x1280 video gives 1.78 and is cropped to
        // fill, while a 1280x720 video gives 0.56 and is centered.
        videoView.setOnVideoSizeChangedListener { _: MediaPlayerInterface, width: Int, height: Int ->
            val rate = height.toFloat() / width
            if (rate > 1.5f) {
                //视频长宽比大于1.5，填充屏幕
                videoView.setScaleType(ScalableTextureView.ScaleType.CENTER_CROP)
            } else {
                //视频长宽比小于等于1.5
                videoView.setScaleType(ScalableTextureView.ScaleType.CENTER)
            }
        }
        // Position is in milliseconds. Any exception from the bar or tracker is caught and printed
        // so it does not escape the callback.
        videoView.setOnProgressUpdateListener { _: MediaPlayerInterface, position: Long ->
            try {
                progressBar.progress = position
                if (!needsStatsFlush && position > 900) {
                    needsStatsFlush = true
                }
                if (!statsReported && position > 3000) {
                    statsReported = true
                    // Any connection other than Wi-Fi is labelled "4G".
                    val network = if (NetworkUtils.isWifi(activity)) "wifi" else "4G"
                    ActionTracker.onEvent(fragment.pageId, "113", mapOf("play_net" to network))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Every tap first posts the guide-hide events and cancels the pending single tap, then
        // counts. Taps at 0 and 250 ms: the second removes the first task, the count reaches 2 and
        // doubleClick runs. Taps at 0 and 500 ms: the task already ran at 400 ms and reset the
        // count, so the second tap is a new single tap.
        videoView.setOnClickListener {
            reportPageView()
            videoView.removeCallbacks(singleClickTask)
            clickCount++
            if (clickCount == 2) {
                clickCount = 0
                interactProtocol?.doubleClick(touchPoint.x, touchPoint.y)
            } else {
                videoView.postDelayed(singleClickTask, CLICK_INTERVAL.toLong())
            }
        }
        // The toggle goes by the real volume. isSelected mirrors the muted state, is saved under
        // "key_is_mute" and is broadcast; this segment also receives its own VideoMuteEvent and
        // reapplies the same state.
        volumeButton.setOnClickListener {
            if (videoView.volume != 0f) {
                mute()
            } else {
                unmute()
            }
            SpUtils.putBoolean("key_is_mute", volumeButton.isSelected)
            EventBusUtils.post(VideoMuteEvent(volumeButton.isSelected))
        }
        // Applies the saved mute state before anything can start playing.
        restoreMuteState()
        videoView.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                //保存触摸点
                touchPoint.set(event.x, event.y)
            }
            // Returning false lets the click listener still receive the tap.
            false
        }
        EventBusUtils.register(this)
    }

    /**
     * Resets the bar. If storage permission is granted and the URL is cached, no pulse is shown;
     * the cache is consulted only with permission, matching setupPlayer's use of the proxy URL.
     * The non-null assertion throws when the status has no video.
     */
    private fun showLoadingAnimation() {
        progressBar.progress = 0L
        if (cn.ezandroid.ezpermission.Permission(*cn.ezandroid.ezpermission.Permission.STORAGE).available(activity)) {
            if (VideoCacheManager.isCached(data.status.video!!.url)) {
                //如果视频已缓存, 暂时不显示加载动画
                return
            }
        }
        // The pulse repeats until hideLoading cancels it. About once per LOAD_TOAST_INTERVAL an
        // update checks connectivity; when offline it shows the toast and resetPlayer stops the
        // player, which also hides the pulse.
        loadingView.visibility = View.VISIBLE
        //加载动画
        loadAnimator = ViewAnimator.animate(loadingView)
                .scaleX(0.5f, 1f)
                .alpha(0f, 1f, 0f)
                .duration(500L)
                .custom(AnimationListener.Update<View> { _, _ ->
                    //超过时间就提示
                    if (System.currentTimeMillis() - lastToastTime > LOAD_TOAST_INTERVAL) {
                        lastToastTime = System.currentTimeMillis()
                        if (!NetworkUtils.isConnected(activity)) {
                            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                            resetPlayer()
                        }
                    }
                }, 0f, 1f)
                .repeatCount(-1)
                .repeatMode(1)
                .start()
    }

    /**
     * playing=false also reveals the play and volume buttons; true leaves them as setupPlayer hid
     * them.
     */
    private fun hideLoading(playing: Boolean) {
        loadingView.visibility = View.GONE
        if (loadAnimator != null) {
            loadAnimator!!.cancel()
        }
        if (!playing) {
            //如果未开始播放，则显示视频播放按钮
            playButton.visibility = View.VISIBLE
            volumeButton.visibility = View.VISIBLE
        }
    }

    private fun unmute() {
        videoView.volume = 1f
        volumeButton.isSelected = false
    }

    private fun mute() {
        videoView.volume = 0f
        volumeButton.isSelected = true
    }

    /**
     * The default is false, so with nothing saved the video starts unmuted.
     */
    private fun restoreMuteState() {
        if (SpUtils.getBoolean("key_is_mute", false)) {
            mute()
        } else {
            unmute()
        }
    }

    fun setInteractProtocol(interactProtocol: VideoInteractProtocol) {
        this.interactProtocol = interactProtocol
    }

    /**
     * Applies a mute change posted by any segment, including this one, without writing the
     * preference again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoMuteEvent) {
        if (event.mIsMute) mute() else unmute()
    }

    /**
     * A retry hook: tryPlay's guards make this a no-op while the page is hidden, not resumed,
     * already playing or before onDisplayed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EmptyEvent) {
        tryPlay()
    }

    /**
     * Hiding pauses playback and, if the 900 ms flag is set, reports whole seconds. Duration 15000
     * ms at 6500 ms gives (15, 6): reportPlayNetStats sends nothing and reportPlayClick sends
     * "15,6". Showing cancels this URL's download, unlocks the pager and auto-plays when cached,
     * on Wi-Fi, or on mobile with secondCode. Unlike onDisplayed, it never opens the dialog.
     */
    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)
        if (!isVisibleToUser) {
            //暂停播放
            pausePlayer()
            // 统计
            if (needsStatsFlush) {
                needsStatsFlush = false
                reportPlayNetStats(videoView.duration / 1000, videoView.currentPosition / 1000)
                reportPlayClick(videoView.duration / 1000, videoView.currentPosition / 1000)
                reportPageView()
            }
        } else {
            //取消缓存当前任务
            DownloadManager.cancelDownload(data.status.video?.url ?: "")
            EventBusUtils.post(LockViewPagerEvent(false))
            //检查播放条件
            val url = data.status.video?.url ?: ""
            if (VideoCacheManager.isCached(url)) {
                //视频缓存了，允许自动播放
                tryPlay()
            } else if (NetworkUtils.isWifi(activity)) {
                //Wifi情况
                //Wifi情况下，如果在播放提示中选择的是不再提示，更新为一直自动播放
                if (ResultCodes.currentCode == ResultCodes.thirdCode) ResultCodes.currentCode = ResultCodes.firstCode
                tryPlay()
            } else if (NetworkUtils.isMobile(activity)) {
                //4G情况
                if (ResultCodes.currentCode == ResultCodes.secondCode) {
                    //4G播放情况
                    tryPlay()
                }
            }
        }
    }

    /**
     * The only place that sets prepared, so the first real start happens here or later.
     * ResultCodes.currentCode is read and written through the type, so a choice made in one
     * segment carries over to later ones. On mobile, thirdCode leaves the buttons showing with no
     * dialog, secondCode plays, and any other code opens the dialog.
     */
    fun onDisplayed() {
        prepared = true
        EventBusUtils.post(LockViewPagerEvent(false))
        reportViewClick()
        //检查播放条件
        val url = data.status.video?.url ?: ""
        if (VideoCacheManager.isCached(url)) {
            //视频缓存了，允许自动播放
            tryPlay()
        } else {
            if (NetworkUtils.isWifi(activity)) {
                //Wifi情况下，如果在播放提示中选择的是不再提示，更新为一直自动播放
                if (ResultCodes.currentCode == ResultCodes.thirdCode) ResultCodes.currentCode = ResultCodes.firstCode
                //Wifi情况
                tryPlay()
            } else if (NetworkUtils.isMobile(activity)) {
                //4G情况
                if (ResultCodes.currentCode == ResultCodes.thirdCode) {
                    hideLoading(false)
                    return
                }
                if (ResultCodes.currentCode == ResultCodes.secondCode) {
                    //如果是4G播放情况
                    tryPlay()
                } else {
                    // Positive stores secondCode and plays; negative stores thirdCode and shows
                    // the buttons. The dialog is not cancelable, so one of the two must be chosen.
                    if (playNetDialog == null) {
                        playNetDialog = MessageDialog.builder(activity)
                                .setMessage(R.string.video_play_net_tips, Gravity.CENTER)
                                .setCancelable(false)
                                .setPositiveButton(R.string.auto_play, { dialog, which ->
                                    dialog.dismiss()
                                    ResultCodes.currentCode = ResultCodes.secondCode
                                    tryPlay()
                                })
                                .setNegativeButton(R.string.no_auto_play, { dialog, which ->
                                    dialog.dismiss()
                                    ResultCodes.currentCode = ResultCodes.thirdCode
                                    hideLoading(false)
                                })
                                .create()
                    }
                    // The isShowing check stops a second show over an open dialog. pausePlayer
                    // runs either way, so a started video stops while the choice is pending.
                    if (!playNetDialog!!.isShowing) {
                        playNetDialog!!.showWithSystemWindow()
                    }
                    pausePlayer()
                }
            } else {
                //如果没有网络, 也就无需显示loading动画
                ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                hideLoading(false)
            }
        }
    }

    /**
     * Hides both buttons and shows the pulse. With storage permission it plays through the
     * VideoCacheManager proxy URL; without it, it plays the network URL directly. Looping is off
     * so that each completion passes through the listener below, which restarts and reports every
     * loop.
     */
    private fun setupPlayer() {
        showLoadingAnimation()
        playButton.visibility = View.GONE
        volumeButton.visibility = View.GONE
        val url = if (cn.ezandroid.ezpermission.Permission(*cn.ezandroid.ezpermission.Permission.STORAGE).available(activity)) {
            //需要存储权限，如果有了权限再获取代理
            VideoCacheManager.getProxyUrl(data.status.video!!.url)
        } else {
            //如果没有存储权限，就直接用网络url
            data.status.video!!.url
        }
        videoView.setDataSourceUri(activity, Uri.parse(url))
        videoView.setLooping(false)
        // Each completion clears statsReported and reports with position equal to duration, so
        // reportPlayNetStats sends "114": a 15 s video reports (15, 15). The restart, event "112",
        // next-video download and guide update run only while visible and resumed.
        videoView.setOnCompletionListener {
            statsReported = false
            reportPlayNetStats(videoView.duration / 1000,
                    videoView.duration / 1000)
            reportPlayClick(videoView.duration / 1000,
                    videoView.duration / 1000)
            if (isVisibleAndResumedState) {
                videoView.seekTo(0)
                videoView.play()
                //循环播放反馈
                val network = if (NetworkUtils.isWifi(activity)) "wifi" else "4G"
                ActionTracker.onEvent(fragment.pageId, "112", mapOf("play_net" to network))
                if (!autoPlayed) {
                    EventBusUtils.post(DownloadNextVideoEvent(fragment.pageId))
                }
                // 引导
                if (fragment.pageId == "1001") updateGuideState()
            }
        }
    }

    /**
     * When the player is not in playback state, the action runner gets a StoryFactor with
     * InvalidVideoToast; its action updates the author and calls setupPlayer, and the prepared
     * listener later calls tryPlay again to start playback. Otherwise, on page "1001" it waits
     * until "key_show_first_guide" is true, then plays and posts DownloadNextVideoEvent when the
     * file is cached.
     */
    private fun tryPlay() {
        if (!isVisibleAndResumedState || videoView.isPlaying() || !prepared) return
        if (isVideoStopped) {
            val storyFactor = StoryFactor(activity, data.status, InvalidVideoToast)
            actionManager.clear().addFactor(storyFactor).addAction(Action { interactProtocol?.updateAuthor(); setupPlayer() }).proceed()
        } else {
            if (fragment.pageId == "1001" && !SpUtils.getBoolean("key_show_first_guide", false)) {
                return
            }
            playButton.visibility = View.GONE
            volumeButton.visibility = View.GONE
            videoView.play()
            // Progress is in milliseconds: a fresh start or anything under 1000 ms gives 0 and
            // sends "112", while resuming at 4200 ms gives 4 and sends nothing.
            reportPlayNetStats(videoView.duration / 1000, progressBar.progress.toInt() / 1000)
            interactProtocol?.updateDanmuView()
            autoPlayed = false
            if (VideoCacheManager.isCached(data.status.video!!.url)) {
                EventBusUtils.post(DownloadNextVideoEvent(fragment.pageId))
                autoPlayed = true
            }
        }
    }

    /**
     * Declared after init but read only by the click listener, which runs after construction. It
     * runs 400 ms after a lone tap. For a non-local source while offline it only shows the buttons
     * and a toast; otherwise it toggles between tryPlay, which is subject to its guards, and pause
     * with both buttons shown.
     */
    private val singleClickTask = Runnable {
        clickCount = 0
        if (!videoView.isLocalSource() && !NetworkUtils.isConnected(activity)) {
            hideLoading(false)
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            return@Runnable
        }
        if (!videoView.isPlaying()) {
            tryPlay()
        } else {
            pausePlayer()
            playButton.visibility = View.VISIBLE
            volumeButton.visibility = View.VISIBLE
        }
    }

    private val isVisibleAndResumedState: Boolean
        get() = fragment.userVisibleHint && !fragment.isHidden && fragment.isResumed

    private val isVideoStopped: Boolean
        get() = !videoView.isInPlaybackState()

    private fun pausePlayer() {
        videoView.pause()
    }

    private fun resetPlayer() {
        // Reached from the loading pulse when the device goes offline; it also reveals the play
        // and volume buttons.
        hideLoading(false)
        videoView.stop()
    }

    private fun releasePlayer() {
        // Called only from onTeardown.
        hideLoading(false)
        videoView.release()
    }

    /**
     * Its tryPlay calls return at once unless onDisplayed has already set prepared. The lasting
     * effect here is the thirdCode-to-firstCode change on Wi-Fi.
     */
    override fun onCreate() {
        super.onCreate()
        if (VideoCacheManager.isCached(data.status.video?.url ?: "")) {
            //视频缓存了，允许自动播放
            tryPlay()
        } else if (NetworkUtils.isWifi(activity)) {
            //Wifi情况
            //Wifi情况下，如果在播放提示中选择的是不再提示，更新为一直自动播放
            if (ResultCodes.currentCode == ResultCodes.thirdCode) ResultCodes.currentCode = ResultCodes.firstCode
            tryPlay()
        }
    }

    override fun onPause() {
        super.onPause()
        pausePlayer()
    }

    /**
     * The player is released first, then the dialog is cancelled. Clearing throttle drops a
     * pending cover hide, and the download for this URL is cancelled.
     */
    override fun onTeardown() {
        super.onTeardown()
        releasePlayer()
        playNetDialog?.cancel()
        // Unregistering here pairs with the register call in init; events posted after onTeardown no
        // longer reach this segment.
        EventBusUtils.unregister(this)
        throttle.removeCallbacksAndMessages(null)
        DownloadManager.cancelDownload(data.status.video?.url ?: "")
    }

    /**
     * Runs after each completed loop on page "1001". The double-tap guide is flagged once the
     * first guide has been shown. The camera guide counts distinct lids in a string set, so
     * replays of the same video do not count twice. With A and B already saved, completing C makes
     * the size 3: the flag is set and the event posted, and the set is not saved again.
     */
    private fun updateGuideState() {
        val isShowDbClickGuide = SpUtils.getBoolean("key_is_show_double_click", false)
        val isShowCameraGuide = SpUtils.getBoolean("key_is_show_camera_click", false)
        val isShowFirstGuide = SpUtils.getBoolean("key_show_first_guide", false)
        if (!isShowDbClickGuide && isShowFirstGuide) {
            SpUtils.putBoolean("key_is_show_double_click", true)
            EventBusUtils.post(GuideDoubleEvent(true))
        }
        if (!isShowCameraGuide) {
            val complete = SpUtils.getStringSet("key_num_complete_play")
            complete.add(data.status.lid.toString())
            if (complete.size >= 3) {
                SpUtils.putBoolean("key_is_show_camera_click", true)
                EventBusUtils.post(GuideCameraEvent(true))
            } else {
                SpUtils.putStringSet("key_num_complete_play", complete)
            }
        }
    }

    /**
     * Called on every tap and from onUserVisibilityChanged; it does nothing outside page "1001".
     */
    private fun reportPageView() {
        if (fragment.pageId == "1001") {
            //点击屏幕隐藏拍摄及双击引导
            EventBusUtils.post(GuideCameraEvent(false))
            EventBusUtils.post(GuideDoubleEvent(false))
        }
    }

    /**
     * 上报view反馈
     */
    private fun reportViewClick() {
        // Sends tracker event "111", then an ActionReporter "view" for this lid and source; the
        // success and failure callbacks log true or false.
        ActionTracker.onEvent(fragment.pageId, "111")
        val actionParam = ActionParam()
        actionParam.type = "view"
        val itemInfo = ItemInfo()
        itemInfo.id = data.status.lid.toString()
        itemInfo.source = data.status.source
        ActionReporter.report(actionParam, itemInfo, {
            writeLog("view", data.status.lid, true)
        }, {
            writeLog("view", data.status.lid, false)
        })
    }

    /**
     * 上报视频播放反馈
     */
    private fun reportPlayClick(duration: Int, position: Int) {
        val actionParam = ActionParam()
        actionParam.type = "play"
        // Whole seconds joined by a comma, for example "15,6".
        actionParam.param = "$duration,$position"
        val itemInfo = ItemInfo()
        itemInfo.id = data.status.lid.toString()
        itemInfo.source = data.status.source
        ActionReporter.report(actionParam, itemInfo, {
            writeLog("play", data.status.lid, true)
        }, {
            writeLog("play", data.status.lid, false)
        })
    }

    /**
     * Builds one comma-separated line of timestamp, lid, uid ("0" when logged out), device id,
     * type and outcome, for example time,42,0,id,view,false, and passes it to LogTracker.
     */
    private fun writeLog(type: String, lid: Long, state: Boolean) {
        val builder = StringBuilder()
        builder.append(DateUtils.formatByPattern("yyyy-MM-dd_HH:mm:ss:SSS"))
        builder.append(",")
        builder.append(lid)
        builder.append(",")
        builder.append(if (LoginManager.isLoggedIn) LoginManager.uid else "0")
        builder.append(",")
        builder.append(AppUtil.getUniqueId())
        builder.append(",")
        builder.append(type)
        builder.append(",")
        builder.append(state)
        LogTracker.getLazyInstance().log(builder.toString())
    }

    /**
     * 上报视频播放的网络状态
     */
    private fun reportPlayNetStats(duration: Int, playPosition: Int) {
        // Only two cases send anything: position 0 sends "112", and position equal to duration
        // sends "114". Callers pass truncated seconds, so a 15800 ms video at completion gives
        // (15, 15) and counts as finished.
        var network = ""
        if (playPosition == 0) {//播放前为0
            network = if (NetworkUtils.isWifi(activity)) "wifi" else "4G"
            ActionTracker.onEvent(fragment.pageId, "112", mapOf("play_net" to network))
        } else if (duration == playPosition) {//播放完成
            network = if (NetworkUtils.isWifi(activity)) "wifi" else "4G"
            ActionTracker.onEvent(fragment.pageId, "114", mapOf("play_net" to network))
        }
    }
}
