/*
 * Gson-mapped result of a challenge check; validation stays false when the field is missing.
 */
package com.weibo.xvideo.camera.data.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ChallengeValidateResponse : Serializable {

    @SerializedName("validation")
    var validation: Boolean = false

}
