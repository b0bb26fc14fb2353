package com.weibo.xvideo.content.module.topic

import android.content.Context
import android.content.Intent
import com.weibo.cd.base.BaseActivity

/**
 * Host of a topic's page (topic/detail and its videos), key_tid. Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class TopicActivity : BaseActivity() {

    companion object {
        fun start(context: Context, tid: String, name: String) {
            context.startActivity(Intent(context, TopicActivity::class.java).putExtra("key_tid", tid).putExtra("key_name", name))
        }
    }
}
