/*
 * Creates one Retrofit Api from the shared builder and base URL, exposed read-only through api.
 */
package com.weibo.xvideo.content.manager

import com.weibo.xvideo.base.manager.ApiHelper

object ApiService {
    val api: Api
        get() = sApi

    private val sApi: Api =
        ApiHelper.createRetrofitBuilder()
            .baseUrl(ApiHelper.apiUrl)
            .build().create(Api::class.java)
}
