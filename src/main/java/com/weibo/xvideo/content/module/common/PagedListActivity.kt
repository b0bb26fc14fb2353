package com.weibo.xvideo.content.module.common

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.adapter.OnLoadMoreListener
import com.weibo.xvideo.content.R
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import io.reactivex.Flowable

/**
 * A screen listing [T]s a page at a time: a [RecyclerView] (a plain list unless
 * [createRecyclerView] says otherwise) whose rows are [createItem]s and whose end asks
 * [onLoadMore] for the next page ([loadFirstPage], onLoadMore too unless overridden, for the
 * first). [loadPage] loads a cursor page: [cursor] starts at [firstCursor]
 * ("" or "-1", as the api wants), the first page replaces the list, the next ones are added.
 */
abstract class PagedListActivity<T>(private val firstCursor: String = "") : BaseActivity(), OnLoadMoreListener {

    protected lateinit var adapter: BaseRecyclerCommonAdapter<T>
    protected var cursor = firstCursor

    protected abstract fun createItem(): Item<T>

    protected open fun createRecyclerView(): RecyclerView = RecyclerView(this).also { it.layoutManager = LinearLayoutManager(this) }

    /** The screen's view: the list alone, or a layout holding it. */
    protected open fun createContentView(recyclerView: RecyclerView): View = recyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = createRecyclerView()
        setContentView(createContentView(recyclerView))
        window.setBackgroundDrawableResource(R.color.background)
        adapter = object : BaseRecyclerCommonAdapter<T>(recyclerView) {
            override fun createItem(data: Any?): Item<T> = this@PagedListActivity.createItem()
        }
        adapter.setOnLoadMoreListener(this)
        recyclerView.adapter = adapter
        loadFirstPage()
    }

    protected open fun loadFirstPage() = onLoadMore()

    /** Loads the page [request] asks for (at [cursor]) and shows its [items]. */
    protected fun <P : CursorPage> loadPage(request: Flowable<*>, items: (P) -> List<T>?) {
        val loadMore = cursor != firstCursor
        request.subscribe(HttpResultSubscriber<P>(this, { page ->
            cursor = page.nextCursor ?: firstCursor
            showPage(items(page), loadMore, page.hasNextPage)
        }))
    }

    /** Shows a page: the first ([loadMore] false) replaces the list, a next one is added. */
    protected fun showPage(list: List<T>?, loadMore: Boolean, hasNextPage: Boolean) {
        if (loadMore) {
            adapter.setLoadMoreComplete()
            adapter.addList(list)
        } else {
            adapter.setList(list)
        }
        adapter.setLoadMoreEnable(hasNextPage)
    }
}
