package com.weibo.xvideo.content.module.main

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.event.ClickUserEvent
import com.weibo.xvideo.content.manager.NotifyPermissionManager
import com.weibo.xvideo.content.module.user.UserActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main screen: hosts [MainFragment] and its tabs, which read this Activity's intent
 * (`key_tab_index`, and `key_lid` for the home feed); a new intent goes to the fragment. The notice
 * counts are polled by AppManager while the app is in front. With notifications off, the
 * second start (of a version) asks to turn them on ([NotifyPermissionManager]).
 */
@Route(path = "/content/main")
class MainActivity : BaseActivity() {

    private lateinit var mainFragment: MainFragment

    override fun getPageId(): String = "1000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_root })
        // After a recreate the fragment manager has already put the old MainFragment back in the
        // container, so it is reused and not added a second time. commitNow attaches it before
        // onCreate returns.
        mainFragment = supportFragmentManager.findFragmentById(R.id.content_root) as MainFragment?
                ?: MainFragment().also {
                    supportFragmentManager.beginTransaction().add(R.id.content_root, it).commitNow()
                }
        EventBusUtils.register(this)
        NotifyPermissionManager.checkPermission(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The tabs read the Activity's intent, so it is replaced first. Otherwise the fragment
        // would parse the new extras while the tabs still saw the launch ones.
        setIntent(intent)
        mainFragment.parseIntent(intent)
    }

    /** A tap on the avatar of a followed author (or one's own) opens the author's page. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ClickUserEvent) {
        // Only the screen in front answers. VideoListActivity listens for the same event, and
        // without the check every screen would open the page.
        if (isVisible) UserActivity.start(this, event.user.id)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register in onCreate.
        EventBusUtils.unregister(this)
    }
}
