/*
 * Gson maps the token response's JSON keys onto these fields. Each field is a nullable String
 * defaulting to null, so absent keys stay null.
 */
package com.weibo.xvideo.base.module.login

import com.google.gson.annotations.SerializedName

data class RefreshToken(
        @SerializedName("access_token") var accessToken: String? = null,
        @SerializedName("expires_in") var expiresIn: String? = null,
        @SerializedName("remind_in") var remindIn: String? = null,
        @SerializedName("uid") var uid: String? = null,
        @SerializedName("isRealName") var isRealName: String? = null
)
