/*
 * Gson model for a discovery page with three separate sections: banner adverts, idol users and
 * discovery items. Each section is nullable on its own, so callers must handle any of them being
 * absent, even when the others are present.
 */
package com.weibo.xvideo.content.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Advertise
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.content.data.entity.Discovery

data class DiscoveryListResponse(
    @SerializedName("banners")
    val banners: List<Advertise>? = null,
    @SerializedName("idols")
    val idols: List<User>? = null,
    @SerializedName("list")
    val list: List<Discovery>? = null
) : ListResponse()
