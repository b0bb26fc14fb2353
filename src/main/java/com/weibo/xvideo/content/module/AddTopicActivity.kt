package com.weibo.xvideo.content.module

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.model.Topic
import com.weibo.xvideo.content.response.TopicListResponse

/**
 * `/content/add_topic`: the edit screen's topic picker. It lists the topics (topic/list, a page
 * at a time); the one tapped goes back as the result's `key_topic_id` and `key_topic_name`.
 */
@Route(path = "/content/add_topic")
class AddTopicActivity : BaseActivity(), OnLoadMoreListener {

    private lateinit var adapter: BaseRecyclerCommonAdapter<Topic>
    private var cursor = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerViewEx(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        setContentView(recyclerView)
        adapter = object : BaseRecyclerCommonAdapter<Topic>(recyclerView) {
            override fun createItem(data: Any?): Item<Topic> = TopicItem()
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.setOnItemClickListener { _, position, _ -> pick(adapter.getItem(position)) }
        recyclerView.adapter = adapter
        onLoadMore()
    }

    override fun onLoadMore() {
        val loadMore = cursor.isNotEmpty()
        ApiManager.api.getTopicList(cursor, PAGE_SIZE).compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber<TopicListResponse>(this, { page ->
                    cursor = page.nextCursor ?: ""
                    val topics = page.topics ?: emptyList()
                    if (loadMore) {
                        adapter.setLoadMoreComplete()
                        adapter.addList(topics)
                    } else {
                        adapter.setList(topics)
                    }
                    adapter.setLoadMoreEnable(page.hasNextPage)
                }))
    }

    private fun pick(topic: Topic) {
        setResult(Activity.RESULT_OK, Intent().putExtra("key_topic_id", topic.tid).putExtra("key_topic_name", topic.name))
        finish()
    }

    /** A row: the topic's name. */
    private class TopicItem : Item<Topic> {

        private lateinit var name: TextView

        override fun getLayoutResId() = R.layout.item_add_topic

        override fun bindView(view: View, adapter: IAdapter<Topic>?) {
            name = view.findViewById(R.id.topic_name)
        }

        override fun bindData(topic: Topic?, position: Int) {
            name.text = topic?.name
        }
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
