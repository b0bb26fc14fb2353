/*
 * A list row for a discovery feed that shows a topic title above a horizontal strip of video
 * thumbnails. bindView must run before bind, because it sets up the lateinit fields: the inner
 * adapter, the layout manager and a "more" footer view sized to match the thumbnails. Each bind
 * resets the scroll position and replaces the status list. It adds the footer only when the topic
 * total is above six. It also re-installs the click handlers, which either hand the statuses to
 * the listener and open the video list, or open the topic page.
 */
package com.weibo.xvideo.content.module.discover

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.KeyboardUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.recycler.ListItemDecoration
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.video.BaseVideoSource
import com.weibo.xvideo.content.model.Discovery
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.module.topic.TopicActivity
import com.weibo.xvideo.content.module.topic.TopicVideoItem
import com.weibo.xvideo.content.module.video.VideoListActivity
import com.weibo.xvideo.content.response.StatusListBase

class DiscoveryItem(
        private val activity: BaseActivity,
        private val listener: IClickListener
) : Item<Any> {

    private lateinit var topicName: TextView
    private lateinit var recyclerView: RecyclerViewEx
    private lateinit var mAdapter: BaseRecyclerCommonAdapter<Status>
    private lateinit var mMoreView: View

    override fun getLayoutResId(): Int {
        return R.layout.item_discover_topic
    }

    override fun bindView(root: View, adapter: IAdapter) {
        recyclerView = root.findViewById(R.id.discover_recycler_view)
        topicName = root.findViewById(R.id.discover_topic)

        // three and a half items fit across the screen
        val width = (ScreenUtil.getScreenWidth() - DensityUtils.dpToPx(6F)) / 3.5F
        // Each thumbnail is 1.33 times as tall as it is wide. For example, on a 1080px screen at
        // density 3, width is (1080 - 18) / 3.5 ≈ 303.4 and height is 403.
        val height = (1.33F * width).toInt()
        mAdapter = object : BaseRecyclerCommonAdapter<Status>(recyclerView, false) {
            override fun createItem(type: Any): Item<Status> {
                // The float width is truncated to whole pixels for each item created.
                return TopicVideoItem(width.toInt(), height)
            }
        }

        val layoutManager = LinearLayoutManager(root.context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        layoutManager.initialPrefetchItemCount = 4
        recyclerView.layoutTransition = null
        recyclerView.isFocusableInTouchMode = true
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(ListItemDecoration(DensityUtils.dpToPx(1F)))
        recyclerView.adapter = mAdapter

        // Returning false means this listener only hides the keyboard and does not consume the
        // touch, so scrolling and item clicks still work.
        recyclerView.setOnTouchListener { view, motionEvent ->
            KeyboardUtils.hideKeyboard(activity)
            false
        }

        val inflate = UIHelper.inflate(root.context, R.layout.item_discover_more)
        // The footer is 76dp wide and uses the same height as the thumbnails, so it lines up with
        // them in the strip.
        val layoutParams = ViewGroup.LayoutParams(DensityUtils.dpToPx(76F), height)
        inflate.setLayoutParams(layoutParams)
        mMoreView = inflate
    }

    override fun bindData(data: Any?, position: Int) {
        // Any data that is not a Discovery throws ClassCastException here.
        bind(data as Discovery, position)
    }

    fun bind(model: Discovery, position: Int) {
        topicName.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                model.topic?.run {
                    ActionTracker.onEvent(activity.getPageId(), "130")
                    TopicActivity.start(recyclerView.context, tid, name)
                }
            }
        })
        // A Discovery without a topic throws here, so this row requires a topic.
        topicName.text = model.topic!!.name

        // Rows are recycled, so scrolling back to the start stops the previous topic's scroll
        // offset from carrying over.
        recyclerView.scrollToPosition(0)
        if (CommonUtils.isNotEmpty(model.statuses)) {
            mAdapter.list = model.statuses
            val topic = model.topic
            // A null total throws here. With a total of 10, the footer is added. The
            // containsFooter check stops a rebind from adding the footer a second time.
            if (topic?.total!! > 6) {
                if (!mAdapter.containsFooter(mMoreView)) {
                    mAdapter.addFooter(mMoreView)
                }
            } else {
                mAdapter.removeFooter(mMoreView)
            }
        } else {
            // An empty or null list clears the strip and drops the footer.
            mAdapter.removeFooter(mMoreView)
            mAdapter.clear()
        }

        recyclerView.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
            override fun onItemClick(parent: RecyclerView?, clickedPosition: Int, itemView: View?) {
                // Header rows are subtracted to turn an adapter position into a list index. For
                // example, with one header, position 3 becomes index 2.
                val realPosition = clickedPosition - mAdapter.headerCount
                if (realPosition in 0..(mAdapter.dataSize - 1)) {
                    if (null != model.topic && !TextUtils.isEmpty(model.topic?.tid) && CommonUtils.isNotEmpty(model.statuses)) {
                        ActionTracker.onEvent(activity.getPageId(), "129")
                        // The listener runs before the activity starts. The BaseVideoSource it
                        // returns is not used here.
                        listener.jumpVideoListInit(model.topic?.tid!!, model.statuses!!, model.source)
                        VideoListActivity.start(activity, model.topic?.tid!!, 2, realPosition)
                    }
                } else if (mAdapter.isFooter(clickedPosition) && null != model.topic) {
                    ActionTracker.onEvent(activity.getPageId(), "130")
                    TopicActivity.start(parent!!.context, model.topic?.tid!!, model.topic!!.name)
                }
            }
        })
    }

    /**
     * Implemented by the screen that owns this row, which receives the topic id, the statuses and
     * the source string when a thumbnail is tapped.
     */
    interface IClickListener {
        fun jumpVideoListInit(tid: String, slist: ArrayList<Status>, source: String): BaseVideoSource<out StatusListBase>
    }


}
