package com.weibo.xvideo.content.module.message

import android.content.Context
import android.content.Intent
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.xvideo.content.manager.ApiService
import com.weibo.xvideo.content.model.Like
import com.weibo.xvideo.content.module.common.PagedListActivity
import com.weibo.xvideo.content.response.LikeMessageResponse

/**
 * The likes page of the messages (its likes header): who liked the viewer's videos, newest first,
 * a page at a time (notice/likes).
 */
class LikeMessageActivity : PagedListActivity<Like>("-1") {

    override fun createItem(): Item<Like> = LikeMessageItem(this)

    override fun onLoadMore() {
        // Asks for 20 likes at a time from the list's cursor. loadPage is told how to take the
        // likes out of each answer.
        loadPage(ApiService.api.getMessageLikes(cursor, 20).compose(RxUtil.applySchedulers())) { page: LikeMessageResponse -> page.likes }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LikeMessageActivity::class.java))
        }
    }
}
