/*
 * Sends user action reports to the server. Each call serializes the user, behaviour and item into
 * one request, applies RxUtil schedulers, retries through Retry and passes the outcome to the
 * given callbacks. reportStart throttles start events through a shared timestamp, while report and
 * work are shorter entry points onto the same call.
 */
package com.weibo.xvideo.base.manager.report

import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.Result
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.manager.CommonApiService
import com.weibo.xvideo.base.manager.net.ResultException
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.Retry

object UserActionManager {
    /**
     * Time in milliseconds of the last sent start report; it starts at 0, so the first reportStart
     * always sends.
     */
    private var lastReportTime: Long = 0

    fun reportUserAction(
            bhv: ActionBHV,
            item: ActionItem,
            success: (Result?) -> Unit = {},
            failed: (ResultException) -> Unit = {},
            retry: (i: Int, throwable: Throwable) -> Unit = { _, _ -> }
    ) {
        val params = HttpParam()
        val actionUser = ActionUser()
        actionUser.setUid(LoginManager.uid)
        actionUser.setDevId(AppUtil.getUniqueId())
        // Each part goes into the parameters as its own JSON string, not as a nested object.
        params["user"] = JsonUtil.toJson(actionUser)
        params["bhv"] = JsonUtil.toJson(bhv)
        params["item"] = JsonUtil.toJson(item)
        CommonApiService.api.reportAction(params)
                .compose(RxUtil.applySchedulers())
                .retryWhen(Retry(3, 2 * 1000L, retry))
                .subscribe(ResultSubscriber(null, success, failed))

    }

    /**
     * [reportUserAction] under the names its newer callers use.
     */
    fun report(bhv: ActionBHV, item: ActionItem, success: (Result?) -> Unit = {}, failed: (ResultException) -> Unit = {}) =
            reportUserAction(bhv, item, success, failed)

    /**
     * Sends with no-op callbacks, so the caller never learns the outcome.
     */
    fun work(bhv: ActionBHV, item: ActionItem) = reportUserAction(bhv, item)

    fun reportStart() {
        val now = System.currentTimeMillis()
        // A start within 30 seconds of the last one is dropped: if the last was sent at 100000 ms,
        // a call at 125000 is skipped and a call at 130000 sends.
        if (now - lastReportTime >= 30 * 1000) {
            lastReportTime = now
            val bhv = ActionBHV()
            bhv.type = "start"
            bhv.param = ""
            val item = ActionItem()
            item.id = ""
            item.source = ""
            reportUserAction(bhv, item)
        }
    }
}
