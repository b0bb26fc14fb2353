/*
 * Topic record whose fields map to JSON keys through Gson annotations. As a data class, it
 * compares by all six fields, unlike Status.
 */
package com.weibo.xvideo.content.model

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.MaterialPack
import java.io.Serializable

data class Topic(
    @SerializedName("tid")
    val tid: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("summary")
    val summary: String = "",
    @SerializedName("url")
    val url: String = "",
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("props")
    val props: List<MaterialPack>? = null
) : Serializable {

    /**
     * Returns tid as it is, with no conversion.
     */
    fun getTopicId(): String {
        return tid
    }

    fun getTopicName(): String {
        return name
    }

    companion object
}
