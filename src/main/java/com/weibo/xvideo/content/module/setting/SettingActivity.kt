package com.weibo.xvideo.content.module.setting

import com.weibo.cd.base.BaseActivity

/**
 * Host of the settings and the blacklist (BlackItem). Its screen is not built yet (README, "Files left out of the build"): until then it
 * opens an empty page.
 */
class SettingActivity : BaseActivity() {
}
