package com.weibo.xvideo.base.manager

import com.weibo.xvideo.base.data.config.AppConfig

/**
 * All three APIs are built on first access to this object; apiUrl and pushUrl are read only once,
 * so a later host change does not reach them.
 */
object ApiProvider {
    val commonApi = ApiHelper.createRetrofitBuilder().baseUrl(ApiHelper.apiUrl)
            .build().create(CommonApi::class.java)

    // Outside release builds uploads go to the API host of the "key_host" preference.
    val weiboApi = ApiHelper.createRetrofitBuilder().baseUrl(if (AppConfig.config.hostRelease) "https://multimedia.api.socialnet.example/2/" else ApiHelper.baseUrl + "2/")
            .build().create(WeiboApi::class.java)

    val pushApi = ApiHelper.createRetrofitBuilder().baseUrl(ApiHelper.pushUrl)
            .build().create(PushApi::class.java)
}
