/*
 * Binds one like notification to a list row: bindView caches the row's child views, then bindData
 * fills them with the liker's avatar, name, a tip string, a relative time and an optional image
 * loaded through Glide. While the image loads, the view shows a default icon and background, which
 * are removed once the request completes.
 */
package com.weibo.xvideo.content.module.message

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.glide.RequestListenerImpl
import com.weibo.cd.base.util.DateUtils
import com.weibo.cd.base.view.IconImageView
import com.weibo.xvideo.base.util.CommonUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Like
import com.weibo.xvideo.content.view.AvatarView

class LikeMessageItem(private val context: Context) : Item<Like> {
    private lateinit var avatar: AvatarView
    private lateinit var name: TextView
    private lateinit var tip: TextView
    private lateinit var time: TextView
    private lateinit var image: IconImageView
    override fun getLayoutResId(): Int {
        return R.layout.item_like_message
    }

    /**
     * Must run before bindData, because the lateinit view fields are read there and would throw if
     * still unset.
     */
    override fun bindView(v: View, adapter: IAdapter<Like>?) {
        avatar = v.findViewById(R.id.like_avatar)
        name = v.findViewById(R.id.like_name)
        tip = v.findViewById(R.id.like_tip)
        time = v.findViewById(R.id.like_time)
        image = v.findViewById(R.id.like_image_view)

    }

    override fun bindData(data: Like?, position: Int) {
        bindContent(data, position)
    }

    fun bindContent(like: Like?, position: Int) {
        // A null like returns early and leaves the views as they were.
        if (like == null) {
            return
        }
        avatar.update(like.user)
        name.text = CommonUtils.ellipsize(like.user.name, 7f)
        // A tap on the name is handled the same way as a tap on the avatar.
        name.setOnClickListener { avatar.onClick(it) }
        val mTip = CommonUtils.getString(R.string.like_tips)
        if (!TextUtils.isEmpty(mTip)) {
            tip.text = mTip
            tip.visibility = View.VISIBLE
        } else {
            tip.visibility = View.GONE

        }
        time.text = DateUtils.formatRelative(context!!, like.createTime)
        // TextUtils.isEmpty covers both null and "", so the image is hidden in either case.
        if (TextUtils.isEmpty(like.image)) {
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            // Clears the previous drawable and shows the default icon and background until Glide
            // delivers the image.
            image.setImageDrawable(null)
            image.setIcon(R.drawable.icon_default)
            image.setBackground(R.color.list_item_default_bg)
            val requestBuilder = Glide.with(context!!)
                    .load(like.image)
                    .listener(object : RequestListenerImpl<Drawable> {
                        override fun onComplete(resource: Drawable?, target: Target<Drawable>?) {
                            resetImage(resource, target)
                        }
                    })
            requestBuilder.into(image)
        }
    }

    /**
     * Only the placeholder icon and background are cleared here; Glide places the loaded drawable
     * into the view through into(image).
     */
    private fun resetImage(result: Drawable?, target: Target<*>?) {
        image.setIcon(null)
        image.background = null
    }
}
