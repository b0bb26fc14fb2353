package com.weibo.xvideo.base.manager.report

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the fields by their SerializedName, "type" and "param", so renaming the properties
 * does not change the JSON.
 */
class ActionBHV {
    @SerializedName("type")
    var type: String? = null
    @SerializedName("param")
    var param: String? = null

    /**
     * The type under the name some callers use.
     */
    var action: String?
        get() = type
        set(value) {
            type = value
        }
}
