/*
 * Drives segmented camera recording: each recorder start appends a new clip config to an ordered
 * part list, a 10 ms timer stamps the live clip's duration onto it, and stop, rollback and finish
 * all work on that list. The record button toggles between starting (directly or through the
 * countdown bridge) and stopping, and each side has its own debounce. Finishing waits for the
 * recorder's onFinish callback, then combines all parts at their speeds, mixes in the chosen music
 * and opens the editor on the result. The recorder and bridges arrive through setters after
 * construction; until setRecordableRender supplies a recorder, record clicks do nothing.
 */
package com.weibo.xvideo.camera.module.camera.segment

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.lib.media.combine.MediaCombiner
import com.weibo.lib.media.record.IRecordListener
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.extend.runAsync
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.ReportManager
import com.weibo.xvideo.camera.manager.media.MediaKit
import com.weibo.xvideo.camera.manager.render.AudioEffectProcessor
import com.weibo.xvideo.camera.model.ShareInfo
import com.weibo.xvideo.camera.model.VideoEditConfig
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CountDownBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SpeedBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.RecordLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraSegments
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.view.RecordProgressView
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.reactivestreams.Subscription
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class CameraRecordSegment(
    activity: BaseActivity,
    data: CameraSegments,
    private var sourceId: String?,
    private var sourceTag: String?
) : BaseSegment<CameraSegments>(activity, data), RecordBridge, RecordLayoutProtocol {

    private var musicPlayer: MusicPlayerBridge? = null
    private var musicLayout: MusicLayoutProtocol? = null
    private var cameraBridge: CameraBridge? = null
    private var countDownBridge: CountDownBridge? = null
    private var speedBridge: SpeedBridge? = null
    private var propBridge: PropBridge? = null

    private var recorder: RecordableRender? = null

    private var recordListener: OnRecordListener? = null
    private var progressTimer: Timer? = null

    private val recordButton = activity.findViewById<ImageView>(R.id.record)
    private val progressView = activity.findViewById<RecordProgressView>(R.id.record_progress)
    private val rollbackButton = activity.findViewById<TextView>(R.id.rollback)
    private val nextButton = activity.findViewById<TextView>(R.id.next)

    /**
     * Parts are kept in recording order, and the progress view, the export and the music seek all
     * read them in that order. Copy-on-write means the export's loop and the totalDuration sum
     * each iterate a snapshot, even if the UI removes a part meanwhile.
     */
    private val recordParts = CopyOnWriteArrayList<VideoEditConfig>()
    private var currentClip: VideoEditConfig? = null
    /**
     * Path of the last combined file. It is reused by exportAndEdit until a new start, a rollback
     * or a reset clears it, so the next export recombines.
     */
    private var videoPath: String? = null
    /**
     * Start and stop keep separate timestamps, so a stop tap right after a start is not swallowed
     * by the start's debounce.
     */
    private var lastStartClickTime: Long = 0
    private var lastStopClickTime: Long = 0

    companion object {
        const val TAG = "CameraRecordSegment"
    }

    fun setRecordListener(recordListener: OnRecordListener) {
        this.recordListener = recordListener
    }

    fun setCountDownBridge(countDown: CountDownBridge) {
        this.countDownBridge = countDown
    }

    fun setMusicLayout(musicLayout: MusicLayoutProtocol) {
        this.musicLayout = musicLayout
    }

    fun setMusicPlayer(musicPlayer: MusicPlayerBridge) {
        this.musicPlayer = musicPlayer
    }

    fun setSpeedBridge(speedBridge: SpeedBridge) {
        this.speedBridge = speedBridge
    }

    fun setCameraBridge(cameraBridge: CameraBridge) {
        this.cameraBridge = cameraBridge
    }

    fun setPropBridge(propBridge: PropBridge) {
        this.propBridge = propBridge
    }


    /**
     * Every call updates the timestamp, even a rejected one, so steady tapping keeps being
     * rejected. Taps at 0, 400 and 800 ms: the first passes, 400 is rejected and becomes the new
     * reference, and 800 is only 400 ms later, so it is rejected too.
     */
    private fun isStartClickTooFast(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastStartClickTime < 500) {
            lastStartClickTime = currentTime
            return true
        }
        lastStartClickTime = currentTime
        return false
    }

    private fun isStopClickTooFast(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastStopClickTime < 500) {
            lastStopClickTime = currentTime
            return true
        }
        lastStopClickTime = currentTime
        return false
    }

    init {
        initListeners()
    }

    private fun initListeners() {
        recordButton.setOnClickListener {
            val recorder = recorder
            // With no recorder, or while it is recording, the tap goes to the stop branch;
            // stopRecord itself does nothing without an active recording.
            if (recorder != null && !recorder.isRecording) {
                if (!isStartClickTooFast()) {
                    // A countdown time of zero starts at once; any other value lets the countdown
                    // bridge trigger the start later.
                    if (countDownBridge?.getCountDownTime() == 0) {
                        startRecord()
                    } else {
                        countDownBridge!!.startCountDown()
                    }
                }
            } else {
                if (!isStopClickTooFast()) {
                    stopRecord()
                }
            }
        }

        rollbackButton.setOnClickListener {
            MessageDialog.builder(mActivity)
                .setMessage(R.string.rollback_tips, 17)
                .setPositiveButton(R.string.cancel)
                .setNegativeButton(R.string.dialog_ok) { dialog, _ ->
                    dialog.dismiss()
                    deleteLastPart()
                    ActionTracker.onEvent("1018", "214")
                }
                .setCancelable(false)
                .create()
                .show()
        }
        nextButton.isEnabled = false
        nextButton.setOnClickListener {
            finishRecording()
        }
    }

    private var renderer: AudioEffectProcessor? = null

    /**
     * Set by the recorder's onFinish and cleared by onStart. It tells finishRecording whether the
     * last file is complete.
     */
    private var recordFinished = false
    /**
     * Set when Next is pressed mid-recording, so that onFinish runs the export once the file is
     * written.
     */
    private var stopPending = false

    override fun onTeardown() {
        super.onTeardown()
        renderer?.flush()
    }

    /**
     * Export must not run on a clip still being written. If onFinish has already fired, export
     * now; otherwise ask for a stop and leave the export to onFinish.
     */
    private fun finishRecording() {
        if (recordFinished) {
            runAsync { exportAndEdit() }
        } else {
            stopPending = true
            stopRecord()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen ends the current part, which keeps its file and stays in the list.
        if (recorder != null && recorder!!.isRecording) {
            stopRecord()
        }
    }

    fun startRecord() {
        // The processor stays bound to the recorder present at its first start;
        // setRecordableRender clears it, so the next start makes a new one.
        if (renderer == null) {
            // The processor is bound to the recorder present at its first start; a new recorder
            // (setRecordableRender) gets a new one.
            renderer = AudioEffectProcessor(recorder)
        }
        if (recorder != null && !recorder!!.isRecording) {
            recorder?.setRecordListener(object : IRecordListener {
                override fun onStart() {
                    recordFinished = false
                    recordStartTime = System.currentTimeMillis()
                    startProgressTimer()
                    // With earlier parts, the music seeks to their summed scaled duration, so the
                    // track goes on from where the previous clip ended.
                    if (recordParts.size > 0) {
                        musicPlayer?.seekTo(totalDuration.toInt())
                    } else {
                        musicPlayer?.seekTo(0)
                    }
                    musicPlayer?.start()
                    if (null != recordListener) {
                        recordListener!!.onRecordStart(currentClip!!)
                    }
                }

                override fun onFinish() {
                    recordFinished = true
                    if (stopPending) {
                        stopPending = false
                        runAsync { exportAndEdit() }
                    }
                }

                override fun onStop() {
                }
            })
            // Each part goes to its own timestamped mp4 file. That path becomes the clip's title,
            // which the export later uses as both file and speed-map key.
            val outputPath = Storage.getDirectory(3) + CommonUtils.getTimestamp() + ".mp4"
            rollbackButton.visibility = View.INVISIBLE
            nextButton.visibility = View.VISIBLE
            recordButton.visibility = View.VISIBLE
            Logger.logInfo(TAG, "录制文件路径:" + outputPath + " 速度:" + speedBridge?.getSpeed())
            // A new part makes any earlier combined file stale.
            videoPath = null
            currentClip = VideoEditConfig()
            currentClip!!.title = (outputPath)
            currentClip!!.speed = (speedBridge?.getSpeed() ?: 1.0f)
            // The clip is added before the recorder starts, so the timer and stopRecord see it as
            // the last part.
            recordParts.add(currentClip!!)
            currentClip!!.buffingLevel = (data.renderState.buffingLevel)
            currentClip!!.eyeLevel = (data.renderState.eyeLevel)
            currentClip!!.faceLevel = (data.renderState.faceLevel)
            currentClip!!.whiteLevel = (data.renderState.whiteLevel)
            // The filter id, prop id, flash state, camera facing and speed type, which
            // ReportManager reports for the first clip.
            currentClip!!.filterId = data.renderState.filter?.id
            currentClip!!.propId = data.settings.baseResource?.id?.toInt()
            currentClip!!.flashOn = (cameraBridge?.isFlashOn())
            currentClip!!.cameraFront = (cameraBridge?.isCameraFront())
            currentClip!!.speedType = (speedBridge?.getSpeedType())
            val voice = propBridge?.getVoice()
            // A missing voice, or one with both pitch and tempo at zero, removes the effect
            // encoder; any other pair is passed on as tempo and pitch.
            if (voice == null || (voice.pitch == 0f && voice.tempo == 0f)) {
                renderer?.removeEncoder()
            } else {
                renderer?.setPlaybackParams(voice.tempo, voice.pitch)
            }
            recorder?.setRecordOutputPath(outputPath)
            // Output is always requested at 720x1280, whatever the preview size.
            recorder?.setRecordSize(720, 1280)
            recorder?.startRecording()
            recordButton.isSelected = (true)
        }
    }

    private var recordStartTime: Long = 0

    override fun stopRecord() {
        // Does nothing unless a recording is running, so the repeated calls from onPause, the
        // record button and finishRecording are harmless.
        if (recorder != null && recorder!!.isRecording) {
            // The timer is cancelled first, so no tick can change the clip's duration after the
            // final button and progress update below.
            cancelProgressTimer()
            updateNextButton()
            updateRecordParts()
            musicPlayer?.pause()
            rollbackButton.visibility = View.VISIBLE
            recorder?.stopRecording()
            recordButton.isSelected = (false)
            // Called after stopRecording has been requested, not after onFinish, so the clip's
            // file may still be open.
            recordListener?.onRecordEnd(currentClip!!)
        }
    }

    /**
     * Stops a second export while one is combining. It is set before the Flowable is built and
     * cleared in both the success and the error callback.
     */
    @Volatile
    private var combining = false

    /**
     * 将多段视频合成一段
     */
    private fun exportAndEdit() {
        if (combining) return
        // Re-entering Next without any change to the parts skips recombination and opens the
        // editor on the existing file.
        if (!TextUtils.isEmpty(videoPath) && FileUtils.pathExists(videoPath)) {
            ReportManager.mainEffects = recordParts
            val share = ShareInfo()
            share.title = videoPath
            share.description = musicPlayer?.getMusicId()
            share.coverUrl = musicPlayer?.getMusicCover()
            share.author = sourceId
            share.link = sourceTag
            VideoEditActivity.start(mActivity, share)
            return
        }
        combining = true
        Flowable.create(FlowableOnSubscribe<String> { emitter ->
            val startTime = System.currentTimeMillis()
            val videos = ArrayList<String>()
            val speeds = HashMap<String, Float>()
            // Videos are combined in recording order, and each one's speed is looked up by its
            // file path.
            for (clip in recordParts) {
                videos.add(clip.title!!)
                speeds[clip.title!!] = (clip.speed)
            }
            val path = Storage.getDirectory(3) + CommonUtils.getTimestamp() + ".mp4"
            var tmpPath = MediaCombiner.combineVideos(videos, speeds, path, mActivity)
            // If combining fails, an empty path is emitted, and the subscriber's existence check
            // turns it into the failure toast.
            if (!TextUtils.isEmpty(tmpPath)) {
                // named apart from the combined file, which may carry the same millisecond
                val outputPath = Storage.getDirectory(3) + CommonUtils.getTimestamp() + "_mix.mp4"
                // Mixes the selected music into the combined file. The last argument is true only
                // when no music path is set.
                val processed = MediaKit.exportMedia(
                    mActivity,
                    tmpPath,
                    outputPath,
                    musicPlayer?.getMusicPath(),
                    TextUtils.isEmpty(musicPlayer?.getMusicPath())
                )
                // If mixing fails, the unmixed combined file is still used.
                if (processed) {
                    tmpPath = outputPath
                }
            } else {
                tmpPath = ""
            }
            emitter.onNext(tmpPath)
            Logger.logInfo(TAG, "合成文件路径:" + tmpPath + " 耗时:" + (System.currentTimeMillis() - startTime))
            emitter.onComplete()
        }, BackpressureStrategy.DROP)
            .compose(RxSchedulers.ioToMainTransformer())
            .doOnSubscribe(Consumer<Subscription> { mActivity.showProgressDialog(R.string.combining) })
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<String> { filename ->
                combining = false
                mActivity.dismissProgressDialog()
                if (FileUtils.pathExists(filename)) {
                    // The result is cached so a later Next with unchanged parts skips combining.
                    this.videoPath = filename
                    ReportManager.mainEffects = recordParts
                    val share = ShareInfo()
                    share.title = filename
                    share.description = musicPlayer?.getMusicId()
                    share.coverUrl = musicPlayer?.getMusicCover()
                    share.author = sourceId
                    share.link = sourceTag
                    VideoEditActivity.start(mActivity, share)
                } else {
                    ToastUtils.showToast(R.string.record_video_failed)
                }
            }, Consumer<Throwable> {
                combining = false
                mActivity.dismissProgressDialog()
                ToastUtils.showToast(R.string.record_video_failed)
            })
    }

    private fun startProgressTimer() {
        cancelProgressTimer()
        progressTimer = Timer()
        // Fires at once and then every 10 ms. Each tick hops to the UI thread, because it touches
        // views and the clip list.
        progressTimer!!.schedule(object : TimerTask() {
            override fun run() {
                mActivity.runOnUiThread {
                    if (null == currentClip) return@runOnUiThread
                    // Duration is wall-clock time since onStart; totalDuration then scales it by
                    // the clip's speed.
                    currentClip!!.duration = (System.currentTimeMillis() - recordStartTime)
                    // Passing the progress view's maximum ends the session through
                    // finishRecording, which stops the recorder and leaves the export to run from
                    // onFinish.
                    if (totalDuration > progressView.maxDuration) {
                        finishRecording()
                    } else {
                        updateNextButton()
                        updateRecordParts()
                    }
                }
            }
        }, 0, 10)
    }

    private fun updateRecordParts() {
        progressView.setRecordParts(recordParts)
    }

    private fun updateNextButton() {
        // The comparison is strict. Parts with scaled durations of 1800 and 1500 (3300) enable
        // Next, while 1500 and 1500 (3000) do not.
        nextButton.isEnabled = (totalDuration > 3000)
    }

    private fun cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer!!.cancel()
            progressTimer = null
        }
    }

    /**
     * Each part's scaled duration is cut to Long before summing, so fractions are dropped per
     * part. The last part counts too, including while it is still recording.
     */
    val totalDuration: Long
        get() = recordParts.map { it.getScaledDuration().toLong() }.sum()

    override fun hideRecordBtn() {
        recordButton.visibility = (View.GONE)
        nextButton.visibility = (View.GONE)
        rollbackButton.visibility = (View.GONE)
    }

    override fun showRecordBtn() {
        // The music choice can change only before the first part; once parts exist, the music
        // button stays hidden.
        if (recordParts.isEmpty()) {
            musicLayout?.showMusicBtn()
        } else {
            musicLayout?.hideMusicBtn()
        }
        if (recordParts.isEmpty()) {
            rollbackButton.visibility = (View.GONE)
        } else {
            rollbackButton.visibility = (View.VISIBLE)
        }
        nextButton.isEnabled = (totalDuration > 3000)
        nextButton.visibility = (View.VISIBLE)
        recordButton.visibility = (View.VISIBLE)
    }

    /**
     * Clears the parts and the UI only. It does not touch the recorder, so callers should stop any
     * recording first.
     */
    fun resetRecord() {
        videoPath = null
        recordParts.clear()
        updateRecordParts()
        musicLayout?.showMusicBtn()
        rollbackButton.visibility = (View.INVISIBLE)
        nextButton.isEnabled = (false)
        nextButton.visibility = (View.VISIBLE)
    }

    override fun isEmpty(): Boolean {
        return recordParts.isEmpty()
    }

    /**
     * @return true 没有数据
     */
    private fun deleteLastPart(): Boolean {
        // Returns true both when there was nothing to remove and when the removed part was the
        // last one.
        if (recordParts.isEmpty()) {
            return true
        }
        videoPath = null
        // Only the newest part is dropped from the list; the list keeps its recording order.
        recordParts.removeAt(recordParts.size - 1)
        updateNextButton()
        updateRecordParts()
        val isEmpty = recordParts.isEmpty()
        if (isEmpty) {
            musicLayout?.showMusicBtn()
            rollbackButton.visibility = (View.INVISIBLE)
            nextButton.isEnabled = (false)
            nextButton.visibility = (View.VISIBLE)
        }
        return isEmpty
    }

    override fun setRecordableRender(recorder: RecordableRender?) {
        // Clearing the processor makes the next startRecord bind a new AudioEffectProcessor to
        // this recorder.
        this.recorder = recorder
        renderer = null
    }

    override fun isRecording(): Boolean {
        // The elvis operator binds tighter than ==, so the result is false when there is no
        // recorder.
        return recorder?.isRecording ?: false == true
    }

    override fun setRecordMaxDuration(maxDuration: Float) {
    }

    /**
     * Both callbacks receive the same clip instance that was appended to the part list.
     * onRecordStart fires from the recorder's onStart callback, and onRecordEnd fires after a stop
     * is requested.
     */
    interface OnRecordListener {
        fun onRecordStart(part: VideoEditConfig)
        fun onRecordEnd(part: VideoEditConfig)
    }
}
