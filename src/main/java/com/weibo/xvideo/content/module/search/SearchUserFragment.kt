/*
 * Shows user search results in a paged list with pull-to-refresh and load-more. updateKeyWord only
 * stores a keyword. search() copies it into the active query, resets the cursor, clears the list
 * and calls searchUser. searchUser requests one page from ApiService, then replaces or appends the
 * adapter's users. Each page's cursor feeds the next onLoadMore request, and hasNextPage decides
 * whether load-more stays enabled. The error view moves between normal, empty and error states
 * depending on connectivity, failures and whether any users are listed.
 */
package com.weibo.xvideo.content.module.search

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.InputMethodUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.recycler.ListItemDecoration
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.extend.bindView
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.response.UserListResponse
import com.weibo.xvideo.content.event.AttentionEvent
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.module.user.UserItem

import org.greenrobot.eventbus.Subscribe

class SearchUserFragment : BaseTrackerFragment(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * "-1" is the cursor sent for a first page. search() resets it, and each page that returns
     * users replaces it with the server's nextCursor.
     */
    private var cursor = "-1"
    /**
     * tempKeyWord holds the latest keyword, while content is the one the shown results and their
     * load-more requests use. It is copied over only in search(), so editing the keyword never
     * changes the paging of the current results.
     */
    private var tempKeyWord: String? = null
    private var content: String? = null
    lateinit var layoutManager: LinearLayoutManager

    private lateinit var adapter: BaseRecyclerCommonAdapter<User>
    /**
     * True between onResume and onPause, so updateKeyWord clears results for a blank keyword only
     * while the fragment is visible.
     */
    private var isShowing: Boolean = false

    private val searchList: RecyclerViewEx by bindView(R.id.search_list)
    private val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)
    private val errorView: ErrorView by bindView(R.id.error_view)

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun initView(view: View) {
        refreshLayout.setOnRefreshListener(this)
        layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        searchList.layoutManager = layoutManager
        adapter = object : BaseRecyclerCommonAdapter<User>(searchList) {
            override fun createItem(type: Any): Item<User> {
                return UserItem()
            }
        }
        searchList.adapter = adapter
        adapter.setOnLoadMoreListener(this)
        // Load-more stays off until a page arrives with hasNextPage set.
        adapter.setLoadMoreEnable(false)
        errorView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background))
        errorView.setState(ErrorView.STATE_NORMAL)
        // state 1 is the error state shown when loading failed; a click retries the search
        errorView.setOnClickListener {
            if (errorView.getState() == ErrorView.STATE_ERROR) {
                search()
            }
        }
        searchList.addItemDecoration(ListItemDecoration(PixelUtil.dp2px(5f)))
        searchList.setOnTouchListener { _, _ ->
            InputMethodUtil.hideSoftInput(mActivity)
            // Returning false leaves the touch to the list, so scrolling still works after the
            // keyboard is hidden.
            false
        }
        // A "key" argument starts a search at once; the cast throws if the value is not a String.
        arguments?.get("key")?.let {
            updateKeyWord(it as String?)
            search()
        }
        EventBusHelper.register(this)
    }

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
        this.tempKeyWord = keyword
        // A blank keyword empties the visible results, while a non-blank one is only stored and
        // the old results stay until search() runs.
        if (tempKeyWord.isNullOrBlank() && isShowing) {
            clear()
            errorView.setState(ErrorView.STATE_NORMAL)
        }
    }

    fun search() {
        InputMethodUtil.hideSoftInput(mActivity)
        errorView.setState(ErrorView.STATE_NORMAL)
        // TextUtils.isEmpty accepts a whitespace-only keyword, so "  " is searched here even
        // though updateKeyWord treats it as blank. The spinner is stopped because onRefresh may
        // have started it.
        if (TextUtils.isEmpty(tempKeyWord)) {
            ToastUtils.show(R.string.value_input_search_empty)
            refreshLayout.setRefreshing(false)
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

    private fun searchUser(isLoadMore: Boolean) {
        // Offline, any pending refresh or load-more is finished, and the error state appears only
        // when nothing is listed, so existing results stay visible.
        if (!NetworkUtil.isConnected(mActivity)) {
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            adapter.setLoadMoreComplete()
            refreshLayout.setRefreshing(false)
            if (adapter.isEmpty()) {
                errorView.setState(ErrorView.STATE_ERROR)
            } else {
                errorView.setState(ErrorView.STATE_NORMAL)
            }
            return
        }
        // A fresh search, or a load-more on an empty list, shows the spinner and disables
        // load-more so paging cannot start while the first page loads.
        if (!isLoadMore || adapter.isEmpty()) {
            refreshLayout.setRefreshing(true)
            adapter.setLoadMoreEnable(false)
        }
        // search() sets content before the first request, and load-more is enabled only after a
        // page arrives, so content is set on both paths.
        ApiService.api.searchUser(content!!, cursor)
                .compose(RxUtil.applySchedulers())
                .subscribe(HttpResultSubscriber<UserListResponse>(this, {
                    refreshLayout.setRefreshing(false)
                    errorView.setState(ErrorView.STATE_NORMAL)
                    adapter.setLoadMoreComplete()
                    // With users returned, a fresh search replaces the list and a load-more
                    // appends to it.
                    if (it?.users?.isNotEmpty() == true) {
                        if (isLoadMore) {
                            adapter.addList(it.users)
                        } else {
                            adapter.setList(it.users)
                        }
                        // The cursor advances only when users came back, so an empty page leaves
                        // the previous cursor in place.
                        cursor = it.nextCursor!!
                        if (it.hasNextPage) {
                            adapter.setLoadMoreEnable(true)
                        } else {
                            adapter.setLoadMoreEnable(false)
                        }
                        if (adapter.isEmpty()) {
                            errorView.setState(ErrorView.STATE_EMPTY).setMessage(R.string.value_no_data_result)
                        }
                    } else {
                        // An empty page ends paging, and the empty message shows only if no
                        // earlier results are listed.
                        adapter.setLoadMoreEnable(false)
                        if (adapter.isEmpty()) {
                            errorView.setState(ErrorView.STATE_EMPTY).setMessage(R.string.value_no_data_result)
                        }
                    }
                }, {
                    // On failure, a load-more that already has results keeps them and leaves
                    // load-more enabled, and the error view shows only when the list is empty.
                    refreshLayout.setRefreshing(false)
                    errorView.setState(ErrorView.STATE_NORMAL)
                    adapter.setLoadMoreComplete()
                    if (adapter.isEmpty()) {
                        errorView.setState(ErrorView.STATE_ERROR)
                    }
                }))
    }

    override fun onStop() {
        super.onStop()
        // Stops a spinner that could otherwise stay running after the fragment leaves the screen.
        refreshLayout.setRefreshing(false)
    }

    override fun onLoadMore() {
        InputMethodUtil.hideSoftInput(mActivity)
        searchUser(true)
    }

    // refreshes the listed user whose follow state changed
    @Subscribe
    fun onEvent(event: AttentionEvent) {
        // updateItem runs once per listed entry equal to event.user, and is always passed the
        // event's user rather than the listed entry.
        if (!adapter.isEmpty()) {
            adapter.list?.apply {
                filter {
                    event.user == it
                }.forEach {
                    adapter.updateItem(event.user)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in initView, so events stop once the views bound by
        // bindView are gone.
        EventBusHelper.unregister(this)
    }
}
