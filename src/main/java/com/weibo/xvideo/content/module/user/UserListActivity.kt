package com.weibo.xvideo.content.module.user

import android.content.Context
import android.content.Intent
import com.weibo.cd.base.adapter.Item
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.module.common.PagedListActivity
import com.weibo.xvideo.content.response.UserListResponse

/**
 * The fans (type 0) or followings (type 1) of the user `key_uid`, or the idols (type 2), a page at
 * a time ([FansSource], [FollowSource], [IdolSource]); a row opens that user's page.
 */
class UserListActivity : PagedListActivity<User>() {

    /**
     * Lazy, so the intent is read once and the same source serves every page.
     */
    private val source: DataSource by lazy {
        // Without key_uid the uid is empty.
        val uid = intent.getStringExtra("key_uid") ?: ""
        // Type 0, and any unknown type, lists fans.
        when (intent.getIntExtra("key_type", 0)) {
            1 -> FollowSource(uid)
            // Idols are not tied to a user, so no uid.
            2 -> IdolSource()
            else -> FansSource(uid)
        }
    }

    override fun createItem(): Item<User> = UserItem()

    override fun onLoadMore() {
        loadPage(source.request(cursor)) { page: UserListResponse -> page.users }
    }

    companion object {
        /** type 0: fans, 1: followings, 2: idols, of the user [uid]. */
        fun start(context: Context, type: Int, uid: String = "") {
            context.startActivity(Intent(context, UserListActivity::class.java).putExtra("key_type", type).putExtra("key_uid", uid))
        }
    }
}
