package com.weibo.xvideo.content.module.middle

import android.content.Context
import android.content.Intent
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.content.model.Status

/**
 * Host of the follow-shoot page (DemoVideoItem). Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class MiddleActivity : BaseActivity() {

    companion object {
        /** Follow-shoot page of [status] (its demo videos). */
        fun start(context: Context, status: Status?) {
            context.startActivity(Intent(context, MiddleActivity::class.java).putExtra("key_status", status))
        }
    }
}
