/*
 * Hosts a user's page in a bare FrameLayout with the content_root id. It hands a UserFragment the
 * whole intent extras, including `key_uid` from `start`, as its arguments.
 */
package com.weibo.xvideo.content.module.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.content.R

/**
 * A user's page: hosts [UserFragment] with this intent's `key_uid`.
 */
@Route(path = "/content/user")
class UserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_root })
        // After recreation the fragment manager restores the fragment itself, so this check keeps
        // a second copy from being added.
        if (supportFragmentManager.findFragmentById(R.id.content_root) == null) {
            val fragment = UserFragment()
            fragment.arguments = intent.extras
            // commitNow attaches the fragment before onCreate returns.
            supportFragmentManager.beginTransaction().add(R.id.content_root, fragment).commitNow()
        }
    }

    companion object {
        fun start(context: Context, uid: String) {
            context.startActivity(Intent(context, UserActivity::class.java).putExtra("key_uid", uid))
        }
    }
}
