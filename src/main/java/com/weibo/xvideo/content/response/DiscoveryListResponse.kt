/*
 * Gson-mapped discovery reply that combines optional banners, optional idol users and discovery
 * entries, and extends CursorPage.
 */
package com.weibo.xvideo.content.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Advertise
import com.weibo.xvideo.base.module.login.User
import com.weibo.xvideo.base.data.response.CursorPage
import com.weibo.xvideo.content.model.Discovery

/**
 * Only discoveryList has no default value, yet it is still nullable, so callers must handle null.
 */
data class DiscoveryListResponse(
        @SerializedName("banners")
        val banners: List<Advertise>? = null,
        @SerializedName("idols")
        val idols: List<User>? = null,
        @SerializedName("list")
        val discoveryList: List<Discovery>?
) : CursorPage()
