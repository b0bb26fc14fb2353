package com.weibo.xvideo.content.module.middle

import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.base.extend.httpParamOf
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.common.PagedListActivity
import com.weibo.xvideo.content.module.main.PublishDialog
import com.weibo.xvideo.content.response.StatusListBase

/**
 * The follow-shoot page of the video `key_status` (the video page's camera button): its demo
 * videos (status/demo), a page at a time, two a row; a demo's dance cover follow-shoots that demo
 * ([PublishDialog.follow]), its topic opens the topic.
 */
class MiddleActivity : PagedListActivity<Status>("-1") {

    override fun getPageId(): String = "1017"

    /**
     * Two videos a row.
     */
    override fun createRecyclerView(): RecyclerView = RecyclerView(this).also { it.layoutManager = GridLayoutManager(this, 2) }

    /**
     * Only the tapped demo matters for a follow-shoot; the callback's second argument is not used.
     */
    override fun createItem(): Item<Status> = DemoVideoItem(this) { status, _ -> PublishDialog.follow(this, status) }

    override fun onLoadMore() {
        // Read again for every page. start accepts a null status, so the lid sent may be null.
        val status = intent.getSerializableExtra("key_status") as Status?
        val param = httpParamOf("lid" to status?.lid, "cursor" to cursor, "count" to 20)
        loadPage(ApiService.api.getStatusDemo(param).compose(RxUtil.applySchedulers())) { page: StatusListBase -> page.statuses }
    }

    companion object {
        /** Follow-shoot page of [status] (its demo videos). */
        fun start(context: Context, status: Status?) {
            // status may be null, in which case no status is passed on.
            context.startActivity(Intent(context, MiddleActivity::class.java).putExtra("key_status", status))
        }
    }
}
