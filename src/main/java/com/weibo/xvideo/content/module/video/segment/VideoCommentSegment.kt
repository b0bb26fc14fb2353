/*
 * Shows a video's comments in a sliding-up panel held by a full-screen PopupWindow, and lets the
 * user post, reply to and delete comments. show() builds the views, registers this segment for
 * comment-data callbacks on the shared VideoDetailData, dims the window and pops the panel up.
 * Fetches go through mData.loadComments, and their results come back through
 * commentDataChangeSuccess or commentDataChangeFailed. The reply-target fields and commentText are
 * shared by item clicks, the input popup and postComment. Every path that closes the panel goes
 * through dismissCommentPanel: the close button, a tap on the main layout, collapsing the panel,
 * losing visibility and onDestroy.
 */
package com.weibo.xvideo.content.module.video.segment

import android.content.DialogInterface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.BaseFragment
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.BaseResponse
import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.segment.BaseSegment
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.CommentEvent
import com.weibo.xvideo.content.model.Comment
import com.weibo.xvideo.content.response.CommentListResponse
import com.weibo.xvideo.content.response.CommentResponse
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.module.comment.CommentInputPopup
import com.weibo.xvideo.content.module.emotion.EmotionSpanner
import com.weibo.xvideo.content.module.video.VideoDetailData
import com.weibo.xvideo.content.module.video.protocol.VideoCommentProtocol
import com.weibo.xvideo.content.view.slidingupview.SlidingUpPanelLayout

/**
 * Acts as its own load-more, item-click and long-click listener and as the comment-data observer,
 * so the adapter, the RecyclerView and mData all call back into this one object.
 */
class VideoCommentSegment(private val activity: BaseActivity, fragment: BaseFragment, mData: VideoDetailData) : BaseSegment<VideoDetailData>(activity, fragment, mData), OnLoadMoreListener, RecyclerViewClickSupport.OnItemClickListener, RecyclerViewClickSupport.OnItemLongClickListener, VideoDetailData.CommentDataChange, VideoCommentProtocol {
    private lateinit var mRootView: SlidingUpPanelLayout
    private lateinit var mRecyclerView: RecyclerViewEx
    private lateinit var mInputCommend: TextView
    private lateinit var mEmptyView: ErrorView
    private lateinit var mCommentCount: TextView
    private lateinit var mCloseBtn: ImageView
    private lateinit var mMainLayout: FrameLayout

    /**
     * Null until initViews runs; show() dereferences it with !! only after calling initViews.
     */
    private var popupWindow: PopupWindow? = null
    private lateinit var mAdapter: BaseRecyclerCommonAdapter<Comment>
    /**
     * Sent as the "reply" parameter. It is 0 for a new top-level comment, and onItemClick sets it
     * to 1 together with the id, uid and nickname of the tapped comment.
     */
    private var replyType: Int = 0
    private var replyCommentId: String? = null
    private var replyUid: String? = null
    private var replyNickname: String? = null
    /**
     * Draft text kept between openings of the input popup. It is cleared on dismiss, after a
     * successful post and when a new reply target is chosen.
     */
    private var commentText: String = ""

