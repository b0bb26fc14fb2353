/*
 * Shows videos from a data source in a pager, and shows a two-column grid of recommended users
 * when the video list ends up empty, whether the load succeeded or failed. initDataSource builds
 * the callback that chooses between the two views. initView sets up the grid before the base setup
 * and registers for events. onRefresh asks the shared data source for a new list. The
 * recommendation request runs on an IO scheduler and reports on the main thread, where its
 * subscriber fills the grid or sets the error view.
 */
package com.weibo.xvideo.content.module.main

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.AttentionEvent
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.module.video.VideoListFragment
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.response.UserRecommendsResponse
import org.greenrobot.eventbus.Subscribe

class FocusFragment: VideoListFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * onRefresh sends this id to ActionTracker as pageId, together with event 109.
     */
    override fun getPageId(): String = "1002"

    private lateinit var mRecommendUserList: RecyclerViewEx
    private lateinit var mRecommendUserAdapter: BaseRecyclerCommonAdapter<User>

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_focus, container, false)
    }

    override fun initDataSource() {
        // Error view states: 0 hidden, 1 no network, 3 blank
        callback = VideoCallback(onSuccess = fun(data: StatusListBase?, it: Boolean) {
            mIsLoadingData = false
            data?.run {
                // A false flag means a fresh load that replaces the list; true means an appended
                // page.
                if (!it) {
                    // The safe call yields null when there is no adapter, so `true == this` only
                    // resets the pager to the first item when setList actually returned true.
                    mVideoListAdapter?.setList(statuses, true).apply {
                        if (true == this) {
                            mVideoPager.currentItem = 0
                        }
                    }
                    // The delayed runnable is scheduled only after a replacing load, never after
                    // an appended page.
                    delayLoadHandler.postDelayed(delayLoadRunnable, delayTime)
                } else {
                    mVideoListAdapter?.addList(statuses)
                }
                updateDanceBtn()
            }
            // A null adapter gives null here, which is not 0, so it takes the else branch and
            // shows the pager. Only a real empty list switches to recommendations and enables
            // pull-to-refresh on the grid.
            if (mVideoListAdapter?.count == 0) {
                mVideoPager.visibility = View.GONE
                mRefreshLayout.isEnabled = true
                getRecommendUsers()
            } else {
                mRefreshLayout.isRefreshing = false
                mVideoPager.visibility = View.VISIBLE
                mRecommendUserList.visibility = View.GONE
                mErrorView.showState(0)
            }
        }, onFailed = fun(e: ResultException, it: Boolean) {
            mIsLoadingData = false
            if (mVideoListAdapter?.count == 0) {
                mVideoPager.visibility = View.GONE
                mRefreshLayout.isEnabled = true
                getRecommendUsers()
            } else {
                mRefreshLayout.isRefreshing = false
                mVideoPager.visibility = View.VISIBLE
                mRecommendUserList.visibility = View.GONE
                mErrorView.showState(0)
                // An appended page that fails while videos are on screen keeps them and stays
                // silent; only a failed fresh load is reported.
                if (!it) {
                    ErrorCode.handleError(e.error)
                }
            }
        })
        // callback was assigned just above, so the non-null assertion holds here.
        mDataSource = VideoSourceManager.obtainSource(this, 1, callback!!)
    }

    override fun initView(view: View) {
        mRecommendUserList = view.findViewById(R.id.focus_list)
        // Every item view type gets the same RecommendUserItem.
        mRecommendUserAdapter = object : BaseRecyclerCommonAdapter<User>(mRecommendUserList, false) {
            override fun createItem(type: Any): Item<User> {
                return RecommendUserItem(mActivity)
            }
        }
        mRecommendUserAdapter.addHeader(UIHelper.inflate(mActivity, R.layout.vw_focus_header))
        mRecommendUserList.layoutManager = GridLayoutManager(mContext, 2)
        mRecommendUserList.adapter = mRecommendUserAdapter
        mRecommendUserList.setNestedScrollingEnabled(true)
        mRecommendUserList.setHasFixedSize(true)
        // The grid and its adapter are assigned first, so these lateinit fields are already set
        // when the base setup runs.
        super.initView(view)
        // Paired with the unregister in onDestroyView, so events arrive only while the view
        // exists.
        EventBusUtils.register(this)
    }

    override fun initRefreshLayout() {
        mRefreshLayout.setProgressViewOffset(52)
        // the hidden, empty pager would answer that it can scroll up: the list shown is asked
        mRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            (if (mVideoPager.visibility == View.VISIBLE) mVideoPager else mRecommendUserList).canScrollVertically(-1)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBusUtils.unregister(this)
    }

    @Subscribe
    fun onEvent(event: AttentionEvent) {
        // Items are matched with User equality. updateItem runs once for each matching entry, and
        // nothing happens while the grid is empty.
        if (!mRecommendUserAdapter.isEmpty) {
            val list = mRecommendUserAdapter.list
            list?.filter { event.user == it }?.forEach { mRecommendUserAdapter.updateItem(event.user) }
        }
    }

    override fun onRefresh() {
        val networkAvailable = NetworkUtils.isNetworkAvailable(mActivity)
        if (networkAvailable) {
            mRefreshLayout.isRefreshing = true
            val adapter = mVideoListAdapter
            // The error view is cleared unless there are no recommended users and an existing
            // adapter holds zero videos. For example, with count 0 and an empty grid, a blank
            // state 3 stays up while the new request runs.
            if (!mRecommendUserAdapter.isEmpty || adapter == null || adapter.count != 0) {
                mErrorView.showState(0)
            }
            mDataSource?.request(false)
            ActionTracker.onEvent(pageId, "109")
        } else {
            mRefreshLayout.isRefreshing = false
            val adapter = mVideoListAdapter
            // When offline, the no-network state appears only if nothing at all is shown;
            // otherwise the existing content stays and a toast reports the error.
            if (mRecommendUserAdapter.isEmpty && adapter != null && adapter.count == 0) {
                mErrorView.showState(1)
            } else {
                mErrorView.showState(0)
            }
            ToastUtils.showToast(R.string.error_network, R.drawable.toast_network_error)
        }
    }

    private fun getRecommendUsers() {
        // The result is delivered through the subscriber built by the getter below.
        ApiManager.api.getRecommendUsers("-1", 20)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(recommendUsersSubscriber)
    }

    /**
     * The getter builds a new subscriber on each access, so each request subscribes with its own
     * instance.
     */
    private val recommendUsersSubscriber: HttpResultSubscriber<UserRecommendsResponse>
        get() = HttpResultSubscriber(this, fun(it: UserRecommendsResponse?) {
            mRefreshLayout.isRefreshing = false
            it?.run {
                // A response with null users keeps the previous grid contents instead of clearing
                // them.
                if (users != null) {
                    mRecommendUserAdapter.setList(users)
                }
            }
            // An empty grid after the response shows the blank state with its no-data text, and
            // the grid stays hidden.
            if (mRecommendUserAdapter.isEmpty) {
                mErrorView.showState(3).setText(R.string.follows_no_data)
            } else {
                mRecommendUserList.visibility = View.VISIBLE
                mErrorView.showState(0)
                // The top and bottom backgrounds load at their original size, and only once the
                // grid has users to show.
                Glide.with(this@FocusFragment).load(R.drawable.bg_up).apply(RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).into(findViewById(R.id.bg_top) as ImageView)
                Glide.with(this@FocusFragment).load(R.drawable.bg_down).apply(RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)).into(findViewById(R.id.bg_bottom) as ImageView)
            }
        }, fun(it: ResultException) {
            mRefreshLayout.isRefreshing = false
            ErrorCode.handleError(it.error)
            // A failed request shows the no-network state only when the grid is empty; otherwise
            // the earlier recommendations stay visible.
            mErrorView.showState(if (mRecommendUserAdapter.isEmpty) 1 else 0)
        })
}
