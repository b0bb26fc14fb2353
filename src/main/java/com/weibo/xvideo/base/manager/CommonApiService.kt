package com.weibo.xvideo.base.manager

object CommonApiService {
    /**
     * Built once, when the object is first accessed, against ApiHelper.apiUrl.
     */
    val api: CommonApi = ApiHelper
            .createRetrofitBuilder()
            .baseUrl(ApiHelper.apiUrl)
            .build()
            .create(CommonApi::class.java)
}
