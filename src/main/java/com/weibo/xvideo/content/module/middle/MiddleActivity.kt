package com.weibo.xvideo.content.module.middle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.extend.httpParamOf
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.main.PublishDialog
import com.weibo.xvideo.content.response.StatusListBase

/**
 * The follow-shoot page of the video `key_status` (the video page's camera button): its demo
 * videos (status/demo), a page at a time, two a row; a demo's dance cover follow-shoots that demo
 * ([PublishDialog.follow]), its topic opens the topic.
 */
class MiddleActivity : BaseActivity(), OnLoadMoreListener {

    private lateinit var adapter: BaseRecyclerCommonAdapter<Status>
    private var cursor = "-1"

    override fun getPageId(): String = "1017"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        setContentView(recyclerView)
        adapter = object : BaseRecyclerCommonAdapter<Status>(recyclerView) {
            override fun createItem(data: Any?): Item<Status> = DemoVideoItem(this@MiddleActivity) { status, _ ->
                PublishDialog.follow(this@MiddleActivity, status)
            }
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
        load()
    }

    override fun onLoadMore() = load()

    private fun load() {
        val loadMore = cursor != "-1"
        val status = intent.getSerializableExtra("key_status") as Status?
        val param = httpParamOf("lid" to status?.lid, "cursor" to cursor, "count" to 20)
        ApiService.api.getStatusDemo(param).compose(RxUtil.applySchedulers())
                .subscribe(HttpResultSubscriber<StatusListBase>(this, { page ->
                    cursor = page.nextCursor ?: "-1"
                    if (loadMore) {
                        adapter.setLoadMoreComplete()
                        adapter.addList(page.statuses)
                    } else {
                        adapter.setList(page.statuses)
                    }
                    adapter.setLoadMoreEnable(page.hasNextPage)
                }))
    }

    companion object {
        /** Follow-shoot page of [status] (its demo videos). */
        fun start(context: Context, status: Status?) {
            context.startActivity(Intent(context, MiddleActivity::class.java).putExtra("key_status", status))
        }
    }
}
