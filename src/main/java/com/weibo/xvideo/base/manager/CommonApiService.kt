package com.weibo.xvideo.base.manager

object CommonApiService {
    /**
     * Built once, when the object is first accessed, against ApiHelper.apiBaseUrl.
     */
    val api: CommonApi = ApiHelper
            .createRetrofitBuilder()
            .a(ApiHelper.apiBaseUrl)
            .a()
            .a(CommonApi::class.java)
}
