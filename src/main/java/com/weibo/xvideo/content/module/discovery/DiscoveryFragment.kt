/*
 * Shows a discovery feed of challenge and music rows, fetched page by page from
 * ApiService.api.discovery, under a header that holds an ad banner and a horizontal strip of idol
 * users. initView builds the views and the adapter, then calls onRefresh, which fetches with
 * cursor "-1". Each successful page stores the next cursor that onLoadMore sends for the following
 * page, and only refreshes replace the list and reload the header. Tapping a video in a row seeds
 * a cached source in VideoSourceManager with that row's statuses and opens VideoListActivity.
 * Those sources are tracked in dataSourceSet and released on the next jump and in onDestroyView.
 * EventBus registration at the end of initView lasts until onDestroyView, and while it holds,
 * status deletions and draft sound changes are applied to the loaded rows.
 */
package com.weibo.xvideo.content.module.discovery

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.ErrorView
import com.weibo.cd.base.view.SwipeRefreshLayout
import com.weibo.cd.base.view.banner.Banner
import com.weibo.cd.base.view.recycler.ListItemDecoration
import com.weibo.cd.base.view.recycler.NestedRecyclerView
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.BaseTrackerFragment
import com.weibo.xvideo.base.data.entity.Advertise
import com.weibo.xvideo.base.extend.rxClick
import com.weibo.xvideo.base.manager.net.ErrorCode
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.util.isNotEmptyList
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Discovery
import com.weibo.xvideo.content.event.DeleteStatusEvent
import com.weibo.xvideo.content.event.LockViewPagerEvent
import com.weibo.xvideo.content.response.ChallengeResponse
import com.weibo.xvideo.content.response.DiscoveryListResponse
import com.weibo.xvideo.content.response.PolymerizeResponse
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.manager.video.BaseVideoSource
import com.weibo.xvideo.content.manager.video.ChallengeVideosSource
import com.weibo.xvideo.content.manager.video.PolymerizeVideosSource
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.module.challenge.ChallengeActivity
import com.weibo.xvideo.content.module.polymerize.PolymerizeActivity
import com.weibo.xvideo.content.module.search.SearchUserActivity
import com.weibo.xvideo.content.module.user.UserActivity
import com.weibo.xvideo.content.module.user.UserListActivity
import com.weibo.xvideo.content.module.video.VideoListActivity
import com.weibo.xvideo.content.util.VideoUtil

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiscoveryFragment : BaseTrackerFragment(), OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapter: BaseRecyclerCommonAdapter<Discovery>
    /**
     * Cursor for the next page, taken from the last successful response. "-1" is the first-page
     * value that getData treats as a refresh.
     */
    private var cursor = "-1"
    private lateinit var errorView: ErrorView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: NestedRecyclerView
    private lateinit var searchTip: RelativeLayout
    private lateinit var searchBar: TextView
    private lateinit var header: HeaderViewHolder
    private lateinit var searchLayout: RelativeLayout
    /**
     * Sources this fragment put into VideoSourceManager, keyed by "challenge" or "polymerize" plus
     * the id. clearDataSource relies on that prefix to pick the source type to release.
     */
    private val dataSourceSet = HashMap<String, BaseVideoSource<out StatusListBase>>()

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_discovery, container, false)
    }

    override fun initView(view: View) {
        refreshLayout = findViewById(R.id.refresh_layout)
        refreshLayout.setOnRefreshListener(this)
        refreshLayout.setProgressViewOffset(68)
        recyclerView = findViewById(R.id.discovery_list)
        errorView = findViewById(R.id.error_view)
        // Only error view states 1 and 3 retry through onRefresh. A click in any other state does
        // nothing.
        errorView.setOnClickListener {
            when (errorView.state) {
                1 -> onRefresh()

                3 -> onRefresh()
            }
        }

        // Each DiscoveryItem gets two callbacks: one for a tapped video with its index, which goes
        // to jumpDiscoveryList, and one for the row title. A challenge row opens ChallengeActivity
        // and a music row opens PolymerizeActivity. The !! on challenge or music throws if the row
        // lacks the object its type implies.
        adapter = object : BaseRecyclerCommonAdapter<Discovery>(recyclerView) {
            override fun createItem(type: Any): Item<Discovery> {
                return DiscoveryItem(this@DiscoveryFragment, { discovery, index ->
                    jumpDiscoveryList(discovery, index)
                }, {
                    if (it.isChallenge()) {
                        it.challenge!!.let { challenge -> ChallengeActivity.start(mActivity, challenge.id, challenge.title) }
                        ActionTracker.trackEvent(pageId, "130")
                    } else {
                        it.music!!.let { music -> PolymerizeActivity.start(mActivity, music) }
                        ActionTracker.trackEvent(pageId, "159")
                    }
                })
            }
        }
        adapter.setOnLoadMoreListener(this)
        header = HeaderViewHolder()
        // The header is one view created once here; later refreshes only update its banner and
        // idol strip through setAdvertises and updateIDos.
        adapter.addHeader(header.rootView)
        val manager = LinearLayoutManager(mContext)
        manager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        searchLayout = findViewById(R.id.search_container)
        searchBar = findViewById(R.id.search_br_bg)
        searchTip = findViewById(R.id.search_tip)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // With no banner the spacer is shown instead, so there is nothing to fade over and
                // both views stay fully opaque.
                if (header.spacer.visibility == View.VISIBLE) {
                    searchBar.alpha = 1f
                    searchTip.alpha = 1f
                } else {
                    // Fade progress is scroll offset over the distance the banner can move before
                    // reaching the bar's bottom. For example, a 600 px banner with a 100 px bar at
                    // offset 250 gives 0.5, and offset 600 gives 1.2, clamped to 1.
                    var scale = recyclerView.getScrollOffset() * 1f / (header.banner.height - searchBar.height)
                    if (scale > 1f) {
                        scale = 1f
                    }
                    // The bar can fade to fully transparent at the top; the tip stays opaque,
                    // its shadow reading over the banner.
                    searchBar.alpha = scale
                }
            }
        })
        searchBar.setOnClickListener {
            ActionTracker.trackEvent(pageId, "128")
            startActivity(Intent(mActivity, SearchUserActivity::class.java))
        }

        // The first load starts before EventBus registration, so events posted before the next
        // line runs are not received.
        onRefresh()
        EventBusHelper.register(this)
    }

    override fun onLoadMore() {
        getData(cursor)
    }

    /**
     * The full-screen spinner and the hidden list apply only when nothing is loaded yet. With
     * content on screen the list stays visible while the refresh runs.
     */
    override fun onRefresh() {
        if (adapter.isEmpty()) {
            errorView.setState(ErrorView.STATE_NORMAL)
            refreshLayout.setRefreshing(true)
            recyclerView.visibility = View.GONE
        }
        getData("-1")
    }

    /**
     * Opens the video list at the tapped index without leaving this screen's data behind. The
     * source is seeded with the statuses already shown in the row and the row's next cursor, and
     * VideoListActivity gets the same id and type (8 for challenge, 7 for music). The !! cast
     * throws if VideoSourceManager returns null or a source of another class.
     */
    private fun jumpDiscoveryList(discovery: Discovery, index: Int) {
        // Sources from an earlier jump are released first, so only the list just opened stays
        // registered in VideoSourceManager.
        clearDataSource()
        if (discovery.isChallenge()) {
            val source = VideoSourceManager.obtainSourceCached(this, discovery.challenge?.id, 8, false, null)!! as ChallengeVideosSource
            val response = ChallengeResponse()
            response.statuses = discovery.statuses
            response.nextCursor = discovery.nextCursor
            source.updateCursor(discovery.nextCursor)
            source.videoList.add(response)
            // Keys are a type prefix plus the id so clearDataSource can strip the prefix and
            // remove the source from VideoSourceManager with the matching type, 8 here.
            dataSourceSet["challenge" + discovery.challenge?.id!!] = source
            VideoListActivity.start(mActivity, discovery.challenge?.id, 8, index)
            // The same event id is tracked for both row kinds; only the "type" value tells them
            // apart.
            ActionTracker.trackEvent(pageId,"129", mapOf("type" to "challenge"))
        } else {
            val source = VideoSourceManager.obtainSourceCached(this, discovery.music?.id.toString(), 7, false, null)!! as PolymerizeVideosSource
            val response = PolymerizeResponse()
            response.statuses = discovery.statuses
            response.nextCursor = discovery.nextCursor
            source.updateCursor(discovery.nextCursor)
            source.videoList.add(response)
            dataSourceSet["polymerize" + discovery.music?.id!!] = source
            VideoListActivity.start(mActivity, discovery.music?.id.toString(), 7, index)
            ActionTracker.trackEvent(pageId,"129", mapOf("type" to "music"))
        }
    }

    /**
     * Shared by refresh ("-1") and load-more (stored cursor). Every path ends the refresh spinner
     * and the load-more footer, so neither is left spinning.
     */
    private fun getData(cur: String) {
        // Offline case: the error view replaces the screen and hides the search bar only when
        // nothing is loaded. Otherwise the current list stays and just a toast is shown.
        if (!NetworkUtil.isNetworkAvailable(mActivity)) {
            ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
            refreshLayout.setRefreshing(false)
            adapter.setLoadMoreComplete()
            if (adapter.isEmpty()) {
                errorView.setState(ErrorView.STATE_ERROR)
                searchLayout.visibility = View.GONE
            } else {
                errorView.setState(ErrorView.STATE_NORMAL)
            }
            return
        }
        val isRefresh = (cur == "-1")
        if (isRefresh) {
            refreshLayout.setRefreshing(true)
        }
        // Both callbacks run through HttpResultSubscriber bound to this fragment.
        ApiService.api.discovery(cur).compose(RxUtil.applySchedulers()).subscribe(HttpResultSubscriber(this, { response: DiscoveryListResponse? ->
            refreshLayout.setRefreshing(false)
            errorView.setState(ErrorView.STATE_NORMAL)
            adapter.setLoadMoreComplete()
            val list = response?.discoveryList
            // A null response, a null list and an empty list are handled alike: load-more is
            // turned off, and the empty state shows only if the adapter holds nothing.
            if (response != null && list != null && isNotEmptyList(list)) {
                if (isRefresh) {
                    searchLayout.visibility = View.VISIBLE
                    // Refresh replaces all rows, while a later page appends. The search bar comes
                    // back here after an error or empty state hid it.
                    adapter.setList(list)
                } else {
                    adapter.addList(list)
                }
                // The !! throws if a non-empty page arrives without nextCursor.
                cursor = response.nextCursor!!
                if (response.hasNextPage) {
                    adapter.setLoadMoreEnable(true)
                } else {
                    adapter.setLoadMoreEnable(false)
                }
                recyclerView.visibility = View.VISIBLE
            } else {
                adapter.setLoadMoreEnable(false)
                if (adapter.isEmpty()) {
                    errorView.setState(ErrorView.STATE_EMPTY)
                    recyclerView.visibility = View.GONE
                    searchLayout.visibility = View.GONE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    searchLayout.visibility = View.VISIBLE
                }
            }
            // The header updates on any non-null refresh response, even one with no rows.
            // Load-more pages never touch it, so banners and idols stay as the last refresh left
            // them.
            if (isRefresh && response != null) {
                header.setAdvertises(response.banners)
                header.updateIDos(response.idols)
            }
        }, {
            refreshLayout.setRefreshing(false)
            adapter.setLoadMoreComplete()
            // After a failed request load-more stays off, so further pages come only after a
            // successful refresh turns it back on.
            adapter.setLoadMoreEnable(false)
            ErrorCode.handleError(it.error)
            if (adapter.isEmpty()) {
                errorView.setState(ErrorView.STATE_ERROR)
                searchLayout.visibility = View.GONE
            } else {
                recyclerView.visibility = View.VISIBLE
                searchLayout.visibility = View.VISIBLE
            }
        }))
    }

    override fun onResume() {
        super.onResume()
        // The event is posted only when the fragment is both the visible page and not hidden. The
        // banner is enabled under the same condition and disabled in onPause.
        if (userVisibleHint && !isHidden) {
            EventBusHelper.post(LockViewPagerEvent(true))
            header.banner.setEnable(true)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (userVisibleHint && !isHidden) {
            EventBusHelper.post(LockViewPagerEvent(true))
        }
        // Unlike the event, the banner follows the hidden flag alone, whatever userVisibleHint is.
        header.banner.setEnable(!hidden)
    }

    override fun onPause() {
        super.onPause()
        header.banner.setEnable(false)
    }

    /**
     * Removes each tracked source from VideoSourceManager, stripping the prefix to recover the id.
     * A key without "challenge" is released as type 7.
     */
    private fun clearDataSource() {
        for (entry in dataSourceSet.entries) {
            val key = entry.key
            if (key.contains("challenge")) {
                VideoSourceManager.releaseSource(key.replace("challenge", ""), 8)
            } else {
                VideoSourceManager.releaseSource(key.replace("polymerize", ""), 7)
            }
        }
        // Cleared after the loop, because removing entries while iterating the map would throw.
        dataSourceSet.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sources are released before unregistering, so none outlive the view that created them.
        clearDataSource()
        EventBusHelper.unregister(this)
    }

    /**
     * Removes a deleted status from every row that holds it and redraws the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteStatusEvent) {
        if (!adapter.isEmpty()) {
            for (msg in adapter.list) {
                val list = msg.statuses
                if (list != null) {
                    // filter copies the matches first, so removing from msg.statuses below does
                    // not change the list being iterated.
                    val temp = list.filter { event.status == it }
                    for (status in temp) {
                        msg.statuses?.remove(status)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Gives every loaded status whose lid matches the event the event's music, then redraws the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VideoDraftSound) {
        if (!adapter.isEmpty()) {
            for (msg in adapter.list) {
                val list = msg.statuses
                if (list != null) {
                    val temp = list.filter { event.lid == it.lid }
                    for (status in temp) {
                        status.music = event.music
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun getPageId(): String {
        return "1032"
    }

    /**
     * Horizontal layout manager for the idol strip. It refuses horizontal scrolling while the
     * fragment is hidden, whatever the base class allows.
     */
    inner class CustomLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

        override fun canScrollHorizontally(): Boolean {
            return super.canScrollHorizontally() && !this@DiscoveryFragment.isHidden
        }
    }

    /**
     * Owns the header views. The banner and spacer take turns being visible, and the scroll
     * listener reads the spacer's visibility to decide whether to fade the search bar.
     */
    inner class HeaderViewHolder {
        val banner: Banner
        val spacer: TextView
        val rootView: View
        private val idosName: TextView
        private val idosRecyclerView: RecyclerViewEx
        private val idosMore: TextView
        private val idosLayout: RelativeLayout
        private val idosMoreView: View
        private var idosAdapter: BaseRecyclerCommonAdapter<User>? = null

        init {
            rootView = UIHelper.inflate(mActivity, R.layout.vw_discovery_header)
            banner = rootView.findViewById(R.id.banner)
            spacer = rootView.findViewById(R.id.spacer)
            idosName = rootView.findViewById(R.id.idos_name)
            idosRecyclerView = rootView.findViewById(R.id.idos_recycler_view)
            idosMore = rootView.findViewById(R.id.idos_more)
            idosLayout = rootView.findViewById(R.id.idos_layout)
            // The "more" tile is inflated once and reused as the idol adapter's footer across
            // refreshes.
            idosMoreView = UIHelper.inflate(mActivity, R.layout.item_idos_more)

            val layoutManager = CustomLinearLayoutManager(mActivity)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            // Four idol items are prefetched when the strip first comes into view.
            layoutManager.initialPrefetchItemCount = 4
            idosRecyclerView.layoutTransition = null
            idosRecyclerView.layoutManager = layoutManager

            val padding = PixelUtil.dp2px(15f)
            idosRecyclerView.addItemDecoration(ListItemDecoration(padding))
        }

        /**
         * With ads, the banner is sized to the screen width times BANNER_RATIO (a 1080 px wide
         * screen gives 601 px) and replaces the spacer. Without ads, the banner data and click
         * listener are cleared and the spacer is shown.
         */
        fun setAdvertises(advertises: List<Advertise>?) {
            if (advertises != null && advertises.isNotEmpty()) {
                val height = (ScreenUtil.getScreenWidth() * BANNER_RATIO).toInt()
                banner.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
                val list = ArrayList<String>()
                for (advertise in advertises) {
                    list.add(advertise.downloadUrl)
                }
                spacer.visibility = View.GONE
                banner.visibility = View.VISIBLE
                banner.setData(list)
                banner.setClickListener(object : Banner.IClickListener {
                    override fun click(i: Int) {
                        // The index comes from the banner and reads the advertises list captured
                        // by this call, matching the order of URLs passed to setData.
                        onAdvertiseClick(advertises[i])
                    }
                })
            } else {
                banner.visibility = View.GONE
                spacer.visibility = View.VISIBLE
                banner.setData(null)
                banner.setClickListener(null)
            }
        }

        private fun onAdvertiseClick(advertise: Advertise?) {
            advertise ?: return
            ActionTracker.trackEvent(pageId, "156")
            advertise.openTarget(mActivity)
        }

        /**
         * Each non-empty call builds a new adapter and click listener over the given list. An
         * empty or null list empties any current adapter and hides the whole section.
         */
        fun updateIDos(idols: List<User>?) {
            if (idols != null && idols.isNotEmpty()) {
                idosAdapter = object : BaseRecyclerCommonAdapter<User>(idosRecyclerView, false) {
                    override fun createItem(type: Any): Item<User> {
                        return UserItem()
                    }
                }

                idosRecyclerView.setAdapter(idosAdapter)

                idosRecyclerView.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
                    // The position indexes idols directly. With more than six idols the footer
                    // sits at position 6 and isFooter sends it to the user list instead.
                    override fun onItemClick(parent: RecyclerView, position: Int, v: View) {
                        if (idosAdapter!!.isFooter(position)) {
                            ActionTracker.trackEvent(pageId, "157")
                            UserListActivity.start(mActivity, 2)
                        } else {
                            ActionTracker.trackEvent(pageId, "158")
                            UserActivity.start(mActivity, idols[position].id)
                        }
                    }
                })

                // Only the first six idols are shown. More than six adds the "more" tile as a
                // footer of fixed 140x82 dp; containsFooter keeps it from being added twice.
                if (idols.size > 6) {
                    idosAdapter!!.setList(idols.subList(0, 6))
                    if (idosAdapter != null && !idosAdapter!!.containsFooter(idosMoreView)) {
                        idosMoreView.layoutParams = ViewGroup.LayoutParams(PixelUtil.dp2px(140f), PixelUtil.dp2px(82f))
                        idosAdapter?.addFooter(idosMoreView)
                    }
                } else {
                    idosAdapter!!.setList(idols)
                    idosAdapter?.removeFooter(idosMoreView)
                }

                idosLayout.visibility = View.VISIBLE

                /*more idos*/
                idosMore.rxClick {
                    ActionTracker.trackEvent(pageId, "157")
                    UserListActivity.start(mActivity, 2)
                }

                idosName.rxClick {
                    ActionTracker.trackEvent(pageId, "157")
                    UserListActivity.start(mActivity, 2)
                }
            } else {
                idosAdapter?.getList()?.clear()
                idosAdapter?.notifyDataSetChanged()
                idosLayout.visibility = View.GONE
            }

        }
    }

    /**
     * One idol avatar in the header strip. bindView caches the image view that bindUser then
     * loads.
     */
    inner class UserItem : Item<User> {

        private lateinit var imageView: ImageView

        override fun getLayoutResId(): Int {
            return R.layout.item_idos
        }

        override fun bindView(root: View, adapter: IAdapter<User>) {
            imageView = root.findViewById(R.id.image)
        }

        override fun bindData(model: User, position: Int) {
            bindUser(model, position)
        }

        fun bindUser(model: User, position: Int) {
            // The idol's image URL goes through VideoUtil.toBmiddleUrl, and Glide shows the
            // default idol bitmap until it loads.
            val options = RequestOptions.placeholderOf(R.drawable.idol_default_bitmap)

            Glide.with(imageView)
                    .load(VideoUtil.toBmiddleUrl(model.image))
                    .apply(options)
                    .into(imageView)
        }
    }

    companion object {

        private const val BANNER_RATIO = 0.55733335f
    }
}
