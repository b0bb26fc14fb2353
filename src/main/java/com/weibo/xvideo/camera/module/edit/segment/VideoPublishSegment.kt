/*
 * Drives the publish panel of the video editor. It binds the save-locally, share-to-Weibo,
 * challenge and message views to the shared VideoEditData, flipping flags on it and redrawing the
 * matching views. Sibling segments are attached after construction through setters and are called
 * null-safely. Opening the message editor hides this panel and its peers, and textInputResult
 * brings them back. Publishing pauses playback and queues a processing mission built from the edit
 * data. It then starts the publish and leaves the editor when that succeeds.
 */
package com.weibo.xvideo.camera.module.edit.segment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.DelayAction
import com.weibo.cd.base.network.request.CustomSchedulers
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.extend.Flowables
import com.weibo.xvideo.base.extend.setLeftDrawable
import com.weibo.xvideo.base.extend.setTextColorRes
import com.weibo.xvideo.base.manager.report.ActionBHV
import com.weibo.xvideo.base.manager.report.ActionItem
import com.weibo.xvideo.base.manager.report.UserActionManager
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.publish.PublishManager
import com.weibo.xvideo.base.view.widget.LimitEditText
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoProcessMission
import com.weibo.xvideo.camera.manager.CameraActionManager
import com.weibo.xvideo.camera.manager.media.VideoProcessManager
import com.weibo.xvideo.camera.module.common.protocol.bridge.MusicPlayerBridge
import com.weibo.xvideo.camera.module.edit.segment.protocol.DraftLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.PublishLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TextWatermarksProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.TopBarLayoutProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.VideoPlayerProtocol
import com.weibo.xvideo.camera.module.edit.segment.protocol.WeiboTextInputProtocol

import io.reactivex.BackpressureStrategy
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Consumer

import kotlin.math.floor

import org.reactivestreams.Subscription

/**
 * Also acts as the PublishLayoutProtocol callback target, so the text input segment reports back
 * through textInputResult and saveCheckedState.
 */
class VideoPublishSegment(activity: BaseActivity, data: VideoEditData) : BaseSegment<VideoEditData>(activity, data), PublishLayoutProtocol {

    /**
     * Views are looked up once in the activity at construction, so its content view must already
     * hold these ids, or building the segment fails.
     */
    private val saveLocalButton: TextView = mActivity.findViewById<View>(R.id.save_btn) as TextView
    private val publishButton: ImageView = mActivity.findViewById<View>(R.id.publish) as ImageView
    private val publishWeiboView: TextView = mActivity.findViewById<View>(R.id.publish_weibo) as TextView
    private val messageText: TextView = mActivity.findViewById<View>(R.id.message_text) as TextView
    private val addChallengeView: TextView = mActivity.findViewById<View>(R.id.add_challenge) as TextView
    private val addChallengeArrow: ImageView = mActivity.findViewById<View>(R.id.add_challenge_arrow) as ImageView
    private val addChallengeLabel: TextView = mActivity.findViewById(R.id.add_challenge_label)
    private val messageTextNum: TextView = mActivity.findViewById<View>(R.id.message_text_num) as TextView
    private val messageLine: View = mActivity.findViewById(R.id.message_line)

    private var videoPlayer: VideoPlayerProtocol? = null
    private var musicPlayer: MusicPlayerBridge? = null
    private var textWatermarks: TextWatermarksProtocol? = null
    private var draftLayout: DraftLayoutProtocol? = null
    private var topBarLayout: TopBarLayoutProtocol? = null
    private var weiboTextInput: WeiboTextInputProtocol? = null
    /**
     * The count of characters still allowed: 140 minus the measured weight of the message, kept as
     * Float until it is rounded for display.
     */
    private var remainingChars = 0f

