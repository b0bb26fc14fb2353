package com.weibo.xvideo.content.module

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.model.Topic
import com.weibo.xvideo.content.module.common.PagedListActivity
import com.weibo.xvideo.content.response.TopicListResponse

/**
 * `/content/add_topic`: the edit screen's topic picker. It lists the topics (topic/list, a page
 * at a time); the one tapped goes back as the result's `key_topic_id` and `key_topic_name`.
 */
@Route(path = "/content/add_topic")
class AddTopicActivity : PagedListActivity<Topic>() {

    override fun createRecyclerView(): RecyclerView = RecyclerViewEx(this).also {
        it.layoutManager = LinearLayoutManager(this)
        it.setOnItemClickListener { _, position, _ -> pick(adapter.getItem(position)) }
    }

    override fun createItem(): Item<Topic> = TopicItem()

    override fun onLoadMore() {
        loadPage(ApiManager.api.getTopicList(cursor, PAGE_SIZE).compose(RxSchedulers.ioToMainTransformer())) { page: TopicListResponse -> page.topics }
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
