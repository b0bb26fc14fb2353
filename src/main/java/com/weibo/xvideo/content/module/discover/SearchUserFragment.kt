/*
 * Searches for users by keyword and shows the results in a paged list with pull-to-refresh and an
 * error or empty view. A keyword arrives through updateKeyWord or the "key" argument. search()
 * then fixes it as the active query, resets the cursor, clears the list and calls
 * searchUser(false), which fetches the first page and replaces the list. onLoadMore calls
 * searchUser(true), which appends the next page using the cursor returned by the previous
 * response. initView must run before updateKeyWord or search, since both touch the lateinit views.
 */
package com.weibo.xvideo.content.module.discover

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.ListItemDecoration
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.manager.net.HttpError
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.data.search.SearchResult
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.module.user.UserItem

class SearchUserFragment : BaseTrackerFragment(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the latest typed keyword; it only becomes the active query when search() copies it
     * into content.
     */
    private var tempKeyWord: String? = null
    /**
     * Set in onResume and onPause so updateKeyWord clears the list only while the fragment is
     * visible.
     */
    private var isShowing = false
    /**
     * "-1" requests the first page; after each response it becomes that response's nextCursor.
     */
    private var cursor: String = "-1"
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var searchList: RecyclerViewEx
    lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: BaseRecyclerCommonAdapter<User>
    private lateinit var errorView: ErrorView
    /**
     * Active query used by every page request, so paging keeps the query that started the search
     * even if the user types more text meanwhile.
     */
    private var content: String? = null

    override fun hasErrorView(): Boolean {
        return false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun initView(view: View) {
        refreshLayout = findViewById(R.id.refresh_layout) as SwipeRefreshLayout
        searchList = findViewById(R.id.search_list) as RecyclerViewEx
        errorView = findViewById(R.id.error_view) as ErrorView
        // Pull-to-refresh stays off until a search returns something, so an empty screen cannot be
        // refreshed without a query.
        refreshLayout.isEnabled = false
        refreshLayout.setOnRefreshListener(this)
        layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        searchList.layoutManager = layoutManager
        val d: RecyclerView.ItemDecoration? = createItemDecoration()
        if (d != null) {
            searchList.addItemDecoration(d)
        }
        adapter = object : BaseRecyclerCommonAdapter<User>(searchList) {
            override fun createItem(type: Any): Item<User> {
                return UserItem()
            }
        }
        searchList.setAdapter(adapter)
        adapter.setOnLoadMoreListener(this)
        // Load-more is enabled only after a response reports a next page.
        adapter.setLoadMoreEnable(false)
        errorView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background))
        errorView.setState(ErrorView.STATE_NORMAL)
        // Retry the search when the error view shows the network error or no-data state
        errorView.setOnClickListener(View.OnClickListener {
            when (errorView.getState()) {
                1 -> search()
                3 -> search()
            }
        })
        // Returning false lets the list still scroll; the touch only hides the keyboard.
        searchList.setOnTouchListener { v, event ->
            KeyboardUtils.hideSoftInput(mActivity)
            false
        }
        // A "key" argument starts a search as soon as the views exist.
        val arguments = arguments
        if (arguments != null) {
            val key = arguments.get("key")
            if (key != null) {
                updateKeyWord(key as String)
                search()
            }
        }
    }

    /**
     * Pull-to-refresh re-runs the active search from the first page.
     */
    override fun onRefresh() {
        search()
    }

    override fun onResume() {
        isShowing = true
        super.onResume()
    }

    override fun onPause() {
        isShowing = false
        super.onPause()
    }

    fun updateKeyWord(keyword: String?) {
        tempKeyWord = keyword
        // A blank keyword wipes the shown results, but only while visible; a non-blank one waits
        // for search().
        if (tempKeyWord.isNullOrBlank() && isShowing) {
            clear()
            errorView.setState(ErrorView.STATE_NORMAL)
        }
    }

    fun search() {
        KeyboardUtils.hideSoftInput(mActivity)
        errorView.setState(ErrorView.STATE_NORMAL)
        ActionTracker.onEvent("1029", "128")
        // Checks tempKeyWord, not content, so an empty input never replaces the active query.
        if (TextUtils.isEmpty(tempKeyWord)) {
            ToastUtils.show(R.string.value_input_search_empty)
        } else {
            content = tempKeyWord
            cursor = "-1"
            clear()
            searchUser(false)
        }
    }

    fun clear() {
        adapter.clear()
    }

    /**
     * more=false replaces the list with the first page; more=true appends the page at cursor.
     */
    private fun searchUser(more: Boolean) {
        // With no connection the load-more footer is stopped, and the error view covers the list
        // only when there is nothing to show.
        if (!NetworkUtils.isConnected(mActivity)) {
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            adapter.setLoadMoreComplete()
            if (adapter.isEmpty()) {
                refreshLayout.isEnabled = false
                errorView.setState(ErrorView.STATE_ERROR)
            } else {
                errorView.setState(ErrorView.STATE_NORMAL)
            }
            return
        }
        // The spinner shows for first-page loads, or when paging into an empty list, but not while
        // appending below existing rows.
        if (!more || adapter.isEmpty()) {
            refreshLayout.setRefreshing(true)
        }
        // content is non-null here because search() sets it before the first call, and load-more
        // is only enabled after a response.
        ApiManager.getApi().searchUser(content!!, cursor)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<SearchResult>(this,
                        { result: SearchResult? ->
                            refreshLayout.setRefreshing(false)
                            errorView.setState(ErrorView.STATE_NORMAL)
                            adapter.setLoadMoreComplete()
                            refreshLayout.isEnabled = true
                            // A null result or null users list counts as no data: paging stops
                            // and, if the list is empty, the empty message shows.
                            if (result != null && result.users != null) {
                                if (more) {
                                    adapter.addList(result.users)
                                } else {
                                    adapter.setList(result.users)
                                }
                                cursor = result.nextCursor!!
                                if (result.hasNextPage()) {
                                    adapter.setLoadMoreEnable(true)
                                } else {
                                    adapter.setLoadMoreEnable(false)
                                }
                            } else {
                                adapter.setLoadMoreEnable(false)
                                refreshLayout.isEnabled = true
                                if (adapter.isEmpty()) {
                                    // Refresh is switched back off when nothing was found, even
                                    // though the line above enabled it.
                                    refreshLayout.isEnabled = false
                                    errorView.setState(ErrorView.STATE_EMPTY).setMessage(R.string.value_no_data_result)
                                }
                            }
                        },
                        { error: HttpError ->
                            refreshLayout.setRefreshing(false)
                            errorView.setState(ErrorView.STATE_NORMAL)
                            adapter.setLoadMoreComplete()
                            // A failed request keeps any rows already shown and shows the error
                            // state only over an empty list; refresh is not re-enabled here.
                            if (adapter.isEmpty()) {
                                errorView.setState(ErrorView.STATE_ERROR)
                            }
                        }))
    }

    /**
     * Dividers are drawn in the background colour.
     */
    private fun createItemDecoration(): RecyclerView.ItemDecoration? {
        return ListItemDecoration(
                ColorDrawable(ContextCompat.getColor(mContext, R.color.background))
                , 2
        )
    }

    override fun onStop() {
        super.onStop()
        // Stops the spinner when the fragment stops, because a pending request may not finish
        // while it is hidden.
        refreshLayout.setRefreshing(false)
    }

    /**
     * Paging continues the active query from the stored cursor.
     */
    override fun onLoadMore() {
        KeyboardUtils.hideSoftInput(mActivity)
        searchUser(true)
    }
}
