/*
 * Records a dance video as a series of clips while a reference video plays, then joins the clips
 * and hands the result to the edit screen. A record tap either starts a countdown or calls
 * startRecording directly. A 10 ms timer then writes the live clip's duration and redraws the
 * progress bar until stopRecord or the length limit. Clips collect in recordedClips, and rollback
 * drops the newest one and rewinds the reference video to the new total. Finishing waits for the
 * recorder's onFinish if needed, then combines the clips at their speeds, mixes in audio taken
 * from audioSourcePath and opens VideoEditActivity. startRecording does nothing until
 * setRecordableRender supplies a recorder.
 */
package com.weibo.xvideo.camera.module.dance.segment

import android.content.DialogInterface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.florent37.viewanimator.ViewAnimator
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.lib.media.combine.MediaCombiner
import com.weibo.lib.media.record.IRecordListener
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.model.ShareInfo
import com.weibo.xvideo.camera.model.VideoEditConfig
import com.weibo.xvideo.camera.manager.ReportManager
import com.weibo.xvideo.camera.manager.media.MediaKit
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CountDownBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.DanceVideoBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SpeedBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.RecordLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.view.RecordProgressView
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import org.reactivestreams.Subscription

/**
 * The four share strings go unchanged into every ShareInfo built for the edit screen.
 * audioSourcePath is the file whose audio is extracted and mixed into the combined video.
 */
