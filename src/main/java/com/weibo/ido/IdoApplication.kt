package com.weibo.ido

import com.weibo.cd.base.BaseApplication

/**
 * The app's Application: BaseApplication sets its instance in attachBaseContext; what the built
 * code needs at start is set up here.
 */
class IdoApplication : BaseApplication()
