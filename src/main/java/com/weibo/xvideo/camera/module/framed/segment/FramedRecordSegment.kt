/*
 * Records a framed video as a list of clips, with a shutter, a rollback button and a next button,
 * and then passes the joined result to the edit screen. Each clip is started through the attached
 * RecordableRender. The render's listener callbacks run a 10 ms progress timer and update
 * partList, which the progress view, the next button and the total-duration limit all read.
 * Finishing waits for the render's onFinish, via recordFinished and stopPending, before
 * submitRecording runs. That method joins the clips at their speeds and adds the sample video's
 * audio on an IO thread, or reuses recordPath. The bridges and the music layout are set after
 * construction and are read through nullable fields.
 */
package com.weibo.xvideo.camera.module.framed.segment

import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.network.request.CustomSchedulers
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.dialog.SimpleAlertDialog
import com.weibo.lib.media.combine.Combiner
import com.weibo.lib.media.record.IRecordListener
import com.weibo.lib.media.record.RecordableRender
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.extend.Flowables
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.util.Storage
import com.weibo.xvideo.base.util.getTimestamp
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.RecordPart
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.manager.CameraActionManager
import com.weibo.xvideo.camera.manager.media.MediaKit
import com.weibo.xvideo.camera.manager.render.AudioEffectProcessor
import com.weibo.xvideo.camera.module.common.protocol.bridge.CameraBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.CountDownBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.RecordBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SampleVideoBridge
import com.weibo.xvideo.camera.module.common.protocol.bridge.SpeedBridge
import com.weibo.xvideo.camera.module.common.protocol.layout.MusicLayoutProtocol
import com.weibo.xvideo.camera.module.common.protocol.layout.RecordLayoutProtocol
import com.weibo.xvideo.camera.module.common.segment.CameraBridgeData
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import com.weibo.xvideo.camera.view.CameraTypeAdapter
import com.weibo.xvideo.camera.view.CameraTypeGallery
import com.weibo.xvideo.camera.view.RecordProgressView
import com.weibo.xvideo.camera.view.ShutterView
import io.reactivex.BackpressureStrategy
import io.reactivex.FlowableOnSubscribe
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Builds on the views looked up in the activity and on the shared CameraBridgeData; sampleVideo is
 * the file whose audio track is muxed into the joined video, and challenge is passed through to
 * the edit screen.
 */
