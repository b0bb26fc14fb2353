/*
 * Holds one text overlay of a video draft (its string, colour, an optional float matrix and a
 * container height) as a Gson-mapped, Serializable record. Equality and hashing are written by
 * hand so that two overlays whose matrices hold the same numbers count as equal.
 */
package com.weibo.xvideo.base.module.draft

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Arrays

data class VideoDraftText(
        @SerializedName("text") var text: String? = null,
        @SerializedName("color") var color: Int = 0,
        @SerializedName("matrix") var matrix: FloatArray? = null,
        @SerializedName("mContainerHeight") var mContainerHeight: Int = -1
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoDraftText) return false
        if (color != other.color) return false
        if (mContainerHeight != other.mContainerHeight) return false
        if (text != null) {
            if (text != other.text) return false
        } else if (other.text != null) {
            return false
        }
        // matrix is compared by content, not by reference
        return Arrays.equals(matrix, other.matrix)
    }

    /**
     * Mixes the same four fields that equals checks, using Arrays.hashCode so equal matrix
     * contents give equal hashes; a null text or matrix adds 0.
     */
    override fun hashCode(): Int {
        var result = if (text != null) text!!.hashCode() else 0
        result = 31 * result + color
        result = 31 * result + Arrays.hashCode(matrix)
        result = 31 * result + mContainerHeight
        return result
    }

    companion object
}
