package com.weibo.xvideo.content.module.discover

import com.weibo.cd.base.BaseActivity

/**
 * Host of the topic discovery page (discover.DiscoveryFragment). Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class DiscoveryActivity : BaseActivity() {
}
