/*
 * Records one effect on a draft: its start, end and total, whether it plays reversed, and the
 * filter ids it uses, under the JSON names kept in VideoDraft.extra. equals compares all five
 * fields and hashCode mixes the same five, so effect lists inside VideoDraft compare by content.
 */
package com.weibo.xvideo.base.module.draft

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class VideoDraftEffect(
    @SerializedName("start") var start: Long = 0,
    @SerializedName("end") var end: Long = 0,
    @SerializedName("total") var total: Long = 0,
    @SerializedName("isReverse") var isReverse: Boolean = false,
    @SerializedName("filterIds") var filterIds: ArrayList<Int>? = null
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoDraftEffect) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (total != other.total) return false
        if (isReverse != other.isReverse) return false
        // ArrayList equality goes element by element in order, so [1, 2] differs from [2, 1], and
        // null matches only null.
        if (filterIds != other.filterIds) return false
        return true
    }

    override fun hashCode(): Int {
        // Longs are folded as in VideoDraft: start 3 gives 3, before each later field is mixed in
        // with a factor of 31.
        var result = (start xor (start ushr 32)).toInt()
        result = 31 * result + (end xor (end ushr 32)).toInt()
        result = 31 * result + (total xor (total ushr 32)).toInt()
        result = 31 * result + if (isReverse) 1 else 0
        result = 31 * result + (filterIds?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "VideoDraftEffect(start=$start, end=$end, total=$total, isReverse=$isReverse, filterIds=$filterIds)"
    }

    companion object
}
