/*
 * Shows the signed-in user's message list: a paged feed of notices with up to two summary headers
 * (likes, then followers) above it. A refresh or lazy load, and a load-more from the adapter
 * footer, both go through getData, which uses the cursor "-1" to mean first page. The first page
 * rebuilds the headers, replaces the list and clears the shared notice count, while later pages
 * only append rows. Tapping a row can open a reply popup or a scheme, and tapping a header opens
 * its list and hides its badge. EventBus is registered in initView and unregistered in
 * onDestroyView, so tab clicks and login changes reach the fragment only while its views exist.
 */
package com.weibo.xvideo.content.module.message

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.NumberUtil
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.ListItemDecoration
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.extend.bindView
import com.weibo.xvideo.base.extend.httpParamOf
import com.weibo.xvideo.base.manager.NoticeNumberManager
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.login.LoginEvent
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.ellipsize
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Comment
import com.weibo.xvideo.content.model.MessageData
import com.weibo.xvideo.content.event.LockViewPagerEvent
import com.weibo.xvideo.content.event.TabClickEvent
import com.weibo.xvideo.content.response.CommentResponse
import com.weibo.xvideo.content.response.NoticeResponse
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.module.comment.CommentInputPopup
import com.weibo.xvideo.content.module.user.UserListActivity
import com.weibo.xvideo.content.view.AvatarView
import com.weibo.xvideo.router.Scheme
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageFragment : BaseTrackerFragment(),
        OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    private val title: TextView by bindView(R.id.toolbar_text)
    private val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)
    private val recyclerView: RecyclerViewEx by bindView(R.id.recycler_view)
    private val errorView: ErrorView by bindView(R.id.error_view)

    private lateinit var adapter: BaseRecyclerCommonAdapter<MessageData>
    private lateinit var fansHolder: HeaderViewHolder
    private lateinit var praiseHolder: HeaderViewHolder
    /**
     * Cursor for the next page, taken from the last successful response; "-1" is the first-page
     * value that onRefresh always sends.
     */
    private var cursor = "-1"

    override fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call at the end of initView, so subscribers never touch views
        // after they are gone.
        EventBusHelper.unregister(this)
    }

    override fun initView(view: View) {
        title.text = getString(R.string.message)
        fansHolder = HeaderViewHolder()
        praiseHolder = HeaderViewHolder()
        refreshLayout.setOnRefreshListener(this)
        // Every row, whatever its type, is rendered by MessageItem.
        adapter = object : BaseRecyclerCommonAdapter<MessageData>(recyclerView) {
            override fun createItem(type: Any): Item<MessageData> {
                return MessageItem(mActivity)
            }
        }
        adapter.setOnLoadMoreListener(this)
        val manager = LinearLayoutManager(mContext)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        recyclerView.setOnItemClickListener(RecyclerViewClickSupport.OnItemClickListener { _, position, v ->
            onItemClick(position, v)
        })
        recyclerView.addItemDecoration(ListItemDecoration(PixelUtil.dp2px(5f)))
        errorView.setState(ErrorView.STATE_NORMAL)
        errorView.setOnClickListener {
            // state 1 is the error state, a click retries
            if (errorView.getState() == ErrorView.STATE_ERROR) {
                onRefresh()
            }
        }

        EventBusHelper.register(this)
    }

    /**
     * The first load is deferred until the fragment is lazily shown, then it runs as a normal
     * refresh.
     */
    override fun onLazyLoad() {
        onRefresh()
    }

    private fun onItemClick(position: Int, view: View) {
        // Click positions count the header views, so they are shifted to a data index, for example
        // two headers and position 3 give index 1; anything outside the data range is checked as a
        // header.
        val index = position - adapter.getHeaderCount()
        if (index in 0..(adapter.getDataSize() - 1)) {
            val item = adapter.getItem(index)
            onMessageItemClick(item)
            // The row is marked read after its action starts and then redrawn at its adapter
            // position, which still includes the headers.
            item!!.markRead()
            adapter.notifyItemChanged(position)
        } else if (adapter.isHeader(position)) {
            /*
            点击了消息头
             */
            if (view === fansHolder.view) {
                UserListActivity.start(mContext, 0, LoginManager.uid)
                showNoticeNumber(fansHolder.numView, 0)
            } else if (view === praiseHolder.view) {
                LikeMessageActivity.start(mContext)
                showNoticeNumber(praiseHolder.numView, 0)
            }
        }
    }

    private fun onMessageItemClick(notice: MessageData?) {
        if (notice?.body == null) {
            return
        }

        // Only types 1 and 3 do anything; a notice with any other type, or with no body, is
        // ignored.
        when (notice.type) {
            1 -> {
                val comment = notice.body?.comment
                replayComment(comment?.comment)
            }

            3 -> {
                val scheme = notice.body?.push?.scheme
                // The in-app scheme router gets the first try; only when it declines is the scheme
                // sent to the system as an ACTION_VIEW intent.
                if (!TextUtils.isEmpty(scheme) && !Scheme.handleScheme(scheme!!, mContext)) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(scheme)
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // no installed app can open this scheme
                    }
                }
            }

        }


    }

    private fun replayComment(comment: Comment?) {
        if (comment == null) {
            return
        }
        // The popup calls back with the typed text, which is posted as a reply to the original
        // comment's sid, lid, id and author.
        CommentInputPopup(mActivity).showReply(comment.user.name, "") { content ->
            val param = httpParamOf(
                    "sid" to comment.sid,
                    "lid" to comment.lid.toString(),
                    "comment" to content,
                    "reply" to "1",
                    "reply_comment_id" to comment.id,
                    "reply_uid" to comment.user.id)
            ApiService.api.addComment(param).compose(RxUtil.applySchedulers())
                    .subscribe(HttpResultSubscriber<CommentResponse>(this, {
                        ToastUtils.show(R.string.comment_succeed)
                    }, {
                        // The three comment-specific errors get their own toasts; any other error
                        // goes to the common handler first, and the generic failure toast shows
                        // only if that handler does not take it.
                        when (it.error) {
                            ErrorCode.COMMENT_NOT_ALLOW -> ToastUtils.show(R.string.not_allow_comment)
                            ErrorCode.COMMENT_REPEAT -> ToastUtils.show(it.error.message)
                            ErrorCode.COMMENT_NOT_FOLLOW -> ToastUtils.show(R.string.comment_error_not_follow)
                            else -> {
                                if (!ErrorCode.handleCommonError(it.error)) {
                                    ToastUtils.show(R.string.comment_failed)
                                }
                            }
                        }
                    }))
        }
    }

    private fun updateHeader(response: NoticeResponse) {
        // Headers are removed and added again on each first page, so a section missing from the
        // response disappears, and praise always sits above fans when both exist.
        adapter.removeHeaders()
        response.likes?.let { like ->
            like.user?.let {
                praiseHolder.avatarView.update(it)
                praiseHolder.nameView.text = ellipsize(it.name, 6f)
            }
            // Like totals above 999 are capped in the text, for example 1500 shows as "999+".
            praiseHolder.tipView.text = getString(R.string.praise_format, if (like.total > 999) "999+" else like.total.toString())
            showNoticeNumber(praiseHolder.numView, like.newNum)
            adapter.addHeader(praiseHolder.view)
        }
        response.followers?.let { fans ->
            fans.user?.let {
                fansHolder.avatarView.update(it)
                fansHolder.nameView.text = ellipsize(it.name, 6f)
            }
            fansHolder.tipView.text = getString(R.string.follow_format, formatCount(fans.total))
            showNoticeNumber(fansHolder.numView, fans.newNum)
            adapter.addHeader(fansHolder.view)
        }

    }

    override fun onRefresh() {
        if (checkNetWork()) {
            // Any pending load-more is closed before the spinner starts, so the two loads are not
            // shown together.
            adapter.setLoadMoreComplete()
            refreshLayout.setRefreshing(true)
            getData("-1")
            ActionTracker.trackEvent(getPageId(), "109")
        } else {
            // Offline with rows already on screen, the old content stays and only the delayed
            // toast from checkNetWork appears.
            if (adapter.isEmpty()) {
                errorView.setState(ErrorView.STATE_ERROR)
            }
        }
    }

    override fun onLoadMore() {
        if (checkNetWork()) {
            // Load-more uses the footer indicator, so the pull spinner is turned off.
            refreshLayout.setRefreshing(false)
            getData(cursor)
            ActionTracker.trackEvent(getPageId(), "110")
        }
    }

    private fun getData(requestCursor: String) {
        ApiService.api.getMessages(requestCursor, 20).compose(RxUtil.applySchedulers())
                .subscribe(HttpResultSubscriber<NoticeResponse>(this, {
                    refreshLayout.setRefreshing(false)
                    adapter.setLoadMoreComplete()
                    if (it != null) {
                        adapter.setLoadMoreEnable(it.hasNextPage)
                        cursor = it.nextCursor ?: "-1"
                        if ("-1" == requestCursor) {
                            updateHeader(it)
                            adapter.setList(it.notices)
                            // A first page counts as having read everything, so the shared counter
                            // is reset and its new value is broadcast to other subscribers.
                            NoticeNumberManager.reset()
                            EventBusHelper.post(NoticeNumberManager.noticeNumber)
                        } else {
                            adapter.addList(it.notices)
                        }
                        // Passing STATE_EMPTY lets showErrorView decide: the view is hidden when there are
                        // rows or headers, and otherwise shows state 3.
                        showErrorView(ErrorView.STATE_EMPTY)
                    } else {
                        // A null first page empties the list; a null later page only stops further
                        // load-more.
                        if ("-1" == requestCursor) {
                            if (!adapter.isEmpty()) {
                                adapter.clear()
                            }
                            showErrorView(ErrorView.STATE_EMPTY)
                        } else {
                            adapter.setLoadMoreEnable(false)
                            showErrorView(ErrorView.STATE_EMPTY)
                        }
                    }
                }, {
                    // Any failed request, first page or later, ends both indicators; the error
                    // view only shows when nothing is on screen.
                    refreshLayout.setRefreshing(false)
                    adapter.setLoadMoreComplete()
                    showErrorView(ErrorView.STATE_ERROR)
                    ErrorCode.handleCommonError(it.error)
                }))
    }

    private fun showErrorView(st: Int) {
        // The requested state is used only when there are no rows and no headers; otherwise state
        // 0 is set.
        var state = st
        // hide the error view whenever there is something to show
        if (!adapter.isEmpty() || adapter.getHeaderCount() > 0) {
            state = 0
        }
        errorView.setState(state)
    }

    /**
     * Counts above 9999 are shown in units of ten thousand with one decimal and the million
     * string, for example 12345 becomes 1.2345 formatted by NumberUtil; 1 to 9999 show as digits
     * and zero or less shows nothing.
     */
    private fun formatCount(number: Int): String {
        return if (number > 9999) {
            NumberUtil.format(number / 10000f, 1) + getString(R.string.million)
        } else if (number > 0) {
            number.toString()
        } else {
            ""
        }
    }

    /**
     * The badge widens with the digits: 1 to 9 use 15dp, 10 to 99 use 24dp, above 99 use the
     * more_than_99 text at 28dp, for example 150 shows that text; zero or less hides it.
     */
    private fun showNoticeNumber(view: TextView, number: Int) {
        if (number > 9) {
            if (number > 99) {
                view.setText(R.string.more_than_99)
                view.layoutParams.width = PixelUtil.dp2px(28f)
            } else {
                view.text = number.toString()
                view.layoutParams.width = PixelUtil.dp2px(24f)
            }
            view.visibility = View.VISIBLE
        } else if (number > 0) {
            view.text = number.toString()
            view.layoutParams.width = PixelUtil.dp2px(15f)
            view.visibility = View.VISIBLE
        } else {
            view.visibility = View.GONE
        }
    }

    private fun checkNetWork(): Boolean {
        // Returns false at once, but the toast and the reset of both indicators run 200 ms later
        // on the refresh layout's queue.
        if (!NetworkUtil.isConnected(mContext)) {
            refreshLayout.postDelayed({
                ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                refreshLayout.setRefreshing(false)
                adapter.setLoadMoreComplete()
            }, 200)
            return false
        }
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TabClickEvent) {
        // Only the tab with index 3 reacts: the list jumps to the top and refreshes.
        if (event.index == 3) {
            recyclerView.layoutManager?.scrollToPosition(0)
            onRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // Logout drops the rows and lets showErrorView choose the state; login loads a fresh first
        // page.
        when (event.action) {
            "action_logout" -> {
                adapter.clear()
                showErrorView(ErrorView.STATE_EMPTY)
            }

            "action_login" -> onRefresh()

        }
    }

    override fun onResume() {
        super.onResume()
        // Resume and un-hide both post the lock event, and only when the fragment is both
        // user-visible and not hidden.
        if (userVisibleHint && !isHidden) {
            EventBusHelper.post(LockViewPagerEvent(true))
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (userVisibleHint && !isHidden) {
            EventBusHelper.post(LockViewPagerEvent(true))
        }
    }

    override fun getPageId(): String {
        return "1009"
    }

    /**
     * Inner so it can inflate with the fragment's context; each holder's view is made once per
     * initView and reused when headers are rebuilt.
     */
    inner class HeaderViewHolder {
        val view: View
        val avatarView: AvatarView
        val numView: TextView
        val nameView: TextView
        val tipView: TextView

        init {
            view = UIHelper.inflate(mContext, R.layout.item_message_header)
            avatarView = view.findViewById(R.id.msg_avatar)
            numView = view.findViewById(R.id.msg_num)
            nameView = view.findViewById(R.id.msg_name)
            tipView = view.findViewById(R.id.msg_tip)
            // Tapping the name does whatever the avatar does on click.
            nameView.setOnClickListener { avatarView.performClick() }
        }
    }
}
