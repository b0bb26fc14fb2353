package com.weibo.xvideo.content.module.discover

import android.os.Bundle
import android.widget.FrameLayout
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.discovery.DiscoveryFragment

/**
 * The discovery page opened from the home page's right menu: hosts [DiscoveryFragment] of
 * `module/discovery`, the page of the main screen's DISCOVER tab (this package's older topic
 * fragment is its twin from before topics were dropped; see README).
 */
class DiscoveryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_root })
        if (supportFragmentManager.findFragmentById(R.id.content_root) == null) {
            supportFragmentManager.beginTransaction().add(R.id.content_root, DiscoveryFragment()).commitNow()
        }
    }
}
