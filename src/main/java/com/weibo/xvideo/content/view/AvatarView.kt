/*
 * Image view that shows a user's avatar and opens that user's page when tapped. update stores the
 * user and loads the image through Glide, falling back to a default head drawable. onClick reads
 * the stored user, so taps before update or after update(null) do nothing.
 */
package com.weibo.xvideo.content.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.view.ShadowImageView
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.user.UserActivity

class AvatarView : ShadowImageView, View.OnClickListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    private var user: User? = null

    /**
     * Runs after whichever constructor is used, so every instance listens to its own clicks.
     */
    init {
        init()
    }

    private fun init() {
        setOnClickListener(this)
    }

    override fun onClick(v: View) {
        user?.let {
            UserActivity.start(context, it.id)
        }
    }

    fun update(user: User?) {
        this.user = user
        if (user != null) {
            Glide.with(this)
                    .load(user.image)
                    .apply(RequestOptions().dontAnimate().placeholder(R.drawable.default_head_small))
                    .into(this)
        } else {
            Glide.with(this)
                    .load(R.drawable.default_head_small)
                    .into(this)
        }
    }
}
