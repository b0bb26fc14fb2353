package com.weibo.xvideo.content.module.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.response.UserListResponse

/**
 * The fans (type 0) or followings (type 1) of the user `key_uid`, or the idols (type 2), a page at
 * a time ([FansSource], [FollowSource], [IdolSource]); a row opens that user's page.
 */
class UserListActivity : BaseActivity(), OnLoadMoreListener {

    private lateinit var adapter: BaseRecyclerCommonAdapter<User>
    private lateinit var source: DataSource
    private var cursor = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uid = intent.getStringExtra("key_uid") ?: ""
        source = when (intent.getIntExtra("key_type", 0)) {
            1 -> FollowSource(uid)
            2 -> IdolSource()
            else -> FansSource(uid)
        }
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        setContentView(recyclerView)
        adapter = object : BaseRecyclerCommonAdapter<User>(recyclerView) {
            override fun createItem(data: Any?): Item<User> = UserItem()
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
        load()
    }

    override fun onLoadMore() = load()

    private fun load() {
        val loadMore = cursor.isNotEmpty()
        source.request(cursor).subscribe(HttpResultSubscriber<UserListResponse>(this, { page ->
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
        /** type 0: fans, 1: followings, 2: idols, of the user [uid]. */
        fun start(context: Context, type: Int, uid: String = "") {
            context.startActivity(Intent(context, UserListActivity::class.java).putExtra("key_type", type).putExtra("key_uid", uid))
        }
    }
}
