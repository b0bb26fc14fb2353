package com.weibo.xvideo.base.manager.report

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the fields by their SerializedName, "type" and "param", so renaming the properties
 * does not change the JSON.
 */
class ActionBHV {
    @SerializedName("type")
    private var type: String? = null
    @SerializedName("param")
    private var param: String? = null

    fun setType(type: String?) {
        this.type = type
    }

    fun setParam(param: String?) {
        this.param = param
    }
}