class DanceRecordSegment(
    activity: BaseActivity,
    data: CameraSegments,
    private val audioSourcePath: String?,
    private val shareDescription: String?,
    private val shareCoverUrl: String?,
    private val shareAuthor: String?,
    private val shareLink: String?,
) : BaseSegment<CameraSegments>(activity, data), RecordBridge, RecordLayoutProtocol {

    private var progressTimer: Timer? = null
    private var recorder: RecordableRender? = null
    /**
     * Set true by the recorder's onFinish and back to false by onStart; requestFinish combines at
     * once only while this is true.
     */
    private var recordFinished: Boolean = false
    /**
     * Marks a finish requested mid-recording, so onFinish starts combining once the recorder has
     * closed the clip file.
     */
    private var pendingSave: Boolean = false
    /**
     * Path of the last combined video. It is cleared whenever a clip is started, removed or
     * cleared, so combineAndEdit only reuses a file that matches the current clips.
     */
    private var outputPath: String? = null
    /**
     * Copy-on-write, so combineAndEdit, run through doAsync, iterates a snapshot while the main
     * thread may add or remove clips.
     */
    private val recordedClips = CopyOnWriteArrayList<VideoEditConfig>()
    /**
     * Sum of every clip's scaled duration in milliseconds, the live clip included. Scaled
     * durations of 2000 and 1500 give 3500, which is checked against progressView.maxDuration and
     * the 3000 threshold for the next button.
     */
    val totalDuration: Long
        get() = recordedClips.sumOf {
            it.getScaledDuration().toLong()
        }

    private var recordStartTime: Long = 0L
    private var countDownBridge: CountDownBridge? = null
    private var recordListener: OnRecordListener? = null
    /**
     * The clip being recorded; the progress timer writes its duration and both OnRecordListener
     * callbacks receive it.
     */
    private var currentClip: VideoEditConfig? = null
    private var danceVideoBridge: DanceVideoBridge? = null
    private var cameraBridge: CameraBridge? = null
    private var speedBridge: SpeedBridge? = null


    fun setRecordListener(listener: OnRecordListener) {
        recordListener = listener
    }

    fun setCountDownBridge(bridge: CountDownBridge) {
        countDownBridge = bridge
    }

    fun setDanceVideoBridge(bridge: DanceVideoBridge) {
        danceVideoBridge = bridge
    }

    fun setCameraBridge(bridge: CameraBridge) {
        cameraBridge = bridge
    }

    fun setSpeedBridge(bridge: SpeedBridge) {
        speedBridge = bridge
    }

    /**
     * Volatile because it is set on the doAsync thread and cleared in the subscribe callbacks;
     * while true a second combine request returns at once.
     */
    @Volatile
    private var saving = false

    private val recordButton: ImageView = activity.findViewById(R.id.record)
    private val progressView: RecordProgressView =
        activity.findViewById(R.id.record_progress)
    private val rollbackButton: TextView = activity.findViewById(R.id.rollback)
    private val nextButton: TextView = activity.findViewById(R.id.next)
    private val tipLayout: RelativeLayout = activity.findViewById(R.id.tip_layout)
    private val tipHand: ImageView = activity.findViewById(R.id.tip_hand)
    private val tipHotspot: ImageView = activity.findViewById(R.id.tip_hotspot)
    private var tipAnimator: ViewAnimator? = null

    /**
     * Debounce timestamps, one for start taps and one for stop taps, so a stop right after a start
     * is not blocked.
     */
    private var lastStartClickTime = 0L
    private var lastStopClickTime = 0L

    init {
        bindClickListeners()
    }

    /**
     * 判断开始按钮是否点击过快
     */
    private fun isStartClickTooFast(): Boolean {
        val currentTime = System.currentTimeMillis()
        // The timestamp is updated even when the tap is rejected, so taps 400 ms apart keep being
        // rejected until a gap of 500 ms or more occurs.
        val isFast = currentTime - lastStartClickTime < 500
        lastStartClickTime = currentTime
        return isFast
    }

    /**
     * 判断停止按钮是否点击过快
     */
    private fun isStopClickTooFast(): Boolean {
        val currentTime = System.currentTimeMillis()
        val isFast = currentTime - lastStopClickTime < 500
        lastStopClickTime = currentTime
        return isFast
    }

    /**
     * 绑定各个控件的点击监听。
     */
    private fun bindClickListeners() {
        recordButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // The comparison is false for a null recorder, so without one a tap falls to the
                // stop branch, which stopRecord then ignores.
                if (recorder?.isRecording() == false) {
                    // 开始录制
                    if (isStartClickTooFast()) return
                    // A nonzero countdown goes through the countdown first. Before the first clip,
                    // a playing reference video is paused and rewound to 0 so the countdown starts
                    // from the beginning.
                    if (countDownBridge?.getCountDownTime() != 0) {
                        if (isEmpty() && danceVideoBridge!!.isPlaying()) {
                            danceVideoBridge!!.pauseVideo()
                            danceVideoBridge!!.seekTo(0)
                        }
                        countDownBridge!!.startCountDown()
                    } else {
                        startRecording()
                    }
                } else {
                    // 停止录制
                    if (isStopClickTooFast()) return
                    stopRecord()
                }
            }
        })

        rollbackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // The confirm action is wired to the negative button and cancel to the positive
                // one; only the negative callback removes the clip.
                MessageDialog.builder(activity)
                    .setMessage(R.string.rollback_tips, Gravity.CENTER)
                    .setPositiveButton(R.string.cancel)
                    .setNegativeButton(
                        R.string.dialog_ok,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                dialog?.dismiss()
                                removeLastClip()
                            }
                        })
                    .setCancelable(false)
                    .create()
                    .show()
            }
        })

        // Next stays hidden and disabled until startRecording shows it and updateNextEnabled
        // enables it.
        nextButton.visibility = View.GONE
        nextButton.isEnabled = false
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                requestFinish()
            }
        })

        // 提示按钮
        updateTipVisibility()
        // Tapping the tip saves the hide flag in preferences, so the tip stays hidden on later
        // visits too.
        tipLayout.setOnClickListener {
            SpUtils.putBoolean(KEY_HIDE_TIP, true)
            updateTipVisibility()
        }
    }

    /**
     * Any running animator is cancelled before a new one starts, so repeated calls never stack
     * bounces. The hand bounces 10 dp forever, since repeatCount -1 means infinite and mode 2
     * reverses on each repeat.
     */
    private fun updateTipVisibility() {
        if (SpUtils.getBoolean(KEY_HIDE_TIP, false)) {
            tipLayout.visibility = View.GONE
            tipHotspot.visibility = View.INVISIBLE
            tipAnimator?.cancel()
        } else {
            tipLayout.visibility = View.VISIBLE
            tipHotspot.visibility = View.VISIBLE
            tipAnimator?.cancel()
            tipAnimator = ViewAnimator.animate(
                tipHand
            )
                .translationY(DensityUtils.dpToPx(10f).toFloat())
                .duration(250L)
                .decelerate()
                .repeatCount(-1)
                .repeatMode(2)
                .start()
        }
    }

    /**
     * 完成录制并触发合成。
     */
    private fun requestFinish() {
        // If the recorder has already finished, combining starts right away. Otherwise the flag
        // defers it to onFinish, after stopRecord asks the recorder to stop.
        if (recordFinished) {
            doAsync { combineAndEdit() }
        } else {
            pendingSave = true
            stopRecord()
        }
    }

    /**
     * 启动录制并配置对应的回调。
     */
    fun startRecording() {
        // Ignored while already recording, so a second start cannot replace the live clip.
        if (recorder != null && recorder?.isRecording() == false) {
            // The listener is replaced on each start; its callbacks read the fields current when
            // they fire.
            recorder?.setRecordListener(object : IRecordListener {
                override fun onStart() {
                    recordFinished = false
                    recordStartTime = System.currentTimeMillis()
                    startProgressTimer()
                    // The first start plays the reference video. If it is already playing, it is
                    // rewound to 0 instead.
                    if (!danceVideoBridge!!.isPlaying()) {
                        danceVideoBridge!!.startVideo()
                    } else {
                        danceVideoBridge!!.seekTo(0)
                    }
                    recordListener?.onRecordStart(currentClip!!)
                }

                override fun onStop() {
                }

                override fun onFinish() {
                    recordFinished = true
                    // 录制结束前已请求完成时，在此继续合成
                    if (pendingSave) {
                        pendingSave = false
                        doAsync { combineAndEdit() }
                    }
                }
            })

            // Local path for this clip, named by timestamp under storage directory 3. The field of
            // the same name is separately reset to null just below.
            val outputPath =
                "${Storage.getDirectory(3)}${CommonUtils.getTimestamp()}.mp4"
            rollbackButton.visibility = View.INVISIBLE
            nextButton.visibility = View.VISIBLE
            recordButton.visibility = View.VISIBLE
            Logger.logError(
                LOG_TAG,
                "录制文件路径:$outputPath 速度:${speedBridge?.getSpeed()}"
            )
            this@DanceRecordSegment.outputPath = null
            val clip = VideoEditConfig().apply {
                title = outputPath
                // Stores the inverse of the chosen speed: speed 2 gives 0.5, speed 0.5 gives 2,
                // and a missing speed bridge gives 1.
                speed = 1f / (speedBridge?.getSpeed() ?: 1f)
            }
            currentClip = clip
            // Added before recording begins, so totalDuration and the progress bar include the
            // live clip from the first tick.
            recordedClips.add(clip)
            // The beauty levels (white, buffing, face, eye), filter id and prop id, as BeautySegment
            // and PropSegment keep them.
            val renderState = data.renderState
            clip.apply {
                buffingLevel = renderState.buffingLevel
                eyeLevel = renderState.eyeLevel
                faceLevel = renderState.faceLevel
                whiteLevel = renderState.whiteLevel
                filterId = renderState.filter?.id
                propId = data.settings.baseResource?.id?.toInt()
                flashOn = cameraBridge?.isFlashOn()
                cameraFront = cameraBridge?.isCameraFront()
                speedType = speedBridge?.getSpeedType()
            }
            // Output path and the fixed 720x1280 size are set before startRecording.
            recorder?.setRecordOutputPath(outputPath)
            recorder?.setRecordSize(720, 1280)
            recorder?.startRecording()
            recordButton.isSelected = true
        }
    }

    /**
     * 停止录制，恢复按钮并通知回调。
     */
    override fun stopRecord() {
        // Acts only while recording, so repeated stop calls from the timer or the next button do
        // nothing after the first.
        if (recorder != null && recorder?.isRecording() == true) {
            // The timer is cancelled first, so the UI is refreshed below from the duration of the
            // last tick.
            cancelProgressTimer()
            updateNextEnabled()
            updateRecordParts()
            rollbackButton.visibility = View.VISIBLE
            danceVideoBridge?.pauseVideo()
            recorder?.stopRecording()
            recordButton.isSelected = false
            recordListener?.onRecordEnd(currentClip!!)
        }
    }

    /**
     * 在异步线程中合并视频与音乐，成功后进入编辑界面。
     */
    private fun combineAndEdit() {
        if (saving) {
            return
        }

        // Reuses the previous combined file when it still exists, skipping a new combine if no
        // clip changed since.
        if (!TextUtils.isEmpty(outputPath) && FileUtils.pathExists(outputPath)) {
            ReportManager.secondaryEffects = recordedClips
            activity.apply {
                VideoEditActivity.start(this, ShareInfo().apply {
                    title = outputPath!!
                    description = shareDescription
                    coverUrl = shareCoverUrl
                    author = shareAuthor
                    link = shareLink
                })
            }
        } else {
            // Set before the Flowable is built, so a second doAsync call during combining returns
            // at the guard.
            saving = true
            Flowable.create(object : FlowableOnSubscribe<String> {
                override fun subscribe(emitter: FlowableEmitter<String>) {
                    val currentTime = System.currentTimeMillis()
                    val outputPath =
                        "${Storage.getDirectory(3)}${CommonUtils.getTimestamp()}.mp4"
                    val videoPaths = ArrayList<String>()
                    val speedMap = HashMap<String, Float>()
                    // Paths are added in recording order, and each clip's speed is keyed by its
                    // timestamp-named path.
                    recordedClips.forEach {
                        videoPaths.add(it.title!!)
                        speedMap[it.title!!] = it.speed
                    }
                    var outputPathFinal =
                        MediaCombiner.combineVideos(videoPaths, speedMap, outputPath, activity)
                    val audioPath =
                        Storage.getDirectory(4) + CommonUtils.getTimestamp() + ".aac"
                    // A return of 0 counts as success. On failure the combined video is kept
                    // without mixed audio, and a null source becomes an empty path.
                    val result = MediaKit.extractAudio(audioSourcePath.orEmpty(), audioPath) == 0
                    if (result) {
                        outputPathFinal =
                            MediaCombiner.mixAudioIntoVideo(outputPathFinal, audioPath, activity)
                    }
                    emitter.onNext(outputPathFinal)
                    Logger.logError(
                        LOG_TAG,
                        "合成文件路径:$outputPathFinal 耗时:${System.currentTimeMillis() - currentTime}"
                    )
                    emitter.onComplete()
                }
            }, BackpressureStrategy.DROP)
                .compose(RxSchedulers.ioToMainTransformer())
                .doOnSubscribe(object : Consumer<Subscription> {
                    // The progress dialog shows on subscribe, and both the success and error
                    // consumers dismiss it.
                    override fun accept(t: Subscription) {
                        activity.showProgressDialog(R.string.combining)
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<String?> {
                    override fun accept(t: String?) {
                        this@DanceRecordSegment.saving = false
                        activity.dismissProgressDialog()
                        // An emitted path that does not exist counts as failure; only an existing
                        // file is stored in outputPath for reuse.
                        if (FileUtils.pathExists(t)) {
                            this@DanceRecordSegment.outputPath = t
                            ReportManager.secondaryEffects = recordedClips
                            activity.apply {
                                VideoEditActivity.start(this, ShareInfo().apply {
                                    title = t!!
                                    description = shareDescription
                                    coverUrl = shareCoverUrl
                                    author = shareAuthor
                                    link = shareLink
                                })
                            }
                        } else {
                            ToastUtils.show(R.string.record_video_failed)
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        // Clears saving on error too, so a failed combine can be tried again.
                        this@DanceRecordSegment.saving = false
                        activity.dismissProgressDialog()
                        ToastUtils.show(R.string.record_video_failed)
                    }
                })
        }
    }

    /**
     * 启动进度定时任务，根据录制进度刷新 UI。
     */
    private fun startProgressTimer() {
        progressTimer?.cancel()
        progressTimer = Timer()
        // Starts at once and ticks every 10 ms, each tick posting its work to the UI thread. When
        // the total passes maxDuration it calls requestFinish, which defers combining and stops
        // recording.
        progressTimer!!.schedule(object : TimerTask() {
            override fun run() {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (currentClip != null) {
                            currentClip!!.duration = System.currentTimeMillis() - recordStartTime
                            if (totalDuration > progressView.maxDuration) {
                                requestFinish()
                            } else {
                                updateNextEnabled()
                                updateRecordParts()
                            }
                        }
                    }
                })
            }
        }, 0, 10)
    }

    /**
     * 更新录制进度条的片段显示。
     */
    private fun updateRecordParts() {
        progressView.setRecordParts(recordedClips)
    }

    /**
     * 根据总时长动态刷新下一步按钮。
     */
    private fun updateNextEnabled() {
        // Enabled only above 3000 ms: a total of exactly 3000 keeps next disabled, while 3001
        // enables it.
        nextButton.isEnabled = totalDuration > 3000
    }

    /**
     * 停止并清理录制进度定时器。
     */
    private fun cancelProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    /**
     * Hides the three recording controls; showRecordBtn restores them according to the clip count.
     */
    override fun hideRecordBtn() {
        recordButton.visibility = View.GONE
        nextButton.visibility = View.GONE
        rollbackButton.visibility = View.GONE
    }

    override fun showRecordBtn() {
        // Rollback and next reappear only when at least one clip exists.
        if (recordedClips.isEmpty()) {
            rollbackButton.visibility = View.GONE
        } else rollbackButton.visibility = View.VISIBLE
        if (recordedClips.isEmpty()) {
            nextButton.visibility = View.GONE
        } else nextButton.visibility = View.VISIBLE
        recordButton.visibility = View.VISIBLE
    }

    /**
     * Callbacks raised with the current clip when the recorder reports onStart and when stopRecord
     * stops a recording.
     */
    interface OnRecordListener {
        fun onRecordStart(clip: VideoEditConfig)
        fun onRecordEnd(clip: VideoEditConfig)
    }

    /**
     * 删除最后一个录制片段并同步 UI 状态。
     */
    private fun removeLastClip(): Boolean {
        // Returns whether no clips remain; an empty list returns true and changes nothing.
        if (recordedClips.isEmpty()) {
            return true
        }
        outputPath = null
        recordedClips.removeAt(recordedClips.size - 1)
        // Rewinds the reference video to where the kept clips end: remaining scaled durations of
        // 4000 and 2500 seek to 6500.
        danceVideoBridge?.seekTo(totalDuration.toInt())
        updateNextEnabled()
        updateRecordParts()
        val isEmpty = recordedClips.isEmpty()
        if (isEmpty) {
            rollbackButton.visibility = View.INVISIBLE
            nextButton.isEnabled = false
            nextButton.visibility = View.GONE
        }
        return isEmpty
    }

    /**
     * 清空所有录制片段并复位进度视图。
     */
    fun clearRecording() {
        // Drops the cached combined file along with all clips, so the next finish always combines
        // again.
        outputPath = null
        recordedClips.clear()
        updateRecordParts()
        rollbackButton.visibility = View.INVISIBLE
        nextButton.isEnabled = false
        nextButton.visibility = View.GONE
        danceVideoBridge?.seekTo(0)
    }

    override fun isEmpty(): Boolean = recordedClips.isEmpty()

    override fun setRecordableRender(recorder: RecordableRender?) {
        this.recorder = recorder
    }

    /**
     * Sets the limit that the progress timer compares totalDuration against.
     */
    override fun setRecordMaxDuration(maxDuration: Float) {
        progressView.maxDuration = maxDuration
    }

    override fun isRecording(): Boolean {
        return recorder?.isRecording() == true
    }

    /**
     * Stops the endless hand animation when the segment stops.
     */
    override fun onStop() {
        super.onStop()
        tipAnimator?.cancel()
    }

    companion object {
        /**
         * Preference key that keeps the tip hidden once the user has tapped it.
         */
        private const val KEY_HIDE_TIP: String = "key_hide_tip"
        private const val LOG_TAG: String = "DanceRecordSegment"
    }
}
