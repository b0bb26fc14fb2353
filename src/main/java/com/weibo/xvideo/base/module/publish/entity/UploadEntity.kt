/*
 * Maps an upload reply that holds an info part with the user id and an error part with a code and
 * a message; the private setters mean only Gson fills these values.
 */
package com.weibo.xvideo.base.module.publish.entity

import com.google.gson.annotations.SerializedName

class UploadEntity {
    @SerializedName("info")
    var info: Info? = null
        private set

    @SerializedName("error")
    var error: Error? = null
        private set

    inner class Info {

        @SerializedName("usid")
        var userId: String? = null
            private set
    }

    inner class Error {

        @SerializedName("code")
        var code: String? = null
            private set

        @SerializedName("message")
        var message: String? = null
            private set
    }
}
