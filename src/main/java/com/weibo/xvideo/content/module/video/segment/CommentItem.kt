/*
 * Binds one comment row in an adapter list: bindView looks up and keeps the row's views, and
 * bindData then fills them with the comment's author, relative time and linkified text. bindView
 * must run before any binding, because the view fields are lateinit and reading them earlier
 * throws.
 */
package com.weibo.xvideo.content.module.video.segment

import android.text.SpannableString
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DateUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.model.Comment
import com.weibo.xvideo.content.util.TextSpanParser
import com.weibo.xvideo.content.view.AvatarView

class CommentItem : Item<Comment> {
    private lateinit var rootView: View
    private lateinit var mHeader: AvatarView
    private lateinit var mNickname: TextView
    private lateinit var mTime: TextView
    private lateinit var mContent: TextView

    override fun getLayoutResId()= R.layout.item_comment

    override fun bindView(root: View, adapter: IAdapter<Comment>?) {
        rootView = root
        mHeader = root.findViewById(R.id.comment_item_header)
        mNickname = root.findViewById(R.id.comment_item_name)
        mTime = root.findViewById(R.id.comment_item_time)
        mContent = root.findViewById(R.id.comment_item_content)
    }

    override fun bindData(data: Comment?, position: Int) {
        bindComment(data, position)
    }

    fun bindComment(comment: Comment?, position: Int) {
        // A null comment leaves the views showing whatever they held before.
        comment?.let {
            val user = it.user
            mHeader.update(user)
            mNickname.text = user.name
            mTime.text = DateUtils.formatRelative(rootView.context, it.time)
            val c = it.text
            val string = SpannableString(c)
            // No listener is passed, so the parser adds no ListenerClickSpan and mention spans
            // receive a null listener; the application context is used here rather than the row's.
            TextSpanParser.linkify(BaseApplication.gContext, string, null)
            mContent.text = string
            // Taps on the name are forwarded to the avatar, so both react the same way.
            mNickname.setOnClickListener { mHeader.performClick() }
        }
    }
}