    /**
     * Every other method touches these lateinit views, so this must run first. show() calls it
     * each time, which builds a fresh layout and popup and registers the data listener again.
     */
    private fun initViews() {
        val contentView = UIHelper.inflate<View>(activity, R.layout.vw_video_comment_layout)

        mRootView = contentView.findViewById(R.id.root_layout)
        mRecyclerView = contentView.findViewById(R.id.recycler_view)
        mInputCommend = contentView.findViewById(R.id.reply_edit)
        mEmptyView = contentView.findViewById(R.id.error_view)
        mCommentCount = contentView.findViewById(R.id.count_text)
        mCloseBtn = contentView.findViewById(R.id.comment_close)
        mMainLayout = contentView.findViewById(R.id.mainlayout)

        // The popup is focusable and fills the screen, so it takes touches until it is dismissed.
        popupWindow = PopupWindow(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
                .apply {
                    animationStyle = R.style.comment_show_anim
                    // Undoes what show() set up: it collapses the panel, restores the window alpha
                    // from 0.6 to 1 and drops any unsent draft.
                    setOnDismissListener {
                        mRootView.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                        mActivity.window.attributes = mActivity.window.attributes.apply {
                            alpha = 1f
                        }
                        commentText = ""
                    }
                }


        mAdapter = object : BaseRecyclerCommonAdapter<Comment>(mRecyclerView) {
            override fun createItem(type: Any): Item<Comment> = CommentItem()
        }
                .apply {
                    setOnLoadMoreListener(this@VideoCommentSegment)
                    // Load-more stays off until loadComments or commentDataChangeSuccess learns
                    // whether another page exists.
                    setLoadMoreEnable(false)
                }

        mRecyclerView.layoutManager = LinearLayoutManager(mActivity)
                .apply {
                    orientation = LinearLayoutManager.VERTICAL
                }
        mRecyclerView.adapter = mAdapter
        mRecyclerView.setOnItemClickListener(this)
        mRecyclerView.setOnItemLongClickListener(this)
        // The list starts from the comments mData already holds, so a panel reopened after a
        // preload shows them without a fetch.
        mAdapter.setList(mData.comments)

        // The error view wraps the recycler and swaps it for other states. From the calls in this
        // class, state 0 shows the list, 1 no network, 2 loading and 3 empty.
        mEmptyView.setContentView(mRecyclerView)
        mEmptyView.setOnClickListener {
            loadComments(true)
        }

        mCommentCount.isClickable = true
        mCommentCount.text = mActivity.getString(R.string.comment_title).format(CommonUtils.formatCount(mData.status.commentCount))

        mCloseBtn.setImageResource(R.drawable.icon_close)
        mCloseBtn.setOnClickListener {
            dismissCommentPanel()
        }

        mRootView.keepScreenOn = false
        // Collapsing the panel by dragging reaches onPanelStateChanged, which closes the whole
        // popup.
        mRootView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        mRootView.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }

            override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                if (newState === SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    dismissCommentPanel()
                }
            }
        })

        mInputCommend.text = CommonUtils.getString(R.string.comment_hint)
        // With no draft, the reply target is reset so the input starts a top-level comment. A kept
        // draft keeps its earlier reply target.
        mInputCommend.setOnClickListener {
            if (TextUtils.isEmpty(commentText)) {
                replyType = 0
                replyCommentId = null
                replyUid = null
                replyNickname = null
            }
            showCommentInputDialog()
        }

        mMainLayout.setOnClickListener {
            dismissCommentPanel()
        }

        mData.addCommentDataChange(this)
    }

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        super.onUserVisibilityChanged(isVisibleToUser)
        if (!isVisibleToUser) {
            dismissCommentPanel()
        }
    }

    private fun showCommentInputDialog() {
        // The author's allowComment flag blocks the input popup before it opens.
        if (!mData.status.user.allowComment) {
            ToastUtils.showToast(CommonUtils.getString(R.string.not_allow_comment))
            return
        }
        // Marks the panel as having input open. applyCommentText sets this back to false when
        // either popup callback fires.
        mRootView.setmIsShowInput(true)
        // The first callback only stores the text the popup hands back. The second stores it and
        // then posts it.
        CommentInputPopup(mActivity).showReply(replyNickname, commentText, { clearClick ->
            applyCommentText(clearClick)
        }, { sendContent ->
            applyCommentText(sendContent)
            // 发送评论
            postComment(sendContent)
        })
    }

    private fun applyCommentText(text: String) {
        commentText = text
        if (TextUtils.isEmpty(commentText)) {
            mInputCommend.text = CommonUtils.getString(R.string.comment_hint)
        } else {
            val textPaint = mInputCommend.paint
            val fontMetrics = textPaint.fontMetrics
            // The emotion image height matches the text line. For example, top -22.3 and descent
            // 5.1 give ceil(27.4) = 28 px.
            val height = Math.ceil((fontMetrics.descent - fontMetrics.top).toDouble()).toInt()
            val charSequence = SpannableString(text)
            EmotionSpanner.applyEmotions(mActivity, charSequence, height)
            mInputCommend.text = charSequence
        }
        mRootView.setmIsShowInput(false)
    }

    /**
     * initViews must come before loadComments because loadComments uses mAdapter and mEmptyView.
     * The window is dimmed to 0.6 while the panel is shown.
     */
    override fun show() {
        initViews()
        loadComments(true)
        mActivity.window.attributes = mActivity.window.attributes.apply {
            alpha = 0.6f
        }
        mRootView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        popupWindow!!.showAtLocation(mFragment.view, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Several paths can call this, including repeatedly. Removing the listener here stops load
     * callbacks from touching views after the panel closes.
     */
    private fun dismissCommentPanel() {
        popupWindow?.dismiss()
        mData.removeCommentDataChange(this)
    }

    private fun showDeleteDialog(cid: String) {
        // Deleting runs from the negative button labelled ok. The positive button labelled cancel
        // only closes the dialog.
        MessageDialog.builder(mActivity)
                .setMessage(R.string.delete_this_comment, Gravity.CENTER)
                .setCancelable(false)
                .setPositiveButton(R.string.cancel)
                .setNegativeButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    deleteComment(cid)
                })
                .create()
                .show()
    }

    override fun onItemLongClick(parent: RecyclerView?, position: Int, v: View?): Boolean {
        // Converts the adapter position into a data index. For example, 1 header and position 3
        // give index 2. Positions outside the data, such as headers, are ignored.
        val size = position - mAdapter.headerCount
        if (size in 0 until mAdapter.dataSize) {
            val comment = mAdapter.getItem(size)
            // Only the current user's own comments offer deletion. Returning false leaves the long
            // click unconsumed for other comments.
            return if (LoginManager.isCurrentUser(comment.user)) {
                showDeleteDialog(comment.id)
                true
            } else {
                false
            }
        }
        return false
    }

    override fun onItemClick(parent: RecyclerView?, position: Int, v: View?) {
        val size = position - mAdapter.headerCount
        if (size in 0 until mAdapter.dataSize) {
            // Tapping a comment makes it the reply target and clears the draft, so the reply
            // starts empty.
            replyType = 1
            replyCommentId = mAdapter.getItem(size).id
            replyNickname = mAdapter.getItem(size).user.name
            replyUid = mAdapter.getItem(size).user.id
            commentText = ""
            showCommentInputDialog()
        }
    }

    private fun loadComments(refresh: Boolean) {
        // On a refresh with cached comments, the list is only redrawn and load-more follows
        // mData.hasMore. An empty cache, or a load-more, triggers a fetch.
        if (refresh && mData.comments.size > 0) {
            mAdapter.setLoadMoreEnable(mData.hasMore)
            mAdapter.notifyDataSetChanged()
        } else {
            if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                if (mAdapter.isEmpty)
                    // The no-network state replaces the list only when it is empty. The toast
                    // shows in every case.
                    mEmptyView.showState(1)
                ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
                mAdapter.setLoadMoreComplete()
                return
            }
            if (mAdapter.isEmpty)
                mEmptyView.showState(2)
            // The fetch is asynchronous, and its outcome arrives through the CommentDataChange
            // callbacks below.
            mData.loadComments(mFragment)
        }
    }

    override fun onLoadMore() {
        loadComments(false)
    }

    /**
     * Each result page is appended. hasNextPage decides whether scrolling further asks for more,
     * and an empty result shows the empty state with load-more off.
     */
    override fun commentDataChangeSuccess(data: CommentListResponse) {
        mAdapter.setLoadMoreComplete()
        mAdapter.addList(data.comments)
        if (mAdapter.dataSize == 0) {
            mAdapter.setLoadMoreEnable(false)
            mEmptyView.showState(3)
        } else {
            mAdapter.setLoadMoreEnable(data.hasNextPage)
            mEmptyView.showState(0)
        }
    }

    override fun commentDataChangeFailed() {
        mAdapter.setLoadMoreComplete()
        updateEmptyState()
        // The toast appears only while the popup is showing. A failure before show(), when
        // popupWindow is still null, only updates the load state.
        if (popupWindow != null && popupWindow!!.isShowing) {
            ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        }
    }

    /**
     * Preloads comments when the show_danmaku preference is on and nothing is cached yet, so a
     * later show() can display them at once.
     */
    fun autoLoadComments() {
        if (SpUtils.getBoolean("show_danmaku", false) && mData.comments.size == 0) {
            mData.loadComments(mFragment)
        }
    }

    private fun postComment(commentText: String) {
        val httpParam = HttpParam().apply {
            put("sid", mData.status.sid)
            put("lid", mData.status.lid.toString())
            put("comment", commentText)
            put("reply", replyType.toString())
            // Retrofit refuses a null in a query map: a comment that replies to none leaves them out.
            replyCommentId?.let { put("reply_comment_id", it) }
            replyUid?.let { put("reply_uid", it) }
        }
        ApiManager.api
                .addComment(httpParam)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<CommentResponse>(mFragment, { commentResponse ->
                    ToastUtils.showToast(R.string.comment_succeed)
                    // The new comment goes first, both in mData.comments and in the adapter, and
                    // the list scrolls to the top to show it.
                    if (commentResponse != null) {
                        mData.comments.add(0, commentResponse.comment!!)
                        mAdapter.addItem(0, commentResponse.comment)
                        mRecyclerView.scrollToPosition(0)
                    }
                    this@VideoCommentSegment.commentText = ""
                    mInputCommend.text = CommonUtils.getString(R.string.comment_hint)
                    // The count goes up by one locally. A CommentEvent carries the updated status
                    // to other subscribers, and the title is reformatted.
                    mData.status.commentCount = mData.status.commentCount + 1
                    EventBusUtils.post(CommentEvent(mData.status))
                    mCommentCount.text = mActivity.getString(R.string.comment_title).format(CommonUtils.formatCount(mData.status.commentCount))
                    mEmptyView.showState(0)
                    trackCommentPage()
                }, { error ->
                    when (error.error) {
                        ErrorCode.COMMENT_NOT_ALLOW -> {
                            ToastUtils.showToast(R.string.not_allow_comment)
                        }
                        ErrorCode.COMMENT_REPEAT -> {
                            ToastUtils.showToast(error.error.message)
                        }
                        ErrorCode.COMMENT_NOT_FOLLOW -> {
                            ToastUtils.showToast(R.string.comment_error_not_follow)
                        }
                        else -> if (!ErrorCode.handleError(error.error)) {
                            ToastUtils.showToast(R.string.comment_failed)
                        }
                    }
                    updateEmptyState()
                }))
    }

    private fun deleteComment(cid: String) {
        // An empty id is ignored. The id string is converted with NumberUtil.parseLong for the
        // request.
        if (TextUtils.isEmpty(cid)) return
        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
            ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
            mAdapter.setLoadMoreComplete()
            return
        }
        ApiManager.api
                .delComment(mData.status.lid, NumberUtil.parseLong(cid))
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(ResultSubscriber(mFragment, DeleteCommentCallback(cid)::onDeleteResult) {
                    ToastUtils.showToast(R.string.del_failed)
                    updateEmptyState()
                    mAdapter.setLoadMoreComplete()
                })
    }

    private inner class DeleteCommentCallback(val cid: String) {

        /**
         * Finds the first loaded comment with the deleted id. The status count is lowered but
         * never below zero, so a count of 0 stays 0.
         */
        fun onDeleteResult(baseResponse: BaseResponse?) {
            val list = mAdapter.list
            if (CommonUtils.isNotEmpty(list)) {
                list.firstOrNull { cid == it.id }?.apply {
                    if (mData.status.commentCount - 1 >= 0) {
                        mData.status.commentCount = mData.status.commentCount - 1
                    }
                    // mData drops the comment at once, while the adapter removes it after 100 ms
                    // on the root view's queue.
                    mRootView.postDelayed(RemoveCommentTask(this), 100)
                    mData.comments.remove(this)
                }
                // The status event is posted whenever the adapter list is non-empty, even if no
                // comment matched the id.
                EventBusUtils.post(CommentEvent(mData.status))
            }
            ToastUtils.showToast(R.string.del_succeed)
            mCommentCount.text = mActivity.getString(R.string.comment_title).format(CommonUtils.formatCount(mData.status.commentCount))
            if (mAdapter.isEmpty)
                mEmptyView.showState(3)
        }

        private inner class RemoveCommentTask(val comment: Comment) : Runnable {

            override fun run() {
                mAdapter.removeItem(comment)
            }
        }
    }

    /**
     * With an empty list this shows no-network or empty depending on connectivity. Otherwise it
     * shows the list.
     */
    private fun updateEmptyState() {
        if (mAdapter.isEmpty) {
            if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                mEmptyView.showState(1)
            } else {
                mEmptyView.showState(3)
            }
        } else {
            mEmptyView.showState(0)
        }
    }

    /**
     * Logs a tracker event for the fragment's page, then reports a "comment" action carrying the
     * video's lid and source.
     */
    private fun trackCommentPage() {
        val pageId = mFragment.pageId
        ActionTracker.onEvent(pageId, "116")
        val param = ActionParam().apply {
            type = "comment"
        }
        val info = ItemInfo().apply {
            id = mData.status.lid.toString()
            source = mData.status.source
        }
        ActionReporter.report(param, info)
    }

    /**
     * Closes the popup and unregisters from mData, so no callbacks outlive the segment.
     */
    override fun onDestroy() {
        dismissCommentPanel()
    }
}
