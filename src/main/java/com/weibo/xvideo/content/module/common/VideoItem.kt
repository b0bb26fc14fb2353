/*
 * Binds one video cover cell for a list adapter. bindView caches the views and sizes the root
 * once. bindData is then called for each row to load the cover and set the rank badge and click
 * handler. The root fills the parent's width when autoWidth is set, or takes the given width
 * otherwise. Its height is always the given one.
 */
package com.weibo.xvideo.content.module.common

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.xvideo.base.extend.rxClick
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Status
import com.weibo.xvideo.content.util.VideoUtil

class VideoItem(private val width: Int,
                private val height: Int,
                private val autoWidth: Boolean = true,
                private val showNum: Boolean = false,
                val onClick: ((Int) -> Unit)? = null) : Item<Status> {

    private lateinit var image: ImageView
    private lateinit var layout: View
    private lateinit var num: ImageView

    override fun bindData(t: Status?, position: Int) {
        bindStatus(t, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_video
    }

    override fun bindView(root: View, adapter: IAdapter<Status>?) {
        layout = root
        image = root.findViewById(R.id.image)
        num = root.findViewById(R.id.num)
        layout.layoutParams = ViewGroup.LayoutParams(if (autoWidth) ViewGroup.LayoutParams.MATCH_PARENT else width, height)
    }

    fun bindStatus(status: Status?, position: Int) {
        // With showNum, only rows 0, 1 and 2 get a rank image. Every other row hides the badge, so
        // a recycled view never keeps a badge from an earlier row.
        if (showNum) {
            num.visibility = View.VISIBLE
            when (position) {
                0 -> num.setImageResource(R.drawable.video_num1)
                1 -> num.setImageResource(R.drawable.video_num2)
                2 -> num.setImageResource(R.drawable.video_num3)
                else -> num.visibility = View.GONE
            }
        } else {
            num.visibility = View.GONE
        }
        // The placeholder is stretched with FIT_XY, and the listener below switches to CENTER_CROP
        // once the image finishes loading. Each bind resets this, so a recycled view starts out
        // stretched again.
        image.scaleType = ImageView.ScaleType.FIT_XY
        var builder = Glide.with(image)
                .load(VideoUtil.toBmiddleUrl(status?.video?.imageUrl))
                .apply(RequestOptions.placeholderOf(R.drawable.default_cover))
        builder.listener(object : RequestListenerImpl<Drawable> {
            override fun onComplete(resource: Drawable?, target: Target<Drawable>?) {
                image.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        })
        builder.into(image)

        // A click handler is attached only when a callback exists. It passes on the position given
        // to this bind, not a later one.
        if (onClick != null) {
            layout.rxClick {
                onClick?.invoke(position)
            }
        }
    }
}
