/*
 * Runs one video draft through rendering, cover extraction and upload, then posts it as a story,
 * while keeping a progress percentage and a numeric status that listeners receive. startPublish
 * stores the draft, creates the emitter and starts combineVideo. When rendering succeeds, upload
 * runs, and VideoPublisher receives the video, the cover and the music. publish then either ends
 * with status 100 or keeps fid and coverFid so that retryPublish can send them again. Status 102
 * is set while rendering, 104 while uploading, 100 on success, and 101, 103 or 105 on failure. All
 * of this state sits in the singleton and is shared by every caller.
 */
package com.weibo.xvideo.base.module.publish

import android.os.Build
import android.os.CountDownTimer
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.CustomSchedulers
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.DateUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.api.CameraService
import com.weibo.xvideo.base.R
import com.weibo.xvideo.base.extend.doAsync
import com.weibo.xvideo.base.extend.httpParamOf
import com.weibo.xvideo.base.extend.subscribeBy
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.CommonApiService
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.getStringById
import com.weibo.xvideo.base.util.urlEncode
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Observable
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

object PublishManager {

    /**
     * A non-null draft marks a publish in progress, and startPublish refuses a new one until reset
     * clears it.
     */
    var draft: VideoDraft? = null
        private set

    /**
     * This is the last status sent; updateStatus emits only when it changes.
     */
    private var status = 0
    /**
     * Progress is a percentage that may pass 100 and is capped only when it is handed to
     * listeners.
     */
    private var progress = 0f
    /**
     * initCallback sets the emitter. Until then every onNext call is skipped because of the
     * null-safe call.
     */
    private var emitter: FlowableEmitter<String>? = null

    /**
     * Because this is a set, adding the same lambda twice has no effect, and removing one needs
     * that same instance.
     */
    private val listeners = mutableSetOf<(status: Int, progress: Int, message: String) -> Unit>()

    /**
     * Both ids are kept only after a failed publish, so that retryPublish can resend them.
     */
    private var fid: String? = null
    private var coverFid: String? = null

    fun startPublish(draft: VideoDraft): Boolean {
        // It returns false with no side effects when a draft is active or the video file is
        // missing.
        if (hasDraft()) return false
        if (!FileUtil.exists(draft.videoPath)) {
            ToastUtils.show(R.string.video_not_exist)
            return false
        }
        // reset runs before the draft is assigned because reset clears draft.
        reset()
        EventBusHelper.post("event_publish_or_save")
        PublishManager.draft = draft
        initCallback()
        combineVideo()
        return true
    }

    fun hasDraft(): Boolean {
        return draft != null
    }

    fun reset() {
        draft = null
        progress = 0f
        fid = null
        coverFid = null
    }

    // Uploads the draft's current video again
    fun uploadDraftVideo() {
        draft?.videoPath?.let {
            upload(it)
        }
    }

    fun retryPublish() {
        // Nothing happens unless a failed publish left both ids behind.
        if (!fid.isNullOrEmpty() && !coverFid.isNullOrEmpty()) {
            progress = 95f
            updateStatus(104)
            Observable.just(progress)
                    .delay(800, TimeUnit.MILLISECONDS)
                    .subscribeBy {
                        publish(fid!!, coverFid!!)
                    }
        }
    }

    fun combineVideo() {
        val service = CameraService.instance.service ?: return
        progress = 0f
        // 12000 / 240 gives 50 ticks, and each tick adds 0.5 × 2 = 1. Simulated render progress
        // therefore reaches at most 50, the value upload starts from.
        val timer = object : CountDownTimer(12000, 240) {
            override fun onTick(millisUntilFinished: Long) {
                addProgress(0, 2f)
            }

            override fun onFinish() {
            }
        }.start()
        updateStatus(102)
        // The watermark preference defaults to true when it is unset.
        service.renderVideo(PreferenceUtil.getBoolean("add_watermark", true),
                { filename ->
                    timer.cancel()
                    logAction(0, filename, true)
                    // The draft now points at the rendered file, so uploadDraftVideo re-uploads
                    // the rendered output.
                    draft?.videoPath = filename
                    upload(filename)
                },
                { errorMsg ->
                    timer.cancel()
                    updateStatus(103)
                    logAction(0, errorMsg, false)
                })
    }

    private fun upload(videoPath: String) {
        // Progress jumps to 50 whatever the render timer had reached.
        progress = 50f
        updateStatus(104)
        doAsync {
            // This runs inside doAsync. If there is no service it returns silently and the status
            // stays at 104.
            val service = CameraService.instance.service ?: return@doAsync
            val coverPath: String = service.extractCover(videoPath)
            if (FileUtil.exists(coverPath)) {
                VideoPublisher.upload(videoPath, coverPath, draft?.cameraMusic)
            } else {
                // Error code 1 is tracked as action 248.
                reportError(1, "Generate cover failed.")
            }
        }
    }

