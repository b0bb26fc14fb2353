package com.weibo.xvideo.content.module.main

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.user.UserActivity
import com.weibo.xvideo.content.view.AvatarView
import com.weibo.xvideo.content.view.FocusButton

/**
 * A cell of the recommended-users grid of the empty focus feed: avatar, name, a line about the
 * user and a follow button. A tap on the cell opens the user's page.
 */
class RecommendUserItem(private val activity: Activity) : Item<User> {

    private lateinit var avatar: AvatarView
    private lateinit var name: TextView
    private lateinit var desc: TextView
    private lateinit var focusButton: FocusButton
    private var user: User? = null

    override fun getLayoutResId() = R.layout.item_recommend_user

    override fun bindView(root: View, adapter: IAdapter<User>?) {
        avatar = root.findViewById(R.id.user_head)
        name = root.findViewById(R.id.name)
        desc = root.findViewById(R.id.content)
        focusButton = root.findViewById(R.id.focus_button)
        // The user is read at tap time, so a reused cell opens the user it holds now. Before any
        // bind the tap does nothing.
        root.setOnClickListener { user?.let { UserActivity.start(activity, it.id) } }
    }

    override fun bindData(user: User?, position: Int) {
        // A null user leaves the views showing whatever was bound last.
        this.user = user ?: return
        avatar.update(user)
        name.text = user.name
        // Verified users show their verification reason in place of their own description.
        desc.text = if (user.isVerifiedUser()) user.verifiedReason else user.description
        focusButton.bindUser(user)
    }
}
