/*
 * Binds the interaction controls of one video detail page to the VideoDetailData it was built
 * with. These are the author avatar and name, the follow button, the like count with its heart
 * animations, the comment entry, the share menu, the camera entry, the topic tags and the
 * scrolling danmaku comment overlay. The constructor looks up each view, fills it from
 * mData.status and wires the click listeners; like, follow, comment, share and report actions run
 * through the shared ActionRunner after a LoginFactor. Changes made elsewhere arrive through
 * EventBus subscriptions and through the CommentDataChange callback, which appends comment pages
 * to the overlay. Like and follow taps update the UI at once and roll it back in their failure
 * callbacks, and both registrations made in the constructor are released in onTeardown.
 */
package com.weibo.xvideo.content.module.video.segment

import android.animation.Animator
import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.github.florent37.viewanimator.ViewAnimator
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.module.share.ShareDialog
import com.weibo.xvideo.base.module.share.ShareDispatcher
import com.weibo.xvideo.base.module.share.ShareMenu
import com.weibo.xvideo.base.module.share.ShareModel
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.util.onDebouncedClick
import com.weibo.xvideo.base.util.onDebouncedScaleClick
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.AttentionEvent
import com.weibo.xvideo.content.event.ClickUserEvent
import com.weibo.xvideo.content.event.CommentEvent
import com.weibo.xvideo.content.event.DanmuClickEvent
import com.weibo.xvideo.content.event.DeleteStatusEvent
import com.weibo.xvideo.content.event.GuideCameraEvent
import com.weibo.xvideo.content.event.GuideDoubleEvent
import com.weibo.xvideo.content.event.PraiseEvent
import com.weibo.xvideo.content.manager.accuseStory
import com.weibo.xvideo.content.manager.deleteStory
import com.weibo.xvideo.content.manager.followUser
import com.weibo.xvideo.content.manager.likeStory
import com.weibo.xvideo.content.manager.shareStory
import com.weibo.xvideo.content.manager.unlikeStory
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.model.Topic
import com.weibo.xvideo.content.module.comment.CommentInputPopup
import com.weibo.xvideo.content.module.middle.MiddleActivity
import com.weibo.xvideo.content.module.topic.TopicActivity
import com.weibo.xvideo.content.module.video.VideoDetailData
import com.weibo.xvideo.content.module.video.protocol.VideoCommentProtocol
import com.weibo.xvideo.content.module.video.protocol.VideoInteractProtocol
import com.weibo.xvideo.content.response.CommentListResponse
import com.weibo.xvideo.content.view.AvatarView
import com.weibo.xvideo.content.view.TopicItemsView
import com.weibo.xvideo.content.view.TopicView
import com.weibo.xvideo.content.view.danmu.DanmuTextViewGroup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Built once per video page, so all view lookups happen in init and later updates change those
 * same views instead of looking them up again.
 */
