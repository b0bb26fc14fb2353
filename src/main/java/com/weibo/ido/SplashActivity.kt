package com.weibo.ido

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseActivity

/**
 * The launcher: opens the main screen (`/content/main`), handing on what this intent carries, and
 * closes.
 */
@Route(path = "/app/splash")
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().build("/content/main").with(intent.extras).navigation(this)
        finish()
    }
}
