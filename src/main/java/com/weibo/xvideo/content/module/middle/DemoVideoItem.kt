/*
 * Binds one Status into a reused list cell: bindView looks up the cover image, topic label and
 * dance cover once, and each bindData call fills them through bindVideo. The cover loads through
 * Glide from the status's webp URL, or from its video image URL when that is empty, with a
 * placeholder shown until it arrives. The first topic, if there is one, goes on the label, and
 * tapping the label or the cover logs an event and opens that topic's page. Tapping the dance
 * cover passes the status and its topic, which may be null, to the lambda given by the owner.
 */
package com.weibo.xvideo.content.module.middle

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.view.ShadowImageView
import com.weibo.xvideo.base.manager.tracker.ActionTracker
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.model.Topic
import com.weibo.xvideo.content.module.topic.TopicActivity

class DemoVideoItem(private val context: Context,
                    private val clickListener: (item: Status, topic: Topic?) -> Unit): Item<Status> {

    companion object {
        /**
         * Lives in the companion object, so one value is shared by every DemoVideoItem and setFlag
         * changes it for all of them.
         */
        private var sFlag = true

        fun setFlag(flag: Boolean) { sFlag = flag }
    }

    private lateinit var image: ShadowImageView

    private lateinit var text: TextView

    private lateinit var goDanceCover: RelativeLayout

    override fun getLayoutResId() = R.layout.item_demo_video

    override fun bindView(root: View, adapter: IAdapter<Status>?) {
        image = root.findViewById(R.id.demo_cover)
        text = root.findViewById(R.id.demo_text)
        goDanceCover = root.findViewById(R.id.dance_cover)
    }

    override fun bindData(data: Status?, position: Int) {
        bindVideo(data, position)
    }

    fun bindVideo(item: Status?, position: Int) {
        // Listeners are cleared first because a cell can be reused for another status, and a stale
        // listener would open the topic of the status bound earlier.
        text.setOnClickListener(null)
        image.setOnClickListener(null)
        item?.let { it ->
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(context)
                    .load(if (TextUtils.isEmpty(it.webp)) it.video!!.imageUrl else it.webp)
                    .apply(RequestOptions()
                            .placeholder(R.drawable.default_video_cover))
                    .into(image)
            // Reset so a reused cell shows no leftover topic name when this status has no topic.
            text.text = ""
            // A status without topics (null or an empty list) has no topic link.
            val topic = it.topics?.firstOrNull()
            topic?.let { topic ->
                text.text = "# ${CommonUtils.ellipsize(topic.name, 5f)} >"
                text.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        ActionTracker.onEvent("1017", "203", mapOf("topic" to topic.tid))
                        TopicActivity.start(context, topic.tid, topic.name)
                    }
                })
                // The image listener is set only when a topic exists; it is cleared at the start
                // of each bind.
                image.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        ActionTracker.onEvent("1017", "203", mapOf("topic" to topic.tid))
                        TopicActivity.start(context, topic.tid, topic.name)
                    }
                })
            }
            goDanceCover.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The receiver gets a null topic whenever the status has no topics.
                    clickListener.invoke(it, topic)
                }
            })
        }
    }
}
