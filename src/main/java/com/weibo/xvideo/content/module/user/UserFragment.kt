/*
 * Shows a user's profile page: a header with avatar, name, counts, intro and follow button above a
 * three-column grid of that user's videos, inside a scrollable layout with pull-to-refresh. Data
 * comes from one or two UserVideoSegment objects built in initDataSource. Each segment gets a
 * VideoCallback whose lambdas update the segment's loading flags and, only when that segment's tab
 * is current, pass the result to onSuccess or onFailed, which fill the shared adapter and decide
 * on the error footer and on scrolling. When the shown uid equals the logged-in uid, a second list
 * and a work/like tab strip appear, and switching tabs swaps the adapter's contents to the chosen
 * segment. initView must run first, since it sets up the lateinit views, adapter and callbacks
 * that the rest uses; it also registers for EventBus events that keep header and lists in step
 * with follow, delete, praise and login changes until onDestroyView unregisters.
 */
package com.weibo.xvideo.content.module.user

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.Spanny
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.ExpandableTextView
import com.weibo.cd.base.view.ShadowImageView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.dialog.ListBottomSheetDialog
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.view.scrollable.ScrollableLayout
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.base.module.login.LoginEvent
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.base.extend.bindView
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.AttentionEvent
import com.weibo.xvideo.content.event.DeleteStatusEvent
import com.weibo.xvideo.content.event.PraiseEvent
import com.weibo.xvideo.content.manager.blockUser
import com.weibo.xvideo.content.manager.unblockUser
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.user.segment.UserVideoSegment
import com.weibo.xvideo.content.module.video.VideoListActivity
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.response.UserResponse
import com.weibo.xvideo.content.view.FocusButton

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.math.ceil

/**
 * Acts as its own load-more and pull-refresh listener; subclasses may override parseUid,
 * getContentViewHeight, updateMenu and the login handler.
 */
