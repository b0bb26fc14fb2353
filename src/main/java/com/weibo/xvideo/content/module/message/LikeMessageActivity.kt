package com.weibo.xvideo.content.module.message

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.model.Like
import com.weibo.xvideo.content.response.LikeMessageResponse

/**
 * The likes page of the messages (its likes header): who liked the viewer's videos, newest first,
 * a page at a time (notice/likes).
 */
class LikeMessageActivity : BaseActivity(), OnLoadMoreListener {

    private lateinit var adapter: BaseRecyclerCommonAdapter<Like>
    private var cursor = "-1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        setContentView(recyclerView)
        adapter = object : BaseRecyclerCommonAdapter<Like>(recyclerView) {
            override fun createItem(data: Any?): Item<Like> = LikeMessageItem(this@LikeMessageActivity)
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
        load()
    }

    override fun onLoadMore() = load()

    private fun load() {
        val loadMore = cursor != "-1"
        ApiService.api.getMessageLikes(cursor, 20).compose(RxUtil.applySchedulers())
                .subscribe(HttpResultSubscriber<LikeMessageResponse>(this, { page ->
                    cursor = page.nextCursor ?: "-1"
                    if (loadMore) {
                        adapter.setLoadMoreComplete()
                        adapter.addList(page.likes)
                    } else {
                        adapter.setList(page.likes)
                    }
                    adapter.setLoadMoreEnable(page.hasNextPage)
                }))
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LikeMessageActivity::class.java))
        }
    }
}
