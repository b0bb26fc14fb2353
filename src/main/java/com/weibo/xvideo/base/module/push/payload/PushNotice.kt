/*
 * Gson target for the push extra JSON: title, content, and a nested object under the key xvideo
 * that is read into action. Private setters mean only deserialization fills these fields.
 */
package com.weibo.xvideo.base.module.push.payload

import com.google.gson.annotations.SerializedName

internal class PushNotice {
    @SerializedName("title")
    var title: String? = null
        private set
    @SerializedName("content")
    var content: String? = null
        private set
    @SerializedName("xvideo")
    var action: PushAction? = null
        private set

    internal class PushAction {
        @SerializedName("scheme")
        var scheme: String? = null
            private set
        @SerializedName("image")
        var image: String? = null
            private set
    }
}
