package com.weibo.xvideo.content.module.user

import android.content.Context
import android.content.Intent
import com.weibo.cd.base.BaseActivity

/**
 * Host of the fans, followings and idols lists (FansSource, FollowSource, IdolSource). Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class UserListActivity : BaseActivity() {

    companion object {
        /** type 0: fans, 1: followings, 2: idols, of the user [uid]. */
        fun start(context: Context, type: Int, uid: String) {
            context.startActivity(Intent(context, UserListActivity::class.java).putExtra("key_type", type).putExtra("key_uid", uid))
        }
    }
}