open class UserFragment : BaseTrackerFragment(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {


    private val title by bindView<TextView>(R.id.toolbar_text)//标题
    private val titleBar by bindView<ImageView>(R.id.toolbar_bg)//标题背景
    protected val titleMenu by bindView<ImageView>(R.id.toolbar_menu)
    protected val titleBack by bindView<ImageView>(R.id.toolbar_navigation)//标题回退按钮
    protected val titleBackLabel by bindView<TextView>(R.id.toolbar_navigation_label)
    protected val titleMenuLabel by bindView<TextView>(R.id.toolbar_menu_label)

    protected val refreshLayout by bindView<SwipeRefreshLayout>(R.id.refresh_layout)//刷新控件
    private val scrollLayout by bindView<ScrollableLayout>(R.id.scrollable_layout)//滚动控件
    private val recyclerView by bindView<RecyclerViewEx>(R.id.recycler_view)//视频

    private lateinit var tabLayout: LinearLayout//顶部导航
    private lateinit var workTab: RelativeLayout//导航：作品
    private lateinit var likeTab: RelativeLayout//导航：喜欢

    /**
     * likeSegment stays null unless the page is the logged-in user's own at initDataSource time,
     * so every use goes through ?.
     */
    private var workSegment: UserVideoSegment? = null//作品数据
    private var likeSegment: UserVideoSegment? = null//喜欢数据

    /**
     * One adapter serves both tabs; a tab switch hands it the chosen segment's list in place of
     * the other tab's items.
     */
    private lateinit var adapter: BaseRecyclerCommonAdapter<Status>
    private lateinit var holder: HeaderHolder//头部视图
    /**
     * Added as an adapter footer by checkErrorView when the list is empty; clicking it scrolls
     * back to the top and reloads.
     */
    private lateinit var errorView: ErrorView

    /**
     * Built anew in each initDataSource call and handed to the segment created there.
     */
    private lateinit var workCallback: VideoCallback<in StatusListBase>
    private lateinit var likeCallback: VideoCallback<in StatusListBase>

    /**
     * Position of the last tapped grid item; onActivityResult falls back to it when no
     * result_index comes back.
     */
    var curIndex = 0
    /**
     * Holds TAB_WORK or TAB_LIKE; the callbacks forward results to the adapter only for the
     * segment of this tab.
     */
    var curTabIndex = 0
    /**
     * Shown user's id, from parseUid at startup and from setUser later; isMine compares it with
     * the logged-in uid.
     */
    var uid: String? = null
    /**
     * Set by setUser and consumed by refresh(), so a user change triggers one reload on the next
     * refresh call.
     */
    private var shouldRefresh = false
    /**
     * Value of isMine() at the last setUser, so setUser notices a login change even when uid is
     * unchanged; starts false.
     */
    private var isSelf = false

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    /**
     * Order matters: uid must be parsed before initDataSource hands it to the segments, and the
     * holder and tab views must exist before updateHeader, which also runs updateTab.
     */
    override fun initView(view: View) {
        uid = parseUid()
        initDataSource()
        // Int.MIN_VALUE for both sides is Glide's marker for loading the drawable at its original
        // size.
        val options = com.bumptech.glide.request.RequestOptions().override(Int.MIN_VALUE, Int.MIN_VALUE)
        com.bumptech.glide.Glide.with(this).load(R.drawable.bg_up).apply(options).into(findViewById(R.id.bg_top) as ImageView)
        com.bumptech.glide.Glide.with(this).load(R.drawable.bg_down).apply(options).into(findViewById(R.id.bg_bottom) as ImageView)

        errorView = ErrorView(mContext)
        errorView.setOnClickListener {
            scrollLayout.scrollTo(0, 0)
            onRefresh()
        }
        /*初始化标题*/
        titleBack.setOnClickListener {
            activity?.onBackPressed()
        }
        /*初始化头部*/
        holder = HeaderHolder(view)
        tabLayout = findViewById(R.id.tab_layout) as LinearLayout
        workTab = findViewById(R.id.work_list) as RelativeLayout
        likeTab = findViewById(R.id.like_list) as RelativeLayout

        // Scrolling stays off until updateScrollableLayout finds the content tall enough or the
        // page is one's own.
        scrollLayout.setEnable(false)
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setProgressViewOffset(25)
        /*初始化滚动列表*/
        initScrollLayout()
        /*初始化列表*/
        initRecyclerView()

        // With an empty uid nothing loads, though initDataSource already built segments with it.
        // On one's own page the header is filled from the cached login user at once instead of
        // waiting for the response.
        if (!TextUtils.isEmpty(uid)) {
            if (isMine()) {
                updateHeader(LoginManager.user!!)
            }
            onRefresh()
        }

        // Registered only after views and adapter exist, since the handlers touch them;
        // onDestroyView removes the registration.
        EventBusUtils.register(this)
    }

    /**
     * Only one's own page gets the work/like strip; other pages show the single video title with
     * its side images. Runs from every updateHeader call, so the tab listeners are set again each
     * time.
     */
    private fun updateTab() {
        if (isMine()) {
            holder.videoTitle.visibility = View.INVISIBLE
            holder.videoTitleLeft.visibility = View.GONE
            holder.videoTitleRight.visibility = View.GONE
            tabLayout.visibility = View.VISIBLE

            workTab.isSelected = true
            workTab.setOnClickListener {
                // Clicking the tab that is already current does nothing.
                if (curTabIndex != TAB_WORK) {
                    workTab.isSelected = true
                    likeTab.isSelected = false
                    curTabIndex = TAB_WORK
                    // The spinner and adapter loading state mirror the segment's own flags, so a
                    // load still running in the background stays visible after the switch.
                    refreshLayout.isRefreshing = workSegment?.isLoadingMore == true
                    adapter.setLoading(workSegment?.isRefreshing == true)

                    val videos = workSegment?.getVideos()
                    // With videos already held, the error footer is dropped and paging follows
                    // hasMore; with none, paging is off and a first load starts only if the
                    // segment is idle and still pending its initial load.
                    if (videos != null && videos.isNotEmpty()) {
                        adapter.removeFooter(errorView)
                        adapter.setLoadMoreEnable(workSegment?.hasMore() == true)
                    } else {
                        adapter.setLoadMoreEnable(false)
                        if (workSegment?.isLoadingMore == false && workSegment?.isPendingInit == true) {
                            if (checkNetWork()) {
                                refreshLayout.isRefreshing = true
                                workSegment?.loadMore()
                            } else {
                                workSegment?.isPendingInit = true
                            }
                        }
                    }
                    adapter.setList(workSegment?.getVideos())
                    // Re-checks scrolling and the empty or error footer for the new contents.
                    updateScrollableLayout(workSegment)
                    ActionTracker.onEvent(pageId, "135")
                }
            }
            // Same steps as the work tab listener, applied to likeSegment.
            likeTab.setOnClickListener {
                if (curTabIndex != TAB_LIKE) {
                    workTab.isSelected = false
                    likeTab.isSelected = true
                    curTabIndex = TAB_LIKE
                    refreshLayout.isRefreshing = likeSegment?.isLoadingMore == true
                    adapter.setLoading(likeSegment?.isRefreshing == true)

                    val videos = likeSegment?.getVideos()
                    if (videos != null && videos.isNotEmpty()) {
                        adapter.removeFooter(errorView)
                        adapter.setLoadMoreEnable(likeSegment?.hasMore() == true)
                    } else {
                        adapter.setLoadMoreEnable(false)
                        if (likeSegment?.isLoadingMore == false && likeSegment?.isPendingInit == true) {
                            if (checkNetWork()) {
                                refreshLayout.isRefreshing = true
                                likeSegment?.loadMore()
                            } else {
                                likeSegment?.isPendingInit = true
                            }
                        }
                    }
                    adapter.setList(likeSegment?.getVideos())
                    updateScrollableLayout(likeSegment)
                    ActionTracker.onEvent(pageId, "136")
                }
            }
        } else {
            holder.videoTitle.visibility = View.VISIBLE
            holder.videoTitleLeft.visibility = View.VISIBLE
            holder.videoTitleRight.visibility = View.VISIBLE
            tabLayout.visibility = View.GONE
        }
    }

    private fun initScrollLayout() {
        /*初始化标题*/
        titleBar.alpha = 0F
        title.alpha = 0F
        /*ScrollableLayout初始化*/
        scrollLayout.currentScrollableView = recyclerView
        val topOffset = ScreenUtil.getStatusBarHeight() + resources.getDimensionPixelSize(R.dimen.toolbar_height)
        scrollLayout.setScrollPaddingTop(topOffset)
        scrollLayout.setOnScrollListener(object : ScrollableLayout.OnScrollListener {
            override fun onScroll(scrollX: Int, scrollY: Int) {
                // Without an attached activity titleBarHeight can't be read, so the event is
                // ignored.
                if (mActivity == null) return
                // At or above the top both bars stay fully transparent.
                if (scrollX <= 0) {
                    titleBar.alpha = 0F
                    title.alpha = 0F
                } else {
                    // 0 < scrollX < header.height
                    val headerHeight = holder.headerLayout.height - mActivity.titleBarHeight - ScreenUtil.getStatusBarHeight()
                    // 0 < alpha < 1
                    val alpha = scrollX.coerceAtMost(headerHeight).toFloat() / headerHeight
                    // Example: header 700px, title bar 150px, status bar 70px give headerHeight
                    // 480; scrollX 240 gives alpha 0.5, and any scrollX of 480 or more is capped
                    // to 1.
                    titleBar.alpha = alpha
                    title.alpha = alpha
                }
            }
        })
    }

    private fun initRecyclerView() {
        // ROW_NUM columns per row.
        recyclerView.layoutManager = GridLayoutManager(mActivity, ROW_NUM)
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val halfSpaceRow = DensityUtils.dpToPx(mContext, 10F)
            val halfSpaceColumn = DensityUtils.dpToPx(mContext, 3F)

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // Column is position % 3: left column gets only a right gap, middle column both,
                // right column only a left gap, so neighbours sit 6dp apart and the outer edges
                // meet the list bounds.
                when (position % ROW_NUM) {
                    0 -> {
                        outRect.right = halfSpaceColumn
                        outRect.left = 0
                    }
                    1 -> {
                        outRect.left = halfSpaceColumn
                        outRect.right = halfSpaceColumn
                    }
                    2 -> {
                        outRect.left = halfSpaceColumn
                        outRect.right = 0
                    }
                }
                // The first row has no top gap; each later row gets 10dp above and below, so rows
                // sit 20dp apart.
                if (position < ROW_NUM) {
                    outRect.top = 0
                    outRect.bottom = halfSpaceRow
                } else {
                    outRect.top = halfSpaceRow
                    outRect.bottom = halfSpaceRow
                }
            }
        })
        recyclerView.setHasFixedSize(true)
        // Every item is a UserVideoItem whose click lambda receives the tapped index.
        adapter = object : BaseRecyclerCommonAdapter<Status>(recyclerView) {
            override fun createItem(data: Any?): Item<Status> =
                    UserVideoItem {
                        curIndex = it
                        // Each tab opens the video list with the same type number its segment was
                        // loaded with in initDataSource: 6 for likes, 3 for works.
                        if (curTabIndex == TAB_LIKE) {
                            VideoListActivity.start(mActivity, uid, 6, it)
                        } else {
                            VideoListActivity.start(mActivity, uid, 3, it)
                        }
                        ActionTracker.onEvent(pageId, "126")
                    }
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusUtils.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request 1001 with data, result_index (or curIndex without it) is shifted past the
        // adapter headers: index 4 with one header scrolls to position 5.
        if (requestCode == 1001) {
            data?.let {
                // An empty list shows the empty footer here; otherwise the footer is reset to
                // normal.
                checkErrorView(ErrorView.STATE_EMPTY)
                val index = it.getIntExtra("result_index", curIndex)
                val layoutManager = recyclerView.layoutManager
                layoutManager?.scrollToPosition(index + adapter.headerCount)
            }
        }
    }

    /*下拉刷新*/
    override fun onRefresh() {
        // Pull-to-refresh reloads both segments whatever tab is current; results for the hidden
        // tab only update its flags in the callbacks.
        if (checkNetWork()) {
            refreshLayout.isRefreshing = true
            workSegment?.loadMore()
            likeSegment?.loadMore()
            ActionTracker.onEvent(pageId, "109")
        } else {
            // Without network both segments are marked pending, so a later tab switch or refresh
            // retries their first load.
            workSegment?.isPendingInit = true
            likeSegment?.isPendingInit = true
            // Queued on the header view rather than run at once; checkErrorView sizes the footer
            // from headerLayout.height, which reads 0 before layout.
            holder.headerLayout.post {
                checkErrorView(ErrorView.STATE_ERROR)
            }
        }
    }

    /*上滑刷新*/
    override fun onLoadMore() {
        // Paging touches only the current tab's segment; without network checkNetWork's delayed
        // task closes the load-more state.
        if (checkNetWork()) {
            if (curTabIndex == TAB_LIKE) {
                likeSegment?.refresh()
            } else {
                workSegment?.refresh()
            }
            ActionTracker.onEvent(pageId, "110")
        }
    }

    /**
     * Returns availability at once; when offline it also schedules, 200 ms later on the list view,
     * a toast plus stopping both indicators, so callers only need to bail out.
     */
    private fun checkNetWork(): Boolean {
        val available = NetworkUtils.isNetworkAvailable(mActivity)
        if (!available) {
            recyclerView.postDelayed({
                ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                refreshLayout.isRefreshing = false
                adapter.setLoadMoreComplete()
            }, 200)
        }
        return available
    }

    private fun onSuccess(segment: UserVideoSegment?, response: StatusListBase?, loadMore: Boolean) {
        // loadMore picks which indicator to stop: the paging footer when true, the pull spinner
        // when false.
        when {
            loadMore -> adapter.setLoadMoreComplete()
            else -> refreshLayout.isRefreshing = false
        }
        response?.let { base ->
            adapter.setLoadMoreEnable(base.hasNextPage)
            // A UserResponse also carries the user; the header is refreshed only when that user is
            // the one shown.
            if (base is UserResponse) {
                base.user?.let { user ->
                    if (user.id == uid) {
                        updateHeader(user)
                    }
                }
            }
            if (CommonUtils.isNotEmpty(base.statuses)) {
                adapter.removeFooter(errorView)
                // A page is appended after its statuses are removed from the list; a reload
                // replaces the list.
                if (loadMore) {
                    adapter.removeList(base.statuses)
                    adapter.addList(base.statuses)
                } else {
                    adapter.setList(base.statuses)
                }
                updateScrollableLayout(segment)
            } else {
                // An empty page keeps what was loaded, an empty reload clears the list;
                // checkErrorView then shows the empty footer only if the adapter ended up empty.
                if (!loadMore)
                    adapter.clear()
                checkErrorView(ErrorView.STATE_EMPTY)
            }
        }
    }

    /**
     * Stops the same indicator as onSuccess; the error footer appears only when the list is empty,
     * and ErrorCode handles the error's code.
     */
    private fun onFailed(error: ResultException, loadMore: Boolean) {
        when {
            loadMore -> adapter.setLoadMoreComplete()
            else -> refreshLayout.isRefreshing = false
        }
        checkErrorView(ErrorView.STATE_ERROR)
        ErrorCode.handleError(error.error)
    }

    /**
     * Builds a new works segment and, on one's own page, a likes segment; setUser calls it again,
     * replacing both fields and adding the new segments to mSegments.
     */
    private fun initDataSource() {
        workCallback = VideoCallback({ response, loadMore ->
            if (loadMore) {
                workSegment?.isRefreshing = false
            } else {
                workSegment?.isPendingInit = false
                workSegment?.isLoadingMore = false
            }
            // Results for a hidden tab stop here; the tab listener reads the segment's videos when
            // the tab is chosen.
            if (curTabIndex == TAB_WORK)
                onSuccess(workSegment, response, loadMore)
        }, { error, loadMore ->
            if (loadMore) {
                workSegment?.isRefreshing = false
            } else {
                workSegment?.isPendingInit = true
                workSegment?.isLoadingMore = false
            }
            if (curTabIndex == TAB_WORK)
                onFailed(error, loadMore)
        })
        // Works use type number 3 here; likes use 6 below.
        workSegment = UserVideoSegment(mActivity, this)
        workSegment?.loadVideos(uid, 3, workCallback)
        mSegments.add(workSegment)

        if (isMine()) {
            likeCallback = VideoCallback({ response, loadMore ->
                if (loadMore) {
                    likeSegment?.isRefreshing = false
                } else {
                    likeSegment?.isPendingInit = false
                    likeSegment?.isLoadingMore = false
                }
                if (curTabIndex == TAB_LIKE)
                    onSuccess(likeSegment, response, loadMore)
            }, { error, loadMore ->
                if (loadMore) {
                    likeSegment?.isRefreshing = false
                } else {
                    likeSegment?.isPendingInit = true
                    likeSegment?.isLoadingMore = false
                }
                if (curTabIndex == TAB_LIKE)
                    onFailed(error, loadMore)
            })
            likeSegment = UserVideoSegment(mActivity, this)
            likeSegment?.loadVideos(uid, 6, likeCallback)
            mSegments.add(likeSegment)
        }
    }

    /**
     * Decides whether the header may scroll away, or shows the empty or error footer when there is
     * nothing to scroll.
     */
    private fun updateScrollableLayout(segment: UserVideoSegment?) {
        val count = adapter.dataSize
        when {
            // With no items and nothing loading, a still-pending segment shows the error footer
            // and a finished one the empty footer.
            count <= 0 && segment != null && !segment.isLoadingMore -> checkErrorView(if (segment.isPendingInit) ErrorView.STATE_ERROR else ErrorView.STATE_EMPTY)
            // Example: 1080px screen, 52dp = 156px gives item width 308 and height 421; 5 items
            // make 2 rows, 421*2 + 27 = 869px, and scrolling is enabled only if that exceeds the
            // content height. Own pages skip this and always scroll.
            count <= 12 && !isMine() -> {
                val width = (ScreenUtil.getScreenWidth() - DensityUtils.dpToPx(52F)) / ROW_NUM
                val itemHeight = (width * 1.37F).toInt()
                val rowCount = ceil(count * 1.0 / ROW_NUM)
                val height = itemHeight * rowCount + (rowCount - 1) * DensityUtils.dpToPx(mContext, 9F)
                scrollLayout.setEnable(height > getContentViewHeight())
            }
            else -> scrollLayout.setEnable(true)
        }
    }

    private fun checkErrorView(state: Int) {
        if (adapter.isEmpty) {
            // The footer is added once; later calls only change its state.
            if (!adapter.containsFooter(errorView)) {
                // Footer fills the content area less 50dp, but never under 200dp: 1200px content
                // at density 3 gives 1050px.
                var height = getContentViewHeight() - DensityUtils.dpToPx(mContext, 50F)
                val minHeight = DensityUtils.dpToPx(200F)
                if (height < minHeight) {
                    height = minHeight
                }
                if (errorView.layoutParams == null) {
                    errorView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                } else {
                    errorView.layoutParams.height = height
                }
                adapter.addFooter(errorView)
            }
            errorView.setState(state)
            // Scrolls back and locks scrolling so the footer fills the visible area.
            scrollLayout.scrollTo(0, 0)
            scrollLayout.setEnable(false)
        } else {
            // A non-empty list keeps any footer already added but puts it back to its normal
            // state.
            errorView.setState(ErrorView.STATE_NORMAL)
        }
    }

    /**
     * Screen height minus navigation bar, status bar and the header's measured height; before
     * layout the header height is 0.
     */
    protected open fun getContentViewHeight(): Int {
        val height = ScreenUtil.getScreenHeight() - ScreenUtil.getNavigationBarHeight() - ScreenUtil.getStatusBarHeight()
        return height - holder.headerLayout.height
    }

    fun setUser(user: User) {
        // Reloads when the uid changes or when login state flipped since the last call, comparing
        // isSelf with isMine().
        if (uid != user.id || isSelf != isMine()) {
            uid = user.id
            scrollLayout.scrollTo(0, 0)
            scrollLayout.setEnable(false)
            title.alpha = 0F
            titleBar.alpha = 0F
            updateHeader(user)
            adapter.clear()
            shouldRefresh = true
            // New segments are created for the new uid, but no request starts until refresh() sees
            // shouldRefresh.
            initDataSource()

            // Stored after initDataSource so the next call compares against the state just
            // applied.
            isSelf = isMine()
        }
    }

    /**
     * Runs onRefresh once after setUser; further calls do nothing until setUser sets the flag
     * again.
     */
    fun refresh() {
        if (shouldRefresh) {
            shouldRefresh = false
            onRefresh()
        }
    }

    /**
     * The menu is hidden for the logged-in user's own profile and offered for everyone else.
     */
    protected open fun updateMenu(user: User) {
        if (LoginManager.isCurrentUser(user)) {
            titleMenu.visibility = View.GONE
            titleMenuLabel.visibility = View.GONE
            titleMenu.setOnClickListener(null)
        } else {
            titleMenu.visibility = View.VISIBLE
            titleMenuLabel.visibility = View.VISIBLE
            titleMenu.setOnClickListener {
                // A one-item bottom sheet whose label depends on user.black; any item click goes
                // to addBlack.
                ListBottomSheetDialog(mActivity)
                        .setItems(mActivity.getString(if (user.black) R.string.cancel_black else R.string.black))
                        .setOnItemClickListener { _, _, _, _ ->
                            addBlack(user)
                        }
                        .show()
            }
        }
    }

    private fun addBlack(user: User) {
        // The action is queued behind a LoginFactor built from the activity and started by
        // proceed(); clear() drops earlier factors and actions first.
        ActionRunner.getInstance()
                .clear()
                .addFactor(LoginFactor(mActivity))
                .addAction(object : Action {
                    override fun execute() {
                        // Unblocking runs at once; blocking first asks for confirmation.
                        if (user.black) {
                            unblockUser(user, mActivity)
                        } else {
                            MessageDialog.builder(mActivity)
                                    .setMessage(R.string.black_tips, 17)
                                    .setPositiveButton(R.string.cancel)
                                    .setNegativeButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                        // The confirming choice is the negative button labelled
                                        // ok; once blockUser calls back, the user is marked not
                                        // followed and the follow button is rebound.
                                        blockUser(user, mActivity) {
                                            user.following = false
                                            holder.focusButton.bindUser(user)
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show()
                        }
                    }
                })
                .proceed()
    }

    /**
     * Reached on first show of one's own page, from setUser, from AttentionEvent for this user and
     * from a UserResponse; ends by rebuilding the tab strip.
     */
    private fun updateHeader(user: User) {
        updateMenu(user)
        val request = com.bumptech.glide.Glide.with(this)
                .load(user.image)
                .apply(com.bumptech.glide.request.RequestOptions().fitCenter().placeholder(R.drawable.default_head))
        request.into(holder.header)
        holder.nameText.text = user.name
        title.text = user.name

        formatText(holder.fansText, CommonUtils.formatCount(user.followerCount), R.string.fans_format)
        formatText(holder.focusText, CommonUtils.formatCount(user.followingCount), R.string.focus_format)

        holder.fansView.setOnClickListener {
            UserListActivity.start(mContext, 0, user.id)
        }
        holder.focusView.setOnClickListener {
            UserListActivity.start(mContext, 1, user.id)
        }
        holder.focusButton.setOnClickListener {
            // The tracked id depends on the follow state before the click is handled.
            ActionTracker.onEvent(pageId, if (user.following) "125" else "124")
            holder.focusButton.onClick(it)
        }

        // A verified user shows verifiedReason, falling back to description when that is empty;
        // others show description. The intro is hidden when the chosen text is empty.
        val verifyText = if (user.isVerifiedUser()) {
            holder.vIcon.visibility = View.VISIBLE
            if (TextUtils.isEmpty(user.verifiedReason)) user.description else user.verifiedReason
        } else {
            holder.vIcon.visibility = View.GONE
            user.description
        }
        if (TextUtils.isEmpty(verifyText)) {
            holder.intro.visibility = View.GONE
        } else {
            holder.intro.text = verifyText
            holder.intro.visibility = View.VISIBLE
        }
        // 0: followed, 1: unfollowed
        holder.focusButton.bindUser(user) { type ->
            when (type) {
                0 -> {
                    // Each follow adds one to the shown fan count.
                    user.followerCount++
                    formatText(holder.fansText, CommonUtils.formatCount(user.followerCount), R.string.fans_format)
                }
                1 -> {
                    // Unfollow never goes below 0: 1 becomes 0, and 0 stays 0.
                    user.followerCount = if (user.followerCount > 0) user.followerCount - 1 else 0
                    formatText(holder.fansText, CommonUtils.formatCount(user.followerCount), R.string.fans_format)
                }
            }
        }
        updateTab()
    }

    /**
     * Acts only on login actions when the shown uid already equals the logged-in one; setUser
     * reloads only if its checks see a change, such as isSelf still false from before login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEvent(event: LoginEvent) {
        if ("action_login" == event.action && isMine()) {
            val user = LoginManager.user!!
            setUser(user)
            refresh()
        }
    }

    /**
     * Delivered on the main thread; drops the status from the adapter and from both segments.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteStatusEvent) {
        adapter.removeItem(event.status)
        workSegment?.onVideoRemoved(event)
        likeSegment?.onVideoRemoved(event)
    }

    /**
     * Without a thread mode EventBus delivers on the posting thread, unlike the two MAIN handlers.
     */
    @Subscribe
    fun onEvent(event: AttentionEvent) {
        // The header shows this page's user alone; the lists hold statuses of other users too.
        if (event.user.id == uid) {
            updateHeader(event.user)
        }
        workSegment?.onUserUpdated(event)
        likeSegment?.onUserUpdated(event)
    }

    /**
     * Segments apply praise changes to their own data; the adapter is not touched here.
     */
    @Subscribe
    fun onEvent(event: PraiseEvent) {
        workSegment?.onVideoUpdated(event)
        likeSegment?.onVideoUpdated(event)
    }

    /**
     * The number is drawn 1.5 times larger and bold, then a space and the label string follow.
     */
    private fun formatText(textView: TextView, num: String, res: Int) {
        textView.text = Spanny()
                .appendWithSpans(num, RelativeSizeSpan(1.5F), StyleSpan(Typeface.BOLD))
                .append(" ${getString(res)}")
    }

    /**
     * Missing arguments give null and a missing key gives an empty string; initView loads nothing
     * in either case.
     */
    open fun parseUid(): String? = arguments?.getString("key_uid", "")

    private fun isMine(): Boolean {
        // Reads the property once into a local before comparing.
        val uid = uid
        return uid == LoginManager.uid
    }

    /**
     * Page id follows isMine at call time, so events tracked before and after setUser can carry
     * different ids.
     */
    override fun getPageId(): String = if (isMine()) "1007" else "1008"

    companion object {

        /**
         * Grid column count; the item decoration handles remainders 0 to 2, matching this value.
         */
        private const val ROW_NUM = 3
        private const val TAB_WORK = 0
        private const val TAB_LIKE = 1
    }

    /**
     * Looks up the header views once from the fragment's root view.
     */
    inner class HeaderHolder(view: View) {
        val headerLayout: View = view.findViewById(R.id.user_header_layout)//头部布局
        val header: ShadowImageView = view.findViewById(R.id.user_header)//头像控件
        val focusButton: FocusButton = view.findViewById(R.id.user_focus_btn)//关注按钮
        val nameText: TextView = view.findViewById(R.id.user_name)//用户名控件

        val focusView: View = view.findViewById(R.id.user_focus)//关注容器
        val fansView: View = view.findViewById(R.id.user_fans)//粉丝容器
        val focusText: TextView = view.findViewById(R.id.user_focus_text)//关注数
        val fansText: TextView = view.findViewById(R.id.user_fans_text)//粉丝数
        val vIcon: ImageView = view.findViewById(R.id.user_v)//加V图标
        val intro: ExpandableTextView = view.findViewById(R.id.user_intro)//个人简介

        val videoTitle: TextView = view.findViewById(R.id.user_video_title)
        val videoTitleLeft: ImageView = view.findViewById(R.id.user_video_title_left)
        val videoTitleRight: ImageView = view.findViewById(R.id.user_video_title_right)

        /**
         * Shows the default avatar, hides the follow button and sets both counts to 0 until
         * updateHeader fills real data.
         */
        init {
            com.bumptech.glide.Glide.with(header).load(R.drawable.default_head).into(header)
            focusButton.visibility = View.GONE
            formatText(fansText, "0", R.string.fans_format)
            formatText(focusText, "0", R.string.focus_format)
        }
    }
}
