/*
 * Polls the user profile endpoint while a timer runs and merges each reply into a shared
 * NoticeNumber, the logged-in user and per-account push switches. startTimer creates a
 * single-thread scheduled executor only when none exists. stopTimer shuts it down and clears the
 * field, so a later start builds a fresh one. Each tick calls fetchSettings, which sends a request
 * only when logged in and online. The reply is handled on the main thread by applySettings, and
 * errors are dropped.
 */
package com.weibo.xvideo.content.manager

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.SpUtils
import com.weibo.xvideo.base.manager.net.HttpResultSubscriber
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.data.entity.NoticeNumber
import com.weibo.xvideo.content.response.UserNoticeResponse
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ContentManager {

    val settings: NoticeNumber = NoticeNumber()
    private var executor: ScheduledThreadPoolExecutor? = null

    fun startTimer() {
        if (executor == null) {
            executor = ScheduledThreadPoolExecutor(1)
            // The first run comes after 5 seconds. With a fixed delay, each next 120 seconds count
            // from the end of the previous run, and run only starts an asynchronous request, so it
            // returns quickly.
            executor!!.scheduleWithFixedDelay(RefreshTask, 5, 120, TimeUnit.SECONDS)
        }
    }

    fun stopTimer(): Boolean {
        if (executor != null) {
            // Under the executor's default policy, shutdown cancels periodic tasks, so no tick
            // runs after this.
            executor!!.shutdown()
            executor = null
        }
        return true
    }

    private object RefreshTask : Runnable {

        override fun run() {
            ContentManager.fetchSettings()
        }
    }

    fun resetSettings() {
        settings.reset()
    }

    fun fetchSettings() {
        // A skipped tick sends nothing and is not retried before the next one.
        if (LoginManager.isLoggedIn && NetworkUtils.isNetworkConnected(BaseApplication.instance)) {
            ApiManager.api.getUserProfile()
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriber(null, SettingsApplier::applySettings, ErrorIgnorer::ignoreError))
        }
    }

    private object SettingsApplier {

        internal fun applySettings(data: UserNoticeResponse?) {
            if (data != null) {
                val user = data.user
                if (user != null) {
                    LoginManager.updateUser(user)
                }
                val newNotice = data.newNotice
                if (newNotice != null) {
                    // only positive counts replace the stored ones
                    settings.likeNum = if (newNotice.likeNum > 0) newNotice.likeNum else settings.likeNum
                    settings.fansNum = if (newNotice.fansNum > 0) newNotice.fansNum else settings.fansNum
                    settings.interactNum = if (newNotice.interactNum > 0) newNotice.interactNum else settings.interactNum
                    settings.pushNum = if (newNotice.pushNum > 0) newNotice.pushNum else settings.pushNum
                    settings.focusStreamNum = if (newNotice.focusStreamNum > 0) newNotice.focusStreamNum else settings.focusStreamNum
                    // Subscribers get the raw server counts, not the merged settings, so a zero
                    // here may differ from a stored value that was kept.
                    EventBusUtils.post(newNotice)
                }
                val setting = data.settingPush
                // Keys are prefixed with the uid, so each account keeps its own switches. Login is
                // checked again because the reply arrives later than the check in fetchSettings.
                if (setting != null && LoginManager.isLoggedIn) {
                    // a switch the server leaves out keeps its stored value
                    setting.reComment?.let { SpUtils.putBoolean(LoginManager.uid + "_setting_push_comment", it) }
                    setting.rePraise?.let { SpUtils.putBoolean(LoginManager.uid + "_setting_push_like", it) }
                }
            }
        }
    }

    private object ErrorIgnorer {

        internal fun ignoreError(it: ResultException) {
        }
    }
}
