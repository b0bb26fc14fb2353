/*
 * Fills a list row with one user's name, avatar, a second text line and a follow button. bindView
 * looks the views up once and routes row clicks to the avatar; bindData then passes each user to
 * bindUser. bindView has to run before any bind, because the view fields are lateinit. The second
 * line shows the verified reason for verified users, otherwise the description, otherwise nothing,
 * and the name's gravity moves to match.
 */
package com.weibo.xvideo.content.module.user

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.view.AvatarView
import com.weibo.xvideo.content.view.FocusButton

class UserItem: Item<User> {

    private lateinit var mUserName: TextView

    private lateinit var mUserHead: AvatarView

    private lateinit var mContent: TextView

    private lateinit var mFocusButton: FocusButton

    /**
     * When false, bindUser hides the follow button instead of binding it.
     */
    private var showFocus = true

    override fun bindData(data: User?, position: Int) {
        bindUser(data, position)
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_user
    }

    override fun bindView(root: View, adapter: IAdapter<User>?) {
        mUserName = root.findViewById(R.id.name)
        mUserHead = root.findViewById(R.id.user_head)
        mContent = root.findViewById(R.id.content)
        mFocusButton = root.findViewById(R.id.focus_button)
        // A tap anywhere on the row acts like a tap on the avatar, reusing its handler.
        root.setOnClickListener {
            mUserHead.performClick()
        }
    }

    fun bindUser(user: User?, position: Int) {
        // A null user leaves the row showing whatever it was last bound to.
        user ?: return
        // An empty name keeps the name text from the previous bind of this reused row.
        if (!TextUtils.isEmpty(user.name)) {
            mUserName.text = user.name
        }
        mUserHead.update(user)
        if (user.isVerifiedUser() && !TextUtils.isEmpty(user.verifiedReason)) {
            mContent.text = user.verifiedReason
            mContent.visibility = View.VISIBLE
            // With two lines the name sits at the top; with none below it, it centres vertically.
            mUserName.gravity = Gravity.TOP
        } else if (!TextUtils.isEmpty(user.description)) {
            mContent.text = user.description
            mContent.visibility = View.VISIBLE
            mUserName.gravity = Gravity.TOP
        } else {
            mContent.visibility = View.GONE
            mUserName.gravity = Gravity.CENTER_VERTICAL
        }
        if (showFocus) {
            mFocusButton.bindUser(user)
        } else {
            mFocusButton.visibility = View.GONE
        }
    }

}
