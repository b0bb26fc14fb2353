/*
 * Builds the camera module's Retrofit Api once, from the shared builder and base URL.
 */
package com.weibo.xvideo.camera.manager

import com.weibo.xvideo.base.manager.ApiHelper

internal object ApiService {

    val api: Api = ApiHelper.createRetrofitBuilder()
            .baseUrl(ApiHelper.apiUrl)
            .build()
            .create(Api::class.java)

}
