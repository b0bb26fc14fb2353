/*
 * Creates one shared Api instance from the common Retrofit builder and base URL.
 */
package com.weibo.xvideo.camera.manager

import com.weibo.xvideo.base.manager.ApiHelper

internal object ApiHolder {

    val api: Api = ApiHelper.createRetrofitBuilder()
            .baseUrl(ApiHelper.apiUrl)
            .build()
            .create(Api::class.java)
}
