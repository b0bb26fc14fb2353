package com.weibo.xvideo.content.module.common

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.content.manager.video.BaseVideoSource
import com.weibo.xvideo.content.manager.video.VideoCallback
import com.weibo.xvideo.content.manager.video.VideoSourceManager
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.video.VideoListActivity
import com.weibo.xvideo.content.response.StatusListBase

/**
 * The videos of one source (type [sourceType] of [VideoSourceManager], under [sourceKey]: a topic,
 * a challenge, a music) as covers three a row, the first three ranked; the end of the grid loads
 * the next page, a cover opens the videos from there on the same source (VideoListActivity).
 * [onFirstPage] shows what the first page tells of the feed in [header] and the title.
 */
abstract class VideoGridActivity : PagedListActivity<Status>() {

    protected abstract val sourceKey: String
    protected abstract val sourceType: Int
    protected lateinit var header: TextView
    private val height by lazy { (ScreenUtil.getScreenWidth() / 3 * 1.33f).toInt() }
    private var source: BaseVideoSource<out StatusListBase>? = null
    private val callback = VideoCallback<StatusListBase>({ page, more ->
        adapter.setLoadMoreComplete()
        if (page != null) {
            if (more) adapter.addList(page.statuses) else adapter.setList(page.statuses)
            if (!more) onFirstPage(page)
        }
        adapter.setLoadMoreEnable(source?.hasMore() == true)
    }, { _, _ -> adapter.setLoadMoreComplete() })

    override fun hasTitleBar() = true

    override fun createRecyclerView(): RecyclerView = RecyclerViewEx(this).also { it.layoutManager = GridLayoutManager(this, 3) }

    override fun createContentView(recyclerView: RecyclerView): View {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        header = TextView(this)
        val padding = PixelUtil.dp2px(12f)
        header.setPadding(padding, padding, padding, padding)
        header.setTextColor(0xFFFFFFFF.toInt())
        layout.addView(header)
        layout.addView(recyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return layout
    }

    override fun createItem(): Item<Status> = VideoItem(0, height, showNum = true) { index ->
        VideoListActivity.start(this, sourceKey, sourceType, index)
    }

    override fun loadFirstPage() {
        source = VideoSourceManager.obtainSourceByKey(this, sourceKey, sourceType, callback)
        source?.request(false)
    }

    override fun onLoadMore() {
        source?.request(true)
    }

    protected abstract fun onFirstPage(page: StatusListBase)

    override fun onDestroy() {
        super.onDestroy()
        source?.removeCallback(callback)
        VideoSourceManager.releaseSource(sourceKey, sourceType)
    }
}
