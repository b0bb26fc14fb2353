package com.weibo.xvideo.content.manager

import com.weibo.xvideo.base.manager.ApiHelper

/**
 * One shared Api instance; the Retrofit builder and base url are read once, when ApiManager is
 * first accessed.
 */
object ApiManager {

    val api: Api = ApiHelper.createRetrofitBuilder()
            .a(ApiHelper.getApiUrl())
            .a()
            .a(Api::class.java)

}
