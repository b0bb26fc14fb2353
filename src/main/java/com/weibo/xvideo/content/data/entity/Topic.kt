/*
 * Gson-mapped, Serializable topic record marked deprecated. As a data class, its equals and
 * hashCode cover all six constructor fields, unlike Status, which compares by lid alone.
 */
package com.weibo.xvideo.content.data.entity

import com.google.gson.annotations.SerializedName
import com.weibo.xvideo.base.data.entity.Prop
import java.io.Serializable

@Deprecated(message = "1.6开始不再有话题")
data class Topic(
        @SerializedName("tid")
        var tid: String,
        @SerializedName("name")
        var name: String,
        @SerializedName("summary")
        var summary: String,
        @SerializedName("url")
        var url: String,
        @SerializedName("total")
        var total: Int,
        @SerializedName("props")
        var props: List<Prop>? = null
) : Serializable {

    companion object {
        /**
         * A fixed serialVersionUID keeps older serialized instances readable as long as the fields
         * stay compatible.
         */
        private const val serialVersionUID = 42L
    }
}