class FramedRecordSegment(
    activity: BaseActivity,
    data: CameraBridgeData,
    private val sampleVideo: String?,
    private val challenge: Challenge?
) : BaseSegment<CameraBridgeData>(activity, data), RecordBridge, RecordLayoutProtocol {
    private val shutterView: ShutterView = activity.findViewById(R.id.shutter_view)
    private val progressView: RecordProgressView = activity.findViewById(R.id.record_progress)
    private val rollbackView: TextView = activity.findViewById(R.id.rollback)
    private val nextView: TextView = activity.findViewById(R.id.next)
    private val cameraTypeGallery: CameraTypeGallery = activity.findViewById(R.id.camera_type_tab)
    private val dotView: ImageView = activity.findViewById(R.id.dot)

    // 相机类型：0-关闭长按，1-开启长按
    private var cameraType: Int = PreferenceUtil.getInt("type_camera_press", 0)
    /**
     * Created in initViews and kept only as the gallery's adapter.
     */
    private var cameraTypeAdapter: CameraTypeAdapter? = null

    /**
     * Time of the last shutter press seen by isShutterDebounced; it starts at 0, so the first
     * press is never debounced.
     */
    private var lastShutterClickTime: Long = 0
    /**
     * Time of the last shutter release seen by isRollbackDebounced, despite its name.
     */
    private var lastRollbackClickTime: Long = 0

    // 录制的视频信息
    private val partList = CopyOnWriteArrayList<RecordPart>()
    /**
     * The clip most recently started; the progress timer writes its durationMs while recording.
     */
    private var currentPart: RecordPart? = null
    /**
     * A fresh Timer is made for each clip and cancelled when the render reports onStop.
     */
    private var timer: Timer? = null
    /**
     * Wall-clock start of the current clip; the clip's durationMs is now minus this value.
     */
    private var recordStartTime: Long = 0
    /**
     * Stays true while a combine job runs, so that repeated submits are ignored until it succeeds
     * or fails.
     */
    private var isCombining: Boolean = false
    /**
     * Path of the last joined video. It is cleared whenever the clips change (new clip, rollback,
     * clear), so a stale joined file is never reused.
     */
    private var recordPath: String? = null

    private var recordListener: OnRecordListener? = null

    private var musicLayoutProtocol: MusicLayoutProtocol? = null
    private var sampleVideoBridge: SampleVideoBridge? = null
    private var cameraBridge: CameraBridge? = null
    private var countDownBridge: CountDownBridge? = null
    private var speedBridge: SpeedBridge? = null
    private var propBridge: PropBridge? = null

    /**
     * Supplied through setRecordableRender; every record action does nothing while this is null.
     */
    private var recordableRender: RecordableRender? = null
    /**
     * Made lazily on the first startRecord from the render current at that moment, and flushed in
     * onDestroy.
     */
    private var soundTouchController: AudioEffectProcessor? = null

    /**
     * Lets the owner react when the render reports that a clip started or stopped.
     */
    interface OnRecordListener {
        fun onRecordStart()
        fun onRecordEnd()
    }

    init {
        initViews()
    }

    /**
     * Ties cameraType to the gallery and the long-press mode, and wires the shutter, rollback and
     * next buttons.
     */
    private fun initViews() {
        cameraTypeAdapter = CameraTypeAdapter(mActivity)
        cameraTypeGallery.adapter = cameraTypeAdapter
        // Position 0 means taps start and stop a clip; any other value turns on long-press
        // recording.
        if (cameraType == 0) {
            cameraTypeGallery.setSelection(0)
            shutterView.setEnableLongPress(false)
        } else {
            cameraTypeGallery.setSelection(1)
            shutterView.setEnableLongPress(true)
        }
        // Persists the choice under the same preference key read at construction, so the mode
        // survives a restart.
        cameraTypeGallery.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    cameraType = 0
                    PreferenceUtil.putInt("type_camera_press", 0)
                    shutterView.setEnableLongPress(false)
                    ActionTracker.trackEvent("1034", "271")
                } else {
                    cameraType = 1
                    PreferenceUtil.putInt("type_camera_press", 1)
                    shutterView.setEnableLongPress(true)
                    ActionTracker.trackEvent("1034", "272")
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        // onStart and onStop come from the ShutterView for a press and a release, or for a tap to
        // start and a tap to stop.
        shutterView.setShutterClickListener(object : ShutterView.ShutterClickListener {
            override fun onStart() {
                // Ignores the press when no render is attached or a clip is already running, and
                // resets the shutter look.
                if (recordableRender == null || recordableRender!!.isRecording) {
                    shutterView.setRecordingIdle()
                    return
                }
                // Presses within 500 ms of the previous one are dropped.
                if (isShutterDebounced()) {
                    shutterView.setRecordingIdle()
                    return
                }
                // Once the limit has been passed, a press finishes and submits instead of starting
                // another clip.
                if (totalDuration() > progressView.maxDuration) {
                    finishRecording()
                    return
                }
                // With no countdown, or a countdown time of 0, recording starts at once. A null
                // bridge gives null here, so the countdown branch is taken.
                if (countDownBridge?.getCountDownTime() == 0) {
                    startRecord()
                } else {
                    // Before the first clip the sample video is rewound to 0, so it lines up with
                    // the countdown.
                    if (isEmpty()) {
                        if (sampleVideoBridge?.isPlaying()!!) {
                            sampleVideoBridge?.pauseVideo()
                            sampleVideoBridge?.seekTo(0)
                        }
                    }
                    countDownBridge!!.startCountDown()
                }
            }

            // A release first cancels any running countdown, so letting go during the countdown
            // starts no clip.
            override fun onStop() {
                countDownBridge?.cancel()
                if (recordableRender != null && recordableRender!!.isRecording) {
                    // A release within 500 ms of the previous one does not stop the clip. In tap
                    // mode (0) the shutter is put back into its recording look.
                    if (isRollbackDebounced()) {
                        if (cameraType == 0) shutterView.setRecording()
                        return
                    }
                    stopRecord()
                }
            }
        })
        rollbackView.setOnClickListener {
            SimpleAlertDialog.createBuilder(mActivity)
                    .setMessage(R.string.rollback_tips, Gravity.CENTER)
                    .setLeftButton(R.string.cancel)
                    .setRightButton(R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // The dialog has auto-dismiss turned off, so it is dismissed here by hand
                        // before the last clip is dropped.
                        deleteLastPart()
                        ActionTracker.trackEvent("1018", "214")
                    }
                    .setAutoDismiss(false)
                    .create()
                    .show()
        }
        // Next stays hidden until a clip exists; showRecordBtn and startRecord reveal it.
        nextView.visibility = View.GONE
        nextView.setOnClickListener { finishRecording() }
    }

    /**
     * Set by the render's onFinish and cleared by its onStart; it tells whether the output file of
     * the last clip is complete.
     */
    private var recordFinished = false
    /**
     * Marks that a submit is waiting for the render's onFinish after stopRecord.
     */
    private var stopPending = false

    /**
     * If the last clip is already finished, submitRecording runs off the main thread at once.
     * Otherwise the clip is stopped and onFinish submits later. Because of this ordering,
     * combining never reads a clip file that is still being written.
     */
    private fun finishRecording() {
        if (recordFinished) {
            doAsync { submitRecording() }
        } else {
            stopPending = true
            stopRecord()
        }
    }

    /**
     * Flushes the audio effect processor after the base segment has torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        soundTouchController?.flush()
    }

    /**
     * Leaving the screen stops a running clip, so it ends through the normal onStop and onFinish
     * callbacks.
     */
    override fun onPause() {
        super.onPause()
        if (recordableRender?.isRecording == true) {
            stopRecord()
        }
    }

    override fun hideRecordBtn() {
        shutterView.visibility = View.GONE
        nextView.visibility = View.GONE
        rollbackView.visibility = View.GONE
        cameraTypeGallery.visibility = View.GONE
        dotView.visibility = View.GONE
    }

    /**
     * The music button shows only before the first clip; rollback and next appear once at least
     * one clip exists.
     */
    override fun showRecordBtn() {
        if (partList.isEmpty()) {
            musicLayoutProtocol?.showMusicBtn()
        } else {
            musicLayoutProtocol?.hideMusicBtn()
        }
        if (partList.isEmpty()) {
            rollbackView.visibility = View.GONE
        } else {
            rollbackView.visibility = View.VISIBLE
        }
        if (partList.isEmpty()) {
            nextView.visibility = View.GONE
        } else {
            nextView.visibility = View.VISIBLE
        }
        shutterView.visibility = View.VISIBLE
        shutterView.setRecordingIdle()
        cameraTypeGallery.visibility = View.VISIBLE
        dotView.visibility = View.VISIBLE
    }

    /**
     * The render can be replaced or cleared at any time; startRecord reads it again each time.
     */
    override fun setRecordableRender(render: RecordableRender?) {
        recordableRender = render
    }

    /**
     * Starts a new clip and appends it to partList right away, before onStart fires, so its
     * durationMs grows from the timer.
     */
    fun startRecord() {
        // The processor is tied to the render present on the first call and is not rebuilt if the
        // render changes later.
        if (soundTouchController == null) {
            soundTouchController = AudioEffectProcessor(recordableRender)
        }
        // The listener is set again for each clip. Its callbacks drive the timer, the sample video
        // and the submit hand-off.
        if (recordableRender != null && !recordableRender!!.isRecording) {
            recordableRender?.setRecordListener(object : IRecordListener {
                override fun onStart() {
                    recordFinished = false
                    // Starts the clock for the clip; the timer measures durationMs from this
                    // moment.
                    recordStartTime = System.currentTimeMillis()
                    startProgressTimer()
                    // A paused sample video is started; one already playing is moved to position
                    // 10 instead.
                    if (!sampleVideoBridge?.isPlaying()!!) {
                        sampleVideoBridge?.startVideo()
                    } else {
                        sampleVideoBridge?.seekTo(10)
                    }
                    recordListener?.onRecordStart()
                }

                // Stopping ends the timer, redraws the progress parts, pauses the sample and
                // updates the next button.
                override fun onStop() {
                    cancelTimer()
                    updateRecordParts()
                    sampleVideoBridge?.pauseVideo()
                    recordListener?.onRecordEnd()
                    updateNextButton()
                }

                // Marks the last clip as complete. If finishRecording asked for a submit earlier,
                // the submit runs now, and the flag is cleared so it happens only once.
                override fun onFinish() {
                    recordFinished = true
                    if (stopPending) {
                        stopPending = false
                        doAsync { submitRecording() }
                    }
                }
            })
            // Each clip gets its own file, named by timestamp, in storage directory 3.
            val path = Storage.getDirectory(3) + getTimestamp() + ".mp4"
            recordableRender?.setRecordOutputPath(path)
            recordableRender?.setRecordSize(720, 640)
            // A null render counts as a failed start.
            val result = recordableRender?.startRecording() ?: false
            if (result) {
                val voice = propBridge?.getVoice()
                // Without a voice, or with pitch and tempo both 0, the audio encoder effect is
                // removed; otherwise the tempo and pitch are passed on.
                if (voice == null || (voice.pitch == 0f && voice.tempo == 0f)) {
                    soundTouchController?.removeEncoder()
                } else {
                    soundTouchController?.setPlaybackParams(voice.tempo, voice.pitch)
                }
                // While recording, rollback keeps its space but is hidden, and the camera type
                // tabs and dot are removed.
                rollbackView.visibility = View.INVISIBLE
                nextView.visibility = View.VISIBLE
                shutterView.visibility = View.VISIBLE
                cameraTypeGallery.visibility = View.GONE
                dotView.visibility = View.GONE
                Logger.d(TAG, "录制文件路径:$path 速度:${speedBridge?.getSpeed()}")
                // A new clip makes any earlier joined video stale.
                recordPath = null
                val part = RecordPart()
                currentPart = part
                part.path = path

                // Stores the inverse of the chosen speed: speed 2 gives 0.5, speed 0.5 gives 2,
                // and no speed bridge gives 1.
                part.speed = 1f / (speedBridge?.getSpeed() ?: 1f)
                partList.add(part)

                // The beauty levels (buffing, eye, face, white) and filter id as
                // CommonBeautySegment keeps them, and the prop in use.
                part.buffingLevel = data.beautyData.buffingLevel
                part.eyeLevel = data.beautyData.eyeLevel
                part.faceLevel = data.beautyData.faceLevel
                part.whiteLevel = data.beautyData.whiteLevel
                part.filterId = data.beautyData.filter?.id

                part.propId = data.propData.prop?.id?.toInt()
                part.flashOn = cameraBridge?.isFlashOn()
                part.cameraFront = cameraBridge?.isCameraFront()
                part.speedType = speedBridge?.getSpeedType()
                part.propTopics = data.propData.prop?.topics
            } else {
                shutterView.setRecordingIdle()
                ToastUtils.show(R.string.record_video_failed)
            }
        }
    }

    override fun stopRecord() {
        recordableRender?.stopRecording()
    }

    /**
     * 提交录制的视频
     */
    private fun submitRecording() {
        // Returns early while a combine job is running, so a second tap on next does not start
        // another one.
        if (isCombining) {
            return
        }
        // If a joined video still matches the current clips, it goes straight to the edit screen
        // without combining again.
        if (!recordPath.isNullOrEmpty() && FileUtil.exists(recordPath!!)) {
            // The clip list is shared through CameraActionManager for later screens.
            CameraActionManager.partList3 = this.partList
            val textureFitView = cameraBridge?.getTextureFitView()
            val location = IntArray(2)
            textureFitView?.getLocationOnScreen(location)
            val videoInfo = VideoInfo()
            videoInfo.videoPath = recordPath
            val music = data.musicData.sound
            videoInfo.musicInfo = music
            videoInfo.challenge = challenge
            videoInfo.sampleFramedLid = music?.lid
            videoInfo.marginTop = location[1]
            val sb = StringBuilder()
            for (part in partList) {
                val propTopics = part.propTopics
                if (propTopics != null) {
                    sb.append(propTopics).append(",")
                }
            }
            // Topics from each clip that has any are joined with a trailing comma; for example "a"
            // and "b" give "a,b,". If no clip has topics, propTopics is left unset.
            val topics = sb.toString()
            if (topics.isNotEmpty()) {
                videoInfo.propTopics = sb.toString()
            }
            // Source 2 is passed unchanged to the edit screen.
            VideoEditActivity.start(mActivity, videoInfo, source = 2)
            return
        }
        isCombining = true
        // Emits a single joined path, then completes. partList is a CopyOnWriteArrayList, so this
        // loop reads a snapshot even if the UI thread changes the list.
        Flowables.create(FlowableOnSubscribe<String> {
            val startTime = System.currentTimeMillis()
            val videoList = ArrayList<String>()
            val speedMap = HashMap<String, Float>()
            for (part in partList) {
                val path = part.path!!
                videoList.add(path)
                speedMap[path] = part.speed
            }
            // Clips are joined in list order, each at the speed stored under its path, into a new
            // file in directory 3.
            var path = Combiner.combineVideos(videoList, speedMap, Storage.getDirectory(3) + getTimestamp() + ".mp4", mActivity)
            val aacPath = Storage.getDirectory(4) + getTimestamp() + ".aac"
            // The sample's audio is extracted to an .aac file. Only when extraction returns 0 is
            // it muxed into the joined video; otherwise the silent join is used.
            if (MediaKit.extractAudio(sampleVideo.orEmpty(), aacPath) == 0) {
                path = Combiner.combine(path, aacPath, mActivity)
            }
            // Any exception in this block reaches the error handler below, which clears
            // isCombining and shows a failure toast.
            it.onNext(path)
            Logger.d(TAG, "合成文件路径:$path 耗时:${System.currentTimeMillis() - startTime}")
            it.onComplete()
        }, BackpressureStrategy.DROP)
                .subscribeOn(RxUtil.ioScheduler())
                .doOnSubscribe { mActivity.showProgressDialog(R.string.combining) }
                // subscribed from the main thread (it shows the dialog), not the doAsync one
                .subscribeOn(CustomSchedulers.mainThread())
                .observeOn(CustomSchedulers.mainThread())
                .subscribe({
                    // The flag is cleared on both success and error, so a later submit can retry.
                    isCombining = false
                    mActivity.dismissProgressDialog()
                    if (FileUtil.exists(it)) { //录制成功
                        // Caches the joined file, so a later submit without clip changes takes the
                        // early return path.
                        recordPath = it
                        CameraActionManager.partList3 = this.partList
                        val textureFitView = cameraBridge?.getTextureFitView()
                        val location = IntArray(2)
                        textureFitView?.getLocationOnScreen(location)
                        val videoInfo = VideoInfo()
                        videoInfo.videoPath = recordPath
                        val music = data.musicData.sound
                        videoInfo.musicInfo = music
                        videoInfo.challenge = challenge
                        videoInfo.sampleFramedLid = music?.lid
                        videoInfo.marginTop = location[1]

                        val sb = StringBuilder()
                        for (part in partList) {
                            val propTopics = part.propTopics
                            if (propTopics != null) {
                                sb.append(propTopics).append(",")
                            }
                        }
                        val topics = sb.toString()
                        if (topics.isNotEmpty()) {
                            videoInfo.propTopics = sb.toString()
                        }
                        VideoEditActivity.start(mActivity, videoInfo, source = 2)
                    } else {
                        ToastUtils.show(R.string.record_video_failed)
                    }
                }, {
                    isCombining = false
                    mActivity.dismissProgressDialog()
                    ToastUtils.show(R.string.record_video_failed)
                })
    }

    /**
     * 启动进度更新时钟
     */
    private fun startProgressTimer() {
        // Cancels any earlier timer before starting a new one, so at most one timer updates the
        // clip.
        timer?.cancel()
        timer = Timer()
        // Runs every 10 ms with no delay. All work is posted to the UI thread, so partList, the
        // views and finishRecording are touched from one thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                mActivity.runOnUiThread {
                    if (currentPart != null) {
                        // The current clip's duration is wall time since onStart; for example,
                        // 1.25 s after the start this gives 1250.
                        currentPart!!.durationMs = System.currentTimeMillis() - recordStartTime
                        // Crossing the limit calls finishRecording on every tick until the render
                        // stops the clip and onStop cancels this timer.
                        if (totalDuration() > progressView.maxDuration) {
                            finishRecording()
                        } else {
                            updateNextButton()
                            updateRecordParts()
                        }
                    }
                }
            }
        }, 0, 10)
    }

    /**
     * 更新视频片段
     */
    private fun updateRecordParts() {
        // The progress view is redrawn from the whole list, including the clip still being
        // recorded.
        progressView.setRecordParts(partList)
    }

    /**
     * 更新下一步按钮的状态
     */
    private fun updateNextButton() {
        // Next is enabled only when the summed duration is above 3000. Its visibility is changed
        // here only to hide it when no clips remain.
        nextView.isEnabled = totalDuration() > 3000.0f
        if (partList.isEmpty()) {
            nextView.visibility = View.GONE
        }
    }

    /**
     * 取消进度更新时钟
     */
    private fun cancelTimer() {
        // Nulled as well as cancelled, so startProgressTimer can tell that no timer is running.
        timer?.cancel()
        timer = null
    }

    /**
     * 视频总时长
     */
    fun totalDuration(): Long {
        // Sums each clip's realDuration as a Long; an empty list gives 0.
        return partList.map { it.realDuration.toLong() }.sum()
    }

    /**
     * Drops every clip without asking for confirmation, and rewinds the sample video to the start.
     */
    fun clearRecordings() {
        recordPath = null
        partList.clear()
        updateRecordParts()
        musicLayoutProtocol?.showMusicBtn()
        rollbackView.visibility = View.INVISIBLE
        nextView.isEnabled = false
        nextView.visibility = View.GONE
        sampleVideoBridge?.seekTo(0)
    }

    /**
     * True when no clip has been recorded or all clips have been rolled back.
     */
    override fun isEmpty(): Boolean {
        return partList.isEmpty()
    }

    /**
     * Returns whether the list is empty after the call, and returns true at once if it was already
     * empty.
     */
    private fun deleteLastPart(): Boolean {
        if (partList.isEmpty()) {
            return true
        }
        recordPath = null
        partList.removeAt(partList.size - 1)
        // Rewinds the sample to the end of the clips that remain: with clips of 2000 and 1500,
        // removing the second seeks to 2000.
        sampleVideoBridge?.seekTo(totalDuration().toInt())
        updateNextButton()
        updateRecordParts()
        // After the last clip is removed, the screen is reset to its pre-recording state, matching
        // clearRecordings except for the sample seek.
        val isEmpty = partList.isEmpty()
        if (isEmpty) {
            musicLayoutProtocol?.showMusicBtn()
            rollbackView.visibility = View.INVISIBLE
            nextView.isEnabled = false
            nextView.visibility = View.GONE
        }
        return isEmpty
    }

    /**
     * False when no render is attached.
     */
    override fun isRecording(): Boolean {
        return recordableRender?.isRecording ?: false
    }

    /**
     * Sets the limit that is read by the shutter press check and by every timer tick.
     */
    override fun setRecordMaxDuration(maxDuration: Float) {
        progressView.maxDuration = maxDuration
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun setRecordListener(listener: OnRecordListener) {
        recordListener = listener
    }

    fun setCountDownBridge(countDownBridge: CountDownBridge) {
        this.countDownBridge = countDownBridge
    }

    fun setSampleVideoBridge(sampleVideoBridge: SampleVideoBridge) {
        this.sampleVideoBridge = sampleVideoBridge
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

    fun setMusicLayout(musicLayoutProtocol: MusicLayoutProtocol) {
        this.musicLayoutProtocol = musicLayoutProtocol
    }

    /**
     * The time is updated on every call, even a rejected one. Presses 400 ms apart are therefore
     * all rejected until a gap of at least 500 ms.
     */
    private fun isShutterDebounced(): Boolean { // 防抖：开始录制
        val current = System.currentTimeMillis()
        return if (current - lastShutterClickTime < 500) {
            lastShutterClickTime = current
            true
        } else {
            lastShutterClickTime = current
            false
        }
    }

    /**
     * Same rule as the press debounce, but with its own timestamp, so a press and a release are
     * timed apart from each other.
     */
    private fun isRollbackDebounced(): Boolean { // 防抖：停止录制
        val current = System.currentTimeMillis()
        return if (current - lastRollbackClickTime < 500) {
            lastRollbackClickTime = current
            true
        } else {
            lastRollbackClickTime = current
            false
        }
    }

    companion object {
        private const val TAG = "FramedRecordSegment"
    }
}
