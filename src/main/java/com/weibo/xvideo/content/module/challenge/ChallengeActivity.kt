/*
 * Gives VideoGridActivity the challenge id and source type 8. The title from the intent shows at
 * once, and once the first page comes it is replaced by the server's title while the header gets
 * the description and video count.
 */
package com.weibo.xvideo.content.module.challenge

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.common.VideoGridActivity
import com.weibo.xvideo.content.response.ChallengeResponse
import com.weibo.xvideo.content.response.StatusListBase

/**
 * A challenge's page (`key_cid`): its title, description and number of videos, and its videos
 * (challenge/statuses, source type 8).
 */
@Route(path = "/content/challenge")
class ChallengeActivity : VideoGridActivity() {

    /**
     * This is a getter, so the intent is read on each use, and a missing id gives "".
     */
    override val sourceKey: String get() = intent.getStringExtra("key_cid") ?: ""
    override val sourceType = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(intent.getStringExtra("key_title") ?: "")
    }

    override fun onFirstPage(page: StatusListBase) {
        // The cast expects type 8 to answer with a ChallengeResponse. A page with no challenge
        // leaves the title and header unchanged.
        val challenge = (page as ChallengeResponse).challenge ?: return
        setTitle(challenge.title ?: "")
        // A missing total shows as "0" in the header.
        header.text = getString(R.string.discovery_header_format, challenge.desc ?: "", challenge.total ?: "0")
    }

    companion object {
        fun start(context: Context, id: String?, title: String?) {
            context.startActivity(Intent(context, ChallengeActivity::class.java).putExtra("key_cid", id).putExtra("key_title", title))
        }
    }
}
