/*
 * Polls on one background thread started by start: the first run comes after 5 seconds, then each
 * next run 120 seconds after the previous one ends, and runs only while the network is connected.
 * Each run passes a callback to getUserProfile. Its response updates the logged-in user, merges
 * positive notice counts into the shared noticeNumber, posts the notice counts on the event bus,
 * and stores push settings and flags in preferences. A second start is ignored until stop shuts
 * down and clears the scheduler; reset clears the merged counts.
 */
package com.weibo.xvideo.base.manager

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.EventBusHelper
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.cd.base.util.PreferenceUtil
import com.weibo.xvideo.base.data.entity.NoticeNumber
import com.weibo.xvideo.base.module.login.LoginManager
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 信息管理器
 */
object NoticeNumberManager {
    val noticeNumber = NoticeNumber()

    private var scheduler: ScheduledThreadPoolExecutor? = null

    /**
     * 开启消息定时器
     */
    fun start() {
        if (scheduler == null) {
            scheduler = ScheduledThreadPoolExecutor(1)
            // With a fixed delay, runs never overlap. If doAction throws, the executor suppresses
            // all later runs.
            scheduler!!.scheduleWithFixedDelay({ doAction() }, 5, 120, TimeUnit.SECONDS)
        }
    }

    /**
     * 处理内容
     */
    fun doAction() {
        // When offline, this run does nothing, but the next scheduled run still happens.
        if (NetworkUtil.isConnected(BaseApplication.gContext)) {
            // 刷新未读消息数
            getUserProfile(onFinish = { response ->
                response?.let {
                    it.user?.let {
                        LoginManager.updateUser(it)
                    }
                    val s = it.newNotice
                    s?.let {
                        // Only a positive count replaces the stored one. For example, a stored
                        // likeNum of 3 and a response of 0 leaves 3, so counts go back to zero
                        // only through reset.
                        noticeNumber.likeNum = if (it.likeNum > 0) it.likeNum else noticeNumber.likeNum
                        noticeNumber.fansNum = if (it.fansNum > 0) it.fansNum else noticeNumber.fansNum
                        noticeNumber.interactNum = if (it.interactNum > 0) it.interactNum else noticeNumber.interactNum
                        noticeNumber.pushNum = if (it.pushNum > 0) it.pushNum else noticeNumber.pushNum
                        noticeNumber.focusStreamNum = if (it.focusStreamNum > 0) it.focusStreamNum else noticeNumber.focusStreamNum
                        // Subscribers get the response's own counts, zeros included, not the
                        // merged noticeNumber.
                        EventBusHelper.post(it)
                    }
                    it.settingPush?.let {
                        if (LoginManager.isLoggedIn) {
                            // The keys are prefixed with the uid so each account keeps its own
                            // push settings.
                            PreferenceUtil.putBoolean(LoginManager.uid + "_setting_push_comment", it.reComment)
                            PreferenceUtil.putBoolean(LoginManager.uid + "_setting_push_like", it.rePraise)
                            PreferenceUtil.putBoolean(LoginManager.uid + "_setting_push_attention", it.rePubFollow)
                        }
                    }
                    PreferenceUtil.putInt("key_timeline_selected", it.timelineSelected)
                    // A null mobileBinding is stored as false.
                    PreferenceUtil.putBoolean("key_bind_phone", it.mobileBinding == true)
                }
            })
        }
    }

    /**
     * 关闭消息定时器
     */
    fun stop(): Boolean {
        if (scheduler != null) {
            scheduler!!.shutdown()
            // Clearing the field lets a later start build a new executor.
            scheduler = null
        }
        return true
    }

    /**
     * 重置消息内容
     */
    fun reset() {
        noticeNumber.reset()
    }
}
