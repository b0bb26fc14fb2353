package com.weibo.xvideo.base.manager.report

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the fields as "id" and "source"; the setters are the only way to assign them.
 */
class ActionItem {
    @SerializedName("id")
    private var id: String? = null
    @SerializedName("source")
    private var source: String? = null

    fun setId(id: String?) {
        this.id = id
    }

    fun setSource(source: String?) {
        this.source = source
    }
}
