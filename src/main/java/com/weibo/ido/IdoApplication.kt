package com.weibo.ido

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.DateUtil
import com.weibo.xvideo.base.data.config.AppConfig
import com.weibo.xvideo.base.data.constant.Build
import com.weibo.xvideo.base.manager.AppManager
import com.weibo.xvideo.base.manager.NotificationHelper
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.module.publish.PublishListenerImpl
import com.weibo.xvideo.base.module.publish.PublishResultHandler
import com.weibo.xvideo.base.module.push.PushHelper
import java.util.Date

/**
 * The app's Application: BaseApplication sets its instance in attachBaseContext; what the built
 * code needs at start is set up here.
 */
class IdoApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // The build's settings: a debuggable build is a test build, which talks to the API host
        // of the "key_host" preference.
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val info = packageManager.getPackageInfo(packageName, 0)
        // versionName may be null; an empty string stands in for it.
        val versionName = info.versionName ?: ""
        // buildTime is the time the package was installed or last updated.
        val buildTime = DateUtil.getDateFormat().format(Date(info.lastUpdateTime))
        AppConfig.config = AppConfig.Config(debug, packageName, info.versionCode, versionName,
                "$versionName (${info.versionCode})", buildTime, !debug)
        Build.setConfig(Build.Config(debug, packageName, info.versionCode, versionName, info.versionCode.toString(), buildTime))
        NotificationHelper.createNotificationChannels(this)
        // The tables must be registered before ARouter.init, which builds its route map from what
        // has been registered.
        RouteTables.register()
        ARouter.init(this)
        LoginManager.init()
        PublishResultHandler.register()
        PublishListenerImpl.register()
        PushHelper.sInstance.init(this)
        // The app comes to the front when its first screen starts and goes to the back when its
        // last one stops.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // This counts started, not resumed, activities. When one screen opens another, the new
            // one starts before the old one stops, so the count stays above 0.
            private var started = 0
            // Count 0 to 1 means the app came to the front. For example, A starts (1), B starts
            // (2), A stops (1), B stops (0, background).
            override fun onActivityStarted(activity: Activity) { if (started++ == 0) AppManager.onForeground() }
            override fun onActivityStopped(activity: Activity) { if (--started == 0) AppManager.onBackground() }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
