package com.weibo.xvideo.camera.manager

import com.weibo.xvideo.base.manager.ApiHelper

object ApiService {

    /**
     * Built once, on first access to ApiService, so every caller shares one Retrofit client.
     */
    val api: Api = ApiHelper.createRetrofitBuilder()
            .baseUrl(ApiHelper.getApiBaseUrl())
            .build()
            .create(Api::class.java)

}
