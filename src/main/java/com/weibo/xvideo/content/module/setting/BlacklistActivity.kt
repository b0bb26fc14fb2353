package com.weibo.xvideo.content.module.setting

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.response.BlacklistResponse

/**
 * The users the viewer blocked (blacklist/list, a page at a time), each row a [BlackItem] whose
 * button unblocks the user, or blocks again.
 */
class BlacklistActivity : BaseActivity(), OnLoadMoreListener {

    private lateinit var adapter: BaseRecyclerCommonAdapter<User>
    private var cursor = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        setContentView(recyclerView)
        adapter = object : BaseRecyclerCommonAdapter<User>(recyclerView) {
            override fun createItem(data: Any?): Item<User> = BlackItem(this@BlacklistActivity)
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
        load()
    }

    override fun onLoadMore() = load()

    private fun load() {
        val loadMore = cursor.isNotEmpty()
        ApiManager.api.getBlackList(cursor, PAGE_SIZE).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<BlacklistResponse>(this, { page ->
                    cursor = page.nextCursor ?: ""
                    if (loadMore) {
                        adapter.setLoadMoreComplete()
                        adapter.addList(page.users)
                    } else {
                        adapter.setList(page.users)
                    }
                    adapter.setLoadMoreEnable(page.hasNextPage)
                }))
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
