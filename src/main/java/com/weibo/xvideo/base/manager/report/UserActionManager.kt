package com.weibo.xvideo.base.manager.report

import com.weibo.cd.base.network.request.HttpParam
import com.weibo.cd.base.network.request.Result
import com.weibo.cd.base.network.request.RxUtil
import com.weibo.cd.base.util.AppUtil
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.manager.CommonApiService
import com.weibo.xvideo.base.manager.net.ApiException
import com.weibo.xvideo.base.manager.net.ResultSubscriber
import com.weibo.xvideo.base.module.login.LoginManager
import com.weibo.xvideo.base.util.Retry

object UserActionManager {
    private var lastReportTime: Long = 0

    /**
     * Each part is turned into a JSON string and sent as its own form field. A failed send is
     * retried up to 3 times, 2000 ms apart, before failed runs.
     */
    fun reportUserAction(
            bhv: ActionBHV,
            item: ActionItem,
            success: (Result?) -> Unit = {},
            failed: (ApiException) -> Unit = {},
            retry: (i: Int, throwable: Throwable) -> Unit = { _, _ -> }
    ) {
        val params = HttpParam()
        val actionUser = ActionUser()
        actionUser.setUid(LoginManager.getUserId())
        actionUser.setDevId(AppUtil.e())
        params["user"] = JsonUtil.a(actionUser)
        params["bhv"] = JsonUtil.a(bhv)
        params["item"] = JsonUtil.a(item)
        CommonApiService.api.reportAction(params)
                .compose(RxUtil.a())
                .retryWhen(Retry(retryCount = 3, delay = 2 * 1000L, retry = retry))
                .subscribe(ResultSubscriber<Result>(success = success, failed = failed))

    }

    fun reportStart() {
        val now = System.currentTimeMillis()
        // Allows at most one "start" report per 30 000 ms; a call 10 s after the last one sends
        // nothing.
        if (now - lastReportTime >= 30 * 1000) {
            // The time is recorded before the request is sent, so a report that fails still blocks
            // the next 30 s.
            lastReportTime = now
            val bhv = ActionBHV()
            bhv.setType("start")
            bhv.setParam("")
            val item = ActionItem()
            item.setId("")
            item.setSource("")
            reportUserAction(bhv, item)
        }
    }
}