    init {
        remainingChars = 140f
        publishButton.setOnClickListener {
            // A second publish is refused while PublishManager still holds a draft; the user only
            // gets the is-publishing toast.
            if (!PublishManager.hasDraft()) {
                // publishVideo is the action of a DelayAction that carries a LoginFactor for this
                // activity, rather than being called directly.
                DelayAction.getInstance().create().addFactor(LoginFactor(mActivity)).setAction(Action { publishVideo() }).start()
            } else {
                ToastUtils.show(R.string.is_publishing)
            }
        }
        saveLocalButton.setOnClickListener {
            // Only the flag and its checkbox change here; the choice is written to preferences
            // later by saveCheckedState.
            data.saveLocal = !data.saveLocal
            updateSaveLocalView()
        }
        messageText.setMovementMethod(ScrollingMovementMethod.getInstance())
        val message = data.content
        if (!TextUtils.isEmpty(message)) {
            messageText.text = message
            remainingChars -= LimitEditText.measureWeight(message!!)
        }
        // remaining character count, rounded to the nearest integer
        messageTextNum.text = floor((remainingChars + 0.5).toDouble()).toInt().toString()
        // Peers and this panel are hidden before the input opens; textInputResult is what shows
        // them again.
        messageText.setOnClickListener {
            draftLayout?.hide()
            topBarLayout?.hide()
            hide()
            weiboTextInput?.show(data.content)
        }
        addChallengeView.setOnClickListener {
            // Request code 6 must match the check in onActivityResult, or the picked challenge is
            // ignored.
            ARouter.getInstance().build("/camera/add_challenge").navigation(mActivity as Activity, 6)
            InputMethodUtil.hideSoftInput(mActivity as Activity)
        }
        addChallengeArrow.setOnClickListener {
            // The arrow has two roles: with a challenge set it clears it, otherwise it opens the
            // same picker as the label. updateChallengeView swaps its icon to match.
            if (data.challenge != null) {
                data.challenge = null
                updateChallengeView()
            } else {
                ARouter.getInstance().build("/camera/add_challenge").navigation(mActivity as Activity, 6)
                InputMethodUtil.hideSoftInput(mActivity as Activity)
            }
        }
        // weiboState: 0 = share to Weibo, 1 = don't share
        publishWeiboView.setOnClickListener {
            // Turning sharing on does not redraw here but opens the text input. textInputResult
            // then sets weiboState from its shareWeibo argument and redraws. Turning sharing off
            // redraws at once.
            if (data.weiboState == 1) {
                data.weiboState = 0
                draftLayout?.hide()
                topBarLayout?.hide()
                hide()
                weiboTextInput?.show(data.content)
            } else {
                data.weiboState = 1
                updateShareWeiboView()
            }
        }

        // Draws the initial state of all three controls from the data passed in.
        updateChallengeView()
        updateShareWeiboView()
        updateSaveLocalView()
    }

    /**
     * The peers are injected after construction. Until one is set, each call on it is skipped; for
     * example, with no textWatermarks the mission gets null watermarks.
     */
    fun setMusicPlayer(musicPlayerBridge: MusicPlayerBridge) {
        this.musicPlayer = musicPlayerBridge
    }

    fun setTextWatermarks(textWatermarksProtocol: TextWatermarksProtocol) {
        this.textWatermarks = textWatermarksProtocol
    }

    fun setDraftLayout(draftLayoutProtocol: DraftLayoutProtocol) {
        this.draftLayout = draftLayoutProtocol
    }

    fun setVideoPlayer(videoPlayerProtocol: VideoPlayerProtocol) {
        this.videoPlayer = videoPlayerProtocol
    }

    fun setTopBarLayout(protocol: TopBarLayoutProtocol) {
        this.topBarLayout = protocol
    }

    fun setWeiboTextInput(protocol: WeiboTextInputProtocol) {
        this.weiboTextInput = protocol
    }

    /**
     * The label text follows the arrow's role: add while nothing is chosen, remove once a
     * challenge is set.
     */
    private fun updateChallengeView() {
        if (data.challenge == null) {
            addChallengeView.setText(R.string.add_challenge)
            addChallengeView.setTextColorRes(R.color.white)
            addChallengeArrow.setImageResource(R.drawable.postedpage_icon_challenge_add)
            addChallengeLabel.setText(R.string.challenge_add)
        } else {
            addChallengeView.text = data.challenge!!.title
            addChallengeView.setTextColorRes(R.color.common_color)
            addChallengeArrow.setImageResource(R.drawable.postedpage_icon_challenge_closed)
            addChallengeLabel.setText(R.string.challenge_remove)
        }
    }

    /**
     * When sharing is off, the message, its counter and its divider are all hidden.
     */
    private fun updateShareWeiboView() {
        if (data.weiboState == 0) {
            publishWeiboView.setLeftDrawable(R.drawable.postedpage_icon_check)
            messageText.visibility = View.VISIBLE
            messageTextNum.visibility = View.VISIBLE
            messageLine.visibility = View.VISIBLE
        } else {
            publishWeiboView.setLeftDrawable(R.drawable.postedpage_icon_checkbox)
            messageText.visibility = View.GONE
            messageTextNum.visibility = View.GONE
            messageLine.visibility = View.GONE
        }
    }

    private fun updateSaveLocalView() {
        if (data.saveLocal) {
            saveLocalButton.setLeftDrawable(R.drawable.postedpage_icon_check)
        } else {
            saveLocalButton.setLeftDrawable(R.drawable.postedpage_icon_checkbox)
        }
    }

    /**
     * Takes only non-cancelled results for request 6 that carry an Intent. The extra under
     * key_challenge is cast straight to Challenge.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 6 && data != null) {
                this.data.challenge = data.getSerializableExtra("key_challenge") as Challenge
                updateChallengeView()
            }
        }
    }

    /**
     * Restores the buttons, while the message row follows weiboState in the same way as
     * updateShareWeiboView.
     */
    override fun show() {
        publishButton.visibility = View.VISIBLE
        saveLocalButton.visibility = View.VISIBLE
        publishWeiboView.visibility = View.VISIBLE
        addChallengeView.visibility = View.VISIBLE
        addChallengeArrow.visibility = View.VISIBLE
        if (data.weiboState == 0) {
            messageText.visibility = View.VISIBLE
            messageTextNum.visibility = View.VISIBLE
            messageLine.visibility = View.VISIBLE
        } else {
            messageText.visibility = View.GONE
            messageTextNum.visibility = View.GONE
            messageLine.visibility = View.GONE
        }
    }

