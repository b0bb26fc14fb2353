/*
 * Loads a topic's video grid by giving VideoGridActivity the `key_tid` as the source key and
 * source type 2, and the first page it receives then sets the title and the header line. The share
 * menu runs a login-gated ActionRunner chain, which opens the share popup. The text from the popup
 * goes to `share`, which posts it with the download tip to shareTopic and shows a toast for
 * success or failure. `start` puts in both extras this screen reads.
 */
package com.weibo.xvideo.content.module.topic

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.action.Action
import com.weibo.cd.base.action.ActionRunner
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.ToastUtils
import com.weibo.xvideo.base.manager.ApiHelper
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.LoginFactor
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.manager.ApiManager
import com.weibo.xvideo.content.module.comment.CommentInputPopup
import com.weibo.xvideo.content.module.common.VideoGridActivity
import com.weibo.xvideo.content.response.StatusListBase
import com.weibo.xvideo.content.response.TopicResponse

/**
 * A topic's page (`key_tid`): its name, summary and number of videos, and its videos (topic/detail
 * then topic/statuses, source type 2); the menu shares the topic to Weibo (topic/share, signed in).
 */
@Route(path = "/content/topic")
class TopicActivity : VideoGridActivity() {

    /**
     * A missing extra gives an empty string rather than null, so the grid still has a key to
     * request with.
     */
    override val sourceKey: String get() = intent.getStringExtra("key_tid") ?: ""
    override val sourceType = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `key_name` shows a title at once, before `onFirstPage` replaces it with the topic's own
        // name.
        setTitle(intent.getStringExtra("key_name") ?: "")
        addTextMenu(R.string.topic_share).setOnClickListener {
            // clear() drops any chain left from an earlier tap, and the action runs only once
            // LoginFactor lets the chain continue.
            ActionRunner.getInstance().clear().addFactor(LoginFactor(this)).addAction(object : Action {
                override fun execute() {
                    // The current title is used, which is `key_name` until the first page has
                    // loaded and the topic's name after it.
                    CommentInputPopup(this@TopicActivity).showShare(title.toString()) { share(it) }
                }
            }).proceed()
        }
    }

    private fun share(text: String) {
        // The tip with the download url is appended straight after the user's text, with no
        // separator added.
        val content = "$text${getString(R.string.share_weibo_tip, ApiHelper.downloadUrl)}"
        ApiManager.api.shareTopic(content, sourceKey)
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(ResultSubscriber(this, {
                    ToastUtils.showToast(getString(R.string.share_success))
                }, {
                    ToastUtils.showToast(getString(R.string.share_failed))
                }))
    }

    override fun onFirstPage(page: StatusListBase) {
        // The cast assumes that the first page for this source type is always a TopicResponse.
        val topic = (page as TopicResponse).topic
        setTitle(topic.name)
        header.text = getString(R.string.discovery_header_format, topic.summary, topic.total.toString())
    }

    companion object {
        fun start(context: Context, tid: String, name: String) {
            // These are exactly the two extras that `sourceKey` and `onCreate` read.
            context.startActivity(Intent(context, TopicActivity::class.java).putExtra("key_tid", tid).putExtra("key_name", name))
        }
    }
}