    fun publish(fid: String, coverFid: String) {
        val musicId: Int?
        musicId = if (draft?.music != null) {
            draft?.music?.musicId
        } else {
            draft?.cameraMusic?.music?.id
        }
        val topics = mutableListOf<String>()
        draft?.propTopics?.let {
            topics.addAll(it)
        }
        val topicBuilder = StringBuilder()
        // Blank and repeated topics are dropped, so ["a", "", "a", "b"] becomes "#a# #b# ".
        topics.filter { !it.isNullOrEmpty() }.distinct().forEach {
            topicBuilder.append("#").append(it).append("# ")
        }
        val map: Array<Pair<String, Any?>> = arrayOf(
                Pair("type", "video"),
                Pair("fid", fid),
                Pair("music_id", musicId),
                Pair("share_content", topicBuilder.toString() + (draft?.message ?: "") + String.format(getStringById(R.string.publish_weibo_tip), ApiHelper.downloadUrl)),
                Pair("dance_lid", draft?.danceLid),
                Pair("frame_lid", draft?.framedLid),
                Pair("auto_share", if (draft?.shareType == 0) 1 else 0),
                Pair("extprops", if (!TextUtils.isEmpty(coverFid)) {
                    "{\"video_cover\":\"$coverFid\"}"
                } else {
                    null
                }))
        val httpParam = httpParamOf(*map)
        val param = HttpParam()
        draft?.challenge?.let {
            // A challenge with an id is sent by id alone. Otherwise its URL-encoded title and
            // description are sent, with a null description becoming "".
            if (it.id != null && it.id!!.isNotEmpty()) {
                param.put("challenge", "{\"cha_id\":\"${it.id}\"}")
            } else {
                param.put("challenge", "{\"title\":\"${urlEncode(it.title)}\",\"desc\":\"${urlEncode(it.desc ?: "")}\"}")
            }
        }
        CommonApiService.api.publishStory(httpParam, param)
                .compose(RxUtil.applySchedulers())
                .subscribe(PublishResultSubscriber({
                    // Clearing the ids on success makes a later retryPublish do nothing.
                    progress = 100f
                    updateStatus(100)
                    PublishManager.fid = null
                    PublishManager.coverFid = null
                }, {
                    ErrorCode.handle(it.error)
                    // The failed ids are kept for retry. The server message is shown only for
                    // FAILED_WITH_MSG; otherwise updateStatus uses the default failure text.
                    PublishManager.fid = fid
                    PublishManager.coverFid = coverFid
                    updateStatus(101, if (it.error == ErrorCode.FAILED_WITH_MSG) it.message else null)
                    logAction(5, "${it.error} ${it.message}")
                }))
    }

    fun reportError(code: Int, log: String, customMsg: String? = null) {
        // Status 105 shows customMsg, or the default publish-failed text when it is null.
        updateStatus(105, customMsg)
        logAction(code, log)
    }

    // Maps the failed step to its tracking action id; render failures have their own ids
    fun logAction(code: Int, message: String, isRender: Boolean = false) {
        // Codes outside 0–8 yield null and nothing is tracked. For example, a render failure
        // logged as logAction(0, msg, true) maps to "275".
        var actionId: String? = null
        if (isRender) {
            actionId = when (code) {
                0 -> "275"
                1 -> "276"
                2 -> "277"
                3 -> "278"
                4 -> "279"
                5 -> "280"
                6 -> "286"
                7 -> "287"
                8 -> "288"
                else -> null
            }
        } else {
            actionId = when (code) {
                0 -> "247"
                1 -> "248"
                2 -> "249"
                3 -> "250"
                4 -> "251"
                5 -> "252"
                6 -> "283"
                7 -> "284"
                8 -> "285"
                else -> null
            }
        }
        if (actionId != null) {
            val map: ArrayMap<String, Any?> = ArrayMap()
            map["time"] = DateUtil.getDateFormat().format(Date())
            map["uid"] = LoginManager.uid
            map["deviceId"] = AppUtil.getDeviceId()
            map["msg"] = message
            map["net"] = NetworkUtil.getNetworkType(BaseApplication.gContext)
            map["phone"] = Build.MANUFACTURER + " " + Build.MODEL
            map["os"] = AppUtil.getOsVersion()
            // The collected context is sent as one JSON string under "msg" with event id "1022".
            ActionTracker.trackEvent("1022", actionId, mapOf("msg" to JsonUtil.toJson(map)))
        }
    }

    private fun updateStatus(status: Int, message: String? = null) {
        // A repeated status emits nothing. Non-failure statuses send "" as their message.
        if (this.status != status) {
            PublishManager.status = status
            emitter?.onNext(when (status) {
                101, 105 -> message ?: getStringById(R.string.publish_failed)
                103 -> message ?: getStringById(R.string.video_combine_failed)
                else -> ""
            })
        }
    }

    // Each step contributes its own share of the overall progress
    fun addProgress(step: Int, add: Float) {
        // The step's weight scales add. For example, addProgress(4, 10f) adds 0.25 × 10 = 2.5
        // points.
        val p = when (step) {
            0 -> 0.5f
            1 -> 0.05f
            2 -> 0.1f
            3 -> 0.05f
            4 -> 0.25f
            5 -> 0.05f
            else -> 0f
        }
        progress += p * add
        emitter?.onNext("")
    }

    private fun initCallback() {
        // throttleLast keeps only the newest value in each 200 ms window. A failure message can
        // therefore be replaced by a later "" from addProgress in the same window.
        Flowable.create(FlowableOnSubscribe<String> {
            emitter = it
        }, BackpressureStrategy.DROP)
                .throttleLast(200, TimeUnit.MILLISECONDS)
                .observeOn(CustomSchedulers.mainThread())
                .subscribeBy { msg ->
                    val p = progress.roundToInt()
                    // Status and progress are read when the event is delivered on the main thread,
                    // not when it was emitted. Progress is rounded and capped at 100.
                    listeners.forEach {
                        it(status, if (p > 100) 100 else p, msg)
                    }
                }
    }

    /**
     * Listeners receive updates only after startPublish has created the emitter.
     */
    fun addListener(listener: (status: Int, progress: Int, message: String) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Removal matches by equality, so the same lambda instance that was added must be passed.
     */
    fun removeListener(listener: (status: Int, progress: Int, message: String) -> Unit) {
        listeners.remove(listener)
    }
}
