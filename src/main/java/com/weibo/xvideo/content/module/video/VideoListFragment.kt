/*
 * Shows a vertically paged feed of video statuses. It reads tid, type and index arguments, gets a
 * video source from VideoSourceManager for that tid and type, and fills a VideoListAdapter from
 * the pages the source already holds. The source's callback replaces the list on a refresh and
 * appends to it on load-more. After a list replace or a page settle, the current page's fragment
 * starts loading 250 ms later, and a drag cancels that pending start. Bus events delete, update or
 * pre-download statuses, and onDestroyView unregisters the bus and detaches the callback, which
 * initView sets up again on a kept root.
 */
package com.weibo.xvideo.content.module.video

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import cn.ezandroid.ezpermission.Permission
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.DelayHandler
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.VerticalViewPager
import com.weibo.cd.base.view.bounce.BounceBackVerticalViewPager
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.DeleteStatusEvent
import com.weibo.xvideo.content.event.DownloadNextVideoEvent
import com.weibo.xvideo.content.event.GuideDoubleEvent
import com.weibo.xvideo.content.event.UpdateStatusEvent
import com.weibo.xvideo.content.manager.DownloadManager
import com.weibo.xvideo.content.manager.StoryFactor
import com.weibo.xvideo.content.manager.video.BaseVideoSource
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.middle.MiddleActivity
import com.weibo.xvideo.content.response.StatusListBase
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class VideoListFragment : BaseTrackerFragment(), SwipeRefreshLayout.OnRefreshListener {

    private var mTid: String? = null
    private var mType: Int? = null
    private var mIndex: Int? = null

    /**
     * Milliseconds between a refresh or a page settle and the current page's startLoad.
     */
    protected val delayTime = 250L
    protected val delayLoadHandler = DelayHandler()
    /**
     * The bounds check turns into currentItem <= -1 on an empty adapter, so nothing is started.
     */
    protected val delayLoadRunnable = Runnable {
        if (mVideoListAdapter != null && mVideoPager.currentItem <= (mVideoListAdapter?.count ?: 0) - 1) {
            mVideoListAdapter?.getItem(mVideoPager.currentItem)?.startLoad()
        }
    }

    protected lateinit var mRefreshLayout: SwipeRefreshLayout
    protected lateinit var mVideoPager: BounceBackVerticalViewPager
    private lateinit var mLoadEndLayout: LinearLayout
    private lateinit var mDanceBtn: View

    /**
     * Stays null until the first initView and survives onDestroyView, so initView uses it to tell
     * a fresh root from a kept one.
     */
    protected var mVideoListAdapter: VideoListAdapter? = null
    protected var mDataSource: BaseVideoSource<out StatusListBase>? = null
    protected var callback: VideoCallback<StatusListBase>? = null
    /**
     * Guards onLoadMore against overlapping requests; both callback branches clear it.
     */
    protected var mIsLoadingData = false

    override fun getPageId(): String {
        return "1003"
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video_list, container, false)
    }

    /**
     * Empty hook, called after the refresh listener is set, for subclasses to set up the refresh
     * layout.
     */
    open fun initRefreshLayout() {}

    /**
     * Called on every initView with a fresh callback, because onDestroyView removes the old one
     * from the source.
     */
    protected open fun initDataSource() {
        callback = VideoCallback<StatusListBase>({ data, more ->
            mIsLoadingData = false
            mRefreshLayout.isRefreshing = false
            if (data != null) {
                if (!more) {
                    // The pager jumps to page 0 only when setList reports true.
                    if (mVideoListAdapter?.setList(data.statuses) == true) {
                        mVideoPager.currentItem = 0
                    }
                    // Only a replaced list schedules startLoad, because an append leaves the
                    // current page where it was.
                    delayLoadHandler.postDelayed(delayLoadRunnable, delayTime)
                } else {
                    mVideoListAdapter?.addList(data.statuses)
                }
                updateDanceBtn()
            }
            // state 3 only when the loaded list is empty
            mErrorView.changeState(if (mVideoListAdapter?.count == 0) 3 else 0)
        }, { e, more ->
            mIsLoadingData = false
            mRefreshLayout.isRefreshing = false
            mErrorView.changeState(if (mVideoListAdapter?.count == 0) 1 else 0)
            // Only a failed refresh reaches ErrorCode.handleError; a failed load-more just resets
            // the flags.
            if (!more) {
                ErrorCode.handleError(e.error)
            }
        })
        // A missing type falls back to 0, and callback cannot be null here because it was just
        // assigned.
        mDataSource = VideoSourceManager.obtainSourceByKey(this, mTid, mType ?: 0, callback!!)
    }

    override fun initView(root: View) {
        // Bundle.getInt gives 0 for a missing key, so mType and mIndex are 0 rather than null
        // whenever arguments exist.
        arguments?.let {
            mTid = it.getString("key_tid")
            mType = it.getInt("key_type")
            mIndex = it.getInt("key_index")
        }
        initDataSource()
        // A root kept by BaseFragment comes back with its pager, adapter and page listener (the
        // pager's saved state names the adapter's pages): only what onDestroyView dropped is redone.
        if (mVideoListAdapter != null) {
            EventBusUtils.register(this)
            initData()
            return
        }

        mDanceBtn = findViewById(R.id.camera)
        // Stores the camera-click flag, opens MiddleActivity for the current status, posts
        // GuideDoubleEvent(false) and logs the click.
        mDanceBtn.setOnClickListener {
            SpUtils.putBoolean("key_is_show_camera_click", true)
            MiddleActivity.start(mActivity, currentStatus)
            EventBusUtils.post(GuideDoubleEvent(false))
            ActionTracker.onEvent(pageId, "120")
        }

        mVideoListAdapter = VideoListAdapter(childFragmentManager, pageId)
        // Flattens the source's pages in order and skips pages with null statuses; pages of 10,
        // null and 5 give 15 items.
        val list: List<StatusListBase>? = mDataSource?.videoList
        list?.let {
            val data = list
                    .filter { it.statuses != null }
                    .map { it.statuses!! }
            val dataList: MutableList<Status> = mutableListOf()
            data.forEach {
                dataList.addAll(it)
            }
            mVideoListAdapter?.setList(dataList)
            delayLoadHandler.postDelayed(delayLoadRunnable, delayTime)
        }

        mRefreshLayout = root.findViewById(R.id.refresh_layout)
        mRefreshLayout.setOnRefreshListener(this)
        initRefreshLayout()

        mErrorView = findViewById(R.id.error_view)
        // A tap retries only while the error view is in STATE_ERROR.
        mErrorView.setOnClickListener {
            if (mErrorView.state == ErrorView.STATE_ERROR) {
                onRefresh()
            }
        }

        mLoadEndLayout = findViewById(R.id.load_end_layout)

        mVideoPager = root.findViewById(R.id.video_pager)
        mVideoPager.setAdapter(mVideoListAdapter)
        mVideoPager.setMinPageOffset(0.2f)
        mVideoPager.addOnPageChangeListener(object : VerticalViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
                val current = mVideoPager.currentItem
                val count = mVideoListAdapter?.count ?: 0
                when (state) {
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        delayLoadHandler.removeCallbacks(delayLoadRunnable)
                        // preload when close to the end of the list
                        if (count > 0 && current >= count - 5) {
                            onLoadMore()
                        }
                    }
                    // Settling on the last page without a network shows the network toast, since
                    // no more items can arrive.
                    ViewPager.SCROLL_STATE_IDLE -> if (count > 0 && current >= count - 1) {
                        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                        }
                    }
                    // Dragging removed the pending start, so the new page loads only after the
                    // pager settles and 250 ms pass.
                    ViewPager.SCROLL_STATE_SETTLING -> delayLoadHandler.postDelayed(delayLoadRunnable, delayTime)
                }
            }

            override fun onPageSelected(position: Int) {
                updateDanceBtn()
                // Pull-to-refresh works only on the first page, so the refresh gesture cannot take
                // over drags on later pages.
                mRefreshLayout.isEnabled = position == 0
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // Set after the adapter is attached, so the index argument selects the starting page.
        mVideoPager.currentItem = mIndex ?: 0

        // Registered only after all views exist, because every handler touches the adapter or
        // views.
        EventBusUtils.register(this)

        updateDanceBtn()

        initData()
    }

    /**
     * Fetches only when the adapter is empty, so a source that already holds pages is not
     * requested again.
     */
    open fun initData() {
        if (mVideoListAdapter?.count == 0) {
            onRefresh()
        }
    }

    protected fun updateDanceBtn() {
        // Both views hide when the list is empty or the current status has no video.
        if ((mVideoListAdapter?.count ?: 0) == 0 || currentStatus?.video == null) {
            mLoadEndLayout.visibility = View.GONE
            mDanceBtn.visibility = View.GONE
        } else {
            mLoadEndLayout.visibility = View.VISIBLE
            mDanceBtn.visibility = View.VISIBLE
        }
    }

    override fun onRefresh() {
        if (NetworkUtils.isNetworkAvailable(mActivity)) {
            mRefreshLayout.isRefreshing = true
            // With an empty list the error view keeps its state during the request; otherwise it
            // is set to state 0.
            if (mVideoListAdapter?.count != 0) {
                mErrorView.changeState(0)
            }
            // false asks for a first page, so the callback runs with more = false and replaces the
            // list.
            mDataSource?.request(false)
            ActionTracker.onEvent(pageId, "109")
        } else {
            mRefreshLayout.isRefreshing = false
            mErrorView.changeState(if (mVideoListAdapter?.count == 0) 1 else 0)
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
        }
    }

    open fun onLoadMore() {
        // The flag is set before hasMore is checked and cleared again when there is nothing more,
        // so later calls can try again.
        if (NetworkUtils.isNetworkAvailable(mActivity) && !mIsLoadingData) {
            mIsLoadingData = true
            if (mDataSource?.hasMore() == true) {
                mDataSource?.request(true)
                ActionTracker.onEvent(pageId, "110")
            } else {
                mIsLoadingData = false
            }
        }
    }

    /**
     * Reading this before initView assigns mVideoPager throws, because the lateinit property is
     * still unset.
     */
    val currentItem: Int
        get() = mVideoPager.currentItem

    val currentStatus: Status?
        get() = mVideoListAdapter?.getStatus(currentItem)

    /**
     * The current page fragment gets the visibility, after a bounds check against the adapter
     * count.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        mVideoListAdapter?.let {
            if (mVideoPager.currentItem <= it.count - 1) {
                val fragment = mVideoListAdapter?.getItem(mVideoPager.currentItem)
                fragment?.setUserVisibleHint(!hidden)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mVideoListAdapter?.let {
            if (mVideoPager.currentItem <= it.count - 1) {
                val fragment = mVideoListAdapter?.getItem(mVideoPager.currentItem)
                fragment?.setUserVisibleHint(isVisibleToUser)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteStatusEvent) {
        // removeStatus gives a negative index when the status is absent, and the ?: -1 covers a
        // null adapter, so both skip this block.
        if ((mVideoListAdapter?.removeStatus(event.status) ?: -1) >= 0) {
            // The status also leaves the source's pages, so a later rebuild from videoList does
            // not bring it back.
            val list: List<StatusListBase>? = mDataSource?.videoList
            list?.let {
                list
                        .filter { it.statuses != null }
                        .forEach {
                            it.statuses?.remove(event.status)
                        }
            }
            // The current index may now hold a different status, so its start is scheduled again.
            delayLoadHandler.postDelayed(delayLoadRunnable, delayTime)
            if (mVideoListAdapter?.count == 0) {
                // A list of its own screen closes once its last status has been deleted; a feed of
                // the main screen shows its empty state.
                if (mActivity is VideoListActivity) mActivity.finish() else mErrorView.changeState(3)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DownloadNextVideoEvent) {
        val permission = Permission(*Permission.STORAGE)
        // Acts only for events aimed at this page id and only when storage permission is granted.
        if (event.pageID == pageId && permission.available(mActivity)) {
            val current = mVideoPager.currentItem
            // A next item must exist: with count 5, current 4 does nothing.
            if (mVideoListAdapter != null && current < mVideoListAdapter!!.count - 1) {
                val status = mVideoListAdapter?.getStatus(current + 1)
                status?.let { nextStatus ->
                    val factor = StoryFactor(mActivity, nextStatus)
                    // The shared runner is cleared first, so only this StoryFactor and this
                    // download action are queued.
                    action.clear()
                            .addFactor(factor)
                            .addAction(object : Action {
                                override fun execute() {
                                    // Nothing is downloaded when the next status has no video or
                                    // no url.
                                    nextStatus.video?.url?.let { DownloadManager.startDownload(it) }
                                }
                            })
                            .proceed()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateStatusEvent) {
        mVideoListAdapter?.updateStatus(event.status)
        updateDanceBtn()
    }

    /**
     * The adapter and data source are kept, so initView on a kept root only re-registers the bus
     * and runs initData.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBusUtils.unregister(this)
        // Drops the pending delayed start, so it cannot run against a torn-down view.
        delayLoadHandler.removeCallbacksAndMessages(null)
        callback?.let {
            mDataSource?.removeCallback(it)
        }
        // initDataSource makes a new callback on the next initView.
        callback = null
    }

    /**
     * One runner is shared by all download events and is reset before each use.
     */
    private val action = ActionRunner.newInstance()
}
