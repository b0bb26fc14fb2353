/*
 * Gson model of a login result: session id, user and access token. LoginManager saves it as JSON
 * and treats the user as logged in only when both user and sessionId are present.
 */
package com.weibo.xvideo.base.module.login

import com.google.gson.annotations.SerializedName

class LoginInfo {
    @SerializedName("session_id")
    val sessionId: String? = null
    @SerializedName("user")
    var user: User? = null
    @SerializedName("token")
    var token: AccessToken? = null

    data class AccessToken(
            @SerializedName("uid") val uid: String,
            @SerializedName("access_token") val accessToken: String,
            @SerializedName("refresh_token") val refreshToken: String,
            @SerializedName("expires_time") val expiresTime: Long
    )
}