    override fun hide() {
        publishButton.visibility = View.GONE
        saveLocalButton.visibility = View.GONE
        publishWeiboView.visibility = View.GONE
        messageText.visibility = View.GONE
        addChallengeView.visibility = View.GONE
        addChallengeArrow.visibility = View.GONE
        messageTextNum.visibility = View.GONE
        messageLine.visibility = View.GONE
    }

    @SuppressLint("CheckResult")
    private fun publishVideo() {
        // The draft is handed to CameraActionManager before trackActions is called.
        CameraActionManager.draft = data.draft
        CameraActionManager.trackActions()
        // The body reports the edit_publish action, saves the draft, queues the mission and emits
        // one empty string. Only the success or failure of that single item matters downstream.
        Flowables.create(FlowableOnSubscribe<String> { subscriber ->
            val bhv = ActionBHV()
            bhv.type = "edit_publish"
            val item = ActionItem()
            UserActionManager.reportUserAction(bhv, item)
            // The draft is saved before the mission is built from the same data.
            draftLayout?.saveDraft(true)
            val mission = VideoProcessMission()
            // Edited clips are processed from editedPath, others from localUrl (the reversed copy
            // while reverse is on); whichever applies must be non-null here or the flowable errors
            // and the failure toast is shown.
            mission.taskId = if (data.isEdited) data.editedPath!! else data.localUrl!!
            mission.renderList = data.renderConfig.renderList
            mission.sequenceStack = data.sequence.stack
            mission.outputPath = data.outputPath
            mission.watermarks = textWatermarks?.create()
            // The mission's completed flag carries the save-locally choice.
            mission.completed = data.saveLocal
            // The mission carries the draft's record type in progress (2: the framed layout).
            mission.progress = data.draft.recordType
            // The mission is queued first, and then the processor is given the draft it belongs
            // to.
            VideoProcessManager.addMission(mission)
            VideoProcessManager.setDraft(data.draft)
            subscriber.onNext("")
            subscriber.onComplete()
        }, BackpressureStrategy.DROP).compose(RxUtil.applySchedulers()).doOnSubscribe(Consumer<Subscription> {
            videoPlayer?.pause()
        }).subscribeOn(CustomSchedulers.mainThread()).subscribe(Consumer<String> {
            // The editor closes and the main content screen opens only when startPublish accepts
            // the draft. Otherwise the user stays on this screen with playback still paused.
            if (PublishManager.startPublish(data.draft)) {
                ARouter.getInstance().build("/content/main").navigation(mActivity as Context)
                mActivity.finish()
            }
        }, Consumer<Throwable> {
            // On failure, playback restarts and a toast is shown, leaving the editor open so the
            // user can try again.
            it.printStackTrace()
            videoPlayer?.start()
            ToastUtils.show(R.string.video_combine_failed)
        })
    }

    /**
     * Saves both checkbox states so they can be reused later. weiboState is stored as its raw int,
     * 0 or 1.
     */
    override fun saveCheckedState() {
        PreferenceUtil.putBoolean("store_save_local_checked", data.saveLocal)
        PreferenceUtil.putInt("store_share_weibo_checked", data.weiboState)
    }

    override fun textInputResult(content: String?, saveLocal: Boolean, shareWeibo: Boolean) {
        // Refreshes the challenge view as well, since the challenge may have changed while the
        // panel was hidden.
        updateChallengeView()
        data.content = content
        if (!TextUtils.isEmpty(data.content)) {
            messageText.text = data.content
            // The count is rebuilt from 140 rather than adjusted, so repeated edits never subtract
            // twice.
            remainingChars = 140f - LimitEditText.measureWeight(data.content!!)
        } else {
            remainingChars = 140f
            messageText.text = ""
        }
        // Worked example: a message of weight 20.4 leaves 119.6, and floor(119.6 + 0.5) = 120 is
        // shown. Weight 0.5 leaves 139.5, which displays as 140.
        messageTextNum.text = floor((remainingChars + 0.5).toDouble()).toInt().toString()
        data.saveLocal = saveLocal
        updateSaveLocalView()
        // Maps the input's boolean back to the state code, so true gives 0 (share) and false gives
        // 1.
        data.weiboState = if (shareWeibo) 0 else 1
        updateShareWeiboView()
        // Reverses the hiding done when the input was opened, showing the draft bar, the top bar
        // and this panel again.
        draftLayout?.show()
        topBarLayout?.show()
        show()
    }

    companion object

}
