/*
 * Holds a user profile that Gson parses from JSON through the SerializedName keys. A field whose
 * key is absent keeps its initial value. Two users are equal when id and name match, and hashCode
 * mixes the same two fields so the two methods agree.
 */
package com.weibo.xvideo.base.module.login

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class User : Serializable {
    @SerializedName("verified") private var verified = false
    @SerializedName("id") val id = ""
    @SerializedName("name") val name = ""
    @SerializedName("image") val image = ""
    @SerializedName("gender") private var gender = ""
    @SerializedName("follower_count") var followerCount = 0
    @SerializedName("following_count") var followingCount = 0
    @SerializedName("is_following") var following = false
    @SerializedName("is_black") var black = false
    @SerializedName("verified_type") private var verifiedType = -1
    @SerializedName("verified_reason") val verifiedReason = ""
    @SerializedName("description") val description = ""
    @SerializedName("allow_comment") val allowComment = true
    @SerializedName("allow_share") val allowShare = true

    /**
     * True only when the verified flag is set and verifiedType is 0. The initial -1 keeps a user
     * without a type unverified.
     */
    fun isVerifiedUser() = verified && verifiedType == 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as User

        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    companion object {
    }
}