@SuppressLint("ClickableViewAccessibility")
class VideoInteractSegment(activity: BaseActivity, fragment: BaseFragment, data: VideoDetailData) :
    BaseSegment<VideoDetailData>(activity, fragment, data), VideoDetailData.CommentDataChange,
    VideoInteractProtocol {
    private var authorAvatar: AvatarView
    private var authorName: TextView
    private var focusButton: TextView
    private var focusedButton: ImageView
    private var likeCount: TextView
    private var commentCount: TextView
    private var commentIcon: ImageView
    private var shareButton: ImageView
    private var danmuView: DanmuTextViewGroup
    private var praiseBigView: ImageView
    private var cameraButton: ImageView
    private var topicLayout: TopicItemsView
    private var likeAnimView: ImageView
    private var likeHeartAnim: LottieAnimationView

    /**
     * The status whose likeCount this segment changes in place; it is captured once in init, so
     * later like and unlike taps always act on this object.
     */
    private var interactModel: Status
    /**
     * Replaced by updateAuthor; the follow button and the AttentionEvent handler both read this
     * field.
     */
    private var author: User
    /**
     * Read only in init to build the topic tags; nothing here rebuilds them afterwards.
     */
    private var topics: ArrayList<Topic>?
    private var requesting = false
    /**
     * Found lazily on the first showNoviceGuide call; it stays null until then, which is why
     * hideNoviceGuide checks it before use.
     */
    private var likeGuideStub: ViewStub? = null
    private var noviceAnimView: ImageView? = null
    private var noviceHeartAnim: LottieAnimationView? = null
    /**
     * Holds the most recently built dialog so that hiding the page or teardown can dismiss it.
     */
    private var shareDialog: ShareDialog? = null
    /**
     * Set from outside by setCommentProtocol; until then the comment action's safe call does
     * nothing.
     */
    private var commentProtocol: VideoCommentProtocol? = null

    init {
        authorAvatar = mFragment.findViewById(R.id.author_icon)
        authorName = mFragment.findViewById(R.id.author_name)
        focusButton = mFragment.findViewById(R.id.focus)
        focusedButton = mFragment.findViewById(R.id.focused)
        likeCount = mFragment.findViewById(R.id.like)
        commentCount = mFragment.findViewById(R.id.comment)
        commentIcon = mFragment.findViewById(R.id.comment_icon)
        shareButton = mFragment.findViewById(R.id.share)
        danmuView = mFragment.findViewById(R.id.video_danmu_view)
        praiseBigView = mFragment.findViewById(R.id.video_praise_big)
        cameraButton = mFragment.findViewById(R.id.camera)
        topicLayout = mFragment.findViewById(R.id.topic_layout)
        likeAnimView = mFragment.findViewById(R.id.like_anim)
        likeHeartAnim = mFragment.findViewById(R.id.like_heart)

        // Takes its values from mData.status as it is at construction time.
        this.interactModel = mData.status
        this.author = mData.status.user
        topics = mData.status.topics
        authorAvatar.update(this.author)
        // For an author the viewer already follows, or for the viewer's own profile, the tap opens
        // the user; otherwise it reuses the follow button's click handler, so the follow flow
        // lives in one place.
        authorAvatar.setOnClickListener {
            val pageId = mFragment.getPageId()
            ActionTracker.onEvent(pageId, "118")
            if (author.following || author.id == LoginManager.uid) {
                EventBusUtils.post(ClickUserEvent(author))
            } else {
                focusButton.performClick()
            }
        }
        authorName.text = CommonUtils.ellipsize(author.name, 6f)
        authorName.setOnClickListener { authorAvatar.performClick() }
        // Both refresh calls also install the follow and like click listeners, so they must run
        // before the user can tap.
        refreshFocusButton()
        refreshLikeState()
        // Progress 1 shows the Lottie heart on its last frame, and repeatCount 0 makes each
        // playAnimation run once, which the like and unlike listeners rely on to get a single end
        // callback.
        likeHeartAnim.progress = 1f
        likeHeartAnim.repeatCount = 0
        // The grey icon marks a video whose author turned comments off; the click handler below
        // checks the same flag and shows a toast instead.
        commentIcon.setImageResource(if (interactModel.user.allowComment) R.drawable.home_comment else R.drawable.home_comment_grey)
        commentCount.onDebouncedClick { commentIcon.performClick() }
        // Each touch on the count is also sent to the icon so that it reacts to the same touch
        // stream; returning false leaves the event unconsumed, so the count's own debounced click
        // still fires and forwards to the icon.
        commentCount.setOnTouchListener(View.OnTouchListener { _: View?, event: MotionEvent? ->
            commentIcon.dispatchTouchEvent(event)
            false
        })
        commentIcon.onDebouncedClick {
            hideNoviceGuide()
            if (interactModel.user.allowComment) ActionRunner.getInstance()
                .clear()
                .addFactor(LoginFactor(mActivity))
                .addAction(object : Action {
                    override fun execute() {
                        commentProtocol?.show()
                    }
                }).proceed() else {
                ToastUtils.show(CommonUtils.getString(R.string.not_allow_comment))
            }
        }
        commentCount.text = CommonUtils.formatCount(interactModel.commentCount)
        // The overlay is cleared before the stored comments are added, so it starts with only this
        // page's list; further pages are requested through the listener set below.
        danmuView.clearAll()
        danmuView.addData(mData.comments)
        danmuView.setGetMoreListener(object : DanmuTextViewGroup.GetMoreListener {
            override fun addMore() {
                // Results come back through commentDataChangeSuccess, which removes this listener
                // once there is no next page.
                mData.loadComments(mFragment)
            }
        })
        shareButton.onDebouncedClick {
            hideNoviceGuide()
            showShareDialog()
            // This report is sent when the dialog opens, and again by a platform branch if one is
            // chosen.
            reportShareStat()
        }
        val topicList = topics
        if (topicList != null) {
            // Existing tag views are removed first, so the layout holds exactly one TopicView per
            // topic, each labelled "#name" and opening that topic's page.
            topicLayout.removeAllViews()
            for (topic in topicList) {
                val id = topic.getTopicId()
                val name = topic.getTopicName()
                val topicView = UIHelper.inflate(
                    mActivity,
                    R.layout.item_video_topic_tag
                ) as TopicView
                topicView.text = "#$name"
                topicView.setOnClickListener { TopicActivity.start(mActivity, id, name) }
                topicLayout.addView(topicView)
            }
        }
        // Registration is undone in onTeardown, with the comment listener removed at the same time.
        EventBusUtils.register(this)
        mData.addCommentDataChange(this)
    }

    /**
     * Called from outside; the camera button stays in its layout state until then, and each tap
     * stores the clicked flag before opening MiddleActivity with the current status.
     */
    fun showCameraEntry() {
        cameraButton.visibility = View.VISIBLE
        cameraButton.setOnClickListener {
            SpUtils.putBoolean("key_is_show_camera_click", true)
            val pageId = mFragment.getPageId()
            ActionTracker.onEvent(pageId, "120")
            MiddleActivity.start(mActivity, mData.status)
        }
    }

    fun setCommentProtocol(videoCommentProtocol: VideoCommentProtocol) {
        commentProtocol = videoCommentProtocol
    }

    /**
     * Builds a new ShareDialog on every share tap and passes it callbacks for the menu, the
     * per-platform share model, the share action, the extra menu items and delete; the delete
     * button appears only on the viewer's own video.
     */
    private fun showShareDialog() {
        val isSelf = LoginManager.isCurrentUser(author)
        shareDialog = ShareDialog(
            mActivity,
            {
                // The danmaku item's icon reflects the "show_danmaku" preference at the moment the
                // menu is built, so toggling it takes effect the next time the dialog opens.
                val platformMenus = ShareDispatcher.shareItems
                // menu id 1: danmaku switch
                if (SpUtils.getBoolean("show_danmaku", false)) platformMenus.add(
                    ShareMenu(
                        R.drawable.share_danmu_on,
                        R.string.danmaku,
                        1
                    )
                ) else platformMenus.add(
                    ShareMenu(
                        R.drawable.share_danmu,
                        R.string.danmaku,
                        1
                    )
                )
                // menu id 2: report, only for other users' videos
                if (!LoginManager.isCurrentUser(interactModel.user)) {
                    platformMenus.add(
                        ShareMenu(
                            R.drawable.share_jubao,
                            R.string.accuse,
                            2
                        )
                    )
                }
                platformMenus
            },
            { platform: Int ->
                val title = "@" + mActivity.getString(R.string.share_title, interactModel.user.name)
                val sub = CommonUtils.getString(R.string.share_des)
                val url = ApiHelper.statusUrl + interactModel.lid
                val imgUrl = interactModel.video!!.imageUrl
                // Any platform code other than the four handled below returns an empty ShareModel;
                // each handled code records its own type string and sends a share report.
                var result = ShareModel()
                when (platform) {
                    1001 -> {
                        val pageId = mFragment.getPageId()
                        ActionTracker.onEvent(pageId, "117", mapOf("type" to "wechat"))
                        reportShareStat()
                        result = ShareModel(title, sub, url, imgUrl)
                    }
                    1002 -> {
                        val pageId = mFragment.getPageId()
                        ActionTracker.onEvent(
                            pageId, "117",
                            mapOf("type" to "wechatmoment")
                        )
                        reportShareStat()
                        result = ShareModel(title, sub, url, imgUrl)
                    }
                    1003 -> {
                        val pageId = mFragment.getPageId()
                        ActionTracker.onEvent(pageId, "117", mapOf("type" to "qq"))
                        reportShareStat()
                        result = ShareModel(title, sub, url, imgUrl)
                    }
                    1004 -> {
                        val pageId = mFragment.getPageId()
                        ActionTracker.onEvent(pageId, "117", mapOf("type" to "weibo"))
                        reportShareStat()
                        // This branch leaves the subtitle empty and uses only the title, link and
                        // image.
                        result = ShareModel(title, "", url, imgUrl)
                    }
                }
                result
            },
            { shareActivity: BaseActivity, _: ShareModel ->
                ActionRunner.getInstance().clear()
                    .addFactor(LoginFactor(mActivity))
                    .addAction(object : Action {
                        override fun execute() {
                            // Sharing is blocked only when both hold: the author disallowed
                            // sharing and the viewer is not the author, so owners can always share
                            // their own video.
                            if (!interactModel.user.allowShare && !LoginManager.isCurrentUser(interactModel.user)) {
                                ToastUtils.show(CommonUtils.getString(R.string.not_allow_share))
                                return
                            }
                            var title: String
                            if (LoginManager.isCurrentUser(interactModel.user)) {
                                title = CommonUtils.getString(R.string.share_title_owner_wb)
                            } else {
                                title = "@" + String.format(
                                    CommonUtils.getString(R.string.share_title),
                                    interactModel.user.name
                                )
                            }
                            // The share goes out only from the popup's callback with the text the
                            // user entered; reportShareStat runs when shareStory calls its
                            // completion lambda.
                            CommentInputPopup(shareActivity).showShare(title) {
                                val pageId = mFragment.getPageId()
                                ActionTracker.onEvent(pageId, "117", mapOf("type" to "weibo"))
                                shareStory(
                                    interactModel,
                                    it,
                                    mActivity,
                                    { reportShareStat() })
                            }
                        }
                    }).proceed()
            },
            onOtherClick = { type: Int, _: ShareModel ->
                when (type) {
                    1 -> {
                        // Flips the stored preference, then posts DanmuClickEvent, which this
                        // segment itself receives on the main thread to show or pause the overlay.
                        val show = !SpUtils.getBoolean("show_danmaku", false)
                        SpUtils.putBoolean("show_danmaku", show)
                        EventBusUtils.post(DanmuClickEvent(show))
                    }
                    2 -> ActionRunner.getInstance().clear()
                        .addFactor(LoginFactor(mActivity))
                        .addAction(object : Action {
                            override fun execute() {
                                accuseStory(interactModel, mActivity)
                            }
                        })
                        .proceed()
                }
            },
            onDeleteClick = {
                deleteStory(interactModel, mActivity, {
                    // Once the video is deleted, DeleteStatusEvent removes it from the lists.
                    EventBusUtils.post(DeleteStatusEvent(interactModel))
                })
            },
            showDeleteButton = isSelf
        )
        shareDialog?.show()
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        if (!visible) {
            // Dismissing when the page becomes hidden keeps the dialog from staying over another
            // page.
            if (shareDialog != null) shareDialog!!.dismiss()
        }
    }

    /**
     * Refreshes only the author views and the follow button; the topics and the interactModel
     * captured in init are left as they are.
     */
    override fun updateAuthor() {
        author = mData.status.user
        authorAvatar.update(author)
        authorName.text = CommonUtils.ellipsize(author.name, 6f)
        refreshFocusButton()
    }

    /**
     * With danmaku enabled, a cursor equal to "-1" clears the stored comments and reloads them;
     * the overlay starts only when the fragment is visible to the user, and otherwise stays as it
     * was until a later call or commentDataChangeSuccess starts it.
     */
    override fun updateDanmuView() {
        if (SpUtils.getBoolean("show_danmaku", false)) {
            if (mData.cursor == "-1") {
                mData.comments.clear()
                mData.loadComments(mFragment)
            }
            if (!mFragment.getUserVisibleHint()) {
                return
            }
            danmuView.startAll(false)
            danmuView.visibility = View.VISIBLE
        } else {
            danmuView.pauseAll()
            danmuView.visibility = View.INVISIBLE
        }
    }

    /**
     * Increments the count and starts the heart animation before the request is made; callers must
     * set requesting to true first, since only these callbacks clear it.
     */
    private fun doLike() {
        interactModel.likeCount = interactModel.likeCount + 1
        likeCount.text = CommonUtils.formatCount(interactModel.likeCount)
        showLikeHeart()
        likeStory(
            interactModel, mActivity,
            {
                requesting = false
                reportLikeStat(true)
            },
            {
                requesting = false
                interactModel.likeCount = interactModel.likeCount - 1
                likeCount.text = CommonUtils.formatCount(interactModel.likeCount)
            })
    }

    /**
     * The 1 ms first step moves the view into place and tilts it; the next two steps scale it from
     * 0 to 1 and fade it out over 200 ms each. Half the view's size is subtracted so that its
     * centre lands on the point: x = 540 with a 200 px wide view gives translationX 440, assuming
     * the view sits at its parent's top-left.
     */
    private fun playPraiseAnimation(x: Float, y: Float) {
        fun runAnim() {
            ViewAnimator.animate(*arrayOf<View>(praiseBigView))
                .translationX(x - praiseBigView.width / 2)
                .translationY(y - praiseBigView.height / 2)
                .rotation(-10f)
                .alpha(1f)
                .duration(1L)
                .thenAnimate(*arrayOf<View>(praiseBigView))
                .scale(0f, 1f)
                .duration(200L)
                .thenAnimate(*arrayOf<View>(praiseBigView))
                .alpha(1f, 0f)
                .duration(200L)
                .start()
        }
        runAnim()
    }

    /**
     * Runs when the reversed heart animation ends; it hides both like views and sets the count to
     * the not-liked look.
     */
    private val unlikeAnimListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            likeHeartAnim.visibility = View.GONE
            likeAnimView.visibility = View.GONE
            likeCount.isSelected = false
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }
    }

    /**
     * The like counterpart of unlikeAnimListener; the count turns selected only after the heart
     * finishes playing, not when the tap happens.
     */
    private val likeAnimListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            likeHeartAnim.visibility = View.GONE
            likeAnimView.visibility = View.GONE
            likeCount.isSelected = true
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationRepeat(animation: Animator?) {
        }

    }

    /**
     * likeAnimView pops from 0.1 to 1.2 scale in 200 ms and settles to 1 in 80 ms, and only then
     * does the Lottie heart play forward at triple speed.
     */
    private fun showLikeHeart() {
        fun runAnim() {
            likeAnimView.visibility = View.VISIBLE
            ViewAnimator.animate(*arrayOf<View>(likeAnimView))
                .scale(0.1f, 1.2f).duration(200L)
                .thenAnimate(*arrayOf<View>(likeAnimView))
                .scale(1.2f, 1f).duration(80L)
                .onStop {
                    likeHeartAnim.visibility = View.VISIBLE
                    likeHeartAnim.speed = 3f
                    // Only one of the two end listeners may be attached at a time, because they
                    // set opposite selected states and both would fire on the same animation end.
                    likeHeartAnim.removeAnimatorListener(unlikeAnimListener)
                    likeHeartAnim.addAnimatorListener(likeAnimListener)
                    likeHeartAnim.playAnimation()
                }
                .start()
        }
        runAnim()
    }

    private fun hideLikeHeart() {
        fun runAnim() {
            likeAnimView.visibility = View.VISIBLE
            ViewAnimator.animate(*arrayOf<View>(likeAnimView))
                .scale(1f, 0f).duration(200L).onStart {
                    likeHeartAnim.visibility = View.VISIBLE
                    // A negative Lottie speed plays the heart backwards, so the unlike shows the
                    // like animation in reverse while likeAnimView shrinks to 0 over 200 ms.
                    likeHeartAnim.speed = -3f
                    likeHeartAnim.removeAnimatorListener(likeAnimListener)
                    likeHeartAnim.addAnimatorListener(unlikeAnimListener)
                    likeHeartAnim.playAnimation()
                }
                .start()
        }
        runAnim()
    }

    /**
     * Always records that a double tap happened. On a video that is not yet liked, the tap likes
     * it after login; on a liked video it only plays the praise animation and never unlikes.
     */
    override fun doubleClick(x: Float, y: Float) {
        SpUtils.putBoolean("key_is_show_double_click", true)
        if (!interactModel.isLike) {

            val pageId = mFragment.getPageId()
            ActionTracker.onEvent(pageId, "115", mapOf("type" to "doubleclick"))

            ActionRunner.getInstance().clear()
                .addFactor(LoginFactor(mActivity))
                .addAction(object : Action {
                    override fun execute() {
                        // The animation plays before the network check, so an offline double tap
                        // still shows the heart and then a network error toast.
                        playPraiseAnimation(x, y)
                        if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
                            ToastUtils.show(
                                R.string.error_network,
                                R.drawable.toast_network_error
                            )
                            return
                        }
                        // Skips the like while another like or unlike request is in flight; the
                        // flag is cleared only in the request callbacks.
                        if (!requesting) {
                            requesting = true
                            doLike()
                        }
                    }
                }).proceed()
        } else {
            playPraiseAnimation(x, y)
        }
    }

    private fun showNoviceGuide() {
        // the guide is only shown on the page with id "1001"
        if ("1001" == mFragment.getPageId()) {
            // Returns without showing anything while the fragment is not visible to the user.
            if (!mFragment.getUserVisibleHint()) return
            if (likeGuideStub == null) likeGuideStub = mFragment.findViewById(R.id.like_guide)
            // Making a ViewStub visible inflates its layout, so the two views below can only be
            // found after this line; on later calls the stub passes the visibility on to the
            // inflated layout.
            likeGuideStub!!.visibility = View.VISIBLE
            noviceAnimView = mFragment.findViewById(R.id.double_click_novice_anim)
            noviceHeartAnim = mFragment.findViewById(R.id.heart)
            // The heart repeats forever from frame 1 at 2.5x speed until hideNoviceGuide clears
            // it, and the pulsing animation's onStop hides the guide again.
            noviceHeartAnim!!.imageAssetsFolder = "heart/"
            noviceHeartAnim!!.repeatCount = LottieDrawable.INFINITE
            noviceHeartAnim!!.progress = 1f
            noviceHeartAnim!!.speed = 2.5f
            noviceHeartAnim!!.playAnimation()
            noviceHeartAnim!!.visibility = View.VISIBLE
            ViewAnimator.animate(*arrayOf<View?>(noviceAnimView))
                .alpha(1f, 0.1f).duration(600L)
                .repeatMode(1).repeatCount(-1)
                .scale(0.2f, 1.5f).duration(600L)
                .repeatMode(1).repeatCount(-1)
                .onStop { likeGuideStub?.visibility = View.GONE }
                .start()
        }
    }

    /**
     * Safe to call before the guide was ever shown: each view is touched only when it has been
     * looked up, and the GuideCameraEvent(false) post happens on every call.
     */
    private fun hideNoviceGuide() {
        EventBusUtils.post(GuideCameraEvent(false))
        if (likeGuideStub != null) likeGuideStub!!.visibility = View.GONE
        if (noviceAnimView != null) noviceAnimView!!.clearAnimation()
        if (noviceHeartAnim != null) noviceHeartAnim!!.clearAnimation()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DanmuClickEvent) {
        updateDanmuView()
    }

    /**
     * Without a thread mode this handler runs on the posting thread; the author matches by
     * equality, and the event's following flag is copied onto the local author before the button
     * is redrawn.
     */
    @Subscribe
    fun onEvent(event: AttentionEvent) {
        if (event.user == author) {
            author.following = event.user.following
            refreshFocusButton()
        }
    }

    @Subscribe
    fun onEvent(event: PraiseEvent) {
        // Re-reading isLike and the count through refreshLikeState also sets the like listener up
        // again.
        if (event.status == interactModel) {
            refreshLikeState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommentEvent) {
        // Matched by lid rather than by object, so an update from any copy of the same status
        // changes this counter.
        if (event.status.lid == mData.status.lid) {
            commentCount.text = event.status.commentCount.toString()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GuideDoubleEvent) {
        // Other parts of the page use this event to show or hide the double-tap guide.
        if (event.show) {
            showNoviceGuide()
        } else {
            hideNoviceGuide()
        }
    }

    /**
     * Shows the liked state only for a logged-in user and installs the like-count click handler,
     * then writes the current count; it is called from init and from PraiseEvent.
     */
    private fun refreshLikeState() {
        if (!LoginManager.isLoggedIn) {
            likeCount.isSelected = false
        } else {
            likeCount.isSelected = interactModel.isLike
        }
        likeCount.onDebouncedScaleClick {
            hideNoviceGuide()
            ActionRunner.getInstance().clear().addFactor(LoginFactor(mActivity))
                .addAction(object : Action {
                    override fun execute() {

                        if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
                            ToastUtils.show(
                                R.string.error_network,
                                R.drawable.toast_network_error
                            )
                            return
                        }
                        if (!requesting) {
                            requesting = true
                            // An unlike updates the selected state, count and animation at once;
                            // the failure callback restores the count and the selected state, and
                            // success reports the change as "-".
                            if (interactModel.isLike) {
                                likeCount.isSelected = false
                                interactModel.likeCount = interactModel.likeCount - 1
                                likeCount.text = CommonUtils.formatCount(interactModel.likeCount)
                                hideLikeHeart()
                                unlikeStory(
                                    interactModel, mActivity,
                                    {
                                        requesting = false
                                        reportLikeStat(false)
                                    },
                                    {
                                        requesting = false
                                        interactModel.likeCount = interactModel.likeCount + 1
                                        likeCount.text = CommonUtils.formatCount(interactModel.likeCount)
                                        likeCount.isSelected = true
                                    }
                                )
                            } else {
                                // A like from the count button plays the praise burst at the
                                // screen centre, for example at (540, 1170) on a 1080 x 2340
                                // screen, since there is no touch point to use.
                                playPraiseAnimation(
                                    ScreenUtil.getScreenWidth() / 2f,
                                    ScreenUtil.getScreenHeight() / 2f
                                )
                                doLike()
                                val pageId = mFragment.getPageId()
                                val map = mapOf("type" to "click")
                                ActionTracker.onEvent(pageId, "115", map)
                            }
                        }
                    }
                }).proceed()
        }
        likeCount.text = CommonUtils.formatCount(interactModel.likeCount)
    }

    /**
     * The button is hidden and disabled for the viewer's own video or an author already followed;
     * otherwise it is shown and a new follow click handler is installed.
     */
    private fun refreshFocusButton() {
        if (LoginManager.isCurrentUser(author) || author.following) {
            focusButton.isEnabled = false
            focusButton.isSelected = true
            focusButton.visibility = View.GONE
        } else {
            focusButton.isEnabled = true
            focusButton.isSelected = false
            focusButton.visibility = View.VISIBLE
            focusButton.onDebouncedScaleClick {
                hideNoviceGuide()
                ActionRunner.getInstance().clear()
                    .addFactor(LoginFactor(mActivity))
                    .addAction(object : Action {
                        override fun execute() {
                            if (!NetworkUtils.isNetworkAvailable(BaseApplication.instance)) {
                                ToastUtils.show(
                                    R.string.error_network,
                                    R.drawable.toast_network_error
                                )
                                return
                            }
                            // A tap while already following does nothing after the network check,
                            // though the tracker event below is still recorded.
                            if (!author.following) {
                                // set when following failed, so the follow button comes back
                                var finish = false
                                // Shows the followed badge at once: it fades in over 300 ms and
                                // scales to 1 over 400 ms; the follow button is then hidden, and
                                // after 1000 ms the badge fades out over 200 ms, about 1.6 s after
                                // the tap.
                                focusedButton.visibility =
                                    View.VISIBLE
                                ViewAnimator.animate(
                                    *arrayOf<View>(
                                        focusedButton
                                    )
                                )
                                    .alpha(0f, 1f).duration(300L)
                                    .scale(
                                        0.2f, 0.7f, 1.2f, 1f
                                    ).duration(400L)
                                    .onStop {
                                        focusButton.visibility =
                                            View.GONE
                                        focusButton.postDelayed({
                                            ViewAnimator.animate(
                                                *arrayOf<View>(
                                                    focusedButton
                                                )
                                            )
                                                .alpha(1f, 0f).duration(200L)
                                                .onStop {
                                                    // If the request failed before the fade-out ended,
                                                    // the follow button is brought back here again,
                                                    // because the earlier callback's restore was undone
                                                    // by the GONE set in the outer onStop.
                                                    if (finish) {
                                                        focusButton.isEnabled =
                                                            true
                                                        focusButton.isSelected =
                                                            false
                                                        focusButton.visibility =
                                                            View.VISIBLE
                                                    } else {
                                                        focusedButton.visibility =
                                                            View.GONE
                                                    }
                                                }
                                                .start()
                                        }, 1000L)
                                    }
                                    .start()
                                followUser(
                                    author, mActivity,
                                    {
                                        finish = false
                                    },
                                    {
                                        // Failure restores the follow button at once; if this
                                        // happens during the badge animation, the delayed branch
                                        // above restores it once more.
                                        finish = true
                                        focusButton.isEnabled =
                                            true
                                        focusButton.isSelected =
                                            false
                                        focusButton.visibility =
                                            View.VISIBLE
                                    })
                            }
                        }
                    }).proceed()
                // The tracker event fires on every tap once the runner is started, whatever the
                // login or network outcome.
                val pageId = mFragment.getPageId()
                ActionTracker.onEvent(
                    pageId,
                    "119"
                )
            }
        }
    }

    /**
     * Appends each loaded page to the overlay and starts it only when danmaku is enabled and the
     * fragment is visible; once the last page arrives, the get-more listener is removed, so no
     * further loads are requested.
     */
    override fun commentDataChangeSuccess(data: CommentListResponse) {
        danmuView.addData(data.comments)
        if (SpUtils.getBoolean("show_danmaku", false)) {
            if (mFragment.getUserVisibleHint()) {
                danmuView.startAll(false)
                danmuView.visibility = View.VISIBLE
            }
        }
        if (!data.hasNextPage) {
            danmuView.setGetMoreListener(null)
        }
    }

    override fun commentDataChangeFailed() {}
    /**
     * Sends a share report identified by the status lid and source; the share button and each
     * share platform branch call it, and the share popup's callback passes it to shareStory.
     */
    private fun reportShareStat() {
        val param =
            ActionParam()
        param.type = "share"
        val itemInfo = ItemInfo()
        itemInfo.id = mData.status.lid.toString()
        itemInfo.source = mData.status.source
        ActionReporter.report(param, itemInfo)
    }

    private fun reportLikeStat(like: Boolean) {
        val param = ActionParam()
        // "+" marks a like and "-" an unlike; these run only from the success callbacks.
        param.param = if (like) "+" else "-"
        param.type = "like"
        val itemInfo = ItemInfo()
        itemInfo.id = mData.status.lid.toString()
        itemInfo.source = mData.status.source
        ActionReporter.report(param, itemInfo)
    }

    /**
     * Dismisses any open share dialog and reverses both registrations made in init, so no event or
     * comment page reaches this segment after teardown.
     */
    override fun onTeardown() {
        super.onTeardown()
        if (shareDialog != null) shareDialog!!.dismiss()
        EventBusUtils.unregister(this)
        mData.removeCommentDataChange(this)
    }

    companion object
}
