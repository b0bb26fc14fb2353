/*
 * Shows a paged, pull-to-refresh list of discovery entries fetched from the network, and builds a
 * video source for an entry when asked. initView wires the refresh layout, error view and adapter,
 * then calls onRefresh, which fetches with cursor "-1"; onLoadMore fetches with the saved cursor
 * instead. getData replaces the list on a refresh and appends otherwise, and sets the spinner,
 * load-more, pull-to-refresh and error-view states from the outcome. generateDataSource releases
 * every source held in dataSourceSet before registering a new one, and onDestroyView releases
 * whatever is left.
 */
package com.weibo.xvideo.content.module.discover

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.NestedRecyclerView
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Discovery
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.response.DiscoveryListResponse
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.manager.video.BaseVideoSource
import com.weibo.xvideo.content.manager.video.TopicVideosSource
import com.weibo.xvideo.content.manager.video.VideoSourceManager

class DiscoveryFragment : BaseTrackerFragment(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * "-1" asks for the first page. Each successful page overwrites this with the response's
     * nextCursor, which onLoadMore then sends.
     */
    private var cursor = "-1"
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: NestedRecyclerView
    private lateinit var errorView: ErrorView
    private lateinit var adapter: BaseRecyclerCommonAdapter<Discovery>
    /**
     * Keyed by tip. It holds at most one entry after generateDataSource runs, because that method
     * clears the map before adding.
     */
    private var dataSourceSet = HashMap<String, BaseVideoSource<out StatusListBase>>()

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_discovery, container, false)
    }

    override fun initView(view: View) {
        refreshLayout = findViewById(R.id.refresh_layout)
        refreshLayout.setOnRefreshListener(this)
        recyclerView = findViewById(R.id.discovery_list)
        errorView = findViewById(R.id.error_view)
        // Tapping the error view retries as a full refresh. This is the only retry path while
        // pull-to-refresh is disabled.
        errorView.setOnClickListener({ onRefresh() })
        adapter = object : BaseRecyclerCommonAdapter<Discovery>(recyclerView) {
            override fun createItem(type: Any): Item<Discovery> {
                return DiscoveryItem(mActivity, object : DiscoveryItem.IClickListener {
                    // Items pass their tip, statuses and cursor back here, so the fragment owns
                    // and later releases the resulting source.
                    override fun jumpVideoListInit(tip: String, list: ArrayList<Status>, cursor: String) = generateDataSource(tip, list, cursor)
                })
            }
        }
        adapter.setOnLoadMoreListener(this@DiscoveryFragment)
        val manager = LinearLayoutManager(mContext)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        // Any touch on the list hides the keyboard. Returning false leaves the touch for the list
        // to handle as usual.
        recyclerView.setOnTouchListener { view, event ->
            KeyboardUtils.hideKeyboard(mActivity)
            false
        }
        onRefresh()
    }

    override fun onLoadMore() {
        getData(cursor)
    }

    override fun onRefresh() {
        // The spinner and state 0 are shown only when nothing is listed yet. When items are
        // already shown, the refresh runs quietly over them.
        if (adapter.isEmpty) {
            errorView.showState(0)
            refreshLayout.isRefreshing = true
        }
        getData("-1")
    }

    private fun generateDataSource(tip: String, list: ArrayList<Status>, cursor: String): BaseVideoSource<out StatusListBase> {
        // Every earlier source is released with type 2 before a new one is obtained, so opening
        // another entry does not keep older sources alive.
        for ((key) in dataSourceSet) {
            VideoSourceManager.instance.releaseSource(key, 2)
        }
        dataSourceSet.clear()
        // The !! and the cast throw if the manager returns null or a source that is not a
        // TopicVideosSource.
        val dataSource = VideoSourceManager.instance.obtainSourceCached(this,
                tip, 2, false, null)!! as TopicVideosSource
        // Seeds the source with the statuses and cursor the item already holds, so it starts from
        // those and continues paging from the same cursor.
        val listBase = StatusListBase()
        listBase.statuses = list
        listBase.cursor = cursor
        dataSource.cursor = cursor
        dataSource.videoList.add(listBase)
        dataSourceSet.put(tip, dataSource)
        return dataSource
    }

    private fun getData(page_cursor: String) {
        // When offline, the spinner and load-more stop. With an empty list, state 1 shows and
        // pull-to-refresh is disabled.
        if (!NetworkUtils.isNetworkConnected(mActivity)) {
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            refreshLayout.isRefreshing = false
            adapter.setLoadMoreComplete()
            if (adapter.isEmpty) {
                errorView.showState(1)
                refreshLayout.isEnabled = false
            } else {
                errorView.showState(0)
            }
            return
        }
        // Only "-1" counts as a refresh. Any other cursor appends a page.
        val isRefresh = page_cursor == "-1"
        if (isRefresh) {
            refreshLayout.isRefreshing = true
        }
        val apiManager = ApiManager.instance.api
        val flowable = apiManager.fetchDiscovery(page_cursor)
        // The request runs on the io scheduler and delivers on the main thread, because both
        // callbacks change views.
        flowable.compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(this,
                        { response: DiscoveryListResponse? ->
                            refreshLayout.isRefreshing = false
                            errorView.showState(0)
                            adapter.setLoadMoreComplete()
                            // A null or empty list ends paging. If the adapter is still empty,
                            // state 3 shows and pull-to-refresh is disabled.
                            if (response?.discoveryList == null
                                    || !CommonUtils.isNotEmpty(response.discoveryList)) {
                                adapter.setLoadMoreEnable(false)
                                if (adapter.isEmpty) {
                                    refreshLayout.isEnabled = false
                                    errorView.showState(3)
                                }
                                return@HttpResultSubscriber
                            }
                            refreshLayout.isEnabled = true
                            if (isRefresh) {
                                adapter.setList(response.discoveryList)
                            } else {
                                adapter.addList(response.discoveryList)
                            }
                            // The !! throws if a non-empty page comes without a nextCursor.
                            cursor = response.nextCursor!!
                            // For example, a refresh returning 10 entries with hasNextPage true
                            // replaces the list and saves the cursor. Scrolling to the end then
                            // calls onLoadMore with that cursor.
                            if (response.hasNextPage()) {
                                adapter.setLoadMoreEnable(true)
                            } else {
                                adapter.setLoadMoreEnable(false)
                            }
                        },
                        {
                            // Any failure turns load-more off. It comes back on only after a later
                            // successful page that has a next page.
                            refreshLayout.isRefreshing = false
                            refreshLayout.isEnabled = true
                            adapter.setLoadMoreComplete()
                            adapter.setLoadMoreEnable(false)
                            if (adapter.isEmpty) {
                        refreshLayout.isEnabled = false
                        errorView.showState(3)
                    }
                }))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases held sources the same way generateDataSource does.
        for ((key) in dataSourceSet) {
            VideoSourceManager.instance.releaseSource(key, 2)
        }
        dataSourceSet.clear()
    }

    override fun hasErrorView(): Boolean {
        return false
    }

}
