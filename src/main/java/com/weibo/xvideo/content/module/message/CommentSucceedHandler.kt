/*
 * Shows a fixed "comment succeeded" toast whenever it is invoked as a function of a comment
 * response; the response, even null, does not change the message.
 */
package com.weibo.xvideo.content.module.message

import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.response.CommentResponse

internal object CommentSucceedHandler : (CommentResponse?) -> Unit {

    override fun invoke(comment: CommentResponse?) {
        onCommentSucceed(comment)
    }

    fun onCommentSucceed(comment: CommentResponse?) {
        ToastUtils.show(R.string.comment_succeed)
    }
}
