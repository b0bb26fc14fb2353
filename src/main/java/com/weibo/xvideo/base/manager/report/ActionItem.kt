package com.weibo.xvideo.base.manager.report

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the fields as "id" and "source".
 */
class ActionItem {
    @SerializedName("id")
    var id: String? = null
    @SerializedName("source")
    var source: String? = null
}
