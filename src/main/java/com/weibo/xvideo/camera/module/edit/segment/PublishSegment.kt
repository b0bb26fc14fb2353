/*
 * Runs the publish panel of the video editor. It holds the toggles for saving locally and for
 * sharing, the topic label, the message preview with its remaining-character count, and the
 * publish button. All choices live in the shared EditData: each click handler changes it and then
 * calls an update method to redraw the matching views. Editing the message hides this panel, the
 * draft layout and the top bar and hands control to the text-input protocol, and textInputResult
 * brings the result back and shows them all again. Publishing builds a TimelineState from the same
 * data, passes it to VideoProcessManager, then posts a PublishEvent and moves to the main screen.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.content.Intent
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.publish.PublishDraftHolder
import com.weibo.xvideo.base.module.publish.PublishEvent
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.model.TimelineState
import com.weibo.xvideo.camera.manager.ReportManager
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarksProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.VideoPlayerProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.WeiboTextInputProtocol
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.math.floor

class PublishSegment(activity: BaseActivity, data: EditData) : BaseSegment<EditData>(activity, data), PublishLayoutProtocol {

    private val publishButton: ImageView = activity.findViewById(R.id.publish)
    private val publishWeiboButton: TextView = activity.findViewById(R.id.publish_weibo)
    private val messageText: TextView = activity.findViewById(R.id.message_text)
    private val addTopicText: TextView = activity.findViewById(R.id.add_topic)
    private val messageTextNum: TextView = activity.findViewById(R.id.message_text_num)
    private val saveButton: TextView = activity.findViewById(R.id.save_btn)
    private val messageLine: View = activity.findViewById(R.id.message_line)
    /**
     * Remaining weighted allowance out of 140. It is a float because the
     * LimitEditText.measureWeight result is subtracted from it, and it is shown rounded half up.
     */
    private var remainingCount = 140f
    /**
     * Every protocol field stays null until its setter is called, and each call on it is skipped
     * while it is null.
     */
    private var videoPlayerProtocol: VideoPlayerProtocol? = null
    private var musicPlayerBridge: MusicPlayerBridge? = null
    private var textWatermarksProtocol: TextWatermarksProtocol? = null
    private var draftLayoutProtocol: DraftLayoutProtocol? = null
    private var weiboTextInputProtocol: WeiboTextInputProtocol? = null
    private var topBarLayoutProtocol: TopBarLayoutProtocol? = null

    companion object {
    }

    init {
        publishButton.setOnClickListener {
            if (!PublishDraftHolder.LoginStateHelper.isPublishing()) {
                // Publishing runs as an action queued behind a LoginFactor, so publish() runs only
                // when proceed() lets the chain reach it. While a publish is already in progress,
                // a toast is shown instead.
                ActionRunner.getInstance()
                        .clear()
                        .addFactor(LoginFactor(activity))
                        .addAction(object : Action() {
                            override fun execute() {
                               publish()
                            }

                        })
                        .proceed()
            } else {
                ToastUtils.show(R.string.is_publishing)
            }
        }
        saveButton.setOnClickListener{
            data.saveLocal = !data.saveLocal
            updateSaveLocalState()
        }
        messageText.movementMethod = ScrollingMovementMethod.getInstance()
        val text = data.content
        if (!TextUtils.isEmpty(text)) {
            messageText.text = text
            // TextUtils.isEmpty returned false, so text is non-null at this point.
            remainingCount -= LimitEditText.measureWeight(text!!)
        }
        // Rounds half up: a remaining count of 127.5 gives floor(128.0) = 128, and 127.4 gives
        // 127.
        messageTextNum.text = floor(remainingCount + 0.5).toInt().toString()
        // Hides this panel and its neighbours while the text input is open; textInputResult shows
        // them again.
        messageText.setOnClickListener {
            draftLayoutProtocol?.hide()
            topBarLayoutProtocol?.hide()
            hide()
            weiboTextInputProtocol?.show(data.content)
        }
        addTopicText.setOnClickListener {
            // When a topic is set, tapping the label clears it; the set label carries the close
            // icon. Otherwise the topic picker opens, and its result arrives in onActivityResult.
            if (!TextUtils.isEmpty(data.topicName)) {
                data.topicName = null
                data.topicId = null
                updateTopicLabel()
            } else {
                // 6 is the request code checked in onActivityResult
                ARouter.getInstance().build("/content/add_topic").navigation(activity, 6)
                KeyboardUtils.hideKeyboard(activity)
            }
        }
        publishWeiboButton.setOnClickListener {
            // State 0 means share, as the PublishEvent flag shows. Going from 1 to 0 opens the
            // text input at once; the views are redrawn later by textInputResult. Going to 1
            // redraws at once.
            if ( data.shareWeiboState == 1) {
                data.shareWeiboState = 0
                draftLayoutProtocol?.hide()
                topBarLayoutProtocol?.hide()
                hide()
                weiboTextInputProtocol?.show(data.content)
            } else {
                data.shareWeiboState = 1
                updateShareWeiboState()
            }
        }

        // Brings the topic label and both toggles in line with the data loaded at construction.
        updateTopicLabel()
        updateShareWeiboState()
        updateSaveLocalState()


    }

    private fun updateTopicLabel() {
        if (TextUtils.isEmpty(data.topicName)) {
            addTopicText.setText(R.string.choose_topic)
            addTopicText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postedpage_icon_topic, 0, 0, 0)
        } else {
            addTopicText.text = data.topicName
            addTopicText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postedpage_icon_topic_hl, 0, R.drawable.postedpage_icon_topic_closed, 0)
        }
    }

    fun setMusicPlayerBridge(musicPlayerBridge: MusicPlayerBridge) {
        this.musicPlayerBridge = musicPlayerBridge
    }

    fun setTextWatermarksProtocol(textWatermarksProtocol: TextWatermarksProtocol) {
        this.textWatermarksProtocol = textWatermarksProtocol
    }

    fun setDraftLayoutProtocol(draftLayoutProtocol: DraftLayoutProtocol) {
        this.draftLayoutProtocol = draftLayoutProtocol
    }

    fun setVideoPlayerProtocol(videoPlayerProtocol: VideoPlayerProtocol) {
        this.videoPlayerProtocol = videoPlayerProtocol
    }

    fun setTopBarLayoutProtocol(protocol: TopBarLayoutProtocol) {
        topBarLayoutProtocol = protocol
    }

    fun setWeiboTextInputProtocol(protocol: WeiboTextInputProtocol) {
        weiboTextInputProtocol = protocol
    }

    private fun updateShareWeiboState() {
        // The message views are shown only while sharing is on, since the message goes only with a
        // shared post.
        if (data.shareWeiboState == 0) {
            publishWeiboButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postedpage_icon_check, 0, 0, 0)
            messageText.visibility = View.VISIBLE
            messageTextNum.visibility = View.VISIBLE
            messageLine.visibility = View.VISIBLE
        } else {
            publishWeiboButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postedpage_icon_checkbox, 0, 0, 0)
            messageText.visibility = View.GONE
            messageTextNum.visibility = View.GONE
            messageLine.visibility = View.GONE
        }
    }
    private fun updateSaveLocalState() {
        if (data.saveLocal) {
            saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postedpage_icon_check, 0, 0, 0)
        } else {
            saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.postedpage_icon_checkbox, 0, 0, 0)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A non-zero resultCode excludes Activity.RESULT_CANCELED, and 6 matches the picker
        // request above. Missing extras come back as null, which clears the topic and restores the
        // default label.
        if (0 != resultCode && requestCode == 6 && null != data) {
            this.data.topicId = data.getStringExtra("key_topic_id")
            this.data.topicName = data.getStringExtra("key_topic_name")
            updateTopicLabel()
        }
    }

    override fun show() {
        publishButton.visibility = View.VISIBLE
        saveButton.visibility = View.VISIBLE
        publishWeiboButton.visibility = View.VISIBLE
        addTopicText.visibility = View.VISIBLE
        // Follows the same visibility rule as updateShareWeiboState but leaves the checkbox icon
        // as it is.
        if (data.shareWeiboState == 0) {
            messageText.visibility = View.VISIBLE
            messageTextNum.visibility = View.VISIBLE
            messageLine.visibility = View.VISIBLE
        } else {
            messageText.visibility = View.GONE
            messageTextNum.visibility = View.GONE
            messageLine.visibility = View.GONE
        }
    }

    /**
     * Hides every view of the panel, including the topic label, which updateShareWeiboState never
     * touches.
     */
    override fun hide() {
        publishButton.visibility = View.GONE
        saveButton.visibility = View.GONE
        publishWeiboButton.visibility = View.GONE
        messageText.visibility = View.GONE
        addTopicText.visibility = View.GONE
        messageTextNum.visibility = View.GONE
        messageLine.visibility = View.GONE
    }

    private fun publish() {
        ReportManager.setDraft(data.draft)
        ReportManager.reportEdit()
        // The emitter body saves the draft, reports, and hands the timeline to processing. Any
        // exception thrown there, including from the !! below, is routed by Flowable.create to the
        // error callback, which restarts playback and shows the failure toast.
        Flowable.create(FlowableOnSubscribe<String> { subscribe ->
            val actionParam = ActionParam()
            actionParam.type = "edit_publish"
            val itemInfo = ItemInfo()
            ActionReporter.report(actionParam, itemInfo)
            // The draft is saved before processing starts, so it survives even if processing
            // throws.
            draftLayoutProtocol?.saveDraft(true)
            val timeline = TimelineState()
            // The timeline's video is the file that will be processed. Which file is
            // used depends on useSecondaryVideo, and the chosen path must be non-null or the
            // publish fails.
            timeline.videoPath = if (data.useSecondaryVideo) {
                data.secondaryVideoPath!!
            } else {
                data.videoPath!!
            }
            timeline.filters = data.timelineInfo.layers
            timeline.filtersEnabled = data.effectInfo.enabled
            timeline.outputPath = data.label
            timeline.history = data.history
            timeline.watermarks = textWatermarksProtocol?.create()
            timeline.saveLocal = data.saveLocal
            VideoProcessManager.process(timeline)
            VideoProcessManager.setDraft(data.draft)
            // Emits a single empty string whose value is ignored; it only signals that the
            // hand-off finished.
            subscribe.onNext("")
            subscribe.onComplete()
        }, BackpressureStrategy.DROP)
                .compose(RxSchedulers.ioToMainTransformer())
                .doOnSubscribe {
                   // Playback is paused for the whole publish. It restarts only on error, because
                   // on success the activity finishes.
                   videoPlayerProtocol?.pause()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe ( {
                        // Topics are placed before the message as "#topic# " tags; no message
                        // counts as an empty one.
                        val content = buildTopicContent(data.topicName) + (data.content ?: "")
                        // The musicId of a selected music object, when it is non-null, replaces
                        // the one stored on the data.
                        var musicId = data.musicId
                        data.music?.musicId?.let {
                            musicId = it.toString()
                        }
                        // The share flag is true only for state 0. The content starts with the
                        // topic tags, for example "#a# #b# hello".
                        EventBusUtils.post(PublishEvent(content, data.shareWeiboState == 0, musicId, data.topicId))
                        ARouter.getInstance().build("/content/main").navigation(mActivity)
                        // Finishing after navigating removes the editor from the back stack.
                        mActivity.finish()
                } , {
                    it.printStackTrace()
                    videoPlayerProtocol?.start()
                    ToastUtils.show(R.string.video_combine_failed)
                })

    }

    /**
     * Persists both toggle choices so that later sessions can restore them.
     */
    override fun saveCheckedState() {
        SpUtils.putBoolean("store_save_local_checked", data.saveLocal)
        SpUtils.putInt("store_share_weibo_checked", data.shareWeiboState )
    }

    /**
     * Merges the draft's topics with the selected topic into "#topic# " tags. Empty entries and
     * duplicates are dropped, and first-seen order is kept. Example: draft topics ["a", "", "b"]
     * plus "a" becomes "a,b" and then "a,b,a", giving "#a# #b# ". With no topics at all, it
     * returns an empty string.
     */
    private fun buildTopicContent(addTopicContent: String?): String {
        val topicContent = StringBuilder()
        val topic = data.draft.topics
        if (topic != null && topic.isNotEmpty()) {
            for (s in topic) {
                if (!TextUtils.isEmpty(s)) {
                    topicContent.append(s).append(",")
                }
            }
            if (topicContent.length > 0) {
                // Removes the trailing comma left by the loop.
                topicContent.deleteCharAt(topicContent.toString().length - 1)
            }
            if (!TextUtils.isEmpty(addTopicContent)) {
                // Adds a separator before the selected topic. If every draft topic was empty this
                // produces a leading ",c", whose empty piece is skipped after splitting.
                topicContent.append(",")
            }
        }
        if (!TextUtils.isEmpty(addTopicContent)) {
            topicContent.append(addTopicContent)
        }

        val baseTopic = topicContent.toString()
        topicContent.setLength(0)
        if (!TextUtils.isEmpty(baseTopic)) {
            // Kotlin's toSet keeps insertion order, so tags come out in the order first seen while
            // duplicates collapse.
            val topics = baseTopic.split(",").toSet()
            if (topics.isNotEmpty()) {
                for (topic in topics) {
                    if (!TextUtils.isEmpty(topic)) {
                        topicContent.append("#").append(topic).append("# ")
                    }
                }
            }
        }
        return topicContent.toString()
    }

    /**
     * Receives the text-input result. It overwrites the topic, message and both toggles, redraws
     * each, and shows again the layouts hidden when the input opened.
     */
    override fun textInputResult(content: String?, topic: String?, saveLocal: Boolean, shareWeibo:Boolean) {
        data.topicName = topic
        updateTopicLabel()
        data.content = content
        if (!TextUtils.isEmpty(data.content)) {
            messageText.text = data.content
            // The count is recomputed from 140 and not from the current value, so repeated edits
            // do not subtract twice.
            remainingCount = 140 - LimitEditText.measureWeight(data.content!!)
        } else {
            remainingCount = 140f
            messageText.text = ""
        }
        messageTextNum.text = floor(remainingCount + 0.5).toInt().toString()

        data.saveLocal = saveLocal
        updateSaveLocalState()
        // Converts the boolean back to this class's encoding: 0 means share and 1 means don't.
        data.shareWeiboState = if (shareWeibo) 0 else 1
        updateShareWeiboState()
        draftLayoutProtocol?.show()
        topBarLayoutProtocol?.show()
        show()
    }
}
