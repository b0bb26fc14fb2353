/*
 * Gson-mapped response that adds a "challenges" array to the inherited ListResponse fields; the
 * list stays empty when the key is absent.
 */
package com.weibo.xvideo.camera.data.response

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.data.response.ListResponse

import java.io.Serializable

class ChallengeListResponse : ListResponse(), Serializable {

    @SerializedName("challenges")
    var challenges = arrayListOf<Challenge>()

}
