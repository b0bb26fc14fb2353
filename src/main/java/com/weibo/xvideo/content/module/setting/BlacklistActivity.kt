package com.weibo.xvideo.content.module.setting

import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.module.common.PagedListActivity
import com.weibo.xvideo.content.response.BlacklistResponse

/**
 * The users the viewer blocked (blacklist/list, a page at a time), each row a [BlackItem] whose
 * button unblocks the user, or blocks again.
 */
class BlacklistActivity : PagedListActivity<User>() {

    override fun createItem(): Item<User> = BlackItem(this)

    override fun onLoadMore() {
        // Pages of 20 from the list's cursor, answered on the main thread; loadPage takes the
        // users out of each answer.
        loadPage(ApiManager.api.getBlackList(cursor, PAGE_SIZE).compose(RxSchedulers.ioToMainTransformer())) { page: BlacklistResponse -> page.users }
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
