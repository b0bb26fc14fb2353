package com.weibo.xvideo.content.module.user

import android.content.Context
import android.content.Intent
import com.weibo.cd.base.BaseActivity

/**
 * Host of a user's page (UserFragment), key_uid. Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class UserActivity : BaseActivity() {

    companion object {
        fun start(context: Context, uid: String) {
            context.startActivity(Intent(context, UserActivity::class.java).putExtra("key_uid", uid))
        }
    }
}
