/*
 * Renders one discovery row as a title, a count and an icon above a horizontal strip of video
 * covers. The row shows either a challenge or a music entry. bindView builds the strip once: a
 * nested adapter of fixed-size VideoItem cells, a horizontal layout manager and a "more" footer
 * view. bindDiscovery then refills these for each model and rewires the clicks. Tapping a cover
 * calls goVideoPage with that cover's data index, while the title, the count and the footer call
 * goDetailPage.
 */
package com.weibo.xvideo.content.module.discovery

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.PixelUtil
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.recycler.ListItemDecoration
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.util.isNotEmptyList
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Discovery
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.common.VideoItem

class DiscoveryItem(private val fragment: Fragment,
                    private val goVideoPage: (Discovery, Int) -> Unit,
                    private val goDetailPage: (Discovery) -> Unit)
    : Item<Discovery> {

    private lateinit var name: TextView
    private lateinit var totalCount: TextView
    private lateinit var recyclerView: RecyclerViewEx
    private lateinit var moreView: View
    private lateinit var adapter: BaseRecyclerCommonAdapter<Status>
    private lateinit var icon: ImageView

    override fun bindData(t: Discovery, position: Int) {
        bindDiscovery(t, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_discover
    }

    override fun bindView(root: View, iAdapter: IAdapter<Discovery>) {
        recyclerView = root.findViewById(R.id.discover_recycler_view)
        name = root.findViewById(R.id.discover_name)
        totalCount = root.findViewById(R.id.discover_more)
        icon = root.findViewById(R.id.icon)

        // Sizes the cells so that three and a half fit across the screen after a 6dp allowance,
        // with height 1.33 times width. For example, a 1080px screen where 6dp is 18px gives width
        // 303 and height 403, since height is taken from 303.43 × 1.33 before truncation.
        val width = (ScreenUtil.getScreenWidth() - PixelUtil.dp2px(6f)) / 3.5f
        val height = (width * 1.33f).toInt()
        adapter = object : BaseRecyclerCommonAdapter<Status>(recyclerView, false) {
            override fun createItem(type: Any): Item<Status> = VideoItem(width = width.toInt(), height = height, autoWidth = false)

        }
        recyclerView.layoutTransition = null
        recyclerView.layoutManager = CustomLinearLayoutManager(root.context).apply {
            orientation = RecyclerView.HORIZONTAL
            initialPrefetchItemCount = 4
        }
        recyclerView.addItemDecoration(ListItemDecoration(PixelUtil.dp2px(2f)))
        recyclerView.adapter = adapter

        moreView = UIHelper.inflate(root.context, R.layout.item_discover_more)
        // The footer is 76dp wide and as tall as the cells, so it lines up at the end of the
        // strip. It is only attached in bindDiscovery.
        moreView.layoutParams = ViewGroup.LayoutParams(PixelUtil.dp2px(76f), height)
    }

    fun bindDiscovery(model: Discovery, position: Int) {

        name.setOnClickListener {
            goDetailPage.invoke(model)
        }
        totalCount.setOnClickListener {
            goDetailPage.invoke(model)
        }
        val isChallenge = model.isChallenge()
        // The count comes from the challenge or the music entry, depending on the model type.
        // Whichever one applies must be present with a total, or the !! throws.
        val total: Int = if (isChallenge) {
            model.challenge?.total!!.toInt()
        } else {
            model.music?.total!!
        }

        if (isChallenge) {
            name.text = model.challenge!!.title
            icon.setImageResource(R.drawable.topic_icon)
        } else {
            name.text = model.music!!.name
            icon.setImageResource(R.drawable.music_icon)
        }
        totalCount.text = total.toString()

        // Views are reused across models, so the strip is scrolled back to its start before the
        // new data is shown.
        recyclerView.scrollToPosition(0)

        if (isNotEmptyList(model.statuses)) {
            adapter.setList(model.statuses)
            // The footer is added only when the total exceeds 6 and it is not already present, so
            // rebinding the same view never attaches it twice. A total of 6 or less, or an empty
            // status list, removes it.
            if (total > 6) {
                if (!adapter.containsFooter(moreView)) {
                    adapter.addFooter(moreView)
                }
            } else {
                adapter.removeFooter(moreView)
            }
        } else {
            adapter.removeFooter(moreView)
            adapter.clear()
        }

        recyclerView.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
            override fun onItemClick(parent: RecyclerView, position: Int, v: View) {
                // Adapter positions include any headers, so the header count is subtracted first.
                // For example, with no header and 6 covers, position 6 gives index 6, which is
                // outside 0 until 6; if that position is the footer, the detail page opens.
                val index = position - adapter.headerCount
                if (index in 0 until adapter.dataSize) {
                    goVideoPage.invoke(model, index)
                } else if (adapter.isFooter(position)) {
                    goDetailPage.invoke(model)
                }
            }
        })
    }

    // Horizontal scrolling is disabled while the fragment is hidden
    inner class CustomLinearLayoutManager(context: Context): LinearLayoutManager(context) {

        /**
         * This is checked whenever the strip asks whether it may scroll, so it locks and unlocks
         * as the fragment's hidden state changes, without any rebinding.
         */
        override fun canScrollHorizontally(): Boolean {
            return super.canScrollHorizontally() && !fragment.isHidden
        }
    }
}
