/*
 * Holds one Api instance, built once from ApiHelper's Retrofit builder and base URL.
 */
package com.weibo.xvideo.content.manager

import com.weibo.xvideo.base.manager.ApiHelper

object ApiManager {

    val api: Api = ApiHelper.createRetrofitBuilder()
            .baseUrl(ApiHelper.apiUrl)
            .build()
            .create(Api::class.java)

}
